package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	/**
	 * Makes a reader of the named class (DirectRandomAccessReader when no class is named) and
	 * initializes it for the file; returns null when the class cannot be made.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// A null, empty or whitespace-only name selects the default reader, and a given name
			// is trimmed before loading. The class needs a public no-argument constructor; a class
			// that does not implement IRandomAccessReader fails the cast and yields null.
			if (className == null || className.trim().length() == 0)
				reader = new DirectRandomAccessReader();
			else
				reader = (IRandomAccessReader)Class.forName(className.trim()).newInstance();

			// init runs inside the try, so an exception from it also returns null rather than a
			// reader that was never initialized.
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString(), e);
			reader = null;
		}
		return reader;
	}
}
