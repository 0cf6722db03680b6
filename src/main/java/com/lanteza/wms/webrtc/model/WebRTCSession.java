package com.lanteza.wms.webrtc.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.certificate.CertificateHolderX509;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.dtls.WebRTCDTLSSession;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPInfo;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A WebRTC session: the RTP session it carries, its session description, the certificate its
 * DTLS handshake presents, the SRTP keys the handshake gives, the settings the application gives
 * it (idle timeout, notifiers, REMB and FIR settings) and the queue of packets waiting to go out
 * to the browser. The message handlers of the session's transports send what the queue holds:
 * a packet bound to a handler goes out through that handler, one with handler id -1 (media)
 * through whichever handler asks first.
 */
public class WebRTCSession
{
	private static final Class<WebRTCSession> logClass = WebRTCSession.class;

	/**
	 * The idle timeout a session has until setIdleTimeout changes it.
	 */
	public static final int DEFAULT_IDLE_TIMEOUT = 10000;

	private IVHost vhost = null;
	private RTPSession rtpSession = null;
	private WebRTCRTPHandler rtpHandler = null;
	private WebRTCSDPInfo sdpInfo = new WebRTCSDPInfo();
	private CertificateHolderX509 certificateHolderX509 = null;
	private WebRTCCommandRequest commandRequest = null;
	private int mode = WebRTCCommands.DIRECTION_UNKNOWN;
	private SocketAddress sourceSocketAddr = null;

	private int idleTimeout = DEFAULT_IDLE_TIMEOUT;
	private boolean idleMonitorStun = false;
	private boolean codecUpdates = true;
	private boolean debugSessions = false;
	private boolean debugMessages = false;

	private IWebRTCStunNotifier stunNotifier = null;
	private IWebRTCLossNotifier lossNotifier = null;
	private long lossNotifierInterval = 2000;
	private boolean rembEnabled = false;
	private long rembInterval = 10000;
	private int rembDropRate = 20;
	private IWebRTCRembNotifier rembNotifier = null;
	private int firMessageScheme = 1;
	private long firMessageInterval = 1000;
	private long firMessageIntervalThreshold = 30;

	private SRTPKeyContext srtpKeyContextIn = null;
	private SRTPKeyContext srtpKeyContextOut = null;
	private SRTPCrypto srtcpCryptoIn = null;
	/**
	 * Guards the key contexts and the SRTCP crypto, so keys from a completing handshake never mix
	 * with a decrypt in progress.
	 */
	private final Object cryptoLock = new Object();

	private final LinkedList<WebRTCTransportPacket> outQueue = new LinkedList<WebRTCTransportPacket>();
	private boolean isShutdown = false;
	private boolean shutdownRequested = false;

	public WebRTCSession(IVHost vhost, RTPSession rtpSession)
	{
		this.vhost = vhost;
		this.rtpSession = rtpSession;
		// Each session gets its own RTP handler, which points back at this session.
		this.rtpHandler = new WebRTCRTPHandler(vhost, this);
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getSessionId()
	{
		return rtpSession == null ? null : rtpSession.getSessionId();
	}

	public WebRTCRTPHandler getRTPHandler()
	{
		return rtpHandler;
	}

	public WebRTCSDPInfo getSDPInfo()
	{
		return sdpInfo;
	}

	public CertificateHolderX509 getCertificateHolderX509()
	{
		return certificateHolderX509;
	}

	public void setCertificateHolderX509(CertificateHolderX509 certificateHolderX509)
	{
		this.certificateHolderX509 = certificateHolderX509;
	}

	// the command that opened the session; its direction is the session's mode
	public void setCommandRequest(WebRTCCommandRequest commandRequest)
	{
		this.commandRequest = commandRequest;
		this.mode = commandRequest == null ? WebRTCCommands.DIRECTION_UNKNOWN : commandRequest.getDirection();
	}

	// WebRTCCommands direction: the browser plays (1) or publishes (2)
	public int getMode()
	{
		return mode;
	}

	public SocketAddress getSourceSocketAddr()
	{
		return sourceSocketAddr;
	}

	public void setSourceSocketAddr(SocketAddress sourceSocketAddr)
	{
		this.sourceSocketAddr = sourceSocketAddr;
	}

	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}

