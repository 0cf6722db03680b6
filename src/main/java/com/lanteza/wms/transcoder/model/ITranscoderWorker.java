package com.lanteza.wms.transcoder.model;

/**
 * A transcoder worker (decoder, scaler, encoder or sort adder) as the session sees it when
 * counting active encoders and shutting the workers down.
 */
public interface ITranscoderWorker
{
	public String getContextStr();

	public boolean isRunning();

	public void destroy();

	public long getFrameCount();

	public void setFrameCount(long frameCount);

	/**
	 * Separate from isRunning, so a running worker need not count as an active encoder.
	 */
	public boolean isEncoderInUse();
}
