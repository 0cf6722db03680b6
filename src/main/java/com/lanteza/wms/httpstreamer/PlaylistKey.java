/*
 * Immutable value of four strings, any of which may be null. It is a hash map key because equals
 * and hashCode cover all four fields in the same way.
 */
package com.lanteza.wms.httpstreamer;

/**
 * Identifies one live media playlist: application, application instance, stream and the
 * content type (rendition) of the playlist. Used as map key, so equal when all parts are equal.
 */
public class PlaylistKey
{
	private final String appName;
	private final String appInstanceName;
	private final String streamName;
	private final String contentType;
	
	public PlaylistKey(String appName, String appInstanceName, String streamName, String contentType)
	{
		this.appName = appName;
		this.appInstanceName = appInstanceName;
		this.streamName = streamName;
		this.contentType = contentType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof PlaylistKey))
			return false;
		
		PlaylistKey other = (PlaylistKey)obj;
		return equals(appName, other.appName) && equals(appInstanceName, other.appInstanceName) && equals(streamName, other.streamName) && equals(contentType, other.contentType);
	}
	
	/**
	 * Null-safe comparison: two nulls match, and a null never matches a non-null string.
	 */
	private static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
	
	@Override
	public int hashCode()
	{
		// Folds the four field hashes with the 17/31 scheme, counting null as 0, so keys that are
		// equal by equals always hash alike; field order matters, so swapping two values usually
		// changes the hash.
		int hash = 17;
		hash = hash * 31 + (appName == null ? 0 : appName.hashCode());
		hash = hash * 31 + (appInstanceName == null ? 0 : appInstanceName.hashCode());
		hash = hash * 31 + (streamName == null ? 0 : streamName.hashCode());
		hash = hash * 31 + (contentType == null ? 0 : contentType.hashCode());
		return hash;
	}
	
	@Override
	public String toString()
	{
		// For example "live", "_definst_", "myStream", "video" prints as
		// live/_definst_/myStream[video]; null parts print as "null".
		return appName + "/" + appInstanceName + "/" + streamName + "[" + contentType + "]";
	}
}
