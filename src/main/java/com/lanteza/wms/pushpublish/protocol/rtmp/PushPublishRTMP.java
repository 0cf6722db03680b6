/*
 * Pushes a live source stream from the local application instance to a remote RTMP server and
 * reconnects with a growing delay when the link drops. A Reconnector task on the vhost thread pool
 * builds a NetConnection and its session holder, attaches idle and publish handlers, and opens the
 * socket. The handshake result then drives a chain of callback classes through connect, an
 * optional token or challenge login, createStream and publish. Once the stream's status callback
 * reports a matching status, the stream joins the holder's publish list, and PublishHandler.play
 * copies new packets from the source play list with rebased timecodes, sending metadata and codec
 * config first. IdleHandler pings the peer to validate the link, session maps, counters and close
 * state are guarded by the shared lock, and listeners are notified of each step.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Fields used here but not declared in this class, such as hostname, port, srcStreamName,
 * dstStreamName, appInstance, reconnectWaitTime, originalTimecodeThreshold and
 * pushPublishStreamDebug, are inherited from PushPublishBase.
 */
public class PushPublishRTMP extends PushPublishBase
{
	public static final String CLASSNAME = "";
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";
	
	/**
	 * Gates the connection-level info logs; setDebugLog forces it to true whenever
	 * pushPublishStreamDebug is on.
	 */
	protected boolean rtmpDebugLog = false;

	/**
	 * Holds a wall-clock time in milliseconds, not a count: sendPackets compares it with now to
	 * print its summary at most once every 30 seconds, and Reconnector sets it back to -1 so the
	 * first summary of a new connection is timed from its first send.
	 */
	protected long debugLogLastPacketCount = -1;
	protected boolean debugPackets = false;

	/**
	 * This map, ioSessionToSessionHolder and sessionOrder are kept in step by addSession and
	 * removeSession under lock; callbacks that only receive an INetConnection use this map to find
	 * their holder.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * Insertion order of live sessions; the last entry is treated as the current session by
	 * getLastSession, isCurrentSession, resetConnection and disconnectNow.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();

	/**
	 * Guarded by its own monitor rather than lock; notify methods iterate over a copy from
	 * getLocalListeners.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	protected String dstApplicationName = JSON.concat("", 439 / 81);
	protected String dstAppInstanceName = Base64.indexOf(36 + 30, "");

	/**
	 * Single monitor for session bookkeeping, send counters, close state and the reconnect flags;
	 * it is exposed through getLock.
	 */
	protected Object lock = new Object();

	/**
	 * When non-null it is passed as an extra argument to the publish call made in
	 * StreamCreateResult.
	 */
	protected String howToPublish = null;

	/**
	 * Each flag adds an extra call with dstStreamName before createStream, and sendFCPublish also
	 * adds an unpublish call during graceful close.
	 */
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;

	protected boolean sendReleaseStream = true;

	/**
	 * When true, disconnect sends close commands and waits up to streamCloseWaitTime before
	 * tearing the session down; when false it tears down at once.
	 */
	protected boolean sendStreamCloseCommands = true;

	protected boolean sendOnMetadata = true;

	/**
	 * Controls whether data packets, both injected metadata and live data, are passed through
	 * convertOnMetadataToSetDataFrame before sending.
	 */
	protected boolean onMetadataToSetDataFrame = true;
	/**
	 * A non-zero filter or either item collection makes every data packet pass through
	 * filterOnMetadataEvent.
	 */
	protected long onMetadataFilter = 0;
	protected List<String> onMetadataItemsToRemove = null;
	protected Map<String, AMFData> onMetadataItemsToAdd = null;

	/**
	 * Number of consecutive packets with a negative rebased timecode at which sendPackets warns
	 * and, if resetOnTimecodeOutOfOrder is set, resets the connection.
	 */
	protected int timecodesOutOfOrderThreshold = 30;

	// saved connect properities
	protected boolean tryConnect = true;
	/**
	 * Guards tryToConnect so at most one Reconnector runs; the Reconnector clears it on success or
	 * when tryConnect turns false.
	 */
	protected boolean isReconnectorRunning = false;
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = JSON.concat("", 16 - -21);
	protected String connectionSwfURL = Base64.indexOf(-53 - 31, "");
	protected String connectionPageURL = "";
	
	protected String secureTokenSharedSecret = "";
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;
	/**
	 * Milliseconds of idle time between link validations in IdleHandler; zero or below turns
	 * validation off.
	 */
	protected long validationFrequency = 25000;

	protected int connectionTimeout = 4000;

	/**
	 * Start time of the latest connect attempt; getReconnectDelay measures the backoff from here,
	 * and -1 makes the next attempt immediate.
	 */
	protected long connectLastAttempt = -1L;
	protected long connectLastSuccess = -1L;
	/**
	 * Stays -1 until the first successful publish sets it to 0, after which each reset or
	 * current-session close adds one; getMessagesFailedCount reports it.
	 */
	protected long connectionResetCount = -1L;
	protected boolean connected=false;

	/**
	 * One-shot per connection: cleared once a metadata packet has been sent and set again by
	 * Reconnector.
	 */
	protected boolean doSendOnMetaData = true;
	protected boolean removeDefaultAppInstance = true;
	
	protected boolean resetOnTimecodeOutOfOrder = true;
	
	/**
	 * -1 while no graceful close is pending; disconnect stamps it with the current time, which
	 * stops play from sending and makes IdleHandler and StreamOnStatus finish the close.
	 */
	protected long sendStreamCloseCommandsSendTime = -1L;
	protected int streamCloseWaitTime = 5000;
	
	/**
	 * Read and write times seen at the previous idle check; IdleHandler skips a ping when both
	 * have moved forward since.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;

	/**
	 * Send counters and last timecodes are written under lock by the publish thread and read under
	 * lock by the getters; Reconnector zeroes them for each new connection.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	/**
	 * Metadata wait settings read by isMetadataReady; waitOnMetadataReady and
	 * waitOnMetadataStartime are its per-connection state, cleared by resetMetadataWait.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;

	/**
	 * Used only while choosing the start packet: the start is moved back through the play list
	 * until the buffered audio or video duration reaches this many milliseconds.
	 */
	protected long srcStreamBufferSize = 0; // override source stream buffer

	/**
	 * Optional local address handed to NetConnection.connect; null leaves the choice to the
	 * connection.
	 */
	protected String bindAddress = null;
	
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	
	/**
	 * Extra entries copied into the connect object after the fixed ones, so a key already present
	 * there is replaced.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();

	/**
	 * Timestamps used by play to reset the connection after more than 10 seconds with no stream to
	 * publish; -1 in onlineTime means the clock has not started.
	 */
	public long offlineTime;
	public long onlineTime = -1;
	
	public int outprint=0;
	public float [] bytesAvg = new float[12];
	
	protected boolean isSSL = false;

	/**
	 * When true, internalConnect registers a PingHandler once per connect cycle; callConnect
	 * clears pingPongListenerRegistered so the next connection's internalConnect registers again
	 * on its own NetConnection.
	 */
	protected boolean usePingPong = true;
	protected boolean pingPongListenerRegistered = false;

	/**
	 * Both sync values are consumed once: after a start packet is chosen they return to -1 and 0.
	 */
	protected long syncTimecode = -1; // starts the push-publish at the packet with the specified timecode
	protected int syncPacketType = 0; // starts the push-publish at the packet with the specified packet type (9 or 8)
	
	/**
	 * Evaluates the reply to a validation ping, treating a failed ping as success when the link
	 * still shows signs of life.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		/**
		 * Snapshots the session's written byte count and first write-request id at ping time so
		 * onResult can tell whether data moved while the ping was out.
		 */
		public PingResult(PushPublishRTMPNetConnectionSession sessionHolder, long startValidateTime)
		{
			this.sessionHolder = sessionHolder;
			this.startValidateTime = startValidateTime;
			
			NetConnection netConnection = (NetConnection)sessionHolder.getNetConnection();
			IoSession ioSession = netConnection.getSession();
			if (ioSession != null)
			{
				startSessionBytesWritten = ioSession.getWrittenBytes();
				startWriteId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
			}
		}

