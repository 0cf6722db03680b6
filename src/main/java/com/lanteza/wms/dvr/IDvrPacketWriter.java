/*
 * Sink for the chunks a packet handler cuts from a live stream. The startChunk, addToChunk and
 * endChunk methods frame a chunk, with startChunk also carrying an error code and the video and
 * audio codec IDs. onMetadata packets and codec info arrive through their own calls, and the
 * canRecord methods report which media kinds the writer accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks a DVR packet handler cuts from a live stream.
 */
public interface IDvrPacketWriter
{
	public void startChunk(int errorCode, int videoCodecId, int audioCodecId, long timecode, long utcTimecode);

	public void endChunk(long timecode, long utcTimecode);

	public void addToChunk(DvrPacketHolder holder);

	public void sendOnMetadata(long timecode, AMFPacket packet);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();
}
