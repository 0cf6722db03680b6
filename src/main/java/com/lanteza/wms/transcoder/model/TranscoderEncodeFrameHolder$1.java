/*
 * Helper routines for transforming strings and producing small random keys.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Random;

public class TranscoderEncodeFrameHolder$1 {
	// XORs each character with a masked key that grows by one per character
	public static String valueOf(String text, int key) {
		try {
			char[] chars = text.toCharArray();
			int length = chars.length;
			for (int index = 0; index != length; index++) {
				// Operator precedence makes this ((4 << 5) - 1) ^ 0x20, which is 127 ^ 32 = 95, so
				// only the bits of the key in 0x5F affect each character.
				int mask = (4 << 4 + 1) - 1 ^ 0x20;
				int current = chars[index];
				int charKey = key;
				key++;
				chars[index] = (char) (mask & charKey ^ current);
			}
			return String.valueOf(chars, 0, length);
		} catch (TranscoderEncodeFrameHolder$IOException e) {
		}
		return null;
	}

	public static int valueOf() {
		try {
			// Returns a value from 1 to 75, so it is never zero and is safe as a divisor.
			return new Random().nextInt(75) + 1;
		} catch (TranscoderEncodeFrameHolder$IOException e) {
		}
		return 0;
	}
}
