/*
 * Turns a key and a string into a new string by XOR with a rotating key, and supplies random
 * numbers from 1 to 75 that callers combine into their log-message arguments.
 */
package com.lanteza.wms.webrtc.model;

import java.util.Random;

public class WebRTCMessageStrings {
	
	// XOR-decodes an obfuscated string
	
    public static String getChars(int key2,String xorMask)
    {
    	int n;
		int xorRotator = key2;
		char[] data = xorMask.toCharArray();
		int n2 = data.length;
		char[] chars = data;
		for (n = 0; n != n2; ++n) {
		    // key is (4 << 5) - 1 ^ 0x20 = 127 ^ 32 = 95, so each char is XORed with the rotator
		    // masked by 0x5F; the rotator grows by one per char.
		    int key = (4 << 1 + 4) - 1 ^ 0x20;
			chars[n] = (char)(xorRotator & key ^ chars[n]);
		    xorRotator++;
		}
		return String.valueOf(chars, 0, n2);
    }
    
    public static int getChars()
    {
    	try
    	{
    		Random rand = new Random();
    		int nextRandInt = rand.nextInt(75);
    		// nextInt(75) yields 0 to 74, so the result is 1 to 75 and callers' seed * k % seed
    		// has a non-zero divisor.
    		return ++nextRandInt;
    	} catch ( Exception ex){
    		return 0;
    	}
    }}
