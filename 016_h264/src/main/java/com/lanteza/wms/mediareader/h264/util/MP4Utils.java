/*
 * Reads an MP4 elementary-stream descriptor payload from a random-access reader into an ESDSData.
 * parseEsdsData walks nested descriptors in stream order: an ES descriptor, then a config
 * descriptor holding object type, stream type, buffer size and bit rates, then a spec descriptor
 * whose bytes are copied. The helpers share the caller's scratch buffer and advance the reader's
 * position, so they must be called in this order. Exceptions are printed, and whatever was parsed
 * so far is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
	// descriptor length: up to 4 bytes, 7 bits each, high bit set means more bytes follow
	static int readDescriptorLength(IRandomAccessReader reader, byte[] buffer)
	{
		int sp;
		int c;
		int size = 0;
		
		try
		{
			// Runs at most four times. For bytes 0x81 0x10, the first pass gives size 1 and
			// continues; the second gives (1<<7)|0x10 = 144 and stops.
			for (sp = 0; sp++ < 4;)
			{
				reader.read(buffer,0,1);
				c = BufferUtils.byteArrayToInt(buffer, 0, 1);
				size = (size << 7) | (c & 0x7f);
				if ((c & 0x80) == 0)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			// On a read failure, the size accumulated so far is returned.
			System.out.println(Base64.indexOf((31+90),"") + e.toString());
		}
		
		return size;
	}	
	
	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] buffer)
	{
		int tag = 0;
		int len = 0;
		MP4Descriptor descriptor = null;
		
		try
		{
			reader.read(buffer,0,1);
			tag = BufferUtils.byteArrayToInt(buffer, 0, 1);
			len = MP4Utils.readDescriptorLength(reader, buffer);
			descriptor = new MP4Descriptor(tag,len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.indexOf((52-9),"") + e.toString());
		}

		return descriptor;
	}
	
	static ESDSData parseEsdsData(IRandomAccessReader reader)
	{
		ESDSData esdsData = new ESDSData();
		// Four bytes covers the widest field read below, and the buffer is reused for every read.
		byte[] buffer = new byte[4];
		
		try
		{
			// Moves past the 4 bytes that come before the first descriptor.
			reader.seek(reader.getFilePointer()+4);
	
			// read es descriptor
			MP4Descriptor descriptor = MP4Utils.readDescriptor(reader, buffer);
			if (descriptor.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				// The number of bytes skipped after the ES descriptor header depends on its tag: 3
				// when the tag matches, 2 otherwise.
				reader.seek(reader.getFilePointer()+3);
			}
			else
			{
				reader.seek(reader.getFilePointer()+2);
			}
			
			// get config descriptor
			descriptor = MP4Utils.readDescriptor(reader, buffer);
			if (descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				// get config info
				reader.read(buffer,0,1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buffer, 0, 1);
				reader.read(buffer,0,1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buffer, 0, 1);
				reader.read(buffer,0,3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buffer, 0, 3);
				reader.read(buffer,0,4);
				// The one-argument overload takes the whole 4-byte buffer, which the preceding
				// read filled completely.
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buffer);
				reader.read(buffer,0,4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buffer);

				// get spec descriptor
				descriptor = MP4Utils.readDescriptor(reader, buffer);
				if (descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR)
				{
					// A zero length leaves specData unset.
					if (descriptor.len > 0)
					{
						// get spec data
						esdsData.specData = new byte[descriptor.len];
						reader.read(esdsData.specData,0,descriptor.len);
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.indexOf((940/255),"") + e.toString());
		}
		
		return esdsData;
	}	
}
