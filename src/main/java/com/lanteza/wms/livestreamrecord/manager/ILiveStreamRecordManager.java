package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

/**
 * Starts, splits and stops the stream recorders of a virtual host, by application instance and
 * stream name.
 */
public interface ILiveStreamRecordManager
{
	/**
	 * Keeps the virtual host; its name goes into the log line written while a recorder waits for
	 * its stream.
	 */
	public void init(IVHost vhost);

	/**
	 * Replaces any recorder already kept for the stream name. If that stream is not published yet,
	 * the new recorder waits for it.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams);

	public void splitRecording(IApplicationInstance appInstance, String streamName);

	/**
	 * Stops the recording and forgets the recorder. Nothing happens if no recorder is kept for the
	 * name.
	 */
	public void stopRecording(IApplicationInstance appInstance, String streamName);

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);

	/**
	 * The recorders of the application instance by stream name (a copy the caller may change).
	 */
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);

	/**
	 * The same recorders as getRecordersMap, as a list in no set order.
	 */
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
}
