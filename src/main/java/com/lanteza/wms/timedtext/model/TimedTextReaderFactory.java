/*
 * Builds timed-text readers by reflection from a media reader definition, then prepares them for
 * use. The four-argument getInstance looks up the virtual host's default definition for readType
 * and passes it to the five-argument form. That form calls createReader, creates a disconnected
 * media stream initialized with the application's stream map and named after the media, and passes
 * the stream to the reader's init. createReader instantiates the definition's base class, merges
 * properties and attaches the item, which init later reads. A missing application, host or
 * definition yields null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	/**
	 * Returns null when appInstance or mediaReaderItem is null or when createReader yields no
	 * reader; otherwise the reader has been initialized against a new MediaStreamDisconnected
	 * built from the application's stream map.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String readType)
	{
		ITimedTextReader reader = null;
		if (appInstance != null && mediaReaderItem != null)
		{
			reader = createReader(appInstance, mediaReaderItem);
			if (reader != null)
			{
				MediaStreamMap mediaStreamMap = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(mediaStreamMap, 0, new WMSProperties());
				stream.setName(mediaName, null, readType, null, 0, -1, 1);
				reader.init(appInstance, stream, readType, basePath, mediaName);
			}
		}
		return reader;
	}

	/**
	 * Returns null when there is no application or virtual host; the reader definition is chosen
	 * by readType.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String readType)
	{
		if (appInstance == null)
			return null;

		IVHost vHost = appInstance.getVHost();
		if (vHost == null)
			return null;

		MediaReaderItem mriDefault = vHost.getMediaReaders().getMediaReaderDef(readType);
		ITimedTextReader reader = getInstance(appInstance, mriDefault, basePath, mediaName, readType);
		return reader;
	}

	/**
	 * Loads the class named by getBaseClass and calls its no-argument constructor; a class that
	 * does not implement ITimedTextReader fails the cast with ClassCastException and lands in the
	 * catch. The item's properties are copied first, then the application's media reader
	 * properties, into one new property set. Any exception is logged, and whatever was assigned to
	 * reader by then is returned.
	 */
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader reader = null;

		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 57 * 11) + mediaReaderItem);
				return reader;
			}

			Class<?> c = Class.forName(mediaReaderItem.getBaseClass());
			reader = (ITimedTextReader) c.newInstance();

			if (reader != null)
			{
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 416 / 73) + c + Base64.indexOf(7 * 63, ""));
					return null;
				}

				WMSProperties props = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				reader.setMediaReaderItem(mediaReaderItem);
				reader.setProperties(props);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(219 / 41, "") + c + JSON.concat("", 163 / 31));
				return null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 16 - 5), e);
			return reader;
		}

		return reader;
	}

}
