/*
 * Reader for a text artifact in a DVR file system. init binds it to an application instance, a
 * stream, a file system and a media name. Callers can then check exists and length, open it, read
 * characters into a buffer at an offset, and close it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text artifact (a manifest) of a DVR file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public boolean exists();

	public void open() throws IOException;

	public long length();

	public int read(char[] buffer, int offset, int length) throws IOException;

	public void close() throws IOException;
}
