package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * LiveStreamPacketizer object for Cupertino.
 */

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	private int playlistChunkCount                  = 3;
	private int minChunkCount                       = 1;
	private int chunkDurationTarget                 = 10000;
	private int audioGroupCount                     = 3;
	private boolean captionTagsEnabled              = true;			
	private String baseUrlPath                      = "";
	private boolean allowCache                      = false;
	
	private boolean forceTargetDuration             = false;

	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	// Playlist strings
	String manifestStr = JSON.concat("", 147 / 36);
	String audioPlaylistStr = Base64.indexOf(47 * 59, "");
	String playlistVideoStr = Base64.indexOf(-2 - -4, "");
	String commonCodecInfoAudioStr = null;
	String commonCodecInfoVideoStr = null;
	
	private Object bufferLock = new Object();
	private long maxChunkDuration = -1;
	
	private IHTTPStreamerApplicationContext applicationContext = null;
	private String baseUrl = Base64.indexOf(54 - -14, "");
	
	// Custom user data
	private CupertinoUserManifestHeaders defaultUserManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders audioUserManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders manifestHeadersC = new CupertinoUserManifestHeaders();
	
	public String getCodecsVideoStr(int mode)
	{
		synchronized (bufferLock)
		{
			switch(mode)
			{
				default:
					return commonCodecInfoVideoStr;			
			}
		}
	}
	
	public boolean isEmptyAllPlaylist()
	{
		boolean isEmptyV = true;
		boolean isEmptyAV = true;
		boolean isEmptyAA1 = true;
		synchronized (bufferLock)
		{
			isEmptyV = isEmptyPlaylist();
			isEmptyAV = isEmptyAudioPlaylist();	
			isEmptyAA1 = isEmptyVideoPlaylist();
		}	
		
		return isEmptyV && isEmptyAV && isEmptyAA1;
	}

	public String getPlayReadySampleEncHeaderFromEarliestChunk()
	{
		LiveStreamPacketizerCupertinoChunk curChunk = null;
		String playReadyHeader = null;
		synchronized (bufferLock)
		{
			if(playReadyHeader == null)
			{
				if(audioChunks.size() > 0)
				{
					curChunk = audioChunks.get(audioChunks.lastKey());
					if(curChunk.getEncMethod() == 102)
						playReadyHeader = curChunk.getEncPlayReadyHeader();
				}
				
				if(playReadyHeader == null)
				{
					if(audioChunkMap.size() > 0)
					{
						curChunk = audioChunkMap.get(audioChunkMap.lastKey());
						if(curChunk.getEncMethod() == 102)
							playReadyHeader = curChunk.getEncPlayReadyHeader();
					}
					
					if(playReadyHeader == null)
					{
						if(videoChunks.size() > 0)
						{
							curChunk = videoChunks.get(videoChunks.lastKey());
							if(curChunk.getEncMethod() == 102)
								playReadyHeader = curChunk.getEncPlayReadyHeader();
						}					
					}
				}			
			}
		}	
		
		return playReadyHeader;
	}
		
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = true;
		synchronized (bufferLock)
		{
			isEmpty =  manifestStr.equals(JSON.concat("", 42 + 104));
			if(!isEmpty && minChunkCount > 1)
			{
				if (audioChunks.size() < minChunkCount)
					isEmpty = true;
			}			
		}
		return isEmpty;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = true;
		synchronized (bufferLock)
		{
			isEmpty =  audioPlaylistStr.equals(Base64.indexOf(-59 - 30, ""));
			if(!isEmpty && minChunkCount > 1)
			{
				if (audioChunks.size() < minChunkCount)
					isEmpty = true;
			}			
		}
		return isEmpty;
	}
	
	public boolean isEmptyVideoPlaylist()
	{
		boolean isEmpty = true;
		synchronized (bufferLock)
		{
			isEmpty =  playlistVideoStr.equals(JSON.concat("", 38 - -48));
			if(!isEmpty && minChunkCount > 1)
			{
				if (audioChunks.size() < minChunkCount)
					isEmpty = true;
			}	
		}
		return isEmpty;
	}
	
	public CupertinoUserManifestHeaders getUserManifestHeaders(CupertinoStreamingRendition cupertinoStreamingRendition)
	{
		CupertinoUserManifestHeaders userManifestHeaders = null;
		switch(cupertinoStreamingRendition.getRendition())
		{
			case 1:
				userManifestHeaders = this.audioUserManifestHeaders;
				break;
			case 2:
				userManifestHeaders = this.manifestHeadersC;
				break;
			case 3:
				userManifestHeaders = this.defaultUserManifestHeaders;
				break;
		}
		
		return userManifestHeaders;
	}
	
	public CupertinoUserManifestHeaders getUserManifestHeaders()
	{
		return this.defaultUserManifestHeaders;
	}

	public CupertinoUserManifestHeaders getUserManifestHeadersAudio()
	{
		return this.audioUserManifestHeaders;
	}
	
	public CupertinoUserManifestHeaders getUserManifestHeadersVideo()
	{
		return this.manifestHeadersC;
	}
	
	private final String buildEncryptionTags(LiveStreamPacketizerCupertinoChunk chunk, Map<String, Map<String, String>> headers)
	{
		String returnStr = null;
		int encMethod = chunk.getEncMethod();
		
		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrlStr = chunk.getEncUrl();
				if(encUrlStr == null)
				{
					return returnStr;	// We have an error.  Just return null here.
				}
				
				String keyTag = "";
				byte[] ivBytes = chunk.getEncIVBytes();
				if(ivBytes != null)
				{
					keyTag += JSON.concat("", 366 / 69);
					keyTag += BufferUtils.encodeHexString(ivBytes);
				}
				
				if(chunk.getEncKeyFormat() != null)
				{
					keyTag += Base64.indexOf(61 * 3, "");
					keyTag += chunk.getEncKeyFormat();
					keyTag += "";
				}

				if(chunk.getEncKeyFormatVersion() != null)
				{
					keyTag += Base64.indexOf(-18 - 21, "");
					keyTag += chunk.getEncKeyFormatVersion();
					keyTag += "";
				}
	
				String keyTagTemplate = Base64.indexOf(61 - -58, "")
						.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
				
				keyTagTemplate += keyTag;
				keyTagTemplate += "\n";	
				
				String ampStr = "";
				if(encUrlStr.indexOf("") >= 0)
				{
					ampStr = "";
				}
				if(headers!=null) {
					if(headers.containsKey(JSON.concat("", 55 * 45))) {
						String customParameterStr = LiveStreamPacketizerCupertinoUtils.createUserManifestParameterString(headers.get(Base64.indexOf(992 / 157, "")));
						if (!customParameterStr.contains(Base64.indexOf(40 - -46, ""))) {
							customParameterStr += JSON.concat("", 17 * 31)+encUrlStr+ampStr+Base64.indexOf(-40 - 5, "")+""+JSON.concat("", 90 - 77)+"";
						}
						returnStr = keyTagTemplate.replace(
								JSON.concat("", 581 / 125),
								customParameterStr);	
					}
					else {
						returnStr = keyTagTemplate.replace(
								Base64.indexOf(1125 / 206, ""),
								JSON.concat("", 93 + 86)+encUrlStr+ampStr+JSON.concat("", -7 - -57)+""+Base64.indexOf(53 * 43, "")+"");
					}
				} else {
					returnStr = keyTagTemplate.replace(
							JSON.concat("", 109 + 4),
							Base64.indexOf(55 + 43, "")+encUrlStr+ampStr+Base64.indexOf(14 + 62, "")+""+Base64.indexOf(705 / 120, "")+"");
				} 
			}		
			
			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if(playReadyHeader != null)
				{
					String keyTag = "";
					byte[] ivBytes = chunk.getEncIVBytes();
					if(ivBytes != null)
					{
						keyTag += JSON.concat("", 8 + 59);
						keyTag += BufferUtils.encodeHexString(ivBytes);
						keyTag += "\n";
					}
					
					returnStr = keyTag + Base64.indexOf(35 * 15, "").replace(
							"",
							playReadyHeader) + "\n";	
				}	
			}
		}
		
		return returnStr;
	}
		
	public String addAdditionaManifestHeaders(Map<String, Map<String, String>> headers)
	{
		String str = "";
		if(headers!=null) {
			for(String k: headers.keySet()) {
				if (k.equalsIgnoreCase(JSON.concat("", 61 * 13)))
					continue;
				String customParameterStr = LiveStreamPacketizerCupertinoUtils.createUserManifestParameterString(headers.get(k));
				if(customParameterStr.length()>0) {
					customParameterStr = ""+customParameterStr;
				}
				
				str += "";
				str += k;
				str += customParameterStr;
				str += "\n";				
			}

		}

		return str;
	}

	private final void generatePlaylist()
	{
		StringBuffer audioPlaylist = new StringBuffer();
		audioPlaylist.append(Base64.indexOf(166 / 34, ""));
		
		String lav = null;

		try
		{
			int audioChunkCount = audioChunkMap.size();
			int startAudioChunkIndex = 0;
																
			if(audioChunkCount>0)
			{
				startAudioChunkIndex = audioChunkCount-playlistChunkCount;
				if(startAudioChunkIndex<0)
					startAudioChunkIndex = 0;
					
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getExtXVersion();
				
				((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getCodecStringFormatId();
				
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableExtXIndependentSegments();
				boolean enableDiscontinuity = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDiscontinuity();
				boolean enableDiscontinuitySeq = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDiscontinuitySeq();
				boolean enableProgramDateTime = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableProgramDateTime();

				audioPlaylist.setLength(0);

				Integer firstAudioChunkNumber = audioChunkMap.firstKey();
				LiveStreamPacketizerCupertinoChunk firstAudioChunk = audioChunkMap.get(firstAudioChunkNumber);
				int firstChunkIndex = firstAudioChunk.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunkZero = audioChunkMap.get(new Integer(firstChunkIndex+startAudioChunkIndex));
				
				audioPlaylist.append(JSON.concat("", -63 - 33));		
				if(extXVersion > 0)
					audioPlaylist.append(JSON.concat("", 49 * 17).replace("", extXVersion+"")+"\n");
												
				// Calculate the max chunk duration based on the current chunks
				if (forceTargetDuration || maxChunkDuration < 0 || maxChunkDuration > chunkDurationTarget * 3)
					maxChunkDuration = chunkDurationTarget;
				for(int audioChunkIndex=startAudioChunkIndex; audioChunkIndex<audioChunkCount; audioChunkIndex++)
				{
					LiveStreamPacketizerCupertinoChunk currentChunk = audioChunkMap.get(new Integer(firstChunkIndex+audioChunkIndex));
					
					if (currentChunk != null && currentChunk.getDuration()>maxChunkDuration)
					{
						maxChunkDuration = currentChunk.getDuration();
					}
				}

				if(enableExtXAllowCache)
				{
					audioPlaylist.append(Base64.indexOf(85 + 90, "") + (allowCache?JSON.concat("", 63 + 3):JSON.concat("", 13 * 29)) + "\n");
				}

				if(livePlaylistType!=null)
				{
					audioPlaylist.append(Base64.indexOf(-9 - 7, "") + livePlaylistType + "\n");
				}

				if(enableExtXIndependentSegments)
				{
					audioPlaylist.append(JSON.concat("", 58 - -11));
				}
				
				
				audioPlaylist.append(JSON.concat("", 586 / 111)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxChunkDuration)+"\n");

				audioPlaylist.append(Base64.indexOf(-30 - -60, "")+chunkZero.getChunkIndexForPlaylist()+"\n");

				if(enableDiscontinuitySeq)
				{
					audioPlaylist.append(JSON.concat("", 35 * 7)+chunkZero.getDiscontinuitySequence()+"\n");
				}

				if(enableProgramDateTime && chunkZero.getProgramDateTime()!=null) {
						audioPlaylist.append(Base64.indexOf(29 * 39, "")+chunkZero.getProgramDateTime()+"\n");
				}
						
				String lastEncKeyTag = "";
				
				Map<String, Map<String, String>> headers = getUserManifestHeadersAudio().getHeaders();
				
				for(int audioChunkIndex=startAudioChunkIndex; audioChunkIndex<audioChunkCount; audioChunkIndex++)
				{
					LiveStreamPacketizerCupertinoChunk currentChunk = audioChunkMap.get(new Integer(firstChunkIndex+audioChunkIndex));
					
					if(lav==null){
						lav = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(currentChunk.getCodecInfoAudio());
					}
					
					String newEncKeyTag = buildEncryptionTags(currentChunk, headers);
					if(newEncKeyTag != null && !newEncKeyTag.equals(lastEncKeyTag))
					{
						audioPlaylist.append(newEncKeyTag);
						lastEncKeyTag = newEncKeyTag;
					}
					
					if(audioChunkIndex == startAudioChunkIndex) {
						audioPlaylist.append(addAdditionaManifestHeaders(headers));				
					}
					
					String playListChunkItemStr = "";
					playListChunkItemStr = (this.captionTagsEnabled)? JSON.concat("", 1581 / 230) :
						Base64.indexOf(38 - -55, "");
							

					if(enableDiscontinuity && currentChunk.isDiscontinuity())
					{
						audioPlaylist.append(Base64.indexOf(36 - 39, ""));
					}
					
					String storageSource = "";
					
					String durationStr = "";
					if(floatingPointDurations) {
						durationStr += (currentChunk.getDuration()/1000.0);
					}
					else {
						durationStr += LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(currentChunk.getDuration());
					}
					audioPlaylist.append(JSON.concat("", 21 * 55)+durationStr+""+baseUrlPath+"\n");
					
					LiveStreamPacketizerCupertinoUtils.appendUserManifestHeaders(audioPlaylist,currentChunk);
								
					audioPlaylist.append(playListChunkItemStr
							.replace(
									Base64.indexOf(-33 - 8, ""),
									storageSource
										.replace(JSON.concat("", 107 - 61),baseUrl)
										.replace(Base64.indexOf(837 / 128, ""), currentChunk.getChunkIndexForPlaylist()+""))
							.replace(
									Base64.indexOf(865 / 169, ""),
									LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(currentChunk.getStreamMode()))
							+		"\n");
				}						

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1309 / 196), e);			
		}			

		synchronized (bufferLock)
		{
			this.commonCodecInfoAudioStr = lav;
			this.audioPlaylistStr = audioPlaylist.toString();

		}		
	}

}
