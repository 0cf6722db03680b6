package com.lanteza.wms.webrtc.dtls;

/**
 * DTLS record helpers.
 */
public class DTLSUtils
{
	// name of a TLS/DTLS record content type (RFC 5246 section 6.2.1, RFC 6520)
	public static String contentTypeToString(int contentType)
	{
		switch (contentType)
		{
			case 20:
				return "change_cipher_spec";
			case 21:
				return "alert";
			case 22:
				return "handshake";
			case 23:
				return "application_data";
			case 24:
				return "heartbeat";
			default:
				// Values outside 20..24 keep their number, so unexpected records stay
				// identifiable.
				return "unknown(" + contentType + ")";
		}
	}
}
