/*
 * Unchecked exception with no members of its own; PublisherConfig catches it in its setters and
 * delegating methods.
 */
package com.lanteza.wms.rest.server.publishers;

public class PublisherParseException extends RuntimeException
{
	
}
