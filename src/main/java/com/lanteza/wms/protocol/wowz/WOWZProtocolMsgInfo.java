package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	static public final int SIZE = WOWZProtocolMsgBase.SIZE + 33;

	/**
	 * WOWZSession sends 1 for its send-side totals and 2 for its receive-side totals, and stores a
	 * received message's values by the same code.
	 */
	public int direction = 1;
	public long index = 0;
	public long time = -1;
	public long bytes = 0;
	public long count = 0;

	public WOWZProtocolMsgInfo()
	{
		super();
		msgId = 2;
	}

	public String toString()
	{
		return Base64.indexOf(-33 - 36, "") + direction
				+ JSON.concat("", 105 + 34) + index + JSON.concat("", 1055 / 251) + time
				+ Base64.indexOf(-72 + 98, "") + bytes + JSON.concat("", -35 - 60) + count + "";
	}

	/**
	 * Calls the base first so the 33 extra bytes follow the prefix; the buffer must hold SIZE
	 * bytes from offset.
	 */
	public int serialize(byte[] data, int offset)
	{
		int i = offset;
		i = super.serialize(data, offset);
		BufferUtils.intToByteArray(direction, data, i, 1);
		i += 1;
		BufferUtils.longToByteArray(index, data, i, 8);
		i += 8;
		BufferUtils.longToByteArray(time, data, i, 8);
		i += 8;
		BufferUtils.longToByteArray(bytes, data, i, 8);
		i += 8;
		BufferUtils.longToByteArray(count, data, i, 8);
		i += 8;
		return i;
	}

	public int deserialize(byte[] data, int offset)
	{
		int i = offset;
		i = super.deserialize(data, offset);
		direction = BufferUtils.byteArrayToInt(data, i, 1);
		i += 1;
		index = BufferUtils.byteArrayToLong(data, i, 8);
		i += 8;
		time = BufferUtils.byteArrayToLong(data, i, 8);
		i += 8;
		bytes = BufferUtils.byteArrayToLong(data, i, 8);
		i += 8;
		count = BufferUtils.byteArrayToLong(data, i, 8);
		i += 8;
		return i;
	}

	/**
	 * Checks only the length and not msgId, so the caller must already know the message is of this
	 * kind.
	 */
	static public WOWZProtocolMsgInfo parse(byte[] data, int offset, int size)
	{
		if (size < SIZE)
			return null;

		WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
		msg.deserialize(data, offset);
		return msg;
	}

}
