/*
 * Unchecked exception; the util's setters catch it around each field assignment.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class WVTranscoderUtilException extends RuntimeException {
}
