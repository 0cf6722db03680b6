package com.lanteza.wms.rest;

/**
 * Raised when the licence does not allow a REST call; the resources let it pass through their
 * error handling.
 */
public class InvalidLicenseException extends RuntimeException
{
	/**
	 * Unchecked, so it passes up without a throws clause on each method.
	 */
	private static final long serialVersionUID = 1L;
}
