package com.lanteza.wms.protocol.srt.socket;

/**
 * Unchecked exception type that declares no fields or constructors of its own.
 */
public class SRTSocketSettingException extends RuntimeException {
}
