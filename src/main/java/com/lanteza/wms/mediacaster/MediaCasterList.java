/*
 * Holds media caster definitions by name. getMediaCasterDefs returns the live map so callers can
 * fill it, and a lookup of an unknown name returns null.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}
