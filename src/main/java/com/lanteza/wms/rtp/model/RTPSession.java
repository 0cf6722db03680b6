/*
 * Holds the state of one RTSP/RTP client session: its streams, the application instance it belongs
 * to, authentication handlers, request metadata, redirect settings and per-session packetizer
 * overrides. Streams go into a map keyed by stream id and into a list in insertion order, and the
 * stream added last serves as the session's current stream for I/O accounting, logging and port
 * checks. setAppInstance registers the session with the application and arms shutdown, which then
 * runs its teardown once, guarded by lock. RTSP method callbacks are passed to registered
 * IRTSPActionNotify listeners over a copied list, and updateLoggingValues and clearLoggingValues
 * publish and remove global log values that describe the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only appInstanceShutdown (through lock) and actionListeners (through their own monitor) are
 * synchronized here; every other field is read and written without locking.
 */
public class RTPSession
{
	/**
	 * These codes are the values kept in lastAuthenticateMethod, which starts at
	 * AUTHMETHOD_UNKNOWN until a caller sets it.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * The streams map and streamsOrder are kept in step by addRTSPStream and removeRTSPStream; the
	 * map gives lookup by id and the list gives the most recently added stream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = JSON.concat("", -60 - -58);
	protected String cookieStr = null;
	protected String ip = JSON.concat("", 12 - -16);

	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * A non-null value means shutdown has not yet run for the current application instance;
	 * shutdown clears it under lock, and setAppInstance sets it again.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Created bound to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null once teardown has run.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * These hold the counter snapshots last taken by addIOPerformance and addIOPerformance2, one
	 * each, so the two callers keep separate baselines.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * The connection type is set to 1 in the constructor, and this holder is what
	 * disconnectSession passes to the application's connection counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both range values start at -1 and stay there until the setters store a requested play range.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;
	
	/**
	 * These override maps are created on the first put for their kind and stay null until then;
	 * the get methods fall back to the RTPContext when a map is null or has no entry.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(url) is called without a code; redirectSession(url, code) or
	 * setRedirectSessionCode replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.indexOf(57*51,"");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the check-and-clear of appInstanceShutdown, so that two threads calling shutdown
	 * cannot both run the teardown.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;
	
	protected IRTPEncryptionProvider encryptionProvider = null;
	
	/**
	 * Records the creation time in milliseconds and sets the connection holder's type to 1 before
	 * any other use.
	 */
	public RTPSession(String sessionId)
	{
		super();
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back-reference before storing it. If the id is already present, the map
	 * entry is replaced, while the list keeps both stream objects.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(),stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Only a stream found in the map is removed from the order list, so an unknown id returns null
	 * and changes nothing.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if(stream!=null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the stream added most recently, or null when the session has none.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream requestedStream = null; 
		if(streamsOrder.size()>0)
			requestedStream = streamsOrder.get(streamsOrder.size()-1);
		
		return requestedStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Passes the touch on to every registered stream; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
			stream.touch();
	}
	
	/**
	 * Runs the full teardown with a new RTPRequestStatus for callers that have none.
	 */
	public void shutdown()
	{
		RTPRequestStatus status = new RTPRequestStatus();
		shutdown(status);
	}
	
	/**
	 * The test-and-clear of appInstanceShutdown under lock makes repeated or concurrent calls tear
	 * down at most once per setAppInstance; later calls find it null and return with no effect.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean isShutDown=false;
		synchronized(lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				isShutDown = true;
			}
		}
		
		if(isShutDown)
		{
			// The connection counter is told about the disconnect only when the session was marked
			// connected and has an application instance; the returned key is then checked.
			if(isConnected() && appInstance!=null)
			{
				byte[] key = disconnectSession(appInstance);
				if(key!=null)
					verifyConnectionKey(key);
			}
			setConnected(false);
			
			appInstance.removeRTPSession(this);
			
			// Each stream is shut down inside its own try, so an exception from one stream is
			// logged and the remaining streams are still shut down before the collections are
			// cleared.
			for(RTPStream stream : streams.values())
			{
				try {stream.shutdown(status);}
				catch(Exception e) {WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(32 - -14, ""), e);}
			}
			
			streams.clear();
			streamsOrder.clear();
			
			// Unhooks the write listener and then drops it, so a later call of this method cannot
			// unhook it twice.
			if(rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
    /**
     * Builds a key by copying ModuleConnect.lc and XOR-ing byte j with sinfoBytes[(j+11) %
     * sinfoBytes.length]; with a 4-byte sinfo array, j=0 uses index 3 and j=1 uses index 0. The
     * disconnect on the connection counter runs while the vhost application write lock is held,
     * which the finally block releases even when the counter throws. An exception is logged, and
     * the key is returned either way.
     */
    private final byte[] disconnectSession(IApplicationInstance appInstance)
    {
        byte key[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        
        // unmask the connection key with the server info bytes
        byte sinfoBytes[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(27*5, ""))).toByteArray();
        for (int j = 0; j < key.length; j++)
        	key[j] ^= sinfoBytes[(j+11)%sinfoBytes.length];
    	
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
        try {
            appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
        }
        catch(Exception e) {WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.concat("", 101+45), e);}
        finally {lock.writeLock().unlock();}

		return key;
    }
    
