/*
 * Unchecked exception type with no members beyond the implicit constructor.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureTargetVideoException extends RuntimeException
{
}
