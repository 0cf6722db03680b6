package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One chunk (segment) of an HLS VOD index: its index (media sequence number), its start and stop
 * timecodes in milliseconds and the encryption it is sent with (null when sent in the clear).
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	/**
	 * Start and stop timecodes are milliseconds; the H264 reader makes each item's stop the next
	 * item's start, so items leave no gaps.
	 */
	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
