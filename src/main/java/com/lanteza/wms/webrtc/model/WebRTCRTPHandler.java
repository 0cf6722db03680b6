/*
 * Acts as the UDP transport for a WebRTC session. bind records a message handler per logical port
 * 1 to 4 (audio and video RTP and RTCP); incoming packets are queued and drained on the vhost's
 * handler thread pool. Each packet is routed by SSRC through the SDP tracks to the handler of the
 * matching port. Writes through a port session are queued on the WebRTC session toward its
 * recorded source address. portLock guards the port tables and queueLock guards the queue and
 * draining flag, so only one drain task runs at a time.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.rtcp.RtcpMessage;
import com.lanteza.wms.rtp.rtp.RtpMessage;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPInfo;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPStrings;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.common.ByteBuffer;

public class WebRTCRTPHandler extends UDPTransportBase implements IUDPTransport, Runnable {
	private static final Class<WebRTCRTPHandler> logClass = WebRTCRTPHandler.class;

	private static final String EMPTY_STRING = "";

	public static final int RTP_AUDIO_IN_PORT = 1;
	public static final int RTCP_AUDIO_IN_PORT = 2;
	public static final int RTP_VIDEO_IN_PORT = 3;
	public static final int RTCP_VIDEO_IN_PORT = 4;


	private IVHost vhost = null;
	private WebRTCSession session = null;
	/**
	 * Indexed directly by port number, so slots 1 to 4 hold the ports named by the constants
	 * above.
	 */
	private PortInfo[] portInfos = new PortInfo[5];
	private int portCount = 0;
	/**
	 * Maps each bound address back to its port so unbind can find the slot.
	 */
	private Map<InetSocketAddress, Integer> addressPorts = new HashMap<InetSocketAddress, Integer>();
	private final Object portLock = new Object();

	private final Object queueLock = new Object();
	private Queue<WebRTCTransportPacket> packetQueue = new LinkedBlockingQueue<WebRTCTransportPacket>();
	/**
	 * True while a run() task is scheduled or running. handleRTPMessage sets it under queueLock
	 * and run() clears it only when it finds the queue empty, so at most one drain task exists.
	 */
	private boolean draining = false;

	private SRTPCrypto srtpCrypto = null;

	private long counter = 1;

	/**
	 * Once the queue holds this many packets, handleRTPMessage drops new arrivals.
	 */
	private long maxQueueSize = 10000;
	/**
	 * True until a drop has been logged; reset whenever a packet is accepted again.
	 */
	private boolean dropLogged = true;

	public WebRTCRTPHandler(IVHost vhost, WebRTCSession session) {
		this.vhost = vhost;
		this.session = session;
	}

	/**
	 * Registers messageHandler under inPort and opens its port session. The returned address is
	 * the wildcard address when inIPAddress is null; here it serves only as the key for unbind.
	 * inPort must lie in 0 to 4 to fit portInfos; otherwise the array store fails and is logged.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String inIPAddress, int inPort, String outIPAddress, int outPort, int portDirection) {

		PortInfo portInfo = new PortInfo();

		InetSocketAddress socketAddress = inIPAddress == null ? new InetSocketAddress(inPort) : new InetSocketAddress(inIPAddress, inPort);

		portInfo.datagramConfig = datagramConfig;
		portInfo.handler = messageHandler;
		portInfo.inIPAddress = inIPAddress;
		portInfo.inPort = inPort;
		portInfo.outIPAddress = outIPAddress;
		portInfo.outPort = outPort;
		portInfo.direction = portDirection;
		portInfo.socketAddress = socketAddress;

		portInfo.portSession = new PortSession(portInfo);

		synchronized (portLock) {
			try {
				addressPorts.put(socketAddress, new Integer(inPort));
				portInfos[inPort] = portInfo;
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int seed = WebRTCSDPStrings.startsWith();
				logger.warn(WebRTCSDPStrings.startsWith(seed * 4 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 98), 59 * 57), e);
			}
		}

		if (portInfo.handler != null) {
			// sessionOpened runs outside portLock, so the handler's callback does not hold up port
			// lookups.
			portInfo.handler.sessionOpened(portInfo.portSession);
		}

		return socketAddress;
	}

	public void unbindAll() {
		// Visits slots 1 to 4 only. Each slot is read under portLock and unbound outside it, since
		// unbind takes the lock itself and then calls the handler's sessionClosed.
		for (int i = 1; i <= 4; i++) {
			PortInfo portInfo = null;
			synchronized (portLock) {
				portInfo = portInfos[i];
			}

			if (portInfo != null && portInfo.socketAddress != null)
				unbind(portInfo.socketAddress);
		}
	}

	/**
	 * Removes the address from both tables under the lock, then calls sessionClosed outside it. An
	 * unknown address or port 0 only loses its map entry.
	 */
	public void unbind(InetSocketAddress socketAddress) {
		if (socketAddress != null) {
			PortInfo portInfo = null;
			int port = 0;

			synchronized (portLock) {
				try {
					Integer intPort = addressPorts.remove(socketAddress);
					if (intPort != null) {
						port = intPort.intValue();
						if (port > 0) {
							portInfo = portInfos[port];
							if (portInfo != null)
								portInfos[port] = null;
						}
					}
				} catch (Exception e) {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					int seed = WebRTCSDPStrings.startsWith();
					logger.warn(WebRTCSDPStrings.startsWith(seed * 4 % seed != 0 ? WebRTCSDPStrings.startsWith("", 41) : "", 686 / 182), e);
				}
			}

			if (portInfo != null) {
				if (portInfo.handler != null) {
					portInfo.handler.sessionClosed(portInfo.portSession);
				}
			}
		}
	}

	@Override
	public void run() {

		// A run handles at most 51 packets: cnt is checked before each poll and equals 51 after
		// the 51st packet. A non-empty queue then makes the task resubmit itself, leaving draining
		// true so no second task starts.
		int cnt = 0;
		boolean rescheduleRun = false;
		while (true) {
			WebRTCTransportPacket tp = null;
			synchronized (queueLock) {
				if (cnt > 50) {
					if (packetQueue.size() > 0)
						rescheduleRun = true;
					else
						draining = false;
					break;
				}
				tp = packetQueue.poll();
				if (tp == null) {
					// draining is cleared under the same lock producers use, so a packet added
					// after this poll starts a new drain task.
					draining = false;
					break;
				}
			}

			cnt++;

			// Each packet's failure is caught and logged so one bad packet does not end the drain.
			try {
				byte[] data = tp.buffer;
				int offset = tp.offset;
				int len = tp.len;

				PortInfo portInfo = findPortInfo(data, offset, len);
				if (portInfo != null && portInfo.handler != null) {
					// The handler gets the original bytes; the only decryption here happens on
					// findPortInfo's own copy of an RTCP packet.
					portInfo.handler.handleMessage(tp.socketAddr, ByteBuffer.wrap(data, offset, len));
				}

			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int seed = WebRTCSDPStrings.startsWith();
				logger.warn(WebRTCSDPStrings.startsWith(seed * 4 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 87), 20 - 21), e);
			}
		}

		if (rescheduleRun) {
			vhost.getHandlerThreadPool().execute(this);
		}
	}

	/**
	 * Picks the port by SSRC: RTCP is matched on its media SSRC and RTP on its SSRC against the
	 * SDP tracks. Track type 1 goes to the video ports and 2 to the audio ports. An unknown SSRC
	 * or track type, a failed RTCP parse or an unbound port yields null, and run() then drops the
	 * packet.
	 */
	private final PortInfo findPortInfo(byte[] data, int offset, int len) {
        /*
      0                   1                   2                   3
      0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     |V=2|P|    RC   |      PT       |             length            |
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     |                         synchronization source (SSRC)         |
    +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    |              reception report (RR) #1 or sender info           |
    +---------------+-------------------------------+---------------+
    |                              ...                              |
    +---------------+-------------------------------+---------------+
    |             reception report (RR) #N has same format           |
    +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    |         profile-specific extensions (optional)                 |
    |                         ...                                    |
    +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
*/
        // check ssrc against all known incoming ssrc's
		WebRTCSDPInfo sdpInfo = session.getSDPInfo();
		boolean isRtcp = RtcpMessage.isRtcpMessage(data, offset, len);
		WebRTCSDPTrack track = null;
		long ssrc = 0l;
		if (isRtcp) {
			try {
				// The RTCP copy is decrypted without authentication only to read the media SSRC,
				// leaving the caller's bytes intact for the handler.
				byte[] rtcpPacket = Arrays.copyOf(data, data.length);
				session.decryptRTCPPacketNoAuth(rtcpPacket, 0, rtcpPacket.length);
				RtcpMessage message = RtcpMessage.deserializeRequest(rtcpPacket, offset);
				if (message != null) {
					track = sdpInfo.getTrack(message.getMediaSsrc());
				}
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int seed = WebRTCMessageStrings.getChars();
				logger.warn(WebRTCMessageStrings.getChars(45 * 15, seed * 2 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 69)), e);
			}
		} else {
			RtpMessage message = RtpMessage.deserializeRequest(data, offset, len);
			if (message != null) {
				track = sdpInfo.getTrack(message.getSsrc());
			}
		}
		if (track == null)
			return null;

		PortInfo portInfo = null;
		int port = -1;
		switch (track.getTrackType()) {
			case 1:
				// For example, RTCP on a type 1 track maps to RTCP_VIDEO_IN_PORT (4), RTP on a
				// type 2 track to RTP_AUDIO_IN_PORT (1).
				port = !isRtcp ? RTP_VIDEO_IN_PORT : RTCP_VIDEO_IN_PORT;
				break;
			case 2:
				port = !isRtcp ? RTP_AUDIO_IN_PORT : RTCP_AUDIO_IN_PORT;
				break;
		}

		// port stays -1 for any other track type, so no slot is read.
		if (port > 0)
			synchronized (portLock) {
				portInfo = portInfos[port];
			}

		return portInfo;
	}

	class PortSession implements IUDPTransportSession {
		PortInfo portInfo = null;

		public PortSession(PortInfo portInfo) {
			this.portInfo = portInfo;
		}

		/**
		 * Sends to the session's recorded source address rather than socketAddr, with handler id
		 * -1 and tagged as RTCP/RTP.
		 */
		public void write(byte[] data, int offset, int len, SocketAddress socketAddr) {
			try {
				WebRTCTransportPacket tp = new WebRTCTransportPacket(data, offset, len, session.getSourceSocketAddr(), -1, WebRTCTransportPacket.MESSAGE_TYPE.RTCP_RTP);
				session.addTransportPacket(tp);
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				int seed = WebRTCMessageStrings.getChars();
				logger.warn(WebRTCMessageStrings.getChars(59 * 29, seed * 4 % seed != 0 ? WebRTCMessageStrings.getChars(20, "") : ""), e);
			}
		}
	}

	/**
	 * Per-port record built by bind; its portSession routes the handler's writes back through the
	 * WebRTC session.
	 */
	class PortInfo {
		RTPUDPDatagramConfig datagramConfig = null;
		IUDPMessageHandler handler = null;
		String inIPAddress = null;
		int inPort = 0;
		String outIPAddress = null;
		int outPort = 0;
		int direction = 0;
		InetSocketAddress socketAddress = null;
		IUDPTransportSession portSession = null;

		PortInfo() {
		}
	}

	/**
	 * Enqueues each incoming RTP or RTCP packet. If no drain task is active, it submits run() to
	 * the vhost's handler thread pool after leaving queueLock.
	 */
	public void handleRTPMessage(SocketAddress socketAddr, byte[] data, int offset, int len) {
		boolean startDrain = false;

		WebRTCTransportPacket tp = new WebRTCTransportPacket(data, offset, len, socketAddr, -1, WebRTCTransportPacket.MESSAGE_TYPE.RTCP_RTP);

		boolean dropPacket = false;
		synchronized (queueLock) {
			int currentQueueSize = packetQueue.size();
			// A full queue discards the packet in every case; dropPacket only decides whether this
			// drop is the one that gets logged.
			if (currentQueueSize < maxQueueSize) {
				packetQueue.add(tp);
				dropLogged = true;
				if (!draining) {
					draining = true;
					startDrain = true;
				}
			} else if (dropLogged) {
				// report only the first dropped packet until the queue accepts again
				dropPacket = true;
				dropLogged = false;
			}
		}

		if (dropPacket) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = WebRTCSDPStrings.startsWith();
			logger.warn(WebRTCSDPStrings.startsWith(seed * 5 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 102), -31 - -22) + maxQueueSize);
		}

		if (startDrain)
			vhost.getHandlerThreadPool().execute(this);
	}

}
