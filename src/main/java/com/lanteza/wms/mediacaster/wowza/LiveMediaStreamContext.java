/*
 * Loads optional live-stream settings from WMSProperties or JSON into Unitialized holders.
 * loadAppSettings reads only the shared secret, while both loadSettings overloads call the
 * superclass loader first and then read five settings. Each setting is checked under two keys, the
 * later one overriding the earlier when both exist. Every lookup sits in a try block with an empty
 * catch, so a missing or wrongly typed value leaves that field as it was.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Kept as a plain String field; nothing here masks it.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	/**
	 * Unlike loadSettings, this does not call the superclass loader, so only the shared secret is
	 * affected.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		// A null map is ignored and leaves the field untouched.
		if (props == null)
			return;
		
		try
		{
			// Both keys map to the same field; when both exist the second assignment wins.
			if (props.containsKey(JSON.concat("", -8 - -33)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.concat("", -17 - -8)));
			if (props.containsKey(JSON.concat("", 19 - -9)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.indexOf(31 * 63, "")));
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void loadSettings(WMSProperties props)
	{
		// Returning before super.loadSettings means a null map skips inherited settings too.
		if (props == null)
			return;
		
		super.loadSettings(props);
		
		try
		{
			// Each of the five settings repeats this two-key pattern inside its own try block.
			if (props.containsKey(Base64.indexOf(9 * 33, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.concat("", 57 * 21)));
			if (props.containsKey(JSON.concat("", 21 - 45)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.concat("", 35 - -9)));
		}
		catch(Exception e)
		{
		}
		
		
		try
		{
			// Read as a string through getPropertyStr, so no cast is involved here.
			if (props.containsKey(Base64.indexOf(45 * 27, "")))
				setStreamType.set(props.getPropertyStr(JSON.concat("", 9 * 23)));
			if (props.containsKey(Base64.indexOf(765 / 173, "")))
				setStreamType.set(props.getPropertyStr(JSON.concat("", 15 * 45)));
		}
		catch(Exception e)
		{
		}
	
		try
		{
			// A non-Boolean value makes the cast throw ClassCastException; the catch below
			// swallows it and the field keeps its prior state.
			if (props.containsKey(Base64.indexOf(6 + 101, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.concat("", -26 - -1)));
			if (props.containsKey(JSON.concat("", -43 - 45)))
				callFCSubscribe.set((Boolean)props.get(Base64.indexOf(63 * 57, "")));
		}
		catch(Exception e)
		{
		}

		try
		{
			// An exception on the first key also skips the second key, because both share one try
			// block.
			if (props.containsKey(JSON.concat("", -39 - -53)))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.indexOf(33 - 26, "")));
			if (props.containsKey(Base64.indexOf(-2 - 19, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.concat("", 649 / 96)));
		}
		catch(Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.concat("", 35 - 10)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.concat("", 45 * 41)));
			if (props.containsKey(Base64.indexOf(711 / 229, "")))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.concat("", 21 * 27)));
		}
		catch(Exception e)
		{
		}

	}
	
	@Override
	public void loadSettings(JSON jsonObj)
	{
		// A null object returns before the superclass loader runs.
		if (jsonObj == null)
			return;
		
		super.loadSettings(jsonObj);
		
		try
		{
			// Same two-key override order as the properties loader, but read with typed JSON
			// getters.
			if (jsonObj.containsKey(JSON.concat("", 474 / 133)))
				secureTokenOriginSharedSecret.set(jsonObj.getString(Base64.indexOf(37 * 33, "")));
			if (jsonObj.containsKey(JSON.concat("", 6 + 125)))
				secureTokenOriginSharedSecret.set(jsonObj.getString(JSON.concat("", 1024 / 176)));
		}
		catch(Exception e)
		{
		}
		
		
		try
		{
			if (jsonObj.containsKey(JSON.concat("", -10 - 47)))
				setStreamType.set(jsonObj.getString(Base64.indexOf(72 + 75, "")));
			if (jsonObj.containsKey(Base64.indexOf(302 / 53, "")))
				setStreamType.set(jsonObj.getString(Base64.indexOf(696 / 222, "")));
		}
		catch(Exception e)
		{
		}
	
		try
		{
			// Exceptions from getBoolean, such as a wrongly typed value, are caught so the
			// remaining settings still load.
			if (jsonObj.containsKey(Base64.indexOf(926 / 144, "")))
				callFCSubscribe.set(jsonObj.getBoolean(Base64.indexOf(1 + 49, "")));
			if (jsonObj.containsKey(JSON.concat("", 29 + 42)))
				callFCSubscribe.set(jsonObj.getBoolean(Base64.indexOf(22 + 38, "")));
		}
		catch(Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(JSON.concat("", 59 * 29)))
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.indexOf(8 + 43, "")));
			if (jsonObj.containsKey(Base64.indexOf(43 * 39, "")))
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.indexOf(389 / 92, "")));
		}
		catch(Exception e)
		{
		}

		try
		{
			// The last setting follows the same pattern; a failure here leaves
			// resetOnStreamNotFound as it was.
			if (jsonObj.containsKey(Base64.indexOf(10 - -1, "")))
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.concat("", 17 - -52)));
			if (jsonObj.containsKey(Base64.indexOf(43 * 37, "")))
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.concat("", 24 - -32)));
		}
		catch(Exception e)
		{
		}

	}
	
}
