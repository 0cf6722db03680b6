/*
 * Receives a live stream's fragments through calls: startChunk gives the stream mode, the frame
 * size and the start timecode, addToChunk gives each packet and endChunk gives the end timecode.
 * The isPacketize queries say which kinds of packets it takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes the HDS fragments that SanJosePacketHandler cuts from a live stream.
 */
public interface ISanJoseChunkWriter
{
	public void resetStream();

	public void setMetaData(SanJosePacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);

	public void startChunk(int streamMode, int chunkWidth, int chunkHeight, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
