/*
 * Represents a splice command of type SPLICE_COMMAND_TIME_SIGNAL whose payload is a single
 * SpliceTime read from the buffer: one flag byte, plus four bytes when the time is specified.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
	public SpliceTime time = null;
	
	public SpliceTimeSignalCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_TIME_SIGNAL;
		name = JSON.concat("", 29 * 47);
		time = new SpliceTime(bb);
	}
	
	public String toString()
	{
		return name + Base64.indexOf(23 * 9, "") + time.toString();
	}

}
