package com.lanteza.wms.transcoder.capture;

/**
 * Capture details the native video decoder fills in for a capture device source; no Java code reads it.
 */
public class TranscoderVideoDecoderCaptureInfo
{
}
