/*
 * Checks that updateCrypto, with a key derivation rate of 4, builds the packet IV from the full
 * packet index, 70000, and not from the index divided by the rate.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.util.SRTPUtils;

import javax.crypto.Mac;
import javax.crypto.NullCipher;

import org.junit.Test;

public class SRTPKeyContextTest
{
	@Test
	public void packetIVUsesTheFullIndexWithAKeyDerivationRate()
	{
		SRTPKeyContext context = new SRTPKeyContext();
		context.putMasterKey(SRTPKeyContext.MKI_NONE, new SRTPMasterKey(new byte[16], new byte[14]));
		context.setKeyDerivationRate(4);

		// session keys already derived for r = 70000 DIV 4 (the cipher names are hidden strings)
		SRTPCrypto crypto = new SRTPCrypto(SRTPKeyContext.KEYTYPE_RTP);
		crypto.cipher = new NullCipher();
		crypto.mac = new Mac(null, null, null) {};
		crypto.mkiCurr = SRTPKeyContext.MKI_NONE;
		crypto.sessionIdCurr = 70000 / 4;
		// A nonzero salt (1, 2, 3 and so on) goes into both the computed and the expected IV, so
		// the two can differ only in how the index is used.
		for (int i = 0; i < crypto.salt.length; i++)
			crypto.salt[i] = (byte)(i + 1);

		assertTrue(context.updateCrypto(crypto, SRTPKeyContext.MKI_NONE, 70000, 0x11223344L));
		byte[] expected = new byte[16];
		// The expected IV is built from index 70000 itself and SSRC 0x11223344.
		SRTPUtils.updateIVCrypto(expected, crypto.salt, 0x11223344L, 70000);
		assertArrayEquals(expected, crypto.iv);
	}
}
