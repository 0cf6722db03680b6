/*
 * Creates the manifest persister by reflection from a class name and rejects classes that do not
 * implement IDvrManifestPersister. It initialises the persister with the application, the DVR file
 * system and the stream store. Exceptions are logged, and a class that cannot be loaded, built or
 * cast gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory {
	
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String manifestWriterClass, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore) {
		IDvrManifestPersister manifestPersister = null;
		
		try
		{
			// The class needs a public no-argument constructor; otherwise the catch logs the error
			// and null is returned.
			Object o = Class.forName(manifestWriterClass).newInstance();
			if (!(o instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 469 / 88) + manifestWriterClass + Base64.indexOf(1374 / 247, ""));
				o = null;
			}

			manifestPersister = (IDvrManifestPersister) o;

			if (manifestPersister != null)
				manifestPersister.init(appInstance, dvrFileSystem, dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-42 + 58, ""), e);
		}
		
		return manifestPersister;
	}
}
