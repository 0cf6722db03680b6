package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded CEA-608 preamble address code (PAC): the row (1-15) and column where the following
 * characters go, with the color, underline and italics they start with.
 */
public class PreambleAddressCode
{
	// colors of the PAC attribute values 0-6 (white, green, blue, cyan, red, yellow, magenta), ARGB
	private static final int[] COLORS = { 0xFFFFFFFF, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF };

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	/**
	 * Holds the int ARGB value widened to long, so white is -1 here, not 0xFFFFFFFFL.
	 */
	public long color = 0xFFFFFFFF;
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * Decodes a PAC, or returns null if the command is not one. Parity bits are ignored.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command cmd)
	{
		int hb = cmd.getHighByteNoParity() & 0x7F;
		int lb = cmd.getLowByteNoParity() & 0x7F;

		// PAC first bytes are 0x10-0x1F and second bytes 0x40-0x7F; anything else is not a PAC.
		if (hb < 0x10 || hb > 0x1F || lb < 0x40)
			return null;

		boolean secondRow = lb >= 0x60;
		int row;
		// Masking with 0x17 drops the data channel 2 bit 0x08, so both channels share one row
		// table.
		switch (hb & 0x17)
		{
			case 0x11:
				row = secondRow ? 2 : 1;
				break;
			case 0x12:
				row = secondRow ? 4 : 3;
				break;
			case 0x15:
				row = secondRow ? 6 : 5;
				break;
			case 0x16:
				row = secondRow ? 8 : 7;
				break;
			case 0x17:
				row = secondRow ? 10 : 9;
				break;
			case 0x10:
				// Row 11 uses only second bytes 0x40-0x5F, so 0x10 followed by 0x60-0x7F is not a
				// PAC.
				if (secondRow)
					return null;
				row = 11;
				break;
			case 0x13:
				row = secondRow ? 13 : 12;
				break;
			case 0x14:
				row = secondRow ? 15 : 14;
				break;
			default:
				return null;
		}

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((hb & 0x08) >> 3);
		pac.row = row;

		// Bit 0 is underline, bits 1-3 hold the color or indent value, and bit 4 selects indent.
		// Example: 0x54 gives indent 2, which is column 8 in white.
		int attribute = lb & 0x1F;
		pac.underline = (attribute & 0x01) != 0;
		int value = (attribute & 0x0E) >> 1;
		if ((attribute & 0x10) != 0)
		{
			// indent: white, column 0, 4, ... 28
			pac.column = value * 4;
		}
		else if (value == 7)
		{
			pac.italics = true;
		}
		else
		{
			pac.color = COLORS[value];
		}

		return pac;
	}
}
