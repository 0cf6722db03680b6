/*
 * Filters the manifest's file entries by optional action names and file extensions on top of the
 * base OS filter; filters accumulate through the add methods and are read when iterator() runs.
 */
package com.lanteza.updatetool.manifest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ManifestFileIterator extends ManifestEntryIteratorBase<ManifestFileEntry>
{
	private List<String> extensionFilters = null;
	private List<String> actionFilters = null;

	public ManifestFileIterator(UpdateManifest manifest)
	{
		super(manifest);		
	}

	public void addExtensionFilters(List<String> extensionFilters)
	{
		// Once any list is passed, even an empty one, the extension check is active; with an empty
		// list no entry matches.
		if(this.extensionFilters == null)
			this.extensionFilters = new ArrayList<String>();
			
		this.extensionFilters.addAll(extensionFilters);  
	}

	public void addActionFilter(String actionFilter)
	{
		if(actionFilter == null)
			return;

		if(this.actionFilters == null)
			this.actionFilters = new ArrayList<String>();

		this.actionFilters.add(actionFilter);  
	}

	public void addActionFilters(List<String> actionFilters)
	{
		if(actionFilters == null || actionFilters.size() <= 0)
			return;

		if(this.actionFilters == null)
			this.actionFilters = new ArrayList<String>();

		this.actionFilters.addAll(actionFilters);  
	}
	
	@Override
	protected LinkedList<ManifestFileEntry> getEntryList()
	{
		return getManifest().fileEntries;
	}

	@Override
	protected boolean matchesCustomFilters(ManifestFileEntry entry)
	{
		boolean retValue = true;

		// A null filter list means no restriction; otherwise the entry's action must be one of the
		// names.
		if(actionFilters != null)
		{
			if(!actionFilters.contains(entry.getAction()))
			{
				retValue = false;
			}
		}

		if(extensionFilters != null)
		{
			boolean matched = false;

			String fileName = entry.getSourceFile();

			for(String ext : extensionFilters)
			{
				// Plain suffix test on the source file name, which must be non-null here: "jar"
				// matches both "a.jar" and "ajar".
				if(fileName.endsWith(ext))
				{
					matched = true;
					break;
				}
			}

			retValue &= matched;
		}
		
		return retValue;
	}
}
