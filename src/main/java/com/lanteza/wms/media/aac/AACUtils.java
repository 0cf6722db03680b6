/*
 * Converts between AACFrame and two byte layouts: the 7-byte ADTS frame header, which decodeFrame
 * reads and frameToDTSBuffer writes, and the MPEG-4 AudioSpecificConfig, which
 * decodeAACCodecConfig reads and encodeAACCodecConfig writes. The rate and channel tables map
 * header indexes to values and back. decodeFirstChunkAACP uses decodeFrame to find a start offset
 * where two headers follow one another. The only shared state is the constant tables.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.JSON;

public class AACUtils
{

	/**
	 * ADTS header length when no CRC follows it.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	/**
	 * Indexed by the 4-bit sampling-frequency index. Where the length doesn't cover an index,
	 * decodeFrame returns null and decodeAACCodecConfig leaves the sample rate at 0.
	 */
	public static final int[] AAC_SAMPLERATES = {};

	/**
	 * Indexed by the 3-bit channel configuration, so index 7 gives 8 channels and index 0 gives 0.
	 */
	public static final int[] AAC_CHANNELS = {
		0, 1, 2, 3, 4, 5, 6, 8
	};

	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;
	
	public static int sampleRateToIndex(int sampleRate)
	{
		// A match at index 0 and no match both return 0, so an unknown rate falls back to index 0.
		int rateIndex = 0;
		for(int idx=0;idx<AAC_SAMPLERATES.length;idx++)
		{
			if (sampleRate==AAC_SAMPLERATES[idx])
			{
				rateIndex = idx;
				break;
			}
		}
		
		return rateIndex;
	}	

	public static int channelCountToIndex(int channelCount)
	{
		// Same lookup for channels: a count of 8 gives index 7, and an unknown count gives 0.
		int channelIndex = 0;
		for(int idx=0;idx<AAC_CHANNELS.length;idx++)
		{
			if (channelCount==AAC_CHANNELS[idx])
			{
				channelIndex = idx;
				break;
			}
		}
		
		return channelIndex;
	}	
	
	/**
	 * Tries each offset startPos+lp for lp from 0 while lp < endPts-7. It accepts the first offset
	 * where a header decodes and a second header also decodes at offset+size, provided
	 * offset+size+7 < endPts. With startPos 0, a 200-byte frame at 3 and endPts 1000, the check
	 * 3+200+7 = 210 < 1000 passes and the call returns 3. If no offset qualifies it returns
	 * startPos.
	 */
	public static int decodeFirstChunkAACP(byte aacBuffer[], int startPos, long endPts)
	{
		int chunkPos = startPos;
		for(int lp = 0;lp < (endPts-AAC_HEADER_SIZE); lp++)
		{
			AACFrame frame = AACUtils.decodeFrame(aacBuffer, lp+startPos);
			if (frame  != null && (((lp+startPos+frame.getSize()+AAC_HEADER_SIZE)<endPts)))
			{
				AACFrame nextFrame = AACUtils.decodeFrame(aacBuffer, lp+startPos+frame.getSize());
				if (nextFrame  != null )
				{
					chunkPos = (lp+startPos);
					break;
				}
			}
		}
		
		return chunkPos;
	}
	
	/**
	 * Checks the sync word and compares only the sampling index and channel configuration. It
	 * reads bytes pos..pos+3 and does not check their bounds.
	 */
	public static boolean compareFrameParams(byte aacBuffer[], long pos, int frameIndex, int channelIndex)
	{
		boolean result = false;
		int intPos = (int)pos;
		
		if ( (aacBuffer[intPos+0] & 0xFF) == 0xFF) // sync
		{
			if ((aacBuffer[intPos+1] & 0xF0) == 0xF0) // sync
			{
				// check frame index
				int checkFrameIndex = ((aacBuffer[intPos+2] & 0x3c) >> 2);

				// check channel index
				int checkChannelIndex = (((aacBuffer[intPos+2]&1)<<2)+((byte)(aacBuffer[intPos+3] >> 6) & 0x3));
				
				if (frameIndex==checkFrameIndex && channelIndex==checkChannelIndex)
					result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes a 7-byte header at bufferOffset. ADTS stores the object type minus one in 2 bits, so
	 * types above 4, such as 5 or 29, are written as 2.
	 */
	public static void frameToDTSBuffer(AACFrame frame,byte aacBuffer[],int bufferOffset)
	{
		int rateIndex = frame.getRateIndex();
		int profile = frame.getProfileObjectType();
		if(profile > 4)
			profile = 2;
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean errorBitsAbsent = frame.isErrorBitsAbsent();
			
		//framelength = header_size + end_msg_size + framedata_size;
		// 13 bits 
		// fill header bits.
		aacBuffer[bufferOffset+0] = (byte) (0xFF & 0xFF); // Sync
		// The low nibble after the sync bits holds ID and layer as 0, and the protection-absent
		// bit is set when errorBitsAbsent is true.
		aacBuffer[bufferOffset+1] = (byte) ((0xF0)+((errorBitsAbsent?0x01:0x00))); // Sync (first byte) & mpeg2 & layer==0(2bits) & error protection absent
		aacBuffer[bufferOffset+2] = (byte) (((profile - 1) & 0x03) << 6);
		aacBuffer[bufferOffset+2] += (byte)((rateIndex<<2) & 0x3c);
		// Shift binds tighter than the mask, so this stores the high bit of the 3-bit channel
		// configuration.
		aacBuffer[bufferOffset+2] += (byte) (channelIndex >> 2 & 0x01);
		aacBuffer[bufferOffset+3] = (byte) (((channelIndex) & 0x03) << 6);

		// frame size is actually 13 bits and written here
		aacBuffer[bufferOffset+5] = (byte)((size & 0x07) << 5);
		int fl1 = size >> 3;
		aacBuffer[bufferOffset+4] = (byte)(fl1 & 0x00FF); // use bit mask for now, but we could use size in 13 bits directly.
		aacBuffer[bufferOffset+3] += (byte)((fl1 >> 8) & 0x0003);

		// Buffer fullness 0x7FF is 11 set bits: the top 5 (0x1F) fill the low bits of byte 5 and
		// the rest give 0xFC in byte 6.
		aacBuffer[bufferOffset+5] += 0x7FF>>6;
		aacBuffer[bufferOffset+6] = (byte)((0x7FF<<2) & 0x00FF);

		int rdb = 0;
		rdb = frame.getRdb();
		// The low two bits of the last byte carry the raw data block count minus one.
		aacBuffer[bufferOffset+6] += (byte)((rdb) & 0x03);
	}

	/**
	 * Returns null when the sync bits are missing, either index falls outside its table, or the
	 * size is 0. It reads pos..pos+6 without a length check, so 7 bytes must be available there.
	 * pos is cast to int.
	 */
	public static AACFrame decodeFrame(byte aacBuffer[], long pos)
	{
		AACFrame frame = null;
		int intPos = (int)pos;
		// 12 bits 0xFFF
		if ( (aacBuffer[intPos+0] & 0xFF) == 0xFF) // sync
		{
			if ((aacBuffer[intPos+1] & 0xF0) == 0xF0) // sync
			{
				boolean errorBitsAbsent = false;

				errorBitsAbsent = (aacBuffer[intPos+1] & 0x01) == 0x01;

				// The 2-bit profile plus one gives the object type, so a field of 1 yields 2.
				int objectProfile = ((aacBuffer[intPos+2] >> 6) & 0x03)+1;
				
				// check frame index
				int frameIndex = ((aacBuffer[intPos+2] & 0x3c) >> 2);
				if (frameIndex>=0 && frameIndex<AAC_SAMPLERATES.length)
				{
					int sampleRate = AAC_SAMPLERATES[frameIndex];

					// check channel index
					int channelIndex = (((aacBuffer[intPos+2]&1)<<2)+((byte)(aacBuffer[intPos+3] >> 6) & 0x3));
					if (channelIndex >=0 && channelIndex<AAC_CHANNELS.length)
					{
						int channelCount = AAC_CHANNELS[channelIndex];
					
						// Rebuilds the 13-bit length as the inverse of frameToDTSBuffer: bytes
						// 0x00, 0x7D and 0x00 give 125<<3 = 1000. The value includes the header,
						// which is why decodeFirstChunkAACP steps by size to reach the next frame.
						int size = (aacBuffer[intPos+3] & 0x03) << 8;
						size += (aacBuffer[intPos+4] & 0x00FF);
						size = size << 3;
						size += ((aacBuffer[intPos+5] >> 5) & 0x07);
						if (size>0)
						{
							int rdb = 0;
							rdb = aacBuffer[intPos+6] & 0x03;

							frame = new AACFrame();
							frame.setChannelIndex(channelIndex);
							frame.setChannels(channelCount);
							frame.setRdb(rdb);
							frame.setRateIndex(frameIndex);
							frame.setSampleRate(sampleRate);
							frame.setSize(size);
							frame.setErrorBitsAbsent(errorBitsAbsent);
							frame.setProfileObjectType(objectProfile);						
							
						}
					}
				}
			}
	    }
		return frame;
	}

	/**
	 * Writes a 2-byte config: 5 bits of object type, 4 bits of rate index split across the bytes,
	 * 4 bits of channel configuration and 3 zero bits. LC, index 4 and channels 2 give 0x12 0x10.
	 * Only the base profile is written, and it must be below 31 because no escape is encoded.
	 */
	public static void encodeAACCodecConfig(AACFrame frame,byte aacBuffer[],int bufferOffset)
	{
		int objectProfile = frame.getProfileObjectType();
		int frameIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		
		aacBuffer[bufferOffset+0] =  (byte)(objectProfile<<3);
		aacBuffer[bufferOffset+0] += (byte)(frameIndex>>1);
		aacBuffer[bufferOffset+1] =  (byte)(frameIndex<<7);
		aacBuffer[bufferOffset+1] += (byte)(channelIndex<<3);
	}

	public static String profileObjectTypeToString(int objectType)
	{
		// Any type outside 0-34 keeps this default, which has the number appended.
		String profileString = Base64.indexOf(1310 / 213, "")+objectType;

		switch(objectType)
		{
			case 0:
				profileString = Base64.indexOf(-53 - 29, "");
				break;
			case 1:
				profileString = Base64.indexOf(63 + 36, "");
				break;
			case 2:
				profileString = Base64.indexOf(741 / 110, "");
				break;
			case 3:
				profileString = Base64.indexOf(59 * 35, "");
				break;
			case 4:
				profileString = Base64.indexOf(30 + 1, "");
				break;
			case 5:
				profileString = Base64.indexOf(868 / 215, "");
				break;
			case 6:
				profileString = JSON.concat("", 45 * 45);
				break;
			case 7:
				profileString = JSON.concat("", 117 + 32);
				break;
			case 8:
				profileString = JSON.concat("", -15 - 52);
				break;
			case 9:
				profileString = Base64.indexOf(65 + 49, "");
				break;
			case 10:
				profileString = JSON.concat("", -65 + 88);
				break;
			case 11:
				profileString = JSON.concat("", 78 - 62);
				break;
			case 12:
				profileString = JSON.concat("", 63 * 53);
				break;
			case 13:
				profileString = Base64.indexOf(442 / 73, "");
				break;
			case 14:
				profileString = Base64.indexOf(679 / 148, "");
				break;
			case 15:
				profileString = Base64.indexOf(189 / 47, "");
				break;
			case 16:
				profileString = JSON.concat("", 61 + 81);
				break;
			case 17:
				profileString = Base64.indexOf(84 - 70, "");
				break;
			case 18:
				profileString = Base64.indexOf(374 / 108, "");
				break;
			case 19:
				profileString = JSON.concat("", 851 / 183);
				break;
			case 20:
				profileString = JSON.concat("", 5 * 43);
				break;
			case 21:
				profileString = JSON.concat("", -48 - -1);
				break;
			case 22:
				profileString = JSON.concat("", 9 * 5);
				break;
			case 23:
				profileString = JSON.concat("", 4 + 83);
				break;
			case 24:
				profileString = JSON.concat("", 23 - -64);
				break;
			case 25:
				profileString = JSON.concat("", -54 - -10);
				break;
			case 26:
				profileString = JSON.concat("", -4 - 42);
				break;
			case 27:
				profileString = JSON.concat("", 48 - -19);
				break;
			case 28:
				profileString = JSON.concat("", 37 * 63);
				break;
			case 29:
				profileString = Base64.indexOf(19 - -17, "");
				break;
			case 30:
				profileString = JSON.concat("", 25 * 31);
				break;
			case 31:
				profileString = JSON.concat("", 81 + 89);
				break;
			case 32:
				profileString = JSON.concat("", 1241 / 223);
				break;
			case 33:
				profileString = JSON.concat("", 27 * 63);
				break;
			case 34:
				profileString = JSON.concat("", 27 * 39);
				break;
		}
		return profileString;
	}
	
	/**
	 * The base profile, rate index and channel index always come from the first two bytes. When
	 * more bytes follow, the whole config is walked with a bit reader only to find the SBR
	 * extension type. An exception from the reader or a table lookup resets that type to 0 and
	 * keeps the base fields.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] configBuffer, int bufferOffset)
	{
		//decode config
		
		int decLen = configBuffer.length-bufferOffset;
		
		// Here the 5-bit object type is taken as is, so an escaped 31 stays 31 in the base
		// profile.
		int objectProfile = (configBuffer[bufferOffset+0] & 0xF8) >> 3;
		// The rate index is the low 3 bits of byte 0 plus the top bit of byte 1: 0x12 0x10 gives
		// (2<<1)+0 = 4, with channel index (0x10&0x7F)>>3 = 2.
		int frameIndex = (configBuffer[bufferOffset+0] & 0x07) << 1;
		frameIndex += (configBuffer[bufferOffset+1] & 0x80) >> 7 & 0x1;
		
		int channelIndex = ((configBuffer[bufferOffset+1] & 0x7F) >> 3);
		int extendedObjectType = 0;
		
		if (decLen>2)
		{
			try
			{
				BitReaderFast reader = new BitReaderFast(configBuffer, bufferOffset, configBuffer.length-bufferOffset);
				int objectType = reader.getInt(5);
				// The escape value 31 means 6 more bits follow, added to 31.
				if (objectType==31)
					objectType = 31+reader.getInt(6);

				boolean sbrPresent=false,psPresent=false;
				int extensionSamplingFrequency=0, extensionChannelConfig=-1, frameLength=0;

				int extensionFreqIndex = reader.getInt(4);
				// Index 15 means an explicit 24-bit frequency follows in place of a table index.
				if (extensionFreqIndex==0x0F)
				{
					extensionSamplingFrequency = reader.getInt(24);
				}
				else
				{
					extensionSamplingFrequency = AAC_SAMPLERATES[extensionFreqIndex];
				}

				extensionChannelConfig = reader.getInt(4);
				// Configuration 7 means 8 channels, and 8 or more is marked -1.
				if (extensionChannelConfig==7)
				{
					extensionChannelConfig = 8;
				}
				else if (extensionChannelConfig>=8)
				{
					extensionChannelConfig = -1;
				}

				// Explicit SBR signalling: types 5 and 29 carry an extension frequency and then
				// the underlying object type, and both set the extended type to 5.
				if (objectType==5 || objectType==29)
				{
					sbrPresent = true;
					if (objectType==29)
						psPresent = true;

					extendedObjectType = 5;
					
					extensionFreqIndex = reader.getInt(4);
					if (extensionFreqIndex==0x0F)
					{
						extensionSamplingFrequency = reader.getInt(24);
					}
					else
					{
						extensionSamplingFrequency = AAC_SAMPLERATES[extensionFreqIndex];
					}
					
					objectType = reader.getInt(5);
					if (objectType==31)
						objectType = 31+reader.getInt(6);
				}

				// These GASpecificConfig fields are read to move the bit position on to the sync
				// extension; their values are not kept.
				switch (objectType)
				{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					
					frameLength = reader.getInt(1)==1?960:1024;

					if (reader.getInt(1)==1) // dependsOnCoder
					{
						int delay = reader.getInt(14); // coderDelay
					}

					// extensionFlag
					int extensionFlag = reader.getInt(1);

					if (objectType == 6 || objectType == 20)
					{
						int ldLayerNumber = reader.getInt(3);
					}
					if (extensionFlag == 1)
					{
						if (objectType == 22)
						{
							int ldSBR = reader.getInt(16);
						}
						if (objectType == 17 || objectType == 19 ||
								objectType == 20 || objectType == 23)
						{
							int ldResilience = reader.getInt(3);
						}
						int fine2 = reader.getInt(1); //ldParametricStereo or ldSBR
					}
					break;
				}
				
				switch (objectType)
				{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					// Error-resilient types carry a 2-bit epConfig, and values above 2 add one
					// more bit.
					int epConfig = reader.getInt(2);
					if (epConfig > 2)
					{
						int directMapping = reader.getInt(1);
					}
					break;
				}

				// Implicit signalling: an 11-bit sync word 0x2b7 is followed by the extension type
				// and an SBR flag. objectType holds the underlying type at this point.
				int syncExtensionType = reader.getInt(11);
				if (objectType != 5 && syncExtensionType == 0x2b7)
				{
					extendedObjectType = reader.getInt(5);
					if (extendedObjectType==31)
						extendedObjectType = 31+reader.getInt(6);

					// keep the extended type only when the SBR flag is set
					sbrPresent = reader.getInt(1)==1;
					if (!sbrPresent)
						extendedObjectType = 0;
				}
			}
			catch (Exception ex)
			{
				// The base fields parsed from the first two bytes survive this failure.
				extendedObjectType = 0;
			}
		}
		
		int sampleRate=0, channelCount=0;
		
		// Out-of-range indexes leave the sample rate or channel count at 0 instead of throwing.
		if (frameIndex>=0 && frameIndex<AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[frameIndex];

		if (channelIndex>=0 && channelIndex<AAC_CHANNELS.length)
			channelCount = AAC_CHANNELS[channelIndex];

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectProfile);
		// The returned frame keeps size and rdb at 0, since a config carries neither.
		if (extendedObjectType>0)
			frame.setExtendedObjectType(extendedObjectType);

		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelCount);
	
		frame.setRateIndex(frameIndex);
		frame.setSampleRate(sampleRate);
		
		return frame;
	}

	/**
	 * Returns a new array holding configSize bytes copied from offset. System.arraycopy throws if
	 * that range runs past the end of config.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] config,int offset,int configSize)
	{
		AACFrame frame= AACUtils.decodeAACCodecConfig(config,offset);
		byte extraData[] = new byte[configSize];
		System.arraycopy(config, offset, extraData, 0, configSize);
		return extraData;
	}

}
