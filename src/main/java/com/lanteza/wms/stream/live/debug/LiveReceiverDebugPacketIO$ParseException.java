/*
 * An unchecked exception with no members of its own; the helpers in
 * LiveReceiverDebugPacketIO$Strings catch it.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketIO$ParseException extends RuntimeException
{	
}
