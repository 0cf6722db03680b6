package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A Cupertino (HLS) chunk to send, by rendition index.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Adds no state of its own; the rendition index goes straight to the base chunk.
	 */
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		super(renditionIndex);
	}
}
