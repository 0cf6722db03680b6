/*
 * Defines the playback side of a stream. init ties the player to its parent stream and the stream
 * map, and setName, switchName and stopName pick what is played. Each name call carries a name,
 * alias, extension, query string, start, length and reset value. One play overload works on an
 * output stream with AMF objects for audio, video and data plus a stats array and returns an int;
 * the other returns a boolean. seek, pause and reset move or restart the position, and
 * interruptPlay, close and shutdown stop it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public abstract void init(IMediaStream parent, MediaStreamMap streams);

	public abstract IMediaStream getParent();

	public abstract void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public abstract void setBufferTime(int bufferTime);

	public abstract void setName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public abstract void switchName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public abstract void stopName(String streamName, String streamNameAlias, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public abstract int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats);

	public abstract boolean play();

	public abstract void seek(int location);

	public abstract void pause(int pause, long location);

	public abstract void pauseRaw(int pause, long location);

	public abstract void reset(boolean closeReader);

	public abstract void resetNoLookup();

	public abstract void startPlay();

	public abstract void switchPlay();

	public abstract void interruptPlay();

	public abstract void close();

	public abstract void shutdown();

	public abstract void updateLoggingValues();

	public abstract double length();

	public abstract long size();
}
