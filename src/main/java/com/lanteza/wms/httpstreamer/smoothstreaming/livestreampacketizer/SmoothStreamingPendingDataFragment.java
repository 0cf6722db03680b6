package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One fragment of a Smooth Streaming live data track before its header is written: start time
 * and duration (100 nanosecond units) and the text payload a data track handler gave.
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 marks a start time that has not been set.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
