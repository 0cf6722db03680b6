/*
 * Unchecked exception, so it can be thrown without being declared.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureSessionInfo$ArrayOutOfBoundsException extends RuntimeException
{
}
