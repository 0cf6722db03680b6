/*
 * Holds live segments in three TreeMaps keyed by chunk id, so first and last ids, trimming and
 * time lookups all follow ascending id order. Every map access is synchronized on lock, which
 * starts as a private object and is swapped by setLock so that the set shares its owner's lock.
 * The public init fields are read under that lock but can be written directly. The mime type
 * accessors take no lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import java.util.TreeMap;

/**
 * The live MPEG-DASH segments of one chunk format (fMP4 or WebM): audio, video and muxed
 * segments by chunk id, the initialization segments and the mime types. The writer handler
 * guards it with the packetizer lock handed in by setLock.
 */
public class MPEGDashChunkSet
{
	public MPEGDashDashChunk audioInit = null;
	public MPEGDashDashChunk videoInit = null;
	public MPEGDashDashChunk mediaInit = null;

	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

	private String audioMimeType = null;
	private String videoMimeType = null;
	private String mediaMimeType = null;

	/**
	 * Replaced by setLock; a swap while another thread holds the old lock lets both threads work
	 * in the maps at once, so the swap belongs before the set is shared.
	 */
	private Object lock = new Object();

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void putAudioChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			audioChunks.put(chunkId, chunk);
		}
	}

	public void putVideoChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			videoChunks.put(chunkId, chunk);
		}
	}

	public MPEGDashDashChunk getAudioChunk(long chunkId)
	{
		synchronized(lock)
		{
			return audioChunks.get(chunkId);
		}
	}

	public MPEGDashDashChunk getVideoChunk(long chunkId)
	{
		synchronized(lock)
		{
			return videoChunks.get(chunkId);
		}
	}

	public MPEGDashDashChunk getMediaChunk(long chunkId)
	{
		synchronized(lock)
		{
			return mediaChunks.get(chunkId);
		}
	}

	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		synchronized(lock)
		{
			return getChunkByTime(audioChunks, timecode);
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		synchronized(lock)
		{
			return getChunkByTime(videoChunks, timecode);
		}
	}

	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		synchronized(lock)
		{
			return getChunkByTime(mediaChunks, timecode);
		}
	}

	// the segment whose time span [timecode, timecode+duration) holds the time asked for
	private static MPEGDashDashChunk getChunkByTime(TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{
		MPEGDashDashChunk ret = null;
		// Walks ascending ids: an exact start match returns at once, and otherwise the last chunk
		// whose span holds the time wins. With chunks at 0 and 1000, each lasting 2000, time 1500
		// lies in both and gives the second, and time 5000 gives null. The time and the durations
		// must share one timescale.
		for(MPEGDashDashChunk chunk : chunks.values())
		{
			long start = chunk.getTimecode();
			if (timecode == start)
				return chunk;
			if (timecode > start && timecode < start + chunk.getDuration())
				ret = chunk;
		}
		return ret;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		synchronized(lock)
		{
			return audioInit;
		}
	}

	public MPEGDashDashChunk getVideoInit()
	{
		synchronized(lock)
		{
			return videoInit;
		}
	}

	public MPEGDashDashChunk getMediaInit()
	{
		synchronized(lock)
		{
			return mediaInit;
		}
	}

	public long getAudioChunkIDFirst()
	{
		synchronized(lock)
		{
			// -1 stands for an empty map, so callers have to test for it before using the id as a
			// key.
			return audioChunks.isEmpty() ? -1 : audioChunks.firstKey().longValue();
		}
	}

	public long getAudioChunkIDLast()
	{
		synchronized(lock)
		{
			return audioChunks.isEmpty() ? -1 : audioChunks.lastKey().longValue();
		}
	}

	public long getVideoChunkIDFirst()
	{
		synchronized(lock)
		{
			return videoChunks.isEmpty() ? -1 : videoChunks.firstKey().longValue();
		}
	}

	public long getVideoChunkIDLast()
	{
		synchronized(lock)
		{
			return videoChunks.isEmpty() ? -1 : videoChunks.lastKey().longValue();
		}
	}

	public int getChunkCount()
	{
		synchronized(lock)
		{
			// Gives the largest of the three counts, not their sum: 5 audio, 6 video and no muxed
			// segments give 6.
			return Math.max(mediaChunks.size(), Math.max(audioChunks.size(), videoChunks.size()));
		}
	}

	public int getChunkCountAudio()
	{
		synchronized(lock)
		{
			return audioChunks.size();
		}
	}

	public int getChunkCountVideo()
	{
		synchronized(lock)
		{
			return videoChunks.size();
		}
	}

	public int getChunkCountMedia()
	{
		synchronized(lock)
		{
			return mediaChunks.size();
		}
	}

	// drop the oldest segments until at most maxCount of each kind are left
	public void trim(int maxCount)
	{
		synchronized(lock)
		{
			trimMap(audioChunks, maxCount);
			trimMap(videoChunks, maxCount);
			trimMap(mediaChunks, maxCount);
		}
	}

	private static void trimMap(TreeMap<Long, MPEGDashDashChunk> chunks, int maxCount)
	{
		// pollFirstEntry removes the lowest id, which is the oldest segment. Five entries with
		// maxCount 3 lose the two lowest, and a maxCount of 0 or less empties the map.
		while(chunks.size() > maxCount)
			chunks.pollFirstEntry();
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