	public void setIdleMonitorStun(boolean idleMonitorStun)
	{
		this.idleMonitorStun = idleMonitorStun;
	}

	public void setCodecUpdates(boolean codecUpdates)
	{
		this.codecUpdates = codecUpdates;
	}

	public boolean getDebugSessions()
	{
		return debugSessions;
	}

	public void setDebugSessions(boolean debugSessions)
	{
		this.debugSessions = debugSessions;
	}

	public void setDebugMessages(boolean debugMessages)
	{
		this.debugMessages = debugMessages;
	}

	public IWebRTCStunNotifier getSTUNNotifier()
	{
		return stunNotifier;
	}

	public void setSTUNNotifier(IWebRTCStunNotifier stunNotifier)
	{
		this.stunNotifier = stunNotifier;
	}

	public IWebRTCLossNotifier getLossNotifier()
	{
		return lossNotifier;
	}

	public void setLossNotifier(IWebRTCLossNotifier lossNotifier)
	{
		this.lossNotifier = lossNotifier;
	}

	public long getLossNotifierInterval()
	{
		return lossNotifierInterval;
	}

	public void setLossNotifierInterval(long lossNotifierInterval)
	{
		this.lossNotifierInterval = lossNotifierInterval;
	}

	public void setREMBEnabled(boolean rembEnabled)
	{
		this.rembEnabled = rembEnabled;
	}

	public long getREMBInterval()
	{
		return rembInterval;
	}

	public void setREMBInterval(long rembInterval)
	{
		this.rembInterval = rembInterval;
	}

	public int getREMBDropRate()
	{
		return rembDropRate;
	}

	public void setREMBDropRate(int rembDropRate)
	{
		this.rembDropRate = rembDropRate;
	}

	public void setREMBNotifier(IWebRTCRembNotifier rembNotifier)
	{
		this.rembNotifier = rembNotifier;
	}

	public void setFIRMessageScheme(int firMessageScheme)
	{
		this.firMessageScheme = firMessageScheme;
	}

	public long getFIRMessageInterval()
	{
		return firMessageInterval;
	}

	public void setFIRMessageInterval(long firMessageInterval)
	{
		this.firMessageInterval = firMessageInterval;
	}

	public long getFIRMessageIntevalThreshold()
	{
		return firMessageIntervalThreshold;
	}

	public void setFIRMessageIntervalThreshold(long firMessageIntervalThreshold)
	{
		this.firMessageIntervalThreshold = firMessageIntervalThreshold;
	}

	/**
	 * The DTLS handshake is done: its SRTP keys become the keys of the session's RTP tracks, the
	 * browser's for what comes in, the server's for what goes out.
	 */
	public void onDTLSHandshakeComplete(WebRTCDTLSSession dtlsSession)
	{
		SRTPKeyContext keyContextIn = dtlsSession.getSRTPKeyContextIn();
		SRTPKeyContext keyContextOut = dtlsSession.getSRTPKeyContextOut();
		// Both directions are swapped under one lock, so a decrypt sees either the old keys or the
		// new ones.
		synchronized (cryptoLock)
		{
			this.srtpKeyContextIn = keyContextIn;
			this.srtpKeyContextOut = keyContextOut;
			// Cleared so the next decrypt builds crypto state for the new keys.
			this.srtcpCryptoIn = null;
		}

		// With no RTP session or stream, only this session's SRTCP decrypt gets the keys.
		RTPStream rtpStream = rtpSession == null ? null : rtpSession.getRTSPStream();
		if (rtpStream != null)
		{
			List<String> trackIds = rtpStream.getTrackNames();
			for (String trackId : trackIds)
			{
				RTPTrack track = rtpStream.getTrack(trackId);
				if (track == null)
					continue;
				track.setSRTPKeyContextIn(keyContextIn);
				track.setSRTPKeyContextOut(keyContextOut);
			}
		}
	}

