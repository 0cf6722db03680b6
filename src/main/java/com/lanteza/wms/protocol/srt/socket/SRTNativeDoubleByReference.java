/*
 * Mutable holder whose public field returns a double, starting at zero.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTNativeDoubleByReference {
    public double value = 0.0D;
}
