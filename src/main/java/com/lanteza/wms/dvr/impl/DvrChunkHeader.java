package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes (moof and mdat start) that go in front of a DVR chunk's media packets.
 */
public class DvrChunkHeader
{
	/**
	 * Only the moof and mdat header bytes. DvrPacketConverter appends the packet payloads after
	 * them.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
