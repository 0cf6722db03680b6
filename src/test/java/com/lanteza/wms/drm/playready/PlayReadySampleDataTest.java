/*
 * Checks how PlayReadySampleData lays out per-sample IVs and sub-sample tables after flush, and
 * that PlayReadyKeyInfo keeps its header string, equality and clone consistent.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

public class PlayReadySampleDataTest
{
	/**
	 * Builds an 8-byte IV whose first byte tells the samples apart and whose last byte is 1.
	 */
	private static PlayReadyEncryptionResult result(int ivByte)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(new byte[] {(byte) ivByte, 0, 0, 0, 0, 0, 0, 1});
		return result;
	}

	@Test
	public void subSampleTablesAreWrittenForAllSamplesOnceOneHasThem()
	{
		PlayReadySampleData data = new PlayReadySampleData();
		PlayReadyEncryptionResult video = result(1);
		// Only this sample gets a segment, yet flush writes a table for both samples.
		video.addSegment(5, 100);
		data.add(video);
		data.add(result(2));
		data.flush();

		assertTrue(data.isSubSamples());
		assertEquals(2, data.getCount());
		// 26 bytes: the first IV (8), a sub-sample count of 1 (2), one entry with 5 as a two-byte
		// field and 100 as a four-byte field (6), the second IV (8) and its count of 0 (2).
		assertEquals(8 + 2 + 6 + 8 + 2, data.getSize());
		PacketFragment fragment = data.getFragments().get(0);
		byte[] expected = {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 5, 0, 0, 0, 100, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0};
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(fragment.getBuffer(), fragment.getOffset(), fragment.getOffset() + fragment.getLen()));
	}

	@Test
	public void samplesWithoutSubSamplesOnlyCarryTheirIv()
	{
		PlayReadySampleData data = new PlayReadySampleData();
		data.add(result(1));
		data.add(result(2));
		data.flush();

		assertFalse(data.isSubSamples());
		// Two 8-byte IVs and no count fields make 16 bytes.
		assertEquals(16, data.getSize());
	}

	@Test
	public void onDemandHeaderLeavesTheKeyInfosHeaderVersionAsSet()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setWRMHeaderVersion("4.0.0.0");
		PlayReadyKeyInfo same = new PlayReadyKeyInfo();
		same.setWRMHeaderVersion("4.0.0.0");

		// The result is discarded; the test only checks that this call leaves keyInfo equal to an
		// untouched key info with the same version.
		keyInfo.getWRMHeaderStr(true);

		assertTrue(keyInfo.getWRMHeaderStr(false).contains("4.0.0.0"));
		assertEquals(same, keyInfo);
	}

	@Test
	public void keyInfoCloneKeepsTheHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setWRMDSID("dsid");
		keyInfo.addWRMCustomAttribute("CID", "cid");

		// The clone must equal the original and build the same header string.
		PlayReadyKeyInfo copy = (PlayReadyKeyInfo) keyInfo.clone();

		assertEquals(keyInfo, copy);
		assertEquals(keyInfo.getWRMHeaderStr(false), copy.getWRMHeaderStr(false));
	}
}
