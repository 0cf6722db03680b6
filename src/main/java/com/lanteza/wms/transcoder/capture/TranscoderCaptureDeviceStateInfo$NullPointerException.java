/*
 * Unchecked exception subclass with no members or message defined here.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceStateInfo$NullPointerException extends RuntimeException
{
}
