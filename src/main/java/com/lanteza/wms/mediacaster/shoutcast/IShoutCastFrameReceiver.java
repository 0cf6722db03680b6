/*
 * Receives what a SHOUTcast stream reader parses: header and metadata maps, and MP3 frames split
 * into header, audio and CRC bytes with rate, sample count and channels. It also gets AAC codec
 * config and frames, and trim calls.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public abstract void onHeaderData(Map<String, String> headerData);

	public abstract void onMetaData(Map<String, String> metaData);

	public abstract void onFrameMP3(int frequency, int numSamples, int channels, byte[] headerBuf, byte[] audioData, byte[] crcBuf);

	public abstract void onCodecConfigAAC(AACFrame frame, byte[] configBytes, long totalSamples);

	public abstract void onFrameAAC(AACFrame frame, byte[] audioData, long frameOffset);

	public abstract void onTrim();
}
