/*
 * A plain holder that MPEG4Utils.decodeConfigBytes fills through its public fields. The getters
 * return those fields, and getCodec is fixed at 10, the MPEG-4 case in CodecConfigInfoUtils.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * Facts of an MPEG-4 Part 2 visual object sequence and video object layer header (ISO/IEC 14496-2 6.2).
 */
public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	// profile_and_level_indication split in its nibbles
	public int profile = 0;
	public int level = 0;
	/**
	 * The pixel aspect ratio stays 1:1 when the header gives none. The display width is frameWidth
	 * * parWidth / parHeight, for example 352 * 12 / 11 = 384.
	 */
	public int parWidth = 1;
	public int parHeight = 1;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * This stays 0.0 unless the layer has a fixed VOP rate.
	 */
	public double frameRate = 0.0;

	@Override
	public int getFrameWidth()
	{
		return this.frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return this.frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	@Override
	public int getProfile()
	{
		return this.profile;
	}

	@Override
	public int getLevel()
	{
		return this.level;
	}

	@Override
	public double getFrameRate()
	{
		return this.frameRate;
	}

	@Override
	public int getCodec()
	{
		return 10;
	}

	@Override
	public String toString()
	{
		return "{MPEG4CodecConfigInfo: profile: " + this.profile + ", level: " + this.level
				+ ", frameSize: " + this.frameWidth + "x" + this.frameHeight + ", displaySize: " + this.displayWidth + "x" + this.displayHeight
				+ ", pixelAspect: " + this.parWidth + ":" + this.parHeight + ", frameRate: " + this.frameRate + "}";
	}
}
