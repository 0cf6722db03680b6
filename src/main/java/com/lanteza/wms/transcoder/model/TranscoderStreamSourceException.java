/*
 * Unchecked exception declaring no constructor or field of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceException extends RuntimeException
{
}
