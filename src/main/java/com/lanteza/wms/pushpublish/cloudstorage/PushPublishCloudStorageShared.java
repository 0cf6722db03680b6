package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Logging and cache header settings shared by the cloud storage controllers.
 */
public abstract class PushPublishCloudStorageShared
{
	/** property: Cache-Control value of media segments */
	public static final String PROP_CACHE_CONTROL_MEDIA = "cloudStorageCacheControlMedia";
	/** property: Cache-Control value of playlists */
	public static final String PROP_CACHE_CONTROL_PLAYLIST = "cloudStorageCacheControlPlaylist";

	public static final String DEFAULT_CACHE_CONTROL_MEDIA = "max-age=3600";
	public static final String DEFAULT_CACHE_CONTROL_PLAYLIST = "no-cache";

	/**
	 * getClass runs on the actual object, so this is the subclass's simple name.
	 */
	protected final String CLASSNAME = getClass().getSimpleName();
	protected WMSLogger logger = WMSLoggerFactory.getLogger(getClass());
	protected boolean debugLog = false;

	public void init(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * @return the Cache-Control value for media segments of the given MIME type
	 */
	public String getMediaCacheHeader(String mimeType, WMSProperties props)
	{
		// With no properties the default is used. Otherwise the property overrides it.
		if (props == null)
			return DEFAULT_CACHE_CONTROL_MEDIA;
		return props.getPropertyStr(PROP_CACHE_CONTROL_MEDIA, DEFAULT_CACHE_CONTROL_MEDIA);
	}

	/**
	 * @return the Cache-Control value for playlists of the given MIME type
	 */
	public String getPlaylistCacheHeader(String mimeType, WMSProperties props)
	{
		if (props == null)
			return DEFAULT_CACHE_CONTROL_PLAYLIST;
		return props.getPropertyStr(PROP_CACHE_CONTROL_PLAYLIST, DEFAULT_CACHE_CONTROL_PLAYLIST);
	}

	/**
	 * The base controller overrides this to return the bucket name.
	 */
	public String getContextStr()
	{
		return CLASSNAME;
	}

	public void logDebug(String method, String message)
	{
		// Debug messages are logged at info level, and only when debug is on.
		if (debugLog)
			logger.info(CLASSNAME + "." + method + ": " + message);
	}

	public void logInfo(String method, String message)
	{
		logger.info(CLASSNAME + "." + method + ": " + message);
	}

	public void logWarn(String method, String message)
	{
		logger.warn(CLASSNAME + "." + method + ": " + message);
	}

	public void logError(String method, String message)
	{
		logger.error(CLASSNAME + "." + method + ": " + message);
	}

	public void logError(String method, String message, Exception e)
	{
		logger.error(CLASSNAME + "." + method + ": " + message, e);
	}
}
