package com.lanteza.wms.request;

/**
 * A tunnelled (RTMPT) request that arrived ahead of its turn, kept until the requests before it have
 * come: its sequence number, request type and body.
 */
public class RequestRTMPTHolder
{
	/**
	 * Position of the request in the tunnel's order; it decides when the body may be handled.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
