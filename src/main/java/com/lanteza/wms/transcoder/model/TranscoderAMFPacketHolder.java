package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet queued for a decoder. With double rate deinterlacing the decoder queues the
 * last packet again, marked isDoubleRateGetFrame, to fetch the second field's frame.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * False for normal packets; set only on the repeated entry that fetches the second field's
	 * frame.
	 */
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
