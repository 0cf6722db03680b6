/*
 * An unchecked exception type that adds no members to RuntimeException; getVal and getLen catch it
 * and return zero.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureAncillaryDataUtils$IOException extends RuntimeException
{

}
