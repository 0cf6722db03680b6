/*
 * Base for filtered views over one of the manifest's entry lists: a subclass supplies the list and
 * its own filter, and iterator() combines that with an optional OS filter.
 */
package com.lanteza.updatetool.manifest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class ManifestEntryIteratorBase<T extends ManifestEntryBase> implements Iterable<T>
{
	private UpdateManifest manifest = null;
	private LinkedList<T> filteredEntries = null;
	private String osFilter = null;

	public UpdateManifest getManifest()
	{
		return manifest;
	}

	public void setOSFilter(String osFilter)
	{
		this.osFilter = osFilter;
	}

	public ManifestEntryIteratorBase(UpdateManifest manifest)
	{
		if(manifest == null)
			throw new IllegalArgumentException("Manifest cannot be null");
		
		this.manifest = manifest;		
	}

	@Override
	public Iterator<T> iterator()
	{
		// Each call rebuilds a snapshot list, so filters must be set before iterator() is called,
		// and later changes to the manifest are not seen by a returned iterator.
		filteredEntries = new LinkedList<T>();
		
		for(T entry : getEntryList())
		{						
			boolean add = true;

			if(osFilter != null)
			{
				List<String> osDeps = entry.getOsDepenencys();

				// Entries with no OS list or an empty one pass any OS filter; otherwise the filter
				// name must be in the list.
				if(osDeps != null && osDeps.size() > 0 && !osDeps.contains(osFilter))
				   add = false;
			}
				
			add &= matchesCustomFilters(entry);

			if(add)
				filteredEntries.add(entry);
		}

		return filteredEntries.iterator();
	}

	protected abstract LinkedList<T> getEntryList();
	
	protected abstract boolean matchesCustomFilters(T entry);
}
