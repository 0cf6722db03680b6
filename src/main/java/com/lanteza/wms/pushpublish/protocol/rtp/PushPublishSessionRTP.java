package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publishing session of an RTP/MPEG-TS push publisher.
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		super();
		// type is assigned after super() so it replaces whatever the base constructor set.
		type = IPushPublish.PUSHPUBLISH_TYPE_RTP;
	}
}
