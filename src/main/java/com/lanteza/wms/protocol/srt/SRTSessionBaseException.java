/*
 * Unchecked exception with no members; SRTSessionBase catches it in its accessors.
 */
package com.lanteza.wms.protocol.srt;

public class SRTSessionBaseException extends RuntimeException {

}
