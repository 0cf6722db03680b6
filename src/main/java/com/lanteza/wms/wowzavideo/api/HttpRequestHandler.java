/*
 * The constructor reads the settings once into fields and builds a single HttpClient, so property
 * changes made afterwards are not picked up. getApiUri and getApiHeaders build the pieces that
 * callers pass to the four *WithRetry methods. Each of these wraps request construction in a
 * Supplier, so that sendWithRetry can build a fresh request for every attempt. Results arrive as
 * futures. A transport failure on the last attempt completes exceptionally with an IOException,
 * while an HTTP error answer completes normally with that response.
 */
package com.lanteza.wms.wowzavideo.api;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * HTTP access to the video cloud REST API and to the storage it hands out: asynchronous requests retried on I/O
 * errors and on 429/5xx answers. The API base URL and token come from the application instance properties.
 */
public class HttpRequestHandler
{
	public static final Class<HttpRequestHandler> CLASS = HttpRequestHandler.class;

	/** property: base URL of the REST API (no trailing separator needed) */
	public static final String PROP_API_BASE_URL = "videoCloudApiBaseUrl";
	/** property: bearer token of the REST API */
	public static final String PROP_API_TOKEN = "videoCloudApiToken";
	/** property: retries of a failed request */
	public static final String PROP_RETRIES = "videoCloudApiRetries";
	/** property: wait before a retry in milliseconds */
	public static final String PROP_RETRY_DELAY = "videoCloudApiRetryDelay";
	/** property: request timeout in milliseconds */
	public static final String PROP_TIMEOUT = "videoCloudApiTimeout";

	private final String name;
	private final boolean debug;
	private final HttpClient client;
	private String apiBaseUrl = null;
	private String apiToken = null;
	/**
	 * Counts retries, not attempts: 3 gives up to four sends, with retriesLeft counting down by
	 * one each time.
	 */
	private int retries = 3;
	private long retryDelay = 1000;
	private long timeout = 30000;

	public HttpRequestHandler(IApplicationInstance appInstance, String name, boolean debug)
	{
		this.name = name;
		this.debug = debug;
		// With a null instance or null properties the defaults stay and apiBaseUrl stays null, so
		// getApiUri then throws.
		WMSProperties props = (appInstance == null ? null : appInstance.getProperties());
		if (props != null)
		{
			apiBaseUrl = props.getPropertyStr(PROP_API_BASE_URL, apiBaseUrl);
			apiToken = props.getPropertyStr(PROP_API_TOKEN, apiToken);
			retries = props.getPropertyInt(PROP_RETRIES, retries);
			retryDelay = props.getPropertyLong(PROP_RETRY_DELAY, retryDelay);
			timeout = props.getPropertyLong(PROP_TIMEOUT, timeout);
		}
		// The request timeout also serves as the connect timeout, 30000 ms by default.
		client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build();
	}

	/**
	 * @return the URI of an API resource path (relative to the configured base URL)
	 */
	public URI getApiUri(String path)
	{
		if (apiBaseUrl == null)
			throw new WowzaVideoApiException(0, "no API base URL: property " + PROP_API_BASE_URL);
		// Exactly one trailing slash is dropped and one leading slash is ensured, so base "B/"
		// with path "x" or "/x" both give "B/x". A null path throws NullPointerException.
		String base = apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
		return URI.create(base + (path.startsWith("/") ? path : "/" + path));
	}

	/**
	 * @return the headers of an API request: JSON content and the bearer token
	 */
	public Map<String, String> getApiHeaders()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		// Without a token the Authorization header is left out entirely rather than sent empty.
		if (apiToken != null)
			headers.put("Authorization", "Bearer " + apiToken);
		return headers;
	}

	public CompletableFuture<HttpResponse<String>> getWithRetry(URI uri, Map<String, String> headers)
	{
		// The lambda keeps a reference to the headers map and reads it on each attempt, so changes
		// made to that map between retries are sent.
		return sendWithRetry(() -> newRequest(uri, headers).GET().build(), retries);
	}

	public CompletableFuture<HttpResponse<String>> putWithRetry(URI uri, byte[] body, Map<String, String> headers)
	{
		// A null body is sent as an empty body rather than failing.
		return sendWithRetry(() -> newRequest(uri, headers).PUT(HttpRequest.BodyPublishers.ofByteArray(body == null ? new byte[0] : body)).build(), retries);
	}

	public CompletableFuture<HttpResponse<String>> postWithRetry(URI uri, String body, Map<String, String> headers)
	{
		return sendWithRetry(() -> newRequest(uri, headers).POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body)).build(), retries);
	}

	public CompletableFuture<HttpResponse<String>> deleteWithRetry(URI uri)
	{
		// Passes no headers at all, so a DELETE carries neither the bearer token nor the JSON
		// headers.
		return sendWithRetry(() -> newRequest(uri, null).DELETE().build(), retries);
	}

	private HttpRequest.Builder newRequest(URI uri, Map<String, String> headers)
	{
		// If no response arrives within the timeout, the client fails with HttpTimeoutException,
		// an IOException, and that failure is retried like any other.
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeout));
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				// Entries with a null key or value are skipped, because builder.header rejects
				// nulls.
				if (header.getKey() != null && header.getValue() != null)
					builder.header(header.getKey(), header.getValue());
			}
		}
		return builder;
	}

	private CompletableFuture<HttpResponse<String>> sendWithRetry(Supplier<HttpRequest> request, int retriesLeft)
	{
		final HttpRequest httpRequest = request.get();
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(CLASS.getSimpleName() + "[" + name + "]: " + httpRequest.method() + " " + httpRequest.uri());
		// handle yields a future either way (a retry, a failure or the response), and the trailing
		// thenCompose flattens that nested future into one.
		return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
			// When error is set, response is null; the || short-circuits, so statusCode is never
			// called on null. With retriesLeft at 0 nothing is retried.
			boolean retry = retriesLeft > 0 && (error != null || isRetryStatus(response.statusCode()));
			if (retry)
			{
				// Example: with 3 retries and 1000 ms, a server that keeps answering 503 is asked
				// four times, with about three seconds of waiting in all.
				Executor delayed = CompletableFuture.delayedExecutor(retryDelay, TimeUnit.MILLISECONDS);
				return CompletableFuture.supplyAsync(() -> sendWithRetry(request, retriesLeft - 1), delayed).thenCompose(f -> f);
			}
			if (error != null)
			{
				// Unwraps a CompletionException to its real cause, then wraps any cause that is
				// not an IOException, so callers only ever see IOException.
				Throwable cause = (error instanceof CompletionException && error.getCause() != null) ? error.getCause() : error;
				CompletableFuture<HttpResponse<String>> failed = new CompletableFuture<HttpResponse<String>>();
				failed.completeExceptionally(cause instanceof IOException ? cause : new IOException(cause));
				return failed;
			}
			// Also reached for 4xx answers other than 429, and for 5xx once retries run out, so
			// callers must check the status code themselves.
			return CompletableFuture.completedFuture(response);
		}).thenCompose(f -> f);
	}

	static boolean isRetryStatus(int status)
	{
		// True for 429 and every status of 500 or more; other 4xx answers such as 404 are returned
		// at once.
		return status == 429 || status >= 500;
	}
}
