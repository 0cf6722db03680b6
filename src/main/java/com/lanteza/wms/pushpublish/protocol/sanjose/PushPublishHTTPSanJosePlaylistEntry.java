package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An entry of a San Jose (HDS) push publisher's playlist: the fragment, its id in the playlist, its own time based
 * id when fragments are named by time (-1 otherwise) and the name it is sent under.
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
	public long chunkListId = 0;
	/**
	 * The value stays -1 unless fragments are named by time, so test for -1 rather than 0.
	 */
	public long chunkListCustomId = -1;
	public String playlistChunkMediaName = null;

	public PushPublishHTTPSanJosePlaylistEntry()
	{
	}
}
