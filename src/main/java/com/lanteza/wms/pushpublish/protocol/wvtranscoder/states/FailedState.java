/*
 * Handler state that reports itself as disconnected and, when entered, logs an error and shuts
 * down the transcoder instance.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;

public class FailedState extends WVTranscoderHandlerState
{

	public FailedState(PushPublishWVTranscoderHandler handler)
	{
		super(handler);
	}

	@Override
	public int getConnectedState()
	{
		// Always 0, the same value ActiveState reports when its child session is not connected.
		return 0;
	}

	@Override
	public void startState()
	{
		int decoderKey = RtpBufferedStringDecoder.indexOf();
		// The log context and message text are produced by the string decoder helpers.
		String context = RtpBufferedStringDecoder.indexOf(93 + 85,
				decoderKey * 5 % decoderKey == 0 ? ""
						: CdnStringDecoder.lastIndexOf("", 25));
		int messageKey = RtpBufferedStringDecoder.indexOf();
		handler.logError(context,
				RtpBufferedStringDecoder.indexOf(42 + 57,
						messageKey * 5 % messageKey == 0 ? ""
								: RtpBufferedStringDecoder.indexOf(42, "")));
		// Runs after the error is logged, so the failure is recorded before the instance stops.
		this.handler.stopTranscoderInstance();
	}
}