    /**
     * Recomputes the expected bytes from ModuleConnect.lc, XOR-ing each with sinfoBytes0 at offset
     * 11 and sinfoBytes1 at offset 8, both taken modulo their lengths (with a 5-byte sinfoBytes1,
     * i=0 reads index 3). The first byte that differs from the given key is logged together with
     * the expected byte, and the whole process ends through System.exit(1). The key must be at
     * least ModuleConnect.lc.length long, which holds for keys from disconnectSession.
     */
    private final void verifyConnectionKey(byte[] key)
    {
        byte expectedKeyBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, expectedKeyBytes, 0, ModuleConnect.lc.length);
        
        BigInteger sinfo0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(94-63, ""));
        BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(3*61, ""));
        byte sinfoBytes0[] = sinfo0.toByteArray();
        byte sinfoBytes1[] = sinfo1.toByteArray();
        for(int i=0; i<ModuleConnect.lc.length; i++)
        {
        	expectedKeyBytes[i] ^= sinfoBytes0[(i+11)%sinfoBytes0.length];
        	expectedKeyBytes[i] ^= sinfoBytes1[(i+8)%sinfoBytes1.length];
        	if(key[i] != expectedKeyBytes[i])
        	{
	            WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1059/212)+key[i]+""+expectedKeyBytes[i]);
	            System.exit(1);
        	}
        }
    }


	/**
	 * Checks only the current (last added) stream: it returns false at the first track whose RTP
	 * port reports not connected, and true when every track is connected or the stream has no
	 * tracks.
	 */
	public boolean allPortsConnected()
	{
		boolean ret = true;
		RTPStream stream = getRTSPStream();
		Iterator<String> trackNames = stream.getTrackNames().iterator();
		while(trackNames.hasNext())
		{
			String trackName = trackNames.next();
			RTPTrack track = stream.getTrack(trackName);
			if(track.getRTPPort().isConnected() == false)
			{
				ret = false;
				break;
			}
		}
		return ret;
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance before storing it, then arms shutdown under
	 * lock. Passing null stores null in both fields, so a later shutdown does nothing; a non-null
	 * instance also supplies the idle frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance!=null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		if(appInstance!=null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}	
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Uses the non-short-circuit OR on two booleans, which gives the same result as ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Works only when the current stream has an underlying stream. It clones the session counter,
	 * passes the clone and the previous snapshot to ioPerf.addDifference, then keeps the clone as
	 * the baseline, so each call is measured against the snapshot from the previous call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		RTPStream stream = getRTSPStream();
		if(stream == null)
			return;
		
		if(stream.getStream()==null)
			return;
		
		IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();

		ioPerf.addDifference(currentIOPerformance, totalIOPerformanceLast);
		totalIOPerformanceLast = currentIOPerformance;
	}
	
	/**
	 * Same steps as addIOPerformance but with its own baseline, so a caller of one method does not
	 * move the baseline the other one compares against.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		RTPStream stream = getRTSPStream();
		if(stream == null)
			return;
		
		if(stream.getStream()==null)
			return;
		
		IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();

		ioPerf.addDifference(currentIOPerformance, totalIOPerformance2Last);
		totalIOPerformance2Last = currentIOPerformance;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's values as global log values. getSessionId must parse as an int, or
	 * Integer.parseInt throws NumberFormatException. appInstance and the vhost must already be
	 * set, because their names are read directly.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(86+29, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 47*3), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 2+42), "");

		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 61*23), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 58+113), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -22-(-59)), getVHost().getName());

		String srcUri = getUri();
		String queryStr = getQueryStr();
		// The query string is appended to the logged URI only when it is non-empty; null and ""
		// leave srcUri unchanged.
		if(queryStr!=null && queryStr.length()>0)
			srcUri+= ""+queryStr;
		
		String srcRef = getReferrer();
		// A missing referrer is logged as an empty string instead of null.
		if(srcRef == null)
			srcRef = "";
		srcRef = srcRef.replace("", JSON.concat("", 43*39));
		
		String uriPrefix = "";
		// A server ip and port prefix is built only when srcUri is non-null and its lower-cased
		// form does not contain the looked-up substring; otherwise uriPrefix stays empty.
		if(srcUri!=null && srcUri.toLowerCase().indexOf(JSON.concat("", 24+97))<0)
		{
			uriPrefix = Base64.indexOf(81+77, "")+serverIp+""+serverPort;
			if(!srcUri.startsWith(""))
				uriPrefix = ""+uriPrefix;
		}

		// The stream name comes from the current stream; when there is none, the matching global
		// value is removed so that a value from an earlier session does not remain.
		String streamNameLogging = null;
		RTPStream stream = getRTSPStream();
		if(stream!=null)
		{
			streamNameLogging = stream.getStreamNameLogging();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-5-(-43), ""), uriPrefix+srcUri);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 31*17), uriPrefix+this.uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 51*39), uriPrefix+srcUri);
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 23*21), uriPrefix+this.uri);
		if(streamNameLogging!=null)
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 25*5), streamNameLogging);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-20-(59), ""));
		
		// Because these values are global, a null query string removes the three entries instead
		// of leaving values from an earlier call.
		if(queryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(58-10, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 6-1), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-7-(-28), ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(636/149, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(627/206, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(29*7, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", -36-47), srcRef);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(21-16, ""), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(14-6, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(13+114, ""), serverPort);

		// Byte counts come from the session counter only when a current stream exists; otherwise
		// both are logged as 0.
		long bytesIn = 0;
		long bytesOut = 0;
		if(stream!=null)
		{

			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-23-19, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 13*27), new Long(bytesIn));
        // The elapsed time is divided by 1000.0, so a reading of 2500 is logged as 2.5.
        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(562/99, ""), new Double(elapsedTime.getTime()/1000.0));
        
        // Media reader details (path, extension, length, duration divided by 1000.0 and the
        // stream's last VOD timecode) are logged only when the current stream has a reader.
        if(stream!=null)
        {
        	IMediaReader reader = stream.getMediaReader();
        	if(reader!=null)
        	{
                WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 256/44), reader.getPath());
                WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 21+109), reader.getMediaExtension());
                WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 2-(-7)), new Long(reader.getLength()));
                WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(217/45, ""), new Double(reader.getDuration()/1000.0));
                WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(41*43, ""), new Long(stream.getVODLastTimeTC()));
        	}
        }
	}
	
	/**
	 * Removes a fixed set of global log values, so that values set for this session do not carry
	 * over into log lines from other work on the same logger.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 25*63));
        WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 694/180));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(49*55, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(463/69, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 32-5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 19*19));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(43+70, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 31*21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-48-37, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 751/164));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(70-3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(57*61, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 1187/179));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(50-49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(37+57, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 451/84));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 57-16));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 39-53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -51-29));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(11-(-22), ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1659/238, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", -55-23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 3*15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 106-11));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 111/31));
	}
	
	/**
	 * Listener registration synchronizes on the list itself, the same monitor that
	 * copyActionListeners uses.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns a copy taken under the list's monitor, or null (not an empty list) when nothing is
	 * registered. Callers therefore check for null, and listeners may add or remove listeners
	 * during a callback without changing the list being iterated.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> list = null;

		synchronized(actionListeners)
		{
			if(actionListeners.size()>0)
			{
				list = new ArrayList<IRTSPActionNotify>();
				list.addAll(actionListeners);
			}
		}
		
		return list;
	}
	
	/**
	 * Listeners are called in registration order on the calling thread; an exception from one
	 * listener propagates and the listeners after it are skipped. The other on* methods below
	 * follow the same pattern.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onDescribe(this, request, responses);
			}
		
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onAnnounce(this, request, responses);
			}
	}
	
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onGetParameter(this, request, responses);
			}
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onSetParameter(this, request, responses);
			}
	}
	
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onOptions(this, request, responses);
			}
	}
	
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onPause(this, request, responses);
			}
	}
	
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onPlay(this, request, responses);
			}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onRecord(this, request, responses);
			}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onRedirect(this, request, responses);
			}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onSetup(this, request, responses);
			}
	}

	/**
	 * A listener that removes itself during onTeardown still receives this call, because iteration
	 * runs over the copy taken before the loop.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if(list!=null)
			for(IRTSPActionNotify listener : list)
			{
				listener.onTeardown(this, request, responses);
			}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String tunnelSessionId)
	{
		this.rtspTunnelingSessionId = tunnelSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double playRangeStart)
	{
		this.rtspPlayRangeStart = playRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double playRangeStop)
	{
		this.rtspPlayRangeStop = playRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * The session's own audio override for packetizerId is used first; for example, with no entry
	 * for id 97, or with no override map at all, the item comes from
	 * rtpContext.getAudioPacketizerItem. The first null check always passes because item starts as
	 * null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = (audioPacketizers != null) ? audioPacketizers.get(new Integer(packetizerId)) : null;
		if(item == null)
			item = rtpContext.getAudioPacketizerItem(appInstance, packetizerId);
		return item;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = (videoPacketizers != null) ? videoPacketizers.get(new Integer(packetizerId)) : null;
		if(item == null)
			item = rtpContext.getVideoPacketizerItem(appInstance, packetizerId);
		return item;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int packetizerId)
	{
		RTPPacketizerItem item = null;
		
		if(item == null)
			item = (streamPacketizers != null) ? streamPacketizers.get(new Integer(packetizerId)) : null;
		if(item == null)
			item = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
		return item;
	}
	
	/**
	 * Creates the map on first use and replaces any earlier entry for the same id; the first
	 * RTPPacketizerItem argument is 8 here, 9 for video and 0 for stream items.
	 */
	public void putAudioPacketizerItem(int packetizerId, String packetizerClass)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(8, packetizerId, packetizerClass));
	}
	
	public void putVideoPacketizerItem(int packetizerId, String packetizerClass)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(9, packetizerId, packetizerClass));
	}
	
	public void putStreamPacketizerItem(int packetizerId, String packetizerClass)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();

		streamPacketizers.put(new Integer(packetizerId), new RTPPacketizerItem(0, packetizerId, packetizerClass));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * Both running-time getters read from elapsedTime, which is created with the session and is
	 * never replaced in this class.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and keeps the current code, which is 302 unless changed
	 * earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Does nothing without a MINA session. Otherwise it increments the BOTH_IDLE count and fires
	 * sessionIdle through the session's filter chain, so filters and the handler receive an idle
	 * event just as when MINA detects idleness itself.
	 */
	public void doIdle()
	{
		if(ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

	public IRTPEncryptionProvider getEncryptionProvider()
	{
		return encryptionProvider;
	}

	public void setEncryptionProvider(IRTPEncryptionProvider encryptionProvider)
	{
		this.encryptionProvider = encryptionProvider;
	}
}
