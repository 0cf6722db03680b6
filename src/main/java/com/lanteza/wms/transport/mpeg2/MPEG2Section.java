/*
 * Collects the bytes of one MPEG-2 section in a 4096-byte buffer through write(), then lets
 * callers parse it with read(), readInt(), readBytes() and skip(). The buffer has two modes,
 * tracked by writing. While writing, position counts the stored bytes. The first read-side call
 * flips the buffer so position becomes a read cursor, and write() compacts it back. parseHeader()
 * decodes the header fields lazily from the first eight bytes and caches them, so a getter returns
 * -1 until enough bytes exist and retries on its next call.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section 
{
	/**
	 * Allocated by the first write(); every other method assumes it is non-null.
	 */
	private ByteBuffer buffer = null;
	/**
	 * True while position counts stored bytes; false after a read-side call flipped the buffer, so
	 * that position is the read cursor and limit the stored length.
	 */
	private boolean writing = true;
	protected int continuityCounter = -1;
	
	protected static final int LENGTH_OFFSET			= 1;
	protected static final int LENGTH_SIZE 			= 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK	= (byte)0x03;
	
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	
	protected static final int VERSION_OFFSET	= 5;
	protected static final byte VERSION_MASK	= (byte)0x3e;
	
	protected static final int CURNEXT_OFFSET	= 5;
	protected static final byte CURNEXT_MASK 	= (byte)0x01;
	
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;
	
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcStatus = -1;
	
	/**
	 * Reads up to the first eight bytes without disturbing the caller's position. In write mode it
	 * flips, reads, then rewind() plus compact() restore position to the byte count.
	 */
	private final void parseHeader()
	{
		int origPos = buffer.position();
		if(writing)
			buffer.flip();
		else
			buffer.position(0);
		
		byte b[] = new byte[buffer.limit() > LAST_SECTION_OFFSET+1 ? LAST_SECTION_OFFSET+1 : buffer.limit()];
		buffer.get(b, 0, b.length);
		
		// falls through from the furthest header field the available bytes cover
		switch(b.length)
		{
		// An empty buffer parses nothing and leaves every field at -1.
		case 0:
			break;
		default:			
		case LAST_SECTION_OFFSET+1:
			lastSectionNo = b[LAST_SECTION_OFFSET] & 0xff;

		case SECTION_OFFSET+1:
			sectionNo = b[SECTION_OFFSET] & 0xff;

		case CURNEXT_OFFSET+1:
			// The version is bits 1 to 5 of byte 5 and the current flag is its low bit; e.g. byte
			// 0xC3 gives (0xC3 & 0x3e) >> 1 = 1 and current 1.
			version = (b[VERSION_OFFSET] & VERSION_MASK) >> 1;
			current = (b[CURNEXT_OFFSET] & CURNEXT_MASK);

		case TABLE_ID_EXT_OFFSET+TABLE_ID_EXT_LENGHT:
			tableIdExtension = (b[TABLE_ID_EXT_OFFSET] & 0xff) << 8;
			tableIdExtension += b[TABLE_ID_EXT_OFFSET + 1] & 0xff;
			
		case LENGTH_OFFSET+LENGTH_SIZE:
		case LENGTH_OFFSET+LENGTH_SIZE+1:
			// Only the low 2 bits of byte 1 sit above byte 2, so the length is at most 1023; e.g.
			// 0xB0 0x0D gives 13. With 3 or 4 bytes stored the switch enters here and then also
			// sets tableId.
			sectionLength = (b[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
			sectionLength += b[LENGTH_OFFSET+1] & 0xff;
			
		case LENGTH_OFFSET:
		case LENGTH_OFFSET+1:			
			// table id
			tableId = b[0] & 0xFF;					
		}

		if(writing)
		{
			buffer.rewind();
			buffer.compact();
		}

		buffer.position(origPos);
	}
	
	/**
	 * Appends bytes from b and returns how many it consumed, never storing past 3 + section
	 * length; the caller feeds the rest to the next section. While the length is unknown it first
	 * stores at most 3 bytes so parseHeader can find it. Example: length 13 and a 20-byte array
	 * store 3 then 13 bytes and return 16.
	 */
	public int write(byte b[]) throws IOException
	{		
		int i = 0;
		
		if(buffer==null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		
		if (!writing)
		{
			// Reading had flipped the buffer; compact keeps the unread bytes and places position
			// after them so appending resumes.
			buffer.compact();
			writing = true;
		}
		
		if(getSectionLength()==-1)
		{
			if(b.length>=LENGTH_SIZE+LENGTH_OFFSET)
				i = LENGTH_SIZE+LENGTH_OFFSET;
			else
				i = b.length;
			buffer.put(b, 0, i);
		}
		
		// header bytes plus section length
		int dataLength = 3+getSectionLength();
		
		if(buffer.position()<dataLength)
		{
			int bufLen = dataLength-buffer.position();
			
			if(bufLen>b.length-i)
				bufLen=b.length-i;
			buffer.put(b, i, bufLen);
			i+= bufLen;
		}
		
		return i;
	}
	
	/**
	 * The total stored, taken from position in write mode and from limit once flipped for reading.
	 */
	public int bytesWritten()
	{
		if(writing)
			return buffer.position();
		return buffer.limit();
	}
	
	public int getTableID()
	{
		if(tableId == -1)
		{
			parseHeader();
		}
		return tableId;
	}
		
	public int getSectionLength()
	{
		if(sectionLength == -1)
		{
			parseHeader();
		}
		return sectionLength;
	}
	
	public int getTableIDExtension()
	{
		if(tableIdExtension == -1)
			parseHeader();
		return tableIdExtension;
	}

	public int getVersion()
	{
		if(version == -1)
			parseHeader();
		
		return version;
	}
	
	public boolean isCurrent()
	{
		if(current == -1)
			parseHeader();
		
		return (current==1);
	}

	public int getSectionNo()
	{
		if(sectionNo == -1)
			parseHeader();
		
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if(lastSectionNo == -1)
			parseHeader();
		
		return lastSectionNo;
	}
	
	/**
	 * Bytes left to parse before the trailing 4 CRC bytes; e.g. a 16-byte section read past its
	 * 8-byte header leaves 16 - 8 - 4 = 4.
	 */
	public int getAvailableData()
	{
		if(writing)
			return buffer.position()-4;	// remove CRC bytes
		return buffer.limit()-buffer.position()-4;
	}

	public boolean CRCIsValid()
	{
		// TODO: implement CRC check
		crcStatus = 0;
		return true;
	}
	
	/**
	 * Only in read mode does this return the cursor to byte 0; in write mode position is the byte
	 * count and is left alone.
	 */
	public void rewind()
	{
		if(!writing)
			buffer.rewind();
	}

	/**
	 * Each read-side method flips into read mode on first use, starting at byte 0. Reading past
	 * the stored bytes throws internally, and 0 is returned instead.
	 */
	public int read()
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			
			return buffer.get() & 0xff;
		}
		catch(Exception e)
		{
		}
		return 0;
	}

	public int readBytes(byte[] b,int off,int len)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			
			// If too few bytes remain, get throws without copying, so the method reports 0 rather
			// than a partial count.
			buffer.get(b, off, len);
		}
		catch(Exception e)
		{
			len = 0;
		}
		
		return len;
	}
	
	/**
	 * Combines len bytes big-endian, then applies mask; e.g. bytes 0xE1 0x00 with mask 0x1fff give
	 * 0xE100 & 0x1fff = 0x0100. Running out of bytes returns 0.
	 */
	public int readInt(int len, int mask)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}

			int p = 0;
			for(int i=0;i<len;i++)
			{
				if(i>0)
					p = p <<8;
				p |= buffer.get() & 0xff;
			}
			
			return p & mask;
		}
		catch(Exception e)
		{
		}
		return 0;
	}

	public void skip(int len)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}

			// A target beyond the limit throws and is ignored, so the cursor stays where it was.
			buffer.position(buffer.position()+len);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Prints the cached fields directly, so any field not yet parsed shows -1.
	 */
	@Override
	public String toString()
	{
		String buf = "";
		buf += String.format(JSON.concat("", 133 / 34), tableId);
		buf += String.format(Base64.indexOf(-20 - -39, ""), sectionLength);
		buf += String.format(Base64.indexOf(27 * 23, ""), version);
		buf += String.format(JSON.concat("", 22 + 5), sectionNo);
		buf += String.format(Base64.indexOf(53 * 39, ""), lastSectionNo);
		return buf;
	}
	
	/**
	 * Hex dump of sectionLength bytes, 16 per row, read through read(); the saved position is
	 * restored afterwards. An unparsed length of -1 prints no rows.
	 */
	public String dumpSection(String indent)
	{
		int pos = buffer.position();
		StringBuilder sb = new StringBuilder();

		sb.append(indent+JSON.concat("", -61 - -17));

		try
		{
			buffer.position(0);
			
			for(int i=0;i<sectionLength;)
			{
				sb.append(indent+Base64.indexOf(504 / 155, ""));
				for(int j=0;j<16;j++)
				{
					sb.append(String.format(Base64.indexOf(21 * 31, ""), read()));
					i++;
					if(i >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch(Exception e){}
		
		sb.append("\n");
		
		buffer.position(pos);
		
		return sb.toString();
	}

}
