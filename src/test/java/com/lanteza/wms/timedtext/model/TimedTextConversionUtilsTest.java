/*
 * Checks TimedTextConversionUtils text output: WebVTT cues and their X-TIMESTAMP-MAP header, SCC
 * timecodes, HTML break and tag handling, and word wrapping of caption lines.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class TimedTextConversionUtilsTest
{
	@Test
	public void formatsAWebVTTCue()
	{
		// 3723004 ms is 1 h, 2 min, 3 s and 4 ms, so the cue starts at 01:02:03.004. Each cue ends
		// with a blank line.
		TimedTextEntry entry = new TimedTextEntry(3723004L, 3725500L, "Hello\nworld");
		assertEquals("01:02:03.004 --> 01:02:05.500\nHello\nworld\n\n", TimedTextConversionUtils.formatWebVTTCaption(entry));

		// hours are not limited to two digits
		entry = new TimedTextEntry(360000000L, 360000001L, "x");
		assertEquals("100:00:00.000 --> 100:00:00.001\nx\n\n", TimedTextConversionUtils.formatWebVTTCaption(entry));
	}

	@Test
	public void cueTextCannotEndTheCueEarly()
	{
		// The arrow in the text is escaped to &gt;, CRLF becomes LF, and the blank line is
		// dropped. No text line can then be read as a timing line or as the end of the cue.
		TimedTextEntry entry = new TimedTextEntry(0L, 1000L, "a --> b\r\n\r\nc\n");
		assertEquals("00:00:00.000 --> 00:00:01.000\na --&gt; b\nc\n\n", TimedTextConversionUtils.formatWebVTTCaption(entry));
	}

	@Test
	public void cuesThatDoNotEndAfterTheyStartAreLeftOut()
	{
		// A cue whose end equals or precedes its start gives null, and so does a null entry.
		assertNull(TimedTextConversionUtils.formatWebVTTCaption(new TimedTextEntry(1000L, 1000L, " ")));
		assertNull(TimedTextConversionUtils.formatWebVTTCaption(new TimedTextEntry(1000L, 900L, "x")));
		assertNull(TimedTextConversionUtils.formatWebVTTCaption(null));
	}

	@Test
	public void timestampMapUsesThe90kHzClockWrappedAt33Bits()
	{
		// 10000 ms at 90 ticks per ms is 900000. For 100000000 ms the product 9000000000 exceeds
		// 2^33 (8589934592), so the expected MPEGTS value is the remainder 410065408, while LOCAL
		// reads 27:46:40.
		assertEquals("X-TIMESTAMP-MAP=MPEGTS:900000,LOCAL:00:00:10.000", TimedTextConversionUtils.getWebVTTTimeMap(10000L));
		long wrap = 1L << 33;
		long ms = 100000000L;
		assertEquals("X-TIMESTAMP-MAP=MPEGTS:" + ((ms * 90) % wrap) + ",LOCAL:27:46:40.000", TimedTextConversionUtils.getWebVTTTimeMap(ms));
	}

	@Test
	public void sccTimecodeCountsThirtyFramesASecond()
	{
		// 3601500 ms is 1 h, 1 s and 500 ms, and 500 ms at thirty frames a second is frame 15. 999
		// ms gives 29.97 frames, which rounds down to 29.
		assertEquals("01:00:01:15", TimedTextConversionUtils.timeToSCCTimeUnits(3601500L));
		assertEquals("00:00:00:29", TimedTextConversionUtils.timeToSCCTimeUnits(999L));
	}

	@Test
	public void htmlBreaksAndTags()
	{
		// <br> and <BR /> in either case, as well as a newline, all split the text.
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, TimedTextConversionUtils.breakOnHtmlBreaks("a<br>b<BR />c\nd"));
		assertEquals("a\nb", TimedTextConversionUtils.replaceHtmlBreaks("a<br/>b", "\n"));
		assertEquals("bold and plain", TimedTextConversionUtils.removeHtml("<b>bold</b> and <font color=\"red\">plain</font>"));
	}

	@Test
	public void wrapsAtSpacesAndSplitsWordsLongerThanALine()
	{
		// No line exceeds the width. "the quick" fits in 10. The 8-letter word, longer than a
		// width of 5, is cut after 5 letters.
		assertEquals(Arrays.asList("the quick", "brown fox"), TimedTextConversionUtils.breakTextIntoLines("the quick brown fox", 10));
		assertEquals(Arrays.asList("abcde", "fgh"), TimedTextConversionUtils.breakTextIntoLines("abcdefgh", 5));
	}
}
