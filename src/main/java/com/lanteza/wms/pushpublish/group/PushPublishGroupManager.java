package com.lanteza.wms.pushpublish.group;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.streammonitor.IPushPublishStreamMonitorClient;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Push publisher of a group of streams: watches the streams of the application instance and, while one of the group
 * publishes, runs a child push publishing session for it, made from the child parameters (the child entry: its
 * profile and destination settings). The group's streams are the ones named by the entry's stream name (exactly, or
 * followed by '_' as transcoder renditions are named), else the ones starting with the group name.
 */
public class PushPublishGroupManager extends PushPublishBase implements IPushPublishStreamMonitorClient
{
	public static final Class<PushPublishGroupManager> CLASS = PushPublishGroupManager.class;

	/** key of {@link #myMap}: the stream (or stream name prefix) of the group */
	public static final String GROUP_STREAM_NAME_KEY = "streamName";
	/** child entry key: the destination stream name, set to the stream's name */
	public static final String CHILD_DST_STREAM_NAME_KEY = "streamName";

	protected final Object lock = new Object();
	protected boolean execute = true;
	protected String groupName = null;
	/**
	 * A daemon timer, so it does not keep the JVM alive.
	 */
	protected Timer updateTimer = new Timer(CLASS.getSimpleName(), true);

	/** settings of the child entries */
	protected Map<String, String> childParams = new HashMap<String, String>();
	/** child sessions by stream name */
	protected Map<String, IPushPublishSession> childSessions = new LinkedHashMap<String, IPushPublishSession>();
	/** streams of the group publishing, by name */
	protected Map<String, IMediaStream> childStreams = new LinkedHashMap<String, IMediaStream>();

	private PushPublishStreamMonitor streamMonitor = null;
	private int childIndex = 0;

