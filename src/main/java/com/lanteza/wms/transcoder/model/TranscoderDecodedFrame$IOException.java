/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame$IOException extends RuntimeException {
}
