package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The media file a VOD timed text provider looks for captions beside: its reader, where it is
 * and how it is read, and the caption request that came with it.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	/**
	 * Public fields, set by the constructor but writable by anyone holding the context.
	 */
	public IMediaReader mediaReader = null;
	/**
	 * The reader class, base path, media name, extension and stream are passed unchanged to
	 * RandomAccessReaderFactory to open the media file again.
	 */
	public String randomAccessReaderClass = null;
	/**
	 * May be null. The MP4 provider then keeps its default settings and converter classes.
	 */
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
