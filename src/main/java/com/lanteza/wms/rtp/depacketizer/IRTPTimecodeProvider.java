/*
 * Gives the adjusted timecode of an RTP track when asked.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack track);
}
