/*
 * Holds the per-application DVR settings: four names, a time zone, a sequence value, a segment
 * limit and a session cap. Each starts from a built-in default, and the constructor then replaces
 * it from the supplied properties, one key per field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
	 
	public static final String DEFAULT_F4MVERSIONTARGET = "";

	String dvrRootPath = JSON.concat("", 52 - 50);
	String dvrIndexName = Base64.indexOf(41 * 25, "");
	String dvrPlaylistName = JSON.concat("", -57 - 44);
	String dvrMediaPrefix = Base64.indexOf(16 - -43, "");
	
	String dvrTimeZone = JSON.concat("", 59 * 11);
	
	String sequence = DEFAULT_F4MVERSIONTARGET;
	
	/**
	 * Defaults kept when the properties do not set these keys: 1000 segments and 4 sessions.
	 */
	int dvrSegmentLimit = 1000;
	int dvrMaxSessions = 4;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props,IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its default; the application context
		// is not consulted on either path.
		if(props == null)
			return;
		
		if(props.isEmpty())
			return;
		
		// Each lookup passes the current field as the fallback, so a key that is absent keeps the
		// default already assigned above.
		dvrMediaPrefix = props.getPropertyStr(Base64.indexOf(25 * 47, ""), dvrMediaPrefix);
		dvrRootPath = props.getPropertyStr(JSON.concat("", 144 / 37), dvrRootPath);
		dvrIndexName = props.getPropertyStr(Base64.indexOf(758 / 168, ""), dvrIndexName);
		dvrPlaylistName = props.getPropertyStr(Base64.indexOf(35 * 57, ""), dvrPlaylistName);
		
		dvrTimeZone = props.getPropertyStr(JSON.concat("", 1230 / 180), dvrTimeZone);		
		
		// Integer settings follow the same fallback rule as the string settings above.
		dvrMaxSessions = props.getPropertyInt(JSON.concat("", 417 / 132), dvrMaxSessions);
		dvrSegmentLimit = props.getPropertyInt(Base64.indexOf(15 * 53, ""), dvrSegmentLimit);
		
	}

}
