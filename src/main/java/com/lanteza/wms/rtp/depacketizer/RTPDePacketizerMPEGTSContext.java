/*
 * Holds a set of optional stream-handling settings (alignment, B-frame and incomplete-frame
 * handling, system-time mapping, PID, program and language filters, bitrates, AAC types and M2TS
 * timecodes) and fills them from either a WMSProperties map or a JSON object. Each setting is a
 * public Unitialized wrapper, and loadSettings calls set on it only when its key check passes and
 * the value converts, so settings missing from the source keep whatever they held before. Both
 * overloads walk the same settings in the same order, each inside its own try block, so a bad
 * value drops only that one setting. Calling the overloads one after the other layers the sources,
 * with the later call overwriting just the settings it finds.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * Carries no logic beyond loading, and its fields are public, so callers read each wrapper
 * directly after one or more loadSettings calls.
 */
public class RTPDePacketizerMPEGTSContext 
{
	/**
	 * Each field starts as an empty wrapper created here and is changed only through set, so a
	 * field whose key never appears stays exactly as constructed.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer settings are converted through MediaCasterStreamContext.getInt in the properties
	 * overload and through JSON.getInt in the JSON overload, so the accepted input forms depend on
	 * those two helpers.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * Typed as Long, unlike the other numeric settings, which are Integer.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	public Unitialized<Boolean> removeRepeatStartCodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> hasM2TSTimeCodes = new Unitialized<Boolean>();
	public Unitialized<Integer> aacObjectType = new Unitialized<Integer>();
	public Unitialized<Integer> aacObjectExtensionType = new Unitialized<Integer>();
	
	/**
	 * Reads each setting from the properties map in turn. Boolean, Long and String values are
	 * taken by a direct cast, while most integers go through getInt. Any exception from a cast or
	 * conversion is caught and ignored, and the method never throws for a bad entry.
	 */
	public void loadSettings(WMSProperties wmsProperties)
	{
		// With no map there is nothing to read, and every field keeps its current value.
		if (wmsProperties == null)
			return;
		// One try block per setting keeps a failure local. For example, a String stored where a
		// Boolean is expected throws ClassCastException here, and only audioIsAligned is skipped.
		try
		{
			// Two keys are checked for this setting. When both are present, the second block runs
			// last and its value replaces the first.
			if (wmsProperties.containsKey(Base64.indexOf(1145 / 204, "")))
				audioIsAligned.set((Boolean)wmsProperties.get(Base64.indexOf(20 - -58, "")));
			if (wmsProperties.containsKey(Base64.indexOf(13 - 46, "")))
				audioIsAligned.set((Boolean)wmsProperties.get(Base64.indexOf(16 - 54, "")));
		}
		catch (Exception e) {}

		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(767 / 170, "")))
				videoIsAligned.set((Boolean)wmsProperties.get(JSON.concat("", -1 - -46)));
			if (wmsProperties.containsKey(JSON.concat("", 121 + 69)))
				videoIsAligned.set((Boolean)wmsProperties.get(Base64.indexOf(27 * 19, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (wmsProperties.containsKey(JSON.concat("", 31 * 25)))
				adjustBFrameTimecodes.set((Boolean)wmsProperties.get(JSON.concat("", 792 / 151)));
			if (wmsProperties.containsKey(Base64.indexOf(11 + 28, "")))
				adjustBFrameTimecodes.set((Boolean)wmsProperties.get(Base64.indexOf(63 - 44, "")));
		}
		catch (Exception e) {}

		try
		{
			if (wmsProperties.containsKey(JSON.concat("", 13 * 19)))
				dropIncompleteVideoFrames.set((Boolean)wmsProperties.get(JSON.concat("", 16 - -29)));
			if (wmsProperties.containsKey(JSON.concat("", 1664 / 251)))
				dropIncompleteVideoFrames.set((Boolean)wmsProperties.get(Base64.indexOf(19 + 64, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(36 - -60, "")))
				logIncompleteVideoFrames.set((Boolean)wmsProperties.get(Base64.indexOf(5 * 45, "")));
			if (wmsProperties.containsKey(Base64.indexOf(49 * 21, "")))
				logIncompleteVideoFrames.set((Boolean)wmsProperties.get(JSON.concat("", -61 - -6)));
		}
		catch (Exception e) {}

		try
		{
			// Only one key is checked for this setting, so there is no second value that can
			// override it.
			if (wmsProperties.containsKey(JSON.concat("", -14 - 27)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", 37 - 25))));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(JSON.concat("", 20 - -33)))
				mapTimeToSystemTime.set((Boolean)wmsProperties.get(Base64.indexOf(-41 - -61, "")));
		}
		catch (Exception e) {}
		try
		{
			// The direct cast needs a boxed Long. An Integer value, such as 5000 parsed as an int,
			// throws ClassCastException, and the window is left unset.
			if (wmsProperties.containsKey(Base64.indexOf(37 * 55, "")))
				mapTimeToSystemTimeWindow.set((Long)wmsProperties.get(JSON.concat("", 59 + 76)));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(-59 - 26, "")))
				importAC3.set((Boolean)wmsProperties.get(JSON.concat("", 17 * 41)));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(-62 - 2, "")))
				removeRepeatStartCodes.set((Boolean)wmsProperties.get(Base64.indexOf(3 * 5, "")));
		}
		catch (Exception e) {}

		try
		{
			// Filter IDs go through getInt instead of a cast, so the stored form only has to be
			// something that helper accepts.
			if (wmsProperties.containsKey(Base64.indexOf(410 / 62, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", 23 + 89))));
			if (wmsProperties.containsKey(Base64.indexOf(9 * 3, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(Base64.indexOf(74 + 70, ""))));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(46 - 42, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(Base64.indexOf(1065 / 220, ""))));
			if (wmsProperties.containsKey(Base64.indexOf(51 * 63, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", -27 - 1))));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(JSON.concat("", 991 / 175)))
				programIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", 419 / 136))));
			if (wmsProperties.containsKey(JSON.concat("", 283 / 44)))
				programIDFilter.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", 53 * 31))));
		}
		catch (Exception e) {}
		try
		{
			// Language filters are cast straight to String, so any non-String value is skipped.
			if (wmsProperties.containsKey(Base64.indexOf(399 / 70, "")))
				audioLanguageFilter.set((String)wmsProperties.get(Base64.indexOf(269 / 83, "")));
			if (wmsProperties.containsKey(Base64.indexOf(106 + 108, "")))
				audioLanguageFilter.set((String)wmsProperties.get(JSON.concat("", 54 + 71)));
		}
		catch (Exception e) {}
		
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(17 * 21, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", 1104 / 247))));
			if (wmsProperties.containsKey(Base64.indexOf(214 / 43, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(wmsProperties.get(JSON.concat("", -38 - -41))));
		}
		catch (Exception e) {}
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(66 + 107, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(wmsProperties.get(Base64.indexOf(45 + 87, ""))));
			if (wmsProperties.containsKey(JSON.concat("", 7 * 7)))
				videoBitrate.set(MediaCasterStreamContext.getInt(wmsProperties.get(Base64.indexOf(39 * 39, ""))));
		}
		catch (Exception e) {}
		
		try
		{
			if (wmsProperties.containsKey(Base64.indexOf(291 / 67, "")))
				hasM2TSTimeCodes.set((Boolean)wmsProperties.get(Base64.indexOf(91 - 36, "")));
		}
		catch (Exception e) {}
		
		try
		{
			// Unlike the other integer settings, this one is cast directly to Integer rather than
			// converted, so a value held in another form such as a String fails the cast and is
			// ignored.
			if (wmsProperties.containsKey(Base64.indexOf(108 + 118, "")))
				aacObjectType.set((Integer)wmsProperties.get(Base64.indexOf(40 + 124, "")));
		}
		catch (Exception e) {}
		
		try
		{
			// The value is fetched with getProperty rather than get, and the result must still
			// cast to Integer or the setting is skipped.
			if (wmsProperties.containsKey(JSON.concat("", 40 + 123)))
				aacObjectExtensionType.set((Integer)wmsProperties.getProperty(JSON.concat("", 126 + 76)));
		}
		catch (Exception e) {}
	}

	/**
	 * Mirrors the properties overload setting for setting, but lets the JSON accessors
	 * (getBoolean, getInt, getLong, getString) do the typing. Any exception they throw is
	 * swallowed per setting.
	 */
	public void loadSettings(JSON json)
	{
		// A null object leaves every field untouched, the same as the properties overload.
		if (json == null)
			return;

		try
		{
			// As in the map version, a setting with two keys takes the second one's value when
			// both keys exist.
			if (json.containsKey(Base64.indexOf(733 / 214, "")))
				audioIsAligned.set(json.getBoolean(Base64.indexOf(1073 / 162, "")));
			if (json.containsKey(JSON.concat("", 23 * 39)))
				audioIsAligned.set(json.getBoolean(Base64.indexOf(600 / 94, "")));
		}
		catch (Exception e) {}

		try
		{
			if (json.containsKey(Base64.indexOf(-11 - -36, "")))
				videoIsAligned.set(json.getBoolean(JSON.concat("", 87 + 61)));
			if (json.containsKey(JSON.concat("", 88 + 50)))
				videoIsAligned.set(json.getBoolean(Base64.indexOf(87 + 53, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (json.containsKey(JSON.concat("", -64 + 79)))
				adjustBFrameTimecodes.set(json.getBoolean(JSON.concat("", 4 - -25)));
			if (json.containsKey(JSON.concat("", 16 - -19)))
				adjustBFrameTimecodes.set(json.getBoolean(Base64.indexOf(323 / 81, "")));
		}
		catch (Exception e) {}

		try
		{
			if (json.containsKey(Base64.indexOf(64 - 36, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.concat("", 39 * 27)));
			if (json.containsKey(Base64.indexOf(128 / 31, "")))
				dropIncompleteVideoFrames.set(json.getBoolean(JSON.concat("", 765 / 119)));
		}
		catch (Exception e) {}

		try
		{
			if (json.containsKey(JSON.concat("", 81 + 102)))
				logIncompleteVideoFrames.set(json.getBoolean(JSON.concat("", -25 - -38)));
			if (json.containsKey(JSON.concat("", 1129 / 166)))
				logIncompleteVideoFrames.set(json.getBoolean(Base64.indexOf(27 - -41, "")));
		}
		catch (Exception e) {}

		try
		{
			// Single-key setting. The getInt result is stored as-is, with no range check here.
			if (json.containsKey(Base64.indexOf(1384 / 230, "")))
				videoExtensionCountMax.set(json.getInt(Base64.indexOf(50 - 8, "")));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(JSON.concat("", 45 * 35)))
				mapTimeToSystemTime.set(json.getBoolean(JSON.concat("", 281 / 65)));
		}
		catch (Exception e) {}
		try
		{
			// Read with getLong, so unlike the map overload the stored number does not have to be
			// a boxed Long already.
			if (json.containsKey(JSON.concat("", -40 - 23)))
				mapTimeToSystemTimeWindow.set(json.getLong(Base64.indexOf(916 / 253, "")));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(Base64.indexOf(6 + 98, "")))
				importAC3.set(json.getBoolean(Base64.indexOf(4 - -11, "")));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(Base64.indexOf(39 - 22, "")))
				removeRepeatStartCodes.set(json.getBoolean(Base64.indexOf(15 * 59, "")));
		}
		catch (Exception e) {}

		try
		{
			if (json.containsKey(JSON.concat("", 111 - 37)))
				audioPIDFilter.set(json.getInt(Base64.indexOf(105 + 72, "")));
			if (json.containsKey(JSON.concat("", -14 + 124)))
				audioPIDFilter.set(json.getInt(Base64.indexOf(13 - -21, "")));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(JSON.concat("", 19 * 7)))
				videoPIDFilter.set(json.getInt(Base64.indexOf(108 - 28, "")));
			if (json.containsKey(Base64.indexOf(83 + 101, "")))
				videoPIDFilter.set(json.getInt(JSON.concat("", 21 * 63)));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(JSON.concat("", -32 - 2)))
				programIDFilter.set(json.getInt(Base64.indexOf(20 + 50, "")));
			if (json.containsKey(Base64.indexOf(63 * 19, "")))
				programIDFilter.set(json.getInt(JSON.concat("", 9 - 35)));
		}
		catch (Exception e) {}
		try
		{
			// If getString throws for this key, the exception is swallowed and the second key's
			// block does not run, because both checks share one try.
			if (json.containsKey(Base64.indexOf(-1 - -58, "")))
				audioLanguageFilter.set(json.getString(Base64.indexOf(-54 - 46, "")));
			if (json.containsKey(JSON.concat("", 31 - -4)))
				audioLanguageFilter.set(json.getString(Base64.indexOf(690 / 181, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (json.containsKey(Base64.indexOf(34 + 118, "")))
				audioBitrate.set(json.getInt(JSON.concat("", 393 / 57)));
			if (json.containsKey(Base64.indexOf(180 / 55, "")))
				audioBitrate.set(json.getInt(Base64.indexOf(101 + 21, "")));
		}
		catch (Exception e) {}
		try
		{
			if (json.containsKey(JSON.concat("", 21 * 49)))
				videoBitrate.set(json.getInt(Base64.indexOf(20 + 47, "")));
			if (json.containsKey(JSON.concat("", 43 - -1)))
				videoBitrate.set(json.getInt(Base64.indexOf(123 + 110, "")));
		}
		catch (Exception e) {}
		
		try
		{
			if (json.containsKey(Base64.indexOf(62 + 95, "")))
				hasM2TSTimeCodes.set(json.getBoolean(Base64.indexOf(871 / 130, "")));
		}
		catch (Exception e) {}
		
		try
		{
			// Here aacObjectType is read through getInt, so it accepts what that accessor accepts
			// rather than needing the exact Integer type the map overload's cast requires.
			if (json.containsKey(JSON.concat("", 14 - 44)))
				aacObjectType.set(json.getInt(JSON.concat("", 59 * 37)));
		}
		catch (Exception e) {}
		
		try
		{
			// Last setting read. Once it is done, every field either holds a value from this JSON
			// or keeps what it held before the call.
			if (json.containsKey(JSON.concat("", 88 - 11)))
				aacObjectExtensionType.set(json.getInt(JSON.concat("", 27 - 4)));
		}
		catch (Exception e) {}
	}
}
