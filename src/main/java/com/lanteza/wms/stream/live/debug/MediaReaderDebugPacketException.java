/*
 * Unchecked exception the debug packet reader catches, returning null or zero instead.
 */
package com.lanteza.wms.stream.live.debug;

public class MediaReaderDebugPacketException extends RuntimeException
{
}
