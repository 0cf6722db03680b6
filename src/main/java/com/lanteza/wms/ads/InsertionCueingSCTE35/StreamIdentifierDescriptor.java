/*
 * Models an MPEG-2 descriptor with tag 0x52 and a one-byte payload, componentTag, which it decodes
 * from a buffer, writes as three bytes and formats as text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		// -1 marks the tag as not set.
		componentTag = -1;
	}


	public StreamIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Masking with 0xff reads the tag unsigned, in the range 0 to 255.
		componentTag = bb.get() & 0xff;
	}
	
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x52);
		bb.put((byte)1);
		
		bb.put((byte)componentTag);
	}
	
	public int binarySize()
	{
		return 3;
	}
	
	public String toString()
	{	
		// Formats the class name, tag, componentTag and a system property's value through one
		// format string.
		return String.format(JSON.concat("", 45 + 37), getShortClassName(),tag,componentTag, System.getProperty(JSON.concat("", 31 * 39)));
	}	

}
