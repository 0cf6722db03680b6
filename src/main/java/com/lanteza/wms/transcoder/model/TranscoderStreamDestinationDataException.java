/*
 * Unchecked exception carrying no message or cause of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationDataException extends RuntimeException
{
}
