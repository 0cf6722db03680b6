/*
 * Adds a setter for a secure flag to the byte reader contract.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheHTTPByteReader2 extends IMediaCacheHTTPByteReader {
	public void setSecure(boolean secure);
}
