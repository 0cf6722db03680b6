/*
 * Unchecked exception with no fields or constructors of its own.
 */
package com.lanteza.wms.transcoder.model;

public class U30HelperInitException extends RuntimeException
{
}
