/*
 * Holds one hint packet record and builds the packet from it. After QTHintEntries fills the header
 * fields and data entries, getPacketSize gives the buffer length needed. fillPacket writes a
 * 12-byte RTP header followed by each data entry's bytes.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{

	public static final byte DATAMODE_NOOP = 0x00;
	public static final byte DATAMODE_IMMEDIATE = 0x01;
	public static final byte DATAMODE_SAMPLE = 0x02;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x03;

	/**
	 * Pool of reusable data entries, of which only the first dataCount are live.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;

	// Packet entry.
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];

	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Same rule as the record pool: grows to exactly dataCount, keeps existing objects, never
	 * shrinks.
	 */
	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newDataEntries.length; i++)
			{
				if (i < dataEntries.length)
					newDataEntries[i] = dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newDataEntries;
		}
	}

	public void setDataCount(int elen)
	{
		dataCount = elen;
		growDataEntries();
	}
	
	public int getPacketSize()
	{
		// Header is 2 info, 2 sequence, 4 timestamp and 4 SSRC bytes; one 5-byte inline entry plus
		// a 1000-byte sample reference gives 1017.
		int psize = 12; //headers size
	
		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry hde = dataEntries[i];
			psize += hde.getPacketSize();
		}
		
		return psize;
	}
	
	/**
	 * Returns the first positive data entry offset, passing over inline entries, which report
	 * zero; 0 if none is positive.
	 */
	public int getPacketOffset()
	{
		int poffset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry hde = dataEntries[i];
			int packetOffset = hde.getPacketOffset();
			if(packetOffset>0)
			{
				poffset = packetOffset;
				break;
			}
		}
		
		return poffset;
	}


	/**
	 * packet must hold packetOffset + getPacketSize() bytes; every field is written big-endian.
	 */
	public void fillPacket(byte[] packet, byte[] data, int packetOffset, long timestamp, int synchSSRC, RandomAccessFile fin, QTMediaCursor cursor)
	{
		int offset = packetOffset;
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset += headerInfo.length;
		
		packet[offset + 0] = (byte) ((seqNum >> 8) & 0xFF);
		packet[offset + 1] = (byte) (seqNum & 0xFF);
		offset += 2;

		// Only the low 32 bits of the long timestamp are written.
		packet[offset + 0] = (byte) ((timestamp >> 24) & 0xFF);
		packet[offset + 1] = (byte) ((timestamp >> 16) & 0xFF);
		packet[offset + 2] = (byte) ((timestamp >> 8) & 0xFF);
		packet[offset + 3] = (byte) ((timestamp) & 0xFF);
		offset += 4;
		
		packet[offset + 0] = (byte) ((synchSSRC >> 24) & 0xFF);
		packet[offset + 1] = (byte) ((synchSSRC >> 16) & 0xFF);
		packet[offset + 2] = (byte) ((synchSSRC >> 8) & 0xFF);
		packet[offset + 3] = (byte) (synchSSRC & 0xFF);
		offset += 4;
		
		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// An entry that throws here is printed and adds nothing to offset, so the next
				// entry starts where it would have.
				offset += dataEntries[i].fillPacket(packet, data, offset, fin, cursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.indexOf(25 + 107, "") + e.toString());
			}
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(5 * 49, "") + relativeTransmissionTime + "\n");
		sb.append(Base64.indexOf(99 + 18, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(JSON.concat("", 31 + 107) + seqNum + "\n");
		sb.append(JSON.concat("", -27 - -11) + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(JSON.concat("", 10 + 86) + hasTLV + "\n");
		sb.append(JSON.concat("", 408 / 60) + isBFrame + "\n");
		sb.append(JSON.concat("", 43 * 23) + isRFrame + "\n");
		sb.append(JSON.concat("", -35 - 7) + timecodeOffset + "\n");
		sb.append(Base64.indexOf(288 / 71, "") + dataCount + "\n");
		for (int i = 0; i < dataCount; i++)
		{
			sb.append(Base64.indexOf(921 / 159, "") + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
}
