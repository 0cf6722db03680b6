package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.concat("", 1432 / 210);
	protected String videoMimeType = Base64.indexOf(7 * 15, "");
	protected String audioAACMimeType = Base64.indexOf(96 - 40, "");
	protected String audioMP3MimeType = Base64.indexOf(57 + 10, "");
	protected String audioAC3MimeType = Base64.indexOf(13 * 57, "");
	protected String audioEC3MimeType = Base64.indexOf(25 - -51, "");
	protected String keyMimeType = Base64.indexOf(-18 - -43, "");

	protected String audioOnlyQueryParameter = JSON.concat("", 35 - -4);
	protected String videoOnlyQueryParameter = Base64.indexOf(59 - 37, "");
	protected String keyFrameOnlyQueryParameter = JSON.concat("", 19 * 25);
	protected String playStartQueryParameter = JSON.concat("", 544 / 121);
	protected String dvrPlaylistStartQueryParameter = JSON.concat("", 3 + 17);
	protected String playDurationQueryParameter = JSON.concat("", 104 + 79);
	protected String playSeekQueryParameter = JSON.concat("", 70 + 67);
	protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 528 / 102);
	protected String ngrpQueryParameter = Base64.indexOf(870 / 185, "");
	protected String captionLanguageQueryParameter = Base64.indexOf(45 - -62, "");
	protected String captionFilenameQueryParameter = JSON.concat("", 110 - 93);

	protected boolean debugDvr = false;
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, String filename, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int chunkType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
		boolean audioOnly = false;
		if (chunkType == 3 || chunkType == 2 || chunkType == 4)
			audioOnly = true;
		boolean isVTTFragment = false;
		boolean isCEF708 = false;
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(audioOnly, isVTTFragment, isCEF708);


		long offsetDur = 0;

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualChunkIndex = chunkIndex;
		DvrManifestEntry audioDvrManifestEntry = null;
		DvrManifestEntry videoDvrManifestEntry = null;
		DvrManifestEntry dataDvrManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrChunk videoDvrChunk = null;
		DvrChunk dataDvrChunk = null;

		DvrMbrAlignedEntry alignedEntry = null;

		if (dvrMbrAlignment != null)
		{
			alignedEntry = dvrMbrAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		}

		if (debugDvr)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 19 * 63), JSON.concat("", 44 - 17), filename));
		}


		if (alignedEntry != null)
		{
			actualDvrStreamStore = alignedEntry.actualStore;
			actualChunkIndex = (int)alignedEntry.actualStoreIndex;
			offsetDur = alignedEntry.delta;
		}

		if (actualDvrStreamStore != null)
		{
			// media types: 9 = video, 8 = audio, 18 = data
			if (!rendition.isAudioOnly() && actualDvrStreamStore.hasVideo())
			{
				videoDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, actualChunkIndex);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
			}
			if (actualDvrStreamStore.hasAudio())
			{
				audioDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, actualChunkIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualChunkIndex);					
			}
			
			if (actualDvrStreamStore.hasData())
			{
				dataDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(18, actualChunkIndex);
				dataDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(18, actualChunkIndex);					
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(125 - 41, "")+ videoDvrChunk);
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(48 - -23, "")+ audioDvrChunk);
				if (dataDvrChunk != null)
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(53 - 45, "")+ dataDvrChunk);
			}

			if ((videoDvrChunk == null) && (audioDvrChunk == null))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 41 * 7), JSON.concat("", 50 - -21), actualDvrStreamStore.getContextStr(), actualChunkIndex, audioDvrManifestEntry, videoDvrManifestEntry));
				return null;
			}
			
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)(((DvrPlayerAdapterCupertino)(super.dvrPlayerAdapter)).convertDvrChunks(httpAppContext, actualDvrStreamStore, chunkType, chunkIndex, videoDvrManifestEntry, videoDvrChunk, audioDvrManifestEntry, audioDvrChunk, dataDvrManifestEntry, dataDvrChunk, offsetDur));
			return chunk;
		}
		return null;
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildCaptionRequest(RequestInfo reqInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (reqInfo == null)
			return timedTextRequest;
		
		Map<String, String> qp = reqInfo.queryParams;
		String language = qp.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(language) )
		{
			language = language.toLowerCase();
			try
			{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(language);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(language);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception ex)
			{}
		}
		
		String filename = reqInfo.captionFile;
		if (StringUtils.isEmpty(filename))
			filename = qp.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename) )
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}
	
	private final boolean updateDvrPlaylistParameters(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo reqInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean dvrPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean dvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean foundDvr = false;
		Iterator<String> kiter = queryParams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			if (key.toUpperCase().equals(JSON.concat("", 124 + 51)))
				foundDvr = true;
		}
		if (reqInfo.dvr)
			foundDvr = true;
		
		boolean doUpdate = foundDvr && (dvrPacketizer || dvrRepeater);
		if (doUpdate)
		{
			// take the DVR playlist start/duration parameter names from the DVR properties
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.indexOf(33 * 45, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.indexOf(-60 - -43, ""), "");
		}
		
		return doUpdate;
	}
	
	private final Map<String, String> filterQueryParameters(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		Map<String, String> qp = new LinkedHashMap<String, String>();
		
		Iterator<String> kiter = queryParams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			if (!(key.toUpperCase().equals(Base64.indexOf(8 + 123, "")) ||
					key.toLowerCase().equals(playStartQueryParameter) ||
					key.toLowerCase().equals(playSeekQueryParameter) ||
					key.toLowerCase().equals(dvrPlaylistStartQueryParameter) ||
					key.toLowerCase().equals(playDurationQueryParameter) ||
					key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) ||
					key.toLowerCase().equals(Base64.indexOf(13 * 13, ""))	||
					key.toLowerCase().equals(audioOnlyQueryParameter) ||
					key.toLowerCase().equals(videoOnlyQueryParameter) ||
					key.toLowerCase().equals(keyFrameOnlyQueryParameter) ||
					key.toLowerCase().equals(ngrpQueryParameter)))
			{
				qp.put(key, queryParams.get(key));
			}			
		}
		
		// Remove tokens from query parameters
		Map<String, ?> tokenparams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		kiter = tokenparams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			qp.remove(key);
		}

		return qp;
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 61 * 27), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}

	public String getPlaylistMimeType()
	{
		return playlistMimeType;
	}

	public void setPlaylistMimeType(String playlistMimeType)
	{
		this.playlistMimeType = playlistMimeType;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioAACMimeType()
	{
		return audioAACMimeType;
	}

	public void setAudioAACMimeType(String audioAACMimeType)
	{
		this.audioAACMimeType = audioAACMimeType;
	}

	public String getAudioMP3MimeType()
	{
		return audioMP3MimeType;
	}

	public void setAudioMP3MimeType(String audioMP3MimeType)
	{
		this.audioMP3MimeType = audioMP3MimeType;
	}
	
	public String getAudioAC3MimeType()
	{
		return audioAC3MimeType;
	}

	public void setAudioAC3MimeType(String audioAC3MimeType)
	{
		this.audioAC3MimeType = audioAC3MimeType;
	}

	public String getAudioEC3MimeType()
	{
		return audioEC3MimeType;
	}

	public void setAudioEC3MimeType(String audioEC3MimeType)
	{
		this.audioEC3MimeType = audioEC3MimeType;
	}
	
	public String getKeyMimeType()
	{
		return keyMimeType;
	}

	public void setKeyMimeType(String keyMimeType)
	{
		this.keyMimeType = keyMimeType;
	}


	public String getAudioOnlyQueryParameter()
	{
		return audioOnlyQueryParameter;
	}

	public void setAudioOnlyQueryParameter(String audioOnlyQueryParameter)
	{
		this.audioOnlyQueryParameter = audioOnlyQueryParameter;
	}

	public String getVideoOnlyQueryParameter()
	{
		return videoOnlyQueryParameter;
	}

	public void setVideoOnlyQueryParameter(String videoOnlyQueryParameter)
	{
		this.videoOnlyQueryParameter = videoOnlyQueryParameter;
	}

	public String getKeyFrameOnlyQueryParameter()
	{
		return keyFrameOnlyQueryParameter;
	}

	public void setKeyFrameOnlyQueryParameter(String keyFrameOnlyQueryParameter)
	{
		this.keyFrameOnlyQueryParameter = keyFrameOnlyQueryParameter;
	}

	public String getPlayStartQueryParameter()
	{
		return playStartQueryParameter;
	}

	public void setPlayStartQueryParameter(String playStartQueryParameter)
	{
		this.playStartQueryParameter = playStartQueryParameter;
	}

	public String getDvrPlaylistStartQueryParameter()
	{
		return dvrPlaylistStartQueryParameter;
	}

	public void setDvrPlaylistStartQueryParameter(
			String dvrPlaylistStartQueryParameter)
	{
		this.dvrPlaylistStartQueryParameter = dvrPlaylistStartQueryParameter;
	}
	
	public String getPlayDurationQueryParameter()
	{
		return playDurationQueryParameter;
	}

	public void setPlayDurationQueryParameter(String playDurationQueryParameter)
	{
		this.playDurationQueryParameter = playDurationQueryParameter;
	}

	public String getPlaySeekQueryParameter()
	{
		return playSeekQueryParameter;
	}

	public void setPlaySeekQueryParameter(String playSeekQueryParameter)
	{
		this.playSeekQueryParameter = playSeekQueryParameter;
	}
	public String getDvrPlaylistDurationQueryParameter()
	{
		return dvrPlaylistDurationQueryParameter;
	}

	public void setDvrPlaylistDurationQueryParameter(
			String dvrPlaylistDurationQueryParameter)
	{
		this.dvrPlaylistDurationQueryParameter = dvrPlaylistDurationQueryParameter;
	}

	public String getNgrpQueryParameter()
	{
		return ngrpQueryParameter;
	}

	public void setNgrpQueryParameter(String ngrpQueryParameter)
	{
		this.ngrpQueryParameter = ngrpQueryParameter;
	}

	public String getCaptionLanguageQueryParameter()
	{
		return captionLanguageQueryParameter;
	}

	public void setCaptionLanguageQueryParameter(
			String captionLanguageQueryParameter)
	{
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getCaptionFilenameQueryParameter()
	{
		return captionFilenameQueryParameter;
	}

	public void setCaptionFilenameQueryParameter(
			String captionFilenameQueryParameter)
	{
		this.captionFilenameQueryParameter = captionFilenameQueryParameter;
	}
}
