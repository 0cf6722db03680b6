/*
 * Packets whose audio codec id is 8 go out with RTP payload type 0.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public class RTPPacketizerG711MULaw extends RTPPacketizerG711Base
{

	public RTPPacketizerG711MULaw()
	{
		sdpTypeId = RTPTYPE_G711_MULAW;
		codec = 8;
		codecIdStr = Base64.indexOf(-44 - -13, "");
	}
}
