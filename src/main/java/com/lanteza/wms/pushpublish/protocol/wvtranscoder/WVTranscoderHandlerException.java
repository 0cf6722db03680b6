/*
 * Unchecked exception; the handler catches it and returns null, zero or nothing.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class WVTranscoderHandlerException extends RuntimeException {
}
