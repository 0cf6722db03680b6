/*
 * Unchecked exception with no members beyond the default constructor.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODSession$Exception extends RuntimeException {}
