package com.lanteza.wms.transcoder.vod;

public class TranscoderVODDestination$IOException extends RuntimeException {
}
