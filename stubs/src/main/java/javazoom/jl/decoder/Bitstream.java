/*
 * Stand-in for javazoom.jl.decoder.Bitstream of the patched MP3 library the program was written
 * against (no registry serves it; the jlayer 1.0.1 on Maven Central has another API). Own code,
 * written from the program's calls: walks the MPEG audio frames of a file read through the
 * program's IRandomAccessReader. readFrame skips a leading ID3v2 tag, syncs on the next frame
 * header (the first one only where the next frame follows it), stops before a trailing ID3v1 tag
 * and reads the frame's bytes after the header into frame_bytes. Free format frames are not
 * walked. No decoding to PCM.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

public class Bitstream
{
	// longest frame: MPEG-2.5 Layer II, 160 kbit/s, 8 kHz, padded
	private static final int MAX_FRAME_LENGTH = 2881;
	// header bits alike in all frames of a stream: sync, version, layer, sample rate
	private static final int FIXED_MASK = 0xFFFE0C00;
	private static final int ID3V1_SIZE = 128;

	// bytes of the current frame after its 4 header bytes, and those bytes
	public int framesize = 0;
	public byte[] frame_bytes = new byte[MAX_FRAME_LENGTH];

	private IRandomAccessReader reader = null;
	private Header header = new Header();
	private byte[] scan = new byte[4096];
	private byte[] work = new byte[10];

	private long end = -1;
	private long tailSize = 0;
	private long firstHeaderPos = -1;
	private int firstHeader = 0;
	private int foundHeader = 0;
	private boolean frameOpen = false;
	private long frameEnd = -1;
	private boolean closed = false;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	/**
	 * Reads the next frame from the reader's position on; null at the end of the audio data or
	 * after close. A frame read but not closed yet is handed out again while the reader has not
	 * been moved.
	 */
	public Header readFrame()
	{
		if (closed)
			return null;
		if (frameOpen && reader.getFilePointer() == frameEnd)
			return header;
		frameOpen = false;

		if (end < 0)
			findEnd();

		long pos = reader.getFilePointer();
		if (firstHeaderPos < 0)
			pos = skipID3v2(pos);

		pos = sync(pos);
		if (pos < 0)
			return null;

		int length = Header.frameLength(foundHeader);
		if (pos + length > end)
			return null;
		framesize = length - 4;
		if (read(pos + 4, frame_bytes, framesize) != framesize)
			return null;

		if (firstHeaderPos < 0)
		{
			firstHeaderPos = pos;
			firstHeader = foundHeader;
		}
		header.set(foundHeader, frame_bytes, framesize);
		frameOpen = true;
		frameEnd = reader.getFilePointer();
		return header;
	}

	/**
	 * Done with the frame readFrame handed out: the next readFrame reads on.
	 */
	public void closeFrame()
	{
		frameOpen = false;
	}

	/**
	 * Ends the walk: readFrame returns null from now on. The reader stays open (its owner closes it).
	 */
	public void close()
	{
		closed = true;
		frameOpen = false;
		framesize = 0;
	}

	/**
	 * Goes back to the first frame.
	 */
	public void rewind()
	{
		frameOpen = false;
		reader.seek(firstHeaderPos >= 0 ? firstHeaderPos : 0);
	}

	/**
	 * File position of the first frame header.
	 */
	public long header_pos()
	{
		return firstHeaderPos >= 0 ? firstHeaderPos : 0;
	}

	/**
	 * Bytes after the audio data: a trailing ID3v1 tag, else 0.
	 */
	public long tail_size()
	{
		if (end < 0)
			findEnd();
		return tailSize;
	}

	private void findEnd()
	{
		long pos = reader.getFilePointer();
		long length = reader.length();
		tailSize = 0;
		if (length >= ID3V1_SIZE && read(length - ID3V1_SIZE, work, 3) == 3 && work[0] == 'T' && work[1] == 'A' && work[2] == 'G')
			tailSize = ID3V1_SIZE;
		end = length - tailSize;
		reader.seek(pos);
	}

	private long skipID3v2(long pos)
	{
		while (pos + 10 <= end && read(pos, work, 10) == 10 && work[0] == 'I' && work[1] == 'D' && work[2] == '3')
		{
			// size is syncsafe (7 bits a byte) and leaves out the 10 byte header and the footer
			int size = ((work[6] & 0x7F) << 21) | ((work[7] & 0x7F) << 14) | ((work[8] & 0x7F) << 7) | (work[9] & 0x7F);
			pos += 10 + size + ((work[5] & 0x10) != 0 ? 10 : 0);
		}
		return pos;
	}

	/**
	 * Position of the first frame header at or after pos (its bits in foundHeader), or -1.
	 */
	private long sync(long pos)
	{
		// the usual case: the next frame starts right here
		if (pos + 4 <= end && read(pos, work, 4) == 4 && accept(intAt(work, 0), pos))
			return pos;

		while (pos + 4 <= end)
		{
			int n = read(pos, scan, (int) Math.min(scan.length, end - pos));
			if (n < 4)
				return -1;
			for (int i = 0; i + 4 <= n; i++)
			{
				if ((scan[i] & 0xFF) == 0xFF && accept(intAt(scan, i), pos + i))
					return pos + i;
			}
			pos += n - 3;
		}
		return -1;
	}

	private boolean accept(int h, long pos)
	{
		if (!Header.isHeader(h) || Header.frameLength(h) <= 0)
			return false;

		if (firstHeaderPos >= 0)
		{
			if ((h & FIXED_MASK) != (firstHeader & FIXED_MASK))
				return false;
		}
		else
		{
			// first frame: the data must end with it or the next frame follow it
			long next = pos + Header.frameLength(h);
			if (next + 4 <= end)
			{
				byte[] b = new byte[4];
				if (read(next, b, 4) != 4)
					return false;
				int h2 = intAt(b, 0);
				if (!Header.isHeader(h2) || (h2 & FIXED_MASK) != (h & FIXED_MASK))
					return false;
			}
			else if (next > end)
				return false;
		}
		foundHeader = h;
		return true;
	}

	private int read(long pos, byte[] buffer, int size)
	{
		reader.seek(pos);
		int total = 0;
		while (total < size)
		{
			int n = reader.read(buffer, total, size - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	private static int intAt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}
}
