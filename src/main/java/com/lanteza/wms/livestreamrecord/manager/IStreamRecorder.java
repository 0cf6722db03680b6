/*
 * Lifecycle of the recording of one live stream (create, start, split, switch to another stream,
 * stop), the stream it is bound to, the settings it records with (segmentation, file format,
 * versioning, segment size, duration and schedule, paths) and its live progress (current file,
 * size, duration, segment number, start time, state and error).
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import org.joda.time.DateTime;

/**
 * A recording of one live stream of an application instance, with its settings and state
 * (see IStreamRecorderConstants for the states).
 */
public interface IStreamRecorder
{
	public void createRecorder();

	public void startRecorder();

	public void stopRecorder();

	public void splitRecorder();

	public void switchRecorder(IMediaStream mediaStream);

	public IApplicationInstance getAppInstance();

	public String getStreamName();

	/**
	 * LiveStreamRecordManager binds the stream with setStream before each startRecorder.
	 */
	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public StreamRecorderParameters getRecorderParams();

	/**
	 * LiveStreamRecordManager counts a recorder with a stream and a state other than
	 * RECORDER_STATE_WAITING as active.
	 */
	public int getRecorderState();

	public String getRecorderStateString();

	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();

	public String getSegmentationType();

	public String getFileFormat();

	public String getVersioningOption();

	public boolean isVersionFile();

	public boolean isStartOnKeyFrame();

	public boolean isRecordData();

	public boolean isMoveFirstVideoFrameToZero();

	public long getSegmentSize();

	public long getSegmentDuration();

	public String getSegmentScheduleString();

	public String getFilePath();

	public String getBaseFilePath();

	public String getCurrentFile();

	public long getCurrentSize();

	public long getCurrentDuration();

	public int getSegmentNumber();

	public DateTime getStartTime();

	public String getErrorString();
}
