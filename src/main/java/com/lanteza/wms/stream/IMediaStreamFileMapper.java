/*
 * Maps a stream to a File for reading or for writing, either from the stream alone or from a given
 * name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public abstract File streamToFileForRead(IMediaStream stream);

	public abstract File streamToFileForRead(IMediaStream stream, String name, String ext, String query);

	public abstract File streamToFileForWrite(IMediaStream stream);

	public abstract File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
