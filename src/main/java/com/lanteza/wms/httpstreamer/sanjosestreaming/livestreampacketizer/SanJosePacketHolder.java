package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * One packet of a live stream on its way into an HDS fragment: the AMF packet, its type (8 audio,
 * 9 video, 18 data), codec, timecode, whether it is codec config or a key frame, the codec info in
 * force and the stream's current metadata packet.
 */
public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	/**
	 * duration has no setter here, so it stays 0.
	 */
	private int duration = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private AMFPacket metaDataPacket = null;

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// Only media packets count toward dataLen. Codec config packets, and holders with no
		// packet, keep 0.
		if (packet != null && !codecConfig)
			this.dataLen = packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
}
