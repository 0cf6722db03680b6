package com.lanteza.wms.transcoder.model;

/**
 * A native video encoder frame buffer held by a queued encode frame; no Java code uses its members.
 */
public class TranscoderEncoderFrameBufferAllocation
{
}
