/*
 * The methods cover the reader's whole use: init and the two setters configure it for one media
 * file, exists, open, isOpen and close manage access to that file, and hasValidContents and
 * getTimedText report what was read.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * Reads a timed text (caption) file and hands it out as a TimedTextRepresentation.
 */
public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readType, String basePath, String mediaName);

	public void setProperties(WMSProperties props);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public String getMediaExtension();

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public String getPath();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();
}
