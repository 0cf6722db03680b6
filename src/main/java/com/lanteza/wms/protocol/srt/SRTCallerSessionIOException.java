/*
 * Unchecked exception with no members; SRTCallerSession.sendData catches it.
 */
package com.lanteza.wms.protocol.srt;

public class SRTCallerSessionIOException extends RuntimeException {

}
