/*
 * Declares a reader for a media list. It is set up through init with the application instance,
 * stream, read type, base path, media name and HTTP streamer session; the session can be replaced
 * later. It also takes a MediaReaderItem and properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaListReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);

	public abstract void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public abstract void setProperties(WMSProperties properties);

	public abstract String getMediaExtension();

	public abstract IHTTPStreamerSession getHTTPStreamerSession();

	public abstract void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
