package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the timed text converters: HTML line breaks and markup, line wrapping,
 * SCC timecodes and WebVTT cue formatting.
 */
public class TimedTextConversionUtils
{
	// <br>, <br/>, <br /> in any case
	private static final Pattern HTML_BREAK = Pattern.compile("<\\s*[bB][rR]\\s*/?\\s*>");

	/**
	 * The same break pattern plus LF or CRLF, so splitting treats both kinds of line end alike.
	 */
	private static final Pattern HTML_BREAK_OR_NEWLINE = Pattern.compile("<\\s*[bB][rR]\\s*/?\\s*>|\\r?\\n");

	/**
	 * Matches any run from '<' to the next '>' without nesting. An unclosed '<' stays in the text.
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	// MPEG-2 presentation timestamps are 33 bit values of a 90 kHz clock
	private static final long MPEGTS_WRAP = 1L << 33;

	/**
	 * Splits text into lines at HTML line breaks and line feeds.
	 */
	public static String[] breakOnHtmlBreaks(String text)
	{
		if (text == null)
			return new String[0];
		// Limit -1 keeps trailing empty strings, so "a<br>" gives ["a", ""] and an empty text
		// gives one empty string.
		return HTML_BREAK_OR_NEWLINE.split(text, -1);
	}

	/**
	 * Replaces each HTML line break with the replacement.
	 */
	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		// quoteReplacement makes '$' and '\' in the replacement literal rather than group
		// references.
		return HTML_BREAK.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/**
	 * Removes all HTML (and WebVTT) tags, keeping the text between them.
	 */
	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		return HTML_TAG.matcher(text).replaceAll("");
	}

	/**
	 * Wraps one line of text into lines of at most maxCharsPerLine characters, breaking at white
	 * space where possible and inside a word where a word is longer than a line.
	 */
	public static List<String> breakTextIntoLines(String text, int maxCharsPerLine)
	{
		List<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;

		String rest = text.trim();
		// A non-positive width means no wrapping. The result is the trimmed text as one line, or
		// no lines if it is blank.
		if (maxCharsPerLine <= 0)
		{
			if (rest.length() > 0)
				lines.add(rest);
			return lines;
		}

		while (rest.length() > 0)
		{
			if (rest.length() <= maxCharsPerLine)
			{
				lines.add(rest);
				break;
			}

			int breakAt = -1;
			// Starts at index maxCharsPerLine, one past the line, so a space right after a full
			// line breaks there. Index 0 is never tested because rest is trimmed, and rest is
			// longer than the width, so charAt is in range.
			for (int i = maxCharsPerLine; i > 0; i--)
			{
				if (Character.isWhitespace(rest.charAt(i)))
				{
					breakAt = i;
					break;
				}
			}

			if (breakAt > 0)
			{
				lines.add(rest.substring(0, breakAt).trim());
				// Skips the break character itself, and trim drops any further white space.
				rest = rest.substring(breakAt + 1).trim();
			}
			else
			{
				// With no white space in reach, the word is cut at the width: width 5 turns
				// "abcdefgh" into "abcde" and "fgh".
				lines.add(rest.substring(0, maxCharsPerLine));
				rest = rest.substring(maxCharsPerLine).trim();
			}
		}

		return lines;
	}

	/**
	 * Milliseconds as an SCC timecode HH:MM:SS:FF (30 frames a second, non-drop).
	 */
	public static String timeToSCCTimeUnits(long timeMS)
	{
		if (timeMS < 0)
			timeMS = 0;
		// Milliseconds within the second are scaled to 30 frames and rounded down, so 1500 ms
		// gives 00:00:01:15.
		long frames = ((timeMS % 1000) * 30) / 1000;
		long seconds = (timeMS / 1000) % 60;
		long minutes = (timeMS / 60000) % 60;
		long hours = timeMS / 3600000;
		return String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", hours, minutes, seconds, frames);
	}

	/**
	 * One WebVTT cue without identifier: the timing line "start --> end" (hh:mm:ss.ttt), the cue
	 * text and the blank line that ends the cue. Returns null for a missing entry or one that does
	 * not end after it starts (WebVTT requires the end time to be greater than the start time).
	 * Blank lines in the text, which would end the cue early, are dropped, and "-->", which a cue
	 * text must not contain, is escaped.
	 */
	public static String formatWebVTTCaption(TimedTextEntry entry)
	{
		if (entry == null || entry.getEndTime() <= entry.getStartTime())
			return null;

		String text = entry.getText() == null ? "" : entry.getText();
		// Normalizes CR and CRLF to LF first, so the split below sees every line end.
		text = text.replace("\r\n", "\n").replace('\r', '\n');
		// Escaping as "--&gt;" keeps a cue text line from reading as a timing line.
		text = text.replace("-->", "--&gt;");

		StringBuilder payload = new StringBuilder();
		for (String line : text.split("\n"))
		{
			if (line.trim().isEmpty())
				continue;
			if (payload.length() > 0)
				payload.append('\n');
			payload.append(line);
		}

		StringBuilder cue = new StringBuilder();
		cue.append(formatWebVTTTime(entry.getStartTime()));
		cue.append(" --> ");
		cue.append(formatWebVTTTime(entry.getEndTime()));
		cue.append('\n');
		// A cue without text lines still gets its timing line and the blank line that ends it.
		if (payload.length() > 0)
		{
			cue.append(payload);
			cue.append('\n');
		}
		cue.append('\n');
		return cue.toString();
	}

	/**
	 * The HLS WebVTT header value that ties cue time timeMS to the MPEG-2 timestamp of the same
	 * instant: X-TIMESTAMP-MAP=MPEGTS:<90 kHz ticks>,LOCAL:<hh:mm:ss.ttt>.
	 */
	public static String getWebVTTTimeMap(long timeMS)
	{
		if (timeMS < 0)
			timeMS = 0;
		// There are 90 ticks per millisecond, wrapped at 2^33, so 1000 ms gives
		// MPEGTS:90000,LOCAL:00:00:01.000.
		long mpegTS = (timeMS * 90) % MPEGTS_WRAP;
		return "X-TIMESTAMP-MAP=MPEGTS:" + mpegTS + ",LOCAL:" + formatWebVTTTime(timeMS);
	}

	/**
	 * Milliseconds as a WebVTT timestamp hh:mm:ss.ttt (hours at least two digits).
	 */
	private static String formatWebVTTTime(long timeMS)
	{
		if (timeMS < 0)
			timeMS = 0;
		long millis = timeMS % 1000;
		long seconds = (timeMS / 1000) % 60;
		long minutes = (timeMS / 60000) % 60;
		// Hours do not wrap at 24 and grow past two digits after 99.
		long hours = timeMS / 3600000;
		return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}
}
