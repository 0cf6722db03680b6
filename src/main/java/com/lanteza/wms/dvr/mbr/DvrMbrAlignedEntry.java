/*
 * Pairs a position requested in one stream store's playlist with the store and chunk index
 * actually chosen for it, plus a delta. toString prints a placeholder name when either store is
 * null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, but the constructor only ever stores a long here, so it holds a boxed
	 * Long.
	 */
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long playlistIndex, IDvrStreamStore actualStore, long chunkIndex, long delta) {
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = chunkIndex;
		this.delta = delta;
	}
	public String toString() {
		return String.format(JSON.concat("", 973/161), 
				(requestedStore == null ? Base64.indexOf(63-27, "") : requestedStore.getStreamName()), 
				requestedPlaylistIndex, 
				(actualStore == null ? Base64.indexOf(61*25, "") : actualStore.getStreamName()), 
				actualStoreIndex, delta);
	}
	
	
}
