package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

/**
 * Media reader that indexes a VOD file into MPEG-DASH segments and fills a segment (or an
 * initialization segment) with its fragmented MP4 content.
 */
public interface IMediaReaderMPEGDash
{
	/**
	 * Fills the codec details and fragment list; fillChunk relies on both.
	 */
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem);

	/**
	 * A chunk index of -1 requests the initialization segment.
	 */
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItemFragment, MPEGDashDashChunk dashChunk);

	public void close();
}
