package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Media reader that indexes a VOD file into HLS chunks (codecs, bitrates, duration and the index
 * items) and fills a chunk with its MPEG-TS (or raw audio) content.
 */
public interface IMediaReaderCupertino
{
	/**
	 * Fills the index with codec info, bitrates, duration and chunk items; the H264 reader logs
	 * errors here rather than throwing them.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	/**
	 * On failure the H264 reader marks the chunk with setFillSuccessful(false) instead of
	 * throwing.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, ID3Frames chunkPrefixFrames, ID3Frames chunkSuffixFrames, ICupertinoEncryptor encryptor, boolean encryptionRequired);

	public void close();
}
