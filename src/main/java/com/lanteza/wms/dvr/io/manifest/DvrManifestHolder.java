/*
 * Keeps the version string fixed at construction beside a WMSProperties bag. setProperty stores
 * values, and the typed getters read them back, passing the caller's default through to
 * WMSProperties.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a stored DVR stream: its version attribute and its elements as properties.
 */
public class DvrManifestHolder
{
	private String version = null;
	/**
	 * Created with the holder, so setProperty and the getters never meet a null bag.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	public void setProperty(String name, Object value)
	{
		properties.setProperty(name, value);
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return properties.getPropertyLong(name, defaultValue);
	}

	@Override
	public String toString()
	{
		return "DvrManifestHolder[" + version + "]: " + properties;
	}
}
