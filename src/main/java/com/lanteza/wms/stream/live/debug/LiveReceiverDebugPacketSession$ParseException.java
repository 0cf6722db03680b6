/*
 * Unchecked exception with no message or cause, constructed only with no arguments.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketSession$ParseException extends
		RuntimeException {

	public LiveReceiverDebugPacketSession$ParseException() {
		super();
	}
}
