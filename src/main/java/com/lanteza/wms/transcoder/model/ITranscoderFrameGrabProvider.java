package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A source or destination video whose frames can be grabbed.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int frameWidth, int frameHeight);

	/**
	 * Returns the pending grab requests and empties the queue, so each request is handed out once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
