package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads ahead on another reader: reads are served from a buffer of readAheadSize bytes, which is
 * refilled from the current position when a read is not wholly in it or fewer than
 * readAheadTrigger bytes are left ahead (the bytes still ahead are kept). Many small reads thus
 * become few large ones.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private final IRandomAccessReader reader;
	private final int readAheadSize;
	private final int readAheadTrigger;

	private final Object lock = new Object();
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long position = 0;

	/**
	 * stream is the stream the reads are for; the buffering itself does not use it.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.reader = reader;
		// A size below 1 becomes 1; with a zero-length buffer fill could read nothing, and every
		// read would return 0.
		this.readAheadSize = Math.max(1, readAheadSize);
		// The trigger is clamped to 0..readAheadSize. Example: size 65536 with trigger 100000
		// gives trigger 65536, so almost every read refills.
		this.readAheadTrigger = Math.max(0, Math.min(readAheadTrigger, this.readAheadSize));
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		// A new file makes the buffered bytes meaningless, so they are dropped and the position
		// starts at 0; the array itself is kept.
		synchronized (lock)
		{
			bufferLen = 0;
			position = 0;
		}
	}

	/**
	 * Opens the wrapped reader unless it is open already; reading starts at its position.
	 */
	@Override
	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		synchronized (lock)
		{
			if (buffer == null)
				buffer = new byte[readAheadSize];
			bufferLen = 0;
			// After this, seek only moves this wrapper's position; the wrapped reader is moved at
			// the next refill.
			position = reader.getFilePointer();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (lock)
		{
			// A read after close allocates a new buffer, so the wrapper can still be used.
			buffer = null;
			bufferLen = 0;
		}
		reader.close();
	}

	@Override
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	@Override
	public void seek(long pos)
	{
		synchronized (lock)
		{
			// Negative positions become 0. The buffer is kept, so seeking back inside it needs no
			// new read.
			position = pos < 0 ? 0 : pos;
		}
	}

	@Override
	public long getFilePointer()
	{
		synchronized (lock)
		{
			return position;
		}
	}

	@Override
	public int read(byte[] dest, int offset, int size)
	{
		// One lock guards buffer, bufferStart, bufferLen and position, and the wrapped reader is
		// read while it is held, so concurrent reads run one at a time.
		synchronized (lock)
		{
			if (buffer == null)
				buffer = new byte[readAheadSize];

			int total = 0;
			while (size > 0)
			{
				int available = bufferedFrom(position);
				// Example: 10 bytes buffered, size 4, trigger 16 → refill even though the read
				// fits, keeping the buffer full ahead of the position.
				if (available < size || available < readAheadTrigger)
				{
					fill();
					available = bufferedFrom(position);
				}
				// Zero after a refill means the wrapped reader returned nothing more, so the
				// result may be shorter than size.
				if (available <= 0)
					break;

				int len = Math.min(available, size);
				// The cast to int holds because position lies less than bufferLen past
				// bufferStart.
				System.arraycopy(buffer, (int)(position - bufferStart), dest, offset + total, len);
				position += len;
				total += len;
				size -= len;
			}
			return total;
		}
	}

	private int bufferedFrom(long pos)
	{
		// Example: bufferStart 1000, bufferLen 500 → pos 1200 gives 300, while pos 1500 or 999
		// gives 0.
		if (pos < bufferStart || pos >= bufferStart + bufferLen)
			return 0;
		return (int)(bufferStart + bufferLen - pos);
	}

	/**
	 * Refills the buffer so it starts at the current position, keeping the bytes already there.
	 */
	private void fill()
	{
		// Example: 500 bytes from 1000 with position 1200 moves bytes 1200..1499 to index 0;
		// bufferStart becomes 1200, bufferLen 300, and reading resumes at 1500.
		int keep = bufferedFrom(position);
		if (keep > 0)
			System.arraycopy(buffer, (int)(position - bufferStart), buffer, 0, keep);
		bufferStart = position;
		bufferLen = keep;

		// The seek skips the kept bytes so they are not read twice, and is needed because seek on
		// the wrapper never moves the wrapped reader.
		reader.seek(bufferStart + bufferLen);
		while (bufferLen < buffer.length)
		{
			int read = reader.read(buffer, bufferLen, buffer.length - bufferLen);
			// Zero or less stops filling, leaving the buffer partly full.
			if (read <= 0)
				break;
			bufferLen += read;
		}
	}

	@Override
	public int getDirecton()
	{
		return reader.getDirecton();
	}

	@Override
	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	@Override
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	@Override
	public String getMediaName()
	{
		return reader.getMediaName();
	}

	@Override
	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	@Override
	public boolean exists()
	{
		return reader.exists();
	}

	@Override
	public long lastModified()
	{
		return reader.lastModified();
	}

	@Override
	public long length()
	{
		return reader.length();
	}

	@Override
	public String getPath()
	{
		return reader.getPath();
	}
}
