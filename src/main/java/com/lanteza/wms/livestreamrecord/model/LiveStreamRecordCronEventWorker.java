package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the server thread pool when a segment schedule fires: splits the recording.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		// Each firing of the schedule asks for one split.
		recorder.splitRecordingNow();
	}
}
