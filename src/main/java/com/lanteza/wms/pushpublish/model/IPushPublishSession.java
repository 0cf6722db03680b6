package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A push publishing session of an application instance: the push publisher implementation sending one source
 * stream to one destination, and the profile it was created from.
 */
public interface IPushPublishSession
{
	public int getType();

	/**
	 * PushPublishBase.createPushPublishSession sets this to the publisher creating the session.
	 */
	public IPushPublish getPushPublishImpl();
	public void setPushPublishImpl(IPushPublish pushPublishImpl);

	public IMediaStream getStream();
	public void setStream(IMediaStream stream);

	public String getProfile();
	public void setProfile(String profile);

	public String getContextStr();
}
