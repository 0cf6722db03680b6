package com.lanteza.wms.httpstreamer.model;

/**
 * A requested stream name resolved for an HTTP streamer: the name as requested, the name after
 * play aliases, the MediaCaster repeater name and the media reader extension (mp4, mp3, ...).
 */
public class HTTPStreamerStreamNameParts
{
	/**
	 * Every part starts null and stays null unless it is resolved.
	 */
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;
}
