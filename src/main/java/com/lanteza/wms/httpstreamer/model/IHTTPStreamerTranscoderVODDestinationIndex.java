package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * Index of one VOD transcoder destination (rendition) of an HTTP streamer session, kept in the
 * session by its bitrate.
 */
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * The destination, one rendition, that this index entry was built from.
	 */
	public TranscoderVODDestination getTranscoderVODDestination();
}
