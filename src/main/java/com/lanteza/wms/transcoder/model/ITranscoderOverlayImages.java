package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * The overlay images configured for a source or destination video, by overlay index.
 */
public interface ITranscoderOverlayImages
{
	/**
	 * id is the overlay index that getOverlayImages keys its map by.
	 */
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayFrame);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
