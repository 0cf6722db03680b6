package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int version = 0;
	public int type = 0;

	public long startTime = -1;

	/**
	 * Intervals announced by the peer in its start message; each is -1 until one is parsed.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;

	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	/**
	 * Time of the last send-side report; -1 means sendStop has not run yet.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;

	/**
	 * Values from the last received info message with direction 1; each is -1 until one arrives.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;
	
	/**
	 * Running totals of data messages written; protocol messages are left out, and sendTotalIndex
	 * numbers the reports.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;

	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;

	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;
	
	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;

	/**
	 * Cleared by the first sendStart, so the start message goes out at most once, even if writing
	 * it fails.
	 */
	public boolean sendStartMessage = true;

	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Decodes a header at offset and returns null when size is 0 or smaller than the length
	 * getHeaderSize gives for the first byte. For flags 0x28 the header is 10 bytes: flags, type,
	 * a 1-byte cid, a 2-byte size, a 4-byte absolute timecode and a 1-byte src.
	 */
	public WOWZHeader parseHeader(byte[] data, int offset, int size)
	{
		WOWZHeader header = null;

		int i = 0;
		if (i + 1 <= size)
		{
			byte flags = data[offset + i];

			int headerSize = getHeaderSize(flags);
			if (i + headerSize <= size)
			{
				header = new WOWZHeader();
				header.flags = flags;
				i += 1;
				header.type = data[offset + i];
				i += 1;

				if ((flags & 0x01) == 0x01)
				{
					header.cid = BufferUtils.byteArrayToInt(data, offset + i, 3);
					i += 3;
				}
				else
				{
					header.cid = data[offset + i] & 0xFF;
					i += 1;
				}

				if ((flags >> 1 & 0x01) == 0x01)
				{
					header.size = BufferUtils.byteArrayToInt(data, offset + i, 3);
					i += 3;
				}
				else
				{
					header.size = BufferUtils.byteArrayToInt(data, offset + i, 2);
					i += 2;
				}

				// Bits 2 and 3 select the timecode width: 0 is 1 byte relative, 1 is 3 bytes
				// relative, 2 is 4 bytes absolute and 3 is 8 bytes absolute.
				switch (flags >> 2 & 0x03)
				{
					case 0:
					default:
						header.isTimecodeAbs = false;
						header.timecode = ((long) (data[offset + i] & 0xFF));
						i += 1;
						break;
					case 1:
						header.isTimecodeAbs = false;
						header.timecode = BufferUtils.byteArrayToLong(data, offset + i, 3);
						i += 3;
						break;
					case 2:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(data, offset + i, 4);
						i += 4;
						break;
					case 3:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(data, offset + i, 8);
						i += 8;
						break;
				}

				if ((flags >> 4 & 0x01) == 0x01)
				{
					header.src = BufferUtils.byteArrayToInt(data, offset + i, 4);
					i += 4;
				}
				else
				{
					header.src = data[offset + i] & 0xFF;
					i += 1;
				}

				if ((flags >> 5 & 0x01) == 0x01)
					header.isProtocol = true;

			}
		}

		return header;
	}

	/**
	 * Counts the header bytes implied by flags, starting from 7 for the narrowest form. With bits
	 * 0, 1, 2, 3 and 4 all set it gives 7+2+1+7+3 = 20, which is why the writers allocate 20
	 * bytes.
	 */
	public int getHeaderSize(int flags)
	{
		int i = 7;
		if ((flags & 0x01) == 0x01)
			i += 2;
		if ((flags >> 1 & 0x01) == 0x01)
			i += 1;
		switch (flags >> 2 & 0x03)
		{
			case 0:
			default:
				break;

			case 1:
				i += 2;
				break;
			case 2:
				i += 3;
				break;
			case 3:
				i += 7;
				break;
		}
		if ((flags >> 4 & 0x01) == 0x01)
			i += 3;

		return i;
	}

	/**
	 * Counts a data message toward the send totals using header.size rather than size, then writes
	 * the header followed by the payload; header.flags must already match the values.
	 */
	public int writeData(OutputStream out, WOWZHeader header, byte[] data, int offset, int size) throws IOException
	{
		byte[] headerData = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}

		int headerSize = serializeHeader(header, headerData, 0);
		out.write(headerData, 0, headerSize);
		out.write(data, offset, size);
		return headerSize + size;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		byte[] headerData = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}

		int headerSize = serializeHeader(header, headerData, 0);
		out.write(headerData, 0, headerSize);
		return headerSize;
	}

	/**
	 * Treats the buffer as back-to-back records, each a 12-byte header plus its payload, and
	 * re-frames each one between sendStart and sendStop. A partial trailing record ends the loop
	 * without being written. The return value counts the bytes written to out, not the bytes
	 * consumed.
	 */
	public int wrapWrite(OutputStream out, byte[] data, int offset, int size) throws IOException
	{
		int writeSize = 0;

		int i = 0;
		while (i + 12 <= size)
		{
			WOWZHeader header = new WOWZHeader();
			header.cid = data[offset + i] & 0x3F;
			i += 1;

			// The 3-byte timecode is passed on as absolute, so updateFlags always picks the 4-byte
			// form.
			header.timecode = BufferUtils.byteArrayToLong(data, offset + i, 3);
			header.isTimecodeAbs = true;
			i += 3;

			header.size = BufferUtils.byteArrayToInt(data, offset + i, 3);
			i += 3;

			header.type = data[offset + i] & 0xFF;
			i += 1;

			header.src = BufferUtils.byteArrayToInt(data, offset + i, 4);
			i += 4;

			// For example, with size 100, a record at 0 that claims 90 payload bytes needs 12+90 =
			// 102 bytes and is not written.
			if (i + header.size > size)
				break;

			header.updateFlags();

			writeSize += sendStart(out);

			writeSize += writeData(out, header, data, offset + i, header.size);
			i += header.size;

			writeSize += sendStop(out);

			if (i >= size)
				break;
		}

		return writeSize;
	}

	/**
	 * Mirrors parseHeader: it writes the fields in the same order, at the widths chosen by
	 * header.flags, and returns the bytes written.
	 */
	private final int serializeHeader(WOWZHeader header, byte[] data, int offset)
	{
		int i = 0;
		data[offset + i] = (byte) (header.flags & 0xFF);
		i += 1;
		data[offset + i] = (byte) (header.type & 0xFF);
		i += 1;

		if ((header.flags & 0x01) == 0x01)
		{
			BufferUtils.intToByteArray(header.cid, data, offset + i, 3);
			i += 3;
		}
		else
		{
			data[offset + i] = (byte) (header.cid & 0xFF);
			i += 1;
		}

		if ((header.flags >> 1 & 0x01) == 0x01)
		{
			BufferUtils.intToByteArray(header.size, data, offset + i, 3);
			i += 3;
		}
		else
		{
			BufferUtils.intToByteArray(header.size, data, offset + i, 2);
			i += 2;
		}

		switch (header.flags >> 2 & 0x03)
		{
			case 0:
			default:
				data[offset + i] = (byte) (header.timecode & 0xFF);
				i += 1;
				break;
			case 1:
				BufferUtils.longToByteArray(header.timecode, data, offset + i, 3);
				i += 3;
				break;
			case 2:
				BufferUtils.longToByteArray(header.timecode, data, offset + i, 4);
				i += 4;
				break;
			case 3:
				BufferUtils.longToByteArray(header.timecode, data, offset + i, 8);
				i += 8;
				break;
		}

		if ((header.flags >> 4 & 0x01) == 0x01)
		{
			BufferUtils.intToByteArray(header.src, data, offset + i, 4);
			i += 4;
		}
		else
		{
			data[offset + i] = (byte) (header.src & 0xFF);
			i += 1;
		}

		return i;
	}

	/**
	 * Reads the 6-byte prefix to find msgId, then parses the whole message again with the matching
	 * class. Id 1 stores the peer's intervals and id 2 stores counters by direction; other ids and
	 * input that is too short are ignored. The returned response is a new instance that is not
	 * filled in here.
	 */
	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] data, int offset, int size)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		WOWZProtocolMsgBase msgBase = WOWZProtocolMsgBase.parse(data, offset, size);
		if (msgBase != null)
		{
			switch (msgBase.msgId)
			{
				case 1:
					WOWZProtocolMsgStart protocolMsgStart = WOWZProtocolMsgStart.parse(data, offset, size);
					if (protocolMsgStart != null)
					{
						otherSideSendMsgInterval = protocolMsgStart.sendMsgInterval;
						otherSideSendTimeInterval = protocolMsgStart.sendTimeInterval;
						otherSideRecvMsgInterval = protocolMsgStart.recvMsgInterval;
						otherSideRecvTimeInterval = protocolMsgStart.recvTimeInterval;
					}
					break;

				case 2:
					WOWZProtocolMsgInfo protocolMsgInfo = WOWZProtocolMsgInfo.parse(data, offset, size);
					if (protocolMsgInfo != null)
					{
						if (protocolMsgInfo.direction == 1)
						{
							sendLastProtocolIndex = protocolMsgInfo.index;
							sendLastProtocolTime = protocolMsgInfo.time;
							sendLastProtocolCount = protocolMsgInfo.count;
							sendLastProtocolBytes = protocolMsgInfo.bytes;
						}
						else if (protocolMsgInfo.direction == 2)
						{
							recvLastProtocolIndex = protocolMsgInfo.index;
							recvLastProtocolTime = protocolMsgInfo.time;
							recvLastProtocolCount = protocolMsgInfo.count;
							recvLastProtocolBytes = protocolMsgInfo.bytes;
						}						
					}
					break;
			}
		}

		return response;
	}

	/**
	 * Counts a received data message by header.size; these totals are reported later by sendStart.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int size)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		recvTotalCount++;
		recvTotalBytes += header.size;
		
		return response;
	}

	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int size)
	{
		WOWZProtocolMsgResponse response = parseProtocolMsg(data, offset, size);
		return response;
	}

	/**
	 * Writes any due protocol messages ahead of a data message and returns their byte count.
	 * Exceptions are logged rather than thrown, so a failed write does not reach the caller.
	 */
	public int sendStart(OutputStream out)
	{
		int writeSize = 0;

		long currTime = System.currentTimeMillis();

		if (sendStartMessage)
		{
			sendStartMessage = false;
			try
			{
				// Protocol messages use cid 0, an absolute timecode of 0 and src 0, so updateFlags
				// yields 0x28 and a 10-byte header ahead of the 22-byte body.
				WOWZProtocolMsgStart protocolMsgStart = new WOWZProtocolMsgStart();
				protocolMsgStart.sendMsgInterval = sendMsgInterval;
				protocolMsgStart.sendTimeInterval = sendTimeInterval;
				protocolMsgStart.recvMsgInterval = recvMsgInterval;
				protocolMsgStart.recvTimeInterval = recvTimeInterval;

				byte[] data = new byte[WOWZProtocolMsgStart.SIZE];
				protocolMsgStart.serialize(data, 0);
				WOWZHeader header = new WOWZHeader();
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				header.size = data.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
				header.updateFlags();
				writeSize += writeData(out, header, data, 0, data.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.indexOf(51 * 25, ""), e);
			}
		}

		try
		{
			// The first call only records the time. After that a report is due once
			// recvTimeInterval ms have passed, or, with the default of 250, once recvTotalCount
			// has risen from 750 to 1000 since the last report.
			if (recvLastSentTime >= 0)
			{
				if (currTime - recvLastSentTime >= recvTimeInterval || recvTotalCount - recvLastSentCount >= recvMsgInterval)
				{
					recvLastSentTime = currTime;
					recvLastSentCount = recvTotalCount;

					WOWZProtocolMsgInfo protocolMsgInfo = new WOWZProtocolMsgInfo();
					protocolMsgInfo.direction = 2;
					protocolMsgInfo.index = ++recvTotalIndex;
					protocolMsgInfo.time = currTime; 
					protocolMsgInfo.bytes = recvTotalBytes;
					protocolMsgInfo.count = recvTotalCount;

					byte[] data = new byte[WOWZProtocolMsgInfo.SIZE];
					protocolMsgInfo.serialize(data, 0);
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = data.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
					writeSize += writeData(out, header, data, 0, data.length);
				}
			}
			else
			{
				recvLastSentTime = currTime;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.concat("", 1303 / 229), e);
		}

		return writeSize;
	}

	/**
	 * Send-side counterpart of the receive report in sendStart, with direction 1. It runs after a
	 * data message, so sendTotalCount already includes that message.
	 */
	public int sendStop(OutputStream out)
	{
		int writeSize = 0;

		long currTime = System.currentTimeMillis();

		try
		{
			if (sendLastSentTime >= 0)
			{
				if (currTime - sendLastSentTime >= sendTimeInterval || sendTotalCount - sendLastSentCount >= sendMsgInterval)
				{
					sendLastSentTime = currTime;
					sendLastSentCount = sendTotalCount;

					WOWZProtocolMsgInfo protocolMsgInfo = new WOWZProtocolMsgInfo();
					protocolMsgInfo.direction = 1;
					protocolMsgInfo.index = ++sendTotalIndex;
					protocolMsgInfo.time = currTime;
					protocolMsgInfo.bytes = sendTotalBytes;
					protocolMsgInfo.count = sendTotalCount;

					byte[] data = new byte[WOWZProtocolMsgInfo.SIZE];
					protocolMsgInfo.serialize(data, 0);
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = data.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
					writeSize += writeData(out, header, data, 0, data.length);
				}
			}
			else
			{
				sendLastSentTime = currTime;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.concat("", 23 * 43), e);
		}

		return writeSize;
	}
}
