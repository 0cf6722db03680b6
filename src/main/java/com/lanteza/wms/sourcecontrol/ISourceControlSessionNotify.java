package com.lanteza.wms.sourcecontrol;

/**
 * Listener told when an application instance creates or removes a source control session.
 */
public interface ISourceControlSessionNotify
{
	/**
	 * Both calls pass the stream name along with the session that belongs to it.
	 */
	public void onSourceControlSessionCreate(String streamName, ISourceControlSession sourceControlSession);
	public void onSourceControlSessionDestroy(String streamName, ISourceControlSession sourceControlSession);
}
