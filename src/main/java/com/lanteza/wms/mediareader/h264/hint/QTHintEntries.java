/*
 * Parses packed hint records into reusable QTHintEntry objects. parseEntry reads a record count,
 * grows the pool, then reads each record in turn. A record has a fixed header, optional
 * tag-length-value extras, and a run of data entries stored into the record's QTHintDataEntry
 * objects. The objects are kept between calls and overwritten, not recreated.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries {

	/**
	 * Bit masks tested against the second flags byte of each record.
	 */
	public static final int FLAG_ISRFRAME = 0x01; //key frame
	public static final int FLAG_ISBFRAME= 0x02;
	public static final int FLAG_HASTLV = 0x04;
	
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the pool to exactly entryCount, keeping existing objects; it never shrinks, so a count
	 * of 3 after 10 leaves 10 objects with the first 3 live.
	 */
	private final void growHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < newHintEntries.length; i++)
			{
				if (i < hintEntries.length)
					newHintEntries[i] = hintEntries[i];
				else
					newHintEntries[i] = new QTHintEntry();
			}
			hintEntries = newHintEntries;
		}
	}

	public void setEntryCount(int elen)
	{
		entryCount = elen;
		growHintEntries();
	}
	
	/**
	 * Reads records from packetOffset onward; the count itself comes from the first two bytes of
	 * entryBuf, and the cursor skips two bytes plus two more before the first record.
	 */
	public void parseEntry(byte[] entryBuf, int packetOffset, int packetSize)
	{
		int offset = packetOffset;
		int entryCount = BufferUtils.byteArrayToInt(entryBuf, 0, 2);
		offset+=2;
		offset+=2;
		setEntryCount(entryCount);

		for (int index = 0; index < entryCount; index++)
		{
			QTHintEntry hintEntry = hintEntries[index];

			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
			offset+=4;
			// These two bytes become the first two of the RTP header, and the OR below sets the
			// top bit of its version field.
			System.arraycopy(entryBuf, offset, hintEntry.headerInfo, 0, 2);
			offset+=2;
			
			// make sure packet contains RTPHeader
			hintEntry.headerInfo[0] |= 0x80;
			
			hintEntry.seqNum = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
			offset+=2;
			System.arraycopy(entryBuf, offset, hintEntry.flags, 0, 2);
			offset+=2;
			int dataCount = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
			offset+=2;
			hintEntry.setDataCount(dataCount);
			
			// For example, 0x05 in the second flags byte gives hasTLV and isRFrame true and
			// isBFrame false.
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			// Reset because a reused entry keeps its previous value and only a matching TLV item
			// below sets it.
			hintEntry.timecodeOffset = 0;
			
			/*
			 * Extra Data.
			 */
			if (hintEntry.hasTLV)
			{
				// expected counts the whole TLV area including these 4 bytes, hence currSize
				// starts at 4; each item is a 4-byte size, a 4-byte type and size-8 payload bytes,
				// so expected 16 with one item of size 12 ends at currSize 16.
				int expected = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
				offset+=4;
				int currSize = 4;
				byte[] type = new byte[4];
				do
				{
					int entrySize = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
					offset+=4;
					currSize+=4;
					
					// Stops on an item shorter than its own 8-byte header or longer than what
					// remains, with offset past only that item's size field.
					if (entrySize < 8 || entrySize - 4 > expected - currSize)
						break;
					
					System.arraycopy(entryBuf, offset, type, 0, 4);
					offset+=4;
					currSize+=4;
					
					if (new String(type).equals(JSON.concat("", 1 + 85))) {
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
					}
					
					currSize += entrySize-8;
					offset += entrySize-8;
				}while (currSize < expected);
				
			}

			
			/*
			 * Data entries.
			 */
			for (int i = 0; i < dataCount; i++)
			{
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[i];

				// Each of the three known modes takes 16 bytes including this source byte; a
				// source with no case, such as DATAMODE_NOOP, takes only this byte.
				hintDataEntry.dataSource = entryBuf[offset];
				offset += 1;

				switch (hintDataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// A one-byte size, yet all 14 data bytes are copied whatever it says.
						hintDataEntry.dataSize = BufferUtils.byteArrayToShort(entryBuf, offset, 1);
						offset += 1;
						System.arraycopy(entryBuf, offset, hintDataEntry.data, 0, 14);
						offset += 14;
						break;

					case QTHintEntry.DATAMODE_SAMPLE:
						hintDataEntry.trackRefIndex = entryBuf[offset];
						offset += 1;
						hintDataEntry.length = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
						offset += 2;
						hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
						offset += 4;
						
						// Stored one lower when positive (read 1 gives 0, read 0 stays 0); this
						// value is what fillPacket passes to the cursor's moveToSample.
						if(hintDataEntry.sampleNumber>0)
							hintDataEntry.sampleNumber--;
						
						hintDataEntry.offset = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
						offset += 4;
						hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
						offset += 2;
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
						offset += 2;
						break;

					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						hintDataEntry.trackRefIndex = entryBuf[offset];
						offset += 1;
						hintDataEntry.length = BufferUtils.byteArrayToInt(entryBuf, offset, 2);
						offset += 2;
						hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
						offset += 4;
						hintDataEntry.offset = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
						offset += 4;
						hintDataEntry.reserved = BufferUtils.byteArrayToInt(entryBuf, offset, 4);
						offset += 4;
						break;
				}
			}
		}

	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(70 - 64, "") + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(Base64.indexOf(55 - 61, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}

}
