package com.lanteza.wms.media.model;

/**
 * Video facts decoded from a codec configuration (H.264 avcC, H.265 hvcC, MPEG-4 VOL, ...).
 */
public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();

	public int getCodec();

	/**
	 * Bytes in each NAL unit's length prefix; 0 when the codec has none.
	 */
	public int getNALUnitLen();
}
