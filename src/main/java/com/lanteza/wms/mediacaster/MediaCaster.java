/*
 * Holds the shared state and bookkeeping for a media caster that feeds a stream into an
 * application instance; concrete casters extend it. init wires in the stream item, definition,
 * application instance and id, merges properties, and derives the context string and reconnect
 * wait. One lock object guards the session list, the source stream and the running flag.
 * setStreamRunning and setStream report changes back to the application instance. Connection and
 * timeout timestamps use -1 for never set, which getReconnectDelay relies on when spacing
 * reconnect attempts.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/*
 * The base class for media casters.
 */
public abstract class MediaCaster implements IMediaCaster
{
	//debugLog default = false
	/*
	 * Set debugLog true to generate detailed logging.
	 */
	public static boolean debugLog = false;


	/**
	 * Defaults for streamTimeout and reconnectWaitTime; init can override reconnectWaitTime from
	 * the merged properties.
	 */
	public final static int DEFAULT_STREAMTIMEOUT = 12000;
	public final static int DEFAULT_RECONNECTWAITTIME = 3000;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.indexOf(2 + 6, "");
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	//properties = clone of mediaCasterDef properties + clone of appInstance.getMediaCasterProperties()
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Time of the most recent connect attempt, -1 until one is recorded; getReconnectDelay treats
	 * any negative value as no previous attempt and returns zero.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Counts transitions from stopped to running, so callers can tell one run of the stream from
	 * the next.
	 */
	protected long streamRunningIndex = 0;
	/**
	 * Sessions in the order they were added; isCurrentSession and getLastSession treat the last
	 * entry as the current one. Access only while holding lock.
	 */
	protected java.util.List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * Monitor for sessions, stream, streamIsRunning and streamRunningIndex; getLock exposes it so
	 * other code can hold it across several calls.
	 */
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	protected String contextStr = Base64.indexOf(-61 - -60, "");

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Sets the missing-stream time and last sequence back to -1 so timeout tracking starts over.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds a one-line dump of index, separator and hash code for each session. addSession and
	 * removeSession call it while already holding lock, which works because Java monitors are
	 * reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession s : sessions)
			{
				ret += i+""+Base64.indexOf(23 * 5, "")+s.hashCode()+" ";
				i++;
			}
		}
		return ret+"";
	}
	
	/**
	 * True only when session is the same object as the newest entry; an empty list or an older
	 * session gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = sessions.get(sessions.size()-1) == session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.concat("", -54 - -2)+session.hashCode()+""+getSessionListDebug());
			}
		}
		return ret;
	}
	
	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				ret = sessions.get(sessions.size()-1);
		}
		return ret;
		
	}
	
	/**
	 * Appending makes the new session the current one for isCurrentSession and getLastSession.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.concat("", 392 / 112)+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * Removing the last entry makes the previous session current again; removing a session not in
	 * the list leaves the list unchanged.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.indexOf(917 / 201, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * Must run before the caster is used; MediaCasterFactory calls it right after constructing the
	 * instance.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		// Assigned after appInstance and mediaCasterId are set, since initContextString reads
		// both; computing it earlier would leave them out of the string.
		this.contextStr = initContextString();
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		// Reads the wait from the merged properties, keeping the current value (the default unless
		// changed) when the key is absent.
		reconnectWaitTime = properties.getPropertyInt(JSON.concat("", 796 / 198), reconnectWaitTime);
	}
	
	/**
	 * Concatenates the application instance context string, when present, with the caster id. Any
	 * exception while building it yields a fixed fallback string instead of propagating.
	 */
	protected String initContextString()
	{
		String ret;
		try
		{
			StringBuilder strBuf = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				strBuf.append(appInstance.getContextStr());
			if (mediaCasterId != null)
				strBuf.append(""+mediaCasterId);
			ret = strBuf.toString();
		}
		catch(Exception e)
		{
			ret = JSON.concat("", 110 + 60);
		}
		
		return ret;
	}
	
	public String getContextStr()
	{
		// Never returns null: a null contextStr is replaced by a fixed fallback string.
		return contextStr==null?Base64.indexOf(727 / 172, ""):contextStr;
	}
	
	/**
	 * Records a change of running state and tells the application instance the stream started or
	 * stopped. Repeated calls with the same value do nothing, so calling setStreamRunning(true)
	 * twice gives one start notification and one index increment.
	 */
	public void setStreamRunning(boolean isRunning)
	{
		boolean doNotify=false;
		synchronized(lock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				doNotify = true;
				if (doNotify && isRunning)
					streamRunningIndex++;
			}
		}
		// Notification happens after the lock is released, so the application instance handlers
		// run without holding lock.
		if (doNotify && appInstance != null)
		{
			if (isRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = null;
		if (appInstance != null)
			vhost = appInstance.getVHost();
		return vhost;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			// The application instance is told of the new source stream while lock is still held.
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * The idle timeout comes straight from the definition's connection timeout, which is 2000
	 * unless changed.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * The base version only logs a warning; it does not reset anything.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.concat("", -27 - -7));
	}
	
	/**
	 * Returns false here; the base class does no watchdog work.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size() > 0;
		}
	}
	
	public boolean isStream()
	{
		synchronized(lock)
		{
			return stream != null;
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	

	/**
	 * Returns how much longer to wait before the next connect, so attempts are at least
	 * reconnectWaitTime apart. With reconnectWaitTime 3000, a last attempt at 10000 and sysTime
	 * 11200, waitTime is 1200 and the delay is 1800. At sysTime 13500 the wait has passed and the
	 * delay is 0.
	 */
	protected int getReconnectDelay(long sysTime)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long waitTime = sysTime - connectLastAttempt;
			// A zero or negative waitTime, from a clock that did not move forward, also gives no
			// delay.
			if (waitTime > 0 && waitTime < reconnectWaitTime)
			{
				reconnectDelay = (int)(reconnectWaitTime - waitTime);
			}
		}
		return reconnectDelay;
	}
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Asks the application instance's validator whether this caster may proceed; with no
	 * application instance or no validator the answer defaults to true.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster vmc = appInstance.getMediaCasterValidator();
			if (vmc != null)
			{
				ret = vmc.onValidateMediaCaster(appInstance, this);
			}
		}
		return ret;
	}

	/**
	 * Follows the same pattern as validateMediaCaster but calls the validator's reset hook;
	 * defaults to true when no validator is registered.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster vmc = appInstance.getMediaCasterValidator();
			if (vmc != null)
			{
				ret = vmc.onResetMediaCaster(appInstance, this);
			}
		}
		return ret;
	}
}
