package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the DVR encryption info delegate named in the DVR properties. When the class cannot be
 * had, the base delegate is used.
 */
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> ownClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Never returns null. Any failure to load or build the named class is logged and falls back to
	 * the base delegate.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate out = null;

		try
		{
			Object instance = Class.forName(className).newInstance();

			// Subclasses are accepted. Any other type is logged and replaced below.
			if (instance instanceof DvrBaseEncryptionInfoDelegate)
				out = (DvrBaseEncryptionInfoDelegate)instance;
			else
				WMSLoggerFactory.getLogger(ownClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class does not extend DvrBaseEncryptionInfoDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + className + ": ", e);
		}

		if (out == null)
			out = new DvrBaseEncryptionInfoDelegate();

		return out;
	}
}
