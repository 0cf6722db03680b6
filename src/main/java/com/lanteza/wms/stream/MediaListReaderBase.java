/*
 * Holds the state list readers share and fills it in init: application instance, stream, read
 * type, base path, media name, reader definition and HTTP streamer session. init reads the file
 * extension from the reader definition, so setMediaReaderItem must be called first or init throws
 * a NullPointerException.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * This is a monitor for subclasses. init replaces it with the stream when one is given, so all
	 * readers initialised with the same stream share one monitor.
	 */
	protected Object lock = new Object();
	/**
	 * The default type label comes from a lookup call; init lowercases it.
	 */
	protected String mediaReaderType = Base64.indexOf(53 * 63, "");
	protected String mediaReaderExt = Base64.indexOf(63 * 43, "");

	protected IHTTPStreamerSession httpStreamerSession = null;

	public MediaListReaderBase()
	{}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		// With a null stream the reader keeps its own private lock object.
		this.lock = (stream != null ? stream : lock);
		this.mediaReadType = mediaReadType;
		// This lowercases the field's current value, not the mediaReadType parameter.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		// The extension field is copied from the already lowercased type, so both fields end up
		// equal.
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// A NullPointerException is thrown here when no reader definition has been set.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpSession;
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

}
