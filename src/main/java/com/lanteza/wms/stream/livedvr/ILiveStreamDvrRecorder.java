/*
 * Contract of a recorder that writes a live stream to DVR: init binds it to a stream name,
 * recorder name, application instance and recorder definition, startRecording returns an
 * IDvrStreamManager, and handlePacket takes each packet of a stream. Flags choose which of audio,
 * video and data are recorded and whether recording starts at startup. Recording can be stopped,
 * paused and resumed, each call reporting through a boolean, while isRecording and
 * isRecordingPaused read the state.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public abstract void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public abstract IDvrStreamManager startRecording();

	public abstract IMediaStream getAndSetStartStream(IMediaStream stream);

	public abstract void handlePacket(IMediaStream stream, AMFPacket packet);

	public abstract IMediaStream getStream();

	public abstract void startStream(IMediaStream stream);

	public abstract void resetStream(IMediaStream stream);

	public abstract IDvrStreamManager getDvrManager();

	public abstract IApplicationInstance getAppInstance();

	public abstract WMSProperties getProperties();

	public abstract void shutdown();

	public abstract boolean isActive();

	/**
	 * The caller passes in the current time, so the implementation does not have to read a clock
	 * here.
	 */
	public abstract void touch(long currentTime);

	/**
	 * The id is read and written through this pair; nothing in the interface assigns it.
	 */
	public abstract int getDvrRecorderId();

	public abstract void setDvrRecorderId(int id);

	public abstract boolean canRecordAudio();

	public abstract void setRecordAudio(boolean canRecord);

	public abstract boolean canRecordVideo();

	public abstract void setRecordVideo(boolean canRecord);

	public abstract boolean canRecordData();

	public abstract void setRecordData(boolean canRecord);

	public abstract boolean shouldStartRecordingOnStartup();

	public abstract void setStartRecordingOnStartup(boolean start);

	public abstract void setRecordingName(String name);

	public abstract String getRecordingName();

	public abstract boolean isRecording();

	public abstract boolean isRecordingPaused();

	public abstract boolean stopRecording();

	public abstract boolean pauseRecording();

	public abstract boolean resumeRecording();

	public abstract LicenseHolder getLicenseHolder();
}
