package org.apache.mina.common.support;

import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Write tracking on MINA 1.1.7: gives every write request of the session an id, keeps the ids not
 * yet written and the session's IWriteListeners as session attributes, and tells the listeners when
 * a request is queued, when (each buffer of) it is written and when it is written in full.
 * A FastMinaMessage is written as its buffers, one after the other.
 * Add it to a chain after the protocol codec (addLast) so it sees the messages as the handler writes them.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String NAME = "writeListenerFilter";

	private static final String LISTENERS = WriteListenerFilter.class.getName() + ".listeners";
	private static final String PENDING = WriteListenerFilter.class.getName() + ".pending";

	/**
	 * One counter serves all sessions, so ids are unique across sessions, start at 1 and rise with
	 * each write request.
	 */
	private static final AtomicLong lastWriteId = new AtomicLong(0);

	private static class TrackedWriteRequest extends WriteRequest
	{
		private final long writeId;
		/**
		 * The id stays -1 until setClientId is called. It is volatile because it may be set and
		 * read on different threads.
		 */
		private volatile int clientId = -1;

		TrackedWriteRequest(WriteRequest writeRequest)
		{
			// The wrapper shares the original's future, so completing it completes the caller's
			// future.
			super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
			this.writeId = lastWriteId.incrementAndGet();
		}
	}

	/**
	 * This is the future listener for one written part. It reports the part's size, and for the
	 * last part it also reports completion.
	 */
	private static class Written implements IoFutureListener
	{
		private final IoSession session;
		private final TrackedWriteRequest request;
		private final long size;
		private final boolean last;

		Written(IoSession session, TrackedWriteRequest request, long size, boolean last)
		{
			this.session = session;
			this.request = request;
			this.size = size;
			this.last = last;
		}

		public void operationComplete(IoFuture future)
		{
			// The id is removed before the isWritten check, so a failed write does not stay
			// pending.
			if (last)
				getPending(session).remove(request.writeId);
			// A failed write tells the listeners nothing.
			if (!((WriteFuture)future).isWritten())
				return;
			// The listeners are read on each call, so a listener added after the request was
			// queued is still told.
			List<IWriteListener> listeners = getListeners(session);
			for (IWriteListener listener : listeners)
				listener.onWriteWriteRequest(request, size);
			if (last)
			{
				for (IWriteListener listener : listeners)
					listener.onCompleteWriteRequest(request);
			}
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		// A listener added twice is told once. Before onPostAdd has run for the session, the
		// listener goes into a list that is not kept.
		getListeners(session).addIfAbsent(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		getListeners(session).clear();
	}

	/**
	 * The id of the oldest write request of the session not written yet, -1 when none is waiting.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		// Ids start at 1, so ceiling(0) is the smallest pending id.
		Long writeId = getPending(session).ceiling(0L);
		return writeId == null ? -1 : writeId.longValue();
	}

	public static long getWriteId(WriteRequest writeRequest)
	{
		// Returns -1 for a request that did not pass through this filter.
		return writeRequest instanceof TrackedWriteRequest ? ((TrackedWriteRequest)writeRequest).writeId : -1;
	}

	public static int getClientId(WriteRequest writeRequest)
	{
		return writeRequest instanceof TrackedWriteRequest ? ((TrackedWriteRequest)writeRequest).clientId : -1;
	}

	public static void setClientId(WriteRequest writeRequest, int clientId)
	{
		if (writeRequest instanceof TrackedWriteRequest)
			((TrackedWriteRequest)writeRequest).clientId = clientId;
	}

	@SuppressWarnings("unchecked")
	private static CopyOnWriteArrayList<IWriteListener> getListeners(IoSession session)
	{
		CopyOnWriteArrayList<IWriteListener> listeners = (CopyOnWriteArrayList<IWriteListener>)session.getAttribute(LISTENERS);
		// With no attribute set, a new empty list is returned and not stored in the session.
		return listeners == null ? new CopyOnWriteArrayList<IWriteListener>() : listeners;
	}

	@SuppressWarnings("unchecked")
	private static NavigableSet<Long> getPending(IoSession session)
	{
		NavigableSet<Long> pending = (NavigableSet<Long>)session.getAttribute(PENDING);
		return pending == null ? new ConcurrentSkipListSet<Long>() : pending;
	}

	@Override
	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter)
	{
		IoSession session = parent.getSession();
		// setAttribute replaces earlier values, so adding the filter again drops the registered
		// listeners and the pending ids.
		session.setAttribute(LISTENERS, new CopyOnWriteArrayList<IWriteListener>());
		session.setAttribute(PENDING, new ConcurrentSkipListSet<Long>());
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		TrackedWriteRequest request = new TrackedWriteRequest(writeRequest);
		// The id is pending before the listeners hear of the queueing, so getFirstWriteRequestId
		// already sees it in onQueWriteRequest.
		getPending(session).add(request.writeId);
		for (IWriteListener listener : getListeners(session))
			listener.onQueWriteRequest(request);

		Object message = request.getMessage();
		if (message instanceof FastMinaMessage)
		{
			List<ByteBuffer> buffers = ((FastMinaMessage)message).getBuffers();
			// Every buffer but the last gets a fresh future. The last one uses the caller's
			// future, which therefore completes only with the last buffer. Example: 3 buffers give
			// two partial reports, then a report followed by completion.
			int last = buffers.size() - 1;
			for (int i = 0; i < last; i++)
			{
				WriteFuture future = new DefaultWriteFuture(session);
				// remaining() is read now, before the write moves the buffer's position.
				future.addListener(new Written(session, request, buffers.get(i).remaining(), false));
				nextFilter.filterWrite(session, new WriteRequest(buffers.get(i), future, request.getDestination()));
			}
			// An empty FastMinaMessage is still written as one empty buffer, so the caller's
			// future completes and the id leaves the pending set.
			ByteBuffer lastBuffer = last < 0 ? ByteBuffer.allocate(0) : buffers.get(last);
			request.getFuture().addListener(new Written(session, request, lastBuffer.remaining(), true));
			nextFilter.filterWrite(session, new WriteRequest(lastBuffer, request.getFuture(), request.getDestination()));
		}
		else
		{
			// other messages are encoded further down the chain: their size is not known here
			long size = message instanceof ByteBuffer ? ((ByteBuffer)message).remaining() : 0;
			request.getFuture().addListener(new Written(session, request, size, true));
			// The wrapped request is passed on, so later filters and getWriteId see its id.
			nextFilter.filterWrite(session, request);
		}
	}
}
