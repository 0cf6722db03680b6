package com.lanteza.wms.protocol.srt.socket;

/**
 * Unchecked exception, caught by SRTSocketFactory, which then returns null.
 */
public class SRTSocketCreateException extends RuntimeException {
}
