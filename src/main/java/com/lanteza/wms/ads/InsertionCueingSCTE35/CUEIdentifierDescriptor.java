/*
 * Models one MPEG-2 descriptor with tag 0x8a and a one-byte payload, cueStreamType, which it can
 * decode from a buffer, write back as bytes and describe as text. The no-argument constructor
 * builds a blank descriptor, while the ByteBuffer constructor passes the buffer to the Descriptor
 * constructor and decodeDescriptorData reads the payload byte. toBin and binarySize agree on a
 * size of three bytes: tag, length and value.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	/**
	 * The five CUE_STREAM_TYPE values 0x00 to 0x04 are the cases toString names one by one; every
	 * other value goes to its default branch.
	 */
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;

	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		tag = 0x8a;
		length = 1;
		// -1 marks the value as not set; toBin would write it as the byte 0xff.
		cueStreamType = -1;
	}


	public CUEIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		cueStreamType = bb.get();
	}
	
	public void toBin(ByteBuffer bb)
	{
		// Writes tag 0x8a and length 1 as constants, whatever the tag and length fields hold, then
		// the low eight bits of cueStreamType.
		bb.put((byte)0x8a);
		bb.put((byte)1);
		
		bb.put((byte)cueStreamType);
	}
	
	public int binarySize()
	{
		return 3;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.indexOf(-58 - -59, ""),getShortClassName(),tag));
		
		switch(cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(Base64.indexOf(-53 - -1, ""));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(Base64.indexOf(19 * 23, ""));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(Base64.indexOf(7 * 39, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(JSON.concat("", 737 / 131));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(JSON.concat("", 35 * 7));
				break;
			default:
				// Values up to 0x7f, negative ones included, take the first format string; larger
				// values take the second.
				if (cueStreamType <= 0x7f)
					sb.append(String.format(JSON.concat("", 45 * 57), cueStreamType));
				else
					sb.append(String.format(JSON.concat("", 947 / 220), cueStreamType));
					
				break;
		}
		
		// Ends the text with the value of a system property looked up by name.
		sb.append(System.getProperty(JSON.concat("", -25 - 25)));
	
		return sb.toString();
	}	

}
