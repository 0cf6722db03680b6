package com.lanteza.wms.transcoder.model;

/**
 * Overlay settings handed to a capture device by the native transcoder; no Java code reads or fills it.
 */
public class TranscoderCaptureDeviceOverlayInfo
{
}
