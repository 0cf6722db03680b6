/*
 * Builds an HDS fragment as an ordered list of blocks. Each FLV tag is added as an 11-byte header
 * from addRTMPHeader, its data through addBlock and a 4-byte size from addRTMPFooter.
 * addMDATHeader must come last, because it measures all blocks present and inserts the box header
 * at the front; blocks added afterwards are not counted in that size. The counters, the data size
 * and the flags are kept separately and are not derived from the blocks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One HDS fragment: an mdat box whose body is a run of FLV tags, kept as a list of blocks (slices
 * of buffers) in the order they are sent. Timecodes and durations are in milliseconds.
 */
public class LiveStreamPacketizerSanJoseChunk
{
	/**
	 * Fixed sizes of the mdat box header, the FLV tag header and the previous-tag-size field that
	 * follows each tag.
	 */
	private static final int MDATHEADERSIZE = 8;
	private static final int RTMPHEADERSIZE = 11;
	private static final int RTMPFOOTERSIZE = 4;

	private int chunkIndex = 0;
	/**
	 * Stays -1 until setChunkIndexByTime is called.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Grows only through incDataSize; getSize, not this field, gives the byte count of the blocks.
	 */
	private long dataSize = 0;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 0;
	private boolean cacheable = false;
	private boolean fillSuccessful = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private SanJoseTSHolder metaDataHolder = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
	}

	// FLV tag header: type, 24 bit data size, 24 bit timestamp plus 8 bit extension, 24 bit stream id (0)
	public void addRTMPHeader(int type, int dataSize, long timecode)
	{
		byte[] header = new byte[RTMPHEADERSIZE];
		header[0] = (byte)type;
		BufferUtils.intToByteArray(dataSize, header, 1, 3);
		// A timecode of 0x01234567 puts 0x234567 in bytes 4 to 6 and 0x01 in byte 7. Bytes 8 to
		// 10, the stream id, stay 0 from the new array.
		BufferUtils.longToByteArray(timecode & 0x00ffffffL, header, 4, 3);
		header[7] = (byte)((timecode >> 24) & 0xff);
		addBlock(header, 0, header.length);
	}

	// FLV previous tag size: header plus data
	public void addRTMPFooter(int dataSize)
	{
		byte[] footer = new byte[RTMPFOOTERSIZE];
		// The tag size counts the 11-byte header plus the data, so 100 bytes of data give 111.
		BufferUtils.intToByteArray(dataSize + RTMPHEADERSIZE, footer, 0, 4);
		addBlock(footer, 0, footer.length);
	}

	// puts the mdat box header (size covers the header and all blocks) in front of the blocks
	public void addMDATHeader()
	{
		byte[] header = new byte[MDATHEADERSIZE];
		// The size is taken at the time of the call: one tag with 100 bytes of data makes 11 + 100
		// + 4 = 115 bytes of blocks, so the box size is 123. A second call would add a second
		// header whose size counts the first.
		BufferUtils.longToByteArray(getSize() + MDATHEADERSIZE, header, 0, 4);
		header[4] = 'm';
		header[5] = 'd';
		header[6] = 'a';
		header[7] = 't';
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
	}

	public long getSize()
	{
		// Sums the block lengths on each call, so the result includes the mdat header once that
		// header has been added.
		long size = 0;
		for(LiveStreamingSanJoseBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the whole list; getSize and addMDATHeader then work on the new one.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
