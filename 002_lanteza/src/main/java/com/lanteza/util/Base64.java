package com.lanteza.util;

public class Base64
{
	/**
	 * Text helper through which the code's string literals reach it. It hands back the text it is
	 * given; the number only tells the call sites apart.
	 */
	public static String indexOf(int index, String text)
	{
		return text;
	}
}
