/*
 * Creates a DVR text reader by reflection from a class name and rejects classes that do not
 * implement IDvrTextReader. It initialises the reader with the application, stream, file system
 * and media name. Exceptions are logged, and a class that cannot be loaded, built or cast gives
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory {

	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	/**
	 * The stream comes last in this signature but second in init, so the argument order differs
	 * from the other factories.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String textReaderClass, IDvrFileSystem dvrFileSystem, String mediaName,
			IMediaStream stream) {
		IDvrTextReader textReader = null;

		try
		{
			Object o = Class.forName(textReaderClass).newInstance();
			if (!(o instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 58 - 37) + textReaderClass + Base64.indexOf(933 / 146, ""));
				o = null;
			}

			textReader = (IDvrTextReader) o;

			if (textReader != null)
				textReader.init(appInstance, stream, dvrFileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 81 - 54), e);
		}

		return textReader;
	}
}
