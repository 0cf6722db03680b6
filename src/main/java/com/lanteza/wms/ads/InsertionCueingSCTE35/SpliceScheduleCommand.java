/*
 * Represents a splice command of type SPLICE_COMMAND_SCHEDULE whose payload is a count byte
 * followed by that many SpliceEvents, each parsed with insertCommand false, so their times are
 * plain four-byte values.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_SCHEDULE;
		name = Base64.indexOf(918 / 213, "");
		byte spliceCount = bb.get();
		for(int i=0; i<spliceCount; i++)
			spliceEvents.add(new SpliceEvent(bb, false));
	}
	
	/**
	 * Prints the name and the number of events, not the events themselves.
	 */
	public String toString()
	{
		return String.format(Base64.indexOf(55 * 55, ""),name,spliceEvents.size());
	}
}
