package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * Marks an MPEG-DASH session whose VOD file is transcoded; its renditions are kept in the
 * session's transcoder destination map as HTTPStreamerMPEGDashTranscoderVODDestinationIndex.
 */
public class HTTPStreamerMPEGDashTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
}
