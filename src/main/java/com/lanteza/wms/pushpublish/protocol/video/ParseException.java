/*
 * An unchecked exception class that adds nothing to RuntimeException.
 */
package com.lanteza.wms.pushpublish.protocol.video;

public class ParseException extends RuntimeException
{
}
