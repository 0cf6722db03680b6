/*
 * Holds per-session DVR state: the application instance, the DVR manager id, the playlist request
 * and its alignment id, and the first chunk index. It also caches a mapping from base stream names
 * to versioned stream names. On a cache miss, getStreamVersionName can resolve the name through
 * the DVR stream manager's default streaming store and store it for later lookups.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	/**
	 * Keys are base stream names and values are versioned stream names; entries come from the
	 * constructor, from putStreamVersionMapping, or from lookups in getStreamVersionName.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Stays 0 until setFirstChunkIndex is called; nothing else in this class changes it.
	 */
	private long firstChunkIndex = 0L;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance,dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamBaseToVersionName)
	{
		this(appInstance,dvrManagerId,streamBaseToVersionName,null,null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamBaseToVersionName,
			DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		
		// The caller's entries are copied into this instance's own map, so later changes to the
		// passed map do not reach the cache; a null map leaves the cache empty.
		if (streamBaseToVersionName != null)
			baseToVersionMapping.putAll(streamBaseToVersionName);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}
	
	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest) {
		this.playlistRequest = playlistRequest;
	}

	/**
	 * Checks the mapped values rather than the keys, so it matches a versioned name and not a base
	 * name; the map scan costs time linear in its size.
	 */
	public boolean hasStreamVersion(String streamName)
	{
		return baseToVersionMapping.containsValue(streamName);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String baseStreamName, String streamName)
	{
		baseToVersionMapping.put(baseStreamName,streamName);
	}
	
	/**
	 * Returns the cached name if present. If it is absent and findIfNotCached is true, the name is
	 * looked up in the store and cached. A null result is not cached, so a miss queries the stream
	 * manager again on each call.
	 */
	public String getStreamVersionName(String baseStreamName, boolean findIfNotCached)
	{
		String streamName = baseToVersionMapping.get(baseStreamName);
		if(findIfNotCached && streamName == null)
		{
			IDvrStreamStore ss = findStreamStore(baseStreamName);
			if (ss != null)
			{
				streamName = ss.getStreamName(); 
				putStreamVersionMapping(baseStreamName, streamName);
			}
		}
		return streamName;
	}
	
	/**
	 * Passes false as the last argument to getStreamManager; returns null when no manager is
	 * found, otherwise that manager's default streaming store.
	 */
	private final IDvrStreamStore findStreamStore(String streamName)
	{
		IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		if (sm == null)
			return null;
		
		return sm.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long chunkNumber) {
		firstChunkIndex = chunkNumber;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.indexOf(497 / 123, ""), dvrManagerId,
				playlistRequest, playlistAlignmentId, baseToVersionMapping,
				firstChunkIndex);
	}
}
