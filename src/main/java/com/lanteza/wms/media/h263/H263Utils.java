package com.lanteza.wms.media.h263;

/**
 * H.263 picture header parsing (ITU-T H.263 5.1).
 */
public class H263Utils
{
	/**
	 * Decodes the picture header at offset: picture start code and PTYPE (with the
	 * PLUSPTYPE picture type code when the source format is 7). Returns null without a picture start code.
	 */
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int length)
	{
		if (buffer == null || length < 5 || offset < 0 || offset + length > buffer.length)
			return null;

		// PSC: 0000 0000 0000 0000 1000 00
		if (getBits(buffer, offset, length, 0, 22) != 0x20)
			return null;

		// temporal reference: bits 22-29, PTYPE from bit 30; source format: bits 35-37
		H263Frame frame = new H263Frame();
		int sourceFormat = getBits(buffer, offset, length, 35, 3);
		if (sourceFormat != 7)
		{
			// picture coding type: 0 intra, 1 inter
			frame.frameType = getBits(buffer, offset, length, 38, 1) == 0 ? 1 : 2;
		}
		else
		{
			// PLUSPTYPE: UFEP, OPPTYPE when UFEP is 1, then MPPTYPE starting with the picture type code
			int ufep = getBits(buffer, offset, length, 38, 3);
			int pos = 41 + (ufep == 1 ? 18 : 0);
			int pictureTypeCode = getBits(buffer, offset, length, pos, 3);
			switch (pictureTypeCode)
			{
				case 0:		// I
				case 4:		// EI
					frame.frameType = 1;
					break;
				case 3:		// B
					frame.frameType = 3;
					break;
				default:	// P, improved PB, EP
					frame.frameType = 2;
					break;
			}
		}
		return frame;
	}

	// numBits (up to 31) bits starting at bitPos; bits past the end read as 0
	private static int getBits(byte[] buffer, int offset, int length, int bitPos, int numBits)
	{
		int value = 0;
		for (int i = 0; i < numBits; i++)
		{
			int pos = bitPos + i;
			int byteIdx = pos >> 3;
			int bit = byteIdx < length ? (buffer[offset + byteIdx] >> (7 - (pos & 7))) & 0x01 : 0;
			value = (value << 1) | bit;
		}
		return value;
	}
}
