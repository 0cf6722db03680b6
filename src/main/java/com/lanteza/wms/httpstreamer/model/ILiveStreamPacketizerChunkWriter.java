/*
 * Declares the writer side of live chunking. startChunk opens a chunk with its duration, codec
 * ids, start timecode, origin context and CencInfo; addToChunk takes packet holders; endChunk
 * closes it with an end timecode. Codec info setters and the is methods report which tracks and
 * codecs the writer accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes the chunks that LiveStreamPacketizerPacketHandler cuts from a live stream.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	
	public boolean isPacketizeAudio();
	
	public boolean isPacketizeVideo();
	
	public boolean isPacketizeData();
	
	public void startChunk(int chunkDuration, int videoCodecId, int audioCodecId, long startTimecode, String originContext, CencInfo encInfo);
	
	public void addToChunk(LiveStreamPacketizerPacketHolder packet);
	
	public void endChunk(long endTimecode);
	
	public boolean isValidAudioCodec(int audioCodecId);
	
	public boolean isValidVideoCodec(int videoCodecId);
	
	public boolean isLogAACAudioGaps();
}
