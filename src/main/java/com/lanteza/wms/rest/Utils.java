package com.lanteza.wms.rest;

/**
 * Literal helper of the REST classes: hands back the text it is given.
 */
public class Utils
{
	/**
	 * The key is never read; the result is always the text given.
	 */
	public static String startsWith(String text, int key)
	{
		return text;
	}
}
