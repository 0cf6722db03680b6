package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

/**
 * State in which a child push publish session is run for the source stream.
 */
public class ActiveState extends WVTranscoderHandlerState
{

	private IApplicationInstance appInstance;

	public ActiveState(PushPublishWVTranscoderHandler handler)
	{
		super(handler);
		appInstance = handler.getAppInstance();
	}

	/**
	 * Starts the child push publish session for the source stream when a child
	 * session config is present.
	 */
	@Override
	public void startState()
	{
		IMediaStream srcStream = this.handler.getSrcStream();
		if (this.handler.childSessionConfig != null)
		{
			IPushPublishSession session = PushPublishUtils
					.startSessionForStream(srcStream.getName(), srcStream, appInstance, 0,
							this.handler.childSessionConfig, this.handler.getPushPublisher(),
							this.handler.isDebugLog());
			this.handler.setChildSession(session);
		}
	}

	@Override
	public int getConnectedState()
	{
		try
		{
			if (this.handler.getChildSession().getPushPublishImpl().getConnectedState() == 0)
				return 0;
		}
		catch (ActiveStateException e)
		{
			return 0;
		}
		return 3;
	}

	@Override
	public void streamStop()
	{
		try
		{
			this.handler.setState(new ReadyState(this.handler));
		}
		catch (ActiveStateException e)
		{
			return;
		}
	}

	@Override
	public void endState()
	{
		// Stop the child session's push publishing
		IPushPublishSession session = this.handler.getChildSession();
		if (session != null)
		{
			IPushPublish pushPublishImpl = session.getPushPublishImpl();
			if (pushPublishImpl != null)
				pushPublishImpl.disconnect(false);
		}
		return;
	}
}
