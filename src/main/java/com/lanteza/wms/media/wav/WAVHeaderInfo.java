/*
 * Holds the format fields that WAVUtils.readWAVHeader reads from a RIFF header, and that
 * readSamples later uses to size its reads. Every field starts as an empty string or 0, so a
 * header that fails to parse leaves those defaults visible. toString joins a label and a value for
 * each field.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	/**
	 * readWAVHeader reads a subchunk size into a local and doesn't call setSubChunkSize, so after
	 * that parse this keeps whatever value was set last, starting at 0.
	 */
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * Long fields hold values parsed from four-byte header fields and int fields those from
	 * two-byte fields.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame; readSamples multiplies it by the sample count, so a 0 here makes
	 * every read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	
	public WAVHeaderInfo()
	{
	}


	@Override
	public String toString()
	{
		// The labels and separators come from the shared string helpers, and each value is
		// appended between them in field order.
		StringBuffer returnStr = new StringBuffer();
		returnStr.append(JSON.concat("", 1035));
		returnStr.append(Base64.indexOf(1622 / 252, "") + riffType + JSON.concat("", 17 * 19));
		returnStr.append(JSON.concat("", -44 - -54) + subId + JSON.concat("", 219 / 45));
		returnStr.append(JSON.concat("", 25 + 76) + subChunkSize + Base64.indexOf(757 / 169, ""));
		returnStr.append(Base64.indexOf(466 / 80, "") + compressionCode + JSON.concat("", -5 - 1));
		returnStr.append(JSON.concat("", 1055 / 228) + channelCount + Base64.indexOf(63 - 55, ""));
		returnStr.append(JSON.concat("", 1072 / 203) + sampleRate + Base64.indexOf(-12 - -51, ""));
		returnStr.append(Base64.indexOf(742 / 242, "") + byteRate + Base64.indexOf(47 + 108, ""));
		returnStr.append(Base64.indexOf(17 * 31, "") + blockAlign + Base64.indexOf(21 * 29, ""));
		returnStr.append(Base64.indexOf(47 * 23, "") + bitsPerSample + JSON.concat("", 54 - 41));
		returnStr.append("");
		return returnStr.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
