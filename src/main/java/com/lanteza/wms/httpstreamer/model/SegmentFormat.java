package com.lanteza.wms.httpstreamer.model;

/**
 * Container format a segment is requested in: CMAF (fragmented MP4) audio or video track.
 */
public enum SegmentFormat
{
	/**
	 * Only these two values exist; each segment carries one track type.
	 */
	CMAF_AUDIO,
	CMAF_VIDEO
}
