package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off the data a client's connection has read, in order, on a thread of the virtual host's pool.
 * The client starts it (setRunning(true)) when data arrives while it is not running; it stops when no
 * data is left. The client synchronizes on the worker.
 */
public class ClientWorker implements Runnable
{
	/**
	 * Set once in the constructor; the worker always serves this one client on this one vhost.
	 */
	private IVHost vhost = null;
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	/**
	 * Parses len bytes of RTMP data starting at offset into messages and handles the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer data, int offset, int len)
	{
		// Filled by processNextRequest with the messages completed from this data; handled after
		// parsing, in arrival order.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, data, offset, len, functions);
		client.touch();

		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			// Recorded under the lock so getThread never sees a half-set value.
			thread = Thread.currentThread();
		}

		try
		{
			while (true)
			{
				RequestData requestData = null;
				// Taking the next data and clearing running share the lock the client holds when
				// adding data. Data added after this check therefore finds running false and
				// starts a new run rather than being left waiting.
				synchronized (this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						return;
					}
				}

				ByteBuffer data = requestData.getData();
				// The data starts at the buffer's current position, not at zero.
				processNextReq(vhost, client, data, data.position(), requestData.getBytesReceived());
			}
		}
		finally
		{
			// Also clears running when processing throws, so the client can start the worker
			// again.
			synchronized (this)
			{
				running = false;
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * The thread working off the data, null while none is.
	 */
	public synchronized Thread getThread()
	{
		return thread;
	}
}
