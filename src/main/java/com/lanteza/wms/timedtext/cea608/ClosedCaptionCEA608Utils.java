package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.HashMap;

/**
 * CEA-608 constants and character handling: control codes of both data channels (index 0 = data
 * channel 1, index 1 = data channel 2, parity bits clear), preamble address codes for column 0,
 * the ATSC A/53 SEI header of caption data, odd parity and the 608 character sets.
 */
public class ClosedCaptionCEA608Utils
{
	/**
	 * Payload start of an H.264 SEI user_data_registered_itu_t_t35 message carrying ATSC A/53
	 * caption data: country code (USA), provider code (ATSC), user identifier "GA94".
	 */
	public static final byte[] SEI_STARTCODE = { (byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34 };

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = { 0x1420, 0x1C20 };
	/**
	 * Each pair differs only in bit 0x0800: the first byte is 0x14 on data channel 1 and 0x1C on
	 * data channel 2.
	 */
	public static final short[] CONTROLCODES_EDM = { 0x142C, 0x1C2C };
	public static final short[] CONTROLCODES_ENM = { 0x142E, 0x1C2E };
	public static final short[] CONTROLCODES_EOC = { 0x142F, 0x1C2F };

	// background attribute codes: white, green, blue, cyan, red, yellow, magenta, black; opaque or semi-transparent
	public static final short[] CONTROLCODES_BWO = { 0x1020, 0x1820 };
	public static final short[] CONTROLCODES_BWS = { 0x1021, 0x1821 };
	public static final short[] CONTROLCODES_BGO = { 0x1022, 0x1822 };
	public static final short[] CONTROLCODES_BGS = { 0x1023, 0x1823 };
	public static final short[] CONTROLCODES_BBO = { 0x1024, 0x1824 };
	public static final short[] CONTROLCODES_BBS = { 0x1025, 0x1825 };
	public static final short[] CONTROLCODES_BCO = { 0x1026, 0x1826 };
	public static final short[] CONTROLCODES_BCS = { 0x1027, 0x1827 };
	public static final short[] CONTROLCODES_BRO = { 0x1028, 0x1828 };
	public static final short[] CONTROLCODES_BRS = { 0x1029, 0x1829 };
	public static final short[] CONTROLCODES_BYO = { 0x102A, 0x182A };
	public static final short[] CONTROLCODES_BYS = { 0x102B, 0x182B };
	public static final short[] CONTROLCODES_BMO = { 0x102C, 0x182C };
	public static final short[] CONTROLCODES_BMS = { 0x102D, 0x182D };
	public static final short[] CONTROLCODES_BAO = { 0x102E, 0x182E };
	public static final short[] CONTROLCODES_BAS = { 0x102F, 0x182F };
	// background transparent, foreground black, foreground black underline
	public static final short[] CONTROLCODES_BT = { 0x172D, 0x1F2D };
	public static final short[] CONTROLCODES_FA = { 0x172E, 0x1F2E };
	public static final short[] CONTROLCODES_FAU = { 0x172F, 0x1F2F };

	// first byte of the preamble address codes of rows 1-15
	private static final int[] PAC_ROW_HIBYTE = { 0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14 };
	// second byte base of the preamble address codes of rows 1-15
	private static final int[] PAC_ROW_LOWBYTE = { 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60 };

	/**
	 * High byte (shifted into place) of the column 0 preamble address code, by [channel][row - 1].
	 */
	public static final short[][] COL0_HIBYTE = new short[2][15];

	/**
	 * Low byte of the preamble address code, by [color][row - 1]; colors 0-6 are white, green,
	 * blue, cyan, red, yellow, magenta, 7 is white italics.
	 */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			// The high byte is shifted left by 8 so it can be ORed with a COL0_LOWBYTE entry. Row
			// 1, data channel 1, white gives 0x1100 | 0x40 = 0x1140.
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_HIBYTE[row] << 8);
			// Data channel 2 sets bit 0x08 of the first byte, so row 1 becomes 0x1900.
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_HIBYTE[row] | 0x08) << 8);
			// The color goes in bits 1-3 of the second byte. Green on row 2 is 0x60 | 0x02 = 0x62;
			// white italics is 0x60 | 0x0E = 0x6E.
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_LOWBYTE[row] | (color << 1));
		}
	}

	// standard characters 0x20-0x7F; the 608 set differs from ASCII at ten positions
	private static final char[] STANDARD_CHARS = (
			" !\"#$%&'()\u00E1+,-./" +
			"0123456789:;<=>?" +
			"@ABCDEFGHIJKLMNO" +
			"PQRSTUVWXYZ[\u00E9]\u00ED\u00F3" +
			"\u00FAabcdefghijklmno" +
			"pqrstuvwxyz\u00E7\u00F7\u00D1\u00F1\u2588").toCharArray();

	// special characters: first byte 0x11 (0x19 on data channel 2), second byte 0x30-0x3F; 0x39 is the transparent space
	private static final char[] SPECIAL_CHARS = (
			"\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB").toCharArray();

	// extended Spanish, miscellaneous and French characters: first byte 0x12 (0x1A), second byte 0x20-0x3F
	private static final char[] EXTENDED_CHARS_12 = (
			"\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2014\u00A9\u2120\u2022\u201C\u201D" +
			"\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB").toCharArray();

	// extended Portuguese, German and Danish characters: first byte 0x13 (0x1B), second byte 0x20-0x3F
	private static final char[] EXTENDED_CHARS_13 = (
			"\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~" +
			"\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u2502\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518").toCharArray();

	// Unicode character to 608 bytes (data channel 1): one byte for standard characters, two for special and extended ones
	private static final HashMap<Character, byte[]> UNICODE_TO_CEA608 = new HashMap<Character, byte[]>();

	static
	{
		// Standard characters are put last so they override two-byte codes. The apostrophe, also
		// listed in EXTENDED_CHARS_12, is therefore sent as the single byte 0x27.
		for (int i = 0; i < EXTENDED_CHARS_12.length; i++)
			UNICODE_TO_CEA608.put(EXTENDED_CHARS_12[i], new byte[] { 0x12, (byte)(0x20 + i) });
		for (int i = 0; i < EXTENDED_CHARS_13.length; i++)
			UNICODE_TO_CEA608.put(EXTENDED_CHARS_13[i], new byte[] { 0x13, (byte)(0x20 + i) });
		for (int i = 0; i < SPECIAL_CHARS.length; i++)
			UNICODE_TO_CEA608.put(SPECIAL_CHARS[i], new byte[] { 0x11, (byte)(0x30 + i) });
		for (int i = 0; i < STANDARD_CHARS.length; i++)
			UNICODE_TO_CEA608.put(STANDARD_CHARS[i], new byte[] { (byte)(0x20 + i) });
		// the typographic apostrophe is sent as the 608 apostrophe
		UNICODE_TO_CEA608.put('\u2019', new byte[] { 0x27 });
	}

	/**
	 * The byte with its most significant bit set or cleared so that it has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		// Any incoming parity bit is dropped first. Example: 0x14 has two bits set, so 0x80 is
		// added and 0x94 is returned; 0x20 has one bit set and stays 0x20.
		int value = b & 0x7F;
		if ((Integer.bitCount(value) & 1) == 0)
			value |= 0x80;
		return (byte)value;
	}

	/**
	 * True if both bytes of the command have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		// The high byte is masked after the shift, so sign extension of a negative short does not
		// change the count.
		return (Integer.bitCount((command >> 8) & 0xFF) & 1) == 1 && (Integer.bitCount(command & 0xFF) & 1) == 1;
	}

	/**
	 * The Unicode character of a 608 standard character byte (parity bit ignored), or null for
	 * bytes below 0x20.
	 */
	public static Character cea608CharToCharUTF8(short b)
	{
		// Bytes 0x20-0x7F index STANDARD_CHARS 0-95; the mask keeps the index below 96.
		int value = b & 0x7F;
		if (value < 0x20)
			return null;
		return Character.valueOf(STANDARD_CHARS[value - 0x20]);
	}

	/**
	 * The Unicode character of a special (0x11/0x19 0x30-0x3F) or extended (0x12/0x1A, 0x13/0x1B
	 * 0x20-0x3F) character code, or null if the command is neither. Parity bits are ignored.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 drops the parity bit and the data channel 2 bit 0x08. So 0x19 0x35 and
		// 0x11 0x35 give the same special character.
		int hb = (command >> 8) & 0x77;
		int lb = command & 0x7F;

		if (hb == 0x11 && lb >= 0x30 && lb <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS[lb - 0x30]);
		if (hb == 0x12 && lb >= 0x20 && lb <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12[lb - 0x20]);
		if (hb == 0x13 && lb >= 0x20 && lb <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13[lb - 0x20]);
		return null;
	}

	/**
	 * Encodes the character at offset of str as 608 bytes without parity: a standard character as
	 * one byte, a special character as its two-byte code and an extended character as a standard
	 * fallback character followed by its two-byte code (the extended code replaces the character
	 * before it on decoders that know it). The context's character mapping is applied first.
	 * Characters 608 cannot show give an empty array. The character set names the text's source
	 * encoding; the String is already decoded, so it does not change the result.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String str, int offset, String characterSet, int channel)
	{
		// A null string or an out-of-range offset gives an empty array, the same as an unmappable
		// character.
		if (str == null || offset < 0 || offset >= str.length())
			return new byte[0];

		char c = str.charAt(offset);
		if (context != null)
		{
			// The mapping is applied once; a replacement is not itself looked up again.
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(Character.valueOf(c));
			if (mapping != null && mapping.getReplacement() != null)
				c = mapping.getReplacement().charValue();
		}

		// The result carries no parity bits; callers apply calcParity to each byte.
		byte[] code = UNICODE_TO_CEA608.get(Character.valueOf(c));
		if (code == null)
			return new byte[0];
		// A new array is returned, so callers cannot change the shared table entry.
		if (code.length == 1)
			return new byte[] { code[0] };

		// Channel 1 means data channel 2 here, matching index 1 of the control code arrays. Only
		// the first byte of a two-byte code carries the channel bit.
		byte first = (byte)(channel == 1 ? (code[0] | 0x08) : code[0]);
		if (code[0] == 0x11)
			return new byte[] { first, code[1] };

		// Example: É on data channel 1 gives 'E', 0x12, 0x21; on data channel 2 the middle byte is
		// 0x1A.
		return new byte[] { fallbackCharacter(c), first, code[1] };
	}

	/**
	 * The standard character shown for an extended character by decoders without the extended set:
	 * the letter without its accent, or a space.
	 */
	private static byte fallbackCharacter(char c)
	{
		// NFD splits an accented letter into its base letter and combining marks, so É yields 'E'.
		// Characters with no decomposition, such as ß, fall through to the switch.
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		if (base.length() > 0)
		{
			char b = base.charAt(0);
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z'))
				return (byte)b;
		}
		switch (c)
		{
			case '\u2018':
			case '\'':
				return 0x27;
			case '\u201C':
			case '\u201D':
			case '\u00AB':
			case '\u00BB':
				return 0x22;
			case '\u2014':
			case '_':
				return 0x2D;
			case '\u00A1':
				return 0x21;
			case '{':
			case '\u250C':
			case '\u2514':
				return 0x5B;
			case '}':
			case '\u2510':
			case '\u2518':
				return 0x5D;
			case '\u2022':
				return 0x2E;
			default:
				return 0x20;
		}
	}
}
