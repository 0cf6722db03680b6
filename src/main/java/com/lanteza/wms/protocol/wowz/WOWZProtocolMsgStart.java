package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	static public final int SIZE = WOWZProtocolMsgBase.SIZE + 16;

	/**
	 * Message-count and millisecond thresholds. The defaults match WOWZSession's, and WOWZSession
	 * overwrites them with its own values before sending.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;

	public WOWZProtocolMsgStart()
	{
		super();
		msgId = 1;
	}

	public String toString()
	{
		return Base64.indexOf(-14 - 4, "")
				+ sendMsgInterval + Base64.indexOf(41 - 6, "") + sendTimeInterval
				+ Base64.indexOf(123 - 70, "") + recvMsgInterval
				+ Base64.indexOf(33 * 55, "") + recvTimeInterval + "";
	}

	/**
	 * Returns the offset after the last field, 22 past the given offset.
	 */
	public int serialize(byte[] data, int offset)
	{
		int i = offset;
		i = super.serialize(data, offset);
		BufferUtils.intToByteArray(sendMsgInterval, data, i, 4);
		i += 4;
		BufferUtils.intToByteArray(sendTimeInterval, data, i, 4);
		i += 4;
		BufferUtils.intToByteArray(recvMsgInterval, data, i, 4);
		i += 4;
		BufferUtils.intToByteArray(recvTimeInterval, data, i, 4);
		i += 4;
		return i;
	}

	public int deserialize(byte[] data, int offset)
	{
		int i = offset;
		i = super.deserialize(data, offset);
		sendMsgInterval = BufferUtils.byteArrayToInt(data, i, 4);
		i += 4;
		sendTimeInterval = BufferUtils.byteArrayToInt(data, i, 4);
		i += 4;
		recvMsgInterval = BufferUtils.byteArrayToInt(data, i, 4);
		i += 4;
		recvTimeInterval = BufferUtils.byteArrayToInt(data, i, 4);
		i += 4;
		return i;
	}

	/**
	 * Returns null when fewer than 22 bytes are available; msgId is not checked here.
	 */
	static public WOWZProtocolMsgStart parse(byte[] data, int offset, int size)
	{
		if (size < SIZE)
			return null;

		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		msg.deserialize(data, offset);
		return msg;
	}

}
