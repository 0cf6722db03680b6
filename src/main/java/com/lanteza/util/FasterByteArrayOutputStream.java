/*
 * Collects written bytes as an ordered list of ByteBuffer pieces plus one open block that copied
 * writes fill. A full block is closed into the list and a new one started. A reference write
 * closes the open block first and then wraps the caller's array as its own piece. size counts
 * every byte in both, and getBuffers and toByteArray read them back in write order.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Output stream into a list of memory blocks: growing never copies what was written, and bytes
 * written by reference are kept as they are.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 4096;

	private final int blockSize;
	private final List<ByteBuffer> pieces = new ArrayList<ByteBuffer>();
	private byte[] current = null;
	private int currentLen = 0;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
		this(DEFAULT_BLOCKSIZE);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = Math.max(1, blockSize);
	}

	@Override
	public synchronized void write(int b)
	{
		// A null current means no block exists yet, or a reference write closed the last one.
		if (current == null || currentLen >= current.length)
			newBlock(1);
		current[currentLen++] = (byte)b;
		size++;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len)
	{
		while (len > 0)
		{
			if (current == null || currentLen >= current.length)
				newBlock(len);
			int copy = Math.min(len, current.length - currentLen);
			System.arraycopy(buffer, offset, current, currentLen, copy);
			currentLen += copy;
			offset += copy;
			len -= copy;
			size += copy;
		}
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len, boolean reference)
	{
		if (!reference)
		{
			write(buffer, offset, len);
			return;
		}
		if (len <= 0)
			return;
		// Closing the open block first keeps the order, because later copied bytes go into a new
		// block placed after this piece.
		closeBlock();
		pieces.add(ByteBuffer.wrap(buffer, offset, len));
		size += len;
	}

	private void newBlock(int minSize)
	{
		closeBlock();
		current = new byte[Math.max(blockSize, minSize)];
		currentLen = 0;
	}

	private void closeBlock()
	{
		// An empty block is dropped rather than added as an empty piece.
		if (current != null && currentLen > 0)
			pieces.add(ByteBuffer.wrap(current, 0, currentLen));
		current = null;
		currentLen = 0;
	}

	@Override
	public synchronized int size()
	{
		return size;
	}

	@Override
	public synchronized void reset()
	{
		pieces.clear();
		current = null;
		currentLen = 0;
		size = 0;
	}

	@Override
	public synchronized List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>(pieces.size() + 1);
		for (ByteBuffer piece : pieces)
			buffers.add(piece.duplicate());
		if (current != null && currentLen > 0)
			buffers.add(ByteBuffer.wrap(current, 0, currentLen));
		return buffers;
	}

	@Override
	public synchronized byte[] toByteArray()
	{
		byte[] out = new byte[size];
		int pos = 0;
		for (ByteBuffer buffer : getBuffers())
		{
			int len = buffer.remaining();
			buffer.get(out, pos, len);
			pos += len;
		}
		return out;
	}

	@Override
	public synchronized ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	@Override
	public synchronized void encrypt(IRTMPEncrypt cipher, boolean encrypt)
	{
		if (!encrypt || cipher == null || size == 0)
			return;
		byte[] all = toByteArray();
		cipher.encrypt(all, 0, all.length);
		// reset drops every piece, including referenced arrays, and the cipher output becomes the
		// only piece, so callers' arrays are never encrypted in place.
		reset();
		pieces.add(ByteBuffer.wrap(all));
		size = all.length;
	}
}
