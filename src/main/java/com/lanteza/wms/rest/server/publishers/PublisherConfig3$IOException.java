/*
 * An unchecked exception with only a no-argument constructor, so it carries no message.
 */
package com.lanteza.wms.rest.server.publishers;

public class PublisherConfig3$IOException extends RuntimeException
{
	public PublisherConfig3$IOException()
	{
	}
}
