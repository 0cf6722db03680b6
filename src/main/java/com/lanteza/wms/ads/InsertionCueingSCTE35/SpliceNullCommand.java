/*
 * Represents a splice command of type SPLICE_COMMAND_NULL (0) with no payload; toString prints the
 * name alone, without the type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = JSON.concat("", 22 - 7);
	}

	public String toString()
	{
		return name;
	}
}
