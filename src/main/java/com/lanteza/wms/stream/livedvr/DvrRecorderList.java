/*
 * Holds the DVR recorder definitions keyed by name in one HashMap; a name with no definition gives
 * null from the lookup and false from the contains check.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
