/*
 * Unchecked exception with only the implicit no-argument constructor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBaseException extends RuntimeException
{
}
