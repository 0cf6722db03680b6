package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Receives what WebMStreamingPacketHandler learns from a live stream: the WebM header written once
 * the codec configs are known (stream start data) and the audio and video codecs.
 */
public interface IWebMChunkWriter
{
	/**
	 * Stores len bytes of data starting at pos as the stream start header.
	 */
	public void setStreamStartData(byte[] data, int pos, int len);

	public void setStreamStartData(byte[] data);

	public void setAudioCodec(int codec);

	public void setVideoCodec(int codec);
}
