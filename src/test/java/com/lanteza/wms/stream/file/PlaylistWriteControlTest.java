/*
 * Checks PlaylistWriteControl's video filter. By default every frame passes, and the filter levels
 * 3, 1 and 0 decide which FLV frame types get through.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistWriteControlTest
{
	// FLV video tag first bytes: frame type in the high nibble, AVC codec id 7
	private static final int KEY_FRAME = 0x17;
	private static final int INTER_FRAME = 0x27;
	private static final int DISPOSABLE_FRAME = 0x37;

	@Test
	public void videoFilterDropsFramesByType()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		assertTrue(control.testVideoFrame(DISPOSABLE_FRAME));

		// At level 3 key and inter frames pass, but disposable frames are dropped.
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(KEY_FRAME));
		assertTrue(control.testVideoFrame(INTER_FRAME));
		assertFalse(control.testVideoFrame(DISPOSABLE_FRAME));

		// At level 1 only key frames pass; at level 0 nothing passes, not even a key frame.
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(KEY_FRAME));
		assertFalse(control.testVideoFrame(INTER_FRAME));

		control.setVideoFilter(0);
		assertFalse(control.testVideoFrame(KEY_FRAME));
	}
}
