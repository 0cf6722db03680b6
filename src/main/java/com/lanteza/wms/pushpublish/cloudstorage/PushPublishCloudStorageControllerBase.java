/*
 * init must run before any request, because it reads the bucket name, timeout and header
 * properties and builds the one HttpClient every request goes through. Each request method turns
 * its arguments into a URL and hands it to makeRequest. The URL is either a given endpoint or the
 * subclass's getBucketPlaybackURL plus an encoded object path and a query string. makeRequest
 * sends the request and turns the status and body into a response. clearBucketContents chains two
 * of these: it reads the listing from getBucketContents and calls deleteFile for each object the
 * listing names.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transport.media.IMediaTransportResponse;
import com.lanteza.wms.transport.media.MediaTransport;
import com.lanteza.wms.transport.media.MediaTransportConfigurationOracleCloud;
import com.lanteza.wms.transport.media.MediaTransportProviderOracleCloud;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cloud storage controller writing objects to a bucket over HTTP. The bucket, the headers sent with every object
 * request and the endpoint (the bucket playback URL of the subclass) come from the controller properties. The
 * subclass sets up the media transport (provider and its configuration) and names the requests it makes.
 */
public abstract class PushPublishCloudStorageControllerBase extends PushPublishCloudStorageShared implements IPushPublishCloudStorageController
{
	/** property: name of the bucket */
	public static final String PROP_BUCKET_NAME = "cloudStorageBucketName";
	/** properties starting with this prefix are headers sent with every object request (prefix removed) */
	public static final String PROP_HEADER_PREFIX = "cloudStorageHeader.";
	/** property: request timeout in milliseconds */
	public static final String PROP_REQUEST_TIMEOUT = "cloudStorageRequestTimeout";

	/**
	 * These are passed to makeRequest as the method name, which builder.method uses as given.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_DELETE = "DELETE";

	protected MediaTransport mediaTransport = null;
	protected MediaTransportProviderOracleCloud mediaTransportProvider = null;
	protected MediaTransportConfigurationOracleCloud mediaTransportProviderConfig = null;

	protected WMSProperties properties = null;
	protected String bucketName = null;
	protected Map<String, String> transportObjHeaders = new HashMap<String, String>();
	/**
	 * Milliseconds, used both as the connect timeout and as the timeout of each request.
	 */
	protected int requestTimeout = 30000;

	private IMediaTransportResponse responseObject = null;
	/**
	 * Built by init; while it is null, makeRequest fails every request without sending it.
	 */
	private HttpClient httpClient = null;

