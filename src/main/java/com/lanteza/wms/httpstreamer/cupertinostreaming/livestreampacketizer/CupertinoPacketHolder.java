/*
 * Carries one media packet, or a group of packet holders, along with its timecodes and flags
 * through the Cupertino repeater path. addHolder turns an instance into a group. The first member
 * supplies the packet and timecodes, and each member that is not codec config raises packetCount
 * and dataLen. duration is recomputed as the gap between the latest added timecode and the first
 * one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Stays null until the first addHolder call. isGroup relies on that.
	 */
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Stays -1 until setSample is called.
	 */
	private long sample = -1;
	
	private int type = 0;	
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	
	private boolean forceFlush = false;
	/**
	 * Running byte total, made from packet sizes plus the AAC adjustment in getPacketDataLength.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if(packet != null)
			dataLen += getPacketDataLength(packet);
	}

	/**
	 * The `key` argument sets codecConfig, not `key`. A codec-config packet adds nothing to
	 * dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean key, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = key;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if(packet != null && !key)
			dataLen += getPacketDataLength(packet);
	}

	private final int getPacketDataLength(AMFPacket tpacket)
	{
		// For example, an AAC audio packet of size 200 counts as 205.
		int packetLen = tpacket.getSize(); 
		// audio packets carrying AAC (codec 10) need 5 extra bytes
		if(tpacket.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(tpacket) == 10)
			packetLen += 5;
		return packetLen;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(holder);
		// Codec-config members are stored in the list but add nothing to packetCount or dataLen.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketDataLength(holder.getPacket());
		}

		if (holders.size() == 1)
		{
			// take packet and timecodes from the first holder
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;

		}
		else if (holders.size() > 1)
		{
			// For example, a first timecode of 1000 and an added one of 1040 gives a duration of
			// 40. A backward timecode makes the new duration the previous one plus 47, and the
			// value is capped at Integer.MAX_VALUE.
			long durationLoc = holder.timecode - timecode;
			if (durationLoc < 0)
				durationLoc = duration + 47;
			if (durationLoc > Integer.MAX_VALUE)
				durationLoc = Integer.MAX_VALUE;
			duration = (int) durationLoc;
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	/**
	 * Stays 0 until a group has at least two members.
	 */
	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		// The format string supplies the layout. The arguments go in the order of the listed
		// fields.
		return String.format(Base64.indexOf(1367 / 224, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

}
