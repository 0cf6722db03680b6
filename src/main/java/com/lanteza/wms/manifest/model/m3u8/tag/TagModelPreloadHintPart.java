package com.lanteza.wms.manifest.model.m3u8.tag;

/**
 * EXT-X-PRELOAD-HINT of TYPE PART: the URI of the next partial segment, not yet available.
 */
public class TagModelPreloadHintPart extends TagModel
{
	public TagModelPreloadHintPart(String uri)
	{
		super("EXT-X-PRELOAD-HINT");
		// Written as #EXT-X-PRELOAD-HINT:TYPE=PART,URI="..."; PlaylistWriter puts it after all
		// segments.
		setAttribute("TYPE", "PART", false);
		setAttribute("URI", uri, true);
	}
	
	public String getURI()
	{
		return getAttribute("URI");
	}
}
