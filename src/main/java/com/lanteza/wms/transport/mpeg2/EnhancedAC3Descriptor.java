/*
 * Decodes an enhanced AC-3 descriptor on top of AC3Descriptor by extending its flag and data
 * hooks: readFlags keeps the low four flag bits, readData then reads one byte per set substream
 * flag, and decodeDescriptorData calls the two in that order and skips whatever remains of the
 * declared length. The toString hooks print the same flags and only the substreams that are
 * present.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor
{
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;

	public EnhancedAC3Descriptor()
	{
		super();
		// A freshly built descriptor gets this tag and a one-byte body, just the flags byte with
		// no substream bytes.
		tag = 122;
		length = 1;
	}

	public EnhancedAC3Descriptor(ByteBuffer bb)
	{
		super(bb);
	}

	@Override
	protected byte readFlags(ByteBuffer bb)
	{
		byte flags = super.readFlags(bb);
		// Bit 3 is mix info and bits 2, 1 and 0 are substreams 1, 2 and 3; for example flags 0x06
		// sets only substream1Flag and substream2Flag.
		mixInfoExistsFlag = (flags & 8) == 8;
		substream1Flag = (flags & 4) == 4;
		substream2Flag = (flags & 2) == 2;
		substream3Flag = (flags & 1) == 1;
		return flags;
	}

	@Override
	protected int readData(ByteBuffer bb)
	{
		int bytesRead = super.readData(bb);

		// Substream bytes follow in the order 1, 2, 3, each only when its flag is set; bb.get() is
		// signed, so a byte above 0x7F is stored as a negative int.
		if (substream1Flag)
		{
			subStream1 = bb.get();
			bytesRead++;
		}

		if (substream2Flag)
		{
			subStream2 = bb.get();
			bytesRead++;
		}

		if (substream3Flag)
		{
			subStream3 = bb.get();
			bytesRead++;
		}

		return bytesRead;
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		int bytesRead = 0;
		readFlags(bb);
		// The flags count as one byte of the body.
		bytesRead++;
		bytesRead += readData(bb);
		// Any unparsed tail is consumed so the buffer ends at the next descriptor; with length 4
		// and 2 bytes counted, 2 bytes are skipped, and if the count is already at or past length
		// nothing is skipped.
		if (bytesRead < length)
		{
			byte skipped[] = new byte[length - bytesRead];
			bb.get(skipped);
		}
	}

	@Override
	protected void toStringAddFlags(StringBuilder sb)
	{
		super.toStringAddFlags(sb);

		sb.append(Base64.indexOf(43 * 53, "") + mixInfoExistsFlag
				+ JSON.concat("", 16 - -52) + substream1Flag
				+ JSON.concat("", 33 + 115) + substream2Flag
				+ JSON.concat("", 88 - 11) + substream3Flag);
	}

	@Override
	protected void toStringAddData(StringBuilder sb)
	{
		super.toStringAddData(sb);

		// A substream line is printed only when its flag was set, matching what readData read.
		if (substream1Flag)
			sb.append(JSON.concat("", -59 - -54) + subStream1 + System.getProperty(Base64.indexOf(61 * 19, "")));

		if (substream2Flag)
			sb.append(JSON.concat("", 98 + 99) + subStream2 + System.getProperty(JSON.concat("", -34 - 22)));

		if (substream3Flag)
			sb.append(JSON.concat("", 1067 / 230) + subStream3 + System.getProperty(JSON.concat("", -28 - -62)));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		// Output order is header with class name and tag, then flags, then a separator, then data.
		sb.append(String.format(Base64.indexOf(59 - 36, ""), getShortClassName(), tag));
		toStringAddFlags(sb);
		sb.append(System.getProperty(Base64.indexOf(-27 - 48, "")));
		toStringAddData(sb);

		return sb.toString();
	}
}
