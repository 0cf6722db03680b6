/*
 * Unchecked exception caught and ignored by TranscoderVideoFrameSizeHolder's setters.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoFrameSizeHolder$ArrayOutOfBoundsException extends RuntimeException {

}
