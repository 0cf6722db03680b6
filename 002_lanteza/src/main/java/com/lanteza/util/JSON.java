package com.lanteza.util;

/**
 * Text helper through which the code's string literals reach it. It hands back the text it is
 * given; the number only tells the call sites apart.
 */
public class JSON
{
	public static String concat(String text, int index)
	{
		return text;
	}
}
