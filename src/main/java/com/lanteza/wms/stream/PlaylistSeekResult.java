/*
 * Carries the outcome of a playlist seek. It is created with the timecode that was searched for,
 * then filled through setResults with the stream position, result timecode, status and detail. The
 * video position and video timecode are filled by their own setters.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultStatus = 0;
	private int resultDetail = 0;

	/**
	 * Both result timecodes start at the searched timecode, so a seek that sets no result reports
	 * the position it was asked for. Status and detail stay 0 and both positions stay null until
	 * they are set.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	/**
	 * Leaves the video timecode and the video position untouched, since they are set separately.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultStatus, int resultDetail)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultStatus = resultStatus;
		this.resultDetail = resultDetail;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
