package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * A sample to be written into an MP4 fragment.
 */
public interface IMP4MediaPacket
{
	// 8 audio, 9 video
	public int getType();

	/**
	 * The difference between consecutive packets' timecodes becomes each sample's duration in the
	 * trun box.
	 */
	public long getTimecode();

	// composition time offset
	public long getCTTS();

	// 1 key frame, 2 inter frame, 3 disposable frame
	public int getFrameType();

	// sample size in bytes
	public int getSize();

	public PacketFragmentList getFragmentList();
}
