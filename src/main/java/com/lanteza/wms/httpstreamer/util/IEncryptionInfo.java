package com.lanteza.wms.httpstreamer.util;

/**
 * Key and initialization vector that an HTTP streamer encryptor is set up with.
 */
public interface IEncryptionInfo
{
	/**
	 * Raw key bytes that the encryptor is initialised with.
	 */
	public byte[] getEncKeyBytes();
	
	public byte[] getEncIVBytes();
}
