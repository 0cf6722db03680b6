package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * In-memory output stream for response bodies. Besides the bytes it carries the protocol of the
 * connection they are for (4 = WOWZ) and its WOWZ session; the static helpers read and set these
 * on any OutputStream (other streams have protocol 0 and no session).
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * 0 means no protocol is set, and getProtocol also reports 0 for streams of any other class.
	 */
	private int protocol = 0;
	private WOWZSession wowzSession = null;

	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).protocol;
		return 0;
	}

	/**
	 * On any other stream type this does nothing, so the value is not kept anywhere.
	 */
	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).wowzSession;
		return null;
	}

	/**
	 * As with setProtocol, the session is dropped for streams of other types.
	 */
	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	@Override
	public void write(byte[] buffer)
	{
		// Writes the whole array through the three-argument write, so subclasses need only
		// implement that one.
		write(buffer, 0, buffer.length);
	}

	@Override
	public abstract void write(byte[] buffer, int offset, int len);

	@Override
	public abstract void write(int b);

	/**
	 * Number of bytes written.
	 */
	public abstract int size();

	/**
	 * Drops the bytes written.
	 */
	public abstract void reset();

	public abstract byte[] toByteArray();

	/**
	 * All bytes in one buffer.
	 */
	public abstract ByteBuffer toByteBuffer();

	/**
	 * The bytes as a list of buffers in order, without joining them.
	 */
	public abstract List<ByteBuffer> getBuffers();

	/**
	 * When encrypt is true, runs the connection's cipher over all bytes written, in order (bytes
	 * written by reference are copied first, the caller's arrays stay as they are).
	 */
	public abstract void encrypt(IRTMPEncrypt cipher, boolean encrypt);
}
