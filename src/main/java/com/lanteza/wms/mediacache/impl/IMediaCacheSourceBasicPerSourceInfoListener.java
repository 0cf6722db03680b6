/*
 * Callbacks for a per-origin source info that is added to or removed from a media cache source.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);

	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
}
