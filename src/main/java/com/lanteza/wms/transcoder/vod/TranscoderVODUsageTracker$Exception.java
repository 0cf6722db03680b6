/*
 * Unchecked exception with no members beyond the default constructor.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODUsageTracker$Exception extends RuntimeException {}
