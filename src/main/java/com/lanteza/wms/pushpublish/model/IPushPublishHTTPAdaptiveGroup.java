/*
 * Declares a publisher's role in adaptive groups and redundancy pairs. It tells whether the group
 * playlist needs updating at a given time, builds that playlist from the two group lists passed in
 * (pushPublisherGroups and pushPublisherGroupsBak), and sends it to a URL. It also collects the
 * group's item URLs, with membership queries and identifiers alongside.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{
	public Boolean groupPlaylistNeedsUpdating(long currentTimein, List<List<IPushPublishHTTPAdaptiveGroup>> pushPublisherGroups, List<List<IPushPublishHTTPAdaptiveGroup>> pushPublisherGroupsBak);
	public String createGroupPlaylist(String indent, List<List<IPushPublishHTTPAdaptiveGroup>> pushPublisherGroups, List<List<IPushPublishHTTPAdaptiveGroup>> pushPublisherGroupsBak);
	public String getPlaylistRenditionDescription();
	public String sendAdaptiveGroupPlaylist(String playlistData, String postUrl);
	public void addAdaptiveGroupItem(String eventUrl);
	public List<String> getAdaptiveGroupItems();

	public boolean isInAdaptiveGroup();
	public boolean isInRedundancyPair();
	public boolean isSendToBackupServer();

	
	public String getGroupId();
	public String getGroupMemberName();
	public String getRedundancyPairId();
	
	public String getSrcStreamName();
	public String getDstStreamName();

}
