/*
 * Pairs a manifest entry with the stream store it came from; toString prints null for the store
 * name when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry {
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	public String toString() {
		return String.format(Base64.indexOf(17*47, ""), entry, store!=null?store.getStreamName():null);
	}
}
