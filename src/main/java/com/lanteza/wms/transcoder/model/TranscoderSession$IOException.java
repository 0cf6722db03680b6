/*
 * Unchecked exception type declaring no fields, constructors or methods.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSession$IOException extends RuntimeException
{
}
