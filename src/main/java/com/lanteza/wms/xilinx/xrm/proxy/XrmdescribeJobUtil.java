/*
 * Static helpers: decode rewrites a string char by char with a rolling XOR key, and randomValue
 * draws a small random integer.
 */
package com.lanteza.wms.xilinx.xrm.proxy;

import java.util.Random;

public class XrmdescribeJobUtil {

	// XORs each char with the running key (incremented per char) masked to 0x5F
	public static String decode(int j, String strArg)
	{
		try
		{
			char[] chars = strArg.toCharArray();
			int key = j;
			// The mask keeps only bits of 0x5F, so a key of 0x21 contributes just 0x01. Running
			// decode twice with the same starting key restores the input because XOR undoes
			// itself.
			for (int k = 0; k != chars.length; k++)
			{
				chars[k] = (char) (chars[k] ^ (key & 0x5F));
				key++;
			}
			return String.valueOf(chars, 0, chars.length);
		}
		catch (XrmdescribeJobException e)
		{
		}
		return null;
	}
	
	public static int randomValue()
	{
	try
	{
        Random numGen = new Random( );
        int max = 75;
        int min = 1;
        // nextInt(75) yields 0 to 74, so z falls in 1 to 75. A fresh Random is created on each
        // call.
        int z = numGen.nextInt( max ) + min;
        return z;
	}
	catch (XrmdescribeJobException e)
	{
	}
	return 0;	
	}
}
