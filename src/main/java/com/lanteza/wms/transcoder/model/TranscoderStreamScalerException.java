/*
 * Unchecked exception that declares nothing beyond the implicit no-argument constructor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamScalerException extends RuntimeException
{
}
