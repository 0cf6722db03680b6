/*
 * Carries one item through the encode path. The constructor used decides which field is set: a
 * decoded frame with or without an encoder buffer, a plain AMF packet, a metadata packet with its
 * timecode and setDataFrame flag, or a packet-sorter holder. Fields a constructor does not set
 * stay null or at their defaults, so callers can tell which kind of item they hold.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderEncodeFrameHolder {
	protected TranscoderDecodedFrame encoderNextFrame = null;
	protected TranscoderEncoderFrameBufferAllocation encoderBufferAllocation = null;
	protected AMFPacket packet = null;
	protected AMFPacket onMetadataPacket = null;	
	protected TranscoderPacketSorterHolder sorterHolder = null;
	/**
	 * -1 unless the metadata constructor supplied a timestamp.
	 */
	protected long timecode = -1;
	protected boolean isSetDataFrame = false;
		
	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		super();
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame,TranscoderEncoderFrameBufferAllocation encoderBufferAllocation)
	{
		super();
		this.encoderNextFrame = encoderNextFrame;
		this.encoderBufferAllocation = encoderBufferAllocation;
	}
	
	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		super();
		this.packet = packet;
	}

	/**
	 * The packet goes into onMetadataPacket, not packet, so getPacket() returns null for this kind
	 * of holder.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket packet,long ts,boolean isSetData)
	{
		super();
		this.onMetadataPacket = packet;
		this.timecode = ts;
		this.isSetDataFrame = isSetData;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder holder)
	{
		super();
		this.sorterHolder = holder;
	}

	/**
	 * Only meaningful for metadata holders; for all others it returns -1.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public TranscoderDecodedFrame getEncoderNextFrame()
	{
		return encoderNextFrame;
	}
}
