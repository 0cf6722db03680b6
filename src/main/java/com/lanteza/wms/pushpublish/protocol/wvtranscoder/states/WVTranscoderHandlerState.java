package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.stream.IMediaStream;

/**
 * State of a cloud transcoder push publisher ({@link PushPublishWVTranscoderHandler#setState}): the handler ends the
 * old state and starts the new one, and hands its connect, disconnect and stream events to the current state. The
 * events do nothing unless a state handles them.
 */
public abstract class WVTranscoderHandlerState
{
	protected PushPublishWVTranscoderHandler handler;

	public WVTranscoderHandlerState(PushPublishWVTranscoderHandler handler)
	{
		this.handler = handler;
	}

	public void startState()
	{
	}

	public void endState()
	{
	}

	public void connect()
	{
	}

	public void disconnect()
	{
	}

	public void streamStart(IMediaStream stream)
	{
	}

	public void streamStop()
	{
	}

	/**
	 * States that do not override this report not connected.
	 */
	public int getConnectedState()
	{
		return IPushPublish.CONNECTED_STATE_NOT_CONNECTED;
	}

	@Override
	public String toString()
	{
		// Simple class name, so logs show the state as, for example, InitState.
		return getClass().getSimpleName();
	}
}
