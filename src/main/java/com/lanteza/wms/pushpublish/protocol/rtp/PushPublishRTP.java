/*
 * Configures and drives an RTP push-publish target. load and the setters collect host, port, TTL,
 * wrapping and timeout settings from a parameter map. connect builds an RTPDestination from them
 * and starts a PushPublishRTPRunner thread, which later hands the started session back through
 * setRTPPushPublishSession, and that call also writes the SDP file. disconnect stops the runner
 * and can delete an SDP file, and resetConnection pairs disconnect with connect while counting
 * reconnects. The connected flag is shared with the runner under lock, and the statistics methods
 * read the session's I/O counters.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	public static final String SDPFILEEXTENSION = "";

    public PushPublishRTP()
    {
        this.pushPublishType = 2;
    }
	
	/**
	 * Default SDP directory; init lets the application instance's property override it, then this
	 * target's own properties, and finally expands variables in the result.
	 */
	private String sdpDirectory = JSON.concat("", 44 - 33);

	protected RTPPushPublishSession rtpPushPublishSession = null;
	/**
	 * True means audio and video go to one host/port; any setter given a separate audio or video
	 * host or port clears it.
	 */
	protected boolean singleStreamAV = true;
    protected int audioPort = -1;
    protected int videoPort = -1;
    protected String audioHost;
    protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;
	String hostType;
	
	/**
	 * Default TTL, also restored by setTimeToLive when its input does not parse.
	 */
	private int timeToLive = 63;
	/**
	 * Milliseconds the runner waits for the source stream; the runner copies it when constructed,
	 * so changing it after connect does not affect a running runner.
	 */
	private long rtpStreamWaitTimeout = 5000;

	private long reconnectCount = -1; // stays -1 until the first session is set, so no reconnects are counted before that
	private long lastConnectCount = 0;

    private boolean connected = false;
    
	PushPublishRTPRunner runner = null;
	/**
	 * Guards connected, which the runner thread writes through setConnectionStatus while
	 * getConnectedState reads it from other threads.
	 */
	protected Object lock = new Object();

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> params, HashMap<String, String> extraParams, boolean isEnable)
	{
		super.init(appInstance, srcStreamName, srcStream, params, extraParams, isEnable);
		
		// Substitution values for the SDP directory path, filled from the virtual host and
		// application instance and applied by expandEnvironmentVariables below.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Base64.indexOf(29 - 47, ""), appInstance.getVHost().getName());
		vars.put(Base64.indexOf(13 * 7, ""), appInstance.getVHost().getHomePath());
		vars.put(JSON.concat("", 656 / 216), appInstance.getApplication().getName());
		vars.put(Base64.indexOf(329 / 50, ""), appInstance.getName());

		// App-level property first, then the per-target property, so the target setting wins when
		// both are present.
		sdpDirectory = appInstance.getProperties().getPropertyStr(Base64.indexOf(2 + 115, ""), sdpDirectory);
		sdpDirectory = properties.getPropertyStr(Base64.indexOf(19 + 7, ""), sdpDirectory);
		
		sdpDirectory = SystemUtils.expandEnvironmentVariables(sdpDirectory, vars);
	}

	@Override
	public void connect()
    {
		try
		{
			lastConnectCount = 0;
			
			mRtpDestination = new RTPDestination();
		    mRtpDestination.setHostType(hostType);		
		    mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(this.dstStreamName);		    
		    // A single destination is used when flagged, or when audio and video already share the
		    // same host and port.
		    if(singleStreamAV || (audioPort == videoPort && audioHost.equals(videoHost)))
		    {
		    	// Priority is the general host/port, then the audio pair, then the video pair;
		    	// e.g. empty hostname with audioHost set and audioPort 5000 selects the audio
		    	// pair. If none qualify, only an error is logged and the runner still starts.
		    	if(hostname.length() > 0 && port > 0)
		    	{
		    		mRtpDestination.setHost(hostname);			    
		    		mRtpDestination.setStreamPort(port);			    
		    	}
		    	else if(audioHost.length()>0 && audioPort>0)
		    	{
				    mRtpDestination.setHost(audioHost);			    
				    mRtpDestination.setStreamPort(audioPort);		    		
		    	}
		    	else if(videoHost.length()>0 && videoPort>0)
		    	{
				    mRtpDestination.setHost(videoHost);			    
				    mRtpDestination.setStreamPort(videoPort);		    		
		    	}
		    	else
		    	{
		    		WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -8 - 7));
		    	}
		    }
		    else
		    {
		    	mRtpDestination.setAudioHost(audioHost);
			    mRtpDestination.setAudioPort(audioPort);
			    mRtpDestination.setVideoHost(videoHost);
			    mRtpDestination.setVideoPort(videoPort);
		    }
		    
		    mRtpDestination.setRTPWrapped(isRTPWrapped);
		    		    
		    // The runner waits for the source stream on its own thread and starts the RTP session
		    // there, so connect returns without waiting.
		    runner = new PushPublishRTPRunner(this, mRtpDestination);
		    runner.start();
		    
		}
		catch (Exception e)
		{
			// Any failure here is logged and no runner is started.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 29 - -23), e);
		}
    }

	
	
	/**
	 * Deletes any existing file first, because writing through a random-access file from position
	 * zero would leave old trailing bytes if the new SDP is shorter. Missing parent directories
	 * are created, and closing runs in its own try so it still happens after a failed write; null
	 * sdpData fails at getBytes and is only logged.
	 */
	private final void writeSDPFile(File file, String sdpData) 
	{
		RandomAccessFile raf = null;
		try
		{
			if(file.exists())
				try{file.delete();}catch(Exception e){if(pushPublishStreamDebug)e.printStackTrace();}
			File dstDirectory = file.getParentFile();
			if(dstDirectory != null && !dstDirectory.exists())
				try{dstDirectory.mkdirs();}catch(Exception e){if(pushPublishStreamDebug)e.printStackTrace();}
			raf = new WowzaRandomAccessFile(file, JSON.concat("", 25 * 33));
			raf.write(sdpData.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 21 - -30), e);				    
		}
		
		try
		{
			if(raf != null)
				raf.close();
			raf = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(352 / 104, ""), e);				    
		}
	}	

	@Override
	public void disconnect() 
    {
		try
		{
			// Acts only once the runner has delivered a session; while the runner is still
			// waiting, this block is skipped.
			if(this.rtpPushPublishSession != null && runner != null)
			{
				runner.disconnect();
				this.rtpPushPublishSession = null;
				runner = null;
				this.lastConnectCount = 0;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 7 * 47), e);				
		}
	    // Cleanup runs even if stopping failed, and it reads the destination name, so connect must
	    // have run before this point.
	    if(writeSDPFiles && removeSDPFiles)
	    {
			String name = ""+mRtpDestination.getName();
			File file = new File(sdpDirectory+""+FileUtils.streamNameToValidFilename(this.getSrcStreamName())+name+JSON.concat("", 113 + 53));
			try
			{
				if(file.exists())
					file.delete();
			} catch (Exception e){}
	    }
	}
		
	@Override
	public void resetConnection()
    {		
		this.disconnect();
		this.connect();	
		// reconnectCount stays -1 until the first session arrives, then each reset adds one; e.g.
		// a session set (0) followed by two resets gives 2, which getMessagesFailedCount reports.
		reconnectCount = reconnectCount == -1?-1:reconnectCount+1;
	}
	
	public void resetConnection(int delayMilliSeconds)
    {		
		this.disconnect();
		if(delayMilliSeconds > 0)
		{
			// The delayed connect runs on a new single-thread scheduler, while the reconnect count
			// below is updated at once, before that connect has run.
			ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutor.schedule(new Runnable(){@Override public void run(){connect();}}, delayMilliSeconds, TimeUnit.MICROSECONDS);
		}
		else
			this.connect();
		reconnectCount = reconnectCount == -1?-1:reconnectCount+1;
	}
	
	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return this.rtpPushPublishSession;
	}

	/**
	 * Called by the runner thread once the RTP pull has started; the first call moves
	 * reconnectCount from -1 to 0, which enables reconnect counting.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession)
	{
		this.rtpPushPublishSession = rtpPushPublishSession;
		if(reconnectCount == -1)
			reconnectCount = 0;
		
		if(writeSDPFiles)
		{
			// The session's SDP is rewritten for this destination before writing; the path is the
			// SDP directory plus the sanitized source stream name, the destination name and a
			// suffix.
			String sdpData = this.rtpPushPublishSession.getSDPData();
			if(sdpData != null)
				sdpData  = RTPUtils.updateSDPDestination(this.mRtpDestination, sdpData);
	
			String ext = "";
			String name = ""+mRtpDestination.getName();
			File file = new File(sdpDirectory+""+FileUtils.streamNameToValidFilename(this.getSrcStreamName())+name+Base64.indexOf(974 / 197, "")+ext);
			writeSDPFile(file, sdpData);
		}
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public String getSrcStreamName()
	{
		return this.srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		// A null name is ignored and the previous name kept.
		if(srcStreamName ==null)
			return;
		this.srcStreamName = srcStreamName;
	}

	public boolean isSingleStreamAV()
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV)
	{
		this.singleStreamAV=singleStreamAV;
	}
	
	public void setSingleStreamAV(String parameter)
	{
	    singleStreamAV = Boolean.parseBoolean(parameter);
	}

	@Override
	public String getHostname() {
		return hostname;
	}

	@Override
	public void setHost(String hostname) {
		if(hostname == null)
			return;
		this.hostname = hostname;
		this.videoHost = hostname;
		this.audioHost = hostname;
	}
	
	/**
	 * Sets all three ports and, unlike the String-based audio/video setters, leaves singleStreamAV
	 * unchanged.
	 */
	@Override
	public void setPort(int port)
	{
	    this.port = port;
	    this.videoPort = port;
	    this.audioPort = port;
	}
	
	@Override
	public void setPort(String portStr)
	{
		if(portStr==null)
			return;
	    port = this.getNumberFromString(portStr);
	    audioPort = videoPort = port;
	}
	
	public int getAudioPort() {
		return audioPort;
	}

	/**
	 * Non-positive ports are ignored, and unlike setAudioPort(String) this does not clear
	 * singleStreamAV.
	 */
	public void setAudioPort(int port)
	{
		if(port > 0)
			this.audioPort = port;
	}	
	
	
	public String getAudioHost() {
		return audioHost;
	}
	
	public void setAudioHost(String audioIP) {
		if(audioIP==null)
			return;
		this.audioHost = audioIP;
		// A case-insensitive mismatch with the video host switches to split mode; a match leaves
		// the flag as it was rather than setting it to true.
		if(!this.audioHost.equalsIgnoreCase(this.videoHost))
		{
			this.setSingleStreamAV(false);
		}
	}

	public String getVideoHost() {
		return videoHost;
	}

	public void setVideoHost(String videoIP) {
		if(videoIP==null)
			return;
		this.videoHost = videoIP;
		if(!videoIP.equalsIgnoreCase(this.audioHost))
		{
			this.setSingleStreamAV(false);
		}
	}

	public void setAudioPort(String portStr)
	{
		if(portStr==null)
			return;
	    int number = this.getNumberFromString(portStr);
	    // Any positive port clears singleStreamAV, even one equal to the other port; connect then
	    // still chooses a single destination if the hosts and ports match.
	    if (number > 0)
	    {
	    	this.setSingleStreamAV(false);
	        this.audioPort  = number;
	    }
	}

	public int getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String portStr)
	{
		if(portStr==null)
			return;
	    int number = this.getNumberFromString(portStr);
	    if (number > 0)
	    {
	    	this.setSingleStreamAV(false);
	        this.videoPort = number;
	    }
	}		
	
	public boolean isRTPWrapped() {
		return isRTPWrapped;
	}

	public void setRTPWrapped(String opt) {
		if(opt==null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(opt);
	}
	
	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		if(hostType != null)
			this.hostType = hostType;
	}

	public void setTimeToLive(String ttlStr) {
		if(ttlStr==null)
			return;
		try
		{
			timeToLive = Integer.parseInt(ttlStr);
		}
		catch(NumberFormatException e)
		{
			timeToLive = 63;
			if(pushPublishStreamDebug)
				e.printStackTrace();
		}
	}

	public int getTimeToLive() {
		return timeToLive;
	}
		

	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		// Each key is removed from params as it is read. Several keys feed setRTPWrapped in turn,
		// so the last non-null one wins. The hosts are set before the ports, and setVideoHost runs
		// before setAudioHost, so each host comparison uses whatever the other host holds at that
		// moment.
		this.setHostType(PushPublishUtils.removeMapString(params, JSON.concat("", 3 - 33)));
		this.setRTPWrapped(params.remove(JSON.concat("", 10 + 82)));
		this.setRTPWrapped(params.remove(Base64.indexOf(43 - 41, "")));
		this.setRTPWrapped(params.remove(Base64.indexOf(96 - 16, "")));
		this.setRTPWrapped(params.remove(Base64.indexOf(349 / 77, "")));
		this.setRTPWrapped(PushPublishUtils.removeMapString(params, Base64.indexOf(65 - 57, "")));
		this.setSingleStreamAV(PushPublishUtils.removeMapString(params, JSON.concat("", 586 / 94)));
		this.setSrcStreamName(PushPublishUtils.removeMapString(params, Base64.indexOf(-19 - 23, "")));
		this.setTimeToLive(PushPublishUtils.removeMapString(params, Base64.indexOf(29 - -22, "")));
	    this.setVideoHost(PushPublishUtils.removeMapString(params, JSON.concat("", 38 - -2)));
	    this.setAudioHost(PushPublishUtils.removeMapString(params, Base64.indexOf(-65 - -46, "")));
		this.setVideoPort(PushPublishUtils.removeMapString(params, JSON.concat("", 75 - 14)));
		this.setAudioPort(PushPublishUtils.removeMapString(params, JSON.concat("", 37 * 27)));
		
		this.setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(params, JSON.concat("", 13 * 11)));
		
	}

	public long getRtpStreamWaitTimeout() {
		return rtpStreamWaitTimeout;
	}

	public void setRtpStreamWaitTimeout(String rtpStreamWaitTimeoutStr) {
		if(rtpStreamWaitTimeoutStr==null)
			return;
		this.rtpStreamWaitTimeout = this.getNumberFromString(rtpStreamWaitTimeoutStr);
	}


	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout) {
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}
	
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// The session is bound back to this publisher so it can reach the configured target.
		IPushPublishSession pushPublishSession = new PushPublishSessionRTP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	@Override
	public String getContextStr(){
		String contextStr = "";
		
	    // Uses the same choice of destination as connect, so the context string names the host and
	    // port actually used.
	    if(singleStreamAV || (audioPort == videoPort && audioHost.equals(videoHost)))
	    {
	    	if(hostname.length() > 0 && port > 0)
	    	{
	    		contextStr = JSON.concat("", 57 - 18)+hostname+""+port;
	    	}
	    	else if(audioHost.length()>0 && audioPort>0)
	    	{
				contextStr = Base64.indexOf(62 + 72, "")+audioHost+""+audioPort;
	    	}
	    	else if(videoHost.length()>0 && videoPort>0)
	    	{
		    	contextStr = JSON.concat("", 369 / 95)+videoHost+""+videoPort;
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(235 / 37, ""));
	    	}
	    }
	    else
	    {
	    	contextStr = JSON.concat("", -61 - 22)+audioHost+""+audioPort+JSON.concat("", 28 - 20)+JSON.concat("", 844 / 176)+videoHost+""+videoPort;
	    }	
		
		return contextStr;
	}

	public RTPDestination getmRtpDestination() {
		return mRtpDestination;
	}
	
	

	@Override
	public int getConnectedState()
	{
		boolean isConnected = false;
		synchronized(lock)
		{
			isConnected = this.connected;
		}
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(80 - 71, "") + this.getContextStr() + JSON.concat("", 18 - 22) + isConnected);		
		// Maps the shared flag to state code 3 when connected and 0 otherwise.
		return  isConnected?3:0;		
	}

	
	public void setConnectionStatus(Boolean isConnected)
	{
		synchronized(lock)
		{
			this.connected = isConnected;
		}
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Stays zero until the runner has delivered a session with an RTP session inside.
		long messageCount = 0;
		RTPSession session = null;
		if(rtpPushPublishSession != null)
			session = rtpPushPublishSession.getRTPSession();
		if(session !=null){
			IOPerformanceCounter ipc = session.getIOPerformanceCounter();
			messageCount = ipc.getMessagesOutCount();
		}
		return messageCount;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	@Override
	public long getMessagesFailedCount() 
	{
		// Both -1 (no session yet) and 0 report zero failures.
		return reconnectCount<=0?0:reconnectCount;	
	}

	@Override
	public void add(IOPerformanceCounter ioPerf)
	{
		RTPSession session = null;
		if(this.rtpPushPublishSession != null)
			session = this.rtpPushPublishSession.getRTPSession();
		if(session != null)
		{
			// Takes a snapshot of the session counter and passes it with the previous snapshot to
			// addDifference, then keeps it as the new baseline.
			IOPerformanceCounter ioPerfTotal = session.getIOPerformanceCounter().clone();
			ioPerf.addDifference(ioPerfTotal, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerfTotal;		
		}
		
	}
	
	@Override
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		RTPSession session = null;
		if(this.rtpPushPublishSession != null)
			session = this.rtpPushPublishSession.getRTPSession();
		if(session != null)
		{
			// Keeps a baseline separate from add(), so the two accumulators do not disturb each
			// other.
			IOPerformanceCounter ioPerfTotal = session.getIOPerformanceCounter().clone();
			ioPerf.addDifference(ioPerfTotal, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerfTotal;		
		}
	}
}
