/*
 * Passes MINA session events to a ServerHandler, queuing most of them per session on a ThreadPool.
 * Each session gets one SessionQueue, kept as a session attribute. One pool task at a time drains
 * that queue, and it exits once the queue is empty. sessionCreated and messageSent call the
 * handler directly on the calling thread. An exception thrown by a queued event is logged and
 * passed to the handler's exceptionCaught.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.LinkedList;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Runs the events of a host port's ServerHandler on the vhost's handler thread pool instead of
 * the socket I/O threads. The events of one session run one after the other, in the order they
 * came; sessionCreated runs at once, so the session is known before its first message.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	/**
	 * Session attribute key under which getQueue stores the session's SessionQueue.
	 */
	private static final String SESSIONQUEUE = ServerHandlerThreaded.class.getName() + ".queue";

	private ServerHandler serverHandler = null;
	private ThreadPool threadPool = null;

	class SessionQueue implements Runnable
	{
		private IoSession session = null;
		private LinkedList<Runnable> events = new LinkedList<Runnable>();
		/**
		 * Guarded by this queue's monitor; true from the add that schedules a drain until run
		 * finds the queue empty, so at most one pool task drains a session at a time.
		 */
		private boolean running = false;

		SessionQueue(IoSession session)
		{
			this.session = session;
		}

		void add(Runnable event)
		{
			boolean start = false;
			synchronized(this)
			{
				events.add(event);
				if (!running)
				{
					running = true;
					start = true;
				}
			}
			// Only the caller that flipped running to true schedules the task, and it does so
			// after leaving the monitor.
			if (start)
				threadPool.execute(this);
		}

		public void run()
		{
			while(true)
			{
				Runnable event = null;
				synchronized(this)
				{
					event = events.poll();
					// Polling and clearing running under the same lock as add means a new event is
					// either picked up here or sees running false and schedules a fresh task, so
					// none is stranded.
					if (event == null)
					{
						running = false;
						break;
					}
				}
				try
				{
					// The event runs outside the lock, so add can keep queuing while it runs.
					event.run();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerHandlerThreaded.class).error("ServerHandlerThreaded.run: " + e.toString(), e);
					try
					{
						// After the failure is reported the loop carries on with the next event;
						// an exception from exceptionCaught itself is dropped.
						serverHandler.exceptionCaught(session, e);
					}
					catch(Exception e2)
					{
					}
				}
			}
		}
	}

	public ServerHandlerThreaded(ServerHandler serverHandler, ThreadPool threadPool)
	{
		this.serverHandler = serverHandler;
		this.threadPool = threadPool;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	private final SessionQueue getQueue(IoSession session)
	{
		// Locking the session makes check-then-set atomic, so the first two events racing on a new
		// session share one queue.
		synchronized(session)
		{
			SessionQueue queue = (SessionQueue)session.getAttribute(SESSIONQUEUE);
			if (queue == null)
			{
				queue = new SessionQueue(session);
				session.setAttribute(SESSIONQUEUE, queue);
			}
			return queue;
		}
	}

	@Override
	public void sessionCreated(final IoSession session) throws Exception
	{
		serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(final IoSession session) throws Exception
	{
		getQueue(session).add(new Runnable()
		{
			public void run()
			{
				try
				{
					serverHandler.sessionOpened(session);
				}
				catch(Exception e)
				{
					// Wrapped because Runnable.run cannot throw checked exceptions; the queue's
					// catch then logs the wrapper and hands it to exceptionCaught.
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public void sessionClosed(final IoSession session) throws Exception
	{
		getQueue(session).add(new Runnable()
		{
			public void run()
			{
				serverHandler.sessionClosed(session);
			}
		});
	}

	@Override
	public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception
	{
		getQueue(session).add(new Runnable()
		{
			public void run()
			{
				serverHandler.sessionIdle(session, status);
			}
		});
	}

	@Override
	public void messageReceived(final IoSession session, final Object message) throws Exception
	{
		getQueue(session).add(new Runnable()
		{
			public void run()
			{
				serverHandler.messageReceived(session, message);
			}
		});
	}

	@Override
	public void messageSent(final IoSession session, final Object message) throws Exception
	{
		// Not queued, so it is not ordered with the session's queued events.
		serverHandler.messageSent(session, message);
	}

	@Override
	public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception
	{
		getQueue(session).add(new Runnable()
		{
			public void run()
			{
				// Queued behind events already waiting, so the error reaches the handler in order
				// with them.
				serverHandler.exceptionCaught(session, cause);
			}
		});
	}
}
