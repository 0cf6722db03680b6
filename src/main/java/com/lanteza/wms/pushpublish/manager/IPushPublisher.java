/*
 * Declares a push publisher tied to one map file path. It reads, writes and deletes entries by
 * name, enables or disables each entry, and starts, stops, restarts or queries that entry's
 * sessions. It also declares a default path for the map file and a property name for it.
 */
package com.lanteza.wms.pushpublish.manager;

import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface IPushPublisher
{
	public static final String PUSH_PUBLISHER_MODULE_NAME = "ModulePushPublish";

	public static final String PUSH_PUBLISHER_MAPFILE_PATH_DEFAULT = "${com.lanteza.wms.context.VHostConfigHome}/conf/PushPublishMap.txt";
	public static final String PROPERTY_PUSH_PUBLISHER_MAPFILE_PATH = "pushPublishMapPath";

	/**
	 * Status values for an entry's sessions, given as text, the same type that
	 * getEntrySessionStatus returns.
	 */
	public static final String PUSH_PUBLISHER_STATUS_NOTFOUND = "NotFound";
	public static final String PUSH_PUBLISHER_STATUS_STARTING = "Starting";
	public static final String PUSH_PUBLISHER_STATUS_ACTIVE = "Active";
	public static final String PUSH_PUBLISHER_STATUS_ERROR = "Error";

	public boolean setMapFilePath(String fileName);
	public String getMapFilePath();

	public HashMap<String, HashMap<String, String>> readEntries() throws IOException;
	public HashMap<String, String> readEntry(String entryName, boolean useCache) throws IOException;

	public boolean writeEntry(String entryName, HashMap<String, String> entry) throws IOException;

	/** reads an entry of the map file of the application instance named (a copy the caller may change) */
	public Map<String, String> readEntry(IVHost vhost, String appInstanceName, String entryName, boolean useCache) throws IOException;
	/** writes an entry to the map file of the application instance named */
	public boolean writeEntry(IVHost vhost, String appInstanceName, String entryName, Map<String, String> entry) throws IOException;
	public boolean deleteEntry(String entryName) throws IOException;

	public boolean isEntryEnabled(String entryName);
	public boolean setEntryEnabled(String entryName, boolean enabled);

	public boolean startEntrySessions(String entryName);
	public boolean stopEntrySessions(String entryName);
	public boolean restartEntrySessions(String entryName);

	public String getEntrySessionStatus(String entryName);
}
