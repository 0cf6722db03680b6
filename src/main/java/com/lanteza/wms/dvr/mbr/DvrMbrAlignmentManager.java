/*
 * A single shared registry of multi-bitrate playlist alignments, keyed by the sorted context
 * strings of their stores. A lookup returns the cached alignment for a store set, or builds a new
 * one. An application property chooses between the simple and the full alignment; the new one is
 * resolved at once, cached, and a listener is added to each store's DVR manager. When a store is
 * destroyed, that listener removes the alignment once none of the other stores can still be found.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {
	/**
	 * volatile makes the double-checked locking below safe, because another thread cannot see a
	 * partly constructed instance.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;

	// ************************************************************************
	// ********************** Private Methods
	// ***********************************
	// ************************************************************************

	private DvrMbrAlignmentManager() {

	}

	// ************************************************************************
	// ********************** Public Methods
	// *************************************
	// ************************************************************************

	public static DvrMbrAlignmentManager getInstance() {
		if (instance == null) {
			// Double-check locking.
			synchronized (DvrMbrAlignmentManager.class) {
				if (instance == null) {
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	// ************************************************************************
	// ********************** Private Attributes
	// ****************************
	// ************************************************************************

	private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<String, IDvrMbrPlaylistAlignment>();

	/**
	 * Returns null for any id not currently cached; valid ids come from determineId.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId){
		return alignmentsById.get(alignmentId);
	}
	
	/**
	 * Returns null for an empty store list. Because the id ignores store order, the same store set
	 * in another order gets the alignment that the first caller built, with that caller's entry
	 * times and order.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext ctx, final List<Long> movieEntryTimes, final List<IDvrStreamStore> orderedStores) {
		
		if (CollectionUtils.isEmpty(orderedStores))
			return null;

		String alignmentId = determineId(orderedStores);

		if (!alignmentsById.containsKey(alignmentId)) {
			// there is not an existing playlist alignment...create one and
			// subscribe to its stores for destroy notifications.

			IDvrMbrPlaylistAlignment alignment = createAlignment(ctx, alignmentId, movieEntryTimes, orderedStores);
			alignmentsById.put(alignmentId, alignment);

			// One listener instance is shared by every store of the alignment.
			AlignmentStoreListener storeListener = new AlignmentStoreListener(alignmentId, orderedStores);

			for (IDvrStreamStore store : orderedStores) {
				store.getDvrManager().addDvrStoreListener(storeListener);
			}
			
			return alignment;

		} else {
			// there is an existing playlist alignment...return it
			return alignmentsById.get(alignmentId);
		}
	}

	private IDvrMbrPlaylistAlignment createAlignment(IHTTPStreamerApplicationContext ctx, String alignmentId, final List<Long> movieEntryTimes, final List<IDvrStreamStore> orderedStores) {

		DvrMbrPlaylistAlignmentBase alignment = null;
		IDvrMbrAlignmentResolver alignmentResolver = null;
		
		boolean simpleAlignment = false;
		
		// Without a context the property cannot be read, so the full alignment is used.
		if(ctx != null)
			simpleAlignment = ctx.getProperties().getPropertyBoolean(JSON.concat("", 13+99),simpleAlignment);
		
		if(simpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(movieEntryTimes, orderedStores);
			alignmentResolver = new DvrMbrSimpleAlignmentResolver(alignment);			
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(movieEntryTimes, orderedStores);
			alignmentResolver = new DvrMbrAlignmentResolver(alignment);
		}

		// The alignment is resolved before it is returned, so the cache never holds an unresolved
		// alignment.
		alignmentResolver.createAlignment();

		return alignment;
	}

	/**
	 * The TreeSet sorts and removes duplicates: stores with contexts "b", "a", "a" give "ab" in
	 * any order.
	 */
	public String determineId(Collection<IDvrStreamStore> orderedStores) {
		TreeSet<String> names = new TreeSet<String>();

		for (IDvrStreamStore store : orderedStores) {
			names.add(store.getContextStr());
		}

		String id = "";

		for (String name : names) {
			id += name + "";
		}

		return id;
	}

	/**
	 * Same scheme as determineId but built from stream names; the cache in this class is keyed
	 * only by determineId.
	 */
	public String determineShortId(Collection<IDvrStreamStore> orderedStores) {
		TreeSet<String> names = new TreeSet<String>();

		for (IDvrStreamStore store : orderedStores) {
			names.add(store.getStreamName());
		}

		String id = "";

		for (String name : names) {
			id += name + "";
		}

		return id;
	}

	public class AlignmentStoreListener implements IDvrStoreListener {

		private String alignmentId;
		/**
		 * Stream names are taken when the listener is created; the destroy check looks up these
		 * names, not live store objects.
		 */
		private List<String> names = new ArrayList<String>();

		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> ordered) {
			this.alignmentId = alignmentId;
			for (IDvrStreamStore k : ordered) {
				this.names.add(k.getStreamName());
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			// The alignment stays while any other named store can still be found; the store being
			// destroyed is skipped by name.
			boolean allStoresArent = true;
			
			IApplicationInstance app = store.getAppInstance();
			
			for (String name : names) {
				if (name.equals(store.getStreamName())==false) {
					if (DvrStreamManagerUtils.getDvrStore(app, JSON.concat("", 35*17), name) != null) {
						allStoresArent = false;
						break;
					}
				}
			}

			if (allStoresArent) {
				// no other store of the alignment remains, so remove the
				// alignment from the map.
				IDvrMbrPlaylistAlignment alignment = alignmentsById.remove(alignmentId);
				alignment = null;
			}

		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrFileSystem, boolean recordingDeleted) {
		}
		
		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager from, IDvrStreamStore store) {
		}

	}
}
