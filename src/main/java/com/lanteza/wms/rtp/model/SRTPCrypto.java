/*
 * Holds the cipher, the MAC and the per-packet IV for one key type, which
 * SRTPKeyContext.updateCrypto fills and refreshes before each packet. Offsets are relative to
 * ssrcPos, and each operation works in place on the given array.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.SRTPUtils;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class SRTPCrypto
{
	protected int keyType = SRTPKeyContext.KEYTYPE_RTP;
	protected Cipher cipher = null;
	protected Mac mac = null;
	protected byte iv[] = new byte[16];
	protected byte salt[] = new byte[14];
	protected int encFooterLen = 0;
	protected int authFooterLen = 0;
	protected byte rocBuffer[] = new byte[4];
	protected byte resultBuffer[] = new byte[20];
	protected long mki = SRTPKeyContext.MKI_NONE;
	protected long mkiCurr = SRTPKeyContext.MKI_NONE;
	protected long sessionIdCurr = -1;
	
	public SRTPCrypto(int keyType)
	{
		this.keyType = keyType;
	}

	public void encrypt(byte[] data, int ssrcPos, int length, int headerLength)
	{
		// Transforms the bytes between header and footer. Example: length 100, headerLength 12 and
		// encFooterLen 10 give 78 bytes starting at ssrcPos + 12.
		SRTPUtils.cryptoBuffer(
			cipher,
			iv,
			data, ssrcPos + headerLength,
			length - (headerLength + encFooterLen),
			data, ssrcPos + headerLength);
	}
	
	public void decrypt(byte[] data, int ssrcPos, int length, int headerLength)
	{
		// Applies the same transform as encrypt, using the IV that updateCrypto set up.
		encrypt(data, ssrcPos, length, headerLength);
	}
	
	public boolean authenticate(byte[] data, int ssrcPos, int length, long roc, int authLen)
	{
		// The MAC covers length minus authFooterLen bytes plus the roc, and the authLen bytes at
		// the packet end are checked against it; writeAuth makes the same call with the final flag
		// false.
		return SRTPUtils.authenticateRTP(
			mac,
			data, ssrcPos,
			length - authFooterLen,
			roc,
			rocBuffer,
			resultBuffer,
			data, (ssrcPos + length) - authLen,
			authLen,
			true);
	}
	
	public void writeAuth(byte[] data, int ssrcPos, int length, long roc, int authLen)
	{
		SRTPUtils.authenticateRTP(
			mac,
			data, ssrcPos,
			length - authFooterLen,
			roc,
			rocBuffer,
			resultBuffer,
			data, (ssrcPos + length) - authLen,
			authLen,
			false);
	}
	
	public int getEncFooterLen()
	{
		return encFooterLen;
	}
	
	public long getMKI()
	{
		return this.mki;
	}
	
	public void setMKI(long mki)
	{
		this.mki = mki;
	}
	
	
}
