/*
 * Pulls a remote RTP stream into the application. A data provider, loaded by class name, supplies
 * a session description, and the caster turns it into an RTP session and a live media stream.
 * connect() marks the caster active and queues one Reconnector on the virtual host's thread pool.
 * The Reconnector loops with a delay until openRTPSession sets a session or the caster is no
 * longer active. The periodic watchdog tracks the newest play packet's sequence number; once it
 * has not advanced for longer than streamTimeout, forceReset closes the session and schedules a
 * reconnect. Fields such as active, session and the stream are guarded by the inherited lock,
 * while reconnectScheduled and watchdogRunning are guarded by reconnectLock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class<RTPMediaCaster> clazz = RTPMediaCaster.class;
	
	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	
	/**
	 * Codes stored in rtspTransportMode and returned by getRTPRequestTransportMode().
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * Handed to the data provider with each description request. When told of a disconnect, it
	 * resets the caster only while it is still active, so a disconnect after disconnect() does not
	 * bring the stream back.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized (lock)
			{
				if (active)
					forceReset();
			}
		}
	}
	
	/**
	 * Runs on the thread pool and repeats connect attempts until one opens a session, or until the
	 * caster is inactive or its stream item is no longer valid. Each run takes a new
	 * reconnectCount value, so its start and end log lines can be matched.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			int reconnectId;
			synchronized (lock)
			{
				reconnectCount++;
				reconnectId = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.indexOf(-5 - 30, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.indexOf(70 - 26, "")+reconnectId);
			
			try
			{
				int retryCount = 0;
				
				// Resets the current stream's timecodes, if there is a stream, and marks it not
				// running before the first attempt.
				resetStreamTimecodes();
				
				synchronized (lock)
				{
					setStreamRunning(false);
				}
				
				while(true)
				{
					long curAttemptTime = System.currentTimeMillis();
					int diffFromLastAttempt = getReconnectDelay(curAttemptTime);
					// The wait is what getReconnectDelay reports for now, but never under 100 ms.
					// For example, a reported 0 still sleeps 100 ms, while a reported 5000 sleeps
					// 5000 ms.
					int delay = Math.max(diffFromLastAttempt, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(262 / 51, "")+delay);
					
					if (delay > 0)
						Thread.sleep(delay);
					
					// Skip this attempt while the watchdog is running
					synchronized(reconnectLock)
					{
						// continue goes back to the top of the loop, so the attempt is retried
						// after another delay rather than dropped.
						if (watchdogRunning)
							continue;
					}
					
					// Read before taking lock; it is checked together with active below to decide
					// whether to stop retrying.
					boolean hasPlayer = getMediaCasterStreamItem().isValid();

					curAttemptTime = System.currentTimeMillis();
					// The attempt time is taken after the sleep and recorded; on success the same
					// value is stored as the last successful connect.
					setConnectLastAttempt(curAttemptTime);
					
					resetStreamTimeout();
					
					synchronized (lock)
					{
						// Stopping here clears reconnectScheduled, so a later connect() or
						// forceReset() can queue a new Reconnector.
						if (mediaCaster == null || !active || !hasPlayer)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(mediaCaster);

						try
						{
							// retryCount starts at 0, grows by one per attempt and is passed to
							// the provider. openRTPSession runs only for a valid description.
							RTPSessionDescriptionData sdData = getStreamInfo(streamName, retryCount);
							if (sdData.isValid())
								openRTPSession(sdData);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 22 - -1),Base64.indexOf(61 * 39, ""),getContextStr(),e.toString()),e);
						}
						
						retryCount++;
						
						// Success is judged by the field session, which openRTPSession sets only
						// once the media stream exists. On failure, the failure is reported and
						// the loop goes round again.
						if (session != null)
						{
							setConnectLastSuccess(curAttemptTime);

							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							// Re-enables the port warnings that openRTPSession turns off after a
							// failed port check.
							logPortWarnings = true;
	
							break;
						}
						else
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(mediaCaster);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 53 * 61),JSON.concat("", 75 - 50),getContextStr(),e.toString()),e);
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.indexOf(29 * 63, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.indexOf(-29 - -51, "")+reconnectId);
		}
	}
	
	/**
	 * reconnectScheduled and watchdogRunning are read and written only under reconnectLock.
	 */
	private boolean reconnectScheduled = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();

	private String streamName = null;
	
	/**
	 * True from connect() until disconnect(). While it is false, the Reconnector stops and session
	 * disconnects do not reset the caster.
	 */
	private boolean active = false;
	/**
	 * The open RTP session, or null when there is none; the Reconnector treats non-null as a
	 * successful connect.
	 */
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	/**
	 * Default provider class name, which a caster property can replace in init().
	 */
	private String dataProviderClassName = Base64.indexOf(739 / 219, "");
	
	/**
	 * Cleared after a failed port check so that repeated attempts do not log the same warnings.
	 */
	private boolean logPortWarnings = true;
	private int reconnectCount = 0;
	private int rtspTransportMode = RTSPTRANSPORTMODE_UDP;
	
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 27 - 13)+hashCode()+"");
	}
	
	/**
	 * Order matters here. Properties are read, the data provider is loaded and streamName is
	 * stored before connect() queues the Reconnector, which runs on another thread and reads them.
	 */
	public void init(MediaCasterStreamItem mediaCasterDef, MediaCasterItem mediaCasterServerDef, IApplicationInstance appInstance, String streamName, String streamExtension)
	{
		super.init(mediaCasterDef, mediaCasterServerDef, appInstance, streamName, streamExtension);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.indexOf(799 / 225, "")+hashCode()+"");

		rtspTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		// streamTimeout and the provider class name keep their current values unless the caster's
		// properties set them.
		streamTimeout = getProperties().getPropertyInt(Base64.indexOf(-11 + 124, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.indexOf(-45 - 28, ""), dataProviderClassName);

		loadDataProvider();
		
		this.streamName = streamName;

		connect();
	}

	/**
	 * Creates the provider by reflection with its no-argument constructor and calls init(this)
	 * under lock. Any failure, such as an unknown class name, is logged and dataProvider is left
	 * unset.
	 */
	private final void loadDataProvider()
	{
		try
		{
			@SuppressWarnings("rawtypes")
			Class dpc = Class.forName(dataProviderClassName);
			if (dpc != null)
			{
				synchronized (lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)dpc.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 29 * 43),Base64.indexOf(68 + 115, ""),getContextStr(),dataProviderClassName,e.toString()),e);			
		}
	}
	
	/**
	 * Returns null when no provider was loaded. Otherwise the provider builds the description and
	 * is given sessionHandler, so it can report disconnects back.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int retryCount)
	{
		RTPSessionDescriptionData sessionDescription = null;
		if (dataProvider != null)
			sessionDescription = dataProvider.getSessionDescriptionData(getAppInstance(), streamName, retryCount, sessionHandler, this);
		return sessionDescription;
	}

	public void onSessionStart(RTPSession openSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(openSession);
	}

	/**
	 * Works under lock. It closes any current session, decodes the SDP into an RTPStream, and
	 * checks local ports unless the description says ports were negotiated. It then registers a
	 * session, creates or reuses the stream and starts each track. this.session is set only when
	 * the media stream exists; otherwise the reserved session id is removed at the end.
	 */
	public void openRTPSession(RTPSessionDescriptionData streamOptions)
	{
		synchronized (lock)
		{
			if (session != null)
				closeRTPSession();

			String sdp = streamOptions.getSessionDescriptionData();

			IApplicationInstance appInstance = getAppInstance();
			RTPContext context = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = context.getSessions();
			String sessionId = sessions.getNextSessionId();
			
			// Per-stream overrides for stream timeout and reconnect wait; each falls back to the
			// current value.
			MediaCasterStreamContext rtpStreamContext = streamOptions.getRTPStreamContext();
			if (rtpStreamContext != null)
			{
				setStreamTimeout(rtpStreamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(rtpStreamContext.reconectWaitTime.get(reconnectWaitTime));
			}

			String streamPathOrig = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, streamOptions.getRTPStreamContext(), context, streamPathOrig, sdp);
			rtpStream.setRTSPPull(streamOptions.isPortsNegotiated());

			// Ports that were not negotiated must be free locally before the session is opened
			boolean isTransportPortsReady = true;
			if (!streamOptions.isPortsNegotiated())
			{
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack audioTrack = rtpStream.getTrack(trackName);
					if (audioTrack == null)
						continue;
					
					int rtpPort = audioTrack.getRTPInPortNum();
					int rtcpPort = audioTrack.getRTCPInPortNum();
					
					boolean isRTPReady = true;
					boolean isRTCPReady = true;
					
					// A port of 0 or less is not checked, and the RTCP port is checked only for
					// tracks that use RTCP.
					if (rtpPort > 0)
						isRTPReady = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
										
					if (audioTrack.isRTCP() && rtcpPort > 0)
						isRTCPReady = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

					if (!isRTPReady)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.indexOf(1393 / 227, "")+streamPathOrig+Base64.indexOf(686 / 105, "")+rtpPort);
						
						isTransportPortsReady = false;
					}
					
					if (!isRTCPReady)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.indexOf(15 * 25, "")+streamPathOrig+Base64.indexOf(41 * 41, "")+rtcpPort);
						
						isTransportPortsReady = false;
					}
				}

				// A failed port on any track aborts the attempt, and warnings are then muted until
				// a later success re-enables them. Only when all ports pass is a UDP port pair
				// acquired for each track's RTP in port.
				if (!isTransportPortsReady)
					logPortWarnings = false;
				else
				{
					for(String trackName : trackNames)
					{
						RTPTrack audioTrack = rtpStream.getTrack(trackName);
						if (audioTrack == null)
							continue;
						
						int rtpInPort = audioTrack.getRTPInPortNum();
						if (rtpInPort > 0)
							context.acquireUDPPortPair(rtpInPort);
					}
				}
			}

			if (isTransportPortsReady)
			{
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);

				rtpStream.setMode(2);
				session.addRTSPStream(rtpStream);
				session.setAppInstance(appInstance);
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());

				// Splits streamName into base name and extension, with the stream item's extension
				// as the default.
				String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String streamNameOrig = streamNameExt[0];
				String streamExtension = streamNameExt[1];

				rtpStream.setStreamName(streamNameOrig);
				rtpStream.setStreamNameLogging(streamNameOrig);
				rtpStream.setStreamExt(streamExtension);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				rtpStream.setCheckSSRC(false);						
				rtpStream.setCheckIpAddr(true);

				sessions.notifySessionCreate(appInstance, session);

				// The same request status goes through announce, stream creation, each track's
				// setup and play, and record, in that order. An existing stream is reused instead
				// of created.
				RTPRequestStatus reqStatus = new RTPRequestStatus();
				rtpStream.announce(reqStatus);
				if (!rtpStream.streamExists())
					rtpStream.createStream(reqStatus, appInstance);

				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());

					for (String trackName : rtpStream.getTrackNames())
					{
						RTPTrack track = rtpStream.getTrack(trackName);
						if (track == null)
							continue;

						track.setup(reqStatus, null);
						track.play(reqStatus, false);
					}
					rtpStream.record(reqStatus);

					rtpStream.getMetadataPacket();

					// Assigning the field marks success; the provider is told of the new session
					// only after that.
					this.session = session;
					
					onSessionStart(session);
				}
			}

			// This reads the field, not the local session inside the block above, so the id is
			// removed whenever the ports failed or no stream exists.
			if (session == null)
				sessions.removeSession(sessionId);
		}
	}
	
	/**
	 * First collects the names of streams published by the stream's live transcoders. Then, under
	 * lock, it tells the provider, shuts down the RTP session and removes the live packetizers for
	 * the stream and for each of those names.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 1295 / 232)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		List<String> liveStreamPacketizers = null;
		
		IMediaStream stream;
		synchronized (lock)
		{
			stream = getStream();
		}
		
		// liveStreamPacketizers stays null when there is no stream or no transcoder publisher has
		// a stream.
		if (stream != null)
		{
			@SuppressWarnings("unchecked")
			Map<String, ILiveStreamTranscoder> liveStreamTranscoders = stream.getLiveStreamTranscoders();
			if (liveStreamTranscoders != null)
			{
				Iterator<ILiveStreamTranscoder> transcoderIterator = liveStreamTranscoders.values().iterator();
				while(transcoderIterator.hasNext())
				{
					ILiveStreamTranscoder liveTranscoder = transcoderIterator.next();
					List<Publisher> publishers = liveTranscoder.getPublishers();
					if (publishers != null)
					{
						Iterator<Publisher> publisherIterator = publishers.iterator();
						while(publisherIterator.hasNext())
						{
							Publisher publisher = publisherIterator.next();
							IMediaStream publisherStream = publisher.getStream();
							if (publisherStream != null)
							{
								if (liveStreamPacketizers == null)
									liveStreamPacketizers = new ArrayList<String>();
								liveStreamPacketizers.add(publisherStream.getName());
							}
						}
					}
				}
			}
		}

		synchronized (lock)
		{
			// The provider is told even when session is null.
			if (dataProvider != null)
				dataProvider.sessionStop(session);		

			RTPSession tempSession = session;
			if (tempSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext context = appInstance.getVHost().getRTPContext();
				context.shutdownRTPSession(tempSession);

				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					MediaStreamMap mediaStreams = appInstance.getStreams();
					mediaStreams.removeLiveStreamPacketizer(mediaStream.getName());
					
					if (liveStreamPacketizers != null)
					{
						Iterator<String> packetizerIterator = liveStreamPacketizers.iterator();
						while(packetizerIterator.hasNext())
						{
							mediaStreams.removeLiveStreamPacketizer(packetizerIterator.next());
						}
					}
				}

				setStream(null);
			}
			
			session = null;
			
			// Clearing the stall tracking makes the watchdog start measuring anew for the next
			// session.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Always returns true; the actual connect happens later on the Reconnector thread.
	 */
	public boolean connect()
	{
		boolean success = true;
		
		synchronized (lock)
		{
			active = true;
			scheduleReconnect();
		}
		
		return success;
	}
	
	/**
	 * Only the caller that flips reconnectScheduled from false to true queues a Reconnector. The
	 * flag stays set until that Reconnector clears it, so calls made while one is pending do
	 * nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean bSchedule = false;
		
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				bSchedule = true;		
			}	
		}	
			
		if (bSchedule)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Players are not tracked here; reconnect attempts check the stream item's validity instead.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 446 / 146));
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.indexOf(3 + 118, ""));
	}
	
	/**
	 * Clearing active makes a running Reconnector stop at its next check and makes later session
	 * disconnects do nothing.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.indexOf(43 - 1, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			active = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Unlike disconnect(), this leaves active as it is and queues a reconnect after closing the
	 * session.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 57 * 57)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.indexOf(-52 - -40, ""));
			setStreamRunning(false);
			closeRTPSession();
			
			scheduleReconnect();
		}
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; for others a warning is
	 * logged and nothing changes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.indexOf(42 - -15, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.indexOf(43 * 15, ""));			
			}
		}
	}
	
	/**
	 * The immediate flag is not used, so shutdown behaves like disconnect().
	 */
	@Override
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 1170 / 244)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.indexOf(113 + 24, "")+streamName);
		disconnect();
	}

	/**
	 * Skips the pass and returns false while a reconnect is pending. Otherwise it sets
	 * watchdogRunning so the Reconnector holds off, runs the check, and clears the flag afterwards
	 * even if the check threw, since the exception is caught.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
	
		boolean success = false;
		
		try
		{
			success = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(934 / 209, ""),JSON.concat("", 55 * 23),getContextStr(),e.toString()),e);			
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return success;
	}

	/**
	 * Lets the provider run its idle work first; if the provider returns true, the timeout check
	 * is skipped. A stall is no play packets, or a newest sequence number equal to the last
	 * pass's, and is timed from streamMissingTime. For example, with streamTimeout 12000, a stall
	 * first seen at t=1000 sets streamMissingTime=1000; at t=13500 the gap of 12500 exceeds 12000,
	 * so a reset follows.
	 */
	public boolean doWatchdogInternal()
	{
		boolean bIgnoreTimeout = false;
		
		synchronized(lock)
		{
			if (dataProvider != null)
				bIgnoreTimeout = dataProvider.doIdle(this);
		}

		if (validateMediaCaster())
		{
			boolean bReset = false;
			int streamTimeoutReason = 0;
			long curStreamTimeout = 0;
			long curTime = System.currentTimeMillis();
			
			if (!bIgnoreTimeout)
			{
				// Reason codes record how far the check got: 1 for timeout off, 6 for no session,
				// 4 for no stream, 100 for packets advancing and 101 for a stall.
				if (streamTimeout <= 0)
					streamTimeoutReason = 1;
				else
				{
					synchronized (lock)
					{
						if (session == null)
							streamTimeoutReason = 6;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
								streamTimeoutReason = 4;
							else
							{
								boolean playStopped = false;
								streamTimeoutReason = 100;

								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
									playStopped = true;
								else
								{
									AMFPacket p = playPackets.get(playPackets.size() - 1);
									long seq = p.getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										playStopped = true;
								}

								if (playStopped)
								{
									streamTimeoutReason = 101;
									if (streamMissingTime == -1)
										streamMissingTime = curTime;
									else
									{
										curStreamTimeout = curTime - streamMissingTime;
										if (curStreamTimeout > streamTimeout)
											bReset = true;
									}
								}
								else
									streamMissingTime = -1;

								// The stream is marked not running and the timeout restarted.
								// forceReset then closes the session and queues a reconnect, but
								// only if resetMediaCaster() returns true.
								if (bReset)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.concat("", 74 + 61)+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.concat("", 360 / 114)+streamTimeout+Base64.indexOf(51 * 59, "")+curStreamTimeout+JSON.concat("", 55 - -40)+streamTimeoutReason);
										setStreamTimeoutLastReset(curTime);
										forceReset();
									}
								}
								else if (!playStopped)
									setStreamRunning(true);
							}
						}
					}
				}
			}

			// Stored on each pass that validateMediaCaster() allows, including passes that skipped
			// the check, which leave reason 0.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(curTime);
		}
		
		// Returns false on every path, and doWatchdog passes that result on.
		return false;
	}
	
	/**
	 * Returns the code set by init() or by the setter; the setter does no range check.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtspTransportMode;
	}

	public void setRTPRequestTransportMode(int rtspTransportMode)
	{
		this.rtspTransportMode = rtspTransportMode;
	}
}
