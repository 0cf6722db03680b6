/*
 * Unchecked exception type with no fields, constructors or message of its own.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceInfo$NullPointerException extends RuntimeException
{
}
