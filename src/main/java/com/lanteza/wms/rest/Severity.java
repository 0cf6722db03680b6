package com.lanteza.wms.rest;

/**
 * Literal helper of the REST classes: hands back the text it is given.
 */
public class Severity
{
	/**
	 * The key is never read; the result is always the text given.
	 */
	public static String concat(int key, String text)
	{
		return text;
	}
}
