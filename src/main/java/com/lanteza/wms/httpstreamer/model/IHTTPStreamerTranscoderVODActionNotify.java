/*
 * Declares three callbacks around one transcoded chunk. Start gets the destination and the chunk.
 * Transcode gets the packet list. Stop gets the same kind of chunk context as the other two.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

/**
 * Listener for the VOD transcoder filling one HTTP streamer chunk.
 */
public interface IHTTPStreamerTranscoderVODActionNotify
{
	public void onFillChunkStart(TranscoderVODSession vodSession, TranscoderVODDestination vodDestination, MediaReaderH264Chunk chunk, TranscoderVODChunkContext context);
	
	public void onFillChunkTranscode(TranscoderVODSession vodSession, TranscoderVODChunkContext context, List<MediaReaderH264Packet> packetList);
	
	public void onFillChunkStop(TranscoderVODSession vodSession, TranscoderVODChunkContext context);
}
