/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDestinationException extends RuntimeException {

}
