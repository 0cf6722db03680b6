/*
 * Implements ILivePlayer with empty bodies and fixed results, so a player built on it does nothing
 * for any call it does not override.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that plays nothing: the start of the live repeater players, which override what
 * they do.
 */
public class NullLivePlayer implements ILivePlayer
{
	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}

	/**
	 * Both int play variants report 0 and the boolean ones report false, so a caller sees that
	 * nothing was played.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean streamPublished)
	{
	}

	public void seek(int timecode)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void setBufferTime(int value)
	{
	}

	public void stopName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * -1 marks that no video, audio or data timecode has been sent.
	 */
	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	/**
	 * Returns the fixed value 7 whatever has been played.
	 */
	public int getLastVideoFilter()
	{
		return 7;
	}
}
