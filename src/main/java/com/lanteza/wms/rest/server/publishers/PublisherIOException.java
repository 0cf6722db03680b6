/*
 * Unchecked exception with no members beyond those inherited from RuntimeException.
 */
package com.lanteza.wms.rest.server.publishers;

public class PublisherIOException extends RuntimeException
{
	
}
