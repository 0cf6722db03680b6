package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Told of each data packet of a live stream while LiveStreamPacketizerSmoothStreaming makes
 * fragments; set with setDataHandler.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called once for each data packet of the live stream while fragments are filled.
	 */
	public void onFillChunkDataPacket(AMFPacket packet);
}
