package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-PRELOAD-HINT of TYPE MAP: the URI of the next media initialization section.
 */
public class TagModelPreloadHintMap extends TagModel
{
	public TagModelPreloadHintMap(String uri)
	{
		super("EXT-X-PRELOAD-HINT");
		setAttribute("TYPE", "MAP", false);
		setAttribute("URI", uri, true);
	}
	
	public String getURI()
	{
		return getAttribute("URI");
	}
}
