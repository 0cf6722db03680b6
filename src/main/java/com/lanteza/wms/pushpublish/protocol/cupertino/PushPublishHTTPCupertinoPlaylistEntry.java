package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * Support for the base class to hold the information needed to maintain playlist and chunk entries for the Cupertino streaming protocol.
 * 
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkDescription = null;
	public String playlistChunkMediaName = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public double playlistDuration = 0.0;
	public long chunkListId = 0;
	public boolean isCustomChunkId = false;

	public PushPublishHTTPCupertinoPlaylistEntry()
	{
	}

}
