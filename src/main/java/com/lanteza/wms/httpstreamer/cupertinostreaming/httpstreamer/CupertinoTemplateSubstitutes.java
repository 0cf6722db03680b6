/*
 * Mutable holder of the strings that CupertinoTemplateStringReplacer reads directly from its
 * public fields, so callers set them before calling makePlaylistSubstitutions. Every field starts
 * empty, which makes the replacer strip that placeholder unless a value is assigned.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoTemplateSubstitutes
{
	public String queryString;
	public String secureToken;
	public String language;
	public String captionFileName;
	
	public String title;
	public String ngrp;
	public String segFormat;
	
	public String host;
	public String sessionId;
	public String encUrl;
	
	public String domainName;
	public String appName;
	public String appInstName;
	public String streamName;

	public String bitrate;
	public String playStart;
	public String playDuration;
	public String playSeek;

	public String dvr;
	public String rendition;

	/**
	 * Empty strings rather than null give every field a defined starting value, and the replacer
	 * treats both empty and null as removal.
	 */
	public CupertinoTemplateSubstitutes()
	{
		queryString = "";
		secureToken = "";
		language = "";
		captionFileName = "";
		title = "";
		ngrp = "";
		segFormat = "";
		host = "";
		sessionId = "";
		encUrl = "";
		domainName = "";
		appName = "";
		appInstName = "";
		streamName = "";
		bitrate = "";
		playStart = "";
		playDuration = "";
		playSeek = "";
		dvr = "";
		rendition = "";
	}
}
