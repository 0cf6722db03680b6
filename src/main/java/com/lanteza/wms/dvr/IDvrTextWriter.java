package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a text artifact (a manifest) of a DVR file system.
 */
public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	/**
	 * Takes effect for the next open.
	 */
	public void setAppend(boolean append);

	public void open() throws IOException;

	public void write(String text) throws IOException;

	public void close() throws IOException;
}
