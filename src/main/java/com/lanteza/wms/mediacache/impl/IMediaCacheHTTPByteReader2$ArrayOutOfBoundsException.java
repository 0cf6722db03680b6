/*
 * Declares an unchecked exception type with no fields or methods of its own.
 */
package com.lanteza.wms.mediacache.impl;

public class IMediaCacheHTTPByteReader2$ArrayOutOfBoundsException extends
		RuntimeException {
}
