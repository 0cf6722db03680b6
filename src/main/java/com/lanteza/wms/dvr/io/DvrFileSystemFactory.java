/*
 * Creates the DVR file system by reflection from a class name and rejects classes that do not
 * implement IDvrFileSystem. It initialises the file system with the application and separate write
 * and read roots. Exceptions are logged, and a class that cannot be loaded, built or cast gives
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {
	
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClass, String writeRoot, String readRoot)
	{
		IDvrFileSystem dvrFileSystem = null;
		
		try
		{
			Object o = Class.forName(fileSystemClass).newInstance();
			if (!(o instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 63 - -13) + fileSystemClass + JSON.concat("", 20 - 8));
				o = null;
			}

			// Casting null is allowed, so a rejected class simply gives null here.
			dvrFileSystem = (IDvrFileSystem) o;

			if (dvrFileSystem != null)
				dvrFileSystem.init(appInstance, writeRoot, readRoot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(64 + 110, ""), e);
		}
		
		return dvrFileSystem;
	}
}
