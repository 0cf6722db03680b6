/*
 * Unchecked exception with no members; SRTStatisticsMonitorStrings catches it in both helpers.
 */
package com.lanteza.wms.protocol.srt;

public class SRTStatisticsMonitorException extends RuntimeException {

}
