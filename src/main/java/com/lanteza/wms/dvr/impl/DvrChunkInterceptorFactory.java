/*
 * Builds the chunk interceptor named by className through its no-argument constructor and
 * initialises it with the store. A class that does not implement the interface is logged and gives
 * null, and any exception is logged and caught.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> ownClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(DvrRecordableStreamStore streamStore, String className)
	{
		IDvrChunkInterceptorDelegate out = null;

		try
		{
			Object instance = Class.forName(className).newInstance();

			if (!(instance instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(ownClass).error("DvrChunkInterceptorFactory.createInstance[" + streamStore.getContextStr() + "]: class does not implement IDvrChunkInterceptorDelegate: " + className);
				instance = null;
			}
			out = (IDvrChunkInterceptorDelegate)instance;
			// out is assigned before init, so if init throws, the exception is logged and the
			// uninitialised instance is still returned.
			if (out != null)
				out.init(streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error("DvrChunkInterceptorFactory.createInstance[" + streamStore.getContextStr() + "]: " + className + ": ", e);
		}

		return out;
	}
}
