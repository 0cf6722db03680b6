/*
 * Decodes the body of an AAC program element descriptor after the base constructor has read the
 * tag and length. The first byte carries profile and level. An optional flag byte follows, and its
 * bits decide which later fields are present; those fields are read in a fixed order. The
 * no-argument constructor sets the AAC tag and a length of 1 for a descriptor built in code.
 * toString reports the class name, tag and a profile label.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

/**
 *  Program element descriptor for AAC audio.
 */
public class AACDescriptor extends Descriptor
{
	public int profile;
	public int level;
	public boolean hasExtendedData = false;
	
	// extra data
	public boolean channelServiceFlag;
	public boolean mainIdFlag;
	public boolean ascvFlag;
	public boolean languageFlag;
	public boolean componentNameFlag;
	public boolean aacExtensionFlag;
	public boolean mixInfoExists;
	
	public int channelConfig;
	public int aacServiceType;
	public boolean receiverMixRequired;
	
	public int mainId;
	
	public int asvc;
	
	public byte[] language;
	
	public char[] componentNameTextChars;
	
	public byte[] aacExtensionDataConfig;
	
	public final static int PROFILE_LC_ADTS = 0;
	public final static int PROFILE_HE_ADTS = 1;		//AAC+
	public final static int PROFILE_HE_V2 = 2;		//AAC+v2
	
	public AACDescriptor()
	{
		tag = DESCRIPTOR_TAG_AAC;
		length = 1;
	}
	
	public AACDescriptor(ByteBuffer bin)
	{
		super(bin);
	}
	
	public void decodeDescriptorData(ByteBuffer bin)	
	{
		// profile in the low nibble, level in the high nibble
		
		byte pl = bin.get();
		// Example: the byte 0x21 gives profile 1 (PROFILE_HE_ADTS) and level 2.
		profile = (pl & 0x0f);
		level = (pl & 0xf0) >> 4;
				
		// The flag byte is read only if bytes remain, so a one-byte body leaves every flag false.
		if (bin.hasRemaining())
		{	
			byte dataLengthFlags = bin.get();
			
			channelServiceFlag = (dataLengthFlags & 0x01) == 0x01;
			mainIdFlag = (dataLengthFlags & 0x02) == 0x02;
			ascvFlag = (dataLengthFlags & 0x04) == 0x04;
			languageFlag = (dataLengthFlags & 0x08) == 0x08;
			componentNameFlag = (dataLengthFlags & 0x010) == 0x010;
			aacExtensionFlag = (dataLengthFlags & 0x020) == 0x020;
			mixInfoExists = (dataLengthFlags & 0x040) == 0x040;
			
			if (channelServiceFlag)
			{	
				// The 16 bits split as bits 0–4 channel config, bits 5–8 service type and bit 9
				// the mix flag. For example, 0x0225 gives config 5, service type 1 and
				// receiverMixRequired true.
				short channelServiceAll = bin.getShort();
				channelConfig = channelServiceAll & 0x001f;
				aacServiceType = (channelServiceAll & 0x01e0) >> 5;
				receiverMixRequired = ((channelServiceAll & 0x0200) == 0x0200);
			}
			
			if (mainIdFlag)
			{
				byte baseServiceByte 	= bin.get();
				// Only the top three bits are kept. The byte 0xA0 gives (0xA0 & 0xe0) >> 5 = 5.
				mainId = (baseServiceByte & 0xe0) >> 5;
			}
			
			if (ascvFlag)
			{
				// bin.get() is signed, so bytes of 0x80 or more are stored as negative ints.
				asvc = bin.get();
			}
			
			if (componentNameFlag)
			{
				// Each name entry is a two-byte char, so a size of 3 consumes 6 bytes. The size
				// byte is signed, so 0x80 or more gives a negative array size.
				int componentNameSize = bin.get();
				componentNameTextChars = new char[componentNameSize];
				for(int i = 0;i < componentNameSize; i++)
				{
					componentNameTextChars[i] = bin.getChar();						
				}
			}	
		}
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.concat("", 551/93), getShortClassName(),tag)+System.getProperty(JSON.concat("", 21*23)));
		sb.append(profileName()+System.getProperty(Base64.indexOf(51*41, "")));
		return sb.toString();
	}
	
	private final String profileName()
	{
		switch(profile)
		{
			case PROFILE_LC_ADTS:
			   return JSON.concat("", 37-27);
			case PROFILE_HE_ADTS:
			   return JSON.concat("", -64-57);	
			case PROFILE_HE_V2:
			   return Base64.indexOf(353/69, "");			   
			default:
			   return Base64.indexOf(-40-(-38), "")+profile;
		}		
	}
}
