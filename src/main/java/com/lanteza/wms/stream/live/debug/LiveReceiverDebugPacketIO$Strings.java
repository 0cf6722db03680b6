/*
 * Provides two small helpers. The first transforms a string by XOR-ing each character with the
 * masked value of a counter that starts at seed and rises by one per character. The second returns
 * a random int from 1 to 75.
 */
package com.lanteza.wms.stream.live.debug;

import java.util.Random;

public class LiveReceiverDebugPacketIO$Strings {
	public static String getChars(int seed, String endkey){
		try
		{
			char []endarr=endkey.toCharArray();
			int endlen=endarr.length;
			char []enca = endarr;
			// The mask j is fixed and i walks the array once, so an empty endkey gives an empty
			// string.
			for (int i = 0, j = (4 << 4 + 1) - 1 ^ 0x20; i != endlen; i++, seed++)
				enca[i] = (char) (enca[i] ^ (seed & j));
			return String.valueOf(enca, 0, endlen);
		}
		catch(LiveReceiverDebugPacketIO$ParseException e)
		{
			return null;
		}
	}
	public static int getChars()
	{
		try
		{
			// nextInt(75) yields 0 to 74, so the result is 1 to 75 and never zero, which keeps
			// callers' remainders by it defined.
			return new Random().nextInt(75) + 1;
		}
		catch (LiveReceiverDebugPacketIO$ParseException e) {}
		return 0;
	}
}
