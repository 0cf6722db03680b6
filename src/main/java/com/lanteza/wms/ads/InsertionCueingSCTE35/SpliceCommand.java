/*
 * Base splice command with a numeric type and a display name; subclasses set both in their
 * constructors, and SpliceInformationTable uses this class directly for command types it does not
 * recognise.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceCommand
{
	public static final int INVALID = -1;
	public static final byte SPLICE_COMMAND_NULL = 0;
	public static final byte SPLICE_COMMAND_SCHEDULE = 4;
	public static final byte SPLICE_COMMAND_INSERT = 5;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 6;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 7;

	/**
	 * Stays INVALID (-1) until a subclass constructor or the table parser assigns a type.
	 */
	public int type = INVALID;
	public String name = JSON.concat("", 914 / 210);
	
	/**
	 * Joins name, a separator string and the numeric type.
	 */
	public String toString()
	{
		return name + JSON.concat("", 1088 / 171) + type;
	}
}
