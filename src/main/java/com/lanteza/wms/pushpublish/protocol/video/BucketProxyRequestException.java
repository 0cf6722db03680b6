/*
 * Unchecked exception type with no fields, message or constructor of its own.
 */
package com.lanteza.wms.pushpublish.protocol.video;

public class BucketProxyRequestException extends RuntimeException {
}
