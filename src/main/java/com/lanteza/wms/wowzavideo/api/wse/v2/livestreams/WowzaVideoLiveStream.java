/*
 * Jackson target for the live stream resource that readLiveStream binds. Unknown fields are
 * ignored, and there are getters but no setters. The state is kept as the raw string and converted
 * on each getState call, so an unexpected value does not fail binding.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A live stream (transcoder) of the video cloud: its id and state, where the source publishes to and where it plays.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WowzaVideoLiveStream
{
	/**
	 * This nested object binds only "url" from "hosted_page" and ignores its other fields.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HostedPage
	{
		@JsonProperty("url")
		private String url;

		public String getUrl()
		{
			return url;
		}
	}

	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("state")
	private String state;
	@JsonProperty("hls_playback_url")
	private String hlsPlayback;
	@JsonProperty("embed_code")
	private String liveStreamEmbedCode;
	@JsonProperty("hosted_page")
	private HostedPage hostedPage;
	@JsonProperty("source_connection_information")
	private SourceConnectionInformation sourceConnectionInformation;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * fromString trims and upper-cases the text, so "started" gives STARTED, and null or an
	 * unlisted value gives UNKNOWN.
	 */
	public WowzaVideoLiveStreamState getState()
	{
		return WowzaVideoLiveStreamState.fromString(state);
	}

	public String getHlsPlayback()
	{
		return hlsPlayback;
	}

	public String getLiveStreamEmbedCode()
	{
		return liveStreamEmbedCode;
	}

	public HostedPage getHostedPage()
	{
		return hostedPage;
	}

	public SourceConnectionInformation getSourceConnectionInformation()
	{
		return sourceConnectionInformation;
	}
}
