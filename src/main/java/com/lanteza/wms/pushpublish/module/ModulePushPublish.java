/*
 * Push publishes the streams of an application instance as set out in a text map file. Each line
 * of the file holds a source stream name and a JSON object of settings. The module also lets the
 * virtual host's push publish manager read, write, delete, enable and restart those entries. A
 * StreamListener added to every stream turns publish and unpublish events into startStreamSessions
 * and stopStreamSessions calls. Parsed entries are cached by entry name in file order and read
 * again when the file's modification time changes. Running sessions are kept per entry name. One
 * lock guards the cache, the path and the session map, and sessions are started and stopped
 * outside it.
 */
package com.lanteza.wms.pushpublish.module;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Application module that push publishes the streams of an application instance as its map file says. Each line of
 * the map file (see {@link IPushPublisher#PUSH_PUBLISHER_MAPFILE_PATH_DEFAULT}, property
 * {@link IPushPublisher#PROPERTY_PUSH_PUBLISHER_MAPFILE_PATH}) is an entry:
 *
 * <pre>
 * sourceStreamName={"entryName":"name", "profile":"profile name", ...destination settings...}
 * </pre>
 *
 * Lines starting with '#' are comments. When a source stream publishes, a session is started for each enabled entry
 * of the stream ({@link PushPublishUtils#startSessionForStream}); it stops when the stream unpublishes. The module
 * registers with the virtual host's push publish manager, through which entries are read, written and controlled.
 */
public class ModulePushPublish extends ModuleBase implements IPushPublisher
{
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;

	/** entry key holding the source stream name (the name before '=' on the map file line) */
	public static final String ENTRY_KEY_SOURCE_STREAM_NAME = "sourceStreamName";
	/** entry key: "false" disables the entry */
	public static final String ENTRY_KEY_ENABLED = "enabled";
	/** entry key: debug logging of the entry's sessions */
	public static final String ENTRY_KEY_DEBUG_LOG = "debugLog";

	private static final String COMMENT_PREFIX = "#";

	/**
	 * Set in onAppStart. Until then, setMapFilePath expands the path without the context
	 * variables, and startEntrySessions returns false.
	 */
	private IApplicationInstance appInstance = null;
	private String mapFilePath = null;
	private final Object lock = new Object();
	/**
	 * Parsed map file entries, keyed by entry name in file order. Null means nothing is loaded, so
	 * loadEntries reads the file. getEntryIndex numbers the entries by this same order.
	 */
	private LinkedHashMap<String, HashMap<String, String>> entries = null;
	/**
	 * Modification time of the map file when the cache was loaded or saved. It is -1 when the file
	 * did not exist or after the path changed, so a change either way triggers a reload.
	 */
	private long entriesLastModified = -1;
	/**
	 * Started sessions by entry name. A key that is present means the entry is running, so
	 * startSession refuses to start it a second time.
	 */
	private final Map<String, List<IPushPublishSession>> sessionsByEntry = new HashMap<String, List<IPushPublishSession>>();
	/**
	 * Parses the JSON part of each map file line and writes it back in formatEntries.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * One instance is added per stream in onStreamCreate. Only publish and unpublish do any work;
	 * the other events are ignored.
	 */
	class StreamListener implements IMediaStreamActionNotify
	{
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			startStreamSessions(streamName, stream);
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stopStreamSessions(streamName);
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

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The path is expanded by setMapFilePath with context variables taken from appInstance, so
		// appInstance must be assigned before this call.
		String path = appInstance.getProperties().getPropertyStr(PROPERTY_PUSH_PUBLISHER_MAPFILE_PATH, PUSH_PUBLISHER_MAPFILE_PATH_DEFAULT);
		setMapFilePath(path);

		// Registers under the application and instance names. This lets the manager route entry
		// operations to this module, and onAppStop unregisters under the same pair.
		IPushPublishManager manager = appInstance.getVHost().getPushPublishManager();
		if (manager != null)
			manager.registerPushPublisher(appInstance.getApplication().getName(), appInstance.getName(), this);

		getLogger().info(CLASS.getSimpleName() + ".onAppStart[" + appInstance.getContextStr() + "]: map file: " + mapFilePath);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		List<String> entryNames = null;
		synchronized(lock)
		{
			// The names are copied under the lock because stopEntrySessions removes keys from the
			// map and takes the lock itself. Iterating the live key set would fail.
			entryNames = new ArrayList<String>(sessionsByEntry.keySet());
		}
		for (String entryName : entryNames)
			stopEntrySessions(entryName);

		IPushPublishManager manager = appInstance.getVHost().getPushPublishManager();
		if (manager != null)
			manager.unregisterPushPublisher(appInstance.getApplication().getName(), appInstance.getName());
	}

	public void onStreamCreate(IMediaStream stream)
	{
		stream.addClientListener(new StreamListener());
	}

	@Override
	public boolean setMapFilePath(String fileName)
	{
		if (fileName == null)
			return false;
		// Context variables for path expansion. They are only available once appInstance is set.
		Map<String, String> vars = new HashMap<String, String>();
		if (appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			vars.put("com.lanteza.wms.context.VHost", vhost.getName());
			vars.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			vars.put("com.lanteza.wms.context.Application", appInstance.getApplication().getName());
			vars.put("com.lanteza.wms.context.ApplicationInstance", appInstance.getName());
		}
		synchronized(lock)
		{
			// A new path drops the cache and its time, so the next loadEntries reads the new file
			// whatever its modification time.
			mapFilePath = SystemUtils.expandEnvironmentVariables(fileName, vars);
			entries = null;
			entriesLastModified = -1;
		}
		return true;
	}

	@Override
	public String getMapFilePath()
	{
		return mapFilePath;
	}

	@Override
	public HashMap<String, HashMap<String, String>> readEntries() throws IOException
	{
		// Each entry map is copied, so callers can change the result without touching the cache.
		// The LinkedHashMap keeps the file order.
		HashMap<String, HashMap<String, String>> ret = new LinkedHashMap<String, HashMap<String, String>>();
		synchronized(lock)
		{
			for (Map.Entry<String, HashMap<String, String>> entry : loadEntries(false).entrySet())
				ret.put(entry.getKey(), new HashMap<String, String>(entry.getValue()));
		}
		return ret;
	}

	@Override
	public HashMap<String, String> readEntry(String entryName, boolean useCache) throws IOException
	{
		synchronized(lock)
		{
			// useCache false forces loadEntries to reread the file even if its modification time
			// is unchanged.
			HashMap<String, String> entry = loadEntries(!useCache).get(entryName);
			return entry == null ? null : new HashMap<String, String>(entry);
		}
	}

	@Override
	public Map<String, String> readEntry(IVHost vhost, String appInstanceName, String entryName, boolean useCache) throws IOException
	{
		// The vhost and instance name are ignored; this module answers only for its own
		// application instance.
		return readEntry(entryName, useCache);
	}

	@Override
	public boolean writeEntry(String entryName, HashMap<String, String> entry) throws IOException
	{
		if (entryName == null || entry == null)
			return false;
		synchronized(lock)
		{
			// Forces a reload so the write starts from the file's current contents. The whole file
			// is then rewritten with the changed entry.
			LinkedHashMap<String, HashMap<String, String>> current = loadEntries(true);
			HashMap<String, String> value = new HashMap<String, String>(entry);
			// Stores the name inside the entry too, so the entry keeps the same key when the file
			// is parsed again.
			value.put(PushPublishUtils.ENTRY_KEY_ENTRY_NAME, entryName);
			// An existing name is replaced in place, keeping its position; a new name is appended
			// at the end of the file.
			current.put(entryName, value);
			saveEntries(current);
		}
		return true;
	}

	@Override
	public boolean writeEntry(IVHost vhost, String appInstanceName, String entryName, Map<String, String> entry) throws IOException
	{
		return writeEntry(entryName, entry == null ? null : new HashMap<String, String>(entry));
	}

	@Override
	public boolean deleteEntry(String entryName) throws IOException
	{
		// Sessions are stopped first. If the name is not in the file, false is still returned
		// after the stop.
		stopEntrySessions(entryName);
		synchronized(lock)
		{
			LinkedHashMap<String, HashMap<String, String>> current = loadEntries(true);
			if (current.remove(entryName) == null)
				return false;
			saveEntries(current);
		}
		return true;
	}

	@Override
	public boolean isEntryEnabled(String entryName)
	{
		try
		{
			HashMap<String, String> entry = readEntry(entryName, true);
			// An entry that is missing or cannot be read counts as disabled.
			return entry != null && isEnabled(entry);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean setEntryEnabled(String entryName, boolean enabled)
	{
		try
		{
			// useCache false: the file is reread so the flag is set on its current contents.
			HashMap<String, String> entry = readEntry(entryName, false);
			if (entry == null)
				return false;
			entry.put(ENTRY_KEY_ENABLED, String.valueOf(enabled));
			writeEntry(entryName, entry);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".setEntryEnabled[" + entryName + "]: " + e, e);
			return false;
		}
		// Running sessions follow the new flag. startEntrySessions quietly does nothing when the
		// source stream is not present, and that does not change the true result.
		if (enabled)
			startEntrySessions(entryName);
		else
			stopEntrySessions(entryName);
		return true;
	}

	@Override
	public boolean startEntrySessions(String entryName)
	{
		HashMap<String, String> entry = null;
		try
		{
			entry = readEntry(entryName, true);
		}
		catch (IOException e)
		{
			return false;
		}
		if (entry == null || !isEnabled(entry) || appInstance == null)
			return false;

		String srcStreamName = entry.get(ENTRY_KEY_SOURCE_STREAM_NAME);
		// A session starts only if the source stream exists in the instance right now. Otherwise
		// the stream's onPublish starts it later.
		IMediaStream stream = (srcStreamName == null ? null : appInstance.getStreams().getStream(srcStreamName));
		if (stream == null)
			return false;
		return startSession(entryName, entry, srcStreamName, stream);
	}

	@Override
	public boolean stopEntrySessions(String entryName)
	{
		List<IPushPublishSession> sessions = null;
		synchronized(lock)
		{
			// The list is removed under the lock and the sessions are stopped outside it, so the
			// lock is not held while each session shuts down.
			sessions = sessionsByEntry.remove(entryName);
		}
		if (sessions == null)
			return false;
		for (IPushPublishSession session : sessions)
			PushPublishUtils.stopSession(appInstance, session);
		return true;
	}

	@Override
	public boolean restartEntrySessions(String entryName)
	{
		stopEntrySessions(entryName);
		return startEntrySessions(entryName);
	}

	/**
	 * @return {@link #PUSH_PUBLISHER_STATUS_ACTIVE} when a session of the entry is connected,
	 * {@link #PUSH_PUBLISHER_STATUS_STARTING} while its sessions connect, {@link #PUSH_PUBLISHER_STATUS_ERROR} when
	 * its sessions are not connected and {@link #PUSH_PUBLISHER_STATUS_NOTFOUND} when it has no session
	 */
	@Override
	public String getEntrySessionStatus(String entryName)
	{
		List<IPushPublishSession> sessions = null;
		synchronized(lock)
		{
			List<IPushPublishSession> current = sessionsByEntry.get(entryName);
			if (current != null)
				sessions = new ArrayList<IPushPublishSession>(current);
		}
		if (sessions == null || sessions.isEmpty())
			return PUSH_PUBLISHER_STATUS_NOTFOUND;

		// Any connected session gives ACTIVE at once. Otherwise, a connecting or waiting one gives
		// STARTING; for example, waiting plus not connected is STARTING. Sessions without an
		// implementation are skipped, so if every session lacks one the result is ERROR.
		boolean connecting = false;
		for (IPushPublishSession session : sessions)
		{
			IPushPublish impl = session.getPushPublishImpl();
			if (impl == null)
				continue;
			int state = impl.getConnectedState();
			if (state == IPushPublish.CONNECTED_STATE_CONNECTED)
				return PUSH_PUBLISHER_STATUS_ACTIVE;
			if (state == IPushPublish.CONNECTED_STATE_CONNECTING || state == IPushPublish.CONNECTED_STATE_WAITING)
				connecting = true;
		}
		return connecting ? PUSH_PUBLISHER_STATUS_STARTING : PUSH_PUBLISHER_STATUS_ERROR;
	}

	/**
	 * Starts a session for each enabled entry of a stream that publishes.
	 */
	public void startStreamSessions(String streamName, IMediaStream stream)
	{
		Map<String, HashMap<String, String>> current = null;
		try
		{
			// readEntries reloads the file when it changed, so edits to the map file apply at the
			// next publish.
			current = readEntries();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".startStreamSessions[" + streamName + "]: map file not read: " + e);
			return;
		}
		for (Map.Entry<String, HashMap<String, String>> entry : current.entrySet())
		{
			HashMap<String, String> value = entry.getValue();
			// Names are compared exactly and case-sensitively with each entry's source stream
			// name. Disabled entries are skipped.
			if (!streamName.equals(value.get(ENTRY_KEY_SOURCE_STREAM_NAME)) || !isEnabled(value))
				continue;
			startSession(entry.getKey(), value, streamName, stream);
		}
	}

	/**
	 * Stops the sessions of a stream's entries.
	 */
	public void stopStreamSessions(String streamName)
	{
		List<String> entryNames = new ArrayList<String>();
		synchronized(lock)
		{
			// Entries are found through the source stream of their running sessions, not through
			// the file. Entries that were edited or removed since they started are still stopped.
			// One matching session is enough to stop all of that entry's sessions.
			for (Map.Entry<String, List<IPushPublishSession>> entry : sessionsByEntry.entrySet())
			{
				for (IPushPublishSession session : entry.getValue())
				{
					IPushPublish impl = session.getPushPublishImpl();
					if (impl != null && streamName.equals(impl.getSrcStreamName()))
					{
						entryNames.add(entry.getKey());
						break;
					}
				}
			}
		}
		// Stopped outside the lock, because stopEntrySessions takes the lock itself.
		for (String entryName : entryNames)
			stopEntrySessions(entryName);
	}

	private final boolean startSession(String entryName, HashMap<String, String> entry, String srcStreamName, IMediaStream stream)
	{
		synchronized(lock)
		{
			// At most one session per entry: a second publish of the same stream does not start it
			// again. The lock is not held while startSessionForStream runs; it is taken again to
			// record the result.
			if (sessionsByEntry.containsKey(entryName))
				return false;
		}
		// Only "true", in any case, enables debug logging; a missing key means false.
		boolean debug = Boolean.parseBoolean(entry.get(ENTRY_KEY_DEBUG_LOG));
		// The entry index is the 1-based position of the entry in the cached file order, or 0 when
		// it is not found.
		IPushPublishSession session = PushPublishUtils.startSessionForStream(srcStreamName, stream, appInstance, getEntryIndex(entryName), entry, this, debug);
		if (session == null)
			return false;
		synchronized(lock)
		{
			List<IPushPublishSession> sessions = sessionsByEntry.get(entryName);
			if (sessions == null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				sessionsByEntry.put(entryName, sessions);
			}
			sessions.add(session);
		}
		return true;
	}

	private final int getEntryIndex(String entryName)
	{
		// Example: with cached entries a, b, c, the name b gives 2. A name that is absent, or an
		// empty cache, gives 0.
		int index = 1;
		synchronized(lock)
		{
			if (entries != null)
			{
				for (String name : entries.keySet())
				{
					if (name.equals(entryName))
						return index;
					index++;
				}
			}
		}
		return 0;
	}

	static boolean isEnabled(Map<String, String> entry)
	{
		String enabled = entry.get(ENTRY_KEY_ENABLED);
		// An entry is enabled unless the value is "false", ignoring case and surrounding spaces.
		// So a missing key, "no" or "0" all count as enabled.
		return enabled == null || !enabled.trim().equalsIgnoreCase("false");
	}

	/**
	 * The entries of the map file, read again when the file changed (or when forced). Call with the lock held.
	 */
	private final LinkedHashMap<String, HashMap<String, String>> loadEntries(boolean force) throws IOException
	{
		File file = (mapFilePath == null ? null : new File(mapFilePath));
		// A missing file gives -1. Deleting the file therefore also counts as a change, and the
		// next load yields an empty map.
		long lastModified = (file != null && file.exists()) ? file.lastModified() : -1;
		if (entries != null && !force && lastModified == entriesLastModified)
			return entries;

		LinkedHashMap<String, HashMap<String, String>> loaded = new LinkedHashMap<String, HashMap<String, String>>();
		// With no file, the result is an empty entry map rather than an error.
		if (lastModified >= 0)
			loaded = parseEntries(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		entries = loaded;
		entriesLastModified = lastModified;
		return entries;
	}

	private final void saveEntries(LinkedHashMap<String, HashMap<String, String>> newEntries) throws IOException
	{
		File file = new File(mapFilePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		Files.write(file.toPath(), formatEntries(newEntries).getBytes(StandardCharsets.UTF_8));
		entries = newEntries;
		// Records the new file time so the next loadEntries does not reread what was just written.
		entriesLastModified = file.lastModified();
	}

	/**
	 * Reads the entries of map file text (entry name: entry). An entry without a name is named after its source
	 * stream and its line.
	 */
	LinkedHashMap<String, HashMap<String, String>> parseEntries(String text) throws IOException
	{
		LinkedHashMap<String, HashMap<String, String>> ret = new LinkedHashMap<String, HashMap<String, String>>();
		// Splits on both \n and \r\n line endings.
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith(COMMENT_PREFIX))
				continue;
			int pos = line.indexOf('=');
			// A line with no '=', or with nothing before it, throws. One bad line makes the whole
			// read fail, and so does a write, which rereads the file first.
			if (pos <= 0)
				throw new IOException("map file line " + (i + 1) + ": no source stream name");
			String srcStreamName = line.substring(0, pos).trim();
			// Values of any JSON type become strings through String.valueOf; for example, true
			// becomes "true" and 5 becomes "5". A null stays null.
			Map<String, Object> values = mapper.readValue(line.substring(pos + 1).trim(), new TypeReference<LinkedHashMap<String, Object>>(){});
			HashMap<String, String> entry = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> value : values.entrySet())
				entry.put(value.getKey(), value.getValue() == null ? null : String.valueOf(value.getValue()));
			// The name before '=' overrides any sourceStreamName key given inside the JSON.
			entry.put(ENTRY_KEY_SOURCE_STREAM_NAME, srcStreamName);
			String entryName = entry.get(PushPublishUtils.ENTRY_KEY_ENTRY_NAME);
			if (entryName == null || entryName.length() == 0)
			{
				entryName = srcStreamName + "_" + (i + 1);
				entry.put(PushPublishUtils.ENTRY_KEY_ENTRY_NAME, entryName);
			}
			// If two lines share a name, the later one's values replace the earlier one's, and the
			// entry keeps the earlier position.
			ret.put(entryName, entry);
		}
		return ret;
	}

	/**
	 * Writes entries as map file text, one line each.
	 */
	String formatEntries(Map<String, HashMap<String, String>> entries) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, HashMap<String, String>> entry : entries.entrySet())
		{
			// Copied so that removing the source stream name does not alter the caller's entry.
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>(entry.getValue());
			// The source stream name goes before '=' and is left out of the JSON, which is the
			// form parseEntries reads.
			String srcStreamName = values.remove(ENTRY_KEY_SOURCE_STREAM_NAME);
			if (srcStreamName == null || srcStreamName.length() == 0)
				throw new IOException("entry " + entry.getKey() + ": no source stream name");
			// The map key wins over any entryName value stored in the entry.
			values.put(PushPublishUtils.ENTRY_KEY_ENTRY_NAME, entry.getKey());
			text.append(srcStreamName).append('=').append(mapper.writeValueAsString(values)).append('\n');
		}
		return text.toString();
	}
}
