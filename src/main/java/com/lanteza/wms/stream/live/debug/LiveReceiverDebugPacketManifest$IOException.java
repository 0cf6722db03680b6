/*
 * Unchecked exception with no message or cause, built only through its no-argument constructor.
 */
package com.lanteza.wms.stream.live.debug;

public class LiveReceiverDebugPacketManifest$IOException extends
		RuntimeException {

	public LiveReceiverDebugPacketManifest$IOException() {
		super();
	}
}
