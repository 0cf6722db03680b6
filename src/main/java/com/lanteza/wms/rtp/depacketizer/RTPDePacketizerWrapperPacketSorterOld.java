/*
 * Buffers incoming RTP packets in a map ordered by extended sequence number and hands each one to
 * the wrapped depacketizer only once its media time plus a buffer delay has passed on a playback
 * clock. The first packet anchors that clock (startWallClock, startTimecode) and starts the
 * PacketSender thread. handleRTPPacket converts each RTP timestamp to milliseconds and inserts the
 * packet. The sender repeatedly drains packets that are due, restarts the clock and discards
 * far-off packets when the head packet strays too far, then sleeps. packetMap is shared by both
 * threads and guarded by its own monitor; shutdown only asks the thread to stop, and the remaining
 * calls delegate.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{

	/**
	 * Static, so one value is shared by every instance; it is added to each packet's raw RTP
	 * timestamp before the conversion to milliseconds.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Only packets handled after this call see the new offset.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.indexOf(36 + 14, "")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	/**
	 * Holds the arguments of one handleRTPPacket call until the sender delivers them; bytes is
	 * kept by reference, not copied.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		/**
		 * Media time in milliseconds; seq is the extended sequence number that also serves as the
		 * packet's key in packetMap.
		 */
		public long adjTimecode = 0;
		public long seq = 0;

		public PacketItem()
		{
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;

		/**
		 * Sequence of the last delivered packet, -1 until the first one; it is only updated while
		 * logSequenceGaps is on.
		 */
		private long lastSeq = -1;

		/**
		 * Only sets a flag; the thread stops at its next check, which comes after a delivered
		 * packet or on either side of the sleep, so delivery is not cut off midway.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					long curWallClock = System.currentTimeMillis();
					// Playback clock: with startTimecode 10000 and 250 ms elapsed, curTimecode is
					// 10250.
					long curTimecode = startTimecode + (curWallClock - startWallClock);
					boolean needResync = false;
					String resyncTrackId = null;

					while (true)
					{
						PacketItem pi = null;

						synchronized (packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long seqKey = packetMap.firstKey();
								pi = packetMap.get(seqKey);

								// Math.abs makes packets that are too early count as well as
								// packets that are too late: adjTimecode 9900 with bufferDelay 500
								// against 10250 gives 150.
								long lateness = Math.abs(pi.adjTimecode + bufferDelay - curTimecode);

								// With the defaults the limit is 2500 ms.
								if (lateness > (maxLateness + bufferDelay))
								{
									// packet is too far from the playback clock: restart the clock at this packet
									WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(33 * 19, "") + logPrefix + "" + pi.rtpTrack.getTrackId() + Base64.indexOf(-48 - 21, "") + lateness);
									startWallClock = System.currentTimeMillis();
									// Anchors the clock so the head packet is due as soon as any
									// wall time passes.
									startTimecode = pi.adjTimecode + bufferDelay;
									needResync = true;
									resyncTrackId = pi.rtpTrack.getTrackId();
									break;
								}

								// The map is ordered by sequence, not by time, so a head packet
								// that is not yet due holds back every packet behind it until the
								// next pass.
								if (pi.adjTimecode + bufferDelay < curTimecode)
								{
									packetMap.remove(seqKey);
								}
								else
								{
									pi = null;
								}
							}
						}

						if (pi != null)
						{
							pi.rtpTrack.getRTPStream().touch();

							// Delivery runs under the stream lock so it cannot interleave with
							// other users of that stream.
							synchronized (pi.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
								if (logSequenceGaps)
								{
									// For example, lastSeq 100 followed by seq 102 logs a gap.
									if (lastSeq != -1 && pi.seq != lastSeq + 1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 29 * 29) + logPrefix + "" + pi.rtpTrack.getTrackId() + JSON.concat("", 60 - -18) + lastSeq + Base64.indexOf(31 * 51, "") + pi.seq);
									}
									lastSeq = pi.seq;
								}
							}

							synchronized (this)
							{
								if (quitRequested)
								{
									running = false;
									return;
								}
							}
						}
						else
							break;

					}

					// Keys are copied first so the map lock is not held over the whole scan. Each
					// packet is then measured against the new clock: head at 50000 gives
					// startTimecode 50500, and a packet at 47000 gives |47500 - 50500| = 3000 ≥
					// 2500, so it is dropped.
					if (needResync)
					{
						int startSize = 0;
						int resyncDiscard = 0;
						List<Long> keyCopy = new ArrayList<Long>();
						synchronized (packetMap)
						{
							keyCopy.addAll(packetMap.keySet());
						}
						long adjCurTime = startTimecode + (curWallClock - startWallClock);
						for (Long key : keyCopy)
						{
							PacketItem pi = null;
							synchronized (packetMap)
							{
								pi = packetMap.get(key);
							}
							if (pi != null)
							{
								long lateness = Math.abs(pi.adjTimecode + bufferDelay - adjCurTime);

								// Packets exactly at the limit are removed here, whereas the drain
								// loop only resyncs when lateness is strictly above it.
								if (lateness < (maxLateness + bufferDelay))
									continue;

								synchronized (packetMap)
								{
									packetMap.remove(key);
									resyncDiscard++;
								}
							}
						}

						if (resyncDiscard > 0)
						{
							synchronized (packetMap)
							{
								startSize = packetMap.size();
							}

							WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 19 * 49) + logPrefix + "" + resyncTrackId + Base64.indexOf(39 * 53, "") + resyncDiscard + Base64.indexOf(1150 / 248, "") + startSize);
						}

					}

					// The quit flag is checked both before and after the sleep, so quit takes
					// effect within about one sleepInterval.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					sleep(sleepInterval);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the outer loop carries on; the thread ends only
					// through quit.
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(49 * 21, "") + logPrefix + Base64.indexOf(-11 + 40, ""), e);
				}
			}

		}

	}

	private IRTPDePacketizer depacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Keyed by extended sequence number, so packets that arrive out of order are delivered in
	 * sequence order, and a repeated sequence number replaces the earlier packet.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();

	/**
	 * -1 means no packet has been seen yet; the first handleRTPPacket sets it.
	 */
	private long startWallClock = -1;
	private long startTimecode = -1;
	/**
	 * bufferDelay, sleepInterval and maxLateness are in milliseconds; init may override them from
	 * properties.
	 */
	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int maxLateness = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	private String logPrefix = "";
	private boolean prefixPending = true;

	public RTPDePacketizerWrapperPacketSorterOld()
	{
		super();
	}

	@Override
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	/**
	 * Media time between the lowest and highest sequence numbers in the buffer, or -1 when it is
	 * empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstPi = packetMap.get(packetMap.firstKey());
				PacketItem lastPi = packetMap.get(packetMap.lastKey());
				duration = lastPi.adjTimecode - firstPi.adjTimecode;
			}
		}
		return duration;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer d)
	{
		depacketizer = d;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Updated first so that longValue below returns this packet's extended sequence number.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Reads the four timestamp bytes of the RTP header.
		long unadjTimecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);

		unadjTimecode += debugTSOffset;

		// Timestamp 90000 at timescale 90000 gives 1000 ms.
		long adjTimecode = Math.round(unadjTimecode * 1000.0 / rtpTrack.getTimescale());

		// The log prefix is built only once, on the first packet whose stream and application
		// instance are both available.
		if (prefixPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					logPrefix = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					prefixPending = false;
				}
			}
		}

		// Runs on the first packet: it anchors the playback clock to that packet's time and starts
		// the daemon sender.
		if (startWallClock == -1)
		{
			startWallClock = System.currentTimeMillis();
			startTimecode = adjTimecode;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.concat("", 587 / 109));
			packetSender.start();
		}

		PacketItem pi = new PacketItem();
		pi.socketAddr = socketAddr;
		pi.rtpTrack = rtpTrack;
		pi.bytes = bytes;
		pi.offset = offset;
		pi.len = len;
		pi.adjTimecode = adjTimecode;
		pi.seq = sequence.longValue();

		synchronized (packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), pi);
		}

	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizer)
	{
		depacketizer.init(rtpContext, rtpDePacketizer);

		// Reads only properties already stored through setProperties, so setProperties must be
		// called before init for any override to apply.
		bufferDelay = properties.getPropertyInt(Base64.indexOf(5 * 45, ""), bufferDelay);
		sleepInterval = properties.getPropertyInt(Base64.indexOf(56 - 33, ""), sleepInterval);
		maxLateness = properties.getPropertyInt(JSON.concat("", 25 * 43), maxLateness);
		logSequenceGaps = properties.getPropertyBoolean(Base64.indexOf(1099 / 252, ""), logSequenceGaps);

		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 24 + 107) + bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(55 * 45, "") + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-52 - 33, "") + logSequenceGaps);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.depacketizer.setProperties(properties);
		// The properties go to the wrapped depacketizer and are also copied locally for init to
		// read.
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		this.depacketizer.shutdown(rtpTrack);

		// Packets still in the map are not delivered once the sender stops.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		this.depacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

}
