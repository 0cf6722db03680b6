package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Marks an HLS session whose VOD file has been indexed for the VOD transcoder; the renditions are
 * kept in the session as HTTPStreamerCupertinoTranscoderVODDestinationIndex by bitrate.
 */
public class HTTPStreamerCupertinoTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
}
