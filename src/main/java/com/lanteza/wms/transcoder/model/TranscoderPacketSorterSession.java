/*
 * Reorders video, audio and data packets from many named streams into one packetTimecode-ordered
 * output, running as its own thread. Callers record submit timecodes per media type, each mapped
 * to the wall-clock time it was recorded. When a packet is queued, its packetTimecode is looked up
 * to stamp a submitTimecode, and the packet is appended to its stream's per-type queue. Every
 * flushInterval milliseconds, run calls flush, which releases the smallest-timecode heads while
 * any head is older than bufferSize milliseconds, sends them and triggers the session's sort adder
 * workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread {
	
	/**
	 * Upper bound on entries kept in each timecode map before the oldest-added ones are evicted.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Default hold time in milliseconds; flush releases nothing until some queue head's
	 * submitTimecode is older than now minus this.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Default sleep in milliseconds between flushes in run.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Per-stream queues keyed by stream name; an entry is created on a stream's first packet and
	 * is never removed here.
	 */
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	/**
	 * Guards sorterStreams, the queues inside each SorterStream, addIndex and running; each
	 * timecode map uses its own lock instead.
	 */
	protected Object lock = new Object();
	
	/**
	 * Read on every SorterTimecodeMap.add, so a change affects all three maps from their next add.
	 */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Stamped on each queued packet and incremented once per flush, so packets with equal values
	 * arrived between the same two flushes.
	 */
	protected long addIndex = 0;
	/**
	 * Supplies the sort adder workers that flush triggers after sending packets.
	 */
	protected TranscoderSession transcoderSession = null;
	protected boolean debugLog = false;
		
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		// A map's debug flag is separate from debugLog and only switches the System.out tracing
		// inside add.
		videoTimecodeMap.debug = false;
	}
	
	/**
	 * Only clears running; run returns at its next check, which comes right after the current
	 * flush or sleep.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			this.running = false;
		}
	}
	
	/**
	 * Records the wall-clock time at which this video submit timecode was seen, for addVideoPacket
	 * to look up later.
	 */
	public void addVideoSubmitTimecode(long timecode)
	{
		try		
		{
			videoTimecodeMap.add(timecode);
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}
	
	/**
	 * Same as addVideoSubmitTimecode, for the audio map.
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		try		
		{
			audioTimecodeMap.add(timecode);
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}

	/**
	 * Same as addVideoSubmitTimecode, for the data map.
	 */
	public void addDataSubmitTimecode(long timecode)
	{

		try		
		{
			dataTimecodeMap.add(timecode);
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}
	
	/**
	 * Stamps the packet with the wall-clock time mapped from its packetTimecode and appends it to
	 * the named stream's video queue. The stream and the queue are created on first use. The
	 * lookup runs before the session lock is taken, since the map has its own lock.
	 */
	public void addVideoPacket(String videoName,TranscoderPacketSorterHolder sorterPacket)
	{
		long lookupTimecode = videoTimecodeMap.lookupTimecode(sorterPacket.packetTimecode);
		// -1 means the video map is empty; the packet then keeps the submitTimecode it already
		// carried.
		if (lookupTimecode >= 0)
			sorterPacket.submitTimecode = lookupTimecode;
		
		synchronized(this.lock)
		{
			SorterStream streamInfo = sorterStreams.get(videoName);

			if(streamInfo == null)
			{
				streamInfo = new SorterStream(videoName);
				sorterStreams.put(videoName, streamInfo);
			}

			if(streamInfo.video == null)
			{
				streamInfo.video = new LinkedList<TranscoderPacketSorterHolder>();
			}

			// The clamp keeps submitTimecode non-decreasing along the queue, which flush relies on
			// because it checks only the head's age; e.g. a last value of 5000 and a new value of
			// 4990 gives the new packet 5000.
			if(streamInfo.video.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = streamInfo.video.get(streamInfo.video.size() - 1);
				if(sorterPacket.submitTimecode < lastPacket.submitTimecode)
				{
					sorterPacket.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sorterPacket.addIndex = addIndex;
			
			streamInfo.video.add(sorterPacket);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the audio timecode map and queue.
	 */
	public void addAudioPacket(String videoName,TranscoderPacketSorterHolder sorterPacket)
	{
		long lookupTimecode = audioTimecodeMap.lookupTimecode(sorterPacket.packetTimecode);
		if (lookupTimecode >= 0)
			sorterPacket.submitTimecode = lookupTimecode;
		
		synchronized(this.lock)
		{
			SorterStream streamInfo = sorterStreams.get(videoName);

			if(streamInfo == null)
			{
				streamInfo = new SorterStream(videoName);
				sorterStreams.put(videoName, streamInfo);
			}

			if(streamInfo.audio == null)
			{
				streamInfo.audio = new LinkedList<TranscoderPacketSorterHolder>();
			}

			if(streamInfo.audio.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = streamInfo.audio.get(streamInfo.audio.size() - 1);
				if(sorterPacket.submitTimecode < lastPacket.submitTimecode)
				{
					sorterPacket.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sorterPacket.addIndex = addIndex;

			streamInfo.audio.add(sorterPacket);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the data timecode map and queue.
	 */
	public void addDataPacket(String videoName,TranscoderPacketSorterHolder sorterPacket)
	{
		long lookupTimecode = dataTimecodeMap.lookupTimecode(sorterPacket.packetTimecode);
		if (lookupTimecode >= 0)
			sorterPacket.submitTimecode = lookupTimecode;

		synchronized(this.lock)
		{
			SorterStream streamInfo = sorterStreams.get(videoName);

			if(streamInfo == null)
			{
				streamInfo = new SorterStream(videoName);
				sorterStreams.put(videoName, streamInfo);
			}

			if(streamInfo.data == null)
			{
				streamInfo.data = new LinkedList<TranscoderPacketSorterHolder>();
			}

			if(streamInfo.data.size() > 0)
			{
				TranscoderPacketSorterHolder lastPacket = streamInfo.data.get(streamInfo.data.size() - 1);
				if(sorterPacket.submitTimecode < lastPacket.submitTimecode)
				{
					sorterPacket.submitTimecode = lastPacket.submitTimecode;
				}
			}
			
			sorterPacket.addIndex = addIndex;
			
			streamInfo.data.add(sorterPacket);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}
	
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		try
		{
			this.timcodeMapCount = timcodeMapCount;
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	/**
	 * In milliseconds; flush reads it once at its start, so a change applies from the next flush.
	 */
	public void setBufferSize(int bufferSize)
	{
		try
		{
			this.bufferSize = bufferSize;
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}
	
	public int getFlushInterval()
	{
		return flushInterval;
	}
	
	/**
	 * Milliseconds that run sleeps between flushes; read before each sleep.
	 */
	public void setFlushInterval(int flushInterval)
	{
		try
		{
			this.flushInterval = flushInterval;
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}
	
	public String getSorterName() {
		return sorterName;
	}
	
	/**
	 * Used only in run's error log line; the flush debug lines use the thread name from getName
	 * instead.
	 */
	public void setSorterName(String sorterName) {
		try
		{
		this.sorterName = sorterName;
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}

	/**
	 * Collects every due packet in packetTimecode order across all streams and types, then sends
	 * them. Queue references are snapshotted under the lock, but the queues stay live, so packets
	 * appended during the loop can be released in the same flush. Streams created after the
	 * snapshot wait for the next flush. The lock is retaken for each phase and is not held while
	 * sending.
	 */
	public void flush()
	{
		long systemTime = System.currentTimeMillis();
		// Cutoff for age checks; e.g. now at 100000 ms with bufferSize 750 gives 99250, and a head
		// with a submitTimecode below that counts as old.
		long flushTime = systemTime - bufferSize;
		
		WMSLogger logger = null;
		// The logger is fetched only when debugLog is set, and its being non-null gates every
		// debug line below.
		if (debugLog)
			logger = WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class);
		
		// Logs the thread name and bufferSize at the start of the flush.
		if (logger != null)
		{
			int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
			String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(60 - -33, seed*3%seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("",74) : "");
			String name = getName();
			int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
			logger.info(prefix + name + LiveStreamTranscoderActionNotifyBase$1.concat(1168/220, seed2*2%seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("",55)) + bufferSize);
		}
		
		long minTime = -1;
		
		LinkedList<SorterListHolder> lists = new LinkedList<SorterListHolder>();

		// Within each stream the snapshot order is data, audio, video, following the map's
		// iteration order over streams; this order settles ties in the release loop.
		synchronized(lock)
		{

			// packet types: 18 = data, 8 = audio, 9 = video
			for(SorterStream streamInfo: sorterStreams.values())
			{
				if (streamInfo.data != null)
				{
					lists.add(new SorterListHolder(streamInfo,18, streamInfo.data,streamInfo.name));
				}

				if (streamInfo.audio != null)
				{
					lists.add(new SorterListHolder(streamInfo,8, streamInfo.audio,streamInfo.name));
				}

				if (streamInfo.video != null)
				{
					lists.add(new SorterListHolder(streamInfo,9, streamInfo.video,streamInfo.name));
				}
			}
			
			long curAddIndex = addIndex;
			// Packets added after this point carry the new index.
			addIndex++;

		}
		
		// No stream has a queue yet, so nothing can be due.
		if (lists.size()<=0)
			return;
		
		LinkedList<SorterItemHolder> sendList = new LinkedList<SorterItemHolder>();

		// Each pass releases one group of tied minimum packets; the loop ends once no queue head
		// is older than flushTime.
		while(true)
		{
			boolean hasOldPackets = false;

			// anything too old to process?
			synchronized(lock)
			{
				for(SorterListHolder listInfo: lists)
				{
					if(listInfo.list.size() <= 0)
						continue;

					TranscoderPacketSorterHolder sorterPacket = listInfo.list.peek();
					if(sorterPacket.submitTimecode < flushTime)
					{
						hasOldPackets = true;
						break;
					}
				}
			}

			if(hasOldPackets == false)
				break;

			// Reset on each pass; -1 marks that no head has been seen yet.
			minTime = -1;

			LinkedList<SorterListHolder> minList = new LinkedList<SorterListHolder>();
			
			// find the minimum packet time
			synchronized(lock)
			{
				for(SorterListHolder listInfo: lists)
				{
					if(listInfo.list.size() <= 0)
						continue;

					TranscoderPacketSorterHolder sorterPacket = listInfo.list.peek();
					// Scans every non-empty head, old or not, so a fresher head with a smaller
					// packetTimecode is released first; e.g. an old video head at 200 and a fresh
					// audio head at 150 releases the audio packet in this pass.
					if(minTime < 0 || sorterPacket.packetTimecode < minTime)
					{
						minTime = sorterPacket.packetTimecode;
						minList.clear();
					}
					// Heads equal to the current minimum are collected together, so packets that
					// share a packetTimecode across queues leave in the same pass, in snapshot
					// order.
					if(sorterPacket.packetTimecode == minTime)
					{
						minList.add(listInfo);
					}
				}
				
			}

			// With no head found, the loop ends.
			if(minList.size() <= 0)
				break;

			// get the packet at minTime
			synchronized(lock)
			{
				for(SorterListHolder listInfo: minList)
				{
					TranscoderPacketSorterHolder sorterPacket = listInfo.list.remove();
					sendList.add(new SorterItemHolder(listInfo,sorterPacket));
				}

				minList.clear();
			}
		}


		// Sending and the worker calls happen outside the lock, so adders can keep queuing in the
		// meantime.
		if (sendList.size()>0)
		{
			for (SorterItemHolder sorterItem : sendList)
			{
				if (logger != null)
				{
					int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(84-44, seed*5%seed == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(65,""));
					String name = getName();
					String streamName = sorterItem.sorterListHolder.name;
					int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String typeLabel = LiveStreamTranscoderActionNotifyBase$1.concat(96-79, seed2*4%seed2 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(21,""));
					int packetType = sorterItem.sorterHolder.packetType;
					int seed3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.info(prefix + name + "" + streamName + typeLabel + packetType + LiveStreamTranscoderActionNotifyBase$1.concat(51*23, seed3*2%seed3 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(126,"") : "") + sorterItem.sorterHolder.packetTimecode);
				}
				// Packets go out in sendList order: ascending packetTimecode, with ties in
				// snapshot order.
				sorterItem.sorterHolder.send();
			}

			// Workers are triggered only when this flush sent at least one packet.
			for (TranscoderWorkerSortAdder sortAdder : transcoderSession.getSortAdderWorkers())
			{
				sortAdder.runIfNeeded();
			}
		}
		
		// Debug summary of queue lengths per stream after the flush; -1 stands for a media type
		// whose queue has not been created.
		if (logger != null)
		{
			for(SorterStream streamInfo: sorterStreams.values())
			{
				int dataCount = -1;
				int audioCount = -1;
				int videoCount = -1;

				if(streamInfo.data != null)
					dataCount = streamInfo.data.size();
				if(streamInfo.audio != null)
					audioCount = streamInfo.audio.size();
				if(streamInfo.video != null)
					videoCount = streamInfo.video.size();

				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(3-35, seed*3%seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("",91) : "");
				String name = getName();
				String streamName = streamInfo.name;
				int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.info(prefix + name + "" + streamName + LiveStreamTranscoderActionNotifyBase$1.concat(7*27, seed2*5%seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("",26)) + audioCount+"" + videoCount + "" + dataCount);
			}
		}
	}

	/**
	 * Flushes, checks running, sleeps flushInterval, checks again, and repeats until shutdown. An
	 * exception from flush is logged with sorterName and the loop continues. An interrupted sleep
	 * is ignored, so an interrupt does not end the thread.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			// flush the queue
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class);
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed*2%seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("",51) : "", -61-(-49));
				String name = sorterName;
				int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
				logger.info(prefix + name + TranscoderEncodeFrameHolder$1.valueOf(seed2*5%seed2 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("",95) : "", 322/48) + e.toString());
			}
			
			// should we terminate?
			synchronized(lock)
			{
				if(!running)
					return;
			}

			// wait for a while before the next flush
			try
			{
				Thread.sleep(flushInterval);
			}
			catch(Exception e)
			{
			}
			
			// should we terminate?
			synchronized(lock)
			{
				if(!running)
					return;
			}
		}
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Read at the start of each flush; when set, flush writes per-flush, per-packet and per-stream
	 * log lines.
	 */
	public void setDebugLog(boolean debugLog)
	{
		try
		{
			this.debugLog = debugLog;
		}
		catch(TranscoderPacketSorterSession$NullPointerException e)
		{}
	}

	/**
	 * Holds one stream's three queues; each stays null until the matching add method first creates
	 * it.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audio = null;
		LinkedList<TranscoderPacketSorterHolder> video = null;
		LinkedList<TranscoderPacketSorterHolder> data = null;
		String name = null;

		SorterStream(String name)
		{
			this.name = name;
		}

		/**
		 * Copies each queue into a new list that shares the same packet holders; a null queue
		 * stays null in the copy.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream cloneSorterStream = new SorterStream(name);
			if (audio != null)
			{
				cloneSorterStream.audio = new LinkedList<TranscoderPacketSorterHolder>();
				cloneSorterStream.audio.addAll(audio);
			}
			if (video != null)
			{
				cloneSorterStream.video = new LinkedList<TranscoderPacketSorterHolder>();
				cloneSorterStream.video.addAll(video);
			}
			if (data != null)
			{
				cloneSorterStream.data = new LinkedList<TranscoderPacketSorterHolder>();
				cloneSorterStream.data.addAll(data);
			}
			return cloneSorterStream;
		}
	}
	
	/**
	 * Pairs a released packet with the queue it came from, so the stream name can be logged before
	 * sending.
	 */
	class SorterItemHolder
	{
		SorterListHolder sorterListHolder = null;
		TranscoderPacketSorterHolder sorterHolder = null;
		
		public SorterItemHolder(SorterListHolder sorterListHolder,TranscoderPacketSorterHolder sorterHolder)
		{
			this.sorterListHolder = sorterListHolder;
			this.sorterHolder = sorterHolder;
		}
	}
	
	/**
	 * One queue in flush's snapshot, tagged with its packet type code and stream name; list is the
	 * live queue, not a copy.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream sorterStream = null;
		int packetType = 0;
		String name = null;
		
		public SorterListHolder(SorterStream sorterStream,int packetType,LinkedList<TranscoderPacketSorterHolder> list, String name)
		{
			this.sorterStream = sorterStream;
			this.packetType = packetType;
			this.list = list;
			this.name = name;
		}
	}

	/**
	 * Maps submit timecodes to the wall-clock millisecond at which each was recorded, keeping at
	 * most timcodeMapCount entries by evicting in insertion order.
	 */
	class SorterTimecodeMap
	{
		/**
		 * Keys in insertion order, used only to choose which key to evict.
		 */
		List<Long> addOrder = new ArrayList<Long>();
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long,Long>();
		Object lock = new Object();
		boolean debug = false;
		
		final void add(long submitTimecode)
		{
			long systemTime = System.currentTimeMillis();
			Long systemTimeLong = new Long(systemTime);
			Long submitTimecodeLong = new Long(submitTimecode);
			
			// Console trace of the timecode and the system time, independent of the session's
			// logger.
			if (debug)
			{
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(5+74, seed*3%seed != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(67,"") : "");
				long submitValue = submitTimecodeLong;
				int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
				System.out.println(prefix + submitValue + LiveStreamTranscoderActionNotifyBase$1.concat(637/136, seed2*3%seed2 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("",41)) + systemTimeLong.longValue());
			}
			
			synchronized(lock)
			{
				addOrder.add(submitTimecodeLong);
				timecodeMap.put(submitTimecodeLong,systemTimeLong);
				
				// Evicts the oldest-added keys until the map is within the limit. A repeated
				// timecode overwrites its time but appears twice in addOrder, so removing its
				// older entry drops the key from the map even though it was re-added.
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long removeKey = addOrder.remove(0);
					timecodeMap.remove(removeKey);
				}
			}
		}
		
		/**
		 * Returns the recorded wall-clock time for packetTimecode, or for the nearest recorded
		 * timecode when there is no exact key, or -1 when the map is empty.
		 */
		final long lookupTimecode(long packetTimecode)
		{
			long systemTime = -1;
			Long systemTimeLong = null;
			Long packetTimecodeLong = new Long(packetTimecode);
			synchronized(lock)
			{
				systemTimeLong = timecodeMap.get(packetTimecodeLong);
				
				// use the nearest known timecode if the exact one wasn't found
				if (systemTimeLong == null && timecodeMap.size() > 0)
				{
					// tailMap holds keys at or above packetTimecode and headMap holds keys below
					// it; with no exact match, tailMap's first key is strictly above.
					SortedMap<Long,Long> tailMap = timecodeMap.tailMap(packetTimecodeLong);
					SortedMap<Long,Long> headMap = timecodeMap.headMap(packetTimecodeLong);
					
					if (headMap.size()<=0)
						systemTimeLong = timecodeMap.get(tailMap.firstKey());
					else if (tailMap.size()<=0)
						systemTimeLong = timecodeMap.get(headMap.lastKey());
					else
					{
						Long d1 = tailMap.firstKey();
						Long d2 = headMap.lastKey();
						
						// A strictly nearer upper key wins, and an equal distance picks the lower
						// key; e.g. with keys 100 and 200, a lookup of 160 takes 200's time and a
						// lookup of 150 takes 100's.
						if (Math.abs(packetTimecode - d1)<Math.abs(packetTimecode - d2))
							systemTimeLong = timecodeMap.get(d1);
						else
							systemTimeLong = timecodeMap.get(d2);
					}
					
				}
			}
			
			if (systemTimeLong != null)
				systemTime = systemTimeLong;
			
			return systemTime;
		}
	};
}
