/*
 * Represents a splice command of type SPLICE_COMMAND_INSERT whose payload is one SpliceEvent
 * parsed with insertCommand true, so it includes the immediate flag and splice times read from the
 * buffer.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;
	
	public SpliceInsertCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_INSERT;
		name = JSON.concat("", 229 / 57);
		event = new SpliceEvent(bb, true);
	}

	public String toString()
	{
		return String.format(JSON.concat("", 846 / 169), name, event.toString());
	}
}
