/*
 * Unchecked exception caught by both SRTStringUtil methods, turning failures into null or 0.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTStringUtilException extends RuntimeException {
}
