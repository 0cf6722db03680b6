/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODChunkContext$Exception extends RuntimeException {
}
