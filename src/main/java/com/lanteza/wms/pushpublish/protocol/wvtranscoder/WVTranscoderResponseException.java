/*
 * Unchecked exception type with no fields, message or constructor of its own.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class WVTranscoderResponseException extends RuntimeException {
}
