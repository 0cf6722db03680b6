/*
 * Holds the timing of one DASH segment: overall, video and audio start and stop timecodes, plus
 * its position index, encryption info and creation date. Setters store values as given with no
 * range checks, so nothing here enforces that a stop timecode follows its start. Every field
 * starts at 0 or null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase  implements IHTTPStreamerMPEGDashIndexItem {
	
	/**
	 * All six timecodes default to 0, so an item that is never given times reports a zero-length
	 * span.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long startTimecodeVideo = 0;
	private long stopTimecodeVideo = 0;
	private long startTimecodeAudio = 0;
	private long stopTimecodeAudio = 0;
	private int index = 0;
	/**
	 * Stays null until setEncInfo runs, so getEncInfo returns null for an item with no encryption
	 * info set.
	 */
	private CencInfo encInfo = null;
	private Date creationDate = null;
	
	@Override
	public long getStartTimecode() {
		return startTimecode;
	}
	@Override
	public void setStartTimecode(long startTimeCode) {
		this.startTimecode = startTimeCode;
	}
	@Override
	public long getStopTimecode() {
		return stopTimecode;
	}
	@Override
	public void setStopTimecode(long stopTimecode) {
		this.stopTimecode = stopTimecode;
	}
	@Override
	public long getStartTimecodeVideo() {
		return startTimecodeVideo;
	}
	@Override
	public void setStartTimecodeVideo(long startTimecodeVideo) {
		this.startTimecodeVideo = startTimecodeVideo;
	}
	@Override
	public long getStopTimecodeVideo() {
		return stopTimecodeVideo;
	}
	@Override
	public void setStopTimecodeVideo(long stopTimecodeVideo) {
		this.stopTimecodeVideo = stopTimecodeVideo;
	}
	@Override
	public long getStartTimecodeAudio() {
		return startTimecodeAudio;
	}
	@Override
	public void setStartTimecodeAudio(long startTimecodeAudio) {
		this.startTimecodeAudio = startTimecodeAudio;
	}
	@Override
	public long getStopTimecodeAudio() {
		return stopTimecodeAudio;
	}
	@Override
	public void setStopTimecodeAudio(long stopTimecodeAudio) {
		this.stopTimecodeAudio = stopTimecodeAudio;
	}
	@Override
	public int getIndex() {
		return index;
	}
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	@Override
	public void setEncInfo(CencInfo encInfo) {
		this.encInfo = encInfo;
	}
	@Override
	public CencInfo getEncInfo() {
		return encInfo;
	}
	/**
	 * Keeps the caller's Date object itself, not a copy, so later changes to that object show
	 * through getCreationDate.
	 */
	@Override
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	@Override
	public Date getCreationDate() {
		return creationDate;
	}	
	
}
