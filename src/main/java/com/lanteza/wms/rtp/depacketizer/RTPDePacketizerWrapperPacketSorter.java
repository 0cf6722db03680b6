/*
 * Sits in front of another RTP depacketizer and reorders incoming RTP packets by sequence number
 * before passing them on. handleRTPPacket stores each packet under a shared lock in an
 * arrival-ordered list and a sequence-keyed map, and starts a daemon PacketSender thread on first
 * use. Every flushTime milliseconds that thread releases packets in sequence order from where it
 * left off, while the oldest queued packet has waited at least bufferTime, then delivers them
 * outside the lock. Skipped sequence numbers are remembered as lost for a while so their late
 * arrivals are dropped; RTCP packets and lifecycle calls go straight to the wrapped depacketizer.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	
	/**
	 * One buffered packet; the buffer array is held by reference, not copied, so the bytes
	 * delivered later are whatever that array holds at delivery time.
	 */
	class SortedRTPPacket
	{
		int sequence = 0;
		
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		
		/**
		 * Time of receipt in milliseconds, compared with the bufferTime cutoff in the sender.
		 */
		long arrivalTime = 0;		
	}
	
	/**
	 * A sequence number judged missing; lostTime is when the gap was found and decides when the
	 * record expires after lostPacketTime.
	 */
	class LostPacket
	{
		int sequence = 0;
		long lostTime = 0;
		
		public LostPacket(int sequence, long lostTime)
		{
			this.sequence = sequence;
			this.lostTime = lostTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * Next sequence number expected, or -1 until the first packet is released; it wraps modulo
		 * 65536.
		 */
		private int lastSequence = -1;
				
		/**
		 * Only sets a flag; the thread sees it at its next check, before or after its sleep, so it
		 * may finish one more pass.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();
			
			while (true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long arrivalTimeCutoff = currentTime - bufferTime;
					long lostPacketCutoff = currentTime - lostPacketTime;

					synchronized(lock)
					{
						SortedMap<Integer,SortedRTPPacket> sortedPacketsTailMap = null;

						// Start from the expected sequence; if nothing at or above it is queued,
						// fall back to the whole map so numbers that wrapped past 65535, which
						// sort low, are still reached.
						if (lastSequence < 0)
							sortedPacketsTailMap = packetsBySequence;
						else
						{
							sortedPacketsTailMap = packetsBySequence.tailMap(lastSequence);
							if (sortedPacketsTailMap.size() <= 0)
								sortedPacketsTailMap = packetsBySequence;
						}

						if (lostQueue.size() > 0)
						{
							// Records are appended in detection order, so the expired ones sit at
							// the head of lostQueue.
							while (lostQueue.size() > 0 && lostQueue.peek().lostTime <= lostPacketCutoff)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequence));
							}
						}

						// Release is gated on the oldest arrival, not on the packet released: with
						// bufferTime 500, once the head of pendingPackets is 500 ms old, the
						// lowest sequence in the tail map goes out even if it arrived later.
						while (pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= arrivalTimeCutoff)
						{
							if (sortedPacketsTailMap.size() <= 0)
								break;
							
							SortedRTPPacket sortedRTPPacket = sortedPacketsTailMap.remove(sortedPacketsTailMap.firstKey());
							pendingPackets.remove(sortedRTPPacket);

							sendPackets.add(sortedRTPPacket);

							if (lastSequence < 0)
							{
								lastSequence = sortedRTPPacket.sequence;
							}
							else
							{
								// A mismatch means sequences were skipped: expecting 100 and
								// getting 103 records 100, 101 and 102 as lost.
								if (lastSequence != sortedRTPPacket.sequence)
								{
									if (logPacketLoss)
										logMessages.add(Base64.indexOf(-26 - -44, "") + streamId + "" + sortedRTPPacket.track.getTrackId() + Base64.indexOf(-42 - 5, "") + lastSequence + Base64.indexOf(42 - 63, "") + sortedRTPPacket.sequence);

									// remember the skipped sequence numbers so late arrivals are dropped
									int sequence = lastSequence;
									int packetLossCount = 0;
									while (true)
									{
										LostPacket lostPacket = new LostPacket(sequence, currentTime);
										lostBySequence.put(new Integer(sequence), lostPacket);
										lostQueue.add(lostPacket);

										sequence = (sequence + 1) % 65536;
										packetLossCount++;
										// The cap stops after maxMissingPackets plus one records:
										// with 30 and a jump from 100 to 150, only 100 through 130
										// are marked.
										if (sequence == sortedRTPPacket.sequence || packetLossCount > maxMissingPackets)
											break;
									}
								}
							}

							// At 65535 this wraps to 0, and the tail map is re-taken from 0 so the
							// loop continues with the low numbers.
							lastSequence = (sortedRTPPacket.sequence + 1) % 65536;
							if (lastSequence == 0)
								sortedPacketsTailMap = packetsBySequence.tailMap(lastSequence);
						}
					}
					
					// Delivery and logging run after the lock is released, so downstream handling
					// does not hold up handleRTPPacket.
					if (sendPackets.size() > 0)
					{
						Iterator<SortedRTPPacket> it = sendPackets.iterator();
						while (it.hasNext())
						{
							SortedRTPPacket sortedRTPPacket = it.next();
							it.remove();
							dePacketizer.handleRTPPacket(sortedRTPPacket.address, sortedRTPPacket.track, sortedRTPPacket.buffer, sortedRTPPacket.offset, sortedRTPPacket.length);
						}
						sendPackets.clear();
					}
					
					if (logMessages.size() > 0)
					{
						Iterator<String> it = logMessages.iterator();
						while (it.hasNext())
						{
							String logMessage = it.next();
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMessage);
						}
						logMessages.clear();
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					sleep(flushTime);
					
					synchronized(this)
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
					// An exception in one pass is logged and the loop goes on; if it came before
					// the sleep, the next pass starts at once.
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35 - 16, "") + streamId + JSON.concat("", 122 + 121), e);
				}
			}
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	
	private int bufferTime = 500;	
	private int flushTime = 10;
	/**
	 * Stays -1 until init derives it; at -1 the cutoff lies 1 ms ahead, so every lost record
	 * expires on the next pass.
	 */
	private int lostPacketTime = -1;
	private int maxMissingPackets = 30;
	
	private boolean logPacketLoss = false;
	
	private String streamId = "";
	private boolean needsInit = true;
	
	private PacketSender sender = null;
	
	/**
	 * Guards the four collections below, shared by handleRTPPacket and the sender thread.
	 */
	private Object lock = new Object();
	/**
	 * The same packets kept in two orders: arrival order for release timing, sequence order for
	 * release order.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer,SortedRTPPacket> packetsBySequence = new TreeMap<Integer,SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket> lostBySequence = new TreeMap<Integer,LostPacket>();
	
	private boolean firstUnknownPacket = true;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	/**
	 * Needs setDePacketizer first, and must come before init for these values to affect the timing
	 * read there.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);

		bufferTime = properties.getPropertyInt(Base64.indexOf(195 / 51, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.concat("", 643 / 192), flushTime);
		logPacketLoss = properties.getPropertyBoolean(JSON.concat("", 53 - -35), logPacketLoss);
		
		// Lost records live three buffer periods unless a property overrides it: 500 ms of
		// buffering keeps them 1500 ms.
		lostPacketTime = bufferTime * 3;
		lostPacketTime = properties.getPropertyInt(Base64.indexOf(79 + 70, ""), lostPacketTime);

		maxMissingPackets = properties.getPropertyInt(Base64.indexOf(1 - -23, ""), maxMissingPackets);

		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 43 * 63) + bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.concat("", 49 * 51) + flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(57 * 17, "") + logPacketLoss);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	/**
	 * Asks the sender to stop after its current pass; a new one is only created while needsInit is
	 * still true.
	 */
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		
		if (sender != null)
			sender.quit();
		
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long currentTime = System.currentTimeMillis();

		// packets starting with 'G' bypass sorting
		if (buffer[offset] == 'G')
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			// Warns once per wrapper, on the first such packet.
			if (firstUnknownPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 106 - 81) + streamId + "" + track.getTrackId() + Base64.indexOf(-40 - 20, ""));
				firstUnknownPacket = false;
			}
			return;
		}
		
		// needsInit stays true until the stream and its application instance exist, so streamId is
		// retried on later packets; the sender is started only when none exists.
		if (needsInit)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamId = appInstance.getContextStr() + "" + stream.getStreamName();
					needsInit = false;
				}
			}
			
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(JSON.concat("", -6 - 59));
				sender.start();
			}
		}
		
		SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();

		// Reads the 16-bit sequence number field at bytes 2 and 3 of the RTP header.
		int sequence = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		
		sortedRTPPacket.sequence = sequence;
		sortedRTPPacket.address = address;
		sortedRTPPacket.track = track;
		sortedRTPPacket.buffer = buffer;
		sortedRTPPacket.offset = offset;
		sortedRTPPacket.length = length;
		sortedRTPPacket.arrivalTime = currentTime;
		
		Integer sequenceInt = new Integer(sequence);

		synchronized(lock)
		{
			// A packet whose sequence was already given up as lost is discarded and its record
			// cleared; otherwise it is queued in both structures, with a repeated sequence
			// replacing the map entry.
			LostPacket lostPacket = lostBySequence.remove(sequenceInt);

			if (lostPacket == null)
			{
				pendingPackets.add(sortedRTPPacket);
				packetsBySequence.put(sequenceInt, sortedRTPPacket);
			}
		} 
	}
}
