/*
 * Unchecked exception type that declares no members beyond those of RuntimeException.
 */
package com.lanteza.wms.rest;

public class MpegTSFilter$ArrayOutOfBoundsException extends RuntimeException {
	
}