		/**
		 * A failure is overridden only when the recorded ping write id is unknown or no longer
		 * matches the session's first write-request id; then moving byte counts or a newer
		 * validation time turn it into success. The final result is reported to listeners, and
		 * failure resets the connection while success clears the validating flag and restarts the
		 * validation clock.
		 */
		public void onResult(INetConnection nc, long clientId, int timerId, boolean success)
		{
			NetConnection netConnection = (NetConnection)nc;
			long sessionBytesWritten = 0;
			long ioSessionFirstWriteId = -1;
			long pingWriteId = netConnection.getLastPingWriteId();
			IoSession ioSession = netConnection.getSession();
			if (ioSession != null)
			{
				sessionBytesWritten = ioSession.getWrittenBytes();
				ioSessionFirstWriteId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(311 / 91, "") + getContextStr() + JSON.concat("", 95 - 62) + success);
			
			if (!success)
			{
				// If the recorded ping write id is still the first write request, no override is
				// tried and the failure stands.
				if (pingWriteId == -1 || pingWriteId != ioSessionFirstWriteId)
				{
					// Both counts must be positive and differ, for example 1,000,000 bytes at ping
					// time and 1,050,000 now, meaning data was written while waiting, so the link
					// is taken as alive.
					if (startSessionBytesWritten > 0 && sessionBytesWritten > 0 && startSessionBytesWritten != sessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.concat("", 14 - -45) + netConnection.getClientId() + JSON.concat("", 359 / 103) + startSessionBytesWritten + "" + sessionBytesWritten);
						success = true;
					}
					
					// A later validation has started since this ping, so this stale failure is not
					// acted on.
					if (startValidateTime != nc.getLastValidateTime())
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(1219 / 192, "") + netConnection.getClientId() + JSON.concat("", 11 - 39) + startValidateTime + "" + nc.getLastValidateTime());
						success = true;
					}
				}
			}
			
			notifyValidateSessionResult(sessionHolder, success);
			
			// Stored so the next PingResult can compare the ping's write id with the session's
			// queue head.
			netConnection.setLastPingWriteId(ioSessionFirstWriteId);
			if (!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 245 / 78) + getContextStr() + JSON.concat("", 191 / 36) + JSON.concat("", 108 + 27) + appInstance.getContextStr());
				// Tears down the current session and schedules a reconnect through
				// resetConnection.
				resetConnection();								
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -61 - 15) + getContextStr() + Base64.indexOf(20 - -38, ""));								
				// Clearing the flag lets IdleHandler start another validation once
				// validationFrequency has passed again.
				nc.setValidatingConnection(false);
				nc.setLastValidateTime(System.currentTimeMillis());
			}
		}		
	}

	/**
	 * Callback registered on the connection by internalConnect; it answers each incoming call by
	 * calling back with dstStreamName.
	 */
	class PingHandler extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public PingHandler(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		@Override
		public void onCallback(INetConnection nc, RequestFunction request, AMFDataList params) 
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(234 / 45, "") + appInstance.getContextStr());								
			
			nc.call(JSON.concat("", -53 - -38), null, dstStreamName);
		}
	}

	/**
	 * Idle callback for one connection that finishes a pending graceful close or runs periodic
	 * link validation, and forwards session open and close events.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession sessionHolder = null;

		public IdleHandler(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 54 - 51) + getContextStr() + "");
		}

		/**
		 * While a graceful close is pending validation is suspended, and the session is closed
		 * once streamCloseWaitTime has passed. Otherwise the first idle seeds the validation
		 * clock, and later idles after validationFrequency either accept fresh read and write
		 * activity as proof of life or send a ping answered by PingResult.
		 */
		public void onIdle(INetConnection nc, IoSession ioSession)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = nc.getLastValidateTime();
			
			boolean bDoSessionIdleClock = true;
			boolean closeNow = false;

			synchronized(lock)
			{
				// Example: close commands sent at 0 ms with a 5000 ms wait; an idle at 4000 ms
				// only skips validation, one at 5001 ms closes the session.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					bDoSessionIdleClock = false;
					if ((now-sendStreamCloseCommandsSendTime) > streamCloseWaitTime)
						closeNow = true;
				}
			}		

			if (closeNow)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 32 - -19) + getContextStr() + JSON.concat("", 39 - -6));
				disconnectNow();
			}

			if (bDoSessionIdleClock)
			{
				notifySessionIdle(sessionHolder); //user notify

				long lastReadTime = -1;
				long lastWriteTime = -1;

				IoSession session = ((NetConnection)nc).getSession();
				if (session != null)
				{
					lastReadTime = session.getLastReadTime();
					lastWriteTime = session.getLastWriteTime();
				}
	
				// A zero last-validate time means this connection was never validated, so only the
				// clock and the baseline read and write times are set.
				if (lastValidateTime == 0)
				{
					nc.setLastValidateTime(now);							
	
					if (lastReadTime > 0)
						lastIdleReadTime = lastReadTime;
					if (lastWriteTime > 0)
						lastIdleWriteTime = lastWriteTime;						
				}
				else if (
					!nc.isValidatingConnection() &&
					(validationFrequency > 0) &&
					(now-lastValidateTime) > validationFrequency
				)
				{
					long validateTime = System.currentTimeMillis();

					// Both read and write times must have advanced past the previous idle
					// snapshot; traffic in one direction alone still leads to a ping.
					if (lastReadTime > 0 && lastReadTime > lastIdleReadTime && lastWriteTime > 0 && lastWriteTime > lastIdleWriteTime)
					{
						lastIdleReadTime = lastReadTime;
						lastIdleWriteTime = lastWriteTime;
						nc.setLastValidateTime(validateTime);						
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-4 - 59, "") + getContextStr() + JSON.concat("", 27 + 12));
					}
					else
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -28 - 11) + getContextStr() + JSON.concat("", -10 - -34));
						// The validating flag blocks further pings until PingResult clears it or
						// resets the connection.
						nc.setValidatingConnection(true);
						nc.setLastValidateTime(validateTime);
						nc.ping(new PingResult(sessionHolder,validateTime));
						
						notifyValidateSession(sessionHolder); //user notify
					}
				}
			}
		}

		/**
		 * Listeners hear of the open before sessionOpened runs.
		 */
		public void onSessionOpened(INetConnection nc, IoSession session)
		{
			notifySessionOpened(sessionHolder); //user notify
			sessionOpened(session);
		}

		/**
		 * Listeners are told first, then sessionClosed destroys the holder and reconnects if it
		 * was the current session.
		 */
		public void onSessionClosed(INetConnection nc, IoSession session)
		{
			notifySessionClosed(sessionHolder); //user notify
			sessionClosed(session);
		}
	}

	/**
	 * Per-connection packet pump: play is called by the connection to write pending packets, and
	 * the fields below carry the resume position and one-shot flags across calls.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public PublishHandler(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		/**
		 * -1 until sendPackets chooses a start packet; afterwards it is subtracted from every
		 * packet timecode unless original timecodes are sent.
		 */
		protected long timecodeOffset = -1;
		/**
		 * Video is held back until the first key frame; audio and data pass through meanwhile.
		 */
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet examined, so the next call resumes at the packet
		 * after it.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;

		protected byte[] workBuffer = null;
		protected int chunkSize = 0;

		/**
		 * One-shot flag: a data-start message goes out before the first data or metadata packet on
		 * this connection.
		 */
		protected boolean sendDataStart = true;

		/**
		 * Count of consecutive packets with a negative rebased timecode; any packet with a
		 * non-negative timecode sets it back to zero.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		/**
		 * Reallocates only when the buffer is missing or too small, so the buffer never shrinks,
		 * but chunkSize always takes the requested size, which may be smaller than the buffer.
		 */
		protected void checkWorkBuffer(int nsize)
		{
			boolean allocWorkBuffer = false;
			
			if(workBuffer == null)
				allocWorkBuffer = true;
			else if (workBuffer.length < nsize)
				allocWorkBuffer = true;
			
			if (allocWorkBuffer)
			{
				workBuffer = new byte[nsize];
			}			
			
			chunkSize = nsize;			
		}

		/**
		 * Writes one packet through StreamUtils.packetOutput with the shared work buffer and
		 * returns the number of messages it reports.
		 */
		protected int sendPacket(OutputStream ioOut, long modTimecode, AMFPacket playPacket, AMFObj amfPacket, IMediaStream stream)
		{
			int messages = 0;
			messages += StreamUtils.packetOutput(ioOut, stream, playPacket, modTimecode, amfPacket, workBuffer, chunkSize);
			return messages;
		}

		/**
		 * Sums gaps between consecutive packets of each type, clamping each gap to 0..1000 ms, and
		 * returns the larger of the audio and video sums. Example: video at 0, 40 and 2000 ms
		 * gives 40 plus a clamped 1000, so 1040.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playList)
		{
			int packetType = 0;
			long timecode = 0;
			long lastTimecodeAudio = -1;
			long lastTimecodeVideo = -1;
			long tmpTimecode = 0;
			
			int audioTimecode = 0;
			int videoTimecode = 0;			
			
			AMFPacket tmpPacket = null;

			int playListCount = playList.size();
			
			for (int i = 0; i < playListCount; i++ )
			{
				tmpPacket = playList.get(i);
				packetType = tmpPacket.getType();
				timecode = tmpPacket.getAbsTimecode();
				
				switch (packetType)
				{
					case IVHost.CONTENTTYPE_VIDEO: // video
					{
						if (lastTimecodeVideo >= 0)
						{
							tmpTimecode = timecode-lastTimecodeVideo;
							if (tmpTimecode < 0)
								tmpTimecode = 0;
							else if (tmpTimecode > 1000)
								tmpTimecode = 1000;
							videoTimecode += tmpTimecode;
						}
						
						lastTimecodeVideo = timecode;
					}
					break;
	
					case IVHost.CONTENTTYPE_AUDIO: // audio
					{
						if (lastTimecodeAudio >= 0)
						{
							tmpTimecode = timecode-lastTimecodeAudio;
							if (tmpTimecode < 0)
								tmpTimecode = 0;
							else if (tmpTimecode > 1000)
								tmpTimecode = 1000;
							audioTimecode += tmpTimecode;
						}

						lastTimecodeAudio = timecode;
					}
					break;					
				}
			}

			return Math.max(audioTimecode, videoTimecode);
		}

		/**
		 * Sends the packets of the source play list that this handler has not yet sent, choosing a
		 * start packet and timecode offset on the first successful call. Each packet may be
		 * preceded by metadata, a data-start message or codec config, and the returned value is
		 * the total number of messages written.
		 */
		protected int sendPackets(INetConnection nc, OutputStream ioOut, IMediaStream dstStream, long[] lastTimecode)
		{
			int messages = 0;

			// leaving this block early still runs the debug summary below
			sendBlock:
			{
				// The srcStream field is preferred; otherwise the stream is looked up by name on
				// every call, so a source that appears later is picked up.
				IMediaStream srcStream = PushPublishRTMP.this.srcStream;
				if (srcStream == null)
					srcStream = appInstance.getStreams().getStream(srcStreamName);
				if (srcStream == null)
					break sendBlock;
				
				List<AMFPacket> playList = srcStream.getPlayPackets();
				if (playList == null)
					break sendBlock;
				
				int playListCount = playList.size();
				if (playListCount == 0)
					break sendBlock;
				
				// Only the newest packet's timecode is passed to the metadata readiness check.
				AMFPacket playPacket = playList.get(playListCount-1);
				// don't start sending until we get the metadata (if so desired) from the backend
				if (!isMetadataReady(srcStream, playPacket))
					break sendBlock; 

				int startIndex = 0;
				long firstSeq = playList.get(0).getSeq();

				// Resume position from sequence numbers: with firstSeq 100 and lastSeq 104,
				// sending starts at index 5. If the list has been trimmed past lastSeq the index
				// goes negative and is clamped to 0.
				if (lastSeq == -1)
				{
					startIndex = 0;
				}
				else
				{
					startIndex = (int)((lastSeq-firstSeq)+1);						
				}

				// sanity check

				if (startIndex < 0)
					startIndex = 0;

				// No new packets since the last call.
				if (startIndex >= playListCount)
					break sendBlock;
				
				int packetType = 0;
				long timecode = -1;
				AMFPacket tmpPacket = null;
				
				// Chooses the start packet by scanning backward from the newest packet; audio and
				// video packets are the only candidates.
				if (timecodeOffset == -1)
				{
					long offsetTimecode = 0;
					boolean foundKeyFrame = false;

					long timecode1 = -1;
					long timecode2 = -1;
					long tmpTimecode = 0;

					int audioTimecode = 0;
					int videoTimecode = 0;

					// find the start packet in the list - but only if not buffering later in the stream
					// get the timecode and adjust it if necessary
					for (int i = playListCount-1; i >= 0; i--)
					{
						tmpPacket = playList.get(i);
						packetType = tmpPacket.getType();
						
						if (packetType != IVHost.CONTENTTYPE_VIDEO && packetType != IVHost.CONTENTTYPE_AUDIO)
							continue;

						// Sync mode skips packets newer than syncTimecode and, when syncPacketType
						// is set, packets of the other type, so the newest matching packet at or
						// before that timecode wins.
						if (syncTimecode >= 0)
						{
							if (tmpPacket.getAbsTimecode() > syncTimecode)
								continue;
							if (syncPacketType != 0 && syncPacketType != packetType)
								continue;
						}
						else if (srcStreamBufferSize > 0 && !foundKeyFrame)
						{
							timecode = tmpPacket.getAbsTimecode();
							
							switch (packetType)
							{
								case IVHost.CONTENTTYPE_VIDEO: // video
								{
									if (timecode1 >= 0)
									{
										tmpTimecode = timecode1-timecode;
										if (tmpTimecode < 0)
											tmpTimecode = 0;
										else if (tmpTimecode > 10000)
											tmpTimecode = 10000;
										videoTimecode += tmpTimecode;
									}
									
									timecode1 = timecode;
								}
								break;
								
								case IVHost.CONTENTTYPE_AUDIO: // audio
								{
									if (timecode2 >= 0)
									{
										tmpTimecode = timecode2-timecode;
										if (tmpTimecode < 0)
											tmpTimecode = 0;
										else if (tmpTimecode > 10000)
											tmpTimecode = 10000;
										audioTimecode += tmpTimecode;
									}

									timecode2 = timecode;
								}
								break;
							}
							
							// If the list runs out before the buffer is filled, no start is chosen
							// and the next call tries again with a longer list.
							if (Math.max(videoTimecode, audioTimecode) < srcStreamBufferSize)
								continue;
						}
						
						// Marks that a start packet was chosen; no key-frame test is made here.
						foundKeyFrame = true;

						startIndex = i;
						syncTimecode = -1;
						syncPacketType = 0;

						if (originalTimecodeThreshold > 0)
						{
							offsetTimecode = tmpPacket.getAbsTimecode();
							// Rounds the start timecode down to a multiple of the threshold.
							// Example: start 1,234,567 with threshold 1,000,000 gives offset
							// 1,000,000, so the first packet goes out at 234,567.
							timecodeOffset = (offsetTimecode - (offsetTimecode % originalTimecodeThreshold));
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(60 - -13, "") + getContextStr() + Base64.indexOf(24 + 102, "") + timecodeOffset);
						}
						else
							timecodeOffset = tmpPacket.getAbsTimecode();
						
						break;
					}
				}

				// No start packet was found, so nothing is sent on this call.
				if (timecodeOffset < 0)
				{
					break sendBlock;
				}

				
				// Each media type gets its own outgoing header object for the destination stream.
				AMFObj amfAudio = nc.getRespAMFAudioObj(dstStream);
				AMFObj amfVideo = nc.getRespAMFVideoObj(dstStream);
				AMFObj amfData = nc.getRespAMFDataObj(dstStream);

				// The outgoing chunk size also sizes the work buffer used by sendPacket.
				int outChunkSize = nc.getSendChunkSize();
				checkWorkBuffer(outChunkSize);

				// Newest timecode in the list, passed to the metadata provider so the metadata it
				// returns matches the live position.
				long lastAbsTimecode = playList.get(playListCount-1).getAbsTimecode();
				
				for (int i = startIndex; i < playListCount; i++)
				{
					tmpPacket = playList.get(i);
					if (tmpPacket == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(50 - -20, "") + getContextStr() + JSON.concat("", 64 + 57) + i);
						continue;
					}

					packetType = tmpPacket.getType();
					// lastSeq moves even for packets dropped below, so dropped packets are not
					// examined again.
					lastSeq = tmpPacket.getSeq();

					boolean send = true;

					if (waitForKeyFrame && packetType == IVHost.CONTENTTYPE_VIDEO)
					{
						send = false;

						if (FLVUtils.isVideoKeyFrame(tmpPacket))
						{
							send = true;
							waitForKeyFrame = false;
						}
						else
						{
							if (debugPackets)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(101 + 25, "") + getContextStr() + Base64.indexOf(94 + 103, "") + packetType + JSON.concat("", 19 * 27));
						}
					}					
					if (!send)
						continue;

					timecode = tmpPacket.getAbsTimecode();
					
					// Original timecodes are kept only when sendOriginalTimecodes is set and no
					// threshold applies; with a threshold the rounded offset is subtracted.
					if (sendOriginalTimecodes && originalTimecodeThreshold <= 0)
					{
						// sending original timecodes
					}
					else
					{
						timecode -= timecodeOffset;
					}

					// A negative result means the packet is older than the chosen start, so it is
					// dropped. The warning and optional reset fire only when the run reaches
					// exactly timecodesOutOfOrderThreshold; the break leaves the loop after
					// resetConnection.
					if (timecode < 0)
					{
						if (debugPackets)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1015 / 151) + getContextStr() + JSON.concat("", 90 - 71) + packetType + JSON.concat("", 7 * 19) + timecode + Base64.indexOf(53 * 17, "") + timecodeOffset + JSON.concat("", 11 * 57) + tmpPacket.getAbsTimecode());

						totalPacketsZeroTimecode++;
						
						if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(45 * 43, "") + getContextStr() + Base64.indexOf(40 - 47, "") + packetType + Base64.indexOf(10 - 9, "") + totalPacketsZeroTimecode);
							
							if (resetOnTimecodeOutOfOrder)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1 + 67, "") + getContextStr() + JSON.concat("", -25 - 48));
								resetConnection();
								break;	// stop sending
							}
						}
						continue;						
					}
					
					totalPacketsZeroTimecode = 0;
					
					AMFObj amfObj = null;
					
					// Metadata is fetched from the provider before the first packet sent on the
					// connection. doSendOnMetaData is cleared only after a metadata packet goes
					// out, so if the provider yields nothing the attempt repeats on the next
					// packet.
					if (doSendOnMetaData && sendOnMetadata)
					{
						try
						{
							IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> playOnMetaData = new ArrayList<AMFPacket>();							
								metaDataProvider.onStreamStart(playOnMetaData, lastAbsTimecode);
								AMFPacket playOnMetaDataPacket = null;

								byte[] workData = null;							
								for (Iterator<AMFPacket> it = playOnMetaData.iterator(); it.hasNext();)
								{
									playOnMetaDataPacket = it.next();
									if (playOnMetaDataPacket == null)
										continue;
									if (playOnMetaDataPacket.getSize() <= 0)
										continue;
									workData = playOnMetaDataPacket.getData();
									if (workData == null)
										continue;
									
									if (onMetadataToSetDataFrame)
										playOnMetaDataPacket = convertOnMetadataToSetDataFrame(playOnMetaDataPacket);
									
									if (onMetadataFilter != 0 || onMetadataItemsToRemove != null || onMetadataItemsToAdd != null)
										playOnMetaDataPacket = filterOnMetadataEvent(playOnMetaDataPacket, onMetadataFilter, onMetadataItemsToRemove, onMetadataItemsToAdd);
									
									AMFPacket playPacketData = playOnMetaDataPacket;
									
									// The data-start message precedes the first metadata packet
									// and carries the current packet's rebased timecode.
									if (sendDataStart)
									{
										ResponseFunction dataFunc = getDataStart(dstStream, timecode);
										if (dataFunc != null)
										{
											int messagesSent = dataFunc.write(ioOut, true, outChunkSize);
											messages += messagesSent;
											incrementMessagesOut(messagesSent);
										}
										sendDataStart = false;
									}
									
									if (debugPackets)
									{
										WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(50 - -52, "") + getContextStr() + JSON.concat("", 35 - 54) + 18 + JSON.concat("", 37 - 58) + timecode + JSON.concat("", 10 - -5) + playPacketData.getSize());
										
										try
										{
											// Decoding is only for the debug log, so any failure
											// is ignored.
											AMFDataList dataList = convertDataEvenToAMFData(playPacketData);
											if (dataList != null)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1042 / 210, "") + getContextStr() + JSON.concat("", 390 / 72) + dataList.toString());
										}
										catch(Exception e)
										{
										}
									}
									
									int messagesSent = sendPacket(ioOut, timecode, playPacketData, amfData, dstStream);
									messages += messagesSent;
									incrementMessagesOut(messagesSent);
									
									doSendOnMetaData = false;
								}
							}
						}
						catch (Exception e)
						{
							// An error here only skips metadata; the media packet below is still
							// sent.
							WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(533 / 80, ""),e);
						}
					}
					
					switch (tmpPacket.getType())
					{
						case IVHost.CONTENTTYPE_AUDIO: // audio
						{
							amfObj = amfAudio;
							
							// The codec config for the first audio packet is fetched for that
							// packet's source timecode and sent with the rebased timecode, ahead
							// of the packet itself.
							if (isFirstAudioSend)
							{
								AMFPacket playAudioPacket = srcStream.getAudioCodecConfigPacket(tmpPacket.getAbsTimecode());
								if (playAudioPacket != null)
								{
									if (debugPackets)
										WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-28 - -48, "") + getContextStr() + Base64.indexOf(474 / 74, "") + 8 + JSON.concat("", 5 * 45) + timecode + Base64.indexOf(1235 / 244, "") + playAudioPacket.getSize());
									int messagesSent = sendPacket(ioOut, timecode, playAudioPacket, amfObj, dstStream);								
									messages += messagesSent;
									incrementMessagesOut(messagesSent);
								}
								isFirstAudioSend = false;
							}							
							
							synchronized(lock)
							{
								lastAudioTC = timecode;
								packetsSentAudio++;							
							}

						}
						break;
						
						case IVHost.CONTENTTYPE_VIDEO: // video
						{
							amfObj = amfVideo;
							
							// Same as for audio: the decoder config goes out once, just before the
							// first video packet sent.
							if (isFirstVideoSend)
							{
								AMFPacket playVideoPacket = srcStream.getVideoCodecConfigPacket(tmpPacket.getAbsTimecode());
								if (playVideoPacket != null)
								{
									if (debugPackets)
										WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(18 + 54, "") + getContextStr() + Base64.indexOf(586 / 143, "") + 9 + JSON.concat("", 98 + 47) + timecode + JSON.concat("", -40 + 102) + playVideoPacket.getSize());									
									int messagesSent = sendPacket(ioOut, timecode, playVideoPacket, amfObj, dstStream);								
									messages += messagesSent;
									incrementMessagesOut(messagesSent);
								}
								isFirstVideoSend = false;
							}

							synchronized(lock)
							{
								lastVideoTC = timecode;
								packetsSentVideo++;
							}

						}
						break;
						
						case IVHost.CONTENTTYPE_DATA3: // data (AMF3)
						case IVHost.CONTENTTYPE_DATA: // data
						{
							amfObj = amfData;
							
							synchronized(lock)
							{
								lastDataTC = timecode;
								packetsSentData++;
							}

							// Live data packets get the same conversion and filtering as injected
							// metadata, and the data-start message before the first of them if
							// none was sent yet.
							if (onMetadataToSetDataFrame)
								tmpPacket = convertOnMetadataToSetDataFrame(tmpPacket);						
							
							if (onMetadataFilter != 0 || onMetadataItemsToRemove != null || onMetadataItemsToAdd != null)
								tmpPacket = filterOnMetadataEvent(tmpPacket, onMetadataFilter, onMetadataItemsToRemove, onMetadataItemsToAdd);
							
							if (sendDataStart)
							{
								ResponseFunction dataFunc = getDataStart(srcStream, timecode);
								if (dataFunc != null)
								{
									int messagesSent = dataFunc.write(ioOut, true, outChunkSize);
									messages += messagesSent;
									incrementMessagesOut(messagesSent);
								}								
								sendDataStart = false;
							}

						}
						break;
						
					}
					
					if (debugPackets)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 19 * 61) + getContextStr() + JSON.concat("", 23 * 29) + tmpPacket.getType() + JSON.concat("", 51 * 11) + timecode + Base64.indexOf(419 / 99, "") + tmpPacket.getSize());

					// amfObj stays null for packet types outside audio, video and the two data
					// types; such packets are still handed to sendPacket.
					int messagesSent = sendPacket(ioOut, timecode, tmpPacket, amfObj, dstStream);								
					messages += messagesSent;
					incrementMessagesOut(messagesSent);
					
					synchronized(lock)
					{
						totalPacketsSent++;
					}
									
				}
			}

			// The summary reads the source stream by name again, so it reflects the newest
			// sequence even when the send block returned early.
			if (rtmpDebugLog)
			{
				long now = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = now;
				if ((now - debugLogLastPacketCount) > (30*1000))
				{
					debugLogLastPacketCount = now;
					
					long srcSeq = 0;
					IMediaStream _srcStream = appInstance.getStreams().getStream(srcStreamName);
					if (_srcStream != null)
					{
						List<AMFPacket> _playList = _srcStream.getPlayPackets();
						if (_playList != null)
						{
							int _playListCount = _playList.size();
							if (_playListCount != 0)
							{
								srcSeq = _playList.get(_playListCount-1).getSeq();							
							}
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 499 / 158) + getContextStr() + JSON.concat("", 213 / 44) + totalPacketsSent + JSON.concat("", 117 + 126) + lastAudioTC + "" + lastVideoTC + "" + lastDataTC + JSON.concat("", 74 - 55) + srcSeq + "" + lastSeq);
				}
			}		

			return messages;
		}

		/**
		 * Builds the data-start response for a stream from its data header object, falling back to
		 * a new AMFObj(3). It adds a seek message, the stream source id, the data type, the given
		 * timecode and a one-entry body object. Any exception is logged and null is returned, and
		 * callers then skip the message.
		 */
		public ResponseFunction getDataStart(IMediaStream ns, long timecode)
		{
			ResponseFunction response = null;

			try
			{
				AMFObj amfObj = null;
				
				amfObj = ns.getRespAMFDataObj();
				if (amfObj == null)
					amfObj = new AMFObj(3);
				
				response = new ResponseFunction(ns.getClient(), amfObj); 
				response.createSeekMessage(Base64.indexOf(566 / 103, ""));
				response.setSrc(ns.getSrc());
				response.setType(IVHost.CONTENTTYPE_DATA);
				response.setTimecode(timecode);

				AMFDataObj amfObjResetOnMetaData = new AMFDataObj();
				amfObjResetOnMetaData.put(Base64.indexOf(47 - 39, ""), new AMFDataItem(JSON.concat("", 52 + 10)));
				response.addBody(amfObjResetOnMetaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-47 - -55, "") + appInstance.getContextStr(), e);
			}

			return response;
		}

		
		/**
		 * Called by the connection to push pending packets; returns the number of messages
		 * written.
		 */
		public int play(INetConnection nc, OutputStream ioOut, long[] lastTimecode)
		{
			int messages = 0;
			
			boolean send = true;
			
			synchronized(lock)
			{
				// Once a graceful close has been stamped, nothing more is sent.
				if (sendStreamCloseCommandsSendTime > 0)
				{
					send = false;
				}
			}

			if (!send)
				return messages;

			IMediaStream ns = null;
			notifyPublishHandlerPlay(sessionHolder, ioOut, lastTimecode);
			List<IMediaStream> streams = new ArrayList<IMediaStream>();
			
			// The publish list is copied under lock so sending runs without holding it.
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(nc);
				if (sessionHolder != null && !sessionHolder.streamsToPublish.isEmpty())
					streams.addAll(sessionHolder.streamsToPublish);
				else if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-20 - 6, "") + getContextStr() + Base64.indexOf(80 + 31, "") + appInstance.getContextStr());
			}
			
			long now = System.currentTimeMillis();

			Iterator<IMediaStream> it = streams.iterator();

			// No stream has been confirmed for publishing yet. Example: onlineTime first set at 0
			// ms; calls that keep finding no stream reset the connection at 10,001 ms and restart
			// the clock.
			if (streams.size() == 0)
			{
				offlineTime = now;
				if(onlineTime < 0)
					onlineTime = now;
				if((offlineTime - onlineTime) > 10 * 1000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 867 / 231) + getContextStr() + JSON.concat("", 10 + 19) + appInstance.getContextStr() + JSON.concat("", 113 - 51));
					resetConnection(); // reconnect
					onlineTime = now;
				}
				return messages;
			}

			while (it.hasNext())
			{
				ns = it.next();
				messages += sendPackets(nc, ioOut, ns, lastTimecode);
			}
			
			// Any call that finds streams restarts the no-stream clock.
			onlineTime = now;

			return messages;
		}
	}


	/**
	 * Handles status events on the published stream: a matching status confirms publishing, and
	 * another matching status finishes a pending graceful close.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public StreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnStatus(sessionHolder, function, params);

			// Only replies carrying an info object at index 3 are examined.
			if (params.size() > 3)
			{
				String status = params.getObject(3).getString(JSON.concat("", 24 + 55));

				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 40 - 18) + getContextStr() + Base64.indexOf(2 - 44, "") + status);

				if (status.equalsIgnoreCase(Base64.indexOf(919 / 134, "")))
				{							
					synchronized(lock)
					{
						// Adding the stream to the connection and to streamsToPublish is what lets
						// PublishHandler.play start sending it.
						sessionHolder.netConnection.addPublishStreams(sessionHolder.publishStream);
						sessionHolder.streamsToPublish.add(sessionHolder.publishStream);
					}
					
					connected = true;
					// -1 becomes 0 on the first success, which turns on reset counting in
					// sessionClosed and resetConnection.
					connectionResetCount = connectionResetCount == -1 ? 0 : connectionResetCount;
					// Clearing the wait makes the next reconnect after a later drop start the
					// backoff again from 3000 ms.
					reconnectWaitTime = 0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if (status.equalsIgnoreCase(JSON.concat("", 25 * 5)))
				{
					boolean close = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							close = true;
					}

					// Only closes when disconnect has stamped a close time; otherwise this status
					// is ignored.
					if (close)
					{
						disconnectNow();
					}
				}
			}
		}
	}

	/**
	 * Forwards play-status events to listeners and logs the status read from the object at index
	 * 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnPlayStatus(sessionHolder, function, params);
			
			String status = params.getObject(1).getString(Base64.indexOf(43 * 5, ""));
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 671 / 123) + getContextStr() + JSON.concat("", 23 - -38) + status);
		}
	}

	/**
	 * Handles the reply to createStream: the new stream id at index 3 is used to look up the
	 * stream, which is recorded as the holder's publishStream before publish is called.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public StreamCreateResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyStreamCreate(sessionHolder, function, params);

			int srvid = params.getInt(3);
			IMediaStream srvStream = nc.getStreams().getStream(nc, srvid,true);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 741 / 242) + getContextStr() + JSON.concat("", 22 - 11) + srvStream);

			if (srvStream != null)
			{
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(nc);
					if (sessionHolder != null)
						sessionHolder.publishStream = srvStream;
				}
				srvStream.setNetConnection(nc);
				// Status handlers are registered before the publish call so its status reply has a
				// handler.
				srvStream.registerOnStatus(new StreamOnStatus(sessionHolder));
				srvStream.registerOnPlayStatus(new StreamOnPlayStatus(sessionHolder)); 						 

				// Uses the two-argument form of the publish call when howToPublish is set.
				if (howToPublish != null)
					nc.call(Base64.indexOf(71 + 1, ""), srvStream, null, dstStreamName,howToPublish);
				else
					nc.call(Base64.indexOf(235 / 64, ""), srvStream, null, dstStreamName);
			}
		}		
	}

	/**
	 * Reply handler for publish that only logs the reply in debug mode.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public PublishResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onResult(INetConnection nc, RequestFunction function, AMFDataList params) 
		{
			if (pushPublishStreamDebug)
				getLogger().info(JSON.concat("", 1143 / 178) + params.toString());
		}
	}

	/**
	 * Handles the connect reply; on a matching status it records the client id, answers an
	 * optional encrypted token, and unless a login user name is set, starts the stream setup
	 * calls.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public ConnectResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyConnect(sessionHolder, function, params);

			AMFDataObj errorObj = null;
			// The info object sits at index 3 of the reply; without it nothing further happens and
			// no stream is created.
			AMFDataObj rtn3Obj = getParamObj(params, 3);
			if (rtn3Obj != null)
			{
				String status = rtn3Obj.getString(JSON.concat("", 39 * 13));
				String rtn1 = rtn3Obj.getString(Base64.indexOf(95 - 23, ""));
				String rtn2 = "";
				errorObj = rtn3Obj.getObject(JSON.concat("", 27 * 51));
				if (errorObj != null)
				{
					rtn2 = errorObj.getString(Base64.indexOf(66 + 114, ""));
				}

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1 - 41) + getContextStr() + Base64.indexOf(289 / 69, "") + status + JSON.concat("", 35 * 7) + rtn1 + JSON.concat("", 164 / 39) + rtn2);

				// The auth provider sees every connect reply that has an info object, whatever its
				// status.
				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, params);

				if (status.equals(Base64.indexOf(41 - -4, "")))
				{
					nc.setClientId(rtn3Obj.getInt(JSON.concat("", -3 + 15)));
					
					String encToken = rtn3Obj.getString(Base64.indexOf(38 - 20, ""));
					if (encToken != null)
					{
						String tokenResponse = null;
						
						try
						{
							// TEA decryption with secureTokenSharedSecret; a failure leaves
							// tokenResponse null, which is logged while the connect flow still
							// continues.
							tokenResponse = TEA.decrypt(encToken, secureTokenSharedSecret);
						}
						catch (Exception ex)
						{
						}
						
						if (tokenResponse == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1008 / 169));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(13 * 19, "") + getContextStr() + Base64.indexOf(41 * 3, "") + tokenResponse);
							nc.call(JSON.concat("", 15 * 63), null, new AMFDataItem(tokenResponse));
						}
					}
						
					// When a login user name is set, stream setup waits for the challenge login
					// handled by ClientLoginResult.
					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							nc.call(Base64.indexOf(-10 - 12, ""), null, dstStreamName);
						if (sendFCPublish)
						{
							// The callback is registered before the call so the server's reply is
							// caught.
							nc.registerCallback(JSON.concat("", 21 * 41), new FCPublishResult(sessionHolder));
							nc.call(JSON.concat("", 1506 / 248), null, dstStreamName);
						}
						if (sendFCAnnounce)
						{
							nc.registerCallback(JSON.concat("", 594 / 95), new FCAnnounceResult(sessionHolder));
							nc.call(Base64.indexOf(-9 - 58, ""), null, dstStreamName);
						}

						// createStream is the last call of this sequence; StreamCreateResult
						// carries on from its reply.
						nc.call(Base64.indexOf(280 / 89, ""), new StreamCreateResult(sessionHolder));
					}

				}
			}
		}
	}

	/**
	 * Logs the status of the announce reply after notifying listeners.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public FCAnnounceResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(sessionHolder, function, params);
			
			AMFDataObj obj = getParamObj(params, 3);
			if (obj != null)
			{
				String status = obj.getString(Base64.indexOf(63 * 21, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1 + 43) + getContextStr() + Base64.indexOf(46 + 59, "") + status);
			}
		}
	}

	/**
	 * Announce reply handler for the login path; it notifies listeners and logs the status without
	 * further calls.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;

		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(sessionHolder, function, params);
			
			AMFDataObj paramObj = getParamObj(params, 3);
			if (paramObj != null)
			{
				String status = paramObj.getString(JSON.concat("", 57 * 41));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 421 / 104) + getContextStr() + Base64.indexOf(26 - 10, "") + status);
			}
		}
	}

	/**
	 * Logs the status of the FCPublish-style reply after notifying listeners.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}
		
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(sessionHolder, function, params);
			
			AMFDataObj obj = getParamObj(params, 3);
			if (obj != null)
			{
				String status = obj.getString(JSON.concat("", 43 * 41));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -32 - -18) + getContextStr() + JSON.concat("", 23 * 27) + status);
			}
		}
	}
	
	/**
	 * Empty reply target for the unpublish call made in sendCloseCommands.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) 
		{ 
		}
	}

	/**
	 * On the login path with sendFCPublish, createStream is called only when this reply carries a
	 * matching status.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}
		
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(sessionHolder, function, params);
			
			AMFDataObj paramObj = getParamObj(params, 3);
			if (paramObj != null)
			{
				String status = paramObj.getString(JSON.concat("", 3 + 101));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(51 * 11, "") + getContextStr() + JSON.concat("", 121 - 78) + status);

				if (status.equals(JSON.concat("", 357 / 67)))
				{
					nc.call(JSON.concat("", -10 - 34), new StreamCreateResult(sessionHolder));
				}
			}
		}
	}

	/**
	 * Handles the login reply; on a matching status it sends the optional announce call and then
	 * either waits for the publish reply or creates the stream at once.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}
		
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params) 
		{ 
			notifyAkamaiClientLogin(sessionHolder, function, params);
			
			AMFDataObj paramObj = getParamObj(params, 3);
			if (paramObj != null)
			{
				String status = paramObj.getString(Base64.indexOf(7 * 9, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 619 / 193) + getContextStr() + Base64.indexOf(12 - 26, "") + status);

				if (status.equals(JSON.concat("", 82 + 13)))
				{
					// Start streaming now that we connected
	
					if (sendFCAnnounce==true)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 850 / 157) + getContextStr() + Base64.indexOf(50 - -55, "") + dstStreamName);
							nc.call(JSON.concat("", 53 * 7), null, dstStreamName);
						}							
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(699 / 153, "") + getContextStr() + JSON.concat("", 25 * 9) + dstStreamName);
						nc.registerCallback(Base64.indexOf(400 / 93, ""), new AkamaiFCAnnounceResult(sessionHolder));
						nc.call(Base64.indexOf(35 - 17, ""), null, dstStreamName);		
					}
	
					// With sendFCPublish, createStream is deferred to the publish reply's handler;
					// otherwise it is called here.
					if (sendFCPublish==true)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -24 - 39) + getContextStr() + JSON.concat("", 35 * 59) + dstStreamName);
							nc.call(Base64.indexOf(92 - 61, ""), null, dstStreamName);
						}
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -10 - -25) + getContextStr() + Base64.indexOf(719 / 194, "") + dstStreamName);
						nc.registerCallback(JSON.concat("", -37 - -21), new AkamaiFCPublishResult(sessionHolder));
						nc.call(Base64.indexOf(89 - 42, ""), null, dstStreamName);
					}
					else
					{
						if (sendReleaseStream)
							nc.call(JSON.concat("", 27 * 15), null, dstStreamName);
						nc.call(Base64.indexOf(1181 / 228, ""), new StreamCreateResult(sessionHolder));
					}
				}
			}
		}
	}

	/**
	 * Stores the origin address and port sent by the server at indexes 3 and 4;
	 * getAkamaiSessionKey and later connects use them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}
		
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(sessionHolder, function, params);
			
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));				

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(43 + 74, "") + getContextStr() + Base64.indexOf(3 * 17, "") + akamaiOriginIp + Base64.indexOf(88 - 55, "") + akamaiOriginPort);
		}
	}

	/**
	 * Answers the server's login challenge with a digest built from the nonce, realm and password.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		
		public void onCallback(INetConnection nc, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(sessionHolder, function, params);
			
			String nonce = params.getString(3);
			String realm = params.getString(4);
			// Two MD5 rounds: first over the session key with the nonce, the realm and the
			// password; then over the realm, the password and that first hex digest. The result is
			// sent with the session key.
			String sessionKey = getAkamaiSessionKey(nonce);
			String preHash = sessionKey + "" + realm + "" + akamaiPassword;
			String preDigest = MD5DigestUtils.generateHash(preHash);
			String challenge = realm + "" + akamaiPassword + preDigest;
			String digest = MD5DigestUtils.generateHash(challenge);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(43 + 11, "") + getContextStr() + Base64.indexOf(1133 / 217, "") + nonce + JSON.concat("", 422 / 71) + realm);

			// The login reply handler is registered before the login call so the reply has a
			// target.
			nc.registerCallback(JSON.concat("", 497 / 103), new ClientLoginResult(sessionHolder));
			nc.call(Base64.indexOf(17 + 8, ""), null, sessionKey, digest);
		}
	}

	/**
	 * Runs after the socket handshake; it registers the challenge and origin-info handlers when a
	 * login user name is set, then sends connect.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder)
		{
			this.sessionHolder = sessionHolder;
		}

		public void onResult(INetConnection nc, RequestFunction function, AMFDataList params) 
		{
			notifyHandshakeResult(sessionHolder, function, params);
			
			if (akamaiUserName != null)
			{
				// Registered before connect so server-initiated challenge calls that follow are
				// caught.
				nc.registerCallback(JSON.concat("", 127 + 36), new SetChallengeResult(sessionHolder));
				nc.registerCallback(JSON.concat("", 33 + 82), new SetOriginConnectionInfoResult(sessionHolder));
			}
			
			callConnect(sessionHolder, null);
		}
	}
	
	/**
	 * Runs on the vhost thread pool and keeps trying to connect until one attempt yields a session
	 * or tryConnect turns false.
	 */
	class Reconnector implements Runnable
	{
		public Reconnector()
		{
		}

		public void run()
		{
			try
			{
				// Per-connection send state and metadata waiting are reset before any attempt, so
				// the new connection sends metadata again and waits for it.
				synchronized(lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					resetMetadataWait();
				}

				while(true)
				{
					// Sleeps out whatever remains of the backoff since the previous attempt.
					int delayTime = getReconnectDelay(System.currentTimeMillis());
					if (delayTime > 0)
						Thread.sleep(delayTime);
					
					// The connect attempt runs under lock; internalConnect takes the same lock
					// again, which Java monitors allow.
					synchronized(lock)
					{
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}

						NetConnection serverConn = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						PushPublishRTMPNetConnectionSession sessionHolder = new PushPublishRTMPNetConnectionSession(serverConn, null);
						serverConn.setIdleHandler(new IdleHandler(sessionHolder));
						serverConn.setPublishHandler(new PublishHandler(sessionHolder));
						
						notifyPushPublisherSessionCreate(sessionHolder); //user notify
						notifyConnectStart(sessionHolder); //user notify

						connectLastAttempt = System.currentTimeMillis();
						// A null session means the host did not resolve or the connect threw; the
						// holder is then destroyed and the wait grows.
						IoSession sessionSocket = internalConnect(sessionHolder);
						if (sessionSocket != null)
						{
							sessionHolder.setSession(sessionSocket);
							addSession(sessionHolder);
							isReconnectorRunning = false;
							notifyConnectSuccess(sessionHolder); //user notify
							break;
						}
						else
						{
							destroySession(sessionHolder);
							// Backoff sequence from zero: 3000, 4500, 6750, 10125, 15187, 22780,
							// 34170, 51255, then capped at 60000 ms.
							bumpReconnectWaitTime();
							
							// Once the wait is capped, every further failure logs a warning, not
							// just debug output.
							if (reconnectWaitTime == 60000)
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1225 / 182) + getContextStr() + JSON.concat("", 50 - 33) + appInstance.getContextStr());
							else
							{
								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(30 + 91, "") + getContextStr() + JSON.concat("", -24 + 87) + reconnectWaitTime + Base64.indexOf(76 + 87, ""));
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 19 * 45) + appInstance.getContextStr(), e);
			}
		}
	};

	/**
	 * Sets the publish type and runs a license check on values read from MediaStreamBase.sinfo; a
	 * missing match or any exception raised during the check ends in LicensingException.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();
		pushPublishType = 1;
		onlineTime = -1;

		// make sure this version is licensed on this system
		try
		{
			String decKey = (String) MediaStreamBase.sinfo.get("");
			String decEnc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), decKey);
			if (decEnc.indexOf(Base64.indexOf(-6 - -28, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 && decEnc.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.concat("", 18 - 40)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));			
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}

	/**
	 * Returns the connection of the newest session, or null when no session is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			if (session != null)
				return session.netConnection;
		}
		return null;				
	}

	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	/**
	 * Debug text pairing each position in sessionOrder with its IoSession hash code.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		
		synchronized(lock)
		{
			int index = 0;
			for (Iterator<PushPublishRTMPNetConnectionSession> it = sessionOrder.iterator(); it.hasNext();)
			{
				ret += "" + index + Base64.indexOf(379 / 63, "") + it.next().session.hashCode() + " ";
				index++;
			}
		}
		
		ret += "";
		
		return ret;
	}

	/**
	 * Compares by identity with the newest session's IoSession; false when there are no sessions.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				ret = sessionHolder.session == session;
		}
		
		return ret;
	}

	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				sessionHolder = sessionOrder.get(sessionOrder.size()-1);
		}
		
		return sessionHolder;
	}

	/**
	 * Registers a holder under all three lookups; the caller must have set the holder's session
	 * first, as Reconnector does.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(57 + 98, "") + getContextStr() + Base64.indexOf(54 - -27, "") + getSessionListDebug());
		}				
	}
	
	/**
	 * Removes the holder from all three lookups; a holder not present leaves them unchanged.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(62 + 103, "") + getContextStr() + JSON.concat("", 271 / 58) + getSessionListDebug());
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
				
		synchronized(lock)
		{
			sessionHolder = ioSessionToSessionHolder.get(session);
		}

		return sessionHolder;
	}
		
	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection nc)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
				
		synchronized(lock)
		{
			sessionHolder = netconnectToSessionHolder.get(nc);
		}

		return sessionHolder;
	}

	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 767 / 203) + getContextStr() + Base64.indexOf(9 * 15, ""));				
	}
	
	/**
	 * Callers hold lock. Each stream stops publishing and leaves the connection's publish set, and
	 * clearing the list stops play from sending on this holder.
	 */
	private final void stopPublishStreams(PushPublishRTMPNetConnectionSession sessionObj)
	{
		IMediaStream stream = null;
		INetConnection nc = sessionObj.netConnection;
		
		for (Iterator<IMediaStream> it = sessionObj.streamsToPublish.iterator(); it.hasNext();)
		{
			stream = it.next();
			stream.stopPublishing();
			if (nc != null)
				nc.removePublishStreams(stream);
		}

		sessionObj.streamsToPublish.clear();
	}
	
	/**
	 * Stops streams, closes the connection, unregisters the holder and notifies listeners, each in
	 * its own try so a failure in one step does not skip the rest; a null holder only logs.
	 */
	private final void destroySession(PushPublishRTMPNetConnectionSession sessionObj)
	{
		synchronized(lock)
		{
			if (sessionObj != null)
			{
				try
				{
					stopPublishStreams(sessionObj);
					if (sessionObj.netConnection != null)
						sessionObj.netConnection.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 742 / 132) + getContextStr() + JSON.concat("", 19 * 5), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{
					removeSession(sessionObj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 23 * 7) + getContextStr() + JSON.concat("", 57 - -53), e);
				}
	
				try
				{
					notifyPushPublisherSessionDestroy(sessionObj); //user notify
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(36 - 12, "") + getContextStr() + Base64.indexOf(43 - -61, ""), e);
				}
			}
		}
		
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(115 + 51, "") + getContextStr() + JSON.concat("", 765 / 213));								
	}
	
	/**
	 * Destroys the closed session and reconnects only if it was the current one, so closes of
	 * older sessions do not start extra reconnects.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(882 / 146, "") + getContextStr() + "");
		// Checked before destroySession, which removes the holder from sessionOrder and would make
		// the check fail.
		boolean isCurrentSession = isCurrentSession(session);
		PushPublishRTMPNetConnectionSession sessionObj = getSessionHolderBySession(session);
		
		if (sessionObj != null)
			destroySession(sessionObj);

		synchronized(lock)
		{
			if (isCurrentSession)
			{
				if (tryConnect)
				{
					bumpReconnectWaitTime();
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(7 * 23, "") + getContextStr() + JSON.concat("", 126 + 126) + reconnectWaitTime + JSON.concat("", 107 + 68));
					// Counting starts only after the first successful publish; until then it stays
					// -1.
					connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount+1;
					tryToConnect();
				}
			}
		}
	}
	
	/**
	 * Starts a Reconnector only when none is running, reconnecting is allowed and the vhost is not
	 * shutting down; connected is cleared at the same time.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected=false;
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Destroys the current session and, if reconnecting is allowed, schedules a new attempt.
	 * Passing true clears connectLastAttempt so getReconnectDelay returns 0 and the attempt starts
	 * without waiting.
	 */
	public void resetConnection(boolean resetAttemptTime)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionObj = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-35 + 93, "") + getContextStr() + JSON.concat("", 21 * 57) + sessionObj);
			if (sessionObj != null)
			{
				destroySession(sessionObj);
			}

			if (tryConnect)
			{
				if (resetAttemptTime)
					connectLastAttempt = -1;
				tryToConnect();
				connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount+1;
			}
		}
	}

	@Override
	public String getContextStr()
	{
		// The app instance name is left out of the log label when removeDefaultAppInstance is set
		// and the name equals a fixed value, as in callConnect.
		if (removeDefaultAppInstance && dstAppInstanceName.equals(JSON.concat("", 13 - 37)))
			return Base64.indexOf(21 * 31, "") + hostname + "" + port + "" + dstApplicationName + "" + dstStreamName;
		return JSON.concat("", 68 + 68) + hostname + "" + port + "" + dstApplicationName + "" + dstAppInstanceName + "" + dstStreamName;
	}

	/**
	 * Returns hostname itself when it resolves. If lookup fails, a previously resolved inetAddr,
	 * kept because the failed assignment leaves the field unchanged, is used when it answers a
	 * reachability check within 5000 ms, returning its text address; otherwise null.
	 */
	protected String resolveHostName()
	{
		String addr = null;
		
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				addr = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-60 - 9, "") + getContextStr() + Base64.indexOf(11 * 41, "") + hostname + JSON.concat("", 17 - -42) + inetAddr.getHostAddress() + "");
			}
		}
		catch(UnknownHostException ex)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(64 + 62, "") + getContextStr() + Base64.indexOf(57 * 51, ""), ex);
			
			if (inetAddr != null)
			{			
				try
				{
					if (inetAddr.isReachable(5000))
					{
						addr = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(749 / 117, "") + getContextStr() + Base64.indexOf(957 / 156, "") + addr + JSON.concat("", 50 + 105));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(155 / 46, "") + getContextStr() + Base64.indexOf(54 - -28, ""));
					}
				}
				catch(Exception pe)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(5 * 41, "") + getContextStr() + JSON.concat("", 58 + 3),pe);
				}
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 43 * 27) + getContextStr() + Base64.indexOf(22 - -7, ""), ex);
		}
		
		return addr;		
	}
	
	/**
	 * Prepares one connection and opens it: registers the ping handler if due, applies SSL,
	 * resolves the host and connects with a HandshakeResult. Returns the IoSession, or null when
	 * the host does not resolve or connect throws.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 38 - 16) + getContextStr() + (bindAddress == null?"":JSON.concat("", 45 * 41)+bindAddress));
			
		IoSession session = null;
		
		try
		{
			NetConnection serverConn = (NetConnection)sessionHolder.getNetConnection();

			synchronized(lock)				
			{
				if (usePingPong && !pingPongListenerRegistered)
				{
					pingPongListenerRegistered = true;
					serverConn.registerCallback(JSON.concat("", 127 + 71), new PingHandler(sessionHolder));
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 31 + 43) + appInstance.getContextStr());								
				}

				serverConn.setSSL(isSSL);
				
				String addr = resolveHostName();
				if (addr != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 126 + 125) + getContextStr() + Base64.indexOf(658 / 126, "") + addr + "");					
					serverConn.connect(addr, port, isSSL, null, connectionTimeout, new HandshakeResult(sessionHolder), bindAddress);
					session = serverConn.getSession();					
				}
				else
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(830 / 249, "") + getContextStr() + Base64.indexOf(512 / 83, "") + hostname);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 361 / 56) + getContextStr() + Base64.indexOf(47 * 61, ""), ex);
		}
			
		return session;
	}

	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

	/**
	 * Starts the first connection through the same single-runner path used for reconnects.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(5 * 37, "") + getContextStr() + "");

		tryToConnect();
	}
	
	/**
	 * Builds and sends the connect command object for the holder's connection; appendQueryStr may
	 * be null.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession sessionHolder, String appendQueryStr)
	{
		AMFDataObj amfObj = new AMFDataObj();
		
		// Clearing the flag lets the next internalConnect register a PingHandler on its new
		// NetConnection.
		if (usePingPong)
			pingPongListenerRegistered = false;
		
		String appPlusAppInstance = dstApplicationName + "" + dstAppInstanceName;
		// Like getContextStr, the app instance is dropped from the connect path when
		// removeDefaultAppInstance is set and the name equals a fixed value.
		if (removeDefaultAppInstance && JSON.concat("", 118 - 96).equals(dstAppInstanceName))
			appPlusAppInstance = dstApplicationName;
		
		if (appendQueryStr == null)
			appendQueryStr = "";

		String completeQuery = "";
		if (connectionQueryStr.length() > 0)
		{
			if (completeQuery.length() > 0)
				completeQuery += "";
			completeQuery += connectionQueryStr;
		}

		if (appendQueryStr.length() > 0)
		{
			if (completeQuery.length() > 0)
				completeQuery += "";
			completeQuery += appendQueryStr;
		}

		// The auth provider gets the assembled query string and may replace it.
		if (rtmpAuthProvider != null)
			completeQuery = rtmpAuthProvider.addAuthQueryString(completeQuery);
		
		if (completeQuery.length() > 0)
			completeQuery = "" + completeQuery;
		
		// The same path with query string is used both here and in the URL-style entry that
		// includes hostname and port.
		amfObj.put(Base64.indexOf(984 / 200, ""), new AMFDataItem(appPlusAppInstance + completeQuery));
		amfObj.put(JSON.concat("", 15 + 65), new AMFDataItem(connectionFlashVersion));
		amfObj.put(JSON.concat("", 148 / 33), new AMFDataItem(connectionSwfURL));
		amfObj.put(JSON.concat("", 19 * 15), new AMFDataItem(Base64.indexOf(204 / 43, "") + hostname + "" + port + "" + appPlusAppInstance + completeQuery));
		amfObj.put(JSON.concat("", 825 / 219), new AMFDataItem(false));
		// Fixed numeric values sent in every connect object, ahead of connectMetaData.
		amfObj.put(Base64.indexOf(63 * 5, ""), new AMFDataItem(3191.0));
		amfObj.put(Base64.indexOf(23 - -52, ""), new AMFDataItem(252.0));
		amfObj.put(Base64.indexOf(27 * 51, ""), new AMFDataItem(connectionPageURL));
		amfObj.put(Base64.indexOf(94 + 124, ""), new AMFDataItem(4096.0));
		
		// Entries from connectMetaData are added last and replace fixed entries with the same key.
		for (Iterator<String> it = connectMetaData.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			AMFData data = connectMetaData.get(key);
			amfObj.put(key, data);
		}		
	
		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 11 * 7) + getContextStr() + Base64.indexOf(49 * 17, "") + appPlusAppInstance + completeQuery + " " + amfObj.toString());
				 
		// With a login user name the extended connect form also passes a session key built without
		// a nonce, the application name and any origin address and port already learned.
		if (akamaiUserName != null)
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), amfObj, getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null?null:akamaiOriginPort.intValue());
		else
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), amfObj);
	}

	/**
	 * Composes the login session key from the origin address, when known, and the user name, then
	 * appends the nonce when it is non-null; callConnect passes null and SetChallengeResult passes
	 * the server's nonce.
	 */
	public String getAkamaiSessionKey(String nonce)
	{
		String sessionKey = "";

		if (akamaiOriginIp != null)
		{
			sessionKey = JSON.concat("", 48 + 47) + akamaiOriginIp + "" + akamaiUserName;
		}
		else
		{
			sessionKey = JSON.concat("", 585 / 122) + akamaiUserName;
		}
		
		if (nonce != null)
			sessionKey += "" + nonce;

		return sessionKey;
	}

	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret() {
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) {
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set or received.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * Listeners are kept in a list, so the same listener added twice is notified twice.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		boolean ret = false;
		
		synchronized(listeners)
		{
			ret = listeners.remove(listener);
		}

		return ret;
	}

	/**
	 * Copying under the listeners monitor lets callbacks add or remove listeners without
	 * disturbing the loop and without holding that monitor.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> localListeners = new ArrayList<IPushPublishRTMPNotify>();
		
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}

		return localListeners;
	}

	/**
	 * Each notify method follows this pattern: copy the listeners, then call one hook on each in
	 * order; an exception from a listener stops the loop and propagates to the caller.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onConnectStart(sessionHolder);
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onConnectSuccess(sessionHolder);
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onConnectFailure(sessionHolder);
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onHandshakeResult(sessionHolder, function, params);
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onAkamaiSetChallenge(sessionHolder, function, params);
	}
	
	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onAkamaiSetOriginConnectionInfo(sessionHolder, function, params);
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onAkamaiClientLogin(sessionHolder, function, params);
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onFCPublish(sessionHolder, function, params);
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onFCAnnounce(sessionHolder, function, params);
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onConnect(sessionHolder, function, params);
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onStreamCreate(sessionHolder, function, params);
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onStreamOnPlayStatus(sessionHolder, function, params);
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onStreamOnStatus(sessionHolder, function, params);
	}

	/**
	 * Called on every play call, before the publish list is checked, so it also fires while
	 * nothing is being sent.
	 */
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream ioOut, long[] lastTimecode)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onPublishHandlerPlay(sessionHolder, ioOut, lastTimecode);
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onSessionIdle(sessionHolder);
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onSessionOpened(sessionHolder);
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onSessionClosed(sessionHolder);
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onValidateSession(sessionHolder);
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean success)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onValidateSessionResult(sessionHolder, success);
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onPushPublisherSessionCreate(sessionHolder);
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> localListeners = getLocalListeners();
		for (Iterator<IPushPublishRTMPNotify> it = localListeners.iterator(); it.hasNext();)
			it.next().onPushPublisherSessionDestroy(sessionHolder);
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Starts at 3000 ms, then grows by half each time with truncation, capped at 60000 ms.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)(reconnectWaitTime * 1.5);
		else
			reconnectWaitTime = 3000;

		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}

	/**
	 * Remaining wait since the last attempt. Example: wait 6750 ms and last attempt 2000 ms ago
	 * gives 4750; no recorded attempt, zero wait, clock skew or elapsed time past the wait all
	 * give 0.
	 */
	protected int getReconnectDelay(long now)
	{
		int delayTime = 0;
		
		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long diff = (now-connectLastAttempt);
				if (diff > 0 && diff < reconnectWaitTime)
				{
					delayTime = (int)(reconnectWaitTime-diff); 
				}
			}
		}

		return delayTime;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	/**
	 * pushPublishStreamDebug overrides the requested value, so debug logging cannot be turned off
	 * while it is set.
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String streamName)
	{
		this.srcStreamName = streamName;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String playPath)
	{
		this.dstStreamName = playPath;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String host)
	{
		this.hostname = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String pushPublishApp)
	{
		this.dstApplicationName = pushPublishApp;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String pushPublishInstance)
	{
		this.dstAppInstanceName = pushPublishInstance;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	/**
	 * Decodes a data packet body into an AMFDataList, skipping one leading zero byte. Returns null
	 * for other packet types, for bodies of one byte or less and on decode errors, which are
	 * logged.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket tmpPacket)
	{
		AMFDataList amfData = null;
		
		try
		{
			if (tmpPacket.getType() == IVHost.CONTENTTYPE_DATA || tmpPacket.getType() == IVHost.CONTENTTYPE_DATA3)
			{						
				byte[] tmpData = tmpPacket.getData();
				if (tmpData != null && tmpPacket.getSize() > 1)
				{
					int offset = 0;
					if (tmpData[0] == 0x00)
						offset += 1;
					
					amfData = new AMFDataList(tmpData, offset, tmpData.length-offset);
				}
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(887 / 211, "") + getContextStr() + Base64.indexOf(113 + 37, ""), ex);
		}
		
		return amfData;
	}

	/**
	 * When the decoded body has at least two items and starts with a string item (AMF type 2)
	 * matching a fixed name, another string item is put in front and the list is re-serialized
	 * into a new data packet with the same timecode and sequence. The new packet is always
	 * CONTENTTYPE_DATA, even for AMF3 input, and has no leading zero byte. Otherwise, or on error,
	 * the input packet is returned.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket amfPacket)
	{
		AMFPacket setPacket = amfPacket;
		
		try
		{
			if (amfPacket.getType() == IVHost.CONTENTTYPE_DATA || amfPacket.getType() == IVHost.CONTENTTYPE_DATA3)
			{						
				byte[] tmpData = amfPacket.getData();
				if (tmpData != null && amfPacket.getSize() > 1)
				{
					int offset = 0;
					if (tmpData[0] == 0x00)
						offset += 1;
					
					AMFDataList amfData = new AMFDataList(tmpData, offset, tmpData.length-offset);
					if (amfData.size() > 1)
					{
						boolean modified = false;
						
						if (amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.indexOf(57 - -47, "")))
							modified = true;
						
						if (modified)
						{
							amfData.add(0,new AMFDataItem(JSON.concat("", 87 + 24)));					
							
							byte[] modData = amfData.serialize();
							if (modData != null)
							{
								setPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, modData.length);
								setPacket.setAbsTimecode(amfPacket.getAbsTimecode());
								setPacket.setSeq(amfPacket.getSeq());
								setPacket.addData(modData, 0, modData.length);
							}
						}
					}
				}
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 20 - -15) + getContextStr() + JSON.concat("", -15 - -20), ex);
		}
		
		return setPacket;
	}
	
	/**
	 * Rewrites a data packet through FLVUtils.modifyOnMetadataEvent with the filter and the items
	 * to remove and add, keeping timecode and sequence. Non-data packets and tiny bodies pass
	 * through unchanged, and on an exception the original packet is returned.
	 */
	public AMFPacket filterOnMetadataEvent(AMFPacket amfPacket, long filter, List<String> itemsToRemove, Map<String, AMFData> itemsToAdd)
	{
		AMFPacket outPacket = amfPacket;
		
		try
		{
			if (amfPacket.getType() == IVHost.CONTENTTYPE_DATA || amfPacket.getType() == IVHost.CONTENTTYPE_DATA3)
			{						
				byte[] tmpData = amfPacket.getData();
				if (tmpData != null && amfPacket.getSize() > 1)
				{
					byte[] modData = FLVUtils.modifyOnMetadataEvent(tmpData, filter, itemsToRemove, itemsToAdd);
					outPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, modData.length);
					outPacket.setAbsTimecode(amfPacket.getAbsTimecode());
					outPacket.setSeq(amfPacket.getSeq());
					outPacket.addData(modData, 0, modData.length);
				}
			}			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1044 / 181, "") + getContextStr() + JSON.concat("", 57 + 27), ex);
		}
		
		return outPacket;		
	}	
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * Graceful close stamps the time and sends close commands; StreamOnStatus or IdleHandler then
	 * calls disconnectNow, the latter once streamCloseWaitTime has passed.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}			
			sendCloseCommands();
		}
		else
		{
			disconnectNow();
		}
	}

	/**
	 * Clearing tryConnect before destroying the session stops sessionClosed and Reconnector from
	 * connecting again.
	 */
	private final void disconnectNow()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionObj = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -63 - 11) + getContextStr() + Base64.indexOf(171 / 55, "") + sessionObj);
			tryConnect = false;
			if (sessionObj != null)
				destroySession(sessionObj);
		}
	}

	/**
	 * Sends the optional unpublish call, a close call on the publish stream, and a delete call
	 * carrying that stream's id, or 0 when no publish stream exists. With no connection the
	 * session is torn down at once.
	 */
	private final void sendCloseCommands()
	{
		INetConnection nc = getNetConnection();
		if (nc != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(29 + 28, "") + getContextStr() + "");

			try
			{
				if (sendFCPublish)
					nc.call(Base64.indexOf(-66 - -33, ""), new FCUnpublishResult(), dstStreamName);

				int streamId = 0;

				PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(nc);
				if (session != null)
				{
					IMediaStream publishStream = session.publishStream;
					if (publishStream != null)
					{
						streamId = publishStream.getSrc();
						nc.call(JSON.concat("", 83 + 77), publishStream, null, new Object[0]);
					}
				}
				
				nc.call(JSON.concat("", 37 - -48), null, new AMFDataItem(streamId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 485 / 78) + getContextStr() + Base64.indexOf(23 * 37, ""), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(28 - 18, "") + getContextStr() + JSON.concat("", -31 - -49));
			disconnectNow();
		}
	}
	
	/**
	 * True when the version string starts with either of two fixed prefixes; null gives false.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean ret = false;
		
		if (flashVersion != null)
			ret = flashVersion.startsWith(JSON.concat("", 555 / 150)) || flashVersion.startsWith(JSON.concat("", 1110 / 225));
		
		return ret;		
	}

	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean ret = false;
		
		if (flashVersion != null)
			ret = flashVersion.startsWith(Base64.indexOf(23 + 50, "")) || flashVersion.startsWith(JSON.concat("", 695 / 221));
		
		return ret;		
	}
	
	public boolean isDebugPackets()
	{
		return debugPackets;
	}
	
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}

	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}

	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}

	/**
	 * Called under lock by Reconnector so each new connection waits for metadata again.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Decides whether sending may start. It is true at once when metadata is off, waiting is off,
	 * readiness was already reached or neither audio nor video is awaited; otherwise the
	 * provider's metadata packets must contain the wanted keys before waitOnMetadataTimeout ends.
	 */
	private final boolean isMetadataReady(IMediaStream srcStream, AMFPacket packetMeta)
	{
		boolean ready = true;
		
		if (!sendOnMetadata)
			return ready; // don't need metadata		
		if (!waitOnMetadataAvailable)
			return ready; // setting says don't wait
		if (waitOnMetadataReady)
			return ready; // we've already done this
		if (!waitOnMetadataVideo && !waitOnMetadataAudio)
			return ready; // nothing specified to wait for
		
		ready = false;
		long now = System.currentTimeMillis();
		// The wait clock starts at the first call that actually waits.
		if (waitOnMetadataStartime < 0)
			waitOnMetadataStartime = now;
		
		long diff = (now-waitOnMetadataStartime);
		// Example: timeout 6000 ms and first call at 0 ms; a call at 6001 ms marks readiness but
		// still returns false, and the next call returns true through the early exit.
		if (diff > waitOnMetadataTimeout)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(11 * 51, "") + getContextStr() + JSON.concat("", 107 + 65) + diff + "" + waitOnMetadataTimeout);
			waitOnMetadataReady = true; // we timed out
		}
		else
		{
			boolean foundVideo = false;
			boolean foundVideoDataRate = false;

			boolean foundAudio = false;
			boolean foundAudioDataRate = false;

			int metadataEventCount = 0;

			IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
			// Without a metadata provider the method keeps returning false until the timeout.
			if (metaDataProvider != null)
			{
				long absTimecode = packetMeta.getAbsTimecode();
				
				List<AMFPacket> playOnMetaData = new ArrayList<AMFPacket>();							
				metaDataProvider.onStreamStart(playOnMetaData, absTimecode);
				AMFPacket playOnMetaDataPacket = null;						
	
				for (Iterator<AMFPacket> it = playOnMetaData.iterator(); it.hasNext();)
				{
					playOnMetaDataPacket = it.next();
					if (playOnMetaDataPacket == null || playOnMetaDataPacket.getSize() <= 0 || playOnMetaDataPacket.getData() == null)
						continue;
	
					if ((playOnMetaDataPacket.getType() == IVHost.CONTENTTYPE_DATA || playOnMetaDataPacket.getType() == IVHost.CONTENTTYPE_DATA3) && playOnMetaDataPacket.getSize() > 1)
					{
						byte[] tmpData = playOnMetaDataPacket.getData();
						
						if (tmpData != null && playOnMetaDataPacket.getSize() > 1)
						{
							int offset = 0;
							if (tmpData[0] == 0x00)
								offset += 1;
							
							AMFDataList amfData = new AMFDataList(tmpData, offset, tmpData.length-offset);
							if (amfData.size() > 1)
							{
								// A leading string item matching a fixed name is removed first, so
								// the event name check below looks at the next item.
								if (amfData.get(0).getType() == 2 && amfData.getString(0).equals(Base64.indexOf(-20 - -56, "")))
									amfData.remove(0);
								if (amfData.size() > 1)
								{
									if (amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(JSON.concat("", 30 + 64)))
									{
										int type = amfData.get(1).getType();
										// 8: mixed array, 3: object
										if (type == 8 || type == 3)
										{
											metadataEventCount++;
											
											if (type == 3)
											{
												AMFDataObj amfObj = (AMFDataObj)amfData.get(1);
												
												if (amfObj.containsKey(JSON.concat("", 124 + 1)))
													foundVideo = true;
												if (amfObj.containsKey(Base64.indexOf(52 - 55, "")))
													foundVideoDataRate = true;
												if (amfObj.containsKey(Base64.indexOf(936 / 166, "")))
													foundAudio = true;
												if (amfObj.containsKey(JSON.concat("", 57 + 82)))
													foundAudioDataRate = true;
											}
											else if (type == 8)
											{
												AMFDataMixedArray amfAry = (AMFDataMixedArray)amfData.get(1);
	
												if (amfAry.containsKey(JSON.concat("", 26 + 124)))
													foundVideo = true;
												if (amfAry.containsKey(JSON.concat("", 36 - -23)))
													foundVideoDataRate = true;
												if (amfAry.containsKey(JSON.concat("", 1409 / 203)))
													foundAudio = true;
												if (amfAry.containsKey(Base64.indexOf(661 / 141, "")))
													foundAudioDataRate = true;
											}
										}
									}
								}
							}
						}
					}
				}
	
				// Every wanted flag must have a matching key; flags that are not wanted are
				// ignored, and readiness once reached stays until resetMetadataWait.
				if ((!waitOnMetadataVideo || foundVideo) && (!waitOnMetadataAudio || foundAudio) && (!waitOnMetadataVideoDatarate || foundVideoDataRate) && (!waitOnMetadataAudioDatarate || foundAudioDataRate))
					waitOnMetadataReady = true;
	
				if (waitOnMetadataReady)
					ready = true;
	
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -50 - -3) + getContextStr() + JSON.concat("", 43 * 13) + metadataEventCount + JSON.concat("", -43 - 35) + diff + Base64.indexOf(5 * 23, "") + waitOnMetadataVideo + "" + foundVideo + Base64.indexOf(31 * 39, "") + waitOnMetadataVideoDatarate + "" + foundVideoDataRate + Base64.indexOf(-14 - 57, "") + waitOnMetadataAudio + "" + foundAudio + Base64.indexOf(1366 / 203, "") + waitOnMetadataAudioDatarate + "" + foundAudioDataRate + JSON.concat("", 520 / 120) + waitOnMetadataReady + "" + ready);
			}
		}
		
		return ready;
	}

	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{			
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{			
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{			
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{			
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{			
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{			
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{			
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * The map is not guarded by lock; entries apply to every later connect.
	 */
	public void addConnectMetaData(String key, AMFData value)
	{
		connectMetaData.put(key, value);
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{			
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{			
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{			
			return packetsSentData;
		}
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}
	
	/**
	 * Reports 3 while connected is true and 0 otherwise; connected turns on at publish success and
	 * off when tryToConnect starts a reconnect.
	 */
	@Override
	public int getConnectedState()
	{
		return connected ? 3 : 0;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		return getMessagesOutCount();
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	/**
	 * Reset count reported as failures; the -1 used before the first success is shown as 0.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return connectionResetCount <= 0 ? 0 : connectionResetCount;
	}
	
	public long getSyncTimecode()
	{
		return syncTimecode;
	}
	
	/**
	 * Takes effect only while a start packet is still to be chosen, and is cleared once one is
	 * chosen.
	 */
	public void setSyncTimecode(long syncTimecode)
	{
		this.syncTimecode = syncTimecode;
	}

	public int getSyncPacketType()
	{
		return syncPacketType;
	}
	
	public void setSyncPacketType(int syncPacketType)
	{
		this.syncPacketType = syncPacketType;
	}
	
	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
	
	/**
	 * Creates the list on first use; once it exists, every data packet goes through
	 * filterOnMetadataEvent.
	 */
	public void addOnMetadataItemToRemove(String itemName)
	{
		if (onMetadataItemsToRemove == null)
			onMetadataItemsToRemove = new ArrayList<String>();
		onMetadataItemsToRemove.add(itemName);
	}

	/**
	 * Creates the map on first use; a later put with the same name replaces the earlier value.
	 */
	public void putOnMetadataItemToAdd(String itemName, AMFData amfData)
	{
		if (onMetadataItemsToAdd == null)
			onMetadataItemsToAdd = new HashMap<String, AMFData>();
		onMetadataItemsToAdd.put(itemName, amfData);
	}
}
