/*
 * Contract for reading one named chunk artifact: init supplies the application, stream, file
 * system and media name, and open, length, read into a caller's buffer at an offset, and close act
 * on that artifact.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a chunk artifact of a DVR file system.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public String getMediaName();

	public void open() throws IOException;

	public long length();

	public int read(byte[] buffer, int offset, int length) throws IOException;

	public void close() throws IOException;
}
