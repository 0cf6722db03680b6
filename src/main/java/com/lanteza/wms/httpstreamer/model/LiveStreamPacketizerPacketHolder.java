/*
 * Wraps one AMF media packet together with its timing and classification flags, or groups several
 * such holders into one unit. A group takes its packet and timecodes from its first member. Its
 * duration runs from the first member's timecode to the latest member's. dataLen keeps a running
 * byte total of the non-codec-config packets added, and AAC audio counts 5 bytes more than the
 * packet size. packetCount counts only members added through addHolder.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	/**
	 * Set only by addHolder, as the latest member's timecode minus the group's timecode, cast to
	 * int.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts non-config members added through addHolder; a packet passed to a constructor is not
	 * counted here.
	 */
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public LiveStreamPacketizerPacketHolder()
	{
	}
	
	/**
	 * Adds the packet's size to dataLen whenever the packet is non-null, since this constructor
	 * has no codec-config flag to exclude it.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			dataLen += packetSize(packet);
	}
	
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec-config packets are kept but left out of dataLen.
		if (packet != null && isCodecConfig != true)
			dataLen += packetSize(packet);
	}

	/**
	 * Returns packet.getSize(), plus 5 for AAC audio; for example a 200-byte AAC packet counts as
	 * 205 and a 200-byte video packet as 200.
	 */
	final private int packetSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		// audio packets (type 8) carrying AAC (codec 10) get 5 extra bytes
		if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(packet) == 10)
		{
			packetSize += 5;
		}
		return packetSize;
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
		return this.timecode;
	}
	
	public long getTimecode90()
	{
		return this.timecode90;
	}
	
	/**
	 * Duplicates are allowed and order of calls matters, since the first holder added fixes the
	 * group's packet and timecodes. A non-config holder must carry a packet, because packetSize
	 * dereferences it.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		this.holders.add(holder);
	
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += packetSize(holder.getPacket());
		}
		
		// The first member overwrites any packet or timecodes given to this group's constructor.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (this.holders.size() > 1)
		{
			// Example: members with timecodes 1000, 1033 and 1066 give a duration of 33 after the
			// second add and 66 after the third; the last member's own length is not included.
			this.duration = (int) (holder.timecode - this.timecode);
		}
	}
	
	/**
	 * True once addHolder has been called at least once.
	 */
	public boolean isGroup()
	{
		return this.holders != null;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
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

	/**
	 * Replaces the accumulated total outright.
	 */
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

	@Override
	public String toString()
	{
		// Passes ten values in this fixed order to a format string obtained at run time.
		return String.format(Base64.indexOf(27 * 25, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
