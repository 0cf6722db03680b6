package com.lanteza.wms.pushpublish.protocol.shoutcast;

public class PushPublishShoutcastXTEAEncryption {
	private final int rounds = 32;
	private final int blockSize = 8;
	private final int delta = 0x9e3779b9;
	private final int decryptSumInit = 0xc6ef3720;
	private int key[] = new int[4];
	private boolean decrypt = false;

	/** Initializes the cipher with the given key bytes
	 * 
	 * @param key key bytes
	 */
	public void engineInit(byte[] key) {
		generateSubKeys(key);
	}

	/** Returns the encrypted string as lowercase hex
	 * 
	 * @param pwd cleartext string
	 * @return hex encoded ciphertext
	 */
	public String returnEncryptedString(String pwd) {
		int paddedLength = 0;

		int len = pwd.length();
		int padder = blockSize - (len % blockSize);
		if (padder == blockSize)
			padder = 0;

		paddedLength = len + padder;
		String cryptedPassword = "";
		byte[] cryptedPass = null;
		byte[] cleartext = pad(pwd, paddedLength, (byte) 0); // pad with zeros

		String hex = null;
		for (int q = 0; q < paddedLength / blockSize; q++) {
			cryptedPass = engineCrypt(cleartext, q << 3);
			for (int u = 0; u < cryptedPass.length; u++) {
				hex = Integer.toHexString(cryptedPass[u] & 0xFF);
				hex = (hex.length() < 2 ? "0" : "") + hex;
				cryptedPassword += hex;
			}
		}

		return cryptedPassword;
	}

	/** Returns the processed 8 byte block
	 * 
	 * @param dataIn input data
	 * @param offset offset of the block in the input data
	 * @return processed block
	 */
	public byte[] engineCrypt(byte[] dataIn, int offset) {
		int v0 = ((dataIn[offset++] & 0xFF) << 8);
		v0 = ((v0 + (dataIn[offset++] & 0xFF)) << 8);
		v0 = ((v0 + (dataIn[offset++] & 0xFF)) << 8);
		v0 += (dataIn[offset++] & 0xFF);
		int v1 = ((dataIn[offset++] & 0xFF) << 8);
		v1 = ((v1 + (dataIn[offset++] & 0xFF)) << 8);
		v1 = ((v1 + (dataIn[offset++] & 0xFF)) << 8);
		v1 += (dataIn[offset++] & 0xFF);

		int z, y, sum, n;

		int roundCount = this.rounds;
		n = roundCount--;

		if (!this.decrypt) {
			z = v1;
			sum = 0;
			while (n-- > 0) {
				v0 += ((z << 4 ^ z >>> 5) + z) ^ (sum + key[sum & 3]);
				sum += this.delta;
				z = v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + key[sum >> 11 & 3]);
			}

		} else {
			y = v0;
			sum = this.decryptSumInit;
			while (n-- > 0) {
				v1 -= ((y << 4 ^ y >>> 5) + y) ^ (sum + key[sum >> 11 & 3]);
				sum -= this.delta;
				y = v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
			}
		}

		n = 0;
		byte[] data = new byte[8];
		data[n++] = (byte) (v0 >>> 24);
		data[n++] = (byte) (v0 >>> 16);
		data[n++] = (byte) (v0 >>> 8);
		data[n++] = (byte) (v0);
		data[n++] = (byte) (v1 >>> 24);
		data[n++] = (byte) (v1 >>> 16);
		data[n++] = (byte) (v1 >>> 8);
		data[n++] = (byte) (v1);
		return data;
	}

	/** Builds the key words from the key bytes
	 * 
	 * @param data key bytes
	 */
	public void generateSubKeys(byte[] data) {
		int i;
		int j = 0;
		for (i = 0; i < 4; i++) {
			key[i] = data[j++];
			key[i] = key[i] << 8;
			key[i] += data[j++];
			key[i] = key[i] << 8;
			key[i] += data[j++];
			key[i] = key[i] << 8;
			key[i] += data[j++];
		}
	}

	/** Used for padding 
	 * 
	 * @param p source string
	 * @param len padded length
	 * @param padChar pad char value
	 * @return padded bytes
	 */
	public byte[] pad(String p, int len, byte padChar) {
		byte[] tb = new byte[len];
		byte[] tbp = p.getBytes();
		int i;
		int padder = len - p.length();

		for (i = 0; i < tbp.length; i++)
			tb[i] = tbp[i];
		for (i = 0; i < padder; i++)
			tb[tbp.length + i] = padChar;
		return tb;
	}
}
