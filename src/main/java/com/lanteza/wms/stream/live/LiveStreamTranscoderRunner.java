/*
 * Passes the packets, metadata, timecode resets, close and shutdown requests of one live stream to
 * each of its live stream transcoders, in the order they were queued, on a thread pool task. queue
 * appends under queueLock and submits this runner only when none is scheduled. run takes at most
 * maxCycleCount commands per task before resubmitting itself, so commands are handled one task at
 * a time.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets, metadata and stream events of a live stream on to its live stream
 * transcoders, in order, on the handler thread pool.
 */
public class LiveStreamTranscoderRunner implements Runnable
{
	private final static Class<LiveStreamTranscoderRunner> LOG_CLASS = LiveStreamTranscoderRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_SHUTDOWN = 4;
	/**
	 * Values of CommandHolder.type. Close and shutdown are queued like packets, so they run after
	 * everything queued before them.
	 */
	public static final int COMMAND_ONMETADATA = 5;

	/**
	 * One queued command. timecode and hasOnMetaName are set only for COMMAND_ONMETADATA, and
	 * packet is null for the bare commands.
	 */
	class CommandHolder
	{
		int type = COMMAND_PACKET;
		AMFPacket packet = null;
		long timecode = -1;
		boolean hasOnMetaName = false;

		public CommandHolder(int type)
		{
			this.type = type;
		}

		public CommandHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	private ThreadPool threadPool = null;
	/**
	 * Copy of the map's values in the map's iteration order; setLiveStreamTranscoders replaces the
	 * whole list.
	 */
	private List<ILiveStreamTranscoder> transcoders = new ArrayList<ILiveStreamTranscoder>();

	private List<CommandHolder> commands = new ArrayList<CommandHolder>();
	private boolean scheduled = false;
	private Object queueLock = new Object();
	/**
	 * Commands per task; on the 21st cycle run returns, and resubmits itself if commands remain.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		transcoders.clear();
		transcoders.addAll(liveStreamTranscoders.values());
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new CommandHolder(COMMAND_PACKET, packet));
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean hasOnMetaName)
	{
		CommandHolder command = new CommandHolder(COMMAND_ONMETADATA, packet);
		command.timecode = timecode;
		command.hasOnMetaName = hasOnMetaName;
		queue(command);
	}

	public void resetTimecodes()
	{
		queue(new CommandHolder(COMMAND_RESETSTREAM));
	}

	public void close()
	{
		queue(new CommandHolder(COMMAND_CLOSE));
	}

	public void shutdown()
	{
		queue(new CommandHolder(COMMAND_SHUTDOWN));
	}

	private final void queue(CommandHolder command)
	{
		boolean addToWorkQueue = false;

		synchronized(queueLock)
		{
			commands.add(command);

			if (!scheduled)
			{
				scheduled = true;
				addToWorkQueue = true;
			}
		}

		if (addToWorkQueue)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;

		while(true)
		{
			CommandHolder command = null;
			boolean doReturn = false;
			boolean reschedule = false;

			synchronized(queueLock)
			{
				cycleCount++;

				if (cycleCount > maxCycleCount)
					doReturn = true;
				else if (commands.size() > 0)
					command = commands.remove(0);
				else
					doReturn = true;

				if (doReturn)
				{
					// Cleared under the lock queue uses, so a command queued later either submits
					// its own task or is picked up by the resubmit.
					scheduled = false;

					if (commands.size() > 0)
					{
						scheduled = true;
						reschedule = true;
					}
				}
			}

			if (reschedule)
				threadPool.execute(this);

			if (doReturn)
				return;

			for(ILiveStreamTranscoder transcoder : transcoders)
			{
				// The try is per transcoder, so one that throws is logged and the rest still
				// receive the command.
				try
				{
					// A type with no case passes nothing on.
					switch(command.type)
					{
						case COMMAND_PACKET:
							transcoder.handlePacket(stream, command.packet);
							break;
						case COMMAND_ONMETADATA:
							transcoder.handleOnMetadata(stream, command.packet, command.timecode, command.hasOnMetaName);
							break;
						case COMMAND_RESETSTREAM:
							transcoder.resetStream(stream);
							break;
						case COMMAND_CLOSE:
							transcoder.close(stream);
							break;
						case COMMAND_SHUTDOWN:
							transcoder.shutdown(stream);
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).error("LiveStreamTranscoderRunner.run[" + stream.getContextStr() + "]: command " + command.type + ": ", e, 15);
				}
			}
		}
	}
}
