/*
 * Measures how the bytes of one response travel through the write pipeline. A caller obtains the
 * current tracker through getPendingTracker. Every write queued while that tracker exists is
 * mapped by write id to it, and as the filter reports progress, written bytes are subtracted and
 * completions counted. onResponseWriteStop detaches the tracker so the next response gets a new
 * one, while writes already queued keep reporting into the old one through the map.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps write id to tracker; entries are added when a write is queued and removed when it
	 * completes.
	 */
	private Map<Long, RTPResponseTracker> pendingWrites = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		pendingWrites.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		boolean track = true;

		int size = 0;

		Object reqMessage = writeRequest.getMessage();
		if (reqMessage instanceof ByteBuffer)
			size = ((ByteBuffer) reqMessage).limit();
		else
		{
			// Non-buffer messages are logged and counted with size 0, but they are still added as
			// a packet.
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(40 + 59, ""));
		}

		if (track)
		{
			long totalSize = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();
			// Send time is stamped when the returned total equals this write's size, that is, on
			// the first sized write for this tracker.
			if (totalSize == size)
				pendingTracker.setSendTime(System.currentTimeMillis());
			pendingWrites.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		// Negative ids and writes that were not queued under a tracker are ignored.
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = pendingWrites.get(new Long(writeId));
		if (tracker == null)
			return;

		tracker.decRemaingSize(writeSize);
		lastTracker = tracker;
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = pendingWrites.remove(new Long(writeId));
		if (tracker == null)
			return;

		tracker.decPacketCount();
		// After the last packet completes, any unwritten remainder is subtracted before the
		// completion time is set.
		if (tracker.getPacketCount() == 0)
		{
			long remaining = tracker.getRemaining();
			if (remaining != 0)
				tracker.decRemaingSize(remaining);
			tracker.setCompleteTime(System.currentTimeMillis());
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage msg)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage msg)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		// The tracker is created lazily; repeated calls before onResponseWriteStop return the same
		// tracker.
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}
}
