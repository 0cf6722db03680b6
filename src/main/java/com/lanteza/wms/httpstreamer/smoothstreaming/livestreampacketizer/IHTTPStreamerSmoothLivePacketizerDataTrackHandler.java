package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Supplies the live data track of a Smooth Streaming stream: its description for the manifest
 * and, at each data event time (milliseconds), the text payload of the next data fragment; set
 * with setDataTrackHandler.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	/**
	 * A null result, or a track with no quality levels, keeps the data track out of the manifest.
	 */
	public SmoothStreamingDataTrack getTrackInfo();

	public String getTrackData(long timecode);
}
