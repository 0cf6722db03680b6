/*
 * Unchecked exception that adds nothing to the implicit no-argument constructor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudioException extends RuntimeException
{
}
