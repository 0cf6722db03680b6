package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

/**
 * What a VOD segment request asks of the index item beyond the segment number: the chunk format
 * (an index into IMPEGDashConstants.CHUNK_FORMAT_STRINGS) and the bitrate of the VOD transcoder
 * rendition, if any (-1 when none).
 */
public class MPEGDashDashChunkDescription
{
	/**
	 * Defaults to 0, the first entry of CHUNK_FORMAT_STRINGS, until setChunkFormat is called.
	 */
	private int chunkFormat = 0;
	private int vodTranscoderBitrate = -1;

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public void setChunkFormat(int chunkFormat)
	{
		this.chunkFormat = chunkFormat;
	}

	public int getVODTranscoderBitrate()
	{
		return vodTranscoderBitrate;
	}

	public void setVODTranscoderBitrate(int vodTranscoderBitrate)
	{
		this.vodTranscoderBitrate = vodTranscoderBitrate;
	}
}
