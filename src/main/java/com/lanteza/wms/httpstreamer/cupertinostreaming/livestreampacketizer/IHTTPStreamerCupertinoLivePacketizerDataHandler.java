package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Told of each data (metadata) packet that goes into a live HLS chunk; the ID3 frames it adds to
 * id3Frames are written into the chunk.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * Not called when a DataHandler2 is set. Frames left empty add nothing to the chunk.
	 */
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
