/*
 * An unchecked exception type that adds no members to RuntimeException; toString catches it.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelParams$ParseException extends RuntimeException
{

}
