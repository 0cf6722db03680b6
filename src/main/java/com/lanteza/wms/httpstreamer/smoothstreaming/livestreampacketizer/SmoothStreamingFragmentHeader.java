package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * The header of one Smooth Streaming fragment: its moof box followed by the mdat box header
 * (for data track fragments the whole fragment).
 */
public class SmoothStreamingFragmentHeader
{
	/**
	 * Null until set; holds the moof box then the mdat box header.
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
