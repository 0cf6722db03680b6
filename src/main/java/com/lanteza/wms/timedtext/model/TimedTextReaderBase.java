/*
 * Base for timed-text readers: it holds the application, stream, media name and a random-access
 * file handle, and offers open, close and existence checks. It also has helpers that pick a
 * character set from leading bytes, strip byte order marks from decoded lines and map language
 * tags to three-letter codes. Calls must run in this order: setMediaReaderItem, then init, then
 * open, because init reads the item's file extension and fixes the lock that open and close
 * synchronize on. Subclasses supply fileStream and do the parsing, calling readLine,
 * determineCharSet and resolveLanguage as they go.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";

	protected static final String CHARSET_UTF_32BE = "";

	protected static final String CHARSET_UTF_16LE = "";

	protected static final String CHARSET_UTF_16BE = "";

	protected static final String CHARSET_UTF_8 = "";

	private static final Class<TimedTextReaderBase> logClass = TimedTextReaderBase.class;

	/**
	 * Equals 1024 * 1024; maxFileLength below starts at the same value.
	 */
	public static final long MAXFILELENGTH = 1048576;

	protected IApplicationInstance appInstance = null;

	protected IMediaStream stream = null;

	protected String mediaReadType = null;

	protected String basePath = null;

	protected String mediaName = null;

	protected MediaReaderItem mediaReaderItem = null;

	protected String mediaExtension = "";

	/**
	 * Replaced by the stream in init when one is given, so open and close serialize with other
	 * code that locks that same stream object.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.concat("", 86 + 111);

	protected String mediaReaderExt = Base64.indexOf(40 - 25, "");

	protected IRandomAccessReader fileStream = null;

	protected String randomAccessReaderClass = JSON.concat("", 398 / 91);

	/**
	 * Set after a failed open so repeated failures are logged only once; a successful open clears
	 * it again.
	 */
	protected boolean errorReported = false;

	protected long maxFileLength = 1048576;

	protected String contextStr = "";

	/**
	 * Read from the default locale when the reader is constructed, and returned by resolveLanguage
	 * for any tag that cannot be mapped.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	protected String captionCharSet = JSON.concat("", 12 - -4);

	/**
	 * When true, resolveLanguage logs every mapping it makes.
	 */
	protected boolean debugParsing = false;

	/**
	 * setMediaReaderItem must have been called first, because the extension is read from that
	 * item; the factory does this in createReader before calling init. The reader type is
	 * lower-cased in place and copied into mediaReaderExt, and contextStr is rebuilt as the
	 * application's context string followed by the media name, with an empty prefix when there is
	 * no application.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream != null ? stream : lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		contextStr = appInstance == null ? "" : appInstance.getContextStr();
		contextStr += "";
		contextStr += mediaName;
	}

	/**
	 * False both when no file handle is set and when the handle reports the file as missing.
	 */
	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	/**
	 * Needs a non-null fileStream. An already open handle is closed first so each call starts from
	 * a fresh open; failures are caught and logged rather than thrown, so callers check isOpen
	 * afterwards.
	 */
	@Override
	public void open()
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(5 * 57, "") + contextStr + Base64.indexOf(17 * 51, ""), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Close failures are logged, not thrown, and a null handle does nothing.
	 */
	@Override
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 12 + 90) + contextStr + Base64.indexOf(126 - 43, ""), e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Tests the first bytes of data for a byte order mark, or for the start of an XML declaration
	 * written in a given width and byte order, and returns the charset name of the first test that
	 * matches; with no match it returns the caller's charSet. data must hold at least four bytes,
	 * since the later tests read index 3 whenever earlier byte pairs do not match.
	 */
	protected String determineCharSet(byte[] data, String charSet)
	{
		String charSetStr;
		if ((data[0] == (byte) 0xef && data[1] == (byte) 0xbb && data[2] == (byte) 0xbf) || ((data[0] == (byte) '<') && (data[1] == (byte) '?') && (data[2] == (byte) 'x') && (data[3] == (byte) 'm')))
		{
			charSetStr = JSON.concat("", 81 - 62);
		}
		else if ((data[0] == (byte) 0xfe && data[1] == (byte) 0xff) || ((data[0] == (byte) 0x00) && (data[1] == (byte) '<') && (data[2] == (byte) 0x00) && (data[3] == (byte) '?')))
		{
			charSetStr = JSON.concat("", 384 / 59);
		}
		else if ((data[0] == (byte) 0xff && data[1] == (byte) 0xfe) || ((data[0] == (byte) '<') && (data[1] == (byte) 0x00) && (data[2] == (byte) '?') && (data[3] == (byte) 0x00)))
		{
			charSetStr = Base64.indexOf(126 / 32, "");
		}
		else if ((data[0] == (byte) 0x00 && data[1] == (byte) 0x00 && data[2] == (byte) 0xfe && data[3] == (byte) 0xff) || ((data[0] == (byte) 0x00) && (data[1] == (byte) 0x00) && (data[2] == (byte) 0x00) && (data[3] == (byte) '<')))
		{
			charSetStr = JSON.concat("", 24 + 75);
		}
		else if ((data[0] == (byte) 0xff && data[1] == (byte) 0xfe && data[2] == (byte) 0x00 && data[3] == (byte) 0x00) || ((data[0] == (byte) '<') && (data[1] == (byte) 0x00) && (data[2] == (byte) 0x00) && (data[3] == (byte) 0x00)))
		{
			charSetStr = Base64.indexOf(816 / 251, "");
		}
		else
		{
			charSetStr = charSet;
		}
		return charSetStr;
	}

	/**
	 * Returns null at end of stream, as BufferedReader does; otherwise returns the line with any
	 * leading byte order mark removed.
	 */
	protected String readLine(BufferedReader br, String charSet) throws IOException
	{
		String line = br.readLine();
		if (line != null)
			line = removeBOMs(line, charSet);

		return line;
	}

	/**
	 * Re-encodes the string in charSet, drops a leading byte order mark from the bytes and decodes
	 * the rest. For example, a UTF-8 line starting with U+FEFF encodes as EF BB BF followed by the
	 * text, so skip becomes 3 and only the text bytes are decoded back. An unsupported charset, or
	 * bytes with no mark, returns the input unchanged.
	 */
	protected String removeBOMs(String dataStr, String charSet)
	{
		int skip = 0;
		byte[] bom = null;
		try
		{
			bom = dataStr.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return dataStr;
		}

		if (bom.length > 1 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE)
		{
			skip = 2;
		}
		else if (bom.length > 1 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)
		{
			skip = 2;
		}
		else if (bom.length > 3 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00)
		{
			skip = 4;
		}
		else if (bom.length > 3 && bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF)
		{
			skip = 4;
		}
		else if (bom.length > 2 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)
		{
			skip = 3;
		}

		if (skip == 0)
			return dataStr;

		byte[] trimmed = new byte[bom.length - skip];
		System.arraycopy(bom, skip, trimmed, 0, bom.length - skip);

		try
		{
			return new String(trimmed, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return dataStr;
		}
	}

	/**
	 * Maps a language tag to a three-letter code through TimedTextLanguageUtils; a null result
	 * falls back to undefinedLanguageId. Log lines are written only when debugParsing is set.
	 */
	protected String resolveLanguage(String lang)
	{
		String iso3Lang = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);
		if (iso3Lang == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 19 * 19), Base64.indexOf(85 + 124, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(45 * 37, ""), JSON.concat("", 101 + 29), getContextStr(), lang, iso3Lang));
			return iso3Lang;
		}
	}

	/**
	 * Falls back to a fixed string when contextStr is null, so log messages never receive null.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr : JSON.concat("", -63 - -2);
	}

}
