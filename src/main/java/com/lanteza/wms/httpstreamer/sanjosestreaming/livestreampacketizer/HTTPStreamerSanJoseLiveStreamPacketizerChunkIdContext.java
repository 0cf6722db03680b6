package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * What a chunk id handler is told about the new HDS fragment: its index in the packetizer and its
 * start timecode.
 */
public class HTTPStreamerSanJoseLiveStreamPacketizerChunkIdContext
{
	/**
	 * chunkIndex is the packetizer's own counter value for the fragment. timecode is its start
	 * timecode. Both stay 0 until they are set.
	 */
	private long chunkIndex = 0;
	private long timecode = 0;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
