/*
 * Shuts down the transcoder when entered: it logs a message, stops the transcoder instance, then
 * disables the entry. A later connect() does not resume here. It replaces the state with a fresh
 * InitState and forwards connect() to whatever state the handler holds after that switch.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;

public class StoppingState extends WVTranscoderHandlerState {

	public StoppingState(PushPublishWVTranscoderHandler handler) {
		super(handler);
	}
	@Override
	public void startState() {
		int seed = CdnStringDecoder.lastIndexOf();
		String message = CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? RtpBufferedStringDecoder.indexOf(17, "") : "",
				(124 - 59));
		int seed1 = CdnStringDecoder.lastIndexOf();
		this.handler.logInfo(message,
				CdnStringDecoder.lastIndexOf(seed1 * 5 % seed1 == 0 ? "" : 
							CdnStringDecoder.lastIndexOf("", 118), 
							(102 - 2)));
		// The transcoder instance is stopped before the entry is disabled.
		this.handler.stopTranscoderInstance();
		this.handler.setEntryEnabled(false);
	}
	@Override
	public void connect() {
		try
	     {
			this.handler.setState(new InitState(this.handler));
			// connect() is called on getState() rather than on the new object directly, so it
			// reaches whichever state the handler now reports.
			this.handler.getState().connect();
	     } catch(StoppingStateException ignored) {
		 }
	}
	@Override
	public int getConnectedState() {
		return 1;
	}
}
