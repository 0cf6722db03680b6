/*
 * Builds a chunk reader by reflection from a class name, checks that it implements
 * IDvrChunkReader, initialises it with the application, stream, file system and media name, and
 * attaches I/O performance counters where it can. Exceptions are logged rather than thrown, and a
 * class that cannot be loaded, built or cast gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory {
	
	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClass, IDvrFileSystem dvrFileSystem, String mediaName) {
		IDvrChunkReader chunkReader = null;
		
		try
		{
			// The class needs a public no-argument constructor; a lookup or construction error
			// goes to the catch below and null is returned.
			Object o = Class.forName(chunkReaderClass).newInstance();
			if (!(o instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -13 - -58) + chunkReaderClass + JSON.concat("", 58 - -6));
				o = null;
			}

			chunkReader = (IDvrChunkReader) o;

			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, dvrFileSystem, mediaName);
				// Trackers are attached only when the reader reports I/O performance and a stream
				// is given. The client counter also needs that stream to have a client.
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-62 - 10, ""), e);
		}
		
		return chunkReader;
	}

}
