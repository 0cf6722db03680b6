/*
 * Pushes a stream to a remote SRT endpoint as a caller, and relays the SRT session's events to
 * registered listeners. load reads SRT options from the property map into a context builder. init
 * then sets the local UDP port, remote address and logging context, builds and validates the
 * context, and creates the caller session and its MPEG-TS data source. Because init dereferences
 * the builder and only load assigns it, load must run before init. The shared failed flag gates
 * connect and disconnect, statistics getters read packet counters from the caller session, and
 * each notifier callback is forwarded to a snapshot of the listener list.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTCallerSession;
import com.lanteza.wms.protocol.srt.SRTInternalNotifier;
import com.lanteza.wms.protocol.srt.SRTSessionIO;
import com.lanteza.wms.protocol.srt.model.SRTContext;
import com.lanteza.wms.protocol.srt.model.SRTInvalidConfigurationException;
import com.lanteza.wms.protocol.srt.socket.SRTNativeTraceStats;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushPublishSRT extends PushPublishBase implements SRTInternalNotifier, IPushPublishSessionNotify
{
	public final static Class<PushPublishSRT> CLASS = PushPublishSRT.class;
	public final static String CLASSNAME = "";

	/**
	 * Guarded by its own monitor; dispatch loops iterate the copy made by copyListeners, so the
	 * lock is never held while listeners run.
	 */
	private final List<IPushPublishSRTNotify> listeners = new ArrayList<IPushPublishSRTNotify>();

	private SRTDataSource dataSource = null;
	private String sessionName;
	private SRTCallerSession callerSession;
	private String loggingContext;

	/**
	 * Stays -1 until init acquires a UDP port pair, and is reset to -1 after disconnect releases
	 * it.
	 */
	private int udpPort = -1;
	private boolean active = true;
	/**
	 * Set only when context validation throws a non-recoverable exception; callerSession and
	 * dataSource then stay null, and connect and disconnect skip their work.
	 */
	private boolean failed = false;

	/**
	 * Assigned in load and completed in init; it is null until load has run.
	 */
	private SRTContext.SRTContextBuilder contextBuilder = null;

	/**
	 * Fixes the push-publish type code and registers an implementation name produced by the string
	 * decoder helpers.
	 */
	public PushPublishSRT() throws LicensingException
	{
		pushPublishType = 6;
		int decodeKey = CdnStringDecoder.lastIndexOf();
		setImplementation(CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(38, "") : "", 53 * 61));
	}

	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream srcStream, Map<String, String> srtProperties, Map<String, String> streamProperties, IPushPublisher publisher, boolean isStream)
	{
		// The base init is called first because the rest of this method reads base-class fields
		// such as hostname, port, reconnectWaitTime and entryName.
		super.init(appInstance, entryName, srcStream, srtProperties, streamProperties, publisher, isStream);

		// Joins the application name, the instance name, the entryName argument and the base
		// entryName field with empty separators; the result names the caller session and feeds the
		// logging context.
		sessionName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + entryName + "" + this.entryName;

		// strings are decoded at runtime
		int decodeKey = RtpBufferedStringDecoder.indexOf();
		String prefix = RtpBufferedStringDecoder.indexOf(79 + 82, decodeKey * 5 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 57) : "");
		decodeKey = RtpBufferedStringDecoder.indexOf();
		String separator = RtpBufferedStringDecoder.indexOf(859 / 241, decodeKey * 5 % decodeKey == 0 ? "" : RtpBufferedStringDecoder.indexOf(48, ""));
		String host = hostname;
		int remotePort = port;
		decodeKey = RtpBufferedStringDecoder.indexOf();
		// The logging context is built in order from a decoded prefix, the session name, a decoded
		// separator, the host, the remote port and a decoded suffix.
		loggingContext = prefix + sessionName + separator + host + "" + remotePort + RtpBufferedStringDecoder.indexOf(29 + 76, decodeKey * 5 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 56));

		// The port pair comes from the server's UDP port manager and must be handed back on every
		// exit path, as the non-recoverable branch below and disconnect both do.
		udpPort = Server.getInstance().getUDPPortManager().acquireUDPPortPair();
		decodeKey = RtpBufferedStringDecoder.indexOf();
		// These three setters replace the port, address and logging context that load gave
		// createContextBuilder before init had computed them.
		contextBuilder.setLocalAddress(RtpBufferedStringDecoder.indexOf(814 / 179, decodeKey * 5 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 55)), udpPort);
		contextBuilder.setRemoteAddress(resolveHostName(), port);
		contextBuilder.setLoggingContext(loggingContext);

		SRTContext connectContext = contextBuilder.build();

		try
		{
			// Validation decides whether a caller session is created at all.
			connectContext.validate();
		}
		catch (SRTInvalidConfigurationException e)
		{
			// A non-recoverable error marks the publisher failed, logs an error and releases the
			// port pair at once. A recoverable error is only logged as a warning, and the session
			// is still built from this context.
			if (!e.isRecoverableException())
			{
				failed = true;
				WMSLoggerFactory.getLogger(this.getClass()).error(e.getMessage());
				Server.getInstance().getUDPPortManager().releaseUDPPortPair(udpPort);
			}
			else
			{
				WMSLoggerFactory.getLogger(this.getClass()).warn(e.getMessage());
			}
		}

		if (!failed)
		{
			callerSession = new SRTCallerSession(connectContext, reconnectWaitTime, this, sessionName, isDebugLog());
			// The data source holds the same caller session that connect later hands it to.
			dataSource = new PushPublishSRTMPEGTSSourceData(getSrcStreamName(), appInstance, callerSession);
		}
	}

	@Override
	public void load(HashMap<String, String> props)
	{
		// property names are decoded at runtime
		int decodeKey = CdnStringDecoder.lastIndexOf();
		// The builder is seeded with the current udpPort, resolved host, port and loggingContext.
		// Before init runs, these are -1 for the port and null for the context, and init
		// overwrites both.
		contextBuilder = SRTContext.SRTContextBuilder.createContextBuilder(CdnStringDecoder.lastIndexOf(decodeKey * 4 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 84), 240 / 58), udpPort, resolveHostName(), port, loggingContext, true);

		decodeKey = CdnStringDecoder.lastIndexOf();
		String passphrase = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 5 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 68) : "", 1546 / 238));
		if (passphrase != null)
		{
			contextBuilder.setPassphrase(passphrase);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String kmKeyLen = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 8) : "", 30 - -20));
		if (kmKeyLen != null)
		{
			int keyLenVal = PushPublishUtils.getIntFromString(kmKeyLen);
			// Values above 32 are reduced modulo 8, and only a positive result is applied. For
			// example, 16 is set as 16, 33 becomes 1, and 40 becomes 0 and is skipped.
			if (keyLenVal > 32)
				keyLenVal = keyLenVal % 8;
			if (keyLenVal > 0)
				contextBuilder.setKeylength(keyLenVal);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String latency = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 5 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(70, "") : "", 91 + 22));
		// Latency is looked up under one key and, if that is absent, under a second. Only a
		// positive parsed value is applied, so 0 or a negative value leaves the builder unchanged.
		if (latency == null)
		{
			decodeKey = CdnStringDecoder.lastIndexOf();
			latency = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 4 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 11) : "", 608 / 87));
		}
		if (latency != null)
		{
			int latencyVal = PushPublishUtils.getIntFromString(latency);
			if (latencyVal > 0)
				contextBuilder.setLatency(latencyVal);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String drop = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey == 0 ? "" : RtpBufferedStringDecoder.indexOf(76, ""), -2 - 22));
		// Uses the same two-key fallback as latency.
		if (drop == null)
		{
			decodeKey = CdnStringDecoder.lastIndexOf();
			drop = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 5 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 24) : "", 4 - 48));
		}
		if (drop != null)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// text turns this option off.
			boolean dropVal = Boolean.parseBoolean(drop);
			contextBuilder.setTooLatePacketDrop(dropVal);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String tsbd = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 37) : "", 332 / 80));
		if (tsbd != null)
		{
			// Parsed the same way as the drop flag: anything but "true" in any case gives false.
			boolean tsbdVal = Boolean.parseBoolean(tsbd);
			contextBuilder.setTSBDMode(tsbdVal);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		// From here on, integer options are passed to the builder exactly as parsed, with none of
		// the range checks applied to key length and latency.
		String send_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 81), -21 - -31));
		if (send_b != null)
		{
			int send_v = PushPublishUtils.getIntFromString(send_b);
			contextBuilder.setSendBufferSize(send_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String udpSendbuff_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 87) : "", 473 / 135));
		if (udpSendbuff_b != null)
		{
			int udpSendbuff_v = PushPublishUtils.getIntFromString(udpSendbuff_b);
			contextBuilder.setSendBufferSizeUDP(udpSendbuff_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String post_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 10), 1080 / 188));
		if (post_b != null)
		{
			int post_v = PushPublishUtils.getIntFromString(post_b);
			contextBuilder.setMaxSegmentSize(post_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String mss_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(102, "") : "", 61 * 27));
		if (mss_b != null)
		{
			int mss_v = PushPublishUtils.getIntFromString(mss_b);
			contextBuilder.setFlightFlagSize(mss_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String maxbw_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(79, "") : "", 3 * 49));
		if (maxbw_b != null)
		{
			int maxbw_v = PushPublishUtils.getIntFromString(maxbw_b);
			contextBuilder.setMaxBandwidth(maxbw_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String inputbw_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 54) : "", 26 - -8));
		if (inputbw_b != null)
		{
			int inputbw_v = PushPublishUtils.getIntFromString(inputbw_b);
			contextBuilder.setInputBandwidth(inputbw_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String oh_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 47) : "", 55 - -59));
		if (oh_b != null)
		{
			int oh_v = PushPublishUtils.getIntFromString(oh_b);
			contextBuilder.setOverheadBandwidth(oh_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String ipttl_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(98, "") : "", -4 - 20));
		if (ipttl_b != null)
		{
			int ipttl_v = PushPublishUtils.getIntFromString(ipttl_b);
			contextBuilder.setIpTtl(ipttl_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String iptos_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 46) : "", 1002 / 254));
		if (iptos_b != null)
		{
			int iptos_v = PushPublishUtils.getIntFromString(iptos_b);
			contextBuilder.setIpTypeOfService(iptos_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String connection_timeout_ms_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(31, "") : "", 112 + 42));
		if (connection_timeout_ms_b != null)
		{
			int connection_timeout_ms_v = PushPublishUtils.getIntFromString(connection_timeout_ms_b);
			contextBuilder.setConnectionTimeout(connection_timeout_ms_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String streamId_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 2 % decodeKey != 0 ? CdnStringDecoder.lastIndexOf("", 30) : "", 468 / 96));
		// The stream ID is the one option passed as the raw string, without integer parsing.
		if (streamId_b != null)
		{
			contextBuilder.setStreamId(streamId_b);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String payload_size_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey == 0 ? "" : RtpBufferedStringDecoder.indexOf(31, ""), 1361 / 208));
		if (payload_size_b != null)
		{
			int payload_size_v = PushPublishUtils.getIntFromString(payload_size_b);
			contextBuilder.setPayloadSize(payload_size_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String km_refresh_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 4 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(103, "") : "", 25 + 63));
		if (km_refresh_b != null)
		{
			int km_refresh_v = PushPublishUtils.getIntFromString(km_refresh_b);
			contextBuilder.setKeyRefreshRate(km_refresh_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String km_preann_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey == 0 ? "" : CdnStringDecoder.lastIndexOf("", 30), 51 * 43));
		if (km_preann_b != null)
		{
			int km_preann_v = PushPublishUtils.getIntFromString(km_preann_b);
			contextBuilder.setKeyAnnounce(km_preann_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String peerIdleTimeout_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 4 % decodeKey != 0 ? RtpBufferedStringDecoder.indexOf(90, "") : "", 46 + 53));
		if (peerIdleTimeout_b != null)
		{
			int peerIdleTimeout_v = PushPublishUtils.getIntFromString(peerIdleTimeout_b);
			contextBuilder.setPeerIdleTimeout(peerIdleTimeout_v);
		}

		decodeKey = CdnStringDecoder.lastIndexOf();
		String message_counter_b = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf(decodeKey * 3 % decodeKey == 0 ? "" : RtpBufferedStringDecoder.indexOf(120, ""), 5 * 37));
		if (message_counter_b != null)
		{
			int message_counter_v = PushPublishUtils.getIntFromString(message_counter_b);
			contextBuilder.setTimesToPrintStats(message_counter_v);
		}

		// The base load receives the same map only after every SRT option has been read from it.
		super.load(props);
	}

	@Override
	public void connect()
	{
		// A failed publisher has no caller session, so connect does nothing.
		if (!failed)
		{
			callerSession.connect(dataSource);
		}
	}

	@Override
	public void disconnect(boolean immediate)
	{
		try
		{
			// The port pair is released before the session is closed, udpPort is then cleared, and
			// each listener is told the session is destroyed. A failed publisher already released
			// its port in init and skips all of this.
			if (!failed)
			{
				Server.getInstance().getUDPPortManager().releaseUDPPortPair(udpPort);
				callerSession.disconnect();
				udpPort = -1;
				for (IPushPublishSRTNotify listener : copyListeners())
					listener.onPushPublisherSessionDestroy(this);
			}
		}
		catch (PushPublishSRT$IOException e)
		{
		}

	}

	@Override
	public String getContextStr()
	{
		// The context string is just the entry name, not the richer loggingContext built in init.
		return entryName;
	}

	@Override
	public void resetConnection()
	{

	}

	@Override
	public long getMessagesAttemptedCount()
	{
		try
		{
			// Reports packets sent by the SRT session; a missing statistics snapshot counts as 0.
			SRTNativeTraceStats srtStats = callerSession.getSRTStatistics();
			return srtStats == null ? 0 : srtStats.pktSent;
		}
		catch (PushPublishSRT$IOException e)
		{
			return 0;
		}
	}

	@Override
	public long getMessagesRetriedCount()
	{
		// Reports total retransmitted packets. Unlike its neighbours, this getter has no exception
		// fallback.
		SRTNativeTraceStats srtStats = callerSession.getSRTStatistics();
		return srtStats == null ? 0 : srtStats.pktRetransTotal;
	}

	@Override
	public long getMessagesFailedCount()
	{
		try
		{
			SRTNativeTraceStats srtStats = callerSession.getSRTStatistics();
			// Reports the receive-loss counter as failures, with 0 when no statistics are
			// available.
			return srtStats == null ? 0 : srtStats.pktRcvLoss;
		}
		catch (PushPublishSRT$IOException e)
		{
			return 0;
		}
	}

	@Override
	public int getConnectedState()
	{
		// Returns 3 only while a caller session exists and reports itself connected; a failed or
		// uninitialised publisher returns 0.
		return (callerSession == null) ? 0 : (callerSession.isConnected() ? 3 : 0);
	}

	private final List<IPushPublishSRTNotify> copyListeners()
	{
		synchronized (listeners)
		{
			// Snapshot taken under the lock, so listeners may be added from another thread, or
			// from inside a callback, while a dispatch loop walks the copy.
			return new ArrayList<IPushPublishSRTNotify>(listeners);
		}
	}

	public void addListener(IPushPublishSRTNotify listener)
	{
		synchronized (listeners)
		{
			// The list keeps duplicates, so a listener added twice is notified twice.
			this.listeners.add(listener);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// SRTInternalNotifier

	public void onConnectStart(SRTSessionIO session)
	{
		try
		{
			// Each SRTInternalNotifier callback passes its arguments unchanged to every listener,
			// in registration order.
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onConnectStart(session);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	public void onConnectSuccess(SRTSessionIO session)
	{
		try
		{
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onConnectSuccess(session);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	public void onConnectFailure(SRTSessionIO session)
	{
		// This loop has no catch, so any exception a listener throws stops the loop and reaches
		// the SRT session that called in.
		for (IPushPublishSRTNotify listener : copyListeners())
			listener.onConnectFailure(session);
	}

	public void onDisconnect(SRTSessionIO session)
	{
		try
		{
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onDisconnect(session);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	public void onDataRead(SRTSessionIO session, ByteBuffer data)
	{
		try
		{
			// The same ByteBuffer instance goes to every listener, so a listener that moves its
			// position or limit changes what later listeners read.
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onDataRead(session, data);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	public void onDataReadTimeout(SRTSessionIO session, long lastReadMs)
	{
		try
		{
			// lastReadMs is passed through untouched for listeners to judge how long the session
			// has been idle.
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onDataReadTimeout(session, lastReadMs);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	public void onDataWriteFailure(SRTSessionIO session)
	{
		try
		{
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onDataWriteFailure(session);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// IPushPublishSessionNotify

	@Override
	public void onPushPublishSessionCreate(String strAppName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			// Forwards the push-publish layer's create notice with this publisher as the subject,
			// not the pushPublishSession argument.
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onPushPublisherSessionCreate(this);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}

	@Override
	public void onPushPublishSessionDestroy(String strAppName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			// This is the same listener call that disconnect makes directly; both paths pass this
			// publisher.
			for (IPushPublishSRTNotify listener : copyListeners())
				listener.onPushPublisherSessionDestroy(this);
		}
		catch (PushPublishSRT$IOException e)
		{
		}
	}
}
