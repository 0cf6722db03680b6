package com.lanteza.wms.pushpublish.model;

/**
 * An entry (chunk) of an HTTP push publisher's playlist; the protocol subclasses add what their playlists need.
 */
public class PushPublishHTTPPlaylistEntry
{
	/** the entry is out of the playlist window and its chunk is to be deleted at the destination */
	public boolean delete = false;

	/**
	 * A new entry is kept at the destination until delete is set.
	 */
	public PushPublishHTTPPlaylistEntry()
	{
	}
}
