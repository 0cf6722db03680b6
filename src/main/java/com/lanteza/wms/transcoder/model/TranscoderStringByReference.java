package com.lanteza.wms.transcoder.model;

/**
 * A string the native transcoder fills in (an out parameter).
 */
public class TranscoderStringByReference
{
	/**
	 * This stays null until the callee sets it; read it only after the call returns.
	 */
	public String value = null;
}
