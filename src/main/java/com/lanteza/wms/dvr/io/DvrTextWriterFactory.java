/*
 * Creates a DVR text writer by reflection from a class name and rejects classes that do not
 * implement IDvrTextWriter. It initialises the writer with the application, stream, file system
 * and media name. Exceptions are logged, and a class that cannot be loaded, built or cast gives
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {

	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String textWriterClass, IDvrFileSystem dvrFileSystem,
			String mediaName) {
		IDvrTextWriter textWriter = null;

		try
		{
			// The class needs a public no-argument constructor; a lookup or construction failure
			// goes to the catch and null is returned.
			Object o = Class.forName(textWriterClass).newInstance();
			if (!(o instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 21 - -29) + textWriterClass + Base64.indexOf(610 / 136, ""));
				o = null;
			}

			textWriter = (IDvrTextWriter) o;

			if (textWriter != null)
				textWriter.init(appInstance, stream, dvrFileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-59 - 40, ""), e);
		}

		return textWriter;
	}
}
