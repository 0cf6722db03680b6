/*
 * Unchecked exception that the TranscoderVideoU30MXBean wrappers catch and map to defaults.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoU30MXBean$NullPointerException extends RuntimeException {

}
