package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The packets of one DVR chunk index, as read by DvrConverterReader (FLV style packet data with absolute
 * DVR timecodes; codec config packets first).
 */
public class DvrConverterData
{
	/**
	 * Every constructor call overwrites this -1.
	 */
	public int chunkIndex = -1;

	/**
	 * The lists are public and are filled in place by DvrConverterReader.readChannel.
	 */
	public List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
	public List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
	public List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();

	public DvrConverterData(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * True only when all three channels are empty, as when no channel had an entry or every chunk
	 * was missing.
	 */
	public boolean isEmpty()
	{
		return audioPackets.isEmpty() && videoPackets.isEmpty() && dataPackets.isEmpty();
	}

	@Override
	public String toString()
	{
		return "DvrConverterData[chunkIndex:" + chunkIndex + " audio:" + audioPackets.size() + " video:" + videoPackets.size() + " data:" + dataPackets.size() + "]";
	}
}
