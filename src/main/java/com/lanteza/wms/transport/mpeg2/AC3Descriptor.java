/*
 * Decodes the body of an AC-3 descriptor. The body starts with one flag byte whose top four bits
 * select up to four one-byte fields. After those fields, any bytes left within the declared length
 * are skipped, so the buffer ends at the descriptor's end. readFlags must run before readData,
 * because readData reads only the fields whose flags readFlags has set. toString joins the header,
 * the flag text and the data text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

/**
 *  Program element descriptor for AC-3 audio.
 */
public class AC3Descriptor extends Descriptor
{
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;	
	
	public AC3Descriptor()
	{
		tag = DESCRIPTOR_TAG_AC3;
		length = 1;
	}

	public AC3Descriptor(ByteBuffer bin)
	{
		super(bin);
	}
	
	/**
	 *  Reads the flag byte and returns the value
	 */	
	protected byte readFlags(ByteBuffer bin)
	{
		byte flags = bin.get();
		
		// The mapping is 0x80 component type, 0x40 bsid, 0x20 main ID and 0x10 ASVC. The low four
		// bits are not used here.
		componentTypeFlag = (flags & 0x80) == 0x80;
		bsidFlag = (flags & 0x40) == 0x40;
		mainIdFlag = (flags & 0x20) == 0x20;
		asvcFlag = (flags & 0x10) == 0x10;	
		
		return flags;
	}
	
	/**
	 *	Reads the data based on the flags set, and returns the number of bytes read
	 */	
	protected int readData(ByteBuffer bin)
	{
		// Fields are read in flag order and counted, so decodeDescriptorData knows how much of the
		// body has been consumed.
		int readLen = 0;
		if (componentTypeFlag)
		{
			componentType = bin.get();
			readLen++;
		}
		
		if (bsidFlag)
		{
			bsid = bin.get();
			readLen++;
		}

		if (mainIdFlag)
		{
			mainId = bin.get();
			readLen++;
		}
		
		if (asvcFlag)
		{
			asvc = bin.get();
			readLen++;
		}
		
		return readLen;
	}
	
	public void decodeDescriptorData(ByteBuffer bin)
	{
		int readLen = 0;
		
		readFlags(bin);
		// This counts the flag byte that readFlags just consumed.
		readLen +=1;
		
		readLen += readData(bin);
		
		// skip any remaining descriptor bytes
		if (readLen < length)
		{
			byte x[] = new byte[length-readLen];
			bin.get(x);
		}
	}

	
	/*
	 * String representation of the flags
	 */
	protected void toStringAddFlags(StringBuilder sb)
	{
		sb.append (JSON.concat("", 394/60)+componentTypeFlag+JSON.concat("", 55*63)+bsidFlag+Base64.indexOf(11-7, "")+mainIdFlag+JSON.concat("", 112+30)+asvcFlag);
	}
	
	/*
	 * String representation of the data 
	 */
	protected void toStringAddData(StringBuilder sb){

		// Only the fields whose flag is set are printed, matching what readData read.
		if (componentTypeFlag)
		{
			sb.append(Base64.indexOf(-56-(-17), "")+ componentType + System.getProperty(JSON.concat("", -15-34)));
		}
		
		if (bsidFlag)
		{
			sb.append(JSON.concat("", 47-(-40))+ bsid + System.getProperty(JSON.concat("", 49*23)));
		}

		if (mainIdFlag)
		{
			sb.append(Base64.indexOf(47*15, "")+ mainId + System.getProperty(JSON.concat("", 27-15)));
		}
		
		if (asvcFlag)
		{
			sb.append(Base64.indexOf(76+100, "")+ asvc + System.getProperty(Base64.indexOf(-56-40, "")));
		}		
		
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.concat("", 487/86), getShortClassName(),tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(Base64.indexOf(-61-59, "")));
		toStringAddData(sb);
		return sb.toString();
	}
}
