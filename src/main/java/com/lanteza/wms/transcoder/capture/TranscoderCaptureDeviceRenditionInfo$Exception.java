/*
 * Unchecked exception class declaring no fields, constructors or message.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceRenditionInfo$Exception extends RuntimeException
{
}
