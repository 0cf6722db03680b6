/*
 * Small string helpers: xorString XORs each character with a key that rises by one per character,
 * and randomKey picks a small random key.
 */
package com.lanteza.wms.protocol.srt.socket;

import java.util.Random;

public class SRTStringUtil {
    /**
     * Mask applied to the running key before it is XORed with each character.
     */
    private static final int ENCODING = ((4 << 5) - 1) ^ 0x20;

    public static String xorString(int xorKey, String unencryptedString) {
        try {

            // An empty input gives an empty result, and the char array is changed in place.
            char[] charArray = unencryptedString.toCharArray();
            char[] encryptedCharArray = charArray;
            int charArrayLength = charArray.length;
            for (int characterNumber = 0; characterNumber != charArrayLength; characterNumber++) {
                // & binds tighter than ^, so each char is XORed with (95 & key): starting key 5
                // uses masks 5, then 6. Running again with the same starting key restores the
                // input.
                encryptedCharArray[characterNumber] = (char) (encryptedCharArray[characterNumber] ^ ENCODING & xorKey++);
            }
            return String.valueOf(encryptedCharArray, 0, charArrayLength);
        } catch (SRTStringUtilException e) {
            return null;
        }
    }

    /**
     * Returns a random number from 1 to 75.
     */
    public static int randomKey() {
        try {
            return new Random().nextInt(75) + 1;
        } catch (SRTStringUtilException e) {
            return 0;
        }
    }
}
