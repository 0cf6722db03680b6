/*
 * Wraps one media packet with its timing, codec, key and encryption details, or acts as a group
 * once other holders are added to it. A group takes its packet, timecodes and metadata packet from
 * the first member added. It stretches its duration to reach the latest member and counts
 * non-config packets and their sizes. getFirstPacket and getLastPacket walk down through nested
 * groups to a single packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 means not set.
	 */
	private long packetTimecode = -1; 	// packet TC
	private long packetTimecode90 = -1;	// packet TC as a value based on 90000 time base 
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counted only in addHolder; a holder built around a single packet keeps 0 here.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long ts, long ts90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = ts;
		this.packetTimecode90 = ts90;

		// Codec config packets leave dataLen and duration at 0; otherwise duration takes the
		// packet's getTimecode value.
		if (packet != null && !codecConfig)
		{
			this.dataLen += computePacketSize(packet);
			this.duration = (int) packet.getTimecode();
		}
	}

	/*
	 * Packet size, plus 5 extra bytes for AAC audio packets
	 */
	private final int computePacketSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		// Non-audio packets and audio with any codec other than 10 return getSize unchanged; a
		// 200-byte AAC packet counts as 205.
		if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			int codec = FLVUtils.getAudioCodec(packet);
			if (codec == 10) // aac
			{
				packetSize += 5;
			}
		}
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		packetTimecode = timecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	
	public void setPacketTimecode90(long timecode90)
	{
		packetTimecode90 = timecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder packet)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(packet);

		/*
		 * Codec configuration packets are not included in the packet count
		 * or the data length
		 */
		if (!packet.isCodecConfig())
		{
			this.packetCount++;
			// Needs the added holder to have a non-null packet, since computePacketSize reads it.
			this.dataLen += computePacketSize(packet.getPacket());
		}

		// Only the first member sets the group's packet, timecodes and metadata packet, even if
		// that member is a config packet.
		if (holders.size() == 1)
		{
			this.packet = packet.packet;
			this.packetTimecode = packet.packetTimecode;
			this.packetTimecode90 = packet.packetTimecode90;
			this.metaDataPacket = packet.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Last added member's timecode minus the group's start, plus that member's duration:
			// members at 1000 and 1100 with duration 20 give 120. Adding out of timecode order
			// shortens it.
			this.duration = (int) (packet.packetTimecode - this.packetTimecode + packet.duration);
		}
	}

	public boolean isGroup()
	{
		// True once addHolder has been called, even for a holder built with its own packet.
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			// The list is only created inside addHolder right before its first add, so a group
			// here has at least one member.
			return getLastPacket(holders.get(holders.size() - 1));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getFirstPacket(holders.get(0));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encInfo)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encInfoList)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encInfoList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public String toString()
	{
		// The key and config markers are added only when those flags are set.
		String extraInfo = String.format(JSON.concat("", 1161), (key ? JSON.concat("", 102) : ""),
				(codecConfig ? JSON.concat("", 297) : ""));

		String typeStr = "";
		if (type == IVHost.CONTENTTYPE_AUDIO)
			typeStr = "";
		else if (type == IVHost.CONTENTTYPE_VIDEO)
			typeStr = "";

		return String.format(Base64.indexOf(55, ""), typeStr, this.packetTimecode, this.utcTimecode, this.duration, extraInfo, this.codec,
				this.packetCount, this.dataLen, encryptions.size(), this.packet);
	}
}
