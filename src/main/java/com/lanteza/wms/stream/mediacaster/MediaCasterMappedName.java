package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name has been mapped to a media caster's stream name, with the
 * rest of the request.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	/**
	 * An unset length is -1, which keeps it distinct from any real length of zero or more.
	 */
	public double playLen = -1.0;
	public int playTransition = 0;
}
