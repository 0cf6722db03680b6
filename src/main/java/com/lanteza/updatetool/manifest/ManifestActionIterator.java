/*
 * Iterates the manifest's action entries with only the base OS filter, since matchesCustomFilters
 * accepts every entry; the manifest's action list must be set before iterating.
 */
package com.lanteza.updatetool.manifest;

import java.util.LinkedList;

public class ManifestActionIterator extends ManifestEntryIteratorBase<ManifestActionEntry>
{
	public ManifestActionIterator(UpdateManifest manifest)
	{
		super(manifest);		
	}
	
	@Override
	protected LinkedList<ManifestActionEntry> getEntryList()
	{
		return getManifest().actionEntries;
	}

	@Override
	protected boolean matchesCustomFilters(ManifestActionEntry entry)
	{
		return true;
	}
}
