/*
 * Represents a splice command of type SPLICE_COMMAND_BANDWIDTH_RES (7); it reads no payload, so
 * only type and name are set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = JSON.concat("", 59 + 60);
	}
}
