/*
 * Pairs one AMF packet with three integer indices and a wall-clock millisecond timestamp, forming
 * the record that LiveReceiverDebugPacketIO writes to a single file and reads back. Both
 * constructors stamp realTimecode with the current time, and the manifest constructor also copies
 * the manifest's three indices. When a packet is read back, readPacket builds it with the
 * no-argument constructor and then sets every field through the setters, so the stored timestamp
 * replaces the construction time.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.amf.AMFPacket;

public class LiveReceiverDebugPacket {
	
	private static final Class<LiveReceiverDebugPacket> clazz = LiveReceiverDebugPacket.class;
	private static final String className = "LiveReceiverDebugPacket";
	
	protected AMFPacket packet = null;
	/**
	 * Milliseconds since the epoch; it is stored in the file header and restored on read, and its
	 * type matches the long that resetCipher takes to build an IV.
	 */
	protected long realTimecode = 0;
	
	protected int audioCodecConfigIndex = 0;
	protected int videoCodecConfigIndex = 0;
	protected int onMetaDataIndex = 0;
	
	public LiveReceiverDebugPacket()
	{
		realTimecode = System.currentTimeMillis();
	}
	
	/**
	 * Only the three index values are taken from the manifest; the packet reference is stored as
	 * given, not copied.
	 */
	public LiveReceiverDebugPacket(LiveReceiverDebugPacketManifest packetManifest, AMFPacket packet)
	{
		this.audioCodecConfigIndex = packetManifest.audioCodecConfigIndex;
		this.videoCodecConfigIndex = packetManifest.videoCodecConfigIndex;
		this.onMetaDataIndex = packetManifest.onMetaDataIndex;
		this.packet = packet;
		this.realTimecode = System.currentTimeMillis();
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacket(AMFPacket packet)
	{
		this.packet = packet;
	}

	public long getRealTimecode()
	{
		return realTimecode;
	}
	
	public void setRealTimecode(long realTimecode)
	{
		this.realTimecode = realTimecode;
	}
	

	public int getAudioCodecConfigIndex()
	{
		return audioCodecConfigIndex;
	}

	public void setAudioCodecConfigIndex(int audioCodecConfigIndex)
	{
		this.audioCodecConfigIndex = audioCodecConfigIndex;
	}

	public int getVideoCodecConfigIndex()
	{
		return videoCodecConfigIndex;
	}

	public void setVideoCodecConfigIndex(int videoCodecConfigIndex)
	{
		this.videoCodecConfigIndex = videoCodecConfigIndex;
	}

	public int getOnMetaDataIndex()
	{
		return onMetaDataIndex;
	}

	public void setOnMetaDataIndex(int onMetaDataIndex)
	{
		this.onMetaDataIndex = onMetaDataIndex;
	}

}
