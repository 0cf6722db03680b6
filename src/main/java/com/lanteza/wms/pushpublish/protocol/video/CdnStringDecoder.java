package com.lanteza.wms.pushpublish.protocol.video;

import java.util.Random;

public class CdnStringDecoder {

	// XORs each character with the low bits of a key that grows by one per character
	public static String decode(String encodedStr, int key) {
		try {
			int mask = (4 << 4 + 1) - 1 ^ 0x20;
			char[] arrayOfChar = encodedStr.toCharArray();
			for (int i = 0; i < arrayOfChar.length; i++) {
				arrayOfChar[i] = (char) (key & mask ^ arrayOfChar[i]);
				key++;
			}
			return String.valueOf(arrayOfChar, 0, arrayOfChar.length);
		} catch (CdnParseException e) {
			return null;
		}
	}

	// Random key in the range 1..75
	public static int randomKey() {
		int key = 0;
		try {
			key = 1 + new Random().nextInt(75);
		} catch (CdnParseException e) {}
		return key;
	}

	// Hands back the text it is given
	public static String lastIndexOf(String text, int index) {
		return text;
	}

	// Random key in the range 1..75
	public static int lastIndexOf() {
		return randomKey();
	}

}
