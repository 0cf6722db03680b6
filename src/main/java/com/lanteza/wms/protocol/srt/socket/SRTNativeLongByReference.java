/*
 * Mutable holder whose public field returns a long, such as socket handles.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeLongByReference {
    public long value = 0L;
}
