package com.lanteza.wms.mediacache.model;

/**
 * Names the log of the media cache's management bean registration.
 */
public class MediaCacheAdminMonitor
{
	/**
	 * The constructor is private and nothing here calls it, so the class exists only to be named.
	 */
	private MediaCacheAdminMonitor()
	{
	}
}
