/*
 * Holds one two-byte CEA-608 caption command and the field it came from, and derives the command
 * bytes without parity, the channel and the service number from it.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short command = 0;
	public short field = 0;
	
	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}
	
	
	public short getField()
	{
		return field;
	}
	
	public byte getHighByteNoParity()
	{
		return (byte) ((command & 0x7F00) >> 8);
	}
	
	public byte getLowByteNoParity()
	{
		return (byte) (command & 0x7F);
	}
	
	public short getCommandNoParity()
	{
		return (short) (command & 0x7F7F);
	}
	
	public short getCCChannel()
	{
		// Bit 3 of the high byte without parity picks the channel, so a high byte of 0x14 gives
		// channel 0 and 0x1C gives channel 1.
		short ccChannel = (short)((getHighByteNoParity() &  0x08) >> 3);
		
		return ccChannel;
	}
	
	public short getCCService()
	{
		short ccChannel = (short)((getHighByteNoParity() &  0x08) >> 3);
		
		// Field 1 moves the channel up by two, so channel 1 on field 1 gives service 3.
		if (field == 1)
			ccChannel += 2;
		
		return ccChannel;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(-55 - 28, ""), field + 1, command);
	}

}
