/*
 * Unchecked exception with no members beyond the implicit constructor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceDataException extends RuntimeException
{
}
