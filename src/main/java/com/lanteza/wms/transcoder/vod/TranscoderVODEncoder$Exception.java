/*
 * Unchecked exception that TranscoderVODEncoder.release catches and ignores.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODEncoder$Exception extends RuntimeException {}
