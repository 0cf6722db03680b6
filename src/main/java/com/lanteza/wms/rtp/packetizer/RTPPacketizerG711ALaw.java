/*
 * Packets whose audio codec id is 7 go out with RTP payload type 8.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public class RTPPacketizerG711ALaw extends RTPPacketizerG711Base
{

	public RTPPacketizerG711ALaw()
	{
		sdpTypeId = RTPTYPE_G711_ALAW;
		codec = 7;
		codecIdStr = JSON.concat("", 1 + 49);
	}
}
