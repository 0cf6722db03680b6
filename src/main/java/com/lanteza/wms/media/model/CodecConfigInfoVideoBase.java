package com.lanteza.wms.media.model;

/**
 * Sub classes supply every value except the NAL unit size length, which stays 0 unless overridden.
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public abstract int getFrameWidth();

	public abstract int getFrameHeight();

	public abstract int getDisplayWidth();

	public abstract int getDisplayHeight();

	public abstract int getProfile();

	public abstract int getLevel();

	public abstract double getFrameRate();

	public abstract int getCodec();

	/**
	 * Length of the NAL unit size field; 0 for codecs that do not use NAL units.
	 */
	public int getNALUnitLen()
	{
		return 0;
	}
}
