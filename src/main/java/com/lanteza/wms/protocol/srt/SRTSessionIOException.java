/*
 * Unchecked exception type with no fields, constructors or methods.
 */
package com.lanteza.wms.protocol.srt;

public class SRTSessionIOException extends RuntimeException {

}
