/*
 * Sends the video cloud's stream target requests: create, read, and fetch a bucket proxy token.
 * Each method sends through the shared HttpRequestHandler. join waits for the response, call
 * checks its status and returns the body, and unwrap strips the wrapper object before Jackson
 * binds the result.
 */
package com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets;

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
 * Stream target resources of the video cloud REST API: create and read a stream target and get the token of its
 * bucket proxy. The answers wrap the resource in a "stream_target" (token: "bucket_proxy_token") object.
 */
public class StreamTargetRequestHandler
{
	public static final Class<StreamTargetRequestHandler> CLASS = StreamTargetRequestHandler.class;

	public static final String RESOURCE_PATH = "/stream_targets";
	public static final String WRAPPER = "stream_target";
	public static final String TOKEN_WRAPPER = "bucket_proxy_token";

	private final HttpRequestHandler httpHandler;
	private final boolean debug;
	private final ObjectMapper mapper = new ObjectMapper();

	public StreamTargetRequestHandler(IApplicationInstance appInstance, HttpRequestHandler httpHandler, boolean debug)
	{
		this.httpHandler = httpHandler;
		this.debug = debug;
	}

	public WowzaVideoStreamTarget createWvStreamTarget(String name, String region) throws JsonProcessingException
	{
		// The body is {"stream_target":{...}}. The region is sent under "location" only when it is
		// not null.
		ObjectNode body = mapper.createObjectNode();
		ObjectNode target = body.putObject(WRAPPER);
		target.put("name", name);
		if (region != null)
			target.put("location", region);
		// join comes first, so a request that fails without an HTTP answer becomes an exception
		// with status 0 before call sees any status.
		String json = call(join(httpHandler.postWithRetry(httpHandler.getApiUri(RESOURCE_PATH), mapper.writeValueAsString(body), httpHandler.getApiHeaders())));
		return mapper.treeToValue(unwrap(json, WRAPPER), WowzaVideoStreamTarget.class);
	}

	public WowzaVideoStreamTarget refreshWvStreamTarget(String streamTargetId) throws JsonProcessingException
	{
		String json = call(join(httpHandler.getWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + streamTargetId), httpHandler.getApiHeaders())));
		return mapper.treeToValue(unwrap(json, WRAPPER), WowzaVideoStreamTarget.class);
	}

	public BucketProxyAuthToken getBucketProxyAuthToken(String streamTargetId) throws JsonProcessingException
	{
		// The token wrapper name is also the last segment of the path, as in
		// /stream_targets/{id}/bucket_proxy_token.
		String json = call(join(httpHandler.getWithRetry(httpHandler.getApiUri(RESOURCE_PATH + "/" + streamTargetId + "/" + TOKEN_WRAPPER), httpHandler.getApiHeaders())));
		return mapper.treeToValue(unwrap(json, TOKEN_WRAPPER), BucketProxyAuthToken.class);
	}

	private JsonNode unwrap(String json, String wrapper) throws JsonProcessingException
	{
		JsonNode node = mapper.readTree(json);
		// When the wrapper key is absent, the whole answer is returned, so both wrapped and bare
		// answers bind.
		return node.has(wrapper) ? node.get(wrapper) : node;
	}

	private static HttpResponse<String> join(CompletableFuture<HttpResponse<String>> request)
	{
		try
		{
			// A CompletionException's cause is turned into an API exception with status 0, because
			// no HTTP status exists.
			return request.join();
		}
		catch (CompletionException e)
		{
			throw new WowzaVideoApiException(0, String.valueOf(e.getCause()));
		}
	}

	/**
	 * The order matters: 401 and 403 raise the auth subclass first, and any other status outside
	 * 200..299 raises the general exception with the body as its message.
	 */
	private String call(HttpResponse<String> response)
	{
		int status = response.statusCode();
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + ": " + response.request().method() + " " + response.uri() + " status: " + status);
		if (status == 401 || status == 403)
			throw new WowzaVideoAuthException(status, response.body());
		if (status < 200 || status >= 300)
			throw new WowzaVideoApiException(status, response.body());
		return response.body();
	}
}
