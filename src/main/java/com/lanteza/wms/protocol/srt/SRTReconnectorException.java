/*
 * Unchecked exception with no members; SRTReconnector catches it in quit, resetWaitTime and
 * hasWaitElapsed.
 */
package com.lanteza.wms.protocol.srt;

public class SRTReconnectorException extends RuntimeException {

}
