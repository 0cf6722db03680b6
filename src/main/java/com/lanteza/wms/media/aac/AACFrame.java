/*
 * Holds the header fields of one AAC frame or one decoded codec config: the sampling and channel
 * indexes with the values looked up from them, frame size, raw data block count, object type, an
 * optional extended object type and the error-protection flag. AACUtils fills it when it parses
 * ADTS headers or config bytes, and reads it back when it writes them.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACFrame
{
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int size = 0;
	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * Raw data block count minus one, taken from the low two bits of the header's last byte.
	 */
	private int rdb = 0;
	/**
	 * Defaults to 2, the same value as AACUtils.OBJECTTYPE_AAC_LC.
	 */
	private int profileObjectType = 2;
	/**
	 * Set only by config decoding. It is left out of equals and affects only the text from
	 * toString.
	 */
	private int extendedObjectType = 0;
	private boolean errorBitsAbsent = true;
	
	public AACFrame()
	{
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getSampleCount()
	{
		// Each raw data block counts as 1024 samples, so rdb 0 gives 1024 and rdb 3 gives
		// (3+1)<<10 = 4096.
		return (rdb+1)<<10; 
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}
	
	@Override
	public String toString()
	{
		// When an extended type is set it is shown in place of the base profile, and the size is
		// appended only when it is positive.
		int profileObjectType = this.profileObjectType;
		if (extendedObjectType>0)
			profileObjectType = extendedObjectType;
		return Base64.indexOf(57 - 45, "")+channels+Base64.indexOf(8 + 56, "")+sampleRate+JSON.concat("", 25 + 55)+getSampleCount()+Base64.indexOf(4 - -24, "")+AACUtils.profileObjectTypeToString(profileObjectType)+(size>0?Base64.indexOf(52 + 59, "")+size:"");
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The argument must be an AACFrame or this cast throws. Every field except
		// extendedObjectType is compared.
		AACFrame frameCmp = (AACFrame)obj;
		return (	this.rateIndex==frameCmp.rateIndex &&
			  		this.sampleRate==frameCmp.sampleRate &&  
			  		this.size==frameCmp.size &&
			  		this.channelIndex==frameCmp.channelIndex &&
			  		this.channels==frameCmp.channels &&
			  		this.rdb==frameCmp.rdb &&
			  		this.profileObjectType==frameCmp.profileObjectType &&
			  		this.errorBitsAbsent==frameCmp.errorBitsAbsent);
	}

	public int getExtendedObjectType()
	{
		return extendedObjectType;
	}

	public void setExtendedObjectType(int extendedObjectType)
	{
		this.extendedObjectType = extendedObjectType;
	}
}
