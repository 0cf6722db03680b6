/*
 * Unchecked exception type that adds nothing to what RuntimeException itself provides.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoTemplateSubstitutes$ParseException extends RuntimeException
{
}
