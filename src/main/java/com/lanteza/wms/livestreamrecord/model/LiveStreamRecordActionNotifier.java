package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Passes the publish and unpublish events of the recorded stream on to a live stream recorder,
 * so that it closes its file when the stream goes away and opens it again when it comes back.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Held until the FLV recorder removes this listener in workStop.
	 */
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// The FLV recorder reopens its file in append mode.
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// The FLV recorder closes its file and resets its timing state.
		recorder.onUnPublish();
	}

	/**
	 * Play, pause, seek and stop do not affect the recording.
	 */
	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}
}
