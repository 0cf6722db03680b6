package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());

		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void seekingStopsPlayRounds()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void eachWriteRoundStartsWithClearedResults()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		results.setHitEnd(true);
		results.incAudioPackets();
		results.setLastTC(100);
		results.setLastTC(250);
		assertEquals(100, results.getFirstTC());
		assertEquals(250, results.getLastTC());

		results = cursor.getWriteResults();
		assertFalse(results.isHitEnd());
		assertEquals(0, results.getAudioPackets());
		assertEquals(-1, results.getFirstTC());
	}

	@Test
	public void writtenPacketsMoveTheLastTimecode()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastVideoTC(400);
		cursor.setLastAudioTC(420);
		assertEquals(420, cursor.getLastTC());
		cursor.setLastBroadcastTC(430);
		assertEquals(430, cursor.getLastTCAdj());
	}

	@Test
	public void fastPlayDividesTheTimeSinceItsStart()
	{
		PlaylistCursor cursor = new PlaylistCursor();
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
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		// audio is tracked apart
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[] {1, 3}));
	}

	@Test
	public void resetRestartsTheNodeButKeepsItsPlace()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistNode node = new PlaylistNode();
		cursor.setNode(node);
		cursor.setLastTC(5000);
		cursor.setStartTCOffset(2000);
		cursor.setSeekType(1);
		cursor.addSeekType(1);
		cursor.addSeekType(1);
		assertEquals(1, cursor.getSeekTypes().size());
		cursor.setSendAbsVideoTC(false);
		cursor.setEndTC(9000);
		cursor.setForceVideoTC(400);

		cursor.reset();

		assertEquals(0, cursor.getSeekType());
		assertTrue(cursor.getSeekTypes().isEmpty());
		assertTrue(cursor.isSendAbsVideoTC());
		assertEquals(-1, cursor.getEndTC());
		assertEquals(-1, cursor.getForceVideoTC());
		assertSame(node, cursor.getNode());
		assertEquals(5000, cursor.getLastTC());
		assertEquals(2000, cursor.getStartTCOffset());
	}
}
