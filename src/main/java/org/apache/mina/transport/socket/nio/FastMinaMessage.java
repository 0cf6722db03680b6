package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A message made of several buffers written one after the other, with its total size in bytes;
 * written to a session as it is, WriteListenerFilter hands its buffers on in turn.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		// The list is kept as given, not copied, and size is stored as given rather than computed
		// from the buffers.
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
