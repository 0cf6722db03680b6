/*
 * Pulls a live audio stream over a network session, decodes it into MP3 or AAC frames and
 * publishes them as a clientless media stream, with reconnects. init publishes the stream and
 * resolves the source address, then scheduleReconnect starts a Reconnector on the vhost thread
 * pool, which opens the session through connectSession. Bytes arriving in onData feed a
 * ShoutCastDecoder, which calls back into FrameReceiver to compute timecodes and write audio and
 * metadata packets into the stream. sessionClosed, resetConnection and the watchdog (doWatchdog,
 * which resets the connection when no new packets arrive within streamTimeout) all funnel back
 * into scheduleReconnect. Most mutable state is guarded by the inherited lock, while
 * reconnectScheduled and watchdogRunning are guarded by reconnectLock, and code that needs both
 * takes lock first.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener {
	
	private static final Class<ShoutCastReceiver> selfClass = ShoutCastReceiver.class;
	/**
	 * Created lazily by onData and set to null by connectSession, so each new connection decodes
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Set to null by resetStream so the next decoder gets a new FrameReceiver with firstFrame true
	 * and zeroed counters.
	 */
	private FrameReceiver frameReceiver = null;
	
	private ShoutCastURL sourceUrl = null;
	/**
	 * When non-null, connectSession connects here instead of sourceUrl.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates reconnects: sessionClosed and resetConnection only call scheduleReconnect while this
	 * is true, and teardownStream clears it.
	 */
	private boolean urlResolved = false;
	/**
	 * True from scheduleReconnect until the Reconnector finishes (success, give-up or exception),
	 * so at most one Reconnector is queued at a time.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * While true, the Reconnector keeps sleeping instead of attempting a connection.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards reconnectScheduled and watchdogRunning; where nested with lock, lock is taken first.
	 */
	private Object reconnectLock = new Object();
	
	/**
	 * Latest header-data packet, handed to each new player by MetaDataProvider; read there without
	 * taking lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timestamped metadata packets in append order, guarded by lock and pruned by
	 * MetaDataProvider.onStreamStart.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	
	private String characterEncoding = Base64.indexOf(-40 - -47, "");
	
	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	public static final boolean DEFAULT_SHOUTCASTSOURCEHOSTNAME = false;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	/**
	 * Keeps the low 40 bits of the millisecond clock, so system-clock timecodes stay below
	 * 1,099,511,627,776.
	 */
	public static final long	SYSTEMCLOCK_TIMECODEMASK = 0x000000FFFFFFFFFFL;
	
	/**
	 * Number of MP3 frames combined into one stream packet; values above 1 route frames through
	 * PacketBuffer.
	 */
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
	private boolean sourceHostNameEnabled = DEFAULT_SHOUTCASTSOURCEHOSTNAME;
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;

	/**
	 * Passed to the session handler on every connect; can be overridden from the media caster
	 * properties in init.
	 */
	private boolean icyMetaData = true;
	
	public ShoutCastReceiver() {
		super();
		this.mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this,this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.concat("", 429 / 99));
	}

	/**
	 * Publishes a new clientless stream under streamName and then resolves its source, which
	 * schedules the first connection attempt.
	 */
	public void init(MediaCasterStreamItem mcsi,MediaCasterItem mi,IApplicationInstance ai,String streamName,String streamExt)
	{
		super.init(mcsi,mi,ai,streamName, streamExt);

		// load stream context settings
		ShoutCastStreamContext streamCtx = new ShoutCastStreamContext();
		// Property settings are applied first; a JSON configuration found later in resolveSource
		// is applied on top of them.
		streamCtx.loadSettings(getProperties());
		applyStreamContext(streamCtx);
		
		icyMetaData = getProperties().getPropertyBoolean(JSON.concat("", 998 / 143), icyMetaData);
		
		MediaStreamMap streamMapUtil = ai.getStreams();
		// The stream is created at the next free index of the application's stream map and uses
		// the item's stream type.
		IMediaStream stream = streamMapUtil.getStreamClientless(streamMapUtil.getNextStreamIndex(),mi.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.indexOf(-2 - -57, ""), "", 200, null);
		
		String streamKey = mi.idStringToName(streamName);
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		stream.setMetaDataProvider(new MetaDataProvider());
		streamMapUtil.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 117 + 117), ai.getVHost().getName());		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(857 / 171, ""), ai.getApplication().getName());		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(491 / 158, ""), ai.getName());		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 49 * 43), "", 200, streamName);
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// Must be set before resolveSource, because scheduleReconnect reaches the thread pool
		// through getStream().
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.concat("", 14 + 6)+mp3GroupCount);
		resolveSource(streamKey);
	}

	/**
	 * Each setting's get receives the current value as its argument, and the result replaces the
	 * field; stream timeout and reconnect wait go through the inherited setters.
	 */
	private final void applyStreamContext(ShoutCastStreamContext streamCtx){
		setCharacterEncoding(streamCtx.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = streamCtx.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamCtx.aacGroupCount.get(aacGroupCount);
		sourceHostNameEnabled = streamCtx.sourceHostName.get(sourceHostNameEnabled);
		setTimecodesBasedOnSystemClock = streamCtx.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(streamCtx.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamCtx.reconectWaitTime.get(reconnectWaitTime));
	}

	
	/**
	 * The immediate flag is not used; teardown is the same either way.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.indexOf(59 * 37, "")+sourceUrl);
		this.teardownStream();
	}
	
	/**
	 * Opens one connection attempt to the redirect target if set, else the source; returns null
	 * when there is no source or the connect throws.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if(sourceUrl == null)
				return null;

			ShoutCastURL connUrl = (redirectUrl == null) ? sourceUrl : redirectUrl;
	
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.indexOf(55 * 5, "")+connUrl.toLogString());
			
			// Cached metadata belongs to the previous connection, so it is cleared before players
			// can join the new one.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			IMediaStream stream = getStream();
			MediaStreamMap streamsMap =stream.getStreams();
			VHost vhost = (VHost)streamsMap.getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();

			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(connUrl.getPathWithQuery());
			sessionHandler.setHostNameEnable(this.sourceHostNameEnabled);
			sessionHandler.setHostName(connUrl.toString());
			sessionHandler.setAuthority(connUrl.getAuthority());
			
			// Forces onData to build a new decoder for the first bytes of this session.
			decoder = null;
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
		
			// Failures are logged and leave session null, which the Reconnector treats as a failed
			// attempt and retries.
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, connUrl.getIp(), connUrl.getPort(), connectTimeout);
			}
			catch(RuntimeIOException e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(43 * 45, "")+connUrl.getIp()+""+connUrl.getPort()+Base64.indexOf(-47 - 35, ""),e);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(96 + 75, ""), JSON.concat("", 61 + 82), contextStr, e.toString()),e);		
			}
			return session;
		}
	}
	
	/**
	 * Splits a URL into host, port, path and query; returns null when no host can be obtained, for
	 * example when parsing throws.
	 */
	private final ShoutCastURL parseUrl(String url)
	{
		ShoutCastURL scUrl = null;
		
		int port = -1;
		String host=null;
		String path=null;
		String query=null;
		String userPassword = null;
		
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			String authority = uri.getAuthority(); // if a username/password exists
			if(authority != null)
			{
				int p = authority.indexOf("");
				if(p >= 0)
				{
					userPassword = authority.substring(0,p);
				}				
			}
		}
		catch(Exception e)
		{
			host = null;
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 558 / 98), JSON.concat("", 61 + 32), contextStr, url, e.toString()),e);
		}

		// A URL without an explicit port connects to port 80.
		if(port == -1)
			port = 80;
		
		if(path == null)
			path = "";
		else if(path.length() == 0)
			path = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.concat("", 32 + 118)+url+Base64.indexOf(29 - 10, "")+host+Base64.indexOf(-21 - 49, "")+port+JSON.concat("", 666 / 165)+path);

		// Query is copied only when present, so ShoutCastURL keeps its own default otherwise.
		if(host != null)
		{
			scUrl = new ShoutCastURL(host,port,path,userPassword);
			if(query != null)
				scUrl.setQuery(query);
		}
		return scUrl;
	}
	
	/**
	 * The flag is tested and set under reconnectLock, but the task is submitted after releasing
	 * it; a second call while a Reconnector is pending does nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleReconnect = false;
		synchronized (reconnectLock)
		{
			if(!reconnectScheduled){
				reconnectScheduled = true;
				scheduleReconnect = true;
			}
		}
		
		if(scheduleReconnect)
		{
			IMediaStream stream = getStream();
			stream.getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Maps the stream name to a source URL and starts connecting; returns true only when a parsed
	 * sourceUrl led to scheduleReconnect.
	 */
	private final boolean resolveSource(String streamName)
	{
		boolean scheduleReconnect = false;
		synchronized(lock)
		{
			String logStreamName = streamName;
			// Resolution goes through the application instance's alias handling, which may return
			// a plain URL, a configuration string or null.
			String url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName,this);
			
			if(url != null && url.trim().startsWith(""))
			{
				try
				{
					String configStr = url;
					// A configuration string is parsed as JSON; its URI becomes the URL and its
					// other settings override those applied in init.
					JSON config = new JSON(url);
					url = ShoutCastStreamContext.getURI(config);
					if(url == null)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 3 * 19), Base64.indexOf(29 * 51, ""), contextStr, configStr));
					}
					else
					{
						ShoutCastStreamContext streamCtx = new ShoutCastStreamContext();
						streamCtx.loadSettings(config);
						applyStreamContext(streamCtx);
					}
				}
				catch(Exception e){
					// A malformed configuration sets url to null, which takes the warning path
					// below.
					WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(21 * 31, ""), Base64.indexOf(14 - -49, ""), contextStr, e.toString()),e);
					url = null;
				}
			}
				
			if(url != null)
			{
				// A URL that parses without a host leaves sourceUrl null and urlResolved false, so
				// no reconnects are scheduled.
				sourceUrl = parseUrl(url);
				if(sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.indexOf(33 * 37, "")+sourceUrl.toLogString());
					urlResolved = true;
					scheduleReconnect = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.indexOf(38 - -6, ""));
					urlResolved = false;
				}
			}
			else 
			{
				// urlResolved becomes true here without touching sourceUrl, so a Reconnector
				// started later stops at its sourceUrl check if none was set.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.indexOf(796 / 167, "")+logStreamName);
				urlResolved = true;
			}
		}
		
		return scheduleReconnect;
	}
	
	/**
	 * Background task that retries connecting until it succeeds or the source is no longer usable,
	 * clearing reconnectScheduled on every exit.
	 */
	class Reconnector implements Runnable
	{
		
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				
				long now = 0;
				int waitTime = -1;
				
				// Reset the timecodes immediately
				resetStream();
				resetStreamTimecodes();
				
				// Marks the stream as not running before the first attempt so status reflects the
				// outage during the wait.
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				for(;;)
				{
					now = System.currentTimeMillis();
					
					waitTime = getReconnectDelay(now);
					// Waits at least 100 ms between attempts even if the delay computes to zero or
					// less.
					waitTime = Math.max(waitTime, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(15 + 15, "")+waitTime);
					
					if(waitTime > 0)
						Thread.sleep(waitTime);

					// A running watchdog takes precedence; the loop goes back to sleep and retries
					// after the next delay.
					synchronized (reconnectLock)
					{
						if(watchdogRunning)
							continue;
					}
					
					// Validity is sampled outside lock and then checked with the URL state below.
					boolean validated = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					
					setConnectLastAttempt(now);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Gives up when the source was torn down, unresolved or the item is no
						// longer valid; clearing the flag lets a later event schedule again.
						if(sourceUrl == null || !urlResolved || !validated)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
						

						ApplicationInstance app = (ApplicationInstance)appInstance;
						app.notifyMediaCasterConnectStart(owner);
						// connectSession takes lock again; the reentrant monitor makes this nested
						// call work.
						IoSession session = connectSession();
	
						// A new session becomes the current one and the flag is cleared so a later
						// sessionClosed can schedule a reconnect.
						if(session != null)
						{
							setConnectLastSuccess(now);
							addSession(session);
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}

							app.notifyMediaCasterConnectSuccess(owner);
							break;
						}					
						else
						{
							// On failure the loop continues with a fresh delay from
							// getReconnectDelay.
							app.notifyMediaCasterConnectFailure(owner);						
						}
					}
				}				
			}
			catch(Exception e)
			{
				// Clearing the flag here keeps an unexpected error from blocking all future
				// reconnects.
				synchronized(reconnectLock)
				{
					reconnectScheduled = false;
				}
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", -27 - -44), Base64.indexOf(285 / 51, ""), getContextStr(), e.toString()),e);
			}
		}
	}

	/**
	 * Stops the receiver for good: clears the URLs and urlResolved so closing the session does not
	 * trigger a reconnect, then unpublishes and removes the stream.
	 */
	private final void teardownStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.indexOf(581 / 133, "")+sourceUrl);
			sourceUrl = null;
			redirectUrl = null;
			urlResolved = false;
			setStreamRunning(false);
			
			// The session is removed from the tracked sessions before being closed.
			IoSession session = this.getLastSession();
			if(session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.concat("", 7 + 21));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if(stream != null)
			{
				MediaStreamMap streamsMap = this.getAppInstance().getStreams();
				int streamIdx = getStream().getSrc();
				try
				{
					IApplicationInstance ai = this.getAppInstance();
					if(ai != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(2 + 46, ""), ai.getVHost().getName());		
						WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-47 - 17, ""), ai.getApplication().getName());		
						WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(125 - 77, ""), ai.getName());		
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-24 - 15, ""), "", 200, stream.getName());
					// Errors during unpublish are logged and do not stop the stream from being
					// removed from the map below.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e){
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 17 * 31), JSON.concat("", 15 * 15), contextStr, e.toString()),e);
				}

				// The index is read before unpublishing and used to remove the stream;
				// setStream(null) then makes later callbacks skip writing.
				streamsMap.removeStream(streamIdx);
				setStream(null);
			}
		}
	}
	
	/**
	 * Entry point for network bytes: hands the whole buffer to the decoder, which calls back into
	 * FrameReceiver synchronously under lock, and counts the bytes in the stream and application
	 * counters.
	 */
	public void onData( ByteBuffer data)
	{
		synchronized(lock)
		{
			if(decoder == null)
			{
				if(frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this,frameReceiver);
			}

			byte[] sbuf = null;
			int size = data.limit();
			
			try
			{
				// The backing array is used directly when available; direct buffers throw, and the
				// catch leaves sbuf null.
				sbuf = data.array();
			}
			catch(Exception e) {}
			
			// Without a backing array, limit() bytes are copied out of the buffer.
			if(sbuf == null)
			{
				sbuf = new byte[data.limit()];
				data.get(sbuf);
			}
			decoder.addData(sbuf,0,size);
			// add data to input bps
			IMediaStream stream = getStream();
			if(stream != null) {
				// Each call counts as one incoming message of size bytes.
				stream.getMediaIOPerformance().incrementMessagesIn(size, 1L);
			}
			
			IApplicationInstance ai = getAppInstance();
			if(ai != null)
			{
				ai.getIOPerformanceCounter().incrementMessagesIn(size, 1L);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes(){
		IMediaStream stream = getStream();
		if(stream != null){
			if(stream instanceof IMediaStreamTimecodeControl){
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.indexOf(309 / 74, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.indexOf(14 + 63, ""));
		}		
	}
	
	/**
	 * Prepares for a new connection: resets the current decoder and clears the watchdog's
	 * missing-packet tracking.
	 */
	public void resetStream(){
		if(decoder != null){
			decoder.reset();
		}
		// The next decoder created in onData gets a new FrameReceiver, so timecodes restart from
		// firstFrame.
		frameReceiver = null;
		// -1 tells doWatchdogInternal that no missing-packet period or last sequence has been
		// recorded.
		this.streamMissingTime = -1;
		this.streamLastSeq = -1;
	}
	
	/**
	 * Reconnects only when the closed session was the current one and the source is still
	 * resolved, so closes from teardownStream or older sessions are ignored.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.indexOf(1131 / 238, ""));
		
		synchronized(lock)
		{
			boolean isLastSession = this.isCurrentSession(session);
			this.removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.indexOf(148 / 37, "")+isLastSession+JSON.concat("", -53 - -26)+this.urlResolved);
			if(isLastSession && this.urlResolved)
			{
				scheduleReconnect();
			}
		}
	}
	
	/**
	 * The redirect target is used from the next connectSession on; a URL that fails to parse sets
	 * it to null, falling back to sourceUrl.
	 */
	public void doRedirect(String url)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(url);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.concat("", 10 + 113)+redirectUrl);
	}
	
	/**
	 * Receives decoded frames and metadata, assigns timecodes and writes FLV-style audio and data
	 * packets into the stream; all stream writes happen under lock.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * firstFrame, sampleCount and timecode are shared by the MP3 and AAC paths; timecode holds
		 * the absolute millisecond timecode of the last written frame.
		 */
		boolean firstFrame = true;
		long baseTimecodeMs = 0;
		long sampleCount = 0;
		long timecode = 0;
		int frameCount = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		/**
		 * Remembers the MP3 format of the previous grouped frame so a format change can flush the
		 * group first.
		 */
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		/**
		 * Integer division truncates, e.g. 1152 samples at 44100 Hz gives 26 ms; callers pass the
		 * running total so the truncation does not accumulate.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return (samples * 1000) / frequency;
		}
		
		/**
		 * Serializes cmd followed by a mixed array of params into an AMF data packet on the given
		 * channel.
		 */
		private final AMFPacket buildPacket(Map<String, String > params, String cmd,int channel){
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();	
			
			WMSLogger log = null;
			if(WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
			{
				log = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			}
			
			if(log != null)
				log.debug(JSON.concat("", 97 - 93));
			
			for(String key: params.keySet())
			{
				String item = params.get(key);
				if(log != null)
					log.debug(Base64.indexOf(57 * 37, "")+key+JSON.concat("", 64 + 79)+item);

				// these keys carry integer values
				if(key.equals(JSON.concat("", 33 - -7))){ 
					int value = 0;
					// An unparsable value is stored as 0 rather than failing the whole packet;
					// numeric values are stored as doubles.
					try{value = Integer.parseInt(item);}catch(Exception e){}
					mixedArray.put(key, new AMFDataItem((double)value));
				}
				else if(key.equals(JSON.concat("", 915 / 164))){
					int value = 0;
					try{value = Integer.parseInt(item);}catch(Exception e){}
					mixedArray.put(key, new AMFDataItem((double)value));
				}
				else if(key.equals(JSON.concat("", 55 * 21))){ 
					int value = 0;
					try{value = Integer.parseInt(item);}catch(Exception e){}
					mixedArray.put(key, new AMFDataItem((double)value));
				}
				else if(key.equals(JSON.concat("", 3 * 31))){
					int value = 0;
					try{value = Integer.parseInt(item);}catch(Exception e){}
					mixedArray.put(key, new AMFDataItem((double)value));
				}
				else{
					// All other keys keep their string value.
					mixedArray.put(key, new AMFDataItem(item));
				}
			}
			
			dataList.add(new AMFDataItem(cmd));
			dataList.add(mixedArray);
			byte [] bts = dataList.serialize();
			AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_DATA, channel, bts.length);
			packet.addData(bts, 0, bts.length);
			
			return packet;
		}
		
		/**
		 * Notifies listeners first, with errors logged and not propagated, then stores a
		 * timestamped copy for late joiners and writes a live copy into the stream.
		 */
		public void onMetaData(Map<String, String> params) {
			
			try{
				notifyMetaDataMetaData(params);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(11 + 48, ""), JSON.concat("", 27 * 45), getContextStr(), e.toString()),e);				
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if(sendOnMetaDataEvents && stream != null)
				{
					// This copy is kept with the absolute timecode of the last frame so
					// MetaDataProvider can replay it to players joining later.
					AMFPacket packet = buildPacket(params, JSON.concat("", 39 * 11), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);
					
					packet = buildPacket(params, Base64.indexOf(34 + 1, ""), stream.getSrc());
					new AMFDataList(packet.getData());
					
					// The live copy is written at the current timecode, marked absolute, with data
					// type 18.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(),0,packet.getSize());
				}
			}
		}

		/**
		 * Listeners are always notified; the packet for new players is built only while
		 * sendOnMetaDataEvents is true, and each call replaces the previous one.
		 */
		public void onHeaderData(Map<String, String> params) {
			
			try{
				notifyMetaDataHeaderData(params);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(-5 - 8, ""), Base64.indexOf(53 * 63, ""), getContextStr(), e.toString()),e);				
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if(sendOnMetaDataEvents && stream != null)
				{
					headerMetaDataPacket.set(buildPacket(params, Base64.indexOf(424 / 88, ""), stream.getSrc()));
				}
			}
		}

		/**
		 * Writes a 4-byte audio packet whose last two bytes hold the codec configuration, at
		 * timecode 0 marked absolute.
		 */
		public void onCodecConfigAAC(AACFrame frame,byte[] configBytes, long totalSamples){
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if(stream != null)
				{
					stream.setAudioTC(0, true);// add marker
					frame.getRateIndex();
					frame.getChannelIndex();
					// header start, codec config is written from index 2
					byte initBuf[] = new byte[] {(byte)0xAF,(byte)0x00,(byte)0x00,(byte)0x00};
					AACUtils.encodeAACCodecConfig(frame,initBuf, 2);
					
					int size = initBuf.length;
					stream.setAudioSize(size);
					stream.startAudioPacket();
					stream.addAudioData(initBuf,0,size);
				}
			}
		}

		/**
		 * Writes one AAC frame, deriving its timecode from the total sample count; a change in
		 * rate, frame size or channels restarts the count from the current timecode.
		 */
		public void onFrameAAC(AACFrame frame, byte[] audioData,long frameOffset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if(stream != null)
				{
					int numSamples = frame.getSampleCount();
					int frequency = frame.getSampleRate();
					int channels = frame.getChannels();
					long tc = 0;
					
					if(aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = numSamples;
						notifyAACEncodeInfo(frequency, channels, numSamples);
					}

					// Check for change in stream format
					if(aacFrequency != frequency || aacSamplesPerFrame != numSamples || aacChannels != channels)
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = numSamples;
						aacChannels = channels;
						notifyAACEncodeInfo(frequency, channels, numSamples);

						// After a format change, timecodes continue from the last written one: the
						// next frame lands at aacBaseTimecode plus its own duration.
						aacBaseTimecode = timecode;
						sampleCount = 0;
					}

					if(firstFrame)
					{
						// the time since jan 1 1970 in milliseconds 0x000000FFFFFFFFFF
						if(setTimecodesBasedOnSystemClock)
						{
							// With the system clock option, the first frame is stamped with the
							// masked wall-clock time instead of 0.
							long time = System.currentTimeMillis()& SYSTEMCLOCK_TIMECODEMASK;
							baseTimecodeMs = time;
						}
						else
						{
							baseTimecodeMs = 0;
						}
						
						// Seeds the sample count to match the base time, e.g. 1000 ms at 44100 Hz
						// gives 44100 samples, so later frames continue from 1000 ms.
						sampleCount = (baseTimecodeMs * aacFrequency) / 1000;
						tc = baseTimecodeMs;
						timecode = tc;
					}
					else
					{	
						sampleCount += numSamples;
						
						// tc is the delta from the previous frame: with 1024-sample frames at
						// 44100 Hz, frame 2 gives 23 ms, frame 3 gives 46 - 23 = 23, frame 4 gives
						// 69 - 46 = 23.
						tc = (aacBaseTimecode + samplesToMillis(sampleCount,frequency)-timecode);
						timecode += tc;
					}
					
					// The first frame's timecode is absolute; every later one is a delta.
					stream.setAudioTC(tc, firstFrame);

					byte [] headerBuf = new byte[] {(byte)0xAF,(byte)0x01};// header start

					// The first 7 bytes of the frame are not copied; only the remaining size bytes
					// follow the 2-byte packet header.
					int size = frame.getSize()-7;
					int headerSize = headerBuf.length;
					stream.setAudioSize(headerSize + size);
					stream.startAudioPacket();
					stream.addAudioData(headerBuf,0,headerSize);
					stream.addAudioData(audioData,(int)(frameOffset+7),size);
					firstFrame = false;
				}
			}
		}

		/**
		 * Timestamps an MP3 frame like onFrameAAC and either writes it directly or, when
		 * mp3GroupCount is above 1, collects it in PacketBuffer.
		 */
		public void onFrameMP3(int frequency, int numSamples, int channels, byte[] headerBuf,byte[] audioData,byte[] crcBuf)
		{	
			synchronized(lock)
			{
				if(mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = numSamples;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, numSamples);
				}

				if((mp3Frequency != frequency) || (mp3SamplesPerFrame != numSamples) || (mp3Channels != channels))
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = numSamples;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, numSamples);
					// Format change: later timecodes are computed from the current timecode plus
					// samples counted from zero.
					mp3BaseTimecode = timecode;
					sampleCount = 0;
				}

				IMediaStream stream = getStream();
				if(stream != null)
				{
					long tc = 0;
					
					if(firstFrame)
					{
						// the time since jan 1 1970 in milliseconds 0x000000FFFFFFFFFF
						if(setTimecodesBasedOnSystemClock)
						{
							long time = System.currentTimeMillis()& SYSTEMCLOCK_TIMECODEMASK;
							baseTimecodeMs = time;
						}
						else
						{
							baseTimecodeMs = 0;
						}
						
						sampleCount = (baseTimecodeMs * mp3Frequency) / 1000;
						tc = baseTimecodeMs;
						timecode = tc;
					}
					else
					{
						sampleCount += numSamples;
						// For 1152-sample frames at 44100 Hz the absolute times run 0, 26, 52, 78,
						// so each delta comes out as 26.
						tc = (mp3BaseTimecode + samplesToMillis(sampleCount,frequency)-timecode);
						timecode += tc;
					}

					// In grouped mode only audioData and crcBuf are buffered; one headerBuf is
					// written in front of each flushed group.
					if(mp3GroupCount > 1)
					{
						if(packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
						
						// flush packetBuffer when stream info changes
						if(packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency,mp3SamplesPerFrame,mp3Channels))
							packetBuffer.flush(stream,headerBuf);

						// Only the first frame after a flush sets the pending timecode, so a group
						// is stamped with its first frame's time.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(audioData.length+crcBuf.length);
						packetBuffer.add(audioData,0,audioData.length);
						packetBuffer.add(crcBuf,0,crcBuf.length);
						packetBuffer.inc();
						
						// A full group is written at once; a partial group waits for more frames
						// or a format change.
						if(packetBuffer.packetCount >= mp3GroupCount)
						{
							packetBuffer.flush(stream,headerBuf);
						}
						
						// Updated after the flush check so the next frame compares against this
						// frame's format.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Ungrouped frames are written one per packet with header, data and CRC
						// bytes.
						stream.setAudioTC(tc, firstFrame);
						
						stream.setAudioSize(audioData.length+headerBuf.length+crcBuf.length);
						stream.startAudioPacket();
						stream.addAudioData(headerBuf,0,headerBuf.length);
						stream.addAudioData(audioData,0,audioData.length);
						stream.addAudioData(crcBuf,0,crcBuf.length);
					}

					firstFrame = false;
				}
			}
		}

		/**
		 * Trimming is delegated to the stream; nothing is written if the stream is gone.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if(stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
		
	}

	/**
	 * Accumulates several MP3 frames into one audio packet; its timecodes are absolute until the
	 * first flush and deltas afterwards.
	 */
	class PacketBuffer
	{
		byte [] buffer = null;
		int bufferLength = 0;
		int packetCount = 0;
		long bufferTimecode = 0;
		int groupSize = 0;
		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int groupSize)
		{
			this.groupSize = groupSize;
		}
		
		/**
		 * Writes the buffered frames with headerBuf in front; the first flush uses the pending
		 * timecode as absolute, later ones the difference to the previous flush, e.g. groups at 0
		 * and 78 give 0 then 78.
		 */
		public void flush(IMediaStream stream,byte[] headerBuf)
		{
			if(buffer != null && bufferLength > 0)
			{
				if(lastTimecode < 0)
					stream.setAudioTC(pendingTimecode, true);
				else
					stream.setAudioTC(pendingTimecode - lastTimecode, false);

				// pendingTimecode is cleared so the next setTimecode call can record the start of
				// the next group.
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				stream.setAudioSize(headerBuf.length+bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(headerBuf,0,headerBuf.length);
				stream.addAudioData(buffer,0,bufferLength);
			}
			// Counters reset even when nothing was written, so an empty flush starts a clean
			// group.
			bufferLength = 0;
			packetCount = 0;
		}
		
		public void setTimecode(long timecode)
		{
			if(pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		/**
		 * Allocates once, twice the larger of size and 512 times groupSize; e.g. 418 bytes with
		 * groupSize 4 gives 512 * 4 * 2 = 4096 bytes.
		 */
		public void setSize(int size)
		{
			if(buffer == null)
			{
				buffer = new byte[Math.max(size, 512) * groupSize << 1];
			}
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		/**
		 * Copies offset bytes starting at index size of buf to the end of the buffered data.
		 */
		public void add(byte[] buf,int size,int offset)
		{
			if(buffer == null)
			{
				buffer = new byte[Math.max(offset, 512) * groupSize << 1];
			}
			
			System.arraycopy(buf, size, buffer, bufferLength, offset);
			bufferLength += offset;
		}

	}
	
	/**
	 * Last seen stream format; fields start at -1 to mean not yet set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * True once either format has been recorded, so the first grouped frame never forces a
		 * flush.
		 */
		public boolean isSet(){
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels);
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels);
		}
		
		public int getMP3frequency() {
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency) {
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels() {
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels) {
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency() {
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency) {
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels() {
			return aacChannels;
		}

		public void setAACchannels(int aacChannels) {
			this.aacChannels = aacChannels;
		}
	}

	/**
	 * Skips the check while a reconnect is scheduled; otherwise sets watchdogRunning for the
	 * duration so the Reconnector does not connect at the same time.
	 */
	public boolean doWatchdog() {
		
		synchronized(reconnectLock)
		{
			if(reconnectScheduled)
				return false;
			watchdogRunning = true;
		}
		
		boolean retVal = false;
		try{
			retVal = doWatchdogInternal();
		}catch(Exception e){
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(75 + 8, ""), Base64.indexOf(6 - 42, ""), contextStr, e.toString()),e);
		}
			
		// Cleared even after an error in the check, otherwise the Reconnector would wait forever.
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return retVal;
	}

	/**
	 * Detects a stalled stream by comparing the sequence number of the newest play packet between
	 * runs and resets the connection after packets have been missing for longer than
	 * streamTimeout.
	 */
	public boolean doWatchdogInternal() {
		if(validateMediaCaster()){

			boolean resetMediaCaster = false;
			int streamTimeoutReason;
			
			long now = System.currentTimeMillis();
			
			// A non-positive streamTimeout disables stall detection, but the reason and time are
			// still recorded below.
			if(streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if(session == null)
					{
						streamTimeoutReason = 2;					
					}
					else
					{
						IMediaStream stream = getStream();
						if(stream == null)
						{
							streamTimeoutReason = 4;					
						}
						else
						{
							streamTimeoutReason = 100;					
							
							boolean missingPackets = false;
							// An empty packet list counts as missing packets just like an
							// unchanged last sequence number.
							List packetList = stream.getPlayPackets();
							
							if(packetList.size() == 0)
							{
								missingPackets = true;
							}
							else
							{
								AMFPacket lastPacket = (AMFPacket)packetList.get(packetList.size()-1);
								long currentLastSeq = lastPacket.getSeq();
								
								if(currentLastSeq != streamLastSeq)
								{
									streamLastSeq = currentLastSeq;
								}
								else
								{
									missingPackets = true;
								}
							}
							
							if(missingPackets)
							{
								streamTimeoutReason = 101;
								// The first stalled check only records the time; with
								// streamTimeout 12000 and stalls noticed at 0 and 12001 ms, the
								// second check triggers the reset, while one at exactly 12000 does
								// not.
								if(streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else if(now - streamMissingTime > streamTimeout)
								{
									resetMediaCaster = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}
							
							// The inherited resetMediaCaster decides whether a reset may proceed
							// now; only then is the connection closed and reconnected.
							if(resetMediaCaster)
							{
								this.setStreamRunning(false);
								resetStreamTimeout();
								
								if(this.resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.indexOf(3 + 84, "")+sourceUrl+JSON.concat("", 73 + 21));
									forceReset();
								}
							}
							else if(!missingPackets)
							{
								// Fresh packets mark the stream as running again.
								this.setStreamRunning(true);
							}
							
						}
					}
				}
			}
		
			// The reason value and check time are recorded on every validated run, whichever
			// branch was taken.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		// Returns false on every path, whatever the check found.
		return false;
	}
	
	/**
	 * Closes the current session and, if the source is still resolved, schedules a new connection.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			this.setStreamRunning(false);
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.indexOf(-24 - 8, "")+session);
			if(session != null)
			{
				removeSession(session);
				session.close();
			}
			if(urlResolved)
				scheduleReconnect();
		}
	}
	
	public void forceReset()
	{
		resetConnection();
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}
	
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The listener set is guarded by its own monitor, independent of lock.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener) 
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener) 
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener can add or
	 * remove listeners during the callback.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:listeners)
		{
			listener.onHeaderData(this, headerData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:listeners)
		{
			listener.onMetaData(this,metaData);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:listeners)
		{
			listener.onAACEncodeInfo(this,frequency,channels,samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		for(IShoutCastMetaDataNotify listener:listeners)
		{
			listener.onMP3EncodeInfo(this,frequency,channels,samplesPerFrame);
		}
	}

	/**
	 * Supplies the cached header and metadata packets to each player at stream start.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		/**
		 * Adds the header packet, then the newest metadata packet whose absolute timecode is at or
		 * before the player's start timecode, and prunes old entries.
		 */
		public void onStreamStart( List cmds, long timecode)
		{
			// The header packet comes from the atomic reference and is read without lock.
			AMFPacket headerMetaDataPacketNow = (AMFPacket)headerMetaDataPacket.get();
			if(headerMetaDataPacketNow != null){
				cmds.add(headerMetaDataPacketNow);
			}
			
			synchronized(lock)
			{
				long lastMetaDataTimecode = -1;
				AMFPacket lastMetaDataPacket = null;
				Iterator iter = metaDataPackets.iterator();
				
				// The scan stops at the first later packet, which relies on packets being appended
				// in timecode order.
				while(iter.hasNext())
				{
					AMFPacket metaDataPacket = (AMFPacket)iter.next();
					if(timecode < metaDataPacket.getAbsTimecode())
						break;
					lastMetaDataTimecode = metaDataPacket.getAbsTimecode();
					lastMetaDataPacket = metaDataPacket;
				}
				
				if(lastMetaDataPacket != null)
				{
					cmds.add(lastMetaDataPacket);
					
					// drop older packets from the start of the list
					iter = metaDataPackets.iterator();
					// Removes entries from the front that are more than 10 minutes (600000 ms)
					// older than timecode, stopping at the chosen packet; e.g. at 700000 with
					// packets at 0, 50000 and 200000, the first two are removed and 200000 stays.
					while(iter.hasNext())
					{
						AMFPacket metaDataPacket = (AMFPacket)iter.next();
						long diff = timecode - metaDataPacket.getAbsTimecode();
	
						if(metaDataPacket.getAbsTimecode() == lastMetaDataTimecode)
							break;
						else if(diff <= 1000*60*10)
							break;
						
						iter.remove();
					}
				}
			}
		}
	}


	public boolean isSendOnMetaDataEvents() {
		return sendOnMetaDataEvents;
	}

	/**
	 * When false, metadata is still passed to listeners but no packets are cached or written to
	 * the stream.
	 */
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Appended at the end, so it should not be older than existing entries or onStreamStart's scan
	 * may stop early.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Replaces the header packet given to players at stream start; connectSession clears it again
	 * on each new connection.
	 */
	public void setHeaderMetaDataPacket(AMFPacket headerMetaDataPacket)
	{
		synchronized(lock)
		{
			this.headerMetaDataPacket.set(headerMetaDataPacket);
		}
	}
	public boolean isSetTimecodesBasedOnSystemClock() {
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Only affects the next first frame; timecodes already running are not rebased.
	 */
	public void setSetTimecodesBasedOnSystemClock(
			boolean setTimecodesBasedOnSystemClock) {
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}

}
