package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Notified by a conversion.
 */
public interface IDvrConverterListenerControl
{
	/**
	 * The conversion is done with the store it read.
	 */
	public void dvrStoreClose(IDvrStreamStore store);
}
