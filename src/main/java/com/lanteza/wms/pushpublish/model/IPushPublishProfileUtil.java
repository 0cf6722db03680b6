package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

/**
 * Profile specific handling of push publishing map entries: told when entries are read, written or deleted, checks
 * them, and builds the group playlist of a profile's HTTP groups.
 */
public interface IPushPublishProfileUtil
{
	public void setVHost(IVHost vhost);
	public void setApplicationName(String name);
	public void setApplicationInstance(IApplicationInstance appInstance);

	public void onReadEntry(Map<String, String> entryMap);
	public void onWriteEntry(Map<String, String> entryMap, Map<String, String> propsMap);
	public void onDeleteEntry(Map<String, String> entryMap);

	/**
	 * Returns false when the entry does not suit this profile.
	 */
	public boolean validateEntry(Map<String, String> entryMap);

	/**
	 * @return true when the entry starts sessions of its own (child entries) rather than publishing itself
	 */
	public boolean isParent(Map<String, String> entryMap);

	/**
	 * Each inner list is one group of members; video and audio groups are given apart.
	 */
	public ManifestModel createGroupPlaylist(String entryName, List<List<IPushPublishHTTPGroupMember>> videoGroups, List<List<IPushPublishHTTPGroupMember>> audioGroups, IApplicationInstance appInstance, String basePath, WMSProperties properties);
}
