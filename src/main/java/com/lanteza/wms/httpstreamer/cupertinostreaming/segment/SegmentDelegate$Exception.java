/*
 * Declares an unchecked exception with no members beyond those of RuntimeException.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

public class SegmentDelegate$Exception extends RuntimeException
{
}
