/*
 * Holds the video properties that VPXUtils reads from VP8 and VP9 frame headers and exposes them
 * through the CodecConfigInfoVideoBase getters. The extractors fill the public fields directly,
 * and the getters add defaults: display size falls back to frame size, while level and frame rate
 * are always 0.
 */
package com.lanteza.wms.media.vpx;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class VPXCodecConfigInfo extends CodecConfigInfoVideoBase {

	public int codec = 8;
	public int codecVersion = 9;

	public boolean isKeyFrame = false;
	/**
	 * Stays -1 unless extractVP9FrameInfo takes its branch that reads a 3-bit value here instead
	 * of parsing a frame size.
	 */
	public int reference = -1;

	public int profile = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;

	public int displayWidth = 0;
	public int displayHeight = 0;


	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		// A zero or negative display size means no separate render size was parsed, so the coded
		// size stands in, e.g. displayWidth 0 with frameWidth 640 returns 640.
		return displayWidth > 0 ? displayWidth : frameWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight > 0 ? displayHeight : frameHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return 0;
	}

	@Override
	public double getFrameRate()
	{
		return 0;
	}

	@Override
	public int getCodec()
	{
		return codec;
	}
	
}
