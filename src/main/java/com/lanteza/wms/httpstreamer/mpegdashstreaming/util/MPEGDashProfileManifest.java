package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * The MPEG-DASH manifest (MPD XML) an index made for one connection type and chunk format.
 */
public class MPEGDashProfileManifest
{
	/**
	 * Stays null until an index sets it, so getManifest returns null for a profile that was never
	 * built.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
