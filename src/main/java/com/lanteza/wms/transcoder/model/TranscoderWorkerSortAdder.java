/*
 * Publishes packet holders handed back by the session packet sorter to one destination's publisher
 * from a worker thread. addSorterPacket only appends to a queue under the session-data lock. run
 * empties that queue in order and dispatches each holder by FLV packet type to addAudio, addVideo
 * or addData. Each of these issues a start call with fragmentList.size(), the timecode and the
 * extra data, then one incremental call per fragment. All of this happens while holding the
 * destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock. run takes from index 0, so holders are published in the order they were
	 * added.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestination transcodingStreamDestination)
	{
		// Must precede the field setup, because transcodingSession is read right after.
		super.init(liveStreamTranscoder);
		
		this.destinationName = transcodingStreamDestination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();	
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// Reports no work when inactive, although run itself does not check active.
			if (!active)
			{
				return false;
			}
			return (holderQueue.size() > 0);
		}
	}
	
	/**
	 * Unlike the data encoder's add methods, this does not call runIfNeeded, so it never starts
	 * the worker itself.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			holderQueue.add(holder);
		}
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;		
		try
		{
			// Holding the destination lock keeps the start call and its fragment calls together.
			// The data encoder's direct publish path writes to the same publisher under this lock.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();

				// A null publisher silently drops the holder, and the method still returns true;
				// false means an exception was logged.
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for(IPacketFragment fragment: holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.concat("", 53 * 47)+destinationName+Base64.indexOf(-87+114, ""), e);
		}
		
		return ret;
	}
	
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;		
			try
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();

					if (publisher != null)
					{
						// Same start-then-fragments sequence as addVideo, using the audio calls.
						publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
						
						for(IPacketFragment fragment: holder.fragmentList.getFragmentsInternal())
						{
							publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
				}
				ret = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.concat("", 79+114)+destinationName+Base64.indexOf(660/96, ""), e);
			}
			
		return ret;
	}
	
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean ret = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();

				if (publisher != null)
				{
					// Same sequence with the data calls, used for the holders built by the data
					// encoder.
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);

					for(IPacketFragment fragment:holder.fragmentList.getFragmentsInternal() )
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			
			ret = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.indexOf(66+88, "")+destinationName+Base64.indexOf(-58 - -62, ""), e);
		}
		return ret;			
	}


	/**
	 * Loops until the queue is empty, with no cycle cap and no active check, and does not call
	 * runIfNeeded on exit.
	 */
	public void run()
	{
		TranscoderPacketSorterHolder holder;
		
		while(true)
		{
			holder = null;
			
			synchronized(lock)
			{
				if (holderQueue.size() > 0)
				{
					holder = holderQueue.remove(0);
				}
				else
				{
					isRunning = false;
					return;
				}
	
			}
			
			// FLV packet types: 8 audio, 9 video, 18 data
			switch(holder.packetType)
			{
				case IVHost.CONTENTTYPE_AUDIO:
					addAudio(holder);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					addVideo(holder);
					break;
				case IVHost.CONTENTTYPE_DATA:
					addData(holder);
					break;
			}
		}
	}
}
