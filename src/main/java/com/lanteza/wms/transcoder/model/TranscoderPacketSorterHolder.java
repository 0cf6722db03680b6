package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * One encoded packet (FLV packet type 8 audio, 9 video, 18 data) waiting in the
 * TranscoderPacketSorterSession. The sorter orders the held packets by packetTimecode and,
 * once their submitTimecode (the system time the source frame was handed in) is older than the
 * sort buffer, calls send(), which queues the packet on its sort adder worker for publishing.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	/**
	 * The sorter session sets this to its flush counter when the packet is added.
	 */
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	/**
	 * Fragments are kept in the order addFragment is called.
	 */
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
		// until the sorter finds the submit time of this timecode, the packet counts as submitted now
		this.submitTimecode = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	/**
	 * With no sender the packet is not queued anywhere.
	 */
	public void send()
	{
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
