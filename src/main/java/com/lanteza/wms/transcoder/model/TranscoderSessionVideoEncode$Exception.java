/*
 * Declares an unchecked exception with no members beyond those RuntimeException provides.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionVideoEncode$Exception
  extends RuntimeException
{}
