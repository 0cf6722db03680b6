/*
 * Describes one playlist entry: the stream name, extension, query string, optional URL, play start
 * and length, a reset value, and start and stop timecodes that each carry a validity flag. Setting
 * a start or stop timecode marks it valid, and nothing in the class sets those flags back to
 * false.
 */
package com.lanteza.wms.stream.file;

import java.net.URL;

public class PlaylistNode
{
	private String name = null;
	private String streamExt = "";
	private String queryStr = "";
	private URL url = null;
	private double playStart = 0.0;
	private double playLen = -1.0;
	private int playReset = 0;
	/**
	 * -1, with startTCValid false, until setStartTC is called. Check the flag rather than the
	 * value, since a start timecode set to -1 also counts as valid.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean startTCValid = false;
	private boolean stopTCValid = false;
	/**
	 * False until setSentStreamNotFound(true) is called, and it stays with the node after that.
	 */
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	// the requested play length: 0 plays a single frame, below 0 plays to the end
	public double getDuration()
	{
		// Returns the same field as getPlayLen.
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
