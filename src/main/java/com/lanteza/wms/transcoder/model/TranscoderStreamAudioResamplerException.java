/*
 * Unchecked exception with only the implicit no-argument constructor and no members.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamAudioResamplerException extends RuntimeException
{
}
