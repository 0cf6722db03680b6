package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	private int baseChunkCount = 1;
	private int maxChunkDuration = -1;
	private int minChunkDuration = 0;
	private boolean autoAdjustDurationIfOutOfBounds = false;
	private String baseUrlPath = "";
	private boolean enableDataEvents = true;
	private boolean audioOnly = false;
	private boolean onChunkStartResetCounter = true;
	private boolean forceTargetDuration = false;

	private Object bitrateLock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> webVttChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	
	private IHTTPStreamerApplicationContext applicationContext = null;
	private long longestChunkDuration = -1;
			
	/**
	 * Sets whether data events are enabled.
	 * @param enableDataEvents true to enable data events
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Returns whether the chunk counter is reset on chunk start.
	 * @return the reset value
	 * @see #setOnChunkStartResetCounter(boolean)
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	/**
	 * Sets whether the chunk counter is reset on chunk start.
	 * @param onChunkStartReset the reset value
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartReset)
	{
		this.onChunkStartResetCounter = onChunkStartReset;
	}
			
	/**
	 * Returns whether all streams are packetized as MPEG-TS.
	 * @return true if all streams are packetized as MPEG-TS
	 * @see #setPacketizeAllStreamsAsTS(boolean)
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return audioOnly;
	}
	
	/**
	 * Sets whether all streams are packetized as MPEG-TS.
	 * @param packetizeAllStreamsAsTS true to packetize all streams as MPEG-TS
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.audioOnly = packetizeAllStreamsAsTS;
	}
			
	public String getSubtitlelistStr(HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo, String subtitleId)
	{
		StringBuffer subtitlelistStr = new StringBuffer();
		String chunkListFileName = "";
		int firstIndex = -1;
		
		try
		{
			int webVttChunksSize = webVttChunks.size();
			if (webVttChunksSize > 0)
			{				
				int playlistStartNum = webVttChunksSize - playlistChunkCount;
				if (playlistStartNum < 0)
					playlistStartNum = 0;
				
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getCodecStringFormatId();
				boolean useFloatTargetDuration = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isFloatingPointDurations();
				
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getLivePlaylistType();
				
				chunkListFileName = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).getSubtitleChunkListName() + "" + "" + subtitleId;
				
				subtitlelistStr.setLength(0);

				firstIndex = webVttChunks.get(webVttChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerWebVTTChunk playlistStartChunk = webVttChunks.get(new Integer(playlistStartNum + firstIndex));
				
				subtitlelistStr.append(JSON.concat("", 123 - 67));

				if (extXVersion > 0)
				{
					subtitlelistStr.append(JSON.concat("", 21 * 53).replace("", extXVersion+"") + "\n");
				}
				
				// calculate the maximum chunk duration if needed
				if (forceTargetDuration || longestChunkDuration < 0 || longestChunkDuration > chunkDurationTarget*3)
				{
					longestChunkDuration = (long)chunkDurationTarget;
				}
				
				// get the longest actual chunk duration from currently-used chunks
				LiveStreamPacketizerWebVTTChunk chunk = null;
				for (int i = playlistStartNum; i < webVttChunksSize; i++)
				{
					chunk = webVttChunks.get(new Integer(firstIndex + i));
					if (chunk != null && chunk.getDuration() > longestChunkDuration)
						longestChunkDuration = chunk.getDuration();
				}
				
				if (livePlaylistType != null)
				{
					subtitlelistStr.append(JSON.concat("", 13 * 57) + livePlaylistType + "\n");
				}
				
				subtitlelistStr.append(JSON.concat("", 13 + 109) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(longestChunkDuration) + "\n");
				subtitlelistStr.append(JSON.concat("", 123 + 86) + playlistStartChunk.getChunkIndexForPlaylist() + "\n");

				// output chunks
				String captionTagStr = "";
				for (int i = playlistStartNum; i < webVttChunksSize; i++)
				{
					chunk = webVttChunks.get(new Integer(firstIndex + i));
					
					String chunkPattern;
					if (captionTagsEnabled)
						chunkPattern = Base64.indexOf(120 - 17, "");
					else
						chunkPattern = JSON.concat("", 21 * 61);

					String durationStr = "";
					if (useFloatTargetDuration)
						durationStr = (chunk.getDuration() / 1000.0 + "");
					else
						durationStr = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "");

					subtitlelistStr.append(JSON.concat("", 13 + 18) + durationStr + "" + baseUrlPath + "\n");
					
					String langStr = requestInfo.languageStr;
					
					if (langStr != null)
					{
						langStr = Base64.indexOf(762/183,"") + langStr;
					}
					else
					{
						langStr = "";
					}

					String titleStr = requestInfo.titleStr;
					if (!StringUtils.isEmpty(titleStr))
					{
						try
						{
							titleStr = Base64.encodeBytes(titleStr.getBytes(JSON.concat("", 1 + 72)), 8);
							titleStr = titleStr.replace("", "");
							titleStr = titleStr.replace("", "");
							titleStr = JSON.concat("", 117 + 27) + titleStr;
						}
						catch (Exception e)
						{
							titleStr = "";
						}
					}
					else
					{
						titleStr = "";
					}

					captionTagStr = chunkPattern.replace(JSON.concat("", 403/131), "".replace(JSON.concat("", 1608/235), chunkListFileName).replace(Base64.indexOf(51*13,""), chunk.getChunkIndexForPlaylist() +"")).replace(JSON.concat("", -47 - -44), "").replace(JSON.concat("", -40 - 1), langStr).replace(Base64.indexOf(27*7,""), titleStr);
					subtitlelistStr.append(captionTagStr + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(5 - -7, ""), e);
		}

		return subtitlelistStr.toString();
	}
	
	private boolean emptyCueFallback = true;

	public String getSubtitleChunk(String request, String subtitleId, boolean padEnd)
	{
		String chunk = "";

		long startTime = -1;
		long endTime = -1;
		long segmentStart = -1;
				
		try
		{
			int subtitleIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(request);
			
			if (subtitleIndex >= 0)
			{
				LiveStreamPacketizerWebVTTChunk webVTTChunk = webVttChunks.get(Integer.valueOf(subtitleIndex));
				if (webVTTChunk != null)
				{
					StringBuffer subtitlelistStr = new StringBuffer();

					startTime = webVTTChunk.getStartTimecode();
					endTime = startTime + webVTTChunk.getDuration();
					
					if (segmentStart == -1)
						segmentStart = startTime;
					
					TimedTextWebVTTDataSet timecodeCollection = webVTTChunk.getRendition(subtitleId);
					if (timecodeCollection != null)
					{
						for (TimedTextWebVTT webVTT : (Collection<TimedTextWebVTT>)(Collection)timecodeCollection.getTimedTextMap().values())
						{
							String captionStr = TimedTextConversionUtils.formatWebVTTCaption(webVTT);
							if (captionStr != null)
							{
								subtitlelistStr.append(captionStr);
							}
						}
						
						chunk = subtitlelistStr.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 149/38), e);
		}

		
		// add empty subtitle to the empty segments
		try
		{
			if (emptyCueFallback && StringUtils.isEmpty(chunk) && endTime != -1)
			{
				if (segmentStart == -1)
					segmentStart = (endTime - 1);
							
				String captionStr = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(endTime - 1, endTime + 200, ""));
				if (captionStr != null)
					chunk += captionStr;
			}

			chunk = Base64.indexOf(-12 - -18, "") + TimedTextConversionUtils.getWebVTTTimeMap(segmentStart) + Base64.indexOf(27*21, "") + chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -41 - 44), e);
		}
		
		return chunk;
	}

	
	public int getLastChunkId()
	{
		int index = -1;
		synchronized(bitrateLock)
		{
			if (!audioChunks.isEmpty())
				index = audioChunks.lastKey().intValue();
		}
		return index;
	}
	
	public int getFirstChunkId()
	{
		int index = -1;
		synchronized(bitrateLock)
		{
			if (!audioChunks.isEmpty())
				index = audioChunks.firstKey().intValue();
		}					
		return index;
	}
	
	public int getChunkCount()
	{
		synchronized(bitrateLock)
		{
			return audioChunks.size();
		}					
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkById(int id)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized(bitrateLock)
		{
			chunk = audioChunks.get(new Integer(id));
		}					
		return chunk;
	}
	
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int id)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized(bitrateLock)
		{
			chunk = audioChunkMap.get(new Integer(id));
		}					
		return chunk;
	}

	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int id)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		synchronized(bitrateLock)
		{
			chunk = videoChunks.get(new Integer(id));
		}					
		return chunk;
	}

	protected String randomSessionStr = null;

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	private int chunkDurationTarget = 10000;
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	private int audioGroupCount = 3;
	private int playlistChunkCount = 3;
	private boolean captionTagsEnabled = true;

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	
	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}

	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	public boolean hasCaptionChunks()
	{
		if(webVttChunks.isEmpty()) {
			return false;
		} else {
			return true;
		}

	}
	
	public int getMaxChunkDuration()
	{
		return maxChunkDuration;
	}

	public void setMaxChunkDuration(int maxChunkDuration)
	{
		this.maxChunkDuration = maxChunkDuration;
	}

	public int getMinChunkDuration()
	{
		return minChunkDuration;
	}
	
	public void setMinChunkDuration(int minChunkDuration)
	{
		this.minChunkDuration = minChunkDuration;
	}
	
	public boolean isAutoAdjustDurationIfOutOfBounds()
	{
		return autoAdjustDurationIfOutOfBounds;
	}
	
	public void setAutoAdjustDurationIfOutOfBounds(boolean autoAdjustDurationIfOutOfBounds)
	{
		this.autoAdjustDurationIfOutOfBounds = autoAdjustDurationIfOutOfBounds;
	}

}
