/*
 * Builds a chunk writer by reflection from a class name, checks that it implements
 * IDvrChunkWriter, and initialises it with the application, stream, file system and media name.
 * Unlike the reader factory, it attaches no I/O trackers. Exceptions are logged, and a class that
 * cannot be loaded, built or cast gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory {
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkWriterClass, IDvrFileSystem dvrFileSystem, String mediaName) {
		IDvrChunkWriter chunkWriter = null;
		
		try
		{
			// The class needs a public no-argument constructor; a missing or unbuildable class
			// goes to the catch below.
			Object o = Class.forName(chunkWriterClass).newInstance();
			if (!(o instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 84 - 65) + chunkWriterClass + JSON.concat("", 778 / 227));
				o = null;
			}

			chunkWriter = (IDvrChunkWriter) o;

			if (chunkWriter != null)
			{
				chunkWriter.init(appInstance, stream, dvrFileSystem, mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(125 - 22, ""), e);
		}
		
		return chunkWriter;
	}
}
