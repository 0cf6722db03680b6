package com.lanteza.wms.rtp.model;

/**
 * An SRTP master key and master salt (RFC 3711 section 8.2), as given by an SDP crypto attribute.
 */
public class SRTPMasterKey
{
	/**
	 * Both arrays are the caller's own, stored without copying; either may be null.
	 */
	public byte[] keyBytes = null;
	public byte[] saltBytes = null;

	public SRTPMasterKey(byte[] keyBytes, byte[] saltBytes)
	{
		this.keyBytes = keyBytes;
		this.saltBytes = saltBytes;
	}
}
