package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames collected for one fMP4 fragment before it is written: start time and duration in the
 * track timescale (startTime -1 until the first frame is added) and the total sample size.
 */
public class HTTPStreamerPendingFragment
{
	/**
	 * The fields are public and unguarded. Any locking is up to the code that fills the fragment.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
}
