package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {
	
	private static final Class<DvrPlaylistRequestDelegateFactory> ownClass = DvrPlaylistRequestDelegateFactory.class;
	
	/**
	 * This factory will create a new instance of a playlist request delegate 
	 * identified by the fully qualified class name passed into this module
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className) {
		
		DvrBasePlaylistRequestDelegate out = null;
		
		try {
			Object instance = Class.forName(className).newInstance();

			if (!(instance instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(120 + 103, "") + className + JSON.concat("", 5 + 29));
				instance = null;
			} 
			out = (DvrBasePlaylistRequestDelegate) instance;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(52 - -30, ""), e);
		}

		return out;
	}

	
	
	
}
