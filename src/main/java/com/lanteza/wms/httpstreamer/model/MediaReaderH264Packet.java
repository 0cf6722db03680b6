package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One frame read for an HTTP streaming chunk: the FLV style packet, its timecode in the
 * streaming format's timescale (90kHz for TS, 100ns for Smooth), the track sample it was read
 * from, its sample description and where the raw frame data starts in the packet data.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	/**
	 * Stays -1 unless the five-argument constructor sets a track sample.
	 */
	private long sample = -1;
	private long sampleDesc = 0;
	private boolean codecConfig = false;
	/**
	 * Stays 0 until setDataOffset is called, i.e. frame data starts at the packet start.
	 */
	private int dataOffset = 0;
	private int codec = -1;
	
	public MediaReaderH264Packet()
	{
	}
	
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, long sampleDesc, boolean codecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.codecConfig = codecConfig;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacket(AMFPacket packet)
	{
		this.packet = packet;
	}
	
	public int getPacketType()
	{
		// Gives 0 when no packet is attached, so the type can be asked for before setPacket.
		return packet == null ? 0 : packet.getType();
	}
	
	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
	
	public long getSample()
	{
		return sample;
	}
	
	public long getSampleDesc()
	{
		return sampleDesc;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getDataOffset()
	{
		return dataOffset;
	}
	
	public void setDataOffset(int dataOffset)
	{
		this.dataOffset = dataOffset;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
}
