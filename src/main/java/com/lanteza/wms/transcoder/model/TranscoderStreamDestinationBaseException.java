/*
 * Unchecked exception declaring no fields, constructors or methods.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBaseException extends RuntimeException
{
}
