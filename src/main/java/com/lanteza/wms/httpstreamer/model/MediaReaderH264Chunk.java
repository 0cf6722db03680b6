package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP streaming chunk to be read from an MP4 file by MediaReaderH264HTTPBase.
 *
 * fillChunk reads from timecodeStart (milliseconds) for timecodeDuration, starting at video
 * sample sampleVideoStart (-1 when there is no video) up to sampleVideoStop (-1: to the end
 * of the file, -2: to the stop time). fillChunkAudio/fillChunkVideo read one track from
 * startSample up to endSample (-1: up to lastTimecode / endTimecode), times in the track's
 * 100ns timescale. The packets read end up in packets; successful tells whether reading worked.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	
	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = 0;
	/**
	 * Only values above 0 stop a track read. The check is made whether or not endSample is set.
	 */
	public long endTimecode = -1;
	public long lastTimecode = -1;
	
	public boolean includeAudio = true;
	public boolean includeVideo = true;
	public boolean includeData = true;
	/**
	 * Only used by fillChunk; the single-track reads ignore it.
	 */
	public boolean keyFrameOnly = false;
	
	public int chunkDurationTarget = 0;
	/**
	 * A value of 0 or below means no transcoding. A positive value selects the VOD transcoder
	 * index keyed by this number as text.
	 */
	public int bitrate = -1;
	
	public boolean successful = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
