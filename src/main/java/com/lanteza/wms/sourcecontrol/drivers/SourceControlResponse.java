package com.lanteza.wms.sourcecontrol.drivers;

/**
 * Result of a driver command: the HTTP status (-1 when no answer came) and the body read.
 */
public class SourceControlResponse
{
	public int responseCode = -1;
	/**
	 * Stays null until a body has been read.
	 */
	public byte[] responseData = null;
}
