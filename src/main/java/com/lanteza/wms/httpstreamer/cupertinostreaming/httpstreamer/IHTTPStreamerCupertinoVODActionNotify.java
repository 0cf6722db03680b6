/*
 * Callbacks on an HLS VOD index and the filling of its chunks. onCreate, onInit, onOpen and
 * onIndex share one parameter list: the index (passed as playlist), the application context, the
 * viewer's session, and the requested stream name, subdirectory and query string. onDestroy gets
 * only the index. IHTTPStreamerCupertinoVODActionNotify2 adds a per-data-packet callback, and
 * IHTTPStreamerCupertinoVODActionNotify3 adds overloads of the chunk callbacks that take a
 * rendition.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listener on the life of an HLS VOD index (create, init, open, index, destroy) and on the filling
 * of each of its chunks; added with HTTPStreamerApplicationContextCupertinoStreamer.addVODActionListener.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String subdir, String queryStr);

	public void onInit(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String subdir, String queryStr);

	public void onOpen(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String subdir, String queryStr);

	public void onIndex(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String subdir, String queryStr);

	/**
	 * The chunk callbacks learn only whether the chunk is audio only.
	 * IHTTPStreamerCupertinoVODActionNotify3 declares overloads that take the full
	 * CupertinoStreamingRendition instead.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onDestroy(IHTTPStreamerCupertinoIndex playlist);
}
