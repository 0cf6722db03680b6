package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The playlists of an HTTP push publisher by rendition index. When playlists continue across publishing sessions the
 * map is kept in the {@link PushPublishContext}: it stays valid while a publisher (its builder) uses it, and for the
 * publisher's playlist timeout after the last publisher let it go.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	/** playlists by rendition index */
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();

	/** time (ms) of the last change of a playlist */
	public long lastUpdate = -1;

	/** last manifest built from these playlists (kept across sessions) */
	public Object manifest = null;

	private PushPublishHTTPBase builder = null;
	private long releaseTime = -1;
	/**
	 * Default 120000 ms; replaced by the builder's timeout whenever a builder is set.
	 */
	private int playlistTimeout = 120000;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public synchronized IPushPublishHTTPOutputBuilder getBuilder()
	{
		// Null when no builder is attached or the builder is not an output builder.
		if (builder instanceof IPushPublishHTTPOutputBuilder)
			return (IPushPublishHTTPOutputBuilder)builder;
		return null;
	}

	public synchronized void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		if (builder != null)
		{
			playlistTimeout = builder.getPlaylistTimeout();
			// Attaching a builder clears the release time; releasing it (null) starts the timeout
			// from now.
			releaseTime = -1;
		}
		else
			releaseTime = System.currentTimeMillis();
	}

	/**
	 * Marks the next entry of every playlist as a discontinuity (a new publishing session continues the playlists).
	 */
	public synchronized void markAllAsDiscontinuity()
	{
		for (PushPublishHTTPPlaylistList playlist : map.values())
			playlist.markEntryAsDiscontinuity = true;
	}

	@Override
	public synchronized boolean isSessionValid()
	{
		if (builder != null)
			return true;
		// Valid for playlistTimeout ms after the later of release and last update, e.g. released
		// at t, updated at t+10000, timeout 120000: valid until t+130000.
		long lastUse = Math.max(releaseTime, lastUpdate);
		return lastUse >= 0 && (System.currentTimeMillis() - lastUse) < playlistTimeout;
	}
}
