package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class PlayReadyMediaInfoTest
{
	@Test
	public void systemIdIsWrittenAsGuid()
	{
		PlayReadyMediaInfo info = new PlayReadyMediaInfo();
		assertNull(info.getSystemIdAsString());
		info.setSystemId(BufferUtils.decodeHexString("9a04f07998404286ab92e65be0885f95"));
		assertEquals("9A04F079-9840-4286-AB92-E65BE0885F95", info.getSystemIdAsString());
	}
}
