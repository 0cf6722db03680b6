/*
 * Callbacks for recording state changes of a stream store: started, stopped, paused, resumed and
 * reset. timeReset passes the old and new times together with the TimeMapRecord involved.
 */
package com.lanteza.wms.dvr;

/**
 * Notified of recording state changes of a DVR stream manager.
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore dvrStreamStore);

	public void recordingStopped(IDvrStreamStore dvrStreamStore);

	public void recordingPaused(IDvrStreamStore dvrStreamStore);

	public void recordingResumed(IDvrStreamStore dvrStreamStore);

	public void recordingReset(IDvrStreamStore dvrStreamStore);

	public void timeReset(IDvrStreamStore dvrStreamStore, long oldTime, long newTime, TimeMapRecord record);
}
