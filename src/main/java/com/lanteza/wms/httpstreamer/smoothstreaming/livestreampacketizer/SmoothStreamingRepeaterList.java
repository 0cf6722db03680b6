/*
 * Keeps an ordered log of repeater events under a lock supplied by the caller, and tracks fragment
 * boundaries and durations derived from those events. addRepeaterItem gives each item a running
 * sequence number and advances a per-fragment state machine. A start event opens the current
 * fragment, media packets add to its duration, an end event moves it to a pending map keyed by
 * start time, and a header event with that start time publishes it to the fragment list. trim
 * drops the oldest published fragments together with the log items up to their last sequence, and
 * getRepeaterItems lets readers fetch items from a given sequence onward.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList {

	/**
	 * Times use the same units as the items' start times; startSequence and endSequence are the
	 * sequence numbers of the fragment's start item and end item.
	 */
	class FragmentHolder {
		long startTime = -1; 
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;	
		long startSequence = -1;
		long endSequence = -1;
	}
	
	/**
	 * Shared with the caller; every public method synchronizes on it, so a caller holding it can
	 * group several calls together.
	 */
	private Object lock = null;
	private int capacity = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Never reset, not even by a clear event, so sequence numbers keep increasing across clears.
	 */
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> fragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	/**
	 * Ended fragments waiting for their header event, keyed by fragment start time.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	private int itemCount = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int capacity)
	{
		this.lock = lock;
		this.capacity = capacity; 
	}
	
	/**
	 * Returns -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int len = repeaterItems.size();
			if (len > 0)
				return repeaterItems.get(len-1).getSequence();
			else
				return -1;
		}
	}

	/**
	 * Relies on the log holding consecutive sequences counting up from its first item, because
	 * each added item gets the next number and trim removes only from the front. A negative
	 * startSequence copies every item and one older than the first item copies none; with a first
	 * sequence of 100, startSequence 103 copies from index 3 onward.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long startSequence)
	{
		synchronized(lock)
		{
			if (startSequence < 0)
			{
				list.addAll(repeaterItems);
			}
			else
			{
				int len = repeaterItems.size();
				if (len > 0)
				{
					int offset = (int)(startSequence - repeaterItems.get(0).getSequence());
					if (offset >= 0)
					{
						for(int i = offset; i < len; i++)
						{
							SmoothStreamingRepeaterHolder item = repeaterItems.get(i);
							list.add(item);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes at most size minus maxFragments of the oldest fragments, stopping before the
	 * remaining total duration would fall to maxTotalDuration milliseconds or less.
	 */
	public void trim(int maxFragments, int maxTotalDuration, long startTimecode)
	{
		synchronized(lock)
		{
			int cnt = this.fragments.size();
			if (cnt > maxFragments)
			{					
				long maxFragmentTime = this.fragments.get(this.fragments.size()-1).endTime;
				long maxAge = maxTotalDuration * 3 / 2;

				long minSeq = -1;
				
				cnt = cnt - maxFragments;
				for(int i = 0; i < cnt; i++)
				{
					// Example: maxTotalDuration 30000 gives 300,000,000 units, so a fragment is
					// kept if removing it would leave 300,000,000 or less.
					FragmentHolder fragment = this.fragments.get(0);
					// duration is in 100ns units, maxTotalDuration in milliseconds
					if (this.totalDuration - fragment.duration <= (maxTotalDuration * 10000L))
					{
						break;
					}

					this.totalDuration -= fragment.duration;
					this.fragments.remove(0);
					
					// minSeq ends as the end sequence of the last fragment removed.
					minSeq = Math.max(minSeq, fragment.endSequence);
				}

				if (minSeq >= 0)
				{
					boolean done = false;
					cnt = 0;
					SmoothStreamingRepeaterHolder item = null;
					// Removes items up to and including minSeq, then puts back the first item with
					// a higher sequence, which had to be removed to find the boundary.
					while(!done)
					{
						item = this.repeaterItems.remove(0);
						if (item.getSequence() > minSeq)
							done = true;
						
						cnt++;
					}
					
					this.repeaterItems.add(0, item);
					cnt--;				
				}
			}
		}
	}
	
	/**
	 * A clear event empties the log and all fragment state before being appended itself, so it
	 * becomes the first item.
	 */
	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			int type = item.getRepeaterType();

			if (type == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				repeaterItems.clear();
				fragments.clear();
				totalDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			// The sequence is set here, so nextSequence-1 below is always this item's own
			// sequence.
			item.setSequence(nextSequence++);
			
			repeaterItems.add(item);
			
	        // update fragment list with new item
	        long timecode = item.getStartTime();
	        switch (type)
	        {
	        	case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
	            {
	                // start a new fragment
	                if (currentFragment != null)
	                {
	                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(-9 - 8, "") + timecode);
	                }
	                currentFragment = new FragmentHolder();
	                currentFragment.startTime = timecode;
	                currentFragment.lastTime = timecode;
	                currentFragment.startSequence = nextSequence-1;
	                break;
	            }                                        
	            case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
	            {
	                // add packet to end of fragment
	                if (currentFragment == null)
	                {
	                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 202 / 48) + timecode);
	                    break;
	                }

	                if (currentFragment.startTime != timecode)
	                {
	                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 1066 / 208) + currentFragment.startTime + "" + timecode);
	                }
	                
	        		// Duration grows by the gap between successive item start times, with a
	        		// negative gap counted as 0; when packets share the fragment's start time,
	        		// each gap is 0.
	        		long nTimecode = item.getStartTime();

	        		if (currentFragment.lastTime >= 0)
	        		{
		        		long nextDuration = nTimecode - currentFragment.lastTime;
		        		if (nextDuration < 0)
		        			nextDuration = 0;
		        		
		        		currentFragment.duration += nextDuration;
	        		}

	        		currentFragment.lastTime = nTimecode;
	        		
	                break;
	            }                                        
	            case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
	            {
	                // move the completed fragment from pending into the fragment list
	                FragmentHolder fragmentHeader = pendingFragments.remove(new Long(timecode));
	                // A header event with no matching pending fragment is ignored.
	                if (fragmentHeader != null)
	                {
	                    fragments.add(fragmentHeader);
	                    totalDuration += fragmentHeader.duration;
	                }
	                break;
	            }
	            case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
	            {
	                // complete duration, and add entry to pending fragments
	                if (currentFragment == null)
	                {
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(-25 - 48, "") + timecode);
	                    break;
	                }

	                if (currentFragment.startTime != timecode)
	                {
	                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(43 * 17, "") + currentFragment.startTime + "" + timecode);
	                }
	                
	        		long nTimecode = item.getStartTime();

	        		if (currentFragment.lastTime >= 0)
	        		{
		        		long nextDuration = nTimecode - currentFragment.lastTime;
		        		if (nextDuration < 0)
		        			nextDuration = 0;
		        		
		        		currentFragment.duration += nextDuration;

			            // Then adds the end item's own span; for example, start 1,000,000 and end
			            // time 3,000,000 with no packet gaps gives a duration of 2,000,000.
			            nextDuration = item.getEndTime() - nTimecode;
			            if (nextDuration < 0)
			            	nextDuration = 0;
			            
			            currentFragment.duration += nextDuration;
	        		}
	        		
	                if (currentFragment.duration < 0)
	                    currentFragment.duration = 0;

	                currentFragment.endTime = item.getEndTime();
	                currentFragment.endSequence = nextSequence-1;
	                
	                // Keyed by start time so that the later header event carrying the same start
	                // time can find it.
	                pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
	                currentFragment = null;
	                break;
	            }      
	        }			
		}
	}}
