package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages waiting to be sent to a client or over a net connection, in order. An output pass writes
 * them up to and including the first one marked doBreak; the rest wait for the next pass.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return !functions.isEmpty();
	}

	/**
	 * Writes the waiting messages as chunks of chunkSize bytes; returns the bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized (this)
		{
			// Messages are taken out under the lock and written outside it, so add() does not wait
			// on the output stream.
			while (!functions.isEmpty())
			{
				ResponseFunction function = functions.remove(0);
				toSend.add(function);
				if (function.doBreak)
					break;
			}
		}

		int written = 0;
		for (ResponseFunction function : toSend)
			written += function.write(out, true, chunkSize);
		return written;
	}
}
