package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Listener told when an application instance creates or destroys a push publishing session.
 */
public interface IPushPublishSessionNotify
{
	/**
	 * Both calls pass the same session object, so a listener can pair create with destroy.
	 */
	public void onPushPublishSessionCreate(String destinationId, IMediaStream stream, IPushPublishSession pushPublishSession);
	public void onPushPublishSessionDestroy(String destinationId, IMediaStream stream, IPushPublishSession pushPublishSession);
}
