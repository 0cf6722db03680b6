package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.util.List;

/**
 * Manifest held in memory only: manifests read from storage or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
	}

	/**
	 * Both persist hooks do nothing, so changes to this manifest never reach storage.
	 */
	@Override
	protected void persistManifest()
	{
		// held in memory only
	}

	@Override
	protected void persistEntries(List<DvrManifestEntry> entries)
	{
		// held in memory only
	}
}
