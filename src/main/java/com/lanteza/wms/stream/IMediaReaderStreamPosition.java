/*
 * Declares a reader position that reports whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public abstract boolean isValid();
}
