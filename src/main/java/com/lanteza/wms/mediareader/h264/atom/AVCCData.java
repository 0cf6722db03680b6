package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC box of an H.264 sample description: the raw AVCDecoderConfigurationRecord and the
 * profile, profile compatibility and level bytes read from its head.
 */
public class AVCCData implements IQTCodecData
{
	/**
	 * Stored as given and returned by reference, never copied; null until set. Profile,
	 * compatibility and level stay 0 until their setters run.
	 */
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int avcProfileCompat = 0;
	private int level = 0;

	public AVCCData()
	{
	}

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
