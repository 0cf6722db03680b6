/*
 * Jackson target for the source connection object of a live stream answer. Fields not listed here
 * are ignored.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where and how a source publishes to a live stream of the video cloud.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceConnectionInformation
{
	@JsonProperty("primary_server")
	private String primaryServer;
	@JsonProperty("stream_name")
	private String streamName;
	@JsonProperty("username")
	private String username;
	@JsonProperty("password")
	private String password;
	/**
	 * This is a Boolean rather than a boolean, so an absent field stays null instead of reading as
	 * false.
	 */
	@JsonProperty("disable_authentication")
	private Boolean disableAuthentication;

	public String getPrimaryServer()
	{
		return primaryServer;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public Boolean isDisableAuthentication()
	{
		return disableAuthentication;
	}
}
