package com.lanteza.wms.mediareader.h264.atom;

/**
 * The hvcC box of an H.265 sample description: the raw HEVCDecoderConfigurationRecord and the
 * profile and level decoded from it.
 */
public class HVCCData implements IQTCodecData
{
	/**
	 * Returned by reference and null until set. Profile and level stay 0 until their setters run.
	 */
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;

	public HVCCData()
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

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
