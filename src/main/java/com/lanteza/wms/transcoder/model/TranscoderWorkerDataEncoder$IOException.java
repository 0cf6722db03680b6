/*
 * Unchecked exception with no fields, constructors or methods of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderWorkerDataEncoder$IOException extends RuntimeException {

}
