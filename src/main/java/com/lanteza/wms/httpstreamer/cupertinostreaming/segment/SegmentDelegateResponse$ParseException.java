/*
 * Declares an empty unchecked exception, told apart from other RuntimeExceptions only by its type.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public class SegmentDelegateResponse$ParseException extends RuntimeException
{

}
