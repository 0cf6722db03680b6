/*
 * Builds a list reader for a type name. It looks up the reader definition by lowercased type,
 * instantiates the definition's base class by reflection, and passes it the definition and a
 * merged property set. It returns null, after logging an error, when no definition matches or any
 * step throws before a reader exists.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String type)
	{
		IMediaListReader mediaReader = null;

		try
		{
			// check for a match on media reader extension
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(type.toLowerCase());

			// was a match found?
			if (mediaReaderDef != null)
			{
				// instantiate the media reader and set the reader def and properties
				mediaReader = (IMediaListReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					// The new set receives the definition's properties first and then the
					// application instance's reader properties.
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

					// The definition is set here because a later init reads the file extension
					// from it.
					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 82 + 30) + type);
			}
		}
		catch (Exception e)
		{
			// If the exception comes after instantiation, the partly configured reader is still
			// returned; otherwise the result is null.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", -42 - -23), e);
		}

		return mediaReader;
	}

}
