/*
 * Declares the control surface of a live stream recorder. A caller passes the application instance
 * and stream recorder to init, then starts recording with one of the start methods: plain, or
 * split by size, duration or schedule. Listeners added here hear onSegmentStart and onSegmentEnd
 * for each output file. The getters report state, the split settings and the current file while
 * recording runs.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Records a live stream to a file, optionally split into segments by size, duration or schedule.
 */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);

	public void startRecording(IMediaStream stream, String fileName, boolean append);

	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> parameters, long segmentSize);

	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> parameters, long segmentDuration);

	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> parameters, String schedule);

	public void stopRecording();

	/**
	 * LiveStreamRecordCronEventWorker makes this call on its recorder each time a segment schedule
	 * fires, so it runs on a pool thread rather than the caller's.
	 */
	public void splitRecordingNow();

	/**
	 * Registered listeners receive the recorder itself in their onSegmentStart and onSegmentEnd
	 * callbacks, so they can read getCurrentFile and getSegmentNumber there.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);

	public boolean removeListener(ILiveStreamRecordNotify listener);

	public void setDebug(boolean debug);

	public boolean isVersionFile();

	public void setVersionFile(boolean versionFile);

	public boolean isAppendFile();

	public void setBackBufferTime(long backBufferTime);

	public boolean isMoveFirstVideoFrameToZero();

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);

	public boolean isStartOnKeyFrame();

	public void setStartOnKeyFrame(boolean startOnKeyFrame);

	public boolean isRecordData();

	public void setRecordData(boolean recordData);

	public boolean isSplitOnTcDiscontinuity();

	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);

	public int getRecorderState();

	public String getErrorString();

	public int getSplitType();

	public long getSegmentSize();

	public CrontabEvent getSegmentSchedule();

	public int getSegmentNumber();

	public long getCurrentSize();

	public long getCurrentDuration();

	public DateTime getStartTime();

	public String getStreamName();

	public String getFilePath();

	public String getBaseFilePath();

	public String getCurrentFile();
}
