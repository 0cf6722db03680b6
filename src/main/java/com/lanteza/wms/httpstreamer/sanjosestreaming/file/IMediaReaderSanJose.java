package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

/**
 * Media reader that indexes a VOD file into HDS fragments and fills a fragment with its FLV tags.
 */
public interface IMediaReaderSanJose
{
	/**
	 * Fills the index item with bitrates, metadata and its fragment list; the fragments given to
	 * fillChunk come from here.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	/**
	 * The H264 reader reports failure through chunk.setFillSuccessful(false) instead of throwing.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate);

	public void close();
}
