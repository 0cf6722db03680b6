/*
 * Loads optional ShoutCast stream settings from either a WMSProperties map or a JSON object into
 * Unitialized holders. Both loaders first return on a null source, then delegate to the superclass
 * loader, then read each setting only when its key is present. Most settings sit in their own try
 * block, so a bad value for one leaves that field untouched without stopping the rest.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each holder is set only when its key is found, so an absent key leaves it in whatever state
	 * it already had.
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> sourceHostName = new Unitialized<Boolean>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	

	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null source returns before super.loadSettings, so inherited settings are skipped as
		// well.
		if (props == null)
			return;
		
		super.loadSettings(props);
		
		try
		{
			// Two keys feed the same field; when both are present the second assignment wins.
			if (props.containsKey(JSON.concat("", 24 - 63)))
				characterEncoding.set(props.getPropertyStr(JSON.concat("", 44 + 8)));
			if (props.containsKey(JSON.concat("", 47 * 27)))
				characterEncoding.set((String)props.get(JSON.concat("", 90 + 95)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.concat("", 61 * 63)))
				mp3GroupCount.set(getInt(props.get(Base64.indexOf(1 - -18, ""))));
		}
		catch (Exception e)
		{
		}		
		
		try
		{
			if (props.containsKey(JSON.concat("", 34 - 27)))
				aacGroupCount.set(getInt(props.get(JSON.concat("", 48 - 45))));
		}
		catch (Exception e)
		{
		}	
		
		try
		{
			// A non-Boolean value makes the cast throw ClassCastException, which the empty catch
			// swallows.
			if (props.containsKey(JSON.concat("", 96 - 59)))
				sourceHostName.set((Boolean)props.get(JSON.concat("", 372 / 81)));
		}
		catch (Exception e)
		{
		}
		
		// This lookup has no try block, so a non-Boolean value throws ClassCastException out of
		// loadSettings.
		if (props.containsKey(Base64.indexOf(-13 - -48, "")))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(JSON.concat("", 198 / 35)));
	}

	@Override
	public void loadSettings(JSON jsonObj)
	{
		if (jsonObj == null)
			return;
		
		// Mirrors the properties loader, but uses typed JSON getters instead of casts.
		super.loadSettings(jsonObj);
		
		try
		{
			if (jsonObj.containsKey(Base64.indexOf(70 + 37, "")))
				characterEncoding.set(jsonObj.getString(Base64.indexOf(19 * 29, "")));
			if (jsonObj.containsKey(JSON.concat("", 37 * 51)))
				characterEncoding.set(jsonObj.getString(JSON.concat("", 87 - 69)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(JSON.concat("", 15 + 14)))
				mp3GroupCount.set(jsonObj.getInt(JSON.concat("", 28 + 64)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(JSON.concat("", 865 / 172)))
				aacGroupCount.set(jsonObj.getInt(Base64.indexOf(-35 - -23, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (jsonObj.containsKey(JSON.concat("", 527 / 103)))
				sourceHostName.set(jsonObj.getBoolean(Base64.indexOf(31 * 63, "")));
		}
		catch (Exception e)
		{
		}

		// Again outside any try block, so an exception from getBoolean reaches the caller.
		if (jsonObj.containsKey(Base64.indexOf(96 + 102, "")))
			setTimecodesBasedOnSystemClock.set(jsonObj.getBoolean(JSON.concat("", 19 * 55)));
	}

}
