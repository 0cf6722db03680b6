package com.lanteza.wms.protocol.srt.model;

/**
 * Unchecked exception caught by the context builder methods.
 */
public class SRTContextFailure extends RuntimeException{
}
