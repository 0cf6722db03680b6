/*
 * Checks how a media caster stream item manages its caster. The caster is created by class name
 * and kept alive while locks or players hold the item. Once both are gone and the keep-alive time
 * has passed, doWatchdog shuts the caster down. RecordingCaster logs each call the item makes, in
 * order, so the tests can check both the sequence and which calls happened.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class MediaCasterStreamItemTest
{
	// media caster created by class name through MediaCasterFactory; records what the item asks of it
	public static class RecordingCaster implements IMediaCaster
	{
		/**
		 * Static, so the tests can reach instances that the factory creates by reflection. newItem
		 * clears it first so each test sees only its own caster.
		 */
		static List<RecordingCaster> created = new ArrayList<RecordingCaster>();
		List<String> calls = new ArrayList<String>();

		public RecordingCaster()
		{
			created.add(this);
		}

		/**
		 * Logs the id it is given. The tests expect "init myStream", so the id passed here is the
		 * stream name given to the item's init.
		 */
		public void init(MediaCasterStreamItem item, MediaCasterItem def, IApplicationInstance appInstance, String mediaCasterId, String streamExt) { calls.add("init " + mediaCasterId); }
		public String getMediaCasterId() { return null; }
		public int getMediaCasterType() { return 0; }
		public MediaCasterItem getMediaCasterDef() { return null; }
		public MediaCasterStreamItem getMediaCasterStreamItem() { return null; }
		public IVHost getVHost() { return null; }
		public IMediaStream getStream() { return null; }
		public int getIdleTimeout() { return 0; }
		public boolean isStreamIsRunning() { return false; }
		public void setStreamRunning(boolean isRunning) { }
		public void registerPlayer(IMediaStreamPlay player) { calls.add("register"); }
		public void unregisterPlayer(IMediaStreamPlay player) { calls.add("unregister"); }
		/**
		 * Returns false, so the item's own lock, player and keep-alive checks decide whether
		 * doWatchdog returns true.
		 */
		public boolean doWatchdog() { calls.add("watchdog"); return false; }
		public void forceReset() { calls.add("reset"); }
		public void shutdown(boolean activeShutdown) { calls.add("shutdown"); }
		public void sessionOpened(IoSession session) { }
		public void sessionClosed(IoSession session) { }
	}

	private MediaCasterStreamItem newItem(int keepAliveTime)
	{
		RecordingCaster.created.clear();
		MediaCasterItem def = new MediaCasterItem("test", "live", RecordingCaster.class.getName());
		// A keep-alive of 0 lets an unused item shut down at the first watchdog call.
		def.setKeepAliveTime(keepAliveTime);
		MediaCasterStreamItem item = new MediaCasterStreamItem(1);
		item.init("myStream", "mp4", def, null, null, null);
		return item;
	}

	@Test
	public void unusedItemShutsItsCasterDownAfterKeepAlive()
	{
		MediaCasterStreamItem item = newItem(0);
		item.acquire();
		item.acquire();
		// Two acquires create a single caster.
		assertEquals(1, RecordingCaster.created.size());
		RecordingCaster caster = RecordingCaster.created.get(0);
		assertEquals("init myStream", caster.calls.get(0));

		item.release();
		// One lock is still held, so the watchdog keeps the item and only forwards the call to the
		// caster.
		assertFalse(item.doWatchdog());
		assertEquals("watchdog", caster.calls.get(caster.calls.size() - 1));

		item.release();
		// With no locks left and a keep-alive of 0, the watchdog returns true, invalidates the
		// item, shuts the caster down and drops its reference.
		assertTrue(item.doWatchdog());
		assertFalse(item.isValid());
		assertEquals("shutdown", caster.calls.get(caster.calls.size() - 1));
		assertEquals(null, item.getMediaCaster());
	}

	@Test
	public void playerKeepsItemAliveUntilUnregistered()
	{
		MediaCasterStreamItem item = newItem(0);
		// A null player is enough here. Registering it creates the caster and raises the player
		// count.
		IMediaStreamPlay player = null;
		item.registerPlayer(player);
		RecordingCaster caster = RecordingCaster.created.get(0);
		assertEquals(1, item.getPlayerCount());
		assertFalse(item.doWatchdog());

		item.unregisterPlayer(player);
		assertEquals(0, item.getPlayerCount());
		// Once the only player is unregistered, nothing holds the item and the watchdog ends it.
		assertTrue(item.doWatchdog());
		assertTrue(caster.calls.contains("register"));
		assertTrue(caster.calls.contains("unregister"));
		assertTrue(caster.calls.contains("shutdown"));
	}

	@Test
	public void keepAliveTimeHoldsIdleItem()
	{
		MediaCasterStreamItem item = newItem(60000);
		// acquireAndRelease leaves the lock count at 0.
		item.acquireAndRelease();
		assertEquals(0, item.getLockCount());
		// The nonzero keep-alive time means the idle item is kept and still valid.
		assertFalse(item.doWatchdog());
		assertTrue(item.isValid());
	}
}
