package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;

/**
 * First state of a cloud transcoder push publisher: creates the live stream of the entry when it has none yet, then
 * starts it on a thread of its own ({@link InitStateClosure}), which moves the handler to the ready state once the
 * live stream runs (or to the failed state).
 */
public class InitState extends WVTranscoderHandlerState
{
	private InitStateClosure closure = null;

	public InitState(PushPublishWVTranscoderHandler handler)
	{
		super(handler);
	}

	@Override
	public void connect()
	{
		LiveStreamsRequestHandler apiHandler = handler.getLiveStreamsApiHandler();
		String liveStreamId = handler.getLiveStreamId();
		try
		{
			// An entry that already has a live stream id reuses it. Only a missing id leads to a
			// create call, and the new id is stored on the handler before the start thread is
			// made.
			if (liveStreamId == null)
			{
				WowzaVideoLiveStream liveStream = apiHandler.createLiveStream(handler.getEntryName(), handler.getTranscoderRegion(), handler.getAspectWidth(), handler.getAspectHeight());
				liveStreamId = liveStream.getId();
				handler.setLiveStreamId(liveStreamId);
				handler.logInfo("connect", "live stream created: " + liveStreamId);
				handler.updateLiveStreamInfo(liveStream);
			}
		}
		catch (Exception e)
		{
			// Any failure while creating moves the handler to the failed state, and no start
			// thread is made.
			handler.logError("connect", "live stream not created: " + e.getMessage());
			handler.setState(new FailedState(handler));
			return;
		}

		closure = new InitStateClosure(this, apiHandler, liveStreamId);
		// Daemon, so a pending start does not keep the JVM running.
		closure.setDaemon(true);
		closure.start();
	}

	@Override
	public void disconnect()
	{
		// The reference is dropped either way, so calling disconnect again does nothing.
		if (closure != null)
			closure.interrupt();
		closure = null;
	}

	@Override
	public int getConnectedState()
	{
		return IPushPublish.CONNECTED_STATE_CONNECTING;
	}
}
