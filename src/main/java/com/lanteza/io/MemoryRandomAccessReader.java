/*
 * Serves reads from a slice of a byte array, offset onward for len bytes, through the same reader
 * interface used for files. position is relative to the slice start: open resets it to 0, seek
 * sets it, and read copies only when the whole request fits in what remains. The media names and
 * paths from init are just stored and used to form getPath.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MemoryRandomAccessReader implements IRandomAccessReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;
	private int position = 0;

	private IApplicationInstance applicationInstance = null;
	private IMediaStream mediaStream = null;
	private String basePath = null;
	private String mediaName = null;
	private String mediaExtension = null;
	private boolean isOpen = false;

	private int direction = 0;

	
	public MemoryRandomAccessReader()
	{
	}

	
	public MemoryRandomAccessReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	///// implementation of IRandomAccessReader

	@Override
	public void init(IApplicationInstance applicationInstance, IMediaStream mediaStream, String basePath, String mediaName, String extension)
	{
		this.applicationInstance = applicationInstance;
		this.mediaStream = mediaStream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = extension;
	}

	@Override
	public void open() throws IOException
	{
		this.isOpen = true;
		this.position = 0;

	}

	@Override
	public void close() throws IOException
	{
		this.isOpen = false;
	}

	@Override
	public boolean isOpen()
	{
		return isOpen;
	}

	@Override
	public void seek(long pos)
	{
		// The long is cast to int; any position past len makes every later read return 0, since no
		// request then fits.
		position = (int) pos;
	}

	@Override
	public long getFilePointer()
	{
		return position;
	}

	@Override
	public int read(byte[] b, int off, int sz)
	{
		// All or nothing: with len 100 and position 90, a read of 10 copies bytes offset + 90 to
		// offset + 99 and returns 10, while a read of 11 copies nothing, returns 0 and leaves
		// position alone.
		if (sz <= (len - position))
		{
			System.arraycopy(buffer, offset + position, b, off, sz);
			position = position + sz;
			return sz;
		}
		return 0;
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		return true;
	}

	@Override
	public long lastModified()
	{
		return 0;
	}

	@Override
	public long length()
	{
		// The slice length len, not buffer.length.
		return len;
	}

	@Override
	public String getPath()
	{
		// Before init both parts are null, giving the string "null/null".
		return basePath + "/" + mediaName;
	}

	///// getters and setters

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

}
