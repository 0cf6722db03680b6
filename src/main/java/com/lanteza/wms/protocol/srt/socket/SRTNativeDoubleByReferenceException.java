/*
 * Unchecked exception type that declares no members of its own.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeDoubleByReferenceException extends RuntimeException {
}
