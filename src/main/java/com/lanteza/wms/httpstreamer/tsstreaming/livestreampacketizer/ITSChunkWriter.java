package com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer;

/**
 * Receives what TSStreamingPacketHandler learns from a live stream: the stream start data and the
 * audio and video codecs.
 */
public interface ITSChunkWriter
{
	/**
	 * Takes the length bytes of data that begin at index start.
	 */
	public void setStreamStartData(byte[] data, int start, int length);

	public void setStreamStartData(byte[] streamStartData);

	public void setAudioCodec(int audioCodec);

	public void setVideoCodec(int videoCodec);
}
