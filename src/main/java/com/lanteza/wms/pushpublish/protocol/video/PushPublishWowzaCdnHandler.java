/*
 * Pushes a stream group to a remote stream target and keeps that target's access alive for as long
 * as the group publishes. load() reads the handler settings, builds the HTTP and stream-target
 * handlers, then creates a target or refreshes a stored one. It fills childParams from the
 * playback URL and an auth token, and sets up a bucket proxy handler that it registers in the
 * application properties. connect() starts a timer that refreshes the token every two seconds, and
 * disconnect() unregisters and shuts down the proxy. streamStop() schedules cleanup of leftover
 * files once no child streams remain, and streamStart() cancels it. streamTargetId, playbackUri
 * and authFailed are written to the publisher entry by updateEntry().
 */
package com.lanteza.wms.pushpublish.protocol.video;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.group.PushPublishGroupManager;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.wowzavideo.api.HttpRequestHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.BucketProxyAuthToken;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.StreamTargetRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.streamtargets.WowzaVideoStreamTarget;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class PushPublishWowzaCdnHandler extends PushPublishGroupManager
{
	public static final String STREAM_TARGET_ID_KEY = "";
	public static final String PLAYBACK_URL_KEY = "";
	
	private static final String placeholderKeyA = "";
	private static final String placeholderKeyB = "";
	
	/**
	 * Both request handlers are built together in load(), and only when its trigger parameter is
	 * present. Later token refreshes reuse them.
	 */
	private HttpRequestHandler httpRequestHandler;
	private StreamTargetRequestHandler streamTargetRequestHandler;
	/**
	 * Filled once in the constructor; setRegionStr only accepts a value that appears in this
	 * array.
	 */
	private final String[] regions;
	private BucketProxyRequestHandler bucketProxyRequestHandler;
	/**
	 * Comes either from saved parameters in load() or from the target that was created or
	 * refreshed.
	 */
	private String streamTargetId;
	private String regionStr;
	private String playbackUri;
	/**
	 * Set when the auth step fails in load() or in a refresh. It decides what updateEntry writes
	 * and what getConnectedState reports.
	 */
	private boolean authFailed = false;

	
	private BucketProxyAuthToken bucketProxyAuthToken;
	/**
	 * At most one cleanup is pending at a time; null means none is scheduled.
	 */
	private Future<?> streamTargetCleanupTask;
	/**
	 * Milliseconds. The cleanup delay is twice this value, so the default gives 240000 ms.
	 */
	private long playlistTimeout = 120000;
	private boolean httpDebugLog = false;

	public PushPublishWowzaCdnHandler() throws LicensingException
	{
		super();
		// load regions from server properties
		WMSProperties p = Server.getInstance().getProperties();
		// The property value is split, blank pieces are dropped and the rest are trimmed, so the
		// array can be empty.
		regions = Arrays.stream(p.getPropertyStr(RtpBufferedStringDecoder.indexOf(-43, ""), RtpBufferedStringDecoder.indexOf(95, "")).split("")).filter(Predicate.not(String::isBlank)).map(String::trim).toArray(String[]::new);
	}
	
	/**
	 * Reads the stored entry for this vhost, application and entry name. It writes the target id
	 * and playback URL when auth has not failed and an id is known; otherwise it writes a false
	 * flag. It only warns and writes nothing when no publisher is set.
	 */
	private final void updateEntry() throws IOException
	{
		if (pushPublisher == null)
		{
			logWarn(CdnStringDecoder.lastIndexOf("", 72), CdnStringDecoder.lastIndexOf("", 5));
			return;
		}
		Map<String, String> entryMap = pushPublisher.readEntry(appInstance.getVHost(),
				appInstance.getName(), entryName, true);
		if (!authFailed && streamTargetId != null)
		{
			entryMap.put(CdnStringDecoder.lastIndexOf("", 5), streamTargetId);
			entryMap.put(CdnStringDecoder.lastIndexOf("", 1197), playbackUri);
		} else
			entryMap.put(CdnStringDecoder.lastIndexOf("", 4), String.valueOf(false));
		pushPublisher.writeEntry(appInstance.getVHost(),
				appInstance.getName(), entryName, entryMap);
	}

	@Override
	public void init(IApplicationInstance appInstance, String pushPublishID,
			IMediaStream stream, Map<String, String> hostPort, Map<String, String> applyDetails, IPushPublisher publisher, boolean autoStart)
	{
		try {
			super.init(appInstance, pushPublishID, stream, hostPort, applyDetails, publisher, autoStart);
		} catch (ParseException e) {}
	}
	
	@Override
	public void load(HashMap<String, String> parameters)
	{	
		// When the trigger key is present, the handler settings are taken from the parameters.
		// Otherwise the matching keys are only copied into myMap.
		if (parameters.containsKey(CdnStringDecoder.lastIndexOf("", -52)))
		{
			setPlaylistTimeout(PushPublishUtils.getMapString(parameters, CdnStringDecoder.lastIndexOf("", 825)));
			setStreamTargetId(PushPublishUtils.removeMapString(parameters, CdnStringDecoder.lastIndexOf("", 5)));
			setPlaybackUri(PushPublishUtils.removeMapString(parameters, CdnStringDecoder.lastIndexOf("", 305)));
			setRegionStr(PushPublishUtils.removeMapString(parameters, CdnStringDecoder.lastIndexOf("", 138)));
			setHttpDebugLog(PushPublishUtils.removeMapString(parameters, CdnStringDecoder.lastIndexOf("", 101)));
		}
		else
		{
			// copy matching parameters into myMap
			myMap.computeIfAbsent(CdnStringDecoder.lastIndexOf("", 6), (s) -> parameters.get(CdnStringDecoder.lastIndexOf("", -52)));
			
			// Keys that start with any of three prefixes, compared in lower case, are copied.
			// computeIfAbsent keeps any value myMap already holds.
			parameters.entrySet().stream()
			.filter((e) -> {
				try {
					return e.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(150, "")) || e.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(5, "")) || e.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(4, ""));
				} catch (ParseException e1) {
					return false;
				}
			})
			.forEach((e) -> {
				try {
					myMap.computeIfAbsent(e.getKey(), (s) -> {
						try {
							return e.getValue();
						} catch (ParseException e1) {
							return null;
						}
					});
				} catch (ParseException e1) {
				}
			});
		}
		
		// Runs after the handler's own settings have been taken out of the map.
		super.load(parameters);
		
		try
		{
			if (parameters.containsKey(CdnStringDecoder.lastIndexOf("", 891)))
			{
				try
				{
					
					// Uses httpDebugLog, so setHttpDebugLog above must run first.
					httpRequestHandler = new HttpRequestHandler(appInstance, entryName, httpDebugLog);
					streamTargetRequestHandler = new StreamTargetRequestHandler(appInstance, httpRequestHandler, httpDebugLog);


					
					// check for a target, create one if necessary
					WowzaVideoStreamTarget target = null;
					// Without a saved id a new target is created in regionStr, which may be null.
					// With a saved id, that target is refreshed.
					if (streamTargetId == null)
						target = streamTargetRequestHandler.createWvStreamTarget(entryName, regionStr);
					else
						target = streamTargetRequestHandler.refreshWvStreamTarget(streamTargetId);
					
					// A null target leaves any id and URL loaded from the parameters in place.
					if (target != null)
					{
						streamTargetId = target.getId();
						playbackUri = target.getPlaybackUrl();
					}
					
					// fail handling
					if (streamTargetId == null || playbackUri == null)
					{
						// Thrown as an auth error with status 400 so that the catch below marks
						// the auth as failed and clears execute.
						throw new WowzaVideoAuthException(400, CdnStringDecoder.lastIndexOf("", 5) + streamTargetId + CdnStringDecoder.lastIndexOf("", 1) + playbackUri);
					}
					
					
					// parse playback url to retrieve child params
					bucketProxyAuthToken = streamTargetRequestHandler.getBucketProxyAuthToken(streamTargetId);
					// Needs bucketProxyAuthToken, which is fetched just above. initBucketProxy
					// then passes the same token to the proxy handler.
					populateChildParams();
					initBucketProxy();
				}
				catch (WowzaVideoAuthException e)
				{
					logError(CdnStringDecoder.lastIndexOf("", -71), CdnStringDecoder.lastIndexOf("", 6) + e.getStatus() + CdnStringDecoder.lastIndexOf("", 1015) + e.getMessage());
					authFailed = true;
					execute = false;
				}
				catch (Exception e)
				{
					// Other failures are only logged. authFailed stays false, so updateEntry can
					// still write an id.
					logError(CdnStringDecoder.lastIndexOf("", -11), e.getMessage());
				}
				
				// Runs after either outcome and stores the id and URL, or the failure flag.
				updateEntry();
			}
			else
			{
				// move prefixed keys into the child params
				parameters.replaceAll((k, v) -> {
					try {
						if (k.toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(855, "")) || k.toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(4, "")))
						{
							childParams.put(k, v);
							return null;
						}
					} catch (ParseException e) {
						return null;
					}
					
					return v;
				});
			}
		}
		
		catch (Exception e)
		{
			// Catches failures outside the inner block, such as an IOException from updateEntry,
			// and stops publishing.
			logError(CdnStringDecoder.lastIndexOf("", 103), e.getMessage());
			authFailed = true;
			execute = false;
		}
	}
	
	private final void initBucketProxy()
	{
		// parseBoolean gives true only for "true" in any case, so a missing or other value turns
		// the flag off.
		boolean bucketProxyFlag = Boolean.parseBoolean(myMap.getOrDefault(CdnStringDecoder.lastIndexOf("", 2397), CdnStringDecoder.lastIndexOf("", -102)));
		bucketProxyRequestHandler = new BucketProxyRequestHandler(appInstance, httpRequestHandler, streamTargetId, bucketProxyFlag, isDebugLog());
		bucketProxyRequestHandler.updateAuthToken(bucketProxyAuthToken);
	    
		// register this handler in the application properties; removed again in disconnect()
		appInstance.getProperties().setProperty(CdnStringDecoder.lastIndexOf("", 253) + streamTargetId, bucketProxyRequestHandler);
	}
	
	/**
	 * Takes the host and the path element at index 1 from the playback URL, and adds the target id
	 * and the token's uptime id. The group name becomes the token's stream name. A malformed URL
	 * throws here and is logged by load().
	 */
	private final void populateChildParams() throws MalformedURLException
	{
		URL wvEndpointUrl = new URL(playbackUri);
		childParams.put(CdnStringDecoder.lastIndexOf("", 93), wvEndpointUrl.getHost());
		String[] path = wvEndpointUrl.getPath().split("");
		childParams.put(CdnStringDecoder.lastIndexOf("", 125), path[1]);
		childParams.put(CdnStringDecoder.lastIndexOf("", 4), streamTargetId);
		childParams.put(CdnStringDecoder.lastIndexOf("", 3), bucketProxyAuthToken.getUptimeId());
		groupName = bucketProxyAuthToken.getStreamName();
	}
	
	@Override
	public void connect()
	{
		// Uses the lock inherited from the base class. super.connect() runs after the lock has
		// been released.
		synchronized (lock)
		{
			if (execute)
			{
				// schedule auth refresh
				updateTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						if (execute)
							try {
								refreshAuthToken();
							} catch (IOException e) {
								logError(CdnStringDecoder.lastIndexOf("", 1485), e);
							}
					}
				}, 2000, 2000);
				
				logInfo(CdnStringDecoder.lastIndexOf("", 589), CdnStringDecoder.lastIndexOf("", 1161) + playbackUri);
			}
		}
		
		super.connect();
	}
	
	@Override
	public void disconnect(boolean isUnregister)
	{
		// Removes the handler that initBucketProxy stored in the properties under a key built from
		// streamTargetId.
		appInstance.getProperties().remove(RtpBufferedStringDecoder.indexOf(170, "") + streamTargetId);
		// The proxy handler is still null when load() did not reach initBucketProxy.
		if (bucketProxyRequestHandler != null)
			bucketProxyRequestHandler.shutdown();
		else
			logDebug(RtpBufferedStringDecoder.indexOf(3, ""), appInstance.getName() + RtpBufferedStringDecoder.indexOf(5, ""));
		super.disconnect(isUnregister);
	}

	@Override
	public void streamStart(String playlistName, IMediaStream stream)
	{
		super.streamStart(playlistName, stream);
		
		// cancel the pending cleanup task once streams are back
		if (!childStreams.isEmpty())
		{
			if (streamTargetCleanupTask != null)
			{
				// cancel(true) also interrupts the cleanup if it has already started.
				streamTargetCleanupTask.cancel(true);
				streamTargetCleanupTask = null;
			}
		}
	}
	
	@Override
	public void streamStop(String playlistName, IMediaStream stream)
	{
		try {
			super.streamStop(playlistName, stream);

			// Only the stop that leaves no child streams schedules a cleanup, and only while none
			// is pending.
			if (childStreams.isEmpty())
			{
				
				// delete remaining files after twice the playlist timeout
				if (streamTargetCleanupTask == null)
				{
					// Each schedule creates its own single-thread scheduler.
					streamTargetCleanupTask = Executors.newSingleThreadScheduledExecutor().schedule(() -> {
						try {
							bucketProxyRequestHandler.deleteRemainingFiles();
						} catch (ParseException e) {}
					}, playlistTimeout * 2, TimeUnit.MILLISECONDS);
				}
			}
		} catch (ParseException e) {}
	}

	@Override
	public int getConnectedState()
	{
		// Defaults to 0 when the base call throws.
		int state = 0;
		try {
			state = super.getConnectedState();
			// With no child sessions, the state shows only the auth result: 1 when auth has not
			// failed, 0 when it has. Otherwise the base state is kept.
			if (childSessions.isEmpty())
				state = authFailed ? 0 : 1;
		} catch (ParseException e) {
			state = 0;
		}
		return state;
	}

	/**
	 * Fetches a fresh token for the target. An auth error marks the failure, disconnects with
	 * unregister and stores the failure flag. A null token also disconnects. The result is then
	 * handed to the proxy handler.
	 */
	private final void refreshAuthToken() throws IOException
	{
		BucketProxyAuthToken refreshAuthToken = null;
		try {
			refreshAuthToken = streamTargetRequestHandler.getBucketProxyAuthToken(streamTargetId);
		}
		catch (WowzaVideoAuthException e) {
			logWarn(RtpBufferedStringDecoder.indexOf(5, ""), RtpBufferedStringDecoder.indexOf(157, "") + e.getStatus() + RtpBufferedStringDecoder.indexOf(101, "") + e.getMessage());
			authFailed = true;
			disconnect(true);
			updateEntry();
		}
		if (refreshAuthToken == null)
			disconnect(true);
		
		bucketProxyRequestHandler.updateAuthToken(refreshAuthToken);
	}
	
	protected void setPlaylistTimeout(String playlistTimeoutStr)
	{
		// An empty or non-numeric value keeps the previous timeout.
		if(!StringUtils.isEmpty(playlistTimeoutStr))
			try
			{
				playlistTimeout = Long.parseLong(playlistTimeoutStr);
			}
			catch (NumberFormatException e) {}
	}
	
	protected void setStreamTargetId(String streamTargetIdStr)
	{
		// An empty value keeps the id loaded earlier or left unset.
		if(!StringUtils.isEmpty(streamTargetIdStr))
			streamTargetId = streamTargetIdStr;
	}
	
	protected void setPlaybackUri(String playbackUriStr)
	{
		// An empty value keeps the previous URL.
		if(!StringUtils.isEmpty(playbackUriStr))
			playbackUri = playbackUriStr;
	}
	
	protected void setRegionStr(String regionStringStr)
	{
		try {
			if (!StringUtils.isEmpty(regionStringStr))
			{
				// The trimmed input is matched against regions without regard to case, and the
				// configured spelling is stored. For example, " Foo " matches a configured "foo"
				// and stores "foo". No match leaves null and logs an error.
				regionStr = Arrays.stream(regions).filter(regionStringStr.trim()::equalsIgnoreCase).findAny().orElse(null);
				if (regionStr == null)
					logError(RtpBufferedStringDecoder.indexOf(67, ""), RtpBufferedStringDecoder.indexOf(399, "") + regionStringStr);
			}
		} catch (ParseException e) {}
	}

	protected void setHttpDebugLog(String httpDebugLogStr)
	{
		// "TRUE" gives true; any value other than "true" in some case, such as "yes", gives false.
		if(!StringUtils.isEmpty(httpDebugLogStr))
			httpDebugLog = Boolean.parseBoolean(httpDebugLogStr);
	}
}
