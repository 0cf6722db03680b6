/*
 * Defines an unchecked exception with no members beyond those of RuntimeException.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

public class PushPublishHTTPCmafHlsCloudStorageHandler$ArrayOutOfBoundsException extends RuntimeException
{
}
