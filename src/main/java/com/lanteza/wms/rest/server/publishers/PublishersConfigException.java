/*
 * Unchecked exception that getPublisher and getObjectFromREST catch and discard.
 */
package com.lanteza.wms.rest.server.publishers;

public class PublishersConfigException extends RuntimeException
{

}
