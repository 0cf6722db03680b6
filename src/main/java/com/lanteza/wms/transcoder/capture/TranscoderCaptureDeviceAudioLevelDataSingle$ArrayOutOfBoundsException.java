/*
 * An unchecked exception type that adds no members to RuntimeException; toJSON and toBuffer catch
 * it.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelDataSingle$ArrayOutOfBoundsException extends RuntimeException
{

}
