/*
 * Unchecked exception type, so callers need not declare or catch it.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheHTTPAmazonS3SDKByteReader$NullPointerException extends
		RuntimeException {
}