	public PushPublishGroupManager()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream srcStream, Map<String, String> settings, Map<String, String> properties, IPushPublisher pushPublisher, boolean pushPublishStreamDebug)
	{
		super.init(appInstance, entryName, srcStream, settings, properties, pushPublisher, pushPublishStreamDebug);
	}

	@Override
	public void connect()
	{
		synchronized(lock)
		{
			// After a permanent disconnect, connect does nothing. A running monitor is never
			// replaced.
			if (!execute || streamMonitor != null)
				return;
			streamMonitor = new PushPublishStreamMonitor();
			streamMonitor.init(appInstance, this, pushPublishStreamDebug);
		}
		// Started outside the lock so monitor callbacks into streamStart and streamStop, which
		// take the lock, are not held up.
		streamMonitor.start();
	}

	@Override
	public void disconnect(boolean permanent)
	{
		PushPublishStreamMonitor monitor = null;
		synchronized(lock)
		{
			monitor = streamMonitor;
			streamMonitor = null;
			if (permanent)
				execute = false;
			// A cancelled Timer cannot schedule again, so a new one is made for a later connect.
			updateTimer.cancel();
			updateTimer = new Timer(CLASS.getSimpleName(), true);
		}
		// The monitor is destroyed and sessions stopped outside the lock.
		if (monitor != null)
			monitor.destroy();
		stopChildSessions();
	}

	@Override
	public void resetConnection()
	{
		// Not permanent, so the following connect starts a new monitor.
		disconnect(false);
		connect();
	}

	@Override
	public void streamStart(String streamName, IMediaStream stream)
	{
		HashMap<String, String> childEntry = null;
		int index = 0;
		synchronized(lock)
		{
			// A second start for a stream that already has a session is ignored.
			if (!execute || !isGroupStream(streamName) || childSessions.containsKey(streamName))
				return;
			// Recorded before the session starts, so the check below can tell whether the stream
			// stopped or was replaced meanwhile.
			childStreams.put(streamName, stream);
			childEntry = new HashMap<String, String>(childParams);
			// Entry "grp" and stream "cam1" give child entry name "grp_cam1". With no entry name
			// it is just "cam1".
			childEntry.put(PushPublishUtils.ENTRY_KEY_ENTRY_NAME, (entryName == null ? "" : entryName + "_") + streamName);
			// Overrides any streamName in the child params with the stream's own name.
			childEntry.put(CHILD_DST_STREAM_NAME_KEY, streamName);
			// Indexes run from 1 and go up with every child start. They are never reused.
			index = ++childIndex;
		}

		// Started outside the lock so stream events are not held up while the session starts.
		IPushPublishSession session = PushPublishUtils.startSessionForStream(streamName, stream, appInstance, index, childEntry, pushPublisher, isDebugLog());
		if (session == null)
		{
			logWarn("streamStart", "no child session for " + streamName);
			return;
		}
		boolean keep = false;
		synchronized(lock)
		{
			// The session is kept only if the group still runs, the same stream object is still
			// registered, and no other start already stored one. Otherwise it is stopped.
			keep = execute && childStreams.get(streamName) == stream && !childSessions.containsKey(streamName);
			if (keep)
				childSessions.put(streamName, session);
		}
		if (!keep)
			PushPublishUtils.stopSession(appInstance, session);
	}

	@Override
	public void streamStop(String streamName, IMediaStream stream)
	{
		IPushPublishSession session = null;
		synchronized(lock)
		{
			// Removes the stream even if its session is not stored yet. A pending streamStart then
			// finds it gone and stops its own session.
			childStreams.remove(streamName);
			session = childSessions.remove(streamName);
		}
		if (session != null)
			PushPublishUtils.stopSession(appInstance, session);
	}

	/**
	 * @return connected when a child session is connected, waiting while the group runs, else not connected
	 */
	@Override
	public int getConnectedState()
	{
		synchronized(lock)
		{
			for (IPushPublishSession session : childSessions.values())
			{
				IPushPublish impl = session.getPushPublishImpl();
				if (impl != null && impl.getConnectedState() == CONNECTED_STATE_CONNECTED)
					return CONNECTED_STATE_CONNECTED;
			}
			return (execute && streamMonitor != null) ? CONNECTED_STATE_WAITING : CONNECTED_STATE_NOT_CONNECTED;
		}
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		long count = 0;
		// Sums over a snapshot taken under the lock. Counts of stopped sessions drop out of the
		// total.
		for (IPushPublish impl : getChildPublishers())
			count += impl.getMessagesAttemptedCount();
		return count;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		long count = 0;
		for (IPushPublish impl : getChildPublishers())
			count += impl.getMessagesRetriedCount();
		return count;
	}

	@Override
	public long getMessagesFailedCount()
	{
		long count = 0;
		for (IPushPublish impl : getChildPublishers())
			count += impl.getMessagesFailedCount();
		return count;
	}

	/**
	 * @return true when the stream belongs to the group
	 */
	protected boolean isGroupStream(String streamName)
	{
		if (streamName == null)
			return false;
		String groupStream = myMap.get(GROUP_STREAM_NAME_KEY);
		// "cam" matches "cam" and "cam_720p" but not "camera".
		if (groupStream != null && groupStream.length() > 0)
			return streamName.equals(groupStream) || streamName.startsWith(groupStream + "_");
		if (groupName != null && groupName.length() > 0)
			return streamName.startsWith(groupName);
		// With neither a stream name nor a group name, every stream belongs to the group.
		return true;
	}

	private final List<IPushPublish> getChildPublishers()
	{
		List<IPushPublish> ret = new ArrayList<IPushPublish>();
		synchronized(lock)
		{
			for (IPushPublishSession session : childSessions.values())
			{
				if (session.getPushPublishImpl() != null)
					ret.add(session.getPushPublishImpl());
			}
		}
		return ret;
	}

	private final void stopChildSessions()
	{
		List<IPushPublishSession> sessions = null;
		synchronized(lock)
		{
			// Copied and cleared under the lock. The sessions are stopped outside it.
			sessions = new ArrayList<IPushPublishSession>(childSessions.values());
			childSessions.clear();
			childStreams.clear();
		}
		for (IPushPublishSession session : sessions)
			PushPublishUtils.stopSession(appInstance, session);
	}
}
