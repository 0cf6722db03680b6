/*
 * Abstract base for an HTTP streaming session, holding the request data, timeout and activity
 * state, the attached media stream, permitted stream domains, per-stream file info, redirect
 * settings and VOD transcoder listeners. The shared lock object guards timeout, activity,
 * validation, play-logged, user-header and file-info state, while the stream-name-parts map, the
 * domain set and the listener set each synchronize on themselves. extractHTTPRequestInfo fills the
 * request fields, and updateLoggingValues copies them into the logger's global values before a log
 * call, with clearLoggingValues removing them after it. shutdown releases the session's stream
 * resources, and shutdownLocked deactivates the session and detaches it from its adapter and
 * application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession {

	public static final String DATEFORMAT = "";
	/**
	 * Formats dates in GMT with the US locale; getHTTPDate appends a fixed suffix to the formatted
	 * text.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.concat("", 24 - -64), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Read and written only under lock, through isValidated and the protected setValidated.
	 */
	private boolean validated = false;
	
	// Identity and type info
	protected String sessionId = null;
	/**
	 * sessionType starts at 0 and sessionProtocol at -1 until a caller assigns them.
	 */
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences between curTime values passed to touch and isTimeout, so it
	 * must use the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures idle time from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;

	/**
	 * Time of the first isTimeout call, recorded once and used as the idle start for sessions that
	 * were never touched.
	 */
	protected long firstCheck = -1;
	/**
	 * Guards the timeout, activity, validation, play-logged, user-header, file-info and
	 * stream-reference fields.
	 */
	protected Object lock = new Object();
	
	protected boolean isActive = true;
	protected boolean acceptSession = true;

	protected IMediaStream stream = null;
	/**
	 * Set by checkAndSetPlayLogged and cleared by shutdown after the stop entry has been logged.
	 */
	protected boolean isPlayLogged = false;
	
	/**
	 * Baselines for two independent accumulators: addIOPerformance uses the first and
	 * addIOPerformance2 the second, so each measures from its own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;

	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	// Original request info
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	
	/**
	 * Extra headers copied into every response built through addUserHTTPHeaders; guarded by lock.
	 */
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected HTTPCORSHeaders corsHeaders = new HTTPCORSHeaders();
	protected String cookieStr = null;
	/**
	 * Filled from the request's header map by extractHTTPRequestInfo and read without locking.
	 */
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by synchronizing on the set itself; entries usually come from getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by stream name; putFileInfo trims the key at a separator before storing, while
	 * getFileInfo and isFileInfo use the key as given.
	 */
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Response code used by doSessionRedirect(IHTTPResponse) unless changed; starts at 302.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	// Used with VOD Transcoder
    protected TranscoderVODSession transcoderVODSession = null;
	/**
	 * Exposed directly by their getters, with no copy or lock.
	 */
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String,IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String,IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true; getAndClearNotifyCreate returns true to the first caller only and false
	 * afterwards.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	protected boolean isSecure = false;
	
	/**
	 * Guarded by synchronizing on the set; notify methods iterate a copy.
	 */
	protected Set<IHTTPStreamerTranscoderVODActionNotify> transcoderVODListeners = new HashSet<IHTTPStreamerTranscoderVODActionNotify>();
	
	protected Map<String, Map<String, String>> userManifestHeaders = new HashMap<String, Map<String, String>>();
	
	/**
	 * Joins the vhost name, the application instance context string and the stream name, with
	 * fixed separators between them; addStreamDomainStrs uses this to build the entries of the
	 * domain set.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameStr)
	{
		String domainStr = appInstance.getVHost().getName() + ""
				+ appInstance.getContextStr() + ""
				+ streamNameStr;
		return domainStr;
	}
	
	/**
	 * Locks are taken through mediaCasterStreamLock with the current appInstance and released by
	 * shutdown through unlockRepeaterStreams.
	 */
	@Override
	public void lockRepeaterStreams(List<String> streamNameList, String packetizer, String baseName, String d)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, packetizer, baseName, d);
		return;
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
		return;
	}
	
	@Override
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	@Override
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	@Override
	public IVHost getVHost()
	{
		return vhost;
	}
	
	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Updates lastRequest under lock, so isTimeout then measures idle time from this moment.
	 */
	@Override
	public void touch(long curTime)
	{
		synchronized(lock)
		{
			lastRequest = curTime;
		}
	}
	
	@Override
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Records the first call time, then reports a timeout only when timeoutSession is on and the
	 * idle time strictly exceeds sessionTimeout. Example: with a timeout of 20000 and lastRequest
	 * 1000, curTime 21000 gives 20000, which is not a timeout, but 21001 gives 20001, which is.
	 * Before any touch the idle time is counted from firstCheck. When timeoutSession is off the
	 * result is always false, though firstCheck is still recorded.
	 */
	@Override
	public boolean isTimeout(long curTime) 
	{
		boolean isTimeout = false;

		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = curTime;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (curTime - lastRequest > sessionTimeout)
						isTimeout = true;
				}
				else 
				{
					if (curTime - firstCheck > sessionTimeout)
						isTimeout = true;
				}
			}
		}

		return isTimeout;
	}
	
	@Override
	public void setActive(boolean flag)
	{
		synchronized(lock)
		{
			isActive = flag;
		}
	}

	@Override
	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	/**
	 * Binds the application instance to the current thread only when it is a VHostWorkerThread;
	 * other threads are left unchanged.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread worker = (VHostWorkerThread)Thread.currentThread();
			worker.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Takes the stream and application instance under lock, then works outside it. Each step has
	 * its own try block, so one failure is logged and does not skip the rest. The order is:
	 * release repeater locks, shut down the transcoder for the stream, log the stop entry, clear
	 * the field, close the stream, remove it from the stream map, and drop the stream's
	 * back-reference to this session.
	 */
	@Override
	public void shutdown()
	{
		IMediaStream streamLocal;
		IApplicationInstance appInstanceLocal;
		MediaStreamMap streamMap = null;
		// This local shadows the field; it stays null when there is no application instance, which
		// skips the transcoder shutdown.
		TranscoderVODSession transcoderVODSession = null;
		
		synchronized(lock)
		{
			streamLocal = this.stream;
			appInstanceLocal = this.appInstance;
		}
		
		// With no application instance, streamMap stays null, so the stream is closed but never
		// removed from any map.
		if (appInstanceLocal != null)
		{
			streamMap = appInstanceLocal.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstanceLocal);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", -57 - 52));
		}
		
		if (streamLocal != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(streamLocal);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", (13 * 59)));
			}
		}
		
		try
		{
			// The stop entry is written only when a play was logged. Logging values are set just
			// before it and cleared just after it, and the flag is reset so a second shutdown does
			// not log again.
			if (streamLocal != null && isPlayLogged() == true)
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, streamLocal, JSON.concat("", 3 * 5), "", 200, streamLocal.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 106 - 3));
		}
		
		// The field is cleared under lock before the local reference is closed.
		synchronized(lock)
		{
			stream = null;
		}

		if (streamLocal != null)
		{
			try
			{
				streamLocal.close();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 49 * 51));
			}
		}
		
		if (streamLocal != null)
		{
			if (streamMap != null)
			{
				try
				{
					// The session's logging values are in place while removeStream runs and are
					// cleared afterwards.
					updateLoggingValues();
					streamMap.removeStream(streamLocal.getSrc());
					clearLoggingValues();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(7 * 13, ""));
				}
			}
			// Runs whenever a stream was attached, even when streamMap is null.
			streamLocal.setHTTPStreamerSession(null);
		}
		
		return;
	}
	
	/**
	 * Marks the session inactive before asking the adapter to shut it down, then removes it from
	 * the application instance. Errors at either step are logged and do not stop the next step.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstanceLocal;
	
		synchronized(lock)
		{
			appInstanceLocal = this.appInstance;
		}

		if (appInstanceLocal != null)
			setThreadContext(appInstanceLocal);

		setActive(false);

		try
		{
			// The adapter receives appInstanceLocal even when it is null; only the removal below
			// is skipped in that case.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstanceLocal, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 39 - 9));
		}

		if (appInstanceLocal != null)
		{
			try
			{
				appInstanceLocal.removeHTTPStreamerSession(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(913 / 138, ""));
			}
		}
		
		return;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	@Override
	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}
	
	@Override
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}
	
	@Override
	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}
	
	@Override
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	@Override
	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean flag)
	{
		synchronized(lock)
		{
			this.validated = flag;
		}
	}

	/**
	 * Returns the previous flag and sets it to true in one locked step. The first caller gets
	 * false, which lets it log the play start, and every later caller gets true until
	 * setPlayLogged(false).
	 */
	@Override
	public boolean checkAndSetPlayLogged()
	{
		boolean isPlayLoggedLast;
		synchronized(lock)
		{
			isPlayLoggedLast = isPlayLogged;
			if(isPlayLoggedLast==false)
				isPlayLogged = true;
		}
		return isPlayLoggedLast;
	}

	@Override
	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	@Override
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Clones the stream's current media counters, passes the clone and the previous baseline to
	 * addDifference on perf, then keeps the clone as the new baseline so the next call starts from
	 * here. Without a stream nothing is added and the baseline is kept.
	 */
	@Override
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(streamPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = streamPerf;
		}
	}
	
	/**
	 * Same as addIOPerformance but uses its own baseline, so the two accumulators never affect
	 * each other.
	 */
	@Override
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(streamPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = streamPerf;
		}
	}

	@Override
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	@Override
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInst)
	{
		appInstance = appInst;
	}

	@Override
	public int getSessionType()
	{
		return sessionType;
	}
	
	@Override
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	
	@Override
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}
	
	@Override
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
	
	@Override
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	@Override
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Copies session fields into the logger's global values, whose keys come from lookup calls. It
	 * requires a sessionId that Integer.parseInt accepts, plus a non-null appInstance with an
	 * application and a non-null vhost, or it throws. clearLoggingValues should follow the log
	 * call so the values do not outlive it.
	 */
	@Override
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 3 * 13), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(72 - 25, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(362 / 111, ""), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", (98 - 45)), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", (71 - 1)), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(62 + 28, ""), getVHost().getName());
		
		// The full URI is the path plus a separator and the query string, but only when the query
		// is non-empty.
		String fullUri = getUri();
		String fullUriTmp = getQueryStr();
		if (fullUriTmp != null && fullUriTmp.length() > 0)
			fullUri += "" + fullUriTmp;
		String referrerStr = getReferrer();
		// A null referrer becomes empty so the replace call below cannot fail.
		if (referrerStr == null)
			referrerStr = "";
		referrerStr = referrerStr.replace("", JSON.concat("", -28 - -43));
		// The prefix is built from lookup text, serverIp and serverPort with separators, then
		// joined with either the full URI or the bare path.
		String urlPrefix = JSON.concat("", 17 * 21) + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-19 - -60, ""), urlPrefix + fullUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(14 - 40, ""), urlPrefix + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 13 * 29), urlPrefix + fullUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-43 - -50, ""), urlPrefix + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 137 / 33), streamName);
		
		// A non-null query, even an empty one, sets the query values; a null query removes them so
		// values from an earlier call do not remain.
		if (fullUriTmp != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 125 - 86), fullUriTmp);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 19 - 5), fullUriTmp);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 52 - 55), fullUriTmp);
		} else {
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(893 / 252, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1004 / 173, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 37 - -5));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 33 - 49), referrerStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 18 + 85), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf((15 * 43), ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(20 - -25, ""), serverPort);
		
		// File values are set only when file info exists for the current stream name; otherwise
		// any earlier file values are left as they were.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(95 - 22, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -59 - -57), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 11 - -40), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(788 / 154, ""), new Double(fileInfo.getFileLength()));
		}
		
		// Elapsed time is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(808 / 133, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 15 * 57), new Long(ioPerformanceCounter.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -5 - 55), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 33 + 21), new Long(streamPosition));		

		return;
	}
	
	/**
	 * Removes the logger's global values with keys from lookup calls; shutdown calls this after
	 * each logging step.
	 */
	@Override
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -19 - 31));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(42 + 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(35 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(66 - 16, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-11 - 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 31 + 80));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 51 * 45));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(87 + 99, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(71 + 118, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-25 - 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 114 - 15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 110 - 104));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -10 - -50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(35 + 6, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 102 + 92));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -19 - -51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(382 / 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(11 * 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 49 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 51 - 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(58 - 18, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(44 - 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 19 * 13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-9 - 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(32 - -27, ""));
	}
	
	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	@Override
	public String getServerIp()
	{
		return serverIp;
	}

	@Override
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	@Override
	public String getUserAgent()
	{
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String getQueryStr()
	{
		return queryStr;
	}
	
	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	@Override
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	@Override
	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	@Override
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	@Override
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	@Override
	public String getCookieStr()
	{
		return cookieStr;
	}
	
	@Override
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Fills the session from the request. The referrer comes from one header, or from a second
	 * header when the first is missing.
	 */
	@Override
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		// Set the referrer
		String referrerTmp = httpRequest.getHeader(Base64.indexOf(59 * 19, ""));
		if (referrerTmp == null)
			referrerTmp = httpRequest.getHeader(JSON.concat("", 45 * 49));
		this.setReferrer(referrerTmp);

		// Start for get port
		String hostNameTmp = httpRequest.getHeader(Base64.indexOf(19 * 43, ""));
		// Starts from the request's own server port. If the host header holds a separator, the
		// text after it is parsed as the port; when parsing fails the request port is kept.
		int port = httpRequest.getServerPort();
		if (hostNameTmp != null)
		{
			int colonIndex = hostNameTmp.indexOf("");
			if (colonIndex >= 0)
			{
				try
				{
					port = Integer.parseInt(hostNameTmp.substring(colonIndex+1));
				}
				catch(Exception ex)
				{
				}
				// The host keeps only the text before the separator. With no host header, serverIp
				// becomes null while the port still comes from the request.
				hostNameTmp = hostNameTmp.substring(0, colonIndex);
			}
		}
		// End code for get port

		// Set host name and port
		this.setServerIp(hostNameTmp);
		this.setServerPort(port);

		// Set URI and query string
		String tmpUri = httpRequest.getHeader(JSON.concat("", 43 - 52));
		String tmpQueryStr = null;
		if (tmpUri != null)
		{
			tmpUri = HTTPStreamerUtils.urlDecode(tmpUri);
			int queryIndex = tmpUri.indexOf("");
			if (queryIndex > 0)
			{
				tmpQueryStr = tmpUri.substring(queryIndex+1);
				tmpUri = tmpUri.substring(0, queryIndex);
			}
		}
		this.setUri(tmpUri);
		this.setQueryStr(tmpQueryStr);
		
		this.setSecure(httpRequest.isSecure());
		
		// Set the user-agent
		this.setUserAgent(httpRequest.getHeader(JSON.concat("", -13 - 39)));

		// Set the cookie string
		this.setCookieStr(httpRequest.getHeader(JSON.concat("", 57 * 33)));

		// Set the IP address
		this.setIpAddress(httpRequest.getRemoteAddr());
		
		// Adds to the existing map rather than replacing it, so repeated calls overwrite matching
		// names and keep the others.
		this.httpHeaders.putAll(httpRequest.getHeaderMap());
		
		return;
	}
	
	/**
	 * add user-defined HTTP header to response
	 */
	@Override
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		// Copies every user-defined header into the response under lock; with none set, the
		// response is left untouched.
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
				{
					httpResponse.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
		return;
	}
	
	@Override
	public HTTPCORSHeaders getCORSHeaders() {
		return corsHeaders;
	}
	
	@Override
	public void setUserHTTPHeader(String name, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(name, value);
		}
		return;
	}
	
	/**
	 * Returns a copy taken under lock, so callers cannot change the session's headers through it.
	 */
	@Override
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> headers = new HashMap<String,String>();
		synchronized(lock)
		{
			headers.putAll(userHTTPHeaders);
		}
		return headers;
	}
	
	@Override
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> headers = new HashMap<String,String>();
		headers.putAll(httpHeaders);
		return headers;
	}
	
	@Override
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Lowercases the name before the lookup, unlike getHTTPHeader. A missing or non-numeric value
	 * returns 0, so 0 cannot be told apart from an absent header.
	 */
	@Override
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String val = httpHeaders.get(name.toLowerCase());
			if (val == null)
				return 0;
			int headerVal = Integer.parseInt(val);
			return headerVal;
		}
		catch(Exception e) 
		{
			return 0;
		}
	}
	
	@Override
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}
	
	@Override
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		synchronized(streamNamePartMap)
		{
			streamNameParts = streamNamePartMap.get(streamName);
		}
		return streamNameParts;
	}
	
	@Override
	public boolean containsStreamNameParts(String streamName)
	{
		boolean containsStreamName = false;
		synchronized(streamNamePartMap)
		{
			containsStreamName = streamNamePartMap.containsKey(streamName);
		}
		return containsStreamName;
	}
	
	@Override
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
		return;
	}
	
	@Override
	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	@Override
	public void setStreamPosition(long pos)
	{
		streamPosition = pos;
	}
	
	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Returns null when no entry exists. The key is used as given, without the trimming that
	 * putFileInfo applies.
	 */
	@Override
	public HTTPStreamerFileInfo getFileInfo(String positionStreamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized(lock)
		{
			if ((fileInfo=fileInfoMap.get(positionStreamName)) != null)
				return fileInfo;
		}
		return fileInfo;
	}

	/**
	 * When the separator is found, the key keeps only the text after its first occurrence, and the
	 * entry is then stored under lock.
	 */
	@Override
	public void putFileInfo(String positionStreamName, HTTPStreamerFileInfo fileInfo)
	{
		int pos = positionStreamName.indexOf("");
		if (pos >= 0)
			positionStreamName = positionStreamName.substring(pos+1);
		synchronized(lock)
		{
			fileInfoMap.put(positionStreamName, fileInfo);
		}
		return;
	}
	
	@Override
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@Override
	public String getStreamExt()
	{
		return streamExt;
	}
	
	@Override
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	@Override
	public boolean isValidStreamDomainStr(String domainStr)
	{
		boolean bFound = false;
		synchronized(streamDomainStrSet)
		{
			if (streamDomainStrSet.contains(domainStr) == true)
				bFound = true;
		}
		return bFound;
	}
	
	/**
	 * Joins the domains with a separator. Order follows HashSet iteration and is not fixed, and an
	 * empty set gives an empty string.
	 */
	@Override
	public String validStreamDomainToString()
	{
		String streamDomainStr = "";
		List<String> streamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}

		for (String domainStr : streamDomainList)
		{
			if (streamDomainStr.length() > 0)
				streamDomainStr += "";
			streamDomainStr += domainStr;
		}
		
		return streamDomainStr;
	}
	
	@Override
	public boolean containsStreamDomainStr(String domainStr)
	{
		boolean bFound = false;
		synchronized(streamDomainStrSet)
		{
			bFound = streamDomainStrSet.contains(domainStr);
		}
		return bFound;
	}
	
	@Override
	public void removeStreamDomainStr(String domainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(domainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		return list;
	}
	
	/**
	 * Builds each entry with the current appInstance, which must be set before this is called.
	 */
	@Override
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized(streamDomainStrSet)
		{
			for (String streamNameStr : streamNameList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamNameStr);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	@Override
	public void addStreamDomainStr(String domainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(domainStr);
		}
	}
	
	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	@Override
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	@Override
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	@Override
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	@Override
	public long getPlayStart() 
	{
		return playStart;
	}
	
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	@Override
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	@Override
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	@Override
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	@Override
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	@Override
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	@Override
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Formats the current time in GMT with the fixed suffix appended; doSessionRedirect uses it
	 * for a response header.
	 */
	public String getHTTPDate()
	{
		Date d = new Date();
		return fastDateFormat.format(d)+ JSON.concat("", 18 + 45);
	}
	
	@Override
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	@Override
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	@Override
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	@Override
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Uses the stored redirect URL, content type and code.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		doSessionRedirect(httpResp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * Sets the location and content type headers only when given, then the user headers, the date
	 * header and the code. The body always comes from the redirectSessionBody field, not from a
	 * parameter. Any exception is logged and swallowed, so the response may be only partly
	 * written.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse httpResp, String redirectUrl, String redirectContentType, int redirectCode)
	{
		try
		{
			if (redirectUrl != null)
				httpResp.setHeader(JSON.concat("", -9 - -24), redirectUrl);
			if (redirectContentType != null)
				httpResp.setHeader(Base64.indexOf(3 * 47, ""), redirectContentType);
			
			addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(Base64.indexOf(42 + 96, ""), getHTTPDate());
			
			httpResp.setResponseCode(redirectCode);
			
			byte[] redirectBody = redirectSessionBody;
			if (redirectBody != null)
			{
				httpResp.getOutputStream().write(redirectBody);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 67 + 60), e);
		}
		return;
	}
	
	@Override
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}
	
	@Override
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
	
	@Override
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	@Override
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}
	
	@Override
	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	@Override
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return this.transcoderVODIndex;
	}
	
	@Override
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex vodIndex)
	{
		this.transcoderVODIndex = vodIndex;
	}

	@Override
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return this.transcoderVODIndexDestinationsOrder;
	}
	
	@Override
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return this.transcoderVODIndexDestinationsMap;
	}

	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String baseFileName)
	{
		
	}
	
	/**
	 * Returns null when no VOD session is attached. Otherwise it reads the destination map under
	 * the VOD session's lock, not the session lock.
	 */
	@Override
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String name)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return null;
		
		IHTTPStreamerTranscoderVODDestinationIndex vodDstIndex = null;
		synchronized(vodSession.getLock())
		{
			vodDstIndex = transcoderVODIndexDestinationsMap.get(name);
		}
		
		return vodDstIndex;
	}
	
	/**
	 * Without an application context the limit passed on is 0.
	 */
	@Override
	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSession, IHTTPStreamerApplicationContext appContext)
	{
		int maxHTTPSessionsPerTCPSession = 0;
		if (appContext != null)
			maxHTTPSessionsPerTCPSession = appContext.getMaxHTTPSessionsPerTCPSession();
		rtmpSession.addHTTPSession(this, maxHTTPSessionsPerTCPSession);
		return;
	}

	@Override
	public boolean isSecure()
	{
		return this.isSecure;
	}
	
	@Override
	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}
	
	@Override
	public void addTranscoderVODListener(IHTTPStreamerTranscoderVODActionNotify notify)
	{
		synchronized(transcoderVODListeners)
		{
			transcoderVODListeners.add(notify);	
		}
		return;
	}
	
	@Override
	public boolean removeTranscoderVODListener(IHTTPStreamerTranscoderVODActionNotify notify)
	{
		boolean result = false;
		synchronized(transcoderVODListeners)
		{
			result = transcoderVODListeners.remove(notify);	
		}
		return result;
	}
	
	/**
	 * Returns null when there are no listeners, and otherwise a snapshot taken under the set's
	 * lock. Listeners are then called outside the lock, so they may add or remove listeners
	 * without disturbing the loop.
	 */
	private final List<IHTTPStreamerTranscoderVODActionNotify> copyTranscoderVODListeners()
	{
		List<IHTTPStreamerTranscoderVODActionNotify> notifyList = null;
		synchronized(transcoderVODListeners)
		{
			if (transcoderVODListeners.size() > 0)
			{
				notifyList = new ArrayList<IHTTPStreamerTranscoderVODActionNotify>();
				notifyList.addAll(transcoderVODListeners);
			}
		}
		return notifyList;
	}

	/**
	 * Each listener runs in its own try block, so one that throws is logged and the rest still
	 * receive the event.
	 */
	@Override
	public void notifyTranscoderVODFillChunkStart(TranscoderVODSession vodSession, TranscoderVODDestination vodDst, MediaReaderH264Chunk chunk, TranscoderVODChunkContext context)
	{
		List<IHTTPStreamerTranscoderVODActionNotify> notifyList = copyTranscoderVODListeners();
		if (notifyList != null)
		{
			for(IHTTPStreamerTranscoderVODActionNotify notify : notifyList)
			{
				try
				{
					notify.onFillChunkStart(vodSession, vodDst, chunk, context);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", (19 * 11)), e);					
				}
			}			
		}
		return;
	}
	
	/**
	 * Notifies a snapshot of the listeners about transcoded packets, logging and skipping any
	 * listener that throws.
	 */
	@Override
	public void notifyTranscoderVODFillChunkTranscode(TranscoderVODSession vodSession, TranscoderVODChunkContext context, List<MediaReaderH264Packet> hlsPacketList)
	{
		List<IHTTPStreamerTranscoderVODActionNotify> notifyList = copyTranscoderVODListeners();
		if (notifyList != null)
		{
			for(IHTTPStreamerTranscoderVODActionNotify notify : notifyList)
			{
				try
				{
					notify.onFillChunkTranscode(vodSession, context, hlsPacketList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", (59 * 41)), e);
				}
			}			
		}
		return;
	}

	/**
	 * Notifies a snapshot of the listeners that chunk filling stopped, with the same per-listener
	 * error isolation.
	 */
	@Override
	public void notifyTranscoderVODFillChunkStop(TranscoderVODSession vodSession, TranscoderVODChunkContext context)
	{
		List<IHTTPStreamerTranscoderVODActionNotify> notifyList = copyTranscoderVODListeners();
		if (notifyList != null)
		{
			for(IHTTPStreamerTranscoderVODActionNotify notify : notifyList)
			{
				try
				{
					notify.onFillChunkStop(vodSession, context);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.concat("", 45 - 38), e);
				}
			}			
		}
		return;
	}
}
