/*
 * Keeps media reader definitions in a HashMap keyed by name. The getter hands out the map itself,
 * and looking up an unknown name returns null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}
}
