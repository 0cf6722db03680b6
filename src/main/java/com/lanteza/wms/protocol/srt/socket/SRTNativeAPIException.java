/*
 * Unchecked exception caught around stream ID validator setup and validation.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeAPIException extends RuntimeException {
}
