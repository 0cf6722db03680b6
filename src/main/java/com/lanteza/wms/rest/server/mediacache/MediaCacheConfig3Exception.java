/*
 * Unchecked exception that MediaCacheConfig3 catches, reporting failure as false or null.
 */
package com.lanteza.wms.rest.server.mediacache;

@SuppressWarnings("serial")
public class MediaCacheConfig3Exception extends RuntimeException {
}
