package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * Fields shared by the fragments of an HDS VOD rendition: the fragment index and its start and
 * stop timecodes in milliseconds.
 */
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	/**
	 * Stop minus start gives a fragment's duration. All three fields stay 0 until set.
	 */
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
}
