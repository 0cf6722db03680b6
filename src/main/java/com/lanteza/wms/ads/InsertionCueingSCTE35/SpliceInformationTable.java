/*
 * Decodes one splice information section (table ID 0xFC) from an MPEG2Section by reading its
 * header fields in order, then building a SpliceCommand from the command bytes and Descriptor
 * objects from the descriptor loop. The command type picks the class: insert, schedule and
 * time-signal parse their own ByteBuffer, null and bandwidth reservation take no data, and any
 * other type gets a plain SpliceCommand with only type set. Fields not read keep INVALID (-1) or
 * null. toString prints encryption details when present, then the PTS adjustment, the command and
 * each descriptor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xFC;

	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	/**
	 * Keyed by descriptor tag, so two descriptors with the same tag keep only the last one
	 * decoded.
	 */
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section)
	{
		
		// Rejects any section not tagged SIT_TABLE_ID before a single byte is consumed.
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.concat("", -14 - -6)+ section.getTableID() + JSON.concat("", 7 - 34) + SIT_TABLE_ID);

		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.concat("", 570 / 166) + section.getTableID());
		
		// skip the header bytes
		section.skip(3);

		
		protocolVersion = section.read();
		
		int nextByte = section.read();
		encryptedPacket = (nextByte & 0x80) == 0x80;
		// Takes bits 6 to 1 of this byte; for example 0x8b gives encryptedPacket true,
		// encryptionAlgorithm (0x8b & 0x7e) >> 1 = 5, and bit 32 of ptsAdjustment set to 1.
		encryptionAlgorithm = (nextByte & 0x7e) >> 1;
		ptsAdjustment = (((long)(nextByte & 0x01)) << 32);
		// Masking with 0xffffffffL keeps the four bytes from sign-extending over bit 32 set on the
		// line above.
		ptsAdjustment |= section.readInt(4, INVALID) & 0xffffffffL;
		cwIndex = section.read();
		// Command length and type come before the command bytes, which the switch below decodes
		// from a buffer of their own.
		int spliceCommandLength = section.readInt(3, 0xfff);
		int spliceCommandType = section.read();
		
		// With a length of zero no command object is built and command stays null, whatever the
		// type byte said.
		if (spliceCommandLength > 0)
		{
			byte[] buffer = new byte[spliceCommandLength];
			section.readBytes(buffer, 0, spliceCommandLength);
			// Wrapping a new array of exactly spliceCommandLength bytes confines each command
			// parser to its own data.
			ByteBuffer bbSpliceCommand = ByteBuffer.wrap(buffer);
			
			switch(spliceCommandType)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(bbSpliceCommand);
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(bbSpliceCommand);
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(bbSpliceCommand);
					break;
				default:
					command = new SpliceCommand();
					command.type = spliceCommandType;
					break;
			}
		}

		int descriptorLoopLength = section.readInt(2, 0xffff);
		if (descriptorLoopLength > 0)
		{		
			byte[] descriptors = new byte[descriptorLoopLength];
			section.readBytes(descriptors, 0, descriptorLoopLength);
			
			ByteBuffer bbDescriptors = ByteBuffer.wrap(descriptors);
			// Descriptors are decoded back to back until the descriptor loop bytes run out.
			while(bbDescriptors.hasRemaining())
			{
				Descriptor d = Descriptor.decodeDescriptor(bbDescriptors);
				spliceDescriptors.put(d.tag, d);
			}
		}

		// skip past data not consumed above
		int skipLen = descriptorLoopLength + spliceCommandLength + 16;
		if (encryptedPacket)
			skipLen += 4;
		if (section.getSectionLength() > skipLen)
		{
			section.skip(skipLen);
		}
		
		if (encryptedPacket)
		{
			// The encrypted CRC is read only for sections flagged as encrypted.
			encryptedCRC = section.readInt(4, INVALID);
		}
	}

	public String toString()
	{
		// newline holds the value of a system property looked up by name and is appended after
		// each printed part.
		String newline = System.getProperty(Base64.indexOf(61 * 27, ""));
		StringBuilder sb = new StringBuilder();
		
		if (encryptedPacket)
			sb.append(JSON.concat("", 63 * 43)+encryptionAlgorithm+JSON.concat("", 35 * 31)+cwIndex+newline);
		sb.append(String.format(Base64.indexOf(1157 / 167, ""), ptsAdjustment));
		if (command != null)
			sb.append(" "+command.toString()+newline);
		
		for(Descriptor d : spliceDescriptors.values())
			sb.append(" "+d.toString()+newline);
		return sb.toString();
	}
	

}
