package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Play streams of a client that have media ready to send. An output pass lets each one's player write
 * its pending packets on the stream's audio, video and data chunk streams.
 */
public class ResponseStreams
{
	/**
	 * Streams waiting for the next output pass; addStreamResponse keeps each stream at most once.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	/**
	 * Writes the pending media of the waiting streams; returns the bytes written.
	 */
	public int output(OutputStream out, Client client)
	{
		List<IMediaStream> toSend = null;
		// Copy and clear under the lock, then write outside it; a stream queued while players are
		// writing waits for the next pass.
		synchronized (this)
		{
			toSend = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int written = 0;
		for (IMediaStream stream : toSend)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is dropped from the queue, not re-queued.
			if (player == null)
				continue;

			int bytes = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);
			if (bytes > 0)
			{
				written += bytes;
				client.incrementMediaOutBytes(bytes, 1);
			}
		}
		return written;
	}
}
