/*
 * Adds a secure flag, with a getter and setter, to the reader factory contract.
 */
package com.lanteza.wms.mediacache.impl;

public abstract interface IMediaCacheItemHTTPReaderFactory2 extends
		IMediaCacheItemHTTPReaderFactory {
	public abstract boolean isSecure();

	public abstract void setSecure(boolean secure);
}
