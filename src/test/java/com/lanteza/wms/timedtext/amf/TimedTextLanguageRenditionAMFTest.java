/*
 * Adds, inserts, removes and clears captions and checks that sample-to-timecode and
 * timecode-to-sample lookups follow each change. This ensures that no index built by an earlier
 * lookup is left stale.
 */
package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextLanguageRenditionAMFTest
{
	private static TimedTextAMF caption(long startTime)
	{
		// Each caption lasts 500 ms from its start time.
		return new TimedTextAMF(startTime, startTime + 500, "caption", "", "eng");
	}

	@Test
	public void sampleLookupsFollowCaptionsAddedRemovedOrClearedAfterIndexing()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(caption(1000));
		rendition.addTimedText(caption(2000));
		// Samples are ordered by start time, so sample 1 is the 2000 caption.
		assertEquals(2000L, rendition.sampleToTimecode(1));
		assertEquals(0L, rendition.timecodeToSample(500)); // before the first caption

		rendition.addTimedText(caption(1500));
		// The 1500 caption falls between the other two and becomes sample 1, which pushes the 2000
		// caption to sample 2, the one that holds 2500.
		assertEquals(1500L, rendition.sampleToTimecode(1));
		assertEquals(2L, rendition.timecodeToSample(2500));

		rendition.removeTimedText(1500);
		assertEquals(2000L, rendition.sampleToTimecode(1));

		rendition.clearTimedText();
		// An empty rendition answers -1.
		assertEquals(-1L, rendition.sampleToTimecode(0));
	}
}
