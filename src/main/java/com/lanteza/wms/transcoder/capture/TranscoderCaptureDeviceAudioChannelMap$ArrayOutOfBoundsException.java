/*
 * An unchecked exception type that adds no members to RuntimeException; toJSON, hashCode and
 * equals catch it.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioChannelMap$ArrayOutOfBoundsException extends RuntimeException
{

}
