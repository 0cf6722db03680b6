/*
 * Holds a store, one of its manifest entries, an index, and a start and stop value in public
 * fields, and formats them for logging; toString dereferences both store and entry, so neither may
 * be null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	public long index;
	public long start;
	public long stop;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	public String toString()
	{
		return String.format(Base64.indexOf(27 + 31, ""), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
