/*
 * Declares callbacks on stream actions: play with start, length and reset; publish and unpublish
 * with record and append flags; pause with a location; seek; and stop.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public abstract void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public abstract void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public abstract void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public abstract void onPause(IMediaStream stream, boolean isPause, double location);

	public abstract void onSeek(IMediaStream stream, double location);

	public abstract void onStop(IMediaStream stream);
}
