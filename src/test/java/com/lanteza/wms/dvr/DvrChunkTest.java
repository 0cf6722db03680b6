/*
 * Checks that two DvrChunks built from the same values are equal and have equal hash codes, so a
 * HashSet finds one through the other, and that toString works without an encryption holder.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DvrChunkTest
{
	/**
	 * Builds a chunk with fixed timing, bitrate and bytes; passing the same holder keeps the
	 * holder from making two chunks differ.
	 */
	private static DvrChunk chunk(DvrEncryptionInfoHolder holder)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		chunk.setUtcStart(5004000);
		chunk.setPacketStart(1000);
		chunk.setBitrate(800000);
		chunk.setBytes(new byte[] { 1, 2, 3 });
		chunk.setEncrypts(holder);
		return chunk;
	}

	@Test
	public void equalChunksFindEachOtherInAHashSet()
	{
		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		DvrChunk first = chunk(holder);
		DvrChunk second = chunk(holder);
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());

		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		chunks.add(first);
		// contains uses hashCode to pick the bucket and equals to match, so both must agree.
		assertTrue(chunks.contains(second));
	}

	@Test
	public void aChunkWithoutEncryptionInfoPrints()
	{
		// as a chunk read back from an unencrypted recording: its header carries no encryption holder
		assertNotNull(chunk(null).toString());
	}
}
