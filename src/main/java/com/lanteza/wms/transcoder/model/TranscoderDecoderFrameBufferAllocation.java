/*
 * Wraps one native decoder buffer index as an AutoCloseable reference. allocate() asks the native
 * session for a buffer under the decoder context's lock and returns null when none is available.
 * acquire() makes a second wrapper for the same index and raises the native hold on it. Each
 * wrapper's close() releases its hold once, and a second close() on the same wrapper only logs a
 * warning. Every native call on a buffer goes through the same shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

class TranscoderDecoderFrameBufferAllocation implements AutoCloseable
{
	private static Class<TranscoderDecoderFrameBufferAllocation> allocationClass=TranscoderDecoderFrameBufferAllocation.class;
	/**
	 * Built once in the static block and used as the prefix of the double-close warning.
	 */
	private static String warnPrefix;
	private ITranscoderSessionNative session;
	private long decoderHandle;
	private Object lock;
	private long bufferIndex = -1;
	/**
	 * Tracked per wrapper, so closing one wrapper does not affect others for the same buffer
	 * index.
	 */
	private boolean closed = false;

	static
	{
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		warnPrefix = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(103, "")
				: "", 50 + 122);
	}

	private TranscoderDecoderFrameBufferAllocation(Object lock,ITranscoderSessionNative session,long decoderHandle,long bufferIndex)
	{
		this.session = session;
		this.decoderHandle = decoderHandle;
		this.lock = lock;
		this.bufferIndex = bufferIndex;
	}
	
	/**
	 * Copies only the identity fields; the native hold is added by acquire(), and closed starts
	 * false in the copy.
	 */
	private TranscoderDecoderFrameBufferAllocation(TranscoderDecoderFrameBufferAllocation alloc)
	{
		session = alloc.session;
		decoderHandle = alloc.decoderHandle;
		lock = alloc.lock;
		bufferIndex = alloc.bufferIndex;
	}

	static TranscoderDecoderFrameBufferAllocation allocate(TranscoderSessionVideo decoderContext,ITranscoderSessionNative session,long decoderHandle)
	{
		long bufferIndex = -1;
		Object lock = decoderContext.getLock();
		synchronized(lock)
		{
			bufferIndex = session.videoDecoderBufferAllocate(decoderHandle);
		}
		// A negative index means the native side had no buffer to give, so the caller gets null
		// instead of a wrapper.
		if (bufferIndex < 0)
			return null;
		
		try
		{
			return new TranscoderDecoderFrameBufferAllocation(lock, session, decoderHandle, bufferIndex);
		}
		catch(Exception e)
		{
			// give the native buffer back if the wrapper could not be created
			synchronized(lock)
			{
				session.videoDecoderBufferRelease(decoderHandle, bufferIndex);
			}
			// The failure still reaches the caller after the native buffer has been handed back.
			throw e;
		}
	}

	final TranscoderDecoderFrameBufferAllocation acquire()
	{
		// The wrapper is built before the native acquire, so a failure in the native call leaves
		// no wrapper.
		TranscoderDecoderFrameBufferAllocation alloc = new TranscoderDecoderFrameBufferAllocation(this);
		synchronized(lock)
		{
			session.videoDecoderBufferAcquire(decoderHandle, bufferIndex);
		}
		return alloc;
	}

	@Override
	public void close()
	{
		// Only the first close of a wrapper releases its native hold; closed is set afterwards,
		// outside the lock.
		if (!closed)
		{
			synchronized(lock)
			{
				session.videoDecoderBufferRelease(decoderHandle, bufferIndex);
			}
			closed = true;
		}
		else
		{
			// Repeated closes are reported as warnings instead of releasing the buffer twice.
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(allocationClass).warn(warnPrefix + TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key == 0 ? ""
					: TranscoderEncodeFrameHolder$1.valueOf("", 108), -65 - 26));
		}
	}

	final long getBufferIndex()
	{
		return bufferIndex;
	}
}
