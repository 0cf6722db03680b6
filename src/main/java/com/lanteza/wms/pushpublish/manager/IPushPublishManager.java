/*
 * Declares how push-publish map entries are managed per application. init binds the manager to a
 * virtual host, and push publishers are registered and unregistered under an application and
 * instance name. Entries are string-to-string maps under an entry name, and they can be listed,
 * read, saved, deleted, restarted, enabled and disabled.
 */
package com.lanteza.wms.pushpublish.manager;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;

public interface IPushPublishManager
{
	public static final String PUSH_PUBLISHER_SESSION_STATUS_KEY = "sessionStatus";

	public void init(IVHost vhost);

	public boolean registerPushPublisher(String appName, String instanceName, IPushPublisher pushPublisher);
	public void unregisterPushPublisher(String appName, String instanceName);

	public HashMap<String, HashMap<String, String>> getEntries(String appName);
	public HashMap<String, String> getEntry(String appName, String entryName, boolean useCache);

	public boolean saveEntry(String appName, String entryName, HashMap<String, String> entry);
	public boolean deleteEntry(String appName, String entryName);

	public boolean restartEntry(String appName, String entryName);

	public boolean disableEntry(String appName, String entryName);
	public boolean enableEntry(String appName, String entryName);
}
