/*
 * Declares a single getter for a reader's MediaReaderEncInfo.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	public abstract MediaReaderEncInfo getEncInfo();
}
