/*
 * Contract for writing one named chunk artifact: init supplies the application, stream, file
 * system and media name, and open, write from a caller's buffer at an offset, and close act on it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a chunk artifact of a DVR file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public void open() throws IOException;

	public void write(byte[] buffer, int offset, int length) throws IOException;

	public void close() throws IOException;
}
