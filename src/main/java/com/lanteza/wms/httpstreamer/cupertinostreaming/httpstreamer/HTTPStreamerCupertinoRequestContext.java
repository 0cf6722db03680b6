package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * What one HLS request asks for (playlist, chunk list, media chunk, subtitle list or subtitle
 * chunk), handed to modules' onHTTPCupertinoStreamerRequest; playlist requests also say whether
 * the playlist entries are written as relative URLs.
 */
public class HTTPStreamerCupertinoRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	/**
	 * Stays 0 until setRequestType is called; it tells which kind of HLS request this is.
	 */
	private int requestType = 0;
	/**
	 * Both relative flags start true, so playlist entries are written as relative URLs unless a
	 * module handling onHTTPCupertinoStreamerRequest clears them.
	 */
	private boolean relativePlaylistItems = true;
	private boolean relativePlaylistPlaylists = true;

	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
}
