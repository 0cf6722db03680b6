package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A source or destination video that takes overlay images; changes wait as pending overlays
 * (null: clear that overlay index) until the scaler hands them to the native transcoder.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame);

	/**
	 * Queues a null entry for id, which clears that overlay index once the change is handed on.
	 */
	public void clearOverlay(int id);

	public boolean isOverlayAvailable();

	/**
	 * Returns the queued changes and empties the queue, so each change reaches the native side
	 * once.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
