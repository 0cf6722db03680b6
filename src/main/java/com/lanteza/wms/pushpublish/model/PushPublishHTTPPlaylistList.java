package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * a list of entries in a playlist (m3u8)
 */
public class PushPublishHTTPPlaylistList
{
	/**
	 * date offset used for chunk ids
	 */
	public static final long CHUNKIDDATEOFFSET = 1404253012l;

	/**
	 * list of playlist entries for one playlist
	 */
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();

	/**
	 * id of the next chunk
	 */
	public long nextChunkId = 1;
	
	/**
	 * indicate the next entry will be marked as a discontinuity
	 */
	public boolean markEntryAsDiscontinuity = false;
	
	/**
	 * bitrate in bps for this playlist
	 */
	public long bitrate = 0L;
}
