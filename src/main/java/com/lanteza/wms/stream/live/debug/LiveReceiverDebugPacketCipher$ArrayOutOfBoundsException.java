/*
 * An unchecked exception type that declares no fields, constructors or methods of its own.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketCipher$ArrayOutOfBoundsException extends RuntimeException {
}
