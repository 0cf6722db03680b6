/*
 * Sends the video cloud's live stream requests and reads their answers. Each public method builds
 * a URI under /live_streams through the shared HttpRequestHandler and sends it with that handler's
 * retrying GET, POST or PUT. It then passes the pending response to call, which waits for it and
 * turns a failure or a non-2xx status into an exception. The body that call returns goes to
 * readLiveStream or readState, which accept the resource either inside a "live_stream" object or
 * bare. One ObjectMapper both writes the request bodies and parses the answers.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.livestreams;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoApiException;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Live stream (transcoder) resources of the video cloud REST API: create, read, start and stop a live stream. The
 * answers wrap the resource in a "live_stream" object.
 */
public class LiveStreamsRequestHandler
{
	public static final Class<LiveStreamsRequestHandler> CLASS = LiveStreamsRequestHandler.class;

	public static final String RESOURCE_PATH = "/live_streams";
	public static final String WRAPPER = "live_stream";

	private final HttpRequestHandler httpHandler;
	private final boolean debug;
	private final ObjectMapper mapper = new ObjectMapper();

	public LiveStreamsRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpHandler, boolean debug)
	{
		this.httpHandler = httpHandler;
		this.debug = debug;
	}

	/**
	 * Creates a live stream of the given name in the region named (none: the API's default) and size.
	 */
	public WowzaVideoLiveStream createLiveStream(String name, String region, int width, int height) throws JsonProcessingException
	{
		// The body has the form {"live_stream":{...}}. The region and the size are added only when
		// they are given. For width 1280 and height 0, neither aspect field is sent, because both
		// values must be positive.
		ObjectNode body = mapper.createObjectNode();
		ObjectNode liveStream = body.putObject(WRAPPER);
		liveStream.put("name", name);
		if (region != null)
			liveStream.put("broadcast_location", region);
		if (width > 0 && height > 0)
		{
			liveStream.put("aspect_ratio_width", width);
			liveStream.put("aspect_ratio_height", height);
		}
		// call waits for the POST, so this method returns only after the answer, retries included.
		// The created resource is then bound from the returned body.
		String json = call(httpHandler.postWithRetry(httpHandler.getApiUri(RESOURCE_PATH), mapper.writeValueAsString(body), httpHandler.getApiHeaders()));
		return readLiveStream(json);
	}

	public WowzaVideoLiveStream getLiveStreamInfo(String liveStreamId) throws JsonProcessingException
	{
		// The id goes into the path as it is, with no URL encoding.
		String json = call(httpHandler.getWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + liveStreamId), httpHandler.getApiHeaders()));
		return readLiveStream(json);
	}

	public WowzaVideoLiveStreamState getLiveStreamState(String liveStreamId) throws JsonProcessingException
	{
		// Only the state is taken from this answer, so an unknown or absent state comes back as
		// UNKNOWN instead of an exception.
		String json = call(httpHandler.getWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + liveStreamId + "/state"), httpHandler.getApiHeaders()));
		return readState(json);
	}

	public WowzaVideoLiveStreamState startLiveStream(String liveStreamId) throws JsonProcessingException
	{
		// The PUT carries a null body. The result is the state reported in this answer.
		String json = call(httpHandler.putWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + liveStreamId + "/start"), null, httpHandler.getApiHeaders()));
		return readState(json);
	}

	public WowzaVideoLiveStreamState stopLiveStream(String liveStreamId) throws JsonProcessingException
	{
		String json = call(httpHandler.putWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + liveStreamId + "/stop"), null, httpHandler.getApiHeaders()));
		return readState(json);
	}

	WowzaVideoLiveStream readLiveStream(String json) throws JsonProcessingException
	{
		JsonNode node = mapper.readTree(json);
		// When there is no "live_stream" key, the whole answer is bound as the resource.
		return mapper.treeToValue(node.has(WRAPPER) ? node.get(WRAPPER) : node, WowzaVideoLiveStream.class);
	}

	WowzaVideoLiveStreamState readState(String json) throws JsonProcessingException
	{
		JsonNode node = mapper.readTree(json);
		JsonNode stream = node.has(WRAPPER) ? node.get(WRAPPER) : node;
		// path() gives a missing node when there is no "state" field, and asText(null) then yields
		// null, which fromString maps to UNKNOWN.
		return WowzaVideoLiveStreamState.fromString(stream.path("state").asText(null));
	}

	/**
	 * Waits for the answer: its body when the status is 2xx, else an API exception (auth exception for 401/403).
	 */
	private String call(CompletableFuture<HttpResponse<String>> request)
	{
		HttpResponse<String> response = null;
		try
		{
			// join rethrows a failed request as CompletionException. Status 0 marks that no HTTP
			// answer arrived, and the cause's text becomes the message.
			response = request.join();
		}
		catch (CompletionException e)
		{
			throw new WowzaVideoApiException(0, String.valueOf(e.getCause()));
		}
		int status = response.statusCode();
		// With debug on, the method, the URI and the status are logged, but not the body.
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ": " + response.request().method() + " " + response.uri() + " status: " + status);
		// The auth check comes before the range check so that 401 and 403 raise the subclass. Any
		// other status outside 200..299, such as 404, raises the general exception with the body
		// as its message.
		if (status == 401 || status == 403)
			throw new WowzaVideoAuthException(status, response.body());
		if (status < 200 || status >= 300)
			throw new WowzaVideoApiException(status, response.body());
		return response.body();
	}
}
