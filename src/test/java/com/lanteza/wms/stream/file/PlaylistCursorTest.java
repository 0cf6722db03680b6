/*
 * Checks three pieces of PlaylistCursor state. An interrupt only breaks a play round while the
 * cursor is inside the reader. Fast play scales timecodes by their distance from the start
 * timecode. Codec configs are compared by content so that an unchanged config is not sent again.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyAPlayRoundInsideTheReader()
	{
		PlaylistCursor cursor = new PlaylistCursor();

		// no play round running: nothing to stop, the next round may start
		cursor.setInterruptPlay();
		// Outside the reader the interrupt leaves no break pending, so a round that starts later
		// is not cut short.
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());

		cursor.leaveReader();
		// Leaving the reader clears the break, so the next round runs normally.
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void fastPlayDividesTheTimeSinceItsStart()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Without fast-play settings the timecode is returned unchanged.
		assertEquals(3000, cursor.calcTCAdj(3000));

		FastPlaySettings fastPlay = new FastPlaySettings()
		{
			public double getMultiplier()
			{
				return 4.0;
			}
		};
		fastPlay.setStartTC(1000);
		cursor.setFastPlaySettings(fastPlay);
		// 1000 + (3000 − 1000) / 4 = 1500. For a timecode of 0 the distance of 1000 still adds
		// 250, giving 1250, so the distance counts on either side of the start.
		assertEquals(1500, cursor.calcTCAdj(3000));
		// playing backwards
		assertEquals(1250, cursor.calcTCAdj(0));
	}

	@Test
	public void codecConfigIsSentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// nothing to send for a codec without a config
		assertTrue(cursor.compareAndSetVideoCodecConfig(null));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		// A new array with equal bytes returns true, so configs are compared by content, not by
		// reference.
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		// audio is tracked apart
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[] {1, 3}));
	}
}
