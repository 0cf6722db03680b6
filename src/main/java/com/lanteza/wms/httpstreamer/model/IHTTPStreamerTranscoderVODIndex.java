package com.lanteza.wms.httpstreamer.model;

/**
 * Index of a VOD file transcoded for an HTTP streamer session.
 */
public interface IHTTPStreamerTranscoderVODIndex
{
}
