/*
 * An unchecked exception type that adds no members to RuntimeException; reset catches it.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelDataAll$IOException extends RuntimeException
{

}
