/*
 * Factory for DVR chunks built from held packets. The audio, video and data forms take a DVR start
 * in milliseconds, a sequence number, a duration in milliseconds and a packet holder. An
 * onMetadata chunk is built from a single packet, with both its DVR and packet timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns held packets into DVR chunks.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder);

	public DvrChunk createDvrVideoChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder);

	public DvrChunk createDvrDataChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecodeMS, long packetTimecodeMS, AMFPacket packet);
}
