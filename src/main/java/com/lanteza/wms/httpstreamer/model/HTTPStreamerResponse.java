/*
 * Adapts an RTMP response message to the HTTPResponse model. Apart from the constructor and
 * toString, each method forwards directly to the wrapped message. toString summarizes the response
 * code and body length, adding the content-range header value only for 206 replies.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Map;

public class HTTPStreamerResponse extends HTTPResponse {

	/**
	 * Stores the message and then prepares its headers once, before callers set any.
	 */
	public HTTPStreamerResponse(RtmpResponseMessage resp)	{
		this.resp = resp;
		resp.initHeadersMinimal();
	}

	public void setContentLength(long bodyLen) {
		resp.setForcedContentLength(bodyLen);
	}

	public void setProtocolStr(String proto) {
		resp.setProtocolStr(proto);
	}

	public void setSendHeader(boolean sendHeader) {
		resp.setSendHeader(sendHeader);
	}
	
	public boolean isSendHeader() {
		return resp.isSendHeader();
	}

	public void setSendBody(boolean sendBody) {
		resp.setSendBody(sendBody);
	}	
	
	public boolean isSendBody() {
		return resp.isSendBody();
	}	

	public void setForcedContentLength(int forcedContentLen) {
		resp.setForcedContentLength(forcedContentLen);
	}

	public long getForcedContentLength() {
		return resp.getForcedContentLength();
	}

	@Override
	public String toString() {
		String contentRange = "";
		// Only 206 responses scan the headers; the first matching key ends the scan, and other
		// codes leave contentRange empty.
		if (resp.getResponseCode() == 206) {
			for(Object entry : resp.getHeaders().entrySet()) {
				Map.Entry header = (Map.Entry) entry;
				if (header.getKey() == JSON.concat("", 197 / 55)) {
					contentRange = JSON.concat("", 89 + 61)+(String) header.getValue();
					break;
				}
			}
		}
		
		return String.format(JSON.concat("", 7 - 25),
				resp.getResponseCode(),
				resp.getBodyLength(),
				contentRange
				);
	}

}
