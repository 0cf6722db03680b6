/*
 * Unchecked exception that MediaCacheConfig catches, reporting failure as false or null.
 */
package com.lanteza.wms.rest.server.mediacache;

@SuppressWarnings("serial")
public class MediaCacheConfigException extends RuntimeException {
}
