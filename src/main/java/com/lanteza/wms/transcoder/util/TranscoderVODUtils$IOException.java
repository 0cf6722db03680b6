/*
 * Declares an unchecked exception type that adds nothing to RuntimeException.
 */
package com.lanteza.wms.transcoder.util;

public class TranscoderVODUtils$IOException extends RuntimeException {
}
