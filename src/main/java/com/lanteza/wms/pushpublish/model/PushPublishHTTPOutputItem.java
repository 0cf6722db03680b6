package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One output of an HTTP push publisher (see {@link PushPublishHTTPPusher}): the new chunks of a packetizer and the
 * chunk lists (one per rendition) they belong to.
 */
public class PushPublishHTTPOutputItem
{
	/**
	 * Packetizer the chunks and chunk lists come from.
	 */
	public ILiveStreamPacketizer liveStreamPacketizer = null;

	/** chunk list text per rendition index (null entries: rendition not sent) */
	public String[] chunkLists = null;

	/** playlist (master or set level manifest) to send with the chunks, null when unchanged */
	public String playlistStrA = null;

	/** second playlist to send (a custom set level manifest), null when unchanged */
	public String playlistStrB = null;

	/**
	 * Chunks to send across all renditions; each names its own rendition index.
	 */
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
