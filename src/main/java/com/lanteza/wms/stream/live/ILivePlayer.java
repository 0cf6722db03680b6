/*
 * Declares the live play operations, which mirror the IMediaStreamPlay calls: init, name setting
 * and switching, seek, pause, reset, buffer time, close and shutdown. It adds play overloads that
 * take the play stream explicitly. It also has getters for the last video, audio and data
 * timecodes sent, the last timecode offset and the last video filter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Plays a live stream to a play stream: the work of a live play class (MediaStreamLivePlayAbstract
 * hands the IMediaStreamPlay calls on to it).
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes);

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes);

	public boolean play(IMediaStream stream);

	public boolean play();

	public void shutdown();

	public void close();

	public void resetNoLookup();

	/**
	 * The boolean here is named streamPublished, where IMediaStreamPlay.reset takes closeReader in
	 * the same position.
	 */
	public void reset(boolean streamPublished);

	public void seek(int timecode);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void setBufferTime(int value);

	/**
	 * playTransition sits where the IMediaStreamPlay name methods take playReset.
	 */
	public void stopName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void setName(String name, String alias, String streamExt, String queryStr, double playStart, double playLen, int playTransition);

	public void updateLoggingValues();

	public double length();

	public long size();

	public long getLastTimecodeOffset();

	public long getLastSentVideoTC();

	public long getLastSentAudioTC();

	public long getLastSentDataTC();

	public int getLastVideoFilter();
}
