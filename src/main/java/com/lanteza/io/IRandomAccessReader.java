package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access to a media file (local file, memory, media cache). init names the file
 * (basePath, mediaName, mediaExtension) before open().
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	/**
	 * Only sets where the next read starts; ScheduledRandomAccessReaderWrapper seeks its wrapped
	 * reader before every refill rather than relying on a kept position.
	 */
	public void seek(long pos);

	public long getFilePointer();

	/**
	 * Reads up to size bytes; returns the number read (fewer, down to 0, at the end).
	 */
	public int read(byte[] buffer, int offset, int size);

	/**
	 * Implementations must use this exact method name, or they will not override it.
	 */
	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
