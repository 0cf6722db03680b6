/*
 * Unchecked exception without message or fields, so throwing methods need no throws clause.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionVideoException extends RuntimeException
{
}
