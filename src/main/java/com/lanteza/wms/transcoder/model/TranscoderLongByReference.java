package com.lanteza.wms.transcoder.model;

/**
 * A long the native transcoder fills in (an out parameter).
 */
public class TranscoderLongByReference
{
	/**
	 * Reads 0 until the native side writes it.
	 */
	public long value = 0;
}
