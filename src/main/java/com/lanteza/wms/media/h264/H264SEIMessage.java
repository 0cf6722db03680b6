package com.lanteza.wms.media.h264;

/**
 * One sei_message() of an H.264 SEI NAL unit (ITU-T H.264 7.3.2.3.1): its payload type and the
 * unescaped payload bytes.
 */
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	// index of the SEI NAL unit of the frame the message was read from; -1 for a new message
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public int getPayloadType()
	{
		return this.payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return this.payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return this.payloadOffset;
	}

	public int getPayloadLen()
	{
		return this.payloadLen;
	}

	public int getSEIUnitID()
	{
		return this.seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
