/*
 * Unchecked exception type with no members of its own beyond what RuntimeException provides.
 */
package com.lanteza.wms.transcoder.capture;

@SuppressWarnings("serial")
public class TranscoderCaptureDeviceCaptureInputVideo$IOException extends RuntimeException
{}
