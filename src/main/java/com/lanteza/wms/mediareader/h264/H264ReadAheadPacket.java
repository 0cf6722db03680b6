package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead request: its type (8 audio, 9 video, else data), sample number, file
 * offset, size and sample description, and once read, the buffer and offset holding its bytes.
 */
public class H264ReadAheadPacket implements Cloneable
{
	int type = 0;
	long sample = 0;
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;

	/**
	 * Filled once the request has been read; boffset is where this sample starts in it.
	 */
	byte[] buffer = null;
	int boffset = 0;
	// the packet lies past the request's read-ahead trigger: time to start the next request
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long sampleDesc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, foffset, size, sampleDesc);
		// The clone shares the same buffer array, so its bytes are not copied.
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
