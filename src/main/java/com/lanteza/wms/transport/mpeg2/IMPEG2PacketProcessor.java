package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

/**
 * Handles the transport stream packets of one PID (MPEG2MPTS.startStream).
 */
public interface IMPEG2PacketProcessor
{
	/**
	 * Called with each packet of this processor's PID; may throw on read errors.
	 */
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;
	public void notifyAdaptationHeaders(boolean adaptationHeaders);
}
