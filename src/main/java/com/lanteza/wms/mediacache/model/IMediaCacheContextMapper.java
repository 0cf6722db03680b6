package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a played stream to the name of its media in the media cache (the class named by the
 * context mapper setting).
 */
public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);

	/**
	 * MediaCache uses this result as it is: no extension is added and no URL escaping is done.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String contextStr, String streamName, String streamExt);
}
