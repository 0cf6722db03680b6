/*
 * Base for live play stream types that passes every play call through to an ILivePlayer set by the
 * subclass. init stores the parent's context string, then initializes the player after the base
 * class. Every other method checks the player and, when it is null, does nothing or returns 0, 0.0
 * or false.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The play class of a live stream type: hands the play calls of its stream on to a live player.
 * Subclasses set the player before init.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	protected ILivePlayer player = null;
	/**
	 * Never null: it stays empty until init finds a parent with a non-null context string.
	 */
	protected String contextStr = "";

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		if (parent != null)
		{
			contextStr = parent.getContextStr();
			if (contextStr == null)
				contextStr = "";
		}

		// Player init runs after the base init, with the same parent and stream map.
		if (player != null)
			player.init(parent, streams);
	}

	public void setBufferTime(int bufferTime)
	{
		// Buffer time goes to both the base class and the player; the name, play, seek and
		// lifecycle calls below go only to the player.
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.setName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.stopName(streamName, streamNameAlias, streamExt, queryStr, playStart, playLen, playReset);
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		// Without a player this returns 0 rather than playing anything.
		if (player == null)
			return 0;
		return player.play(outStream, audioObj, videoObj, dataObj, playStats);
	}

	public boolean play()
	{
		if (player == null)
			return false;
		return player.play();
	}

	public void seek(int location)
	{
		if (player != null)
			player.seek(location);
	}

	public void pause(int pause, long location)
	{
		if (player != null)
			player.pause(pause, location);
	}

	public void pauseRaw(int pause, long location)
	{
		if (player != null)
			player.pauseRaw(pause, location);
	}

	public void reset(boolean closeReader)
	{
		if (player != null)
			player.reset(closeReader);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		if (player == null)
			return 0.0;
		return player.length();
	}

	public long size()
	{
		if (player == null)
			return 0;
		return player.size();
	}
}
