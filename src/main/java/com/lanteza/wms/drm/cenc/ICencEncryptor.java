package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/**
 * Common Encryption (ISO/IEC 23001-7) sample encryptor.
 */
public interface ICencEncryptor
{
	/**
	 * Set up the cipher with the content key of the encryption info.
	 */
	public void init(IEncryptionInfo encryptionInfo);

	/**
	 * Start a new sample.
	 * 
	 * @return the initialization vector of the sample
	 */
	public byte[] startEncryption();

	/**
	 * @return the encrypted bytes of data[dataStart .. dataStart+size)
	 */
	public byte[] encryptData(byte[] data, int dataStart, int size);

	/**
	 * Cipher block size in bytes; the AES cipher of Common Encryption uses 16-byte blocks.
	 */
	public int getBlockSize();
}
