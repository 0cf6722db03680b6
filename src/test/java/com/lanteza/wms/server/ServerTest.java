package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

public class ServerTest
{
	@Test
	public void aKeyThatDoesNotDecodeIsRefusedAndNothingIsRecorded()
	{
		MediaStreamBase.sinfo.clear();
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-0123456789abcdef"));
		assertFalse(Server.decodeSS(""));
		assertTrue(MediaStreamBase.sinfo.isEmpty());
	}
}
