package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Token of a stream target's bucket proxy: where files are signed for upload and deleted, until when the token holds,
 * the bucket and its root path, and the headers the uploads carry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketProxyAuthToken
{
	/** the token counts as expired this many seconds before it expires */
	public static final long EXPIRY_MARGIN_SECONDS = 30;

	@JsonProperty("token")
	private String token;
	@JsonProperty("proxy_url")
	private String proxyUrl;
	@JsonProperty("wildcard_upload_url")
	private boolean wildcardUploadUrl;
	@JsonProperty("expires_at")
	private String expiresAt;
	@JsonProperty("bucket")
	private String bucket;
	@JsonProperty("bucket_root_path")
	private String bucketRootPath;
	@JsonProperty("surrogate_key")
	private String surrogateKey;
	@JsonProperty("header_prefix")
	private String headerPrefix;
	@JsonProperty("uptime_id")
	private String uptimeId;
	@JsonProperty("stream_name")
	private String streamName;

	public boolean isWildcardUploadUrl()
	{
		return wildcardUploadUrl;
	}

	/**
	 * @return the proxy URI that signs an upload of the file (delete false) or deletes it (delete true)
	 */
	public URI getRequestUri(String path, boolean delete)
	{
		// One trailing slash is dropped. Path segments are encoded one by one and empty ones are
		// skipped. Example: "a b//c.ts" with delete false gives base +
		// "/a%20b/c.ts?action=upload&token=...".
		String base = proxyUrl.endsWith("/") ? proxyUrl.substring(0, proxyUrl.length() - 1) : proxyUrl;
		StringBuilder uri = new StringBuilder(base);
		for (String part : path.split("/"))
		{
			if (part.length() > 0)
				uri.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		uri.append("?action=").append(delete ? "delete" : "upload");
		if (token != null)
			uri.append("&token=").append(URLEncoder.encode(token, StandardCharsets.UTF_8));
		return URI.create(uri.toString());
	}

	/**
	 * @return true when the token is expired at the given time (or within the expiry margin)
	 */
	public boolean willBeExpired(ZonedDateTime time)
	{
		// With no expiry in the answer, the token never counts as expired.
		if (expiresAt == null)
			return false;
		// expires_at is read as an ISO local date-time with no offset and taken as UTC. A value
		// with an offset or "Z" makes parse throw.
		ZonedDateTime expires = LocalDateTime.parse(expiresAt).atZone(ZoneOffset.UTC);
		// For an expiry at T, the token counts as expired from T minus 30 s on, that moment
		// included.
		return !time.plusSeconds(EXPIRY_MARGIN_SECONDS).isBefore(expires);
	}

	public String getBucket()
	{
		return bucket;
	}

	public String getBucketRootPath()
	{
		return bucketRootPath;
	}

	public String getSurrogateKey()
	{
		return surrogateKey;
	}

	public String getHeaderPrefix()
	{
		return headerPrefix;
	}

	public String getUptimeId()
	{
		return uptimeId;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
