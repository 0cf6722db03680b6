package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

// A virtual host's settings for the outgoing connections of its media casters.
public class MediaCasterSettings
{
	/**
	 * 32 until set; the setter accepts any value, including zero.
	 */
	private int mediaCasterProcessorCount = 32;
	/**
	 * Never null, and has no setter; callers change it in place.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
