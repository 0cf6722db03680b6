/*
 * Holds the working state for one chunk of a VOD transcode: which destination it targets, the
 * H.264 chunk reader supplying its frames and the encoder doing the work, plus its start and stop
 * timecodes, a duration and a frame count. All fields are plain protected values behind
 * unsynchronized getters and setters, so any locking is up to the callers.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;

public class TranscoderVODChunkContext {
	protected TranscoderVODDestination vodDestination = null;
	protected MediaReaderH264Chunk mediaReaderChunk = null;
	protected TranscoderVODEncoder vodEncoder = null;
	/**
	 * Both timecodes default to wall-clock milliseconds at construction, read by two separate
	 * calls, so stop may be a millisecond or so later than start until a setter replaces them.
	 */
	protected long startTimecode = System.currentTimeMillis();
	protected long stopTimecode = System.currentTimeMillis();
	/**
	 * Duration and frame count stay zero until a caller sets them; nothing here derives them from
	 * the timecodes.
	 */
	protected long chunkDuration = 0;
	protected int frameCount = 0;

	public TranscoderVODChunkContext(TranscoderVODDestination vodDestination2, MediaReaderH264Chunk mediaReaderChunk2, TranscoderVODEncoder vodEncoder2) {
		this.vodDestination = vodDestination2;
		this.mediaReaderChunk = mediaReaderChunk2;
		this.vodEncoder = vodEncoder2;
	}

	public TranscoderVODDestination getVODDestination() {
		return this.vodDestination;
	}

	public void setVODDestination(TranscoderVODDestination vodDestination2) {
		this.vodDestination = vodDestination2;
	}

	public MediaReaderH264Chunk getMediaReaderChunk() {
		return this.mediaReaderChunk;
	}

	public void setMediaReaderChunk(MediaReaderH264Chunk mediaReaderChunk2) {
		this.mediaReaderChunk = mediaReaderChunk2;
	}

	public TranscoderVODEncoder getVODEncoder() {
		return this.vodEncoder;
	}

	public void setVODEncoder(TranscoderVODEncoder vodEncoder2) {
		this.vodEncoder = vodEncoder2;
	}

	public long getStartTimecode() {
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode2) {
		this.startTimecode = startTimecode2;
	}

	public long getStopTimecode() {
		return this.stopTimecode;
	}

	public void setStopTimecode(long stopTimecode2) {
		this.stopTimecode = stopTimecode2;
	}

	public long getChunkDuration() {
		return this.chunkDuration;
	}

	public void setChunkDuration(long chunkDuration2) {
		this.chunkDuration = chunkDuration2;
	}

	public int getFrameCount() {
		return this.frameCount;
	}

	public void setFrameCount(int frameCount2) {
		this.frameCount = frameCount2;
	}
}
