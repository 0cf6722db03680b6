/*
 * Stores the parent stream, the stream map, the buffer time and the live repeating names that the
 * IMediaStreamPlay setters pass in. The class is abstract, so subclasses supply play, seek, pause
 * and the other playback methods.
 */
package com.lanteza.wms.stream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		// Null until init has run.
		return parent;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
}
