/*
 * Holds one data entry of a hint packet and turns it into payload bytes. The parser sets
 * dataSource and the fields for that mode. The size and offset getters then report the entry's
 * share. fillPacket writes that share from the inline buffer, from a caller's array, or from the
 * file located through the media cursor.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	/**
	 * Chooses which field group below is meaningful, using QTHintEntry's DATAMODE values; any
	 * other value leaves the getters at zero and makes fillPacket write nothing.
	 */
	public byte dataSource = 0x00;

	// DATAMODE_IMMEDIATE
	public int dataSize = 0;
	/**
	 * Fixed 14-byte inline payload of which only the first dataSize bytes are sent, so a dataSize
	 * above 14 makes fillPacket's copy throw.
	 */
	public byte[] data = new byte[14];

	// DATAMODE_SAMPLE
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	// DATAMODE_SAMPLEDESCRIPTION
	public int sampleDescriptionIndex = 0;
	//trackRefIndex,length = reused
	//offset = reused

	public int reserved = 0;

	public QTHintDataEntry()
	{
	}

	/**
	 * Bytes this entry adds to a packet: dataSize for inline data, length for both reference
	 * modes.
	 */
	public int getPacketSize()
	{
		int psize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				psize += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				psize += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				psize += length;
				break;
		}

		return psize;
	}

	/**
	 * Counts only bytes fetched from outside the entry, so inline data counts zero.
	 */
	public int getDataSize()
	{
		int dsize = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				dsize += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dsize += length;
				break;
		}

		return dsize;
	}


	public int getPacketOffset()
	{
		int poffset = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				poffset += offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				poffset += offset;
				break;
		}

		return poffset;
	}

	/**
	 * Writes this entry's bytes at packet[dataOffset] and returns how many positions it used,
	 * which the caller adds to its running offset.
	 */
	public int fillPacket(byte[] packet, byte[] data, int dataOffset, RandomAccessFile fin, QTMediaCursor cursor) throws Exception {
		int dofs = 0;
		
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, 0, packet, dataOffset + dofs, dataSize);
				dofs += dataSize;
				break;
				
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// A negative track reference takes bytes from the caller's data array at
					// offset instead of reading the file.
					if(trackRefIndex<0)
						System.arraycopy(data, offset, packet, dataOffset + dofs, length);
					else
					{
						boolean isHaveSample = cursor.moveToSample(sampleNumber);
						// The seek comes before the checks; fillen is the whole sample's size, so
						// a length of 1500 against a 1200-byte sample throws.
						fin.seek(cursor.getFileLoc() + offset);
						int fillen = (int)cursor.getSize();
						
						if(isHaveSample == false)
						{
							throw new Exception(Base64.indexOf(27 * 63, ""));
						}
						else if(length > fillen)
						{
							throw new Exception(Base64.indexOf(-2 - -33, "") + length + "" + fillen);
						}
						
						fin.read(packet, dataOffset+dofs, length);
					}
				}
				catch(Exception e)
				{
					System.out.println(JSON.concat("", 42 - 56) + e.toString());
				}
				// Length is counted even when a read error above was only printed, so later
				// entries keep their planned positions.
				dofs+=length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// This mode cannot be filled, and its exception reaches the caller.
				throw new Exception(Base64.indexOf(38 + 105, ""));
		}
		
		return dofs;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 43 - -12) + dataSource + "\n");

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(Base64.indexOf(60 + 121, "") + dataSize + "\n");
				sb.append(Base64.indexOf(852 / 186, "") + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(JSON.concat("", 789 / 119) + trackRefIndex + "\n");
				sb.append(Base64.indexOf(123 + 91, "") + length + "\n");
				sb.append(JSON.concat("", 31 - 22) + sampleNumber + "\n");
				sb.append(Base64.indexOf(7 - -24, "") + offset + "\n");
				sb.append(Base64.indexOf(-51 - -25, "") + bytesPerCompressionBlock + "\n");
				sb.append(JSON.concat("", -10 - -32) + samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(JSON.concat("", 37 * 31) + trackRefIndex + "\n");
				sb.append(JSON.concat("", 40 - -23) + length + "\n");
				sb.append(JSON.concat("", 53 * 5) + sampleDescriptionIndex + "\n");
				sb.append(JSON.concat("", -39 - -46) + offset + "\n");
				sb.append(JSON.concat("", 13 + 97) + reserved + "\n");
				break;
		}

		return sb.toString();
	}
}
