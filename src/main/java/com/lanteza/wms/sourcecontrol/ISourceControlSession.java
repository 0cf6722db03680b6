package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A control session on a stream's source: the driver controlling it, the stream and its application instance.
 */
public interface ISourceControlSession
{
	/**
	 * Returns the driver set through setSrouceControlImpl for this session's stream.
	 */
	public ISourceControl getSourceControlImpl();
	public void setSrouceControlImpl(ISourceControl sourceControl);

	public IApplicationInstance getApplicationInstance();
	public void setApplicationInstance(IApplicationInstance appInstance);

	public String getStreamName();
	public void setStreamName(String streamName);
}
