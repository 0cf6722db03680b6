package com.lanteza.wms.protocol.srt.socket;

/**
 * Unchecked exception that SRTSocketBase catches to return default values instead.
 */
public class SRTSocketParseException extends RuntimeException {
}
