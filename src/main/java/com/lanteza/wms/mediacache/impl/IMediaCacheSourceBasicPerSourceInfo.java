package com.lanteza.wms.mediacache.impl;

/**
 * What a media cache source keeps per origin it reads from (an HTTP host, for one).
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	/**
	 * Identifies the origin this info belongs to.
	 */
	public String getName();
}
