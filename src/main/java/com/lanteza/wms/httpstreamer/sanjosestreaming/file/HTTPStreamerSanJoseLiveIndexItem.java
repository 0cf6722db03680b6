package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition (live stream) of a live HDS presentation: its stream name and total bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	/**
	 * Total rendition bitrate; its decimal string keys the owning index's items map.
	 */
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
