package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of one H.264 frame (length prefixed NAL units). Messages can be read out of the
 * frame's SEI NAL units, changed, and written back as new SEI NAL units.
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		this.messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return this.messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		return this.messages.remove(index);
	}

	public int getMessageCount()
	{
		return this.messages.size();
	}

	public boolean isEmpty()
	{
		return this.messages.isEmpty();
	}

	public boolean isModified()
	{
		return this.modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Messages of a video packet (FLV video tag: 5 byte header then NAL units).
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	/**
	 * Messages of all SEI NAL units of a frame; empty when it has none, null when the NAL unit lengths do
	 * not fit the frame.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		H264SEIMessages seiMessages = new H264SEIMessages();
		int seiUnitID = 0;
		int pos = offset;
		int end = offset + length;
		while (pos < end)
		{
			if (pos + nalUnitLen > end)
				return null;
			int nalLength = readUInt(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLength < 0 || pos + nalLength > end)
				return null;
			if (nalLength > 0 && (buffer[pos] & 0x1F) == H264Utils.NAL_TYPE_SEI)
				extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID++, buffer, pos, nalLength);
			pos += nalLength;
		}
		return seiMessages;
	}

	/**
	 * Adds the sei_message()s of one SEI NAL unit (starting at its NAL header byte) to seiMessages.
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int length)
	{
		if (length < 2)
			return;
		byte[] rbsp = H264Utils.nalUnescape(buffer, offset + 1, length - 1);
		int pos = 0;
		// more_rbsp_data: stop before the rbsp_trailing_bits byte
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xFF) == 0x80))
		{
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;

			if (pos + payloadSize > rbsp.length)
				break;

			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
			pos += payloadSize;
		}
	}

	/**
	 * Replaces the SEI NAL units of a video packet (FLV video tag) by ones holding these messages.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return;
		byte[] data = packet.getData();
		List<byte[]> segments = buildFrame(data, 5, packet.getSize() - 5, nalUnitLen);
		if (segments == null)
			return;

		ByteArrayOutputStream out = new ByteArrayOutputStream(packet.getSize() + 64);
		out.write(data, 0, 5);
		for (byte[] segment : segments)
			out.write(segment, 0, segment.length);
		packet.setDataBuffer(out.toByteArray());
		this.modified = false;
	}

	/**
	 * The frame's NAL units (length prefixed) with its SEI NAL units replaced by ones holding these
	 * messages, placed before the first slice. Null when the frame does not parse.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		List<byte[]> segments = buildFrame(buffer, offset, length, nalUnitLen);
		if (segments == null)
			return null;
		PacketFragmentList fragments = new PacketFragmentList();
		for (byte[] segment : segments)
			fragments.addPacketFragment(new PacketFragment(segment, 0, segment.length));
		return fragments;
	}

	private List<byte[]> buildFrame(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		List<byte[]> seiUnits = buildSEIUnits(nalUnitLen);
		List<byte[]> segments = new ArrayList<byte[]>();
		boolean inserted = false;
		int pos = offset;
		int end = offset + length;
		while (pos < end)
		{
			if (pos + nalUnitLen > end)
				return null;
			int nalLength = readUInt(buffer, pos, nalUnitLen);
			if (nalLength < 0 || pos + nalUnitLen + nalLength > end)
				return null;
			int nalType = nalLength > 0 ? (buffer[pos + nalUnitLen] & 0x1F) : 0;
			if (!inserted && nalType >= H264Utils.NAL_TYPE_SLICE && nalType <= H264Utils.NAL_TYPE_SLICE_IDR)
			{
				segments.addAll(seiUnits);
				inserted = true;
			}
			if (nalType != H264Utils.NAL_TYPE_SEI)
			{
				byte[] unit = new byte[nalUnitLen + nalLength];
				System.arraycopy(buffer, pos, unit, 0, unit.length);
				segments.add(unit);
			}
			pos += nalUnitLen + nalLength;
		}
		if (!inserted)
			segments.addAll(seiUnits);
		return segments;
	}

	// one length prefixed SEI NAL unit per source unit id, in order of first appearance
	private List<byte[]> buildSEIUnits(int nalUnitLen)
	{
		List<Integer> unitIDs = new ArrayList<Integer>();
		for (H264SEIMessage message : this.messages)
		{
			if (!unitIDs.contains(message.getSEIUnitID()))
				unitIDs.add(message.getSEIUnitID());
		}

		List<byte[]> units = new ArrayList<byte[]>();
		for (Integer unitID : unitIDs)
		{
			ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
			for (H264SEIMessage message : this.messages)
			{
				if (message.getSEIUnitID() != unitID.intValue())
					continue;
				writeSEIValue(rbsp, message.getPayloadType());
				writeSEIValue(rbsp, message.getPayloadLen());
				rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
			}
			rbsp.write(0x80);	// rbsp_trailing_bits

			byte[] rbspBytes = rbsp.toByteArray();
			byte[] body = H264Utils.nalEscape(rbspBytes, 0, rbspBytes.length);
			byte[] unit = new byte[nalUnitLen + 1 + body.length];
			writeUInt(1 + body.length, unit, 0, nalUnitLen);
			unit[nalUnitLen] = (byte)H264Utils.NAL_TYPE_SEI;
			System.arraycopy(body, 0, unit, nalUnitLen + 1, body.length);
			units.add(unit);
		}
		return units;
	}

	private static void writeSEIValue(ByteArrayOutputStream out, int value)
	{
		while (value >= 255)
		{
			out.write(0xFF);
			value -= 255;
		}
		out.write(value);
	}

	private static int readUInt(byte[] data, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return (int)value;
	}

	private static void writeUInt(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}
}
