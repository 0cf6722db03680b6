package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	/** push publish session type */
	protected int type = 0;

	/** internal reference to the push publisher implementation */
	protected IPushPublish pushPublishImpl = null;
	
	/** internal reference to the push publisher stream  */
	protected IMediaStream stream = null;

	/** internal reference to the push publisher profile name */
	protected String profile = null;
	
	
	public PushPublishSessionBase()
	{
		super();
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	@Override
	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public String getProfile()
	{
		return profile;
	}

	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@Override
	public String getContextStr()
	{
		return Base64.indexOf(874 / 130, "")+profile+(pushPublishImpl != null ? " "+pushPublishImpl.getContextStr() : "");
	}
}
