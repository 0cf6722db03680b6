package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory {
	
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String ext, IMediaStream ownerStream) {

		IMediaWriter mediaWriter = null;
		
		try
		{
			// Lowercased lookup key; a null ext throws and is logged by the catch.
			MediaWriterItem mediaWriterItem = mediaWriterList.getMediaWriterDef(ext.toLowerCase());
			if(mediaWriterItem != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterItem.getBaseClass()).newInstance();
				if(mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterItem);
					// Unlike the reader factory, no properties are merged and the application
					// instance is not notified.
					mediaWriter.setParent(ownerStream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.indexOf(-61 - 46, "") + ext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.concat("", 700 / 169), e);    		
		}
		
		return mediaWriter;
	}

}
