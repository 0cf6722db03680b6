/*
 * Serializes the packets and timecode resets of one live stream onto a thread pool and passes each
 * one, in arrival order, to every named live stream packetizer. queue appends under queueLock and
 * submits this runner only when no run is already scheduled, so items are handled by one task at a
 * time. run takes at most maxCycleCount items per task and resubmits itself if more remain. For
 * each packetizer a PacketizerInfo remembers the audio and video codecs seen and whether a codec
 * config packet must go ahead of the next packet of each kind. A codec change, a reset command or
 * a different earlier start stream resets both that state and the packetizer.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream on to its live stream packetizers, in order, on the handler
 * thread pool (the way LiveStreamDvrRunner does for DVR recorders).
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	private final static Class<LiveStreamPacketizerRunner> LOG_CLASS = LiveStreamPacketizerRunner.class;

	/**
	 * Values of PacketHolder.type: a media packet to pass on, or a reset that run applies to every
	 * packetizer.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	/**
	 * One queued item; packet stays null for a COMMAND_RESETSTREAM item.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
	}

	/**
	 * Per-packetizer state kept only by the run task. A codec of -1 means none seen yet, and a
	 * need flag of true means a codec config packet should precede the next audio or video packet.
	 */
	class PacketizerInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	private ThreadPool threadPool = null;
	/**
	 * The map passed to setLiveStreamPacketizers. run compares each looked-up packetizer against
	 * it to spot a new instance, and writes the new instance back into it.
	 */
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = null;
	/**
	 * Created lazily per name in run and read without a lock, which relies on run handling items
	 * one task at a time.
	 */
	private Map<String, PacketizerInfo> packetizerInfos = new HashMap<String, PacketizerInfo>();
	/**
	 * Copy of the map's keys taken by setLiveStreamPacketizers; while it is empty, run hands items
	 * to no packetizer.
	 */
	private List<String> packetizerNames = new ArrayList<String>();

	/**
	 * FIFO of pending items, guarded by queueLock together with scheduled.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a task is submitted until run decides to return, so queue submits at
	 * most one task while one is pending or running.
	 */
	private boolean scheduled = false;
	private Object queueLock = new Object();
	/**
	 * Items per task. With 25 queued, cycles 1 to 20 take items, cycle 21 returns, and the 5 left
	 * cause a resubmit, so a task gives up its pool thread after 20 items.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	// packetizer names; the packetizers are looked up (and created) when the first packet comes
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
		packetizerNames.clear();
		packetizerNames.addAll(liveStreamPacketizers.keySet());
	}

	public void resetTimecodes()
	{
		// Queued like a packet, so the reset takes effect after every packet queued before it.
		queue(new PacketHolder(COMMAND_RESETSTREAM));
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(new PacketHolder(packet));
	}

	private final void queue(PacketHolder packetHolder)
	{
		boolean addToWorkQueue = false;

		synchronized(queueLock)
		{
			packetHolders.add(packetHolder);

			// Only the item that finds the runner idle submits a task; later items wait for that
			// task to drain them.
			if (!scheduled)
			{
				scheduled = true;
				addToWorkQueue = true;
			}
		}

		// Submitted outside the lock, so the pool is never called while queueLock is held.
		if (addToWorkQueue)
			threadPool.execute(this);
	}

	public void run()
	{
		int cycleCount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		// Built once per task and used only in error logs.
		String errLogStr = streams.getAppInstance().getContextStr() + "" + streamName;

		while(true)
		{
			PacketHolder packetHolder = null;
			boolean doReturn = false;
			boolean reschedule = false;

			synchronized(queueLock)
			{
				cycleCount++;

				if (cycleCount > maxCycleCount)
					doReturn = true;
				else if (packetHolders.size() > 0)
					packetHolder = packetHolders.remove(0);
				else
					doReturn = true;

				// scheduled is cleared under the same lock queue uses. An item added later either
				// sees false and submits its own task, or is already in the list and triggers the
				// resubmit below, so no item is left without a task.
				if (doReturn)
				{
					scheduled = false;

					if (packetHolders.size() > 0)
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

			try
			{
				// Each packetizer gets the current item before the next item is taken.
				for(String packetizerName : packetizerNames)
				{
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					if (liveStreamPacketizer == null)
						continue;

					PacketizerInfo packetizerInfo = packetizerInfos.get(packetizerName);
					if (packetizerInfo == null)
					{
						packetizerInfo = new PacketizerInfo();
						packetizerInfos.put(packetizerName, packetizerInfo);
					}

					IMediaStream startStream = liveStreamPacketizer.getAndSetStartStream(stream);
					// A different earlier start stream means this packetizer holds another
					// stream's state, so it is reset before use.
					if (startStream != null && startStream != stream)
					{
						// another stream fed this packetizer before
						resetPacketizer(liveStreamPacketizer, packetizerInfo);
					}
					else if (liveStreamPacketizer != liveStreamPacketizers.get(packetizerName))
					{
						// A packetizer instance not yet in the map is new to this runner. It is
						// started with this stream, recorded, and must receive codec config again;
						// the codecs already seen are kept.
						liveStreamPacketizer.startStream(stream);
						liveStreamPacketizers.put(packetizerName, liveStreamPacketizer);
						packetizerInfo.needAudioConfig = true;
						packetizerInfo.needVideoConfig = true;
					}

					if (packetHolder.type == COMMAND_PACKET)
						sendPacket(liveStreamPacketizer, packetizerInfo, packetHolder.packet);
					else if (packetHolder.type == COMMAND_RESETSTREAM)
						resetPacketizer(liveStreamPacketizer, packetizerInfo);
				}
			}
			catch(Exception e)
			{
				// The try covers the whole loop, so an exception from one packetizer skips the
				// remaining packetizers for this item only; the loop then takes the next item.
				WMSLoggerFactory.getLogger(LOG_CLASS).error("LiveStreamPacketizerRunner.run[" + errLogStr + "]: ", e, 15);
			}
		}
	}

	// a codec change resets the packetizer; the codec config goes before the first packet of each kind
	private final void sendPacket(ILiveStreamPacketizer liveStreamPacketizer, PacketizerInfo packetizerInfo, AMFPacket packet)
	{
		int packetType = packet.getType();
		// Empty packets carry no codec, so only non-empty ones are checked against the codec first
		// seen for their kind.
		if (packet.getSize() > 0)
		{
			if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				// The first codec of a kind is recorded, and a different one later resets the
				// packetizer. The reset puts the codec back to -1, so the next packet of that kind
				// records the new codec: with audio codec 2 recorded, a packet with codec 3 resets
				// and the following one records 3.
				if (packetizerInfo.audioCodec < 0)
					packetizerInfo.audioCodec = audioCodec;
				else if (packetizerInfo.audioCodec != audioCodec)
					resetPacketizer(liveStreamPacketizer, packetizerInfo);
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				if (packetizerInfo.videoCodec < 0)
					packetizerInfo.videoCodec = videoCodec;
				else if (packetizerInfo.videoCodec != videoCodec)
					resetPacketizer(liveStreamPacketizer, packetizerInfo);
			}
		}

		AMFPacket codecPacket = null;
		// The need flag is cleared, then set again when nothing could be sent: an empty packet, or
		// a non-config packet of codec 10 for which the stream holds no config at this timecode. A
		// config packet itself, or any other codec, leaves the flag cleared until the next reset.
		if (packetizerInfo.needAudioConfig && packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			packetizerInfo.needAudioConfig = false;
			if (packet.getSize() <= 0)
				packetizerInfo.needAudioConfig = true;
			else if (FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet))
			{
				codecPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if (codecPacket == null)
					packetizerInfo.needAudioConfig = true;
			}
		}
		else if (packetizerInfo.needVideoConfig && packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			packetizerInfo.needVideoConfig = false;
			if (packet.getSize() <= 0)
				packetizerInfo.needVideoConfig = true;
			else
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);
				// Same rule for video codecs 7 and 12.
				if ((videoCodec == 7 || videoCodec == 12) && !FLVUtils.isVideoCodecConfig(packet))
				{
					codecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (codecPacket == null)
						packetizerInfo.needVideoConfig = true;
				}
			}
		}

		if (codecPacket != null)
		{
			// The copy carries the packet's timecode, so the config reaches the packetizer at the
			// same time as the packet it precedes, while the stored config packet keeps its own
			// timecode.
			AMFPacket tempPacket = new AMFPacket(codecPacket.getType(), codecPacket.getSrc(), codecPacket.getSize());
			tempPacket.setAbsTimecode(packet.getAbsTimecode());
			tempPacket.addData(codecPacket.getData(), 0, codecPacket.getSize());
			liveStreamPacketizer.handlePacket(stream, tempPacket);
		}

		// Every packet is passed on, empty ones included, after any config.
		liveStreamPacketizer.handlePacket(stream, packet);
	}

	private final void resetPacketizer(ILiveStreamPacketizer liveStreamPacketizer, PacketizerInfo packetizerInfo)
	{
		// Clearing the state first makes the next audio and video packets relearn their codec and
		// send config again.
		packetizerInfo.reset();
		liveStreamPacketizer.resetStream(stream);
	}
}
