/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODContext$Exception extends RuntimeException {
}