	@Override
	public boolean init(WMSProperties props, boolean debug)
	{
		// The shared base is initialized before the null check, so this step happens even when
		// init returns false.
		super.init(debug);
		if (props == null)
			return false;

		properties = props;
		bucketName = props.getPropertyStr(PROP_BUCKET_NAME, bucketName);
		requestTimeout = props.getPropertyInt(PROP_REQUEST_TIMEOUT, requestTimeout);
		for (Object key : props.keySet())
		{
			String name = String.valueOf(key);
			// The prefix is matched ignoring case, and a name must be longer than it; for example,
			// "CloudStorageHeader.x-custom" becomes header "x-custom", keeping the rest of the
			// name as written.
			if (name.length() > PROP_HEADER_PREFIX.length() && name.toLowerCase(Locale.ENGLISH).startsWith(PROP_HEADER_PREFIX.toLowerCase(Locale.ENGLISH)))
				transportObjHeaders.put(name.substring(PROP_HEADER_PREFIX.length()), props.getPropertyStr(name));
		}
		// The client is built once per init call, and its connect timeout follows the configured
		// request timeout.
		httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(requestTimeout)).build();
		return true;
	}

	@Override
	public WMSProperties getWmsProp()
	{
		return properties;
	}

	@Override
	public String getContextStr()
	{
		return (bucketName == null ? "" : bucketName);
	}

	public IMediaTransportResponse getResponseObject()
	{
		return responseObject;
	}

	public void setResponseObject(IMediaTransportResponse responseObject)
	{
		this.responseObject = responseObject;
	}

	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String filename, PacketFragmentList fragmentList, String contentType)
	{
		// A null fragment list is passed on as null bytes to the three-argument sendFile.
		byte[] bytes = (fragmentList == null ? null : fragmentList.toByteArray());
		return sendFile(filename, bytes, contentType);
	}

	@Override
	public PushPublishCloudStorageControllerResponse clearBucketContents()
	{
		PushPublishCloudStorageControllerResponse listing = getBucketContents();
		// A failed listing, or one whose data is not a byte array, is returned unchanged, and
		// nothing is deleted.
		if (!listing.success || !(listing.data instanceof byte[]))
			return listing;

		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		response.success = true;
		int deleted = 0;
		try
		{
			// The listing is read as JSON with an "objects" array; if that key is missing, path
			// gives an empty node, so the loop deletes nothing and success stays true.
			JsonNode objects = new ObjectMapper().readTree((byte[])listing.data).path("objects");
			for (JsonNode object : objects)
			{
				// Entries without a name are skipped.
				String name = object.path("name").asText(null);
				if (name == null)
					continue;
				PushPublishCloudStorageControllerResponse deleteResponse = deleteFile(name);
				// One failed delete makes the whole result fail, but the loop goes on; with three
				// objects and one failure the message reads "deleted 2 objects".
				if (deleteResponse.success)
					deleted++;
				else
					response.success = false;
			}
		}
		catch (Exception e)
		{
			// A listing that cannot be parsed marks the result failed; deletions already made stay
			// counted.
			logError("clearBucketContents", "listing not read: " + e, e);
			response.success = false;
		}
		// The status is the listing's, not that of any delete.
		response.status = listing.status;
		response.message = "deleted " + deleted + " objects";
		return response;
	}

	/**
	 * Writes an object with the given headers (Content-Type and the cache header added) and query parameters.
	 */
	protected PushPublishCloudStorageControllerResponse sendFile(String filename, byte[] bytes, String contentType, Map<String, String> headers, Map<String, String> params)
	{
		// The headers are copied so that the Content-Type and cache headers added below leave the
		// caller's map unchanged.
		Map<String, String> fileHeaders = new HashMap<String, String>(headers);
		if (contentType != null)
			fileHeaders.put("Content-Type", contentType);
		// Playlists and media get their cache header value from different getters; a null value
		// adds no Cache-Control header.
		if (isPlaylist(filename, contentType))
			setCachePlayListHeaders(getPlaylistCacheHeader(contentType, properties), fileHeaders, properties);
		else
			setCacheMediaHeaders(getMediaCacheHeader(contentType, properties), fileHeaders, properties);
		return makeRequest(METHOD_PUT, getObjectURL(filename, params), fileHeaders, bytes, "sendFile");
	}

	protected PushPublishCloudStorageControllerResponse deleteFile(String filename, Map<String, String> headers, Map<String, String> params)
	{
		return makeRequest(METHOD_DELETE, getObjectURL(filename, params), headers, null, "deleteFile");
	}

	protected PushPublishCloudStorageControllerResponse createBucket(String endpoint, Map<String, String> headers, Map<String, String> params)
	{
		// Uses the endpoint it is given rather than the bucket playback URL.
		return makeRequest(METHOD_POST, endpoint + toQueryString(params), headers, null, "createBucket");
	}

	protected PushPublishCloudStorageControllerResponse deleteBucket(Map<String, String> headers, Map<String, String> params)
	{
		return makeBucketRequest(null, "deleteBucket", METHOD_DELETE, headers, params);
	}

	protected PushPublishCloudStorageControllerResponse getBucketContents(Map<String, String> headers, Map<String, String> params)
	{
		return makeBucketRequest(null, "getBucketContents", METHOD_GET, headers, params);
	}

	/**
	 * Makes a request on the bucket (objectName null) or on one of its objects.
	 */
	protected PushPublishCloudStorageControllerResponse makeBucketRequest(String objectName, String requestName, String method, Map<String, String> headers, Map<String, String> params)
	{
		// With no object name the request goes to the bucket URL itself plus the query string.
		String url = (objectName == null ? getBucketPlaybackURL() + toQueryString(params) : getObjectURL(objectName, params));
		return makeRequest(method, url, headers, null, requestName);
	}

	protected void setCachePlayListHeaders(String cacheControlHeader, Map<String, String> httpHeaders, WMSProperties props)
	{
		// The base version puts any non-null value as Cache-Control and ignores props; subclasses
		// may override it.
		if (cacheControlHeader != null)
			httpHeaders.put("Cache-Control", cacheControlHeader);
	}

	protected void setCacheMediaHeaders(String cacheControlHeader, Map<String, String> httpHeaders, WMSProperties props)
	{
		if (cacheControlHeader != null)
			httpHeaders.put("Cache-Control", cacheControlHeader);
	}

	protected boolean isPlaylist(String filename, String contentType)
	{
		String name = (filename == null ? "" : filename.toLowerCase(Locale.ENGLISH));
		String type = (contentType == null ? "" : contentType.toLowerCase(Locale.ENGLISH));
		// Matched on the lowercased name or content type, so "Live/Index.M3U8" counts as a
		// playlist; anything else gets the media cache header.
		return name.endsWith(".m3u8") || name.endsWith(".mpd") || type.contains("mpegurl") || type.contains("dash+xml");
	}

	protected String getObjectURL(String filename, Map<String, String> params)
	{
		String name = filename;
		// Leading slashes are removed because the playback URL already ends with the separator.
		while (name.startsWith("/"))
			name = name.substring(1);
		StringBuilder path = new StringBuilder();
		// Each segment is encoded on its own so the slashes stay separators, and split with -1
		// keeps empty segments; URLEncoder's "+" for a space becomes "%20", so "my file.ts" turns
		// into "my%20file.ts".
		for (String part : name.split("/", -1))
		{
			if (path.length() > 0)
				path.append('/');
			path.append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return getBucketPlaybackURL() + path + toQueryString(params);
	}

	protected static String toQueryString(Map<String, String> params)
	{
		if (params == null || params.isEmpty())
			return "";
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			// Null or empty keys are dropped, and a null value leaves a bare key; {a=1, b=null}
			// gives "?a=1&b" in the map's iteration order.
			if (param.getKey() == null || param.getKey().length() == 0)
				continue;
			query.append(query.length() == 0 ? '?' : '&');
			query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8));
			if (param.getValue() != null)
				query.append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	/**
	 * Runs an HTTP request; success when the status is 2xx. The response body is the response's data.
	 */
	protected PushPublishCloudStorageControllerResponse makeRequest(String method, String url, Map<String, String> headers, byte[] body, String requestName)
	{
		PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
		// Fails without sending, with "not initialized" as the message.
		if (httpClient == null)
		{
			response.message = "not initialized";
			return response;
		}
		try
		{
			// URI.create throws on a malformed URL, and that exception lands in the general catch
			// below.
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(requestTimeout));
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					// Headers with a null or empty name or a null value are left out.
					if (header.getKey() != null && header.getKey().length() > 0 && header.getValue() != null)
						builder.header(header.getKey(), header.getValue());
				}
			}
			// A null body is sent as an empty request body.
			builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
			HttpResponse<byte[]> httpResponse = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
			response.status = httpResponse.statusCode();
			// For example, 204 is a success, while 404 is a failure whose message is the response
			// body decoded as UTF-8.
			response.success = (response.status >= 200 && response.status < 300);
			response.data = httpResponse.body();
			response.message = (response.success ? "OK" : new String(httpResponse.body(), StandardCharsets.UTF_8));
			logDebug(requestName, method + " " + url + " status: " + response.status);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so the calling thread still sees it; success is not
			// set here.
			Thread.currentThread().interrupt();
			response.message = e.toString();
		}
		catch (Exception e)
		{
			// Any other failure, such as a timeout, is logged, and its text becomes the message.
			response.message = e.toString();
			logError(requestName, method + " " + url + ": " + e);
		}
		return response;
	}
}
