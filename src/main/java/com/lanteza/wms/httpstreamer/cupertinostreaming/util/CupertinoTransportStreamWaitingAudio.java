package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered for one audio PES packet: their fragments, byte size, frame count, codec
 * and the 90kHz timecodes of the first and last frame (-1 while empty).
 */
public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int count = 0;
	public int codec = -1;
	public long timecode = -1;
	public long lastTimecode = -1;

	public boolean isEmpty()
	{
		return count == 0;
	}

	/**
	 * Returns the frame count, not the byte total held in the size field.
	 */
	public int size()
	{
		return count;
	}

	/**
	 * codec is left as it is, so it carries over from one PES packet to the next.
	 */
	public void clear()
	{
		fragments.clear();
		size = 0;
		count = 0;
		timecode = -1;
		lastTimecode = -1;
	}
}
