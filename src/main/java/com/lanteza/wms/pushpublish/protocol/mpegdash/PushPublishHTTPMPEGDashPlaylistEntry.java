package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An entry of an MPEG-DASH push publisher's playlist: the segment, its id in the playlist (-1 for an
 * initialization segment) and the name it is sent under.
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
	/**
	 * Stays 0 unless set; an initialization segment carries -1 here.
	 */
	public long chunkListId = 0;
	/**
	 * Null until the entry is assigned the name it is sent under.
	 */
	public String playlistChunkMediaName = null;

	public PushPublishHTTPMPEGDashPlaylistEntry()
	{
	}
}
