/*
 * Unchecked exception type with no members of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderWorkerVideoDecoder$Exception extends RuntimeException {

}
