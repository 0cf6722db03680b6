package com.lanteza.wms.pushpublish.model;

/**
 * A chunk of a packetizer to send to the destination, with its rendition and the playlist entry it makes.
 */
public class PushPublishHTTPOutputItemChunk
{
	/** the packetizer's chunk */
	public Object chunk = null;

	/**
	 * Index into the output item's chunkLists.
	 */
	public int renditionIndex = 0;

	public PushPublishHTTPPlaylistEntry playlistEntry = null;

	/** the chunk is named by its own (time based) index rather than by its position in the playlist */
	public boolean isCustomChunkId = false;

	/**
	 * Rendition 0 unless set.
	 */
	public PushPublishHTTPOutputItemChunk()
	{
	}

	public PushPublishHTTPOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
	}
}
