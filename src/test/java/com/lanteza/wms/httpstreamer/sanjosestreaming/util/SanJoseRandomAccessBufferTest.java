/*
 * Writes two nested boxes, each a four-byte size placeholder and a type, into a buffer that starts
 * at 4 bytes. It then checks that writeAtomSize filled in each size from its start offset and that
 * the buffer grew.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SanJoseRandomAccessBufferTest
{
	@Test
	public void nestedBoxSizesAreFilledInAndBufferGrows()
	{
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		long outer = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write("abst".getBytes());
		long inner = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write("asrt".getBytes());
		buffer.write(7);
		buffer.writeAtomSize(inner);
		// Only bytes 2 and 3 are written, so the total is 8 + 8 + 1 + 2 = 19 and the inner box is
		// 9.
		buffer.write(new byte[] {1, 2, 3}, 1, 2);
		buffer.writeAtomSize(outer);
		buffer.close();

		byte[] bytes = buffer.toArray();
		assertEquals(19, bytes.length);
		assertArrayEquals(new byte[] {0, 0, 0, 19}, java.util.Arrays.copyOfRange(bytes, 0, 4));
		assertArrayEquals(new byte[] {0, 0, 0, 9}, java.util.Arrays.copyOfRange(bytes, 8, 12));
		assertEquals(7, bytes[16]);
		assertEquals(3, bytes[18]);
	}
}
