package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An MPEG-DASH segment to send: its media type ({@link PushPublishHTTPMPEGDashAkamai#VIDEO} or
 * {@link PushPublishHTTPMPEGDashAkamai#AUDIO}) and whether it is the initialization segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Defaults to NONE until the caller sets VIDEO or AUDIO.
	 */
	public int type = PushPublishHTTPMPEGDashAkamai.NONE;
	/**
	 * A chunk counts as a media segment unless marked as init.
	 */
	public boolean isInitSegment = false;

	public PushPublishHTTPMPEGDashOutputItemChunk()
	{
		super();
	}
}
