package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes the HLS chunks that CupertinoPacketHandler cuts from a live stream (LiveStreamPacketizerCupertino
 * by default), and says which of the stream's tracks it packetizes.
 */
public interface ICupertinoChunkWriter
{
	/**
	 * addToChunk writes into the chunk opened by the last startChunk. timecode is multiplied by 90
	 * to get TS time.
	 */
	public void startChunk(int chunkType, int videoCodecType, MediaCodecInfoVideo videoCodecInfo, int audioCodecType, MediaCodecInfoAudio audioCodecInfo, long timecode, long dts);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	/**
	 * The ending chunk's duration is newChunkStartTime minus the timecode it was started with.
	 */
	public void endChunk(long newChunkStartTime);

	public void setCodecInfoAudio(MediaCodecInfoAudio mediaInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaInfo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
