/*
 * Unchecked exception caught and ignored by TranscoderVideoU30Resources' setters.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoU30Resources$IOException extends RuntimeException {
}
