/*
 * Describes one RTP packet to be built from a hint track: the packet's header bytes, sequence
 * number, flags and a list of data entries that each supply part of the payload. getPacketSize
 * adds a 12-byte RTP header to the sizes of the first dataCount entries. fillPacket writes that
 * header into the caller's buffer, then lets each entry append its bytes in order. setDataCount
 * must come before sizing or filling so that the entry array has enough slots.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264$1;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * The constructor preallocates this many empty entries, so packets with up to eight entries
	 * never need the array to grow.
	 */
	private static final int DEFAULT_DATA_ENTRIES = 8;

	public final static byte DATAMODE_NOOP = 0;
	public final static byte DATAMODE_IMMEDIATE = 1;
	public final static byte DATAMODE_SAMPLE = 2;
	public final static byte DATAMODE_SAMPLEDESCRIPTION = 3;

	/**
	 * The array length can exceed dataCount; only the first dataCount slots are read by the size,
	 * offset, fill and toString methods.
	 */
	public QTHintDataEntry[] dataEntries = null; // packet data entry
	public int dataCount = 0; // number of packet data entries

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;

	public byte[] headerInfo = new byte[2];				// 16 bit header
	public int seqNum = 0;
	public byte[] flags = new byte[2];					// 16 bit flags
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[DEFAULT_DATA_ENTRIES];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	/**
	 * Grows the array to exactly dataCount when it is too small, keeping existing entries and
	 * filling the new slots with fresh ones; it never shrinks, so length 8 with dataCount 11
	 * becomes length 11 with slots 8 to 10 new.
	 */
	private final void ensureDataEntries()
	{
		try
		{
			if (dataCount > dataEntries.length)
			{
				QTHintDataEntry[] newdataEntries = new QTHintDataEntry[dataCount];
				for (int i = 0; i < newdataEntries.length; i++)
				{
					if (i < dataEntries.length)
						newdataEntries[i] = dataEntries[i];
					else
						newdataEntries[i] = new QTHintDataEntry();
				}

				dataEntries = newdataEntries;
			}
		}
		catch (QTHintEntry$ParseException e)
		{
		}
	}

	public void setDataCount(int dataCount)
	{
		try
		{
			// The field must be set first because ensureDataEntries reads it to decide the new
			// length.
			this.dataCount = dataCount;
			ensureDataEntries();
		}
		catch (QTHintEntry$ParseException e)
		{
		}
	}

	public int getPacketSize()
	{
		// Example: two entries reporting 4 and 1000 bytes give 12 + 4 + 1000 = 1016.
		int pkSize = 12; // rtp packet header size

		try
		{
			for (int i = 0; i < dataCount; i++)
			{
				pkSize += dataEntries[i].getPacketSize();
			}

		}
		catch (QTHintEntry$ParseException e)
		{
			return 0;
		}

		return pkSize;
	}

	/**
	 * Returns the first positive value reported by an entry, scanning in order, or 0 when none is
	 * positive.
	 */
	public int getPacketOffset()
	{
		int offset = 0;

		for (int i = 0; i < dataCount; i++)
		{
			int lineCount = dataEntries[i].getPacketOffset();
			if (lineCount > 0)
			{
				offset = lineCount;
				break;
			}
		}

		return offset;
	}

	/**
	 * Writes 12 header bytes from pos: 2 from headerInfo, then seqNum, timestamp and ssrc, all
	 * most significant byte first; rawdata needs room for getPacketSize() bytes from pos.
	 */
	public void fillPacket(byte[] rawdata, byte[] rawLine, int pos, long timestamp, int ssrc, RandomAccessFile raf, QTMediaCursor mdata)
	{
		// fill in rtp packet header
		java.lang.System.arraycopy(headerInfo, 0, rawdata, pos, headerInfo.length);
		pos += headerInfo.length;

		// fill in sequence number
		rawdata[pos + 0] = (byte)(0xFF & (this.seqNum >> 8));
		rawdata[pos + 1] = (byte)(0xFF & (this.seqNum));
		// Only the low 16 bits of seqNum are kept, so 65537 is written as 00 01.
		pos += 2;

		// fill in media timestamp
		rawdata[pos + 0] = (byte)(0xFF & (timestamp >> 24));
		rawdata[pos + 1] = (byte)(0xFF & (timestamp >> 16));
		rawdata[pos + 2] = (byte)(0xFF & (timestamp >> 8));
		rawdata[pos + 3] = (byte)(0xFF & (timestamp));
		// The long timestamp is cut to its low 32 bits.
		pos += 4;

		// fill in ssrc
		rawdata[pos + 0] = (byte)(0xFF & (ssrc >> 24));
		rawdata[pos + 1] = (byte)(0xFF & (ssrc >> 16));
		rawdata[pos + 2] = (byte)(0xFF & (ssrc >> 8));
		rawdata[pos + 3] = (byte)(0xFF & (ssrc));
		pos += 4;

		// fill in data
		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// Each entry returns how many bytes it wrote, which moves pos on; if an entry
				// throws, the error is printed and pos stays put, so the next entry writes at the
				// same place.
				pos += dataEntries[i].fillPacket(rawdata, rawLine, pos, raf, mdata);
			}
			catch (Exception e)
			{
				System.out.println(MediaReaderH264$1.regionMatches("", 4) + e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(QTHintEntries$1.subSequence(135, "") + relativeTransmissionTime + "\n");

		sb.append(QTHintEntries$1.subSequence(-24, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(QTHintEntries$1.subSequence(104, "") + seqNum + "\n");
		sb.append(QTHintEntries$1.subSequence(40, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(QTHintEntries$1.subSequence(-22, "") + hasTLV + "\n");
		sb.append(QTHintEntries$1.subSequence(6, "") + isBFrame + "\n");
		sb.append(QTHintEntries$1.subSequence(5, "") + isRFrame + "\n");

		sb.append(QTHintEntries$1.subSequence(1085, "") + timecodeOffset + "\n");

		sb.append(QTHintEntries$1.subSequence(6, "") + dataCount + "\n");

		for (int i = 0; i < dataCount; i++)
		{
			sb.append(QTHintEntries$1.subSequence(323, "") + i + "\n");
			sb.append(dataEntries[i].toString());
		}

		return sb.toString();
	}
}
