package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Listener told about the life of a write request on a session:
 * when it is queued, each time part of it is written to the channel,
 * and when it is written in full.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	/**
	 * messageSize is the byte count of the part just written. It is 0 when the size is not known
	 * at this point.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long messageSize);

	/**
	 * This is called after the last onWriteWriteRequest of the request, and only if that last part
	 * was written.
	 */
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
