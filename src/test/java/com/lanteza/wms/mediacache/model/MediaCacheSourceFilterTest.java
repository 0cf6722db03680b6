/*
 * Checks how a source filter matches media paths. A pattern without a wildcard matches the paths
 * below it. A `*` stands for any text and the rest is compared literally, up to the end of the
 * path.
 */
package com.lanteza.wms.mediacache.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaCacheSourceFilterTest
{
	@Test
	public void filterWithoutWildcardMatchesThePathsBelowIt()
	{
		MediaCacheSourceFilter filter = new MediaCacheSourceFilter("http://media.example.com/vod/");
		assertTrue(filter.isMatch("http://media.example.com/vod/a.mp4"));
		assertFalse(filter.isMatch("http://media.example.com/live/a.mp4"));
		// A null path never matches.
		assertFalse(filter.isMatch(null));
	}

	@Test
	public void wildcardStandsForAnyTextAndTheRestIsLiteral()
	{
		MediaCacheSourceFilter filter = new MediaCacheSourceFilter("http://*.example.com/*.mp4");
		assertTrue(filter.isMatch("http://cdn1.example.com/vod/a.mp4"));
		// The pattern ends with .mp4, so a path ending in .mp4x does not match.
		assertFalse(filter.isMatch("http://cdn1.example.com/vod/a.mp4x"));
		// the dot is not a regular expression
		assertFalse(filter.isMatch("http://cdn1Xexample.com/a.mp4"));
	}
}
