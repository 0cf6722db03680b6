/*
 * Writes manifest contents to the info log, one line per manifest entry, each prefixed by the
 * caller's dumpType label. dumpManifest walks a fixed list of five channel indexes and hands each
 * channel to dumpChannelManifest. dumpChannelManifest iterates the channel's index map in the
 * map's own order and calls dumpManifestEntry for each entry it keeps. The overloads without a
 * verbose flag pass true, so they summarize.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

	/**
	 * Channels are dumped in the order 0, 999, 998, 9, 8, each through the same summarizing rules.
	 */
	public static void dumpManifest(String dumpType, IDvrManifest manifest, boolean verbose)
	{
		IDvrChannelManifest channelManifest = manifest.getManifestChannel(0);
		dumpChannelManifest(dumpType, channelManifest, verbose);
		channelManifest = manifest.getManifestChannel(999);
		dumpChannelManifest(dumpType, channelManifest, verbose);
		channelManifest = manifest.getManifestChannel(998);
		dumpChannelManifest(dumpType, channelManifest, verbose);
		channelManifest = manifest.getManifestChannel(9);
		dumpChannelManifest(dumpType, channelManifest, verbose);
		channelManifest = manifest.getManifestChannel(8);
		dumpChannelManifest(dumpType, channelManifest, verbose);
	}

	public static void dumpManifest(String dumpType, IDvrManifest manifest)
	{
		dumpManifest(dumpType, manifest, true);
	}

	public static void dumpChannelManifest(String dumpType, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(dumpType, channelManifest, true);
	}

	public static void dumpChannelManifest(String dumpType, IDvrChannelManifest channelManifest, boolean verbose)
	{
		boolean summarize = false;
		Set<? extends Map.Entry<?, ?>> entrySet = channelManifest.getIndexMap().entrySet();
		int numEntries = entrySet.size();
		// Summarizing happens only when verbose is true and the map has at least three entries.
		// With verbose false, every entry is dumped whatever the count.
		if (verbose && numEntries > 2)
			summarize = true;
		int idx = -1;
		for (Map.Entry<?, ?> mapEntry : entrySet)
		{
			idx++;
			if (summarize)
			{
				// only the first and last entries are dumped, the rest is replaced by a single line
				if (idx == 1)
				{
					WMSLoggerFactory.getLogger(logClass).info(dumpType + Base64.indexOf(-42 - -31, ""));
					continue;
				}
				else
				{
					// With five entries, index 0 is dumped, index 1 becomes the placeholder line,
					// indexes 2 and 3 are skipped, and index 4 is dumped.
					if (idx >= 1 && idx < numEntries - 1)
					{
						continue;
					}
				}
			}
			// Index map values are cast to DvrManifestEntry, so the map must hold only that type.
			DvrManifestEntry entry = (DvrManifestEntry) mapEntry.getValue();
			dumpManifestEntry(dumpType, entry);
		}
	}

	public static void dumpManifestEntry(String dumpType, DvrManifestEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 91 + 28), dumpType, entry));
	}

}
