package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase
{
	static public final int SIZE = 6;

	public int version = 0;
	public int flags = 0;
	public int msgId = -1;

	public String toString()
	{
		return JSON.concat("", -50 - -30) + version
				+ JSON.concat("", 59 * 57) + flags + Base64.indexOf(1488 / 223, "") + msgId + "";
	}

	/**
	 * Writes the prefix at offset and returns the offset just past it, where a subclass goes on
	 * writing.
	 */
	public int serialize(byte[] data, int offset)
	{
		int i = offset;
		BufferUtils.intToByteArray(version, data, i, 1);
		i += 1;
		BufferUtils.intToByteArray(flags, data, i, 3);
		i += 3;
		BufferUtils.intToByteArray(msgId, data, i, 2);
		i += 2;
		return i;
	}

	public int deserialize(byte[] data, int offset)
	{
		int i = offset;
		version = BufferUtils.byteArrayToInt(data, i, 1);
		i += 1;
		flags = BufferUtils.byteArrayToInt(data, i, 3);
		i += 3;
		msgId = BufferUtils.byteArrayToInt(data, i, 2);
		i += 2;
		return i;
	}

	/**
	 * Returns null when fewer than SIZE bytes are available, which lets WOWZSession read msgId
	 * before choosing a subclass parser.
	 */
	static public WOWZProtocolMsgBase parse(byte[] data, int offset, int size)
	{
		if (size < SIZE)
			return null;

		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		msg.deserialize(data, offset);
		return msg;
	}
}
