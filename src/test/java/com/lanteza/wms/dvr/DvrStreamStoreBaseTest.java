/*
 * Checks that the first chunk stored by a DvrStreamStoreBase triggers exactly one notifyTimeReset.
 * Its TimeMapRecord must tie DVR time 0 to the first packet's packet timecode and UTC timecode.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class DvrStreamStoreBaseTest
{
	/**
	 * Storage, purge, chunk retrieval and artifact removal do nothing here, so only the base
	 * class's recording logic runs, on an in-memory DvrInternalManifest.
	 */
	private static class MemoryStore extends DvrStreamStoreBase
	{
		MemoryStore(IDvrStreamManager dvrManager)
		{
			super(dvrManager, "myStream.0");
		}

		@Override
		protected void initializeStorageSystem()
		{
		}

		@Override
		protected void initPurgeController()
		{
		}

		@Override
		public void createManifest()
		{
			manifest = new DvrInternalManifest();
		}

		@Override
		protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
		{
			return null;
		}

		@Override
		protected void removeArtifacts(Collection<DvrManifestEntry> purgedEntries)
		{
		}
	}

	@Test
	public void theFirstChunkNotifiesTheNewTimeMapping()
	{
		List<Object[]> resets = new ArrayList<Object[]>();
		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class, "getDvrApplicationContext", new DvrApplicationContext(null));
		IDvrStreamManager stub = TestStubs.stub(null, IDvrStreamManager.class, "getApplicationInstance", appInstance);
		// The proxy records the arguments of each notifyTimeReset call, then forwards every call,
		// that one included, to the stub.
		IDvrStreamManager dvrManager = (IDvrStreamManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("notifyTimeReset"))
				resets.add(args);
			return method.invoke(stub, args);
		});
		MemoryStore store = new MemoryStore(dvrManager);
		// The store goes through init and startRecording, in that order, before any chunk is
		// stored.
		store.init();
		store.startRecording();

		DvrPacketHolder video = new DvrPacketHolder();
		video.setPacketTimecode(5000);
		video.setUtcTimecode(1700000000000L);
		store.storeChunks(2000, video, 0, null, 0, null);

		assertEquals(1, resets.size());
		// The fourth argument of the notification is the TimeMapRecord.
		TimeMapRecord record = (TimeMapRecord) resets.get(0)[3];
		assertNotNull(record);
		// DVR time starts at 0, while packet and UTC times keep the values set on the video packet
		// holder.
		assertEquals(0, record.getDvrTime());
		assertEquals(5000, record.getPacketTimecode());
		assertEquals(1700000000000L, record.getUtcTimecode());
	}
}
