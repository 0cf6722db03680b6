/*
 * Static string helpers. decode XORs each character with its index plus a key, masked to 95, and
 * returns a new string; applying it twice with the same key gives back the input. randomKey
 * returns a random int from 1 to 75.
 */
package com.lanteza.wms.protocol.srt;

import java.util.Random;

public class SRTStatisticsMonitorStrings {
  /**
   * Bounds of randomKey(); the maximum is exclusive.
   */
  private static final int RANDOM_KEY_MIN = 1;
  /**
   * nextInt(76 - 1) yields 0 to 74, and adding 1 gives 1 to 75.
   */
  private static final int RANDOM_KEY_MAX = 76;

  public static String decode(String encoded, int key) {
    try {
      char[] encryptedString = encoded.toCharArray();
      int size = encryptedString.length;
      // 127 with bit 5 cleared
      int mask = ((4 << 4 + 1) - 1) ^ 0x20;
      for (int i = 0; i != size; i++) {
        // & binds tighter than ^, so each char is XORed with (key + i) & 95; with key 22, i = 0
        // gives 22 and i = 74 gives 96 & 95 = 0.
        encryptedString[i] = (char) (encryptedString[i] ^ (key + i) & mask);
      }
      return String.valueOf(encryptedString, 0, size);
    } catch (SRTStatisticsMonitorException e) {
      return null;
    }
  }

  public static int randomKey() {
    try {
      Random r = new Random();
      return r.nextInt(RANDOM_KEY_MAX - RANDOM_KEY_MIN) + RANDOM_KEY_MIN;
    } catch (SRTStatisticsMonitorException e) {
      return 0;
    }
  }

}
