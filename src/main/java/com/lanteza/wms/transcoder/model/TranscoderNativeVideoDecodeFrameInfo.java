package com.lanteza.wms.transcoder.model;

/**
 * Per-frame decode details the native video decoder can fill in; no Java code reads it.
 */
public class TranscoderNativeVideoDecodeFrameInfo
{
}
