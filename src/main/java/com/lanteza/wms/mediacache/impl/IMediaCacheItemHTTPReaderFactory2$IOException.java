/*
 * Unchecked exception with only the implicit no-argument constructor, so it cannot be built with a
 * message.
 */
package com.lanteza.wms.mediacache.impl;

public class IMediaCacheItemHTTPReaderFactory2$IOException extends
		RuntimeException {
}
