/*
 * Checks ClosedCaptionCEA608Utils in both directions: the odd parity bit added to each byte,
 * decoding of the standard set and of the special and extended two-byte codes of both channels,
 * and encoding of Unicode text back to CEA-608 bytes. The round-trip test ties the two together by
 * encoding every character that decodes and decoding the bytes again. Characters the set lacks
 * encode only through a CEACaptionConversionContext mapping.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	/**
	 * Applies parity to the high and low byte separately. For example, 0x1137 becomes 0x9137: 0x11
	 * has two one bits and gains the top bit, while 0x37 already has five and is left as it is.
	 */
	private static short withParity(int command)
	{
		int hb = ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)) & 0xFF;
		int lb = ClosedCaptionCEA608Utils.calcParity((byte)command) & 0xFF;
		return (short)((hb << 8) | lb);
	}

	@Test
	public void parityBitMakesEveryByteOddAndKeepsTheData()
	{
		// Every 7-bit value must keep its data bits and gain a top bit that makes its count of
		// ones odd. For example, 0x14 has two ones and becomes 0x94.
		for (int b = 0; b < 0x80; b++)
		{
			int withParity = ClosedCaptionCEA608Utils.calcParity((byte)b) & 0xFF;
			assertEquals(b, withParity & 0x7F);
			assertEquals(1, Integer.bitCount(withParity) & 1);
		}
		assertEquals((byte)0x80, ClosedCaptionCEA608Utils.calcParity((byte)0x00));
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		// a parity bit already set is recomputed, not kept
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0xA0));

		// checkParity tests both bytes of the command. 0x9420 passes because each byte has an odd
		// count. 0x1420 fails on its high byte, and 0x94A0 fails on its low byte, which has two
		// ones.
		assertTrue(ClosedCaptionCEA608Utils.checkParity((short)0x9420));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x1420));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x94A0));
	}

	@Test
	public void standardSetDiffersFromAsciiAndIgnoresParity()
	{
		assertEquals(Character.valueOf('A'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x41));
		// The top bit is ignored before lookup, so 0xC1 decodes like 0x41. Some positions differ
		// from ASCII: 0x2A, 0x7E and 0x7F give accented letters and a full block. A control byte
		// such as 0x14 gives null.
		assertEquals(Character.valueOf('A'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0xC1));
		assertEquals(Character.valueOf('\u00E1'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x2A));
		assertEquals(Character.valueOf('\u00F1'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x7E));
		assertEquals(Character.valueOf('\u2588'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x7F));
		assertNull(ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x14));
	}

	@Test
	public void specialAndExtendedCodesOfBothChannelsDecode()
	{
		// The channel 2 code differs from the channel 1 code only by 0x08 in the high byte (0x19
		// against 0x11) and decodes to the same character. Codes with or without parity are
		// accepted.
		assertEquals(Character.valueOf('\u266A'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(withParity(0x1137)));
		assertEquals(Character.valueOf('\u266A'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(withParity(0x1937)));
		assertEquals(Character.valueOf('\u00C1'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1220));
		assertEquals(Character.valueOf('\u00D6'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1B32));
		assertEquals(Character.valueOf('{'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1329));
		// midrow codes (0x11 0x20-0x2F) and control codes are not characters
		assertNull(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1120));
		assertNull(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x142F));
	}

	@Test
	public void everyDecodableCharacterEncodesBackToItself()
	{
		// Walks only the ranges shown decodable above: standard 0x20-0x7F, special 0x11 with
		// 0x30-0x3F, and extended 0x12 and 0x13 with 0x20-0x3F.
		for (int code = 0x20; code <= 0x7F; code++)
			assertRoundTrip(ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)code));
		for (int code = 0x30; code <= 0x3F; code++)
			assertRoundTrip(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)(0x1100 | code)));
		for (int code = 0x20; code <= 0x3F; code++)
		{
			assertRoundTrip(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)(0x1200 | code)));
			assertRoundTrip(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)(0x1300 | code)));
		}
	}

	/**
	 * Encodes one character with no context. One resulting byte is decoded through the standard
	 * table. Otherwise the last two bytes are taken as the special or extended code, because an
	 * extended character may be preceded by a fallback byte.
	 */
	private static void assertRoundTrip(Character c)
	{
		byte[] bytes = ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, String.valueOf(c), 0, "", 0);
		Character decoded;
		if (bytes.length == 1)
			decoded = ClosedCaptionCEA608Utils.cea608CharToCharUTF8(bytes[0]);
		else
			decoded = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)((bytes[bytes.length - 2] << 8) | bytes[bytes.length - 1]));
		assertEquals(c, decoded);
	}

	@Test
	public void extendedCharactersCarryAFallbackAndSpecialOnesDoNot()
	{
		// The third argument picks the character's index in the string. With 1 as the last
		// argument, 0x08 is added to the high byte (0x12 becomes 0x1A). An extended character
		// carries the standard letter E before it. The music note, a special character, carries no
		// fallback letter, and the right single quote becomes the one byte 0x27.
		assertArrayEquals(new byte[] { 'E', 0x12, 0x21 }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "x\u00C9", 1, "", 0));
		assertArrayEquals(new byte[] { 'E', 0x1A, 0x21 }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00C9", 0, "", 1));
		assertArrayEquals(new byte[] { 0x19, 0x37 }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u266A", 0, "", 1));
		assertArrayEquals(new byte[] { 0x27 }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u2019", 0, "", 0));
	}

	@Test
	public void contextMappingReplacesCharactersThe608SetLacks()
	{
		// The euro sign has no code, so without a context it encodes to an empty array. A context
		// entry mapping it to E supplies the replacement byte.
		assertEquals(0, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u20AC", 0, "", 0).length);

		CEACaptionConversionContext context = new CEACaptionConversionContext();
		context.getCharacterMapping().put('\u20AC', new CEAUTF8CharacterMapping('\u20AC', 'E'));
		assertArrayEquals(new byte[] { 'E' }, ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, "\u20AC", 0, "", 0));
	}
}
