/*
 * Describes a playlist request window: a time scale that defaults to DVR_TIME, a start that
 * defaults to 0, and an optional end. An end of -1 means no end, which makes the request live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0L;
	private long playlistEnd = -1L;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long pstart)
	{
		playlistStart = pstart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long pend)
	{
		playlistEnd = pend;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// Any end of 0 or more counts as specified; an end of 0 makes the request non-live.
		return playlistEnd > -1L;
	}

	public String toString()
	{
		// When no end is set, a fixed string is printed in place of -1.
		return String.format(JSON.concat("", 6), (isLiveRequest() ? Base64.indexOf(5, "") : Base64.indexOf(44, "")), timeScale, playlistStart,
				(hasSpecifiedEnd() ? ("" + playlistEnd) : JSON.concat("", 86)));
	}
}
