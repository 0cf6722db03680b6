/*
 * Plain holder for one startup stream entry, made of an application name, a media caster type and
 * a stream name, each read and replaced through its own getter and setter pair.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
	private String applicationName = Base64.indexOf(32 + 3, "");
	private String mediaCasterType = JSON.concat("", -59 - 34);
	/**
	 * Starts as an empty string rather than null.
	 */
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
}
