/*
 * Mutable holder whose public field returns an int, such as ports.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeIntByReference {
    public int value = 0;
}
