package com.lanteza.wms.request;

/**
 * Stream cipher of an encrypted RTMP connection (one for each direction): encrypts or decrypts len bytes
 * of buffer in place, starting at offset, continuing the key stream of the previous call.
 */
public interface IRTMPEncrypt
{
	/**
	 * RTMPRequestAdapter calls this one method both to decrypt incoming data and to encrypt
	 * outgoing data.
	 */
	public void encrypt(byte[] buffer, int offset, int len);
}
