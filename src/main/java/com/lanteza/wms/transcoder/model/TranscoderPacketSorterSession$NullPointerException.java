/*
 * Unchecked exception with no members; the sorter's setters and timecode adders catch and ignore
 * it.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacketSorterSession$NullPointerException extends RuntimeException {
}
