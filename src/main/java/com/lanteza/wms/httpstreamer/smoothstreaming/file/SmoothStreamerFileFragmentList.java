package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * One Smooth Streaming fragment read from a VOD file and whether it was read completely.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * Starts true, so a fragment counts as fully read unless something clears this flag.
	 */
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
