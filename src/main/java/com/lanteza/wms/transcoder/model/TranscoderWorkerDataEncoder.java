/*
 * Queues pass-through data packets and onMetadata updates for one transcoder destination and
 * forwards them from a worker thread. The add methods append to a queue under the lock taken from
 * the session data and call runIfNeeded. run drains that queue in arrival order, up to a per-call
 * cap. Plain packets go to the session packet sorter when there is one, and straight to the
 * destination's publisher when there is not. onMetadata packets go to the session destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
    private long lastTimecode = -1;    
    /**
     * FIFO of pending work, guarded by lock. run removes from the head, and each holder may carry
     * a plain packet, an onMetadata packet or both.
     */
    private List<TranscoderEncodeFrameHolder> packetQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	/**
	 * The sort-adder worker for this destination; it is stored in every sorter holder built in
	 * sendPassThroughPacket.
	 */
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationData data)
	{
		// Must run first, because transcodingSession, which the following lines read, is only
		// usable after the base init.
		super.init(liveStreamTranscoder);
		
		destinationName = data.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		lock = sessionData.getLock();	
		passThrough = data.isPassThrough();
		this.destinationData = data;
	}
	
	/**
	 * The timecode and didMetadataUpdate flag travel in the holder, and run passes the flag back
	 * as isSetDataFrame.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean didMetadataUpdate)
	{
		synchronized(lock)
		{
			packetQueue.add(new TranscoderEncodeFrameHolder(packet,timecode,didMetadataUpdate));
			runIfNeeded();
		}
	}

	/**
	 * Builds the same single-argument holder as addPassThroughPacket, so run sends both kinds
	 * through the same fields.
	 */
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
	    synchronized(lock)
	    {
	        packetQueue.add(new TranscoderEncodeFrameHolder(packet));
	        runIfNeeded();
	    }
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
	    // onMetadata packets are dropped here without queuing. Only addPassThroughOnMetadataPacket
	    // queues them, with their timecode. The type check runs outside the lock.
	    boolean isOnMetadata = FLVUtils.isOnMetadataPacket(packet);
	    if (!isOnMetadata)
	    {
    		synchronized(lock)
    		{
    			packetQueue.add(new TranscoderEncodeFrameHolder(packet));
    			runIfNeeded();
    		}
	    }
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even while packets remain queued.
			if (!active)
				return false;
			return packetQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		destinationName = name;
	}

	/**
	 * Returns false only when updateOnMetadata throws; the exception is logged, not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean didMetadataUpdate)
	{
		boolean ret = false;

	    try
		{
				sessionDestination.updateOnMetadata(packet, timecode, didMetadataUpdate);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(-41 - -52, "")+destinationName+JSON.concat("", 1243/193), e);
		}
		
		return ret;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;		
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			
			// With a sorter, the packet bytes become one fragment of a data-type holder, and the
			// holder is handed to the sorter keyed by destination name.
			if (sorter != null)
			{
				// 18 is the FLV data packet type
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				
				holder.addFragment(packet.getData(), 0, packet.getSize());
				
				sorter.addDataPacket(destinationName, holder);
			}
			else
			{
				// Without a sorter, the packet is written directly under the destination lock. A
				// null publisher drops the packet, yet the method still returns true.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 78 + 8)+destinationName+Base64.indexOf(27 - -42, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Each call handles at most maxCycleCount + 1 frames: with maxCycleCount 2, counts 0, 1 and 2
	 * each take a frame, and count 3 stops.
	 */
	public void run()
	{
		int count = 0;
		while(true)
		{
		    try
		    {
		        TranscoderEncodeFrameHolder frame = null;
		        boolean stop = false;
                synchronized (lock)
                {
		        	if (!active)
		        		stop = true;
		        	else if (count > maxCycleCount)
		        		stop = true;
		        	else if (packetQueue.size() > 0)
		        	{
		        		frame = packetQueue.remove(0);
		        		count++;
		        	}
		        	else
		        		stop = true;
		        	if (stop)
		        	{
		        		// isRunning is cleared before runIfNeeded so that call sees this worker as
		        		// stopped. This matters when the cycle cap ends the loop with packets
		        		// still queued.
		        		isRunning = false;
		        		runIfNeeded();
		        		return;
		        	}

		        }

                // Sending happens outside lock, so producers can keep queuing while a packet is
                // published.
                if (frame.packet != null)
                	sendPassThroughPacket(frame.packet);
                
                if (frame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frame.onMetadataPacket, frame.timecode, frame.isSetDataFrame);
				
				// Runs after every frame, whatever kind of holder it was.
				sessionDestination.sendOnMetadataUpdate();
		    }
		    catch(Exception e)
		    {
	            // A failure is logged and the loop goes on to the next frame.
	            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 6 + 105), e);		    		
		    }
		}
		
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
