/*
 * Carries a response code, 500 until set, and a payload, null until set.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class PushPublishWVTranscoderResponse {
	public int responseCode = 500;
	public String payload = null;
}
