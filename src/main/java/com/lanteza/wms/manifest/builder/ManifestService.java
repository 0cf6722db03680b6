package com.lanteza.wms.manifest.builder;

import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.model.ManifestModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds the current playlist of every live playlist key, as published by the packetizers, and
 * hands each new version to the listeners registered for that key (requests waiting for a
 * segment or part that is not there yet).
 */
public class ManifestService
{
	public static final String TEMPLATE_APPNAME = "appName";
	public static final String TEMPLATE_APPINSTANCENAME = "appInstanceName";
	public static final String TEMPLATE_STREAMNAME = "streamName";
	public static final String TEMPLATE_CONTENTTYPE = "contentType";
	
	/**
	 * A single lock guards both maps.
	 */
	private static final Object lock = new Object();
	private static final Map<PlaylistKey, ManifestModel> manifests = new HashMap<PlaylistKey, ManifestModel>();
	private static final Map<PlaylistKey, List<Consumer<ManifestUpdate>>> listeners = new HashMap<PlaylistKey, List<Consumer<ManifestUpdate>>>();
	
	/**
	 * Returns the current playlist of the key named by the template values (application,
	 * application instance, stream and content type), or null when none is published.
	 */
	public static ManifestModel getManifestModel(Map<String, ? extends Object> templateValues, IHTTPStreamerSession httpSession, RequestInfo requestInfo)
	{
		// A missing template value becomes a null part of the key.
		PlaylistKey playlistKey = new PlaylistKey(getValue(templateValues, TEMPLATE_APPNAME), getValue(templateValues, TEMPLATE_APPINSTANCENAME),
				getValue(templateValues, TEMPLATE_STREAMNAME), getValue(templateValues, TEMPLATE_CONTENTTYPE));
		synchronized(lock)
		{
			return manifests.get(playlistKey);
		}
	}
	
	private static String getValue(Map<String, ? extends Object> templateValues, String key)
	{
		Object value = templateValues == null ? null : templateValues.get(key);
		return value == null ? null : value.toString();
	}
	
	public static void registerManifestRequest(PlaylistKey playlistKey, Consumer<ManifestUpdate> listener)
	{
		synchronized(lock)
		{
			List<Consumer<ManifestUpdate>> keyListeners = listeners.get(playlistKey);
			if (keyListeners == null)
			{
				keyListeners = new ArrayList<Consumer<ManifestUpdate>>();
				listeners.put(playlistKey, keyListeners);
			}
			// A second registration of the same listener is ignored, so each listener is called
			// once per update.
			if (!keyListeners.contains(listener))
				keyListeners.add(listener);
		}
	}
	
	public static void unRegisterManifestRequest(PlaylistKey playlistKey, Consumer<ManifestUpdate> listener)
	{
		synchronized(lock)
		{
			List<Consumer<ManifestUpdate>> keyListeners = listeners.get(playlistKey);
			if (keyListeners != null)
			{
				keyListeners.remove(listener);
				// The key's entry goes away with its last listener.
				if (keyListeners.isEmpty())
					listeners.remove(playlistKey);
			}
		}
	}
	
	/**
	 * Publishes a new version of a playlist and passes it to the key's listeners.
	 */
	public static void updateManifest(PlaylistKey playlistKey, ManifestModel manifest)
	{
		List<Consumer<ManifestUpdate>> keyListeners = null;
		synchronized(lock)
		{
			// Stored before the listeners are called, so a listener that reads this key sees the
			// new version.
			manifests.put(playlistKey, manifest);
			List<Consumer<ManifestUpdate>> registered = listeners.get(playlistKey);
			if (registered != null)
				keyListeners = new ArrayList<Consumer<ManifestUpdate>>(registered);
		}
		
		if (keyListeners == null)
			return;
		
		ManifestUpdate update = new ManifestUpdate(playlistKey, manifest);
		for(Consumer<ManifestUpdate> listener : keyListeners)
		{
			try
			{
				listener.accept(update);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ManifestService.class).error("ManifestService.updateManifest[" + playlistKey + "]: ", e);
			}
		}
	}
	
	/**
	 * Withdraws the playlist of a key whose stream has stopped.
	 */
	public static void removeManifest(PlaylistKey playlistKey)
	{
		synchronized(lock)
		{
			// Listeners stay registered and hear nothing more until the next update for the key.
			manifests.remove(playlistKey);
		}
	}
}
