/*
 * Unchecked exception type that declares no fields, constructors or message.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureManager$ParseException extends RuntimeException
{
}
