/*
 * Marks audio packetizers by replacing the baseType value that RTPPacketizerBase sets.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.concat("4#3", 7 * 35);
	}
}
