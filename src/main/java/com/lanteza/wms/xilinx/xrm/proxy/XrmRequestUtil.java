package com.lanteza.wms.xilinx.xrm.proxy;

import java.util.Random;

public class XrmRequestUtil
{
	// XORs each char with the running key (incremented per char) masked to 0x5F
	public static String decode(String strArg, int shifr)
	{
		char[] arChar = strArg.toCharArray();
		int j = shifr;
		for (int i = 0; i != arChar.length; i++)
		{
			arChar[i] = (char) (arChar[i] ^ (j & 0x5F));
			j++;
		}
		return String.valueOf(arChar, 0, arChar.length);
	}

	/**
	 * Returns a value from 1 to 75, so it is never 0. Callers rely on that when they use it as a
	 * modulus. The final return 0 is not reached by the shown code.
	 */
	public static int randomValue()
	{
		try
		{
			Random numGen = new Random( );
			int max = 75;
			int min = 1;
			int z = numGen.nextInt( max ) + min;
			return z;
		}
		catch (XrmRequestException e)
		{
		}
		return 0;
	}
}
