/*
 * Mutable holder whose public field returns a String; starts null until filled.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeStringByReference {
    public String value = null;
}
