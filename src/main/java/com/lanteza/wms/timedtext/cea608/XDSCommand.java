/*
 * Holds one XDS command code together with the payload bytes collected for it through add.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	ArrayList<Byte> bytes;
	private short command = 0;

	public XDSCommand(short command)
	{
		bytes = new ArrayList<Byte>();
		this.command = command;
	}

	public void add(byte b)
	{
		bytes.add(b);
	}

	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}

	/**
	 * Casts each byte to one char; negative bytes sign-extend, so values above 0x7F become chars
	 * from 0xFF80 upward.
	 */
	public String getBytesAsString()
	{
		String res = "";
		for (byte b : bytes)
			res = res + (char) b;
		return res;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(304 / 77, ""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand()
	{
		return command;
	}
}
