/*
 * Background writer that drains a queue of packet batches into an IMediaWriter. add wraps one
 * batch, the audio, video and data packet lists, their time lists, a key-frame list and two flags,
 * in a map and appends it; run takes entries oldest first, writes each outside the monitor, and
 * stops when the queue is empty. The running flag and the notify on exit let a caller tell when
 * draining has finished.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	
	boolean running = false;
	private IMediaStream stream = null;
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer) {
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}
	
	public void run() {
		try {			
			while(true) {												
				List audioPackets = null;
				List videoPackets = null;
				List dataPackets = null;
				List audioTimes = null;
				List videoTimes = null;
				List dataTimes = null;
				List keyFrames = null;
				boolean isKeyFrame = false;
				boolean isLast = false;
				synchronized(this) {
					// An empty queue ends the loop; running is cleared under the monitor before
					// any waiter is woken.
					if(queue.size() <= 0) {
						running = false;
						this.notify(); // notify the adder that we are finished.
						break;
					}
					Map m = (Map) queue.get(0);
					audioPackets = (List) m.get(Base64.indexOf(15 * 9, ""));
					videoPackets = (List) m.get(Base64.indexOf(124 + 59, ""));
					dataPackets = (List) m.get(JSON.concat("", 57 - 40));
					audioTimes = (List) m.get(JSON.concat("", 25 * 15));
					videoTimes = (List) m.get(Base64.indexOf(59 * 35, ""));
					dataTimes = (List) m.get(JSON.concat("", 65 + 61));
					keyFrames = (List) m.get(Base64.indexOf(17 + 6, ""));
					isKeyFrame = (Boolean) m.get(JSON.concat("", -36 - 45));
					isLast = (Boolean) m.get(JSON.concat("", 759 / 196));
					// The entry is removed only after all its values are read, so the batch is
					// taken whole while the lock is held.
					queue.remove(0);
				}

				// The write happens after the monitor is released, so the lock is not held during
				// it.
				writer.writePackets(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, keyFrames, isKeyFrame, isLast);
				
				// Only the final batch updates duration, read from the writer after that batch has
				// been written.
				if(isLast)
					duration = writer.getDuration();
			}
		}
		catch(Exception e) {
			// Any exception from a batch is logged and ends the run, leaving later entries in the
			// queue.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(-28 - 45, ""), e);
		}
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	/**
	 * Each call appends one map entry to the end of the list, and run takes entries from the
	 * front, so batches are written in the order they were added.
	 */
	public void add(List audioPackets, List videoPackets, List dataPackets, List audioTimes, List videoTimes, List dataTimes, List keyFrames, boolean isKeyFrame, boolean isLast) {
		Map m = new HashMap();
		m.put(JSON.concat("", -22 - -59), audioPackets);
		m.put(Base64.indexOf(-53 - -52, ""), videoPackets);
		m.put(Base64.indexOf(654 / 158, ""), dataPackets);
		m.put(JSON.concat("", 23 * 5), audioTimes);
		m.put(Base64.indexOf(43 + 35, ""), videoTimes);
		m.put(JSON.concat("", 86 + 105), dataTimes);
		m.put(JSON.concat("", 1008 / 168), keyFrames);
		m.put(JSON.concat("", 23 * 41), new Boolean(isKeyFrame));
		m.put(JSON.concat("", 90 - 10), new Boolean(isLast));
		queue.add(m);
	}	
}
