package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A message made of several buffers written one after the other,
 * carried as the extra of a marker buffer, with its total size in bytes.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
