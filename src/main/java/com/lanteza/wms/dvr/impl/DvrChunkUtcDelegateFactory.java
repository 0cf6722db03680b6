/*
 * Builds the chunk UTC delegate named by className through its no-argument constructor, without
 * initialising it. A class that does not implement the interface, or any exception while loading
 * or creating it, is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> ownClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase streamStore, String className)
	{
		IDvrChunkUtcDelegate out = null;

		try
		{
			Object instance = Class.forName(className).newInstance();

			if (!(instance instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error("DvrChunkUtcDelegateFactory.createInstance[" + streamStore.getContextStr() + "]: class does not implement IDvrChunkUtcDelegate: " + className);
				instance = null;
			}
			// Casting null is allowed, so a rejected instance simply returns null.
			out = (IDvrChunkUtcDelegate)instance;
		}
		catch (Exception e)
		{
			// This also catches a null className, since Class.forName throws on null.
			WMSLoggerFactory.getLogger(ownClass).error("DvrChunkUtcDelegateFactory.createInstance[" + streamStore.getContextStr() + "]: " + className + ": ", e);
		}

		return out;
	}
}
