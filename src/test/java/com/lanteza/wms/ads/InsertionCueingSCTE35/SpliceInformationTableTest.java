package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import org.junit.Test;

public class SpliceInformationTableTest
{
	@Test
	public void timeSignalCommandAndDescriptorAreReadFromTheSection() throws Exception
	{
		byte[] b = {
			(byte)0xfc, 0x30, 32,						// table id, section length
			0,											// protocol version
			0, (byte)0x87, 0x65, 0x43, 0x21,			// not encrypted, pts adjustment
			(byte)0xff,									// cw index
			(byte)0xff, (byte)0xf0, 5,					// tier 0xfff, splice command length 5
			6, (byte)0xff, 0x23, 0x45, 0x67, (byte)0x89,	// time_signal, time 0x123456789
			0, 10,										// descriptor loop length
			0, 8, 'C', 'U', 'E', 'I', 0, 0, 0, 7,		// avail descriptor
			0, 0, 0, 0 };								// CRC
		MPEG2Section section = new MPEG2Section();
		section.write(b);

		SpliceInformationTable sit = new SpliceInformationTable(section);

		assertEquals(0x87654321L, sit.ptsAdjustment);
		SpliceTime time = ((SpliceTimeSignalCommand)sit.command).time;
		assertTrue(time.timeSpecified);
		assertEquals(0x123456789L, time.ptsTime);
		assertArrayEquals(new byte[] { 'C', 'U', 'E', 'I', 0, 0, 0, 7 }, sit.spliceDescriptors.get(0).data);
	}
}
