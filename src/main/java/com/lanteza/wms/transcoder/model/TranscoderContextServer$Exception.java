/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderContextServer$Exception extends RuntimeException {
}
