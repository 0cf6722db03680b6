package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A San Jose (HDS) fragment to send.
 */
public class PushPublishHTTPSanJoseOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * This class holds no state beyond that of the base chunk.
	 */
	public PushPublishHTTPSanJoseOutputItemChunk()
	{
		super();
	}
}
