package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told about the life of a stream recorder: created, started, split, switched to another stream,
 * stopped, and each segment (output file) it opens and closes.
 */
public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(IStreamRecorder recorder);

	public void onStartRecorder(IStreamRecorder recorder);

	public void onSplitRecorder(IStreamRecorder recorder);

	/**
	 * newStream is the media stream now published under the recorder's name.
	 */
	public void onSwitchRecorder(IStreamRecorder recorder, IMediaStream newStream);

	public void onStopRecorder(IStreamRecorder recorder);

	/**
	 * A split recording opens and closes several segments between start and stop.
	 */
	public void onSegmentStart(IStreamRecorder recorder);

	public void onSegmentEnd(IStreamRecorder recorder);
}
