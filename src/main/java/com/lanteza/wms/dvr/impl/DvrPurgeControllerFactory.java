/*
 * Creates a purge controller by reflection from a class name and initializes it with the stream
 * store before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory {
	
	private static final Class<DvrPurgeControllerFactory> ownClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String className) {
		
		IDvrPurgeController out = null;
		
		try {
			// newInstance needs an accessible no-argument constructor; a missing class or a
			// failing constructor ends in the catch, and null is returned.
			Object instance = Class.forName(className).newInstance();

			if (!(instance instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(59 + 77, "") + className + JSON.concat("", 26 + 33));
				instance = null;
			}
			out = (IDvrPurgeController) instance;
			// init runs only for an instance of the right type, so callers get either an
			// initialized controller or null.
			if (out != null) {
				out.init(streamStore);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(27 * 47, ""), e);
		}

		return out;
		
	}

	
	
	
}
