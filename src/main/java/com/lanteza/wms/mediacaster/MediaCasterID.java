package com.lanteza.wms.mediacaster;

/**
 * Source of the ids of a virtual host's media casters, counting up from a first id. The caller
 * synchronizes on it.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int firstId)
	{
		this.mediaCasterId = firstId;
	}

	public int incMediaCasterID()
	{
		// Returns the current id, then advances, so the first call returns firstId. Not
		// synchronized.
		return mediaCasterId++;
	}
}
