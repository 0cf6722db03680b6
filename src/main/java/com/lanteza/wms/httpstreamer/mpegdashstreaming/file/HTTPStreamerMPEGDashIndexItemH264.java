/*
 * Adds the first and last video sample numbers of an H.264 segment to the base timing fields and
 * prints all of them in toString.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase {

	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample() {
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample() {
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}

	@Override
    public String toString()  
    {  
        // Five values go to the format string in this order: index, start timecode, stop timecode,
        // first sample, last sample. A pattern asking for more than five throws
        // MissingFormatArgumentException.
        return String.format(Base64.indexOf(28-19, ""), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
    }

}
