/*
 * Parses one splice event from a ByteBuffer in a fixed field order, for both insert and schedule
 * commands as chosen by insertCommand. Insert events carry an immediate flag and SpliceTime values
 * read from the buffer, while schedule events carry plain four-byte times. A cancelled event stops
 * after the ID and cancel byte, leaving all other fields at their defaults. The buffer position
 * advances past exactly the bytes read.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
	public class BreakDuration
	{
		boolean autoReturn = false;
		long duration = 0;
		
		/**
		 * The top bit of the first byte becomes autoReturn and its lowest bit becomes bit 32 of
		 * duration; the next four bytes are then added, and the six middle bits are ignored.
		 */
		public BreakDuration(ByteBuffer bb)
		{
			byte bd0 = bb.get();
			autoReturn = (bd0 & 0x80) == 0x80;
			duration = (((long)(bd0 & 0x01)) << 32);
			duration += bb.getInt();
		}
	}

	public class ComponentSpliceTime
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		
		/**
		 * For insert events the time is a SpliceTime read from the buffer; otherwise four bytes
		 * are read as a plain int.
		 */
		public ComponentSpliceTime(ByteBuffer bb, boolean insertCommand)
		{
			componentTag = bb.get();
			if (insertCommand)
				spliceTime = new SpliceTime(bb);
			else
				spliceTime = new SpliceTime(bb.getInt());
		}
	}	
	
	public int eventID = 0;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	
	public SpliceTime spliceTime;
	/**
	 * Keyed by componentTag, so a repeated tag keeps only the last component read.
	 */
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();	
	public BreakDuration breakDuration = null;
	
	public int programID = -1;
	public int availNum = 0;
	public int availsExpected = 0;
	
	public SpliceEvent(ByteBuffer bb, boolean insertCommand)
	{
		eventID = bb.getInt();
		// Only the top bit of this byte is used; the other seven bits are skipped.
		cancel = ((bb.get() & 0x80) == 0x80);
		
		if (!cancel)
		{
			byte flags = bb.get();
			outOfNetwork = (flags & 0x80) == 0x80;
			programSplice = (flags & 0x40) == 0x40;
			durationFlag = (flags & 0x20) == 0x20;
			if (insertCommand)
			{
				spliceImmediate =(flags & 0x10) == 0x10;
				// An immediate program splice has no time field, so spliceTime stays null.
				if (programSplice && !spliceImmediate)
					spliceTime = new SpliceTime(bb);
			}
			else
			{
				if (programSplice)
					spliceTime = new SpliceTime(bb.getInt());
			}
			
			// component splice times are only present when this is not a program splice
			if (!programSplice)
			{
				byte componentCount = bb.get();
				for(int i=0;i<componentCount;i++)
				{
					ComponentSpliceTime cst = new ComponentSpliceTime(bb, insertCommand);
					componentSplices.put(cst.componentTag, cst);
				}
			}
		
			if (durationFlag)
				breakDuration = new BreakDuration(bb);
				
			// These three trailing fields are read last, after any component list and break
			// duration.
			programID = bb.getShort();
			availNum = bb.get();
			availsExpected = bb.get();
		}
	}	
}
