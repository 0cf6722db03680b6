package com.lanteza.wms.httpstreamer.model;

/**
 * Result of HTTPStreamerAdapterBase.markSessionValid: the session's active and validated state.
 */
public class HTTPStreamerSessionValid
{
	/**
	 * Both flags start false, so a result left unset reads as an inactive, unvalidated session.
	 */
	public boolean isActive = false;
	public boolean isValidated = false;
}
