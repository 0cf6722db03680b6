/*
 * Holds one transcoder's stream name groups keyed by name and decides when each is sent. init
 * checks every group once and sends the ready ones at once. Groups with members but missing data
 * go to one daemon DelayStart thread, which polls them until they are ready, the timeout after
 * media starts flowing has passed, or shutdown stops it. The map and the groups share this
 * container's lock, installed by addNameGroup, and readers copy the map under that lock before
 * working on it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	/**
	 * Keyed by each group's name at the time it was added.
	 */
	protected Map<String,TranscoderStreamNameGroup> members = new  HashMap<String,TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	/**
	 * Works on a snapshot so the lock is not held while groups initialise and check.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		//init all streamnameGroups
		List<TranscoderStreamNameGroup> streamNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized(lock)
		{
			streamNameGroups.addAll(this.members.values());
		}
		
		List<TranscoderStreamNameGroup> delayList = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup streamNameGroup: streamNameGroups)
		{
			streamNameGroup.init(liveStreamTranscoder,transcoderStream);
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			streamNameGroup.checkRediness(rediness);
			
			// Groups with no members are neither sent nor delayed.
			if (streamNameGroup.getMemberCount() > 0)
			{
				if (rediness.isReady())
				{
					//ready to send file
					streamNameGroup.send(liveStreamTranscoder);
				}
				else
				{
					//delay
					delayList.add(streamNameGroup);
				}
			}
		}
		
		// One thread covers all delayed groups from this init; its name is a helper-built label
		// plus the transcoder context string.
		if (delayList.size() > 0)
		{
			//delay
			delayStart = new DelayStart();
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			delayStart.setName(LiveStreamTranscoderActionNotifyBase$1.concat(61-2, key*4%key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 123) : "")+liveStreamTranscoder.getContextStr()+"");			
			delayStart.setDaemon(true);
			delayStart.delayList = delayList;
			delayStart.timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.liveStreamTranscoder = liveStreamTranscoder;
			delayStart.start();
		}
	}
	
	/**
	 * Polls the delayed groups every interval milliseconds. After start, only this thread removes
	 * entries from delayList.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> delayList = null;
		int interval = 75;
		long timeout = 5000;
		LiveStreamTranscoder liveStreamTranscoder = null;
		boolean running = true;
		
		@Override
		public void run()
		{
			// Time media was first seen flowing, or -1 until then. The timeout clock only starts
			// once this is set, so with no media the loop runs until shutdown or every group is
			// ready.
			long readyTicket = -1;
			
 			do
			{
				long currTicket = System.currentTimeMillis();
				if (readyTicket < 0)
				{
					TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
					if (transcoderSession != null)
					{
						// Media counts as flowing when audio and video each have more than 2
						// packets, or either alone has more than 15; for example, 20 video packets
						// and 0 audio qualifies.
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
						{
							readyTicket = currTicket;
						}
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15 )
						{
							readyTicket = currTicket;
						}
 					}
					
				}
				
				boolean isLastCheck = false;
				List<TranscoderStreamNameGroup> streamNameGroups = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates a copy because ready groups are removed from delayList inside the loop.
				streamNameGroups.addAll(delayList);
				
				
				// Example: with a timeout of 5000, a pass 5001 ms after readyTicket is the last
				// check.
				if (readyTicket >= 0 && ((currTicket - readyTicket) > timeout))
					isLastCheck = true;
				
				for(TranscoderStreamNameGroup streamNameGroup: streamNameGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					rediness.setLastCheck(isLastCheck);
					streamNameGroup.checkRediness(rediness);

					if (rediness.isReady() || (isLastCheck && rediness.isBitrateReady()))
					{
						streamNameGroup.send(liveStreamTranscoder);
						delayList.remove(streamNameGroup);
					}
					
					if (!running)
						break;
				}
				
				// Each group still waiting is checked again without the last-check flag and logged
				// with its gaps, then the thread ends without sending it.
				if (isLastCheck)
				{
					//out of time
					
					for(TranscoderStreamNameGroup streamNameGroup: delayList)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						streamNameGroup.checkRediness(rediness);
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);		
						int key = LiveStreamTranscoderActionNotifyBase$1.concat();
						String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(14-15, key*4%key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(28, ""));
						String contextStr = liveStreamTranscoder.getContextStr();
						key = LiveStreamTranscoderActionNotifyBase$1.concat();
						String separator = LiveStreamTranscoderActionNotifyBase$1.concat(408/121, key*3%key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 97) : "");
						String groupName = streamNameGroup.getName();
						key = LiveStreamTranscoderActionNotifyBase$1.concat();
						logger.warn(
							prefix+				
							contextStr+
							separator+groupName+LiveStreamTranscoderActionNotifyBase$1.concat(1290/253, key*2%key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(93, ""))+rediness+"");						
					}
					
					break;
				}				
				
				if (delayList.size() <= 0 || !running)
					break;
				
				try
				{
					// An interrupt only ends the sleep early; the loop stops only through running
					// or an empty list.
					Thread.sleep(interval);
				}
				catch(Exception e)
				{
				}
				
 			}
 			while (running);
 			
 			delayStart = null;
		}
	}
	
	/**
	 * Signals the delay thread through running and drops the reference without waiting for it to
	 * end, then shuts down each group from a snapshot.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		//shutdown all streamnameGroups
		
		if (delayStart != null)
		{
			delayStart.running = false;
		}
		delayStart = null;
		
		List<TranscoderStreamNameGroup> streamNameGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		synchronized(lock)
		{
			streamNameGroups.addAll(this.members.values());
		}
		
		for(TranscoderStreamNameGroup streamNameGroup: streamNameGroups)
		{
			streamNameGroup.shutdown(liveStreamTranscoder);
		}
	}
	
	/**
	 * Replaces any group with the same name and makes the group synchronise on this container's
	 * lock.
	 */
	public void addNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		synchronized(lock)
		{
			this.members.put(streamNameGroup.getName(), streamNameGroup);	
			streamNameGroup.setLock(lock);
		}
	}

	/**
	 * Removes by the group's current name and returns null when no entry has that key.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = this.members.remove(streamNameGroup.getName());
		}
		return ret;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = this.members.remove(name);
		}
		return ret;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = this.members.get(name);
		}
		return ret;
		
	}
	
	/**
	 * Returns a copy, so callers can iterate while groups are added or removed.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(this.members.keySet());
		}
		return ret;
	}

	/**
	 * Returns a copy of the groups, taken under the lock.
	 */
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			ret.addAll(this.members.values());
		}
		return ret;
	}

}
