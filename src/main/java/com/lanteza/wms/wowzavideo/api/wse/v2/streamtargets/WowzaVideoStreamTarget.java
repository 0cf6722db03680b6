package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A stream target (CDN destination) of the video cloud: its id and the URL it plays from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WowzaVideoStreamTarget
{
	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	/**
	 * Filled from the JSON key playback_url. getPlaybackUrl returns null when the response lacks
	 * that key.
	 */
	@JsonProperty("playback_url")
	private String playbackUrl;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getPlaybackUrl()
	{
		return playbackUrl;
	}
}
