/*
 * Keeps one AppInstanceRecorders per application instance, each holding recorders by stream name.
 * startRecording registers the recorder, listens on the instance for stream creation and starts at
 * once if the stream already exists; otherwise onPublish starts it when the stream is published.
 * Each created stream is watched as a client listener, so publish and unpublish events drive
 * start, switch and stop. stopRecording removes the recorder and, once an instance has no
 * recorders left, removes all its listeners. The appInstances lock guards the maps, watchedStreams
 * has its own lock, and listener calls and recorder actions run outside both.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stream recorders of a virtual host. A recorder asked for a stream that is not published
 * yet waits for it; when the stream is unpublished the recording stops and the recorder waits
 * for the stream to be published again, then records it anew.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> logClass = LiveStreamRecordManager.class;

	private IVHost vhost = null;

	/**
	 * Compared by reference, not equals; synchronizing on this map also guards every
	 * AppInstanceRecorders.recorders map inside it.
	 */
	private final Map<IApplicationInstance, AppInstanceRecorders> appInstances = new IdentityHashMap<IApplicationInstance, AppInstanceRecorders>();

	/**
	 * The recorders of one application instance; watches its streams to start and stop them.
	 */
	private class AppInstanceRecorders implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;
		private Map<String, IStreamRecorder> recorders = new HashMap<String, IStreamRecorder>();
		/**
		 * Identity set guarded by synchronizing on the set itself.
		 */
		private Set<IMediaStream> watchedStreams = Collections.newSetFromMap(new IdentityHashMap<IMediaStream, Boolean>());

		AppInstanceRecorders(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		void watchStream(IMediaStream stream)
		{
			boolean added;
			synchronized (watchedStreams)
			{
				added = watchedStreams.add(stream);
			}
			// The listener is added outside the lock and only when the stream was newly added, so
			// a stream never gets this listener twice through watchStream.
			if (added)
				stream.addClientListener(this);
		}

		void unwatchStream(IMediaStream stream)
		{
			boolean removed;
			synchronized (watchedStreams)
			{
				removed = watchedStreams.remove(stream);
			}
			if (removed)
				stream.removeClientListener(this);
		}

		void unwatchAll()
		{
			List<IMediaStream> streams;
			synchronized (watchedStreams)
			{
				// Copies and clears under the lock, then removes the listeners outside it.
				streams = new ArrayList<IMediaStream>(watchedStreams);
				watchedStreams.clear();
			}
			for (IMediaStream stream : streams)
				stream.removeClientListener(this);
		}

		@Override
		public void onMediaStreamCreate(IMediaStream stream)
		{
			// Every created stream is watched, so publish events arrive even for names no recorder
			// asks for yet.
			watchStream(stream);
		}

		@Override
		public void onMediaStreamDestroy(IMediaStream stream)
		{
			unwatchStream(stream);
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// Looked up by the published name on each event, so a recorder added after the stream
			// was created is still started here.
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			if (recorder == null)
				return;

			if (isActive(recorder))
			{
				// The same name published by another stream object while recording switches the
				// recorder instead of restarting it.
				if (recorder.getStream() != stream)
					recorder.switchRecorder(stream);
			}
			else
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			IStreamRecorder recorder = getRecorder(appInstance, streamName);
			// Ignores unpublish of any stream the recorder is not bound to, so after a switch the
			// old stream's unpublish does not stop the new recording.
			if (recorder == null || recorder.getStream() != stream)
				return;

			if (isActive(recorder))
				recorder.stopRecorder();
		}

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

	@Override
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		if (appInstance == null || streamName == null)
			return;

		IStreamRecorder oldRecorder;
		// Built before taking the lock; putting it replaces any recorder already held for the same
		// name.
		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParams);
		AppInstanceRecorders appRecorders;
		boolean newAppInstance = false;
		synchronized (appInstances)
		{
			appRecorders = appInstances.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new AppInstanceRecorders(appInstance);
				appInstances.put(appInstance, appRecorders);
				newAppInstance = true;
			}
			oldRecorder = appRecorders.recorders.put(streamName, recorder);
		}

		// Added outside the lock, only when the instance gets its first recorder.
		if (newAppInstance)
			appInstance.addMediaStreamListener(appRecorders);

		// The old recorder is stopped only after the new one is in the map, so events from here on
		// reach the new one.
		if (oldRecorder != null && isActive(oldRecorder))
			oldRecorder.stopRecorder();

		// createRecorder always runs before startRecorder, whether the start happens here or later
		// in onPublish.
		recorder.createRecorder();

		// A stream not yet present is not watched here; onMediaStreamCreate watches it when it
		// appears and onPublish starts the recorder.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			appRecorders.watchStream(stream);
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info("LiveStreamRecordManager.startRecording[" + (vhost == null ? "" : vhost.getName() + "/") + appInstance.getContextStr() + "/" + streamName + "]: waiting for stream");
		}
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		AppInstanceRecorders emptied = null;
		synchronized (appInstances)
		{
			AppInstanceRecorders appRecorders = appInstances.get(appInstance);
			if (appRecorders != null)
			{
				recorder = appRecorders.recorders.remove(streamName);
				// Removing the last recorder drops the whole instance entry; its listeners are
				// removed after the lock is released.
				if (appRecorders.recorders.isEmpty())
				{
					appInstances.remove(appInstance);
					emptied = appRecorders;
				}
			}
		}

		if (emptied != null)
		{
			appInstance.removeMediaStreamListener(emptied);
			emptied.unwatchAll();
		}

		// Stopped after removal from the map, so a later onPublish finds no recorder and cannot
		// restart it.
		if (recorder != null && isActive(recorder))
			recorder.stopRecorder();
	}

	/**
	 * True if the recorder has been started on a stream and not stopped since (stopping puts it in
	 * the waiting state).
	 */
	private static boolean isActive(IStreamRecorder recorder)
	{
		// For example, after onUnPublish stops a recorder it is in the waiting state and counts as
		// inactive, so the next onPublish calls setStream and startRecorder again.
		return recorder.getStream() != null && recorder.getRecorderState() != IStreamRecorderConstants.RECORDER_STATE_WAITING;
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (appInstances)
		{
			AppInstanceRecorders appRecorders = appInstances.get(appInstance);
			return appRecorders == null ? null : appRecorders.recorders.get(streamName);
		}
	}

	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized (appInstances)
		{
			AppInstanceRecorders appRecorders = appInstances.get(appInstance);
			if (appRecorders == null)
				return new HashMap<String, IStreamRecorder>();
			// A fresh HashMap each call; an unknown instance gives an empty map, never null.
			return new HashMap<String, IStreamRecorder>(appRecorders.recorders);
		}
	}

	@Override
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}
}
