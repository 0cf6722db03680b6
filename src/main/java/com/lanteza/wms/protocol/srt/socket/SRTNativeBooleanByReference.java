/*
 * Mutable holder whose public field returns a boolean from native calls.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeBooleanByReference {
    public boolean value = false;
}
