/*
 * Unchecked exception; CdnStringDecoder catches it and falls back to null or zero.
 */
package com.lanteza.wms.pushpublish.protocol.video;

public class CdnParseException extends RuntimeException {
}
