package com.lanteza.wms.transcoder.model;

/**
 * An array of longs the native transcoder fills in (the capture device ids); no Java code reads it.
 */
public class TranscoderNativeArrayLong
{
}
