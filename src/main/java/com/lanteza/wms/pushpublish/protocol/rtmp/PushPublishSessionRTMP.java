package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publishing session of an RTMP push publisher.
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	/**
	 * type is assigned after super() so it replaces whatever the base constructor set.
	 */
	public PushPublishSessionRTMP()
	{
		super();
		type = IPushPublish.PUSHPUBLISH_TYPE_RTMP;
	}
}
