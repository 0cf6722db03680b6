/*
 * A time-map record extended with a chunk index range and a duration. It also gives a debug string
 * that shows the span on the packet, UTC and DVR time lines, with each value divided by 1000.0 for
 * display.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan(){
		
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long fileTimecodeStart, long timecode, long utcTimecode){
		super(fileTimecodeStart, timecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies the four time-map fields shown; startIndex, endIndex and duration stay 0 for the
	 * caller to set.
	 */
	public static DvrChunkSpan create(TimeMapRecord tmr)
	{
		DvrChunkSpan entryTime = new DvrChunkSpan();
		entryTime.dvrTime = tmr.dvrTime;		
		entryTime.packetTimecode = tmr.packetTimecode;
		entryTime.utcTimecode = tmr.utcTimecode;
		entryTime.name = tmr.name;
		return entryTime;
	}

	/**
	 * Each range ends at its start plus duration: packetTimecode 5000 and duration 2000 print as
	 * 5.0 and 7.0.
	 */
	public String toString() {
		long dur = duration;
		String strStartPacketTime = formatTime(utcTimecode);
		String strEndPacketTime = formatTime(utcTimecode + dur);
		return String.format(
				Base64.indexOf(59*9, ""),
				startIndex, endIndex, dur, packetTimecode / 1000.0, (packetTimecode + dur) / 1000.0, strStartPacketTime, strEndPacketTime, dvrTime / 1000.0, (dvrTime + dur) / 1000.0
				);
	}

    private final String formatTime(long utcTimecode) {
    	// Drops the first ten characters of the formatted time and throws if the formatted text is
    	// shorter.
    	return String.format(Base64.indexOf(56-(-41), ""), (utcTimecode / 1000.0)).substring(10);
	}
}