	/**
	 * Decrypts an SRTCP packet of the browser in place without checking its authentication tag,
	 * so that the report blocks can be read (RFC 3711 section 3.4: the first 8 bytes are clear,
	 * the E flag and index, the MKI and the tag follow the encrypted part). Does nothing before
	 * the DTLS handshake has given the keys, or when the packet is not encrypted.
	 */
	public void decryptRTCPPacketNoAuth(byte[] data, int offset, int len)
	{
		synchronized (cryptoLock)
		{
			SRTPKeyContext keyContext = srtpKeyContextIn;
			if (keyContext == null)
				return;

			int authLen = keyContext.getAuthLen();
			int mkiLen = keyContext.getMKILen();
			// Footer length: the 4-byte E flag and index, then the MKI, then the tag. Example: a
			// 10-byte tag and no MKI give 14, so a packet needs more than 8 + 14 = 22 bytes.
			int footerLen = 4 + mkiLen + authLen;
			if (len <= 8 + footerLen)
				return;

			int indexPos = offset + len - footerLen;
			// The top bit of the index word is the E flag. Decrypting also requires encMethod 1.
			boolean encrypted = (data[indexPos] & 0x80) == 0x80 && keyContext.getEncMethod() == 1;
			if (!encrypted)
				return;

			// The sender SSRC is bytes 4-7, right after the 4-byte header word.
			long ssrc = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			// Masking off the E flag leaves the 31-bit SRTCP index.
			long index = BufferUtils.byteArrayToLong(data, indexPos, 4) & 0x7fffffffL;
			long mki = SRTPKeyContext.MKI_NONE;
			// The MKI sits between the index and the tag.
			if (mkiLen > 0)
				mki = BufferUtils.byteArrayToLong(data, offset + len - (authLen + mkiLen), mkiLen);

			if (srtcpCryptoIn == null)
				srtcpCryptoIn = new SRTPCrypto(SRTPKeyContext.KEYTYPE_RTCP);
			// Decrypts from byte 8 on. If updateCrypto returns false the packet is left untouched.
			if (keyContext.updateCrypto(srtcpCryptoIn, mki, index, ssrc))
				srtcpCryptoIn.decrypt(data, offset, len, 8);
		}
	}

	public void addTransportPacket(WebRTCTransportPacket packet)
	{
		synchronized (outQueue)
		{
			// After shutdown, packets are dropped without notice.
			if (isShutdown)
				return;
			outQueue.add(packet);
		}
	}

	// next packet to go out through the given message handler, null if none
	public WebRTCTransportPacket getNextTransportPacket(long handlerId)
	{
		synchronized (outQueue)
		{
			Iterator<WebRTCTransportPacket> iter = outQueue.iterator();
			while (iter.hasNext())
			{
				WebRTCTransportPacket packet = iter.next();
				// Any negative id matches every handler. Packets bound to other handlers are
				// skipped, not waited on, so they never hold up this handler.
				if (packet.handlerId < 0 || packet.handlerId == handlerId)
				{
					iter.remove();
					return packet;
				}
			}
		}
		return null;
	}

	/**
	 * Asks for the session to be shut down (the peer sent a DTLS alert): its RTP session is shut
	 * down on a handler thread of the virtual host.
	 */
	public void forceShutdown()
	{
		synchronized (outQueue)
		{
			// Checked and set under outQueue, so two alerts arriving together submit only one
			// runner.
			if (isShutdown || shutdownRequested)
				return;
			shutdownRequested = true;
		}
		WebRTCShutdownRunner runner = new WebRTCShutdownRunner(this);
		// Without a handler pool the runner runs on the calling thread.
		if (vhost != null && vhost.getHandlerThreadPool() != null)
			vhost.getHandlerThreadPool().execute(runner);
		else
			runner.run();
	}

	// ends the session: releases its RTP ports and drops the packets still waiting to go out
	public void shutdown()
	{
		synchronized (outQueue)
		{
			if (isShutdown)
				return;
			// Set under outQueue so addTransportPacket stops queuing at once; later calls return
			// immediately.
			isShutdown = true;
			outQueue.clear();
		}
		try
		{
			// Outside the lock, because unbindAll calls each handler's sessionClosed.
			rtpHandler.unbindAll();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("WebRTCSession.shutdown[" + getSessionId() + "]: " + e.toString());
		}
	}
}
