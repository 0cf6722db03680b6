/*
 * Plain holder tying a stream name and an application instance to the driver that created it.
 * SourceControlDriverBase.createSourceControlSession fills all three fields through the setters,
 * and the driver's timeout later reads the stream name and application instance back to remove the
 * session.
 */
package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.application.IApplicationInstance;

public class SourceControlSession implements ISourceControlSession
{

	private ISourceControl sourceControlImpl = null;
	private String streamName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Every field stays null until its setter is called.
	 */
	public SourceControlSession()
	{
		
	}
	
	@Override
	public ISourceControl getSourceControlImpl() 
	{
		return sourceControlImpl;
	}

	@Override
	public void setSrouceControlImpl(ISourceControl sp) 
	{
		sourceControlImpl = sp;
	}

	@Override
	public IApplicationInstance getApplicationInstance() 
	{
		return appInstance;
	}

	@Override
	public void setApplicationInstance(IApplicationInstance appInst)
	{
		appInstance = appInst;
	}

	@Override
	public String getStreamName() 
	{
		return streamName;
	}

	@Override
	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}
}
