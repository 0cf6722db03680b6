/*
 * Declares an unchecked exception type with no members of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataParseException extends RuntimeException {

}
