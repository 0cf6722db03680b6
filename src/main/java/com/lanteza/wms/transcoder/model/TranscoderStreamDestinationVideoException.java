/*
 * Unchecked exception type declaring no members of its own.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationVideoException extends RuntimeException
{
}
