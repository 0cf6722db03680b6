/*
 * Shared state and lifecycle for a stream index: the session, the stream name and extension, the
 * play window (start, duration, seek), the caption request and the transcode group. The
 * argument-taking init stores these values. The no-argument init then resolves the chunk duration
 * target from configuration, once per instance. Most other members are plain accessors, so
 * subclasses can read and update the play window and the caption request after setup.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs a sequence number with a name. Both are fixed at construction.
	 */
	class ABSTCacheItem
	{
		int sequence = 0;
		String name = null;
		
		public ABSTCacheItem(int s,String n)
		{
			sequence = s;
			name = n;
		}
	}
	
	/**
	 * Chunk duration used when none of the configuration keys read in init() are present.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;

	/**
	 * True until init() has loaded configuration. Clearing it makes later init() calls do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;

	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
	/**
	 * Default limit of 66560, exposed through getMaxSMILFileSize and setMaxSMILFileSize.
	 */
	protected long maxFileSize = 66560L;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * Must run before the no-argument init() and adjustStreamName, which both read appContext and
	 * appInstance. appContext must be non-null because its app instance is fetched here.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Resolves the play alias through the application instance, so appInstance must be an
	 * ApplicationInstance. Keeps only the first part returned when the extension is decoded.
	 * Returns null when alias resolution yields null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String primaryTag = "";
		String tagSep = JSON.concat("", 117 - 106);
		// The session is passed so that alias resolution can take the current HTTP session into
		// account.
		String tstreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(tstreamName != null)
		{
			tstreamName = ModuleUtils.decodeStreamExtension(tstreamName, tagSep)[0];

			boolean hasPrimTag = tstreamName.indexOf(Base64.indexOf(-28 - 52, "")) >= 0;
			int pidx = tstreamName.indexOf("");
			if(!hasPrimTag && pidx >= 0)
			{
				primaryTag = tstreamName.substring(pidx + 1);
				tstreamName = tstreamName.substring(0,pidx);
			}
		}
		
		return tstreamName;
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Reads four keys in a fixed order, alternating between the streamer context properties and
	 * the application's HTTP streamer properties. Each lookup uses the previous result as its
	 * default, so the last key that is present wins. For example, if only the first key is set to
	 * 5000, the result is 5000. If the fourth key is also set to 8000, the result is 8000. If none
	 * are set, it stays 10000.
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties props = appContext.getProperties();
			
			WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = props.getPropertyInt(Base64.indexOf(21 - 55, ""),chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(JSON.concat("", 124 - 118),chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(JSON.concat("", 55 - -15),chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(JSON.concat("", -58 - -37),chunkDurationTarget);
			
			init = false;
		}
		
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long size)
	{
		maxFileSize = size;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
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
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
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
	public boolean isReloadMediaList()
	{
		// Returns the flag, which no code in this class sets, so it reads false unless a subclass
		// changes it.
		return reloadMediaList;
	}
	
}
