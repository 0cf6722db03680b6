/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelData$NullPointerException extends RuntimeException
{

}
