package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.util.List;

/**
 * The manifest of a DVR repeater (edge) stream: it holds the entries got from the origin in memory.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Both persist hooks do nothing, so the entries last only as long as this object does.
	 */
	public DvrRepeaterManifest(DvrRepeaterStreamStore streamStore)
	{
		super(streamStore);
	}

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
