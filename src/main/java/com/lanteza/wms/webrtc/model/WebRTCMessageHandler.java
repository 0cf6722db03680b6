/*
 * Answers ICE connectivity checks and routes DTLS and RTP traffic for one WebRTC session. Each
 * handler carries a process-wide id that tags its outgoing packets. A valid STUN binding request
 * gets a success response and also triggers a binding request back to the same address; both are
 * queued on the session. DTLS handshake records lazily create one DTLS session that takes over the
 * handshake, and alert records shut the session down. RTP and RTCP bytes go to the session's RTP
 * handler after being moved to index 0.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.dtls.DTLSUtils;
import com.lanteza.wms.webrtc.dtls.WebRTCDTLSSession;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPInfo;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public class WebRTCMessageHandler {
	private static final Class<WebRTCMessageHandler> logClass = WebRTCMessageHandler.class;

	private static final String EMPTY_STRING = "";

	private IVHost vhost = null;
	private WebRTCSession session = null;
	private WebRTCDTLSSession dtlsSession = null;

	/**
	 * Set from the static counter in the constructor, so the first handler gets 1 and each later
	 * one the next value. It tags outgoing packets and selects this handler's queue in
	 * getNextTransportPacket.
	 */
	private long handlerId = 0L;
	private long lastStunTime = -1L;
	private long timeout = 6000;

	private static AtomicLong handlerCounter = new AtomicLong(0L);

	public WebRTCMessageHandler(IVHost vhost, WebRTCSession session) {
		this.vhost = vhost;
		this.session = session;

		handlerId = handlerCounter.incrementAndGet();
	}

	/**
	 * Only a DTLS session created by a handshake record needs closing; before the first such
	 * record there is nothing to release.
	 */
	public void close() {
		if (dtlsSession != null)
			dtlsSession.close();
	}

	public WebRTCTransportPacket getNextTransportPacket() {
		return session.getNextTransportPacket(handlerId);
	}

	/**
	 * Expects data[offset..offset+len) to hold one whole STUN message: the type in the first two
	 * bytes, the 12-byte transaction id at bytes 8 to 19 and attributes from byte 20. pos counts
	 * from offset, so it is compared with len, not with data.length.
	 */
	public void handleSTUNMessage(SocketAddress socketAddr, byte[] data, int offset, int len) {			
		int pos = 20;
		int stunMessageType;

		// Masking with 0x03ff keeps the low ten bits, so a binding request reads as 1 and a
		// binding success response as 257 (0x0101).
		stunMessageType = BufferUtils.byteArrayToInt(data, offset, 2) & 0x03ff;
		
		// The transaction id is copied out so the response built below can echo it.
		byte[] transaction = new byte[12];
		System.arraycopy(data, offset+8, transaction, 0, transaction.length);

		String stunMessageTypeHex = Integer.toHexString(stunMessageType);
		while(stunMessageTypeHex.length()<4)
			stunMessageTypeHex = "" + stunMessageTypeHex;

		WebRTCSDPInfo sdpInfo = session.getSDPInfo();

		boolean isMessageValid = false;
		// A request is checked against the local ICE password and a response against the remote
		// one. Any other type stays invalid and is dropped after logging.
		if (stunMessageType == 1) {
			isMessageValid = STUNMessage.isSTUNMessageValid(data, offset, len, sdpInfo.sdpHeader.iceInfoLocal.icePWD);	
		} else if (stunMessageType == 257) {
			isMessageValid = STUNMessage.isSTUNMessageValid(data, offset, len, sdpInfo.sdpHeader.iceInfoRemote.icePWD);	
		}
		if (!isMessageValid) {		
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = WebRTCMessageStrings.getChars();
			logger.info(WebRTCMessageStrings.getChars(31 * 31, seed * 5 % seed == 0 ? "" : WebRTCMessageStrings.getChars(57, "")) + stunMessageType);
			return;
		}

		// walk the attributes that follow the 20-byte STUN header
		while (pos + 4 <= len) {
			int atribType = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;
			int attrbLen = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;

			// Stops if an attribute claims more bytes than remain, so a truncated message never
			// reads past len.
			if (pos + attrbLen > len)
				break;

			if (atribType == 6 && attrbLen > 0) {
				byte[] attrbValue = new byte[attrbLen];
				System.arraycopy(data, offset+pos, attrbValue, 0, attrbValue.length);
			}

			pos += attrbLen;
			// Attribute values are padded to a four-byte boundary: a length of 5 advances pos by 5
			// + 3 = 8, a length of 8 by 8 + 0.
			pos += (attrbLen % 4 == 0) ? 0 : 4 - (attrbLen % 4);
		}

		switch (stunMessageType) {
			case 1:

				STUNMessage message = null;
				String username = null;

				username = sdpInfo.sdpHeader.iceInfoRemote.iceUFRAG + EMPTY_STRING + sdpInfo.sdpHeader.iceInfoLocal.iceUFRAG;
				long currentTimeMillis = System.currentTimeMillis();
				// The response reuses the request's transaction id and reports the sender's
				// address back to it.
				message = new STUNMessage(257, transaction);
				message.addAttributeMappedAddress(socketAddr,true);

				if (session.getSTUNNotifier() != null) {
					byte[] rxData = new byte[len];
					System.arraycopy(data, offset, rxData, 0, rxData.length);

					// The notifier gets its own copy of the received bytes and the response before
					// integrity and fingerprint are added, so anything it adds to the message is
					// still covered by them.
					session.getSTUNNotifier().onSTUNReceived(stunMessageType, session, rxData, message);
				}

				// Integrity and fingerprint go last because each covers the attributes before it.
				// The response is signed with the local password, the one the request was checked
				// against.
				message.addAttributeMessageIntegrity(sdpInfo.sdpHeader.iceInfoLocal.icePWD.getBytes());
				message.addAttributeFingerprint();

				byte[] txData = message.serialize();

				if (session.getSTUNNotifier() != null) {
					session.getSTUNNotifier().onSTUNSent(stunMessageType, session, txData);
				}

				WebRTCTransportPacket tp = new WebRTCTransportPacket(txData, socketAddr, handlerId, WebRTCTransportPacket.MESSAGE_TYPE.STUN);
				session.addTransportPacket(tp);

				// Records when the last request was answered.
				lastStunTime = currentTimeMillis;
				break;
			case 257:
				break;
		}

		// A valid request also makes this side send its own binding request to the same address; a
		// response (257) ends here with no reply.
		switch (stunMessageType) {
			case 1:
				String username = null;
				username = sdpInfo.sdpHeader.iceInfoRemote.iceUFRAG + EMPTY_STRING + sdpInfo.sdpHeader.iceInfoLocal.iceUFRAG;

				STUNMessage message = new STUNMessage(1);

				int priority = 0;
				int type = 1;

				byte[] rand = BufferUtils.longToByteArray(-7880838555067062866L);

				message.addAttributeUsername(username);

				// Mode 2 marks this side as ICE-controlled; in any other mode it is controlling
				// and adds one extra attribute of type 37.
				if (session.getMode() == 2) {
					message.addAttributeICEControlled(rand);
				} else {
					message.addAttributeICEControlling(rand);
					message.addAttribute(37);
				}
				message.addAttributePriority(type);

				if (session.getSTUNNotifier() != null) {
					byte[] rxData = new byte[len];
					System.arraycopy(data, offset, rxData, 0, rxData.length);

					session.getSTUNNotifier().onSTUNReceived(stunMessageType, session,  rxData, message);
				} 

				// The outgoing request is signed with the remote password, the one the peer checks
				// its incoming requests against.
				message.addAttributeMessageIntegrity(sdpInfo.sdpHeader.iceInfoRemote.icePWD.getBytes());
				message.addAttributeFingerprint();

				byte[] txData = message.serialize();

				if (session.getSTUNNotifier() != null) {
					session.getSTUNNotifier().onSTUNSent(stunMessageType, session, txData);
				}

				WebRTCTransportPacket tp = new WebRTCTransportPacket(txData, socketAddr, handlerId, WebRTCTransportPacket.MESSAGE_TYPE.STUN);
				session.addTransportPacket(tp);

				break;
			case 257:
				break;
		}
	}

	/**
	 * The first byte is read as the DTLS record content type. Buffers shorter than 12 bytes are
	 * dropped, and types other than 20 to 24 are ignored without a log.
	 */
	public void handleDTLSMessage(SocketAddress socketAddr, byte[] data, int offset, int len) {
		if (len < 12)
			return;

		int pos = 0;
		int contentType = data[offset+pos] & 0xff;
		pos += 1;

		// Types 20, 23 and 24 are only logged as warnings and go no further; only type 22 reaches
		// the DTLS session.
		switch (contentType) {
			case 20:
			case 23:
			case 24:	
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = WebRTCMessageStrings.getChars();
					logger.warn(WebRTCMessageStrings.getChars(217 / 33, seed * 2 % seed != 0 ? WebRTCMessageStrings.getChars(32, "") : "") + DTLSUtils.contentTypeToString(contentType));
				}
				break;	
			case 21:
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = WebRTCMessageStrings.getChars();
					logger.info(WebRTCMessageStrings.getChars(1359 / 254, seed * 5 % seed == 0 ? "" : WebRTCMessageStrings.getChars(52, "")));
				}
				// Type 21 tears down the session owned by the DTLS session. That session exists
				// only after a handshake record has arrived; before that the record is just
				// logged.
				if (dtlsSession != null) {
					WebRTCSession webRTCSession = dtlsSession.getWebRTCSession();
					if (webRTCSession != null) {
						webRTCSession.forceShutdown();
						break;
					}
				}
				break;
			case 22:

				// The first handshake record creates the DTLS session with 1440-byte send and
				// receive limits. It also records the peer address as the session's source, which
				// WebRTCRTPHandler's port sessions later send to. Later records reuse it.
				if (dtlsSession == null) {
					dtlsSession = new WebRTCDTLSSession(vhost, session, handlerId);
					dtlsSession.setSocketAddr(socketAddr);
					dtlsSession.setSendLimit(1440);
					dtlsSession.setReceiveLimit(1440);

					dtlsSession.init();

					session.setSourceSocketAddr(socketAddr);
				}

				if (dtlsSession != null) {
					WebRTCTransportPacket tp = new WebRTCTransportPacket(data, offset, len, socketAddr, handlerId, WebRTCTransportPacket.MESSAGE_TYPE.DTLS);
					// Every handshake record, the first included, is queued on the DTLS session
					// before startDTLSThreadIfNeeded is called.
					dtlsSession.addTransportPacket(tp, true);

					dtlsSession.startDTLSThreadIfNeeded(vhost, session, dtlsSession);
				}
				break;
		}
	}

	public void handleRTPMessage(SocketAddress socketAddr, byte[] data, int offset, int len) {
		// A packet not at index 0 is copied into its own array. The RTP handler copies and
		// decrypts RTCP over the whole array, so it then sees this packet at index 0 and exactly
		// len bytes long.
		if (offset > 0){
			byte[] tmpdata = new byte[len];
			System.arraycopy(data, offset, tmpdata, 0, tmpdata.length);
			data = tmpdata;
			offset = 0;
		}
		session.getRTPHandler().handleRTPMessage(socketAddr, data, offset, len);
	}
}
