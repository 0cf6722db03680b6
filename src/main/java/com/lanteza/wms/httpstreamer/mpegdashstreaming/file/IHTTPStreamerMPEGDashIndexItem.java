package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * One segment of an MPEG-DASH representation: its index (segment number), its start and stop
 * timecodes (overall, video and audio track, in the track timescale), its encryption and the
 * time it was made.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	/**
	 * MediaReaderH264MPEGDash stores milliseconds in all start and stop values, and fillChunk
	 * reads start and stop as a millisecond range.
	 */
	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public long getStartTimecodeVideo();

	public void setStartTimecodeVideo(long startTimecodeVideo);

	public long getStopTimecodeVideo();

	public void setStopTimecodeVideo(long stopTimecodeVideo);

	public long getStartTimecodeAudio();

	public void setStartTimecodeAudio(long startTimecodeAudio);

	public long getStopTimecodeAudio();

	public void setStopTimecodeAudio(long stopTimecodeAudio);

	public int getIndex();

	/**
	 * indexFile numbers fragments from 1. fillChunk treats the fragment whose index equals the
	 * item count as the last.
	 */
	public void setIndex(int index);

	public void setEncInfo(CencInfo encInfo);

	public CencInfo getEncInfo();

	public void setCreationDate(Date creationDate);

	public Date getCreationDate();
}
