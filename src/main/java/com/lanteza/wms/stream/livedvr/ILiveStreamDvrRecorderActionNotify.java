/*
 * Callbacks for a live stream DVR recorder's creation and initialization, each with its stream
 * name, and for its destruction.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public abstract void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);

	public abstract void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);

	public abstract void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
}
