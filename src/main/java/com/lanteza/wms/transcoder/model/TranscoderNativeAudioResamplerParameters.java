package com.lanteza.wms.transcoder.model;

/**
 * Resampler settings handed to the native audio decoder and encoder; no Java code reads or fills it.
 */
public class TranscoderNativeAudioResamplerParameters
{
}
