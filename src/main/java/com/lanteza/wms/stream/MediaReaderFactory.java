/*
 * Creates a media reader for a file extension by finding its definition in the given reader list,
 * instantiating the named class by reflection and giving it a fresh property set filled from the
 * definition and then from the application instance. The application instance is notified once the
 * reader is set up. A missing definition or any exception is logged and yields null, so callers
 * must check the result.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory {
	
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String ext) {

		IMediaReader mediaReader = null;
		
		try
		{
			// The key is lowercased before lookup, so definitions must be registered under
			// lowercase extensions; a null ext throws here and is logged by the catch below.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(ext.toLowerCase());
			if(mediaReaderItem != null)
			{
				mediaReader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if(mediaReader != null)
				{
					WMSProperties mediaReaderProperties = new WMSProperties();
					
					// merge the definition's properties with the application instance's media reader properties
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), mediaReaderProperties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);
					
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(mediaReaderProperties);
					// Notification comes after the item and properties are set, so whatever the
					// instance does with the reader sees it fully configured.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 6 - -64) + ext);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.concat("", 3 * 61), e);    		
		}
		
		// Null when no definition matches or when instantiation or setup throws.
		return mediaReader;
	}

}
