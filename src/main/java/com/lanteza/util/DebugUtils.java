package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text forms of bytes, times and stack traces for log output.
 */
public class DebugUtils
{
	private static final int BYTES_PER_ROW = 16;

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, int offset, int len)
	{
		return formatBytes(data, offset, len, true);
	}

	/**
	 * Hex dump: rows of 16 bytes, each row "offset: hex bytes" followed, with showText, by the
	 * bytes as printable characters ('.' for others), ending in a new line.
	 */
	public static String formatBytes(byte[] data, int offset, int len, boolean showText)
	{
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < len; row += BYTES_PER_ROW)
		{
			int rowLen = Math.min(BYTES_PER_ROW, len - row);
			// The row label counts from offset, not from the start of the array.
			sb.append(String.format("%08x: ", row));
			for (int i = 0; i < BYTES_PER_ROW; i++)
			{
				if (i < rowLen)
					sb.append(String.format("%02x ", data[offset + row + i] & 0xff));
				else
					sb.append("   ");
			}
			if (showText)
			{
				sb.append(' ');
				for (int i = 0; i < rowLen; i++)
				{
					int c = data[offset + row + i] & 0xff;
					// Only printable ASCII, 0x20 to 0x7e, is shown as text, so bytes of non-ASCII
					// text appear as dots.
					sb.append(c >= 0x20 && c < 0x7f ? (char)c : '.');
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Hex bytes only, 16 to a row, rows separated by new lines.
	 */
	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(i % BYTES_PER_ROW == 0 ? '\n' : ' ');
			sb.append(String.format("%02x", data[offset + i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Hex bytes separated by spaces on one line.
	 */
	public static String formatBytesInSingleRow(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", data[offset + i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * A UTC time in milliseconds as "yyyy-MM-dd HH:mm:ss.SSS UTC".
	 */
	public static String formatUtcTime(long utcTime)
	{
		// A new formatter on each call, because SimpleDateFormat keeps state and cannot be shared
		// between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(utcTime));
	}

	public static String stackTraceToString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * "Class: message" followed by at most maxDepth frames " at frame", all on one line; causes
	 * follow as " Caused by: ...". A maxDepth below 0 means no limit.
	 */
	public static String stackTraceToSingleLineString(Throwable t, int maxDepth)
	{
		StringBuilder sb = new StringBuilder();
		Throwable current = t;
		while (current != null)
		{
			if (current != t)
				sb.append(" Caused by: ");
			sb.append(current.toString());
			StackTraceElement[] frames = current.getStackTrace();
			// A maxDepth of 0 gives only the "Class: message" part of each throwable.
			int count = maxDepth < 0 ? frames.length : Math.min(maxDepth, frames.length);
			for (int i = 0; i < count; i++)
				sb.append(" at ").append(frames[i].toString());
			// Ends on a null cause, or on a throwable that reports itself as its own cause.
			current = current.getCause() == current ? null : current.getCause();
		}
		return sb.toString();
	}
}
