/*
 * Reads a WebM byte stream through a random-access reader and reports what it finds to a
 * WebMReaderContext through callbacks. parseFile walks the top level and hands two element kinds
 * to parseHeader and parseSegment. The segment parser descends into the seek, info, track and
 * cluster parsers. Each of these loops over its own children by reading an element ID and a size,
 * then either decodes the value, recurses, or skips the bytes. The reader's file pointer holds all
 * position state, and the context holds the shared state: the stop flag every loop checks, the
 * audio and video track numbers set while reading tracks, and the cluster timecode that block
 * times are added to.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.IWebMRandomAccessReader;
import com.lanteza.wms.mediareader.webm.util.WebMReaderUtils;

import java.io.IOException;
import java.util.Date;

/**
 * Holds only static methods and no per-file state of its own besides the global debug switch, so
 * everything about a parse lives in the reader and context passed to each call.
 */
public class WebMReaderParser
{

	/**
	 * Global debug switch shared by every parse; when it is true, or the context's own debugLog is
	 * true, each step prints a trace line to standard output.
	 */
	public static boolean debugLog = false;

	/**
	 * Guards a child size before it becomes an array or string length: it must be non-negative,
	 * fit in the bytes left after the file pointer, and fit in an int. For example, with a reader
	 * of length 1000 positioned at 990, a size of 8 returns 8, while a size of 20 exceeds the 10
	 * bytes remaining and throws an IOException. Only the string and byte-array reads in this
	 * parser go through this check.
	 */
	private static int checkedElementSize(IWebMRandomAccessReader reader, long size) throws Exception
	{
		long remaining = reader.length() - reader.getFilePointer();
		if (size < 0 || size > remaining || size > Integer.MAX_VALUE)
			throw new IOException("Element size out of range: " + size);
		return (int) size;
	}

	/**
	 * Parses from the current file pointer to the end of the reader, or until the context asks to
	 * stop. Each top-level element is read as an ID, then a size. Two IDs are handed to
	 * parseHeader and parseSegment, which consume the element body. Any other element is skipped
	 * by its size, so the next iteration starts at the following element header.
	 */
	public static void parseFile(IWebMRandomAccessReader reader, WebMReaderContext context) throws Exception
	{
		try
		{
			// Every nested loop, and parseBlock, checks this same context flag, so a stop
			// requested from inside a callback ends all levels without reading further elements.
			// The methods then return normally and still send their end or summary notifications.
			while (reader.getFilePointer() < reader.length() && !context.isStopParsing())
			{
				long elementID = WebMReaderUtils.readElementId(reader, context);
				long elementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 440786851L)
				{
					if (debugLog || context.debugLog)
						System.out.println(JSON.concat("", 1181 / 234) + elementSize);
					parseHeader(reader, context, elementSize);
				}
				else if (elementID == 408125543L)
				{
					if (debugLog || context.debugLog)
						System.out.println(JSON.concat("", 49 + 7) + elementSize);
					parseSegment(reader, context, elementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(Base64.indexOf(24 + 33, "") + WebMConstants.idToName(elementID) + Base64.indexOf(35 - -19, "") + Long.toHexString(elementID) + "" + elementSize + "");
					// Unknown top-level elements are skipped whole, so their contents are never
					// interpreted.
					WebMReaderUtils.skipBytesLong(reader, elementSize);
				}
			}

		}
		catch (Exception exception)
		{
			// Rethrows the same exception, so each enclosing level logs a failure once more on its
			// way out.
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(1095 / 232, ""), exception);
			throw exception;
		}
	}

	/**
	 * Reads the children of the header element into local values and reports them in a single
	 * notifyHeader call. The numeric fields start at -1 and the document type starts from a preset
	 * string, so an absent child reaches the context as -1 or that preset rather than as a parsed
	 * value.
	 */
	public static void parseHeader(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		// Label prepended to this method's trace lines and to its error log entry.
		String prefix = Base64.indexOf(2 - 36, "");
		try
		{
			long version = -1;
			long readVersion = -1;
			long maxIdLength = -1;
			long docTypeReadVersion = -1;
			long docTypeVersion = -1;
			String docType = JSON.concat("", -10 - 5);

			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				// The loop stops once the bytes consumed since the body began reach elementSize,
				// or the file ends. For example, with elementSize 30 and children taking 4, 6 and
				// 20 bytes, the third child leaves the pointer exactly 30 bytes in and the loop
				// exits. A child that overruns the size also ends it, because the test is >=
				// rather than ==.
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
					break;

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 17030L)
				{
					// Integer children are read with their own size field as the byte width, cast
					// directly to int.
					version = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 99 + 23) + version);
				}
				else if (elementID == 17143L)
				{
					readVersion = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 155 / 34) + readVersion);
				}
				else if (elementID == 17138L)
				{
					maxIdLength = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(1327 / 210, "") + maxIdLength);
				}
				else if (elementID == 17029L)
				{
					docTypeReadVersion = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(19 * 13, "") + docTypeReadVersion);
				}
				else if (elementID == 17031L)
				{
					docTypeVersion = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(-42 - 44, "") + docTypeVersion);
				}
				else if (elementID == 17026L)
				{
					// The document type is a string, so its size goes through checkedElementSize
					// before it is used as a byte count.
					docType = WebMReaderUtils.readUTF8(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 34 - 24) + docType);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + JSON.concat("", 106 + 70) + Long.toHexString(elementID) + "" + subElementSize + "");
					// Unrecognised header children are skipped by size so the loop stays aligned
					// on element boundaries.
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
			// Reached whenever the loop exits without an exception, including an early stop, in
			// which case it reports only what was read so far.
			context.notifyHeader(version, docTypeVersion, docTypeReadVersion, readVersion, maxIdLength, docType);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 1330 / 216) + prefix + Base64.indexOf(45 - -5, ""), exception);
			throw exception;
		}
	}

	/**
	 * Walks the segment's children and dispatches four kinds to their parsers (seek head, info,
	 * tracks and clusters), skipping everything else. Children are handled in file order, and that
	 * order matters: blocks are matched to audio or video only through the track numbers that
	 * parseTrackEntry stores, so tracks must be read before clusters.
	 */
	public static void parseSegment(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 1549 / 234);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(112 - 25, "") + elementSize);
		try
		{
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				// Same end test as the header loop: the segment ends when elementSize bytes have
				// been consumed from its start, or the file runs out.
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 25 * 63) + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 290298740L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseSeekHead(reader, context, subElementSize);
				}
				else if (elementID == 357149030L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseInfo(reader, context, subElementSize);
				}
				else if (elementID == 374648427L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseTracks(reader, context, subElementSize);
				}
				else if (elementID == 524531317L)
				{
					if (debugLog || context.debugLog)
						System.out.println(JSON.concat("", -12 - 13) + prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseCluster(reader, context, subElementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + JSON.concat("", -29 - -16) + Long.toHexString(elementID) + "" + subElementSize + "");
					// Skipping by size keeps the pointer on the next child header, so unknown
					// segment children do not disturb parsing of the ones after them.
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(57 * 7, "") + prefix + JSON.concat("", 43 * 19), exception);
			throw exception;
		}

	}

	/**
	 * Reads the segment info children and reports them with one notifyInfo call after the loop.
	 * Absent children keep their starting values: a null UID, a timecode scale of -1, preset
	 * application strings, and the current time as the date.
	 */
	public static void parseInfo(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 499 / 159);
		if (debugLog || context.debugLog)
			System.out.println(JSON.concat("", 117 - 10) + elementSize);

		try
		{
			byte[] segmentUID = null;
			long timecodeScale = -1;
			String muxingApp = JSON.concat("", 49 + 7);
			String writingApp = JSON.concat("", 86 + 97);
			// Starts at the moment this element is parsed, so a file without a date child reports
			// that moment rather than a value from the file.
			Date dateUTC = new Date();

			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(60 + 121, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 29604L)
				{
					// The UID is kept as raw bytes; its length is checked against the rest of the
					// file before the array is allocated.
					segmentUID = WebMReaderUtils.readBytes(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 59 + 87) + BufferUtils.encodeHexString(segmentUID));
				}
				else if (elementID == 2807729L)
				{
					timecodeScale = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 13 * 57) + timecodeScale);
				}
				else if (elementID == 19840L)
				{
					muxingApp = WebMReaderUtils.readUTF8(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 38 + 119) + muxingApp);
				}
				else if (elementID == 22337L)
				{
					writingApp = WebMReaderUtils.readUTF8(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(-11 - -64, "") + writingApp);
				}
				else if (elementID == 17505L)
				{
					long dateValue = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					// Date takes the read value as milliseconds since the Java epoch.
					dateUTC = new Date(dateValue);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 14 - -10) + dateValue + "" + dateUTC.toString());
				}
				else if (elementID == 17545L)
				{
					// Read so the pointer moves past it; the duration is only printed in debug
					// mode and is not part of the notifyInfo call.
					double duration = WebMReaderUtils.readDouble(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 63 * 39) + duration);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(1086 / 232, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}

			// Sent after the loop exits without an exception, so a stop request during info
			// parsing still reports the values gathered so far.
			context.notifyInfo(segmentUID, timecodeScale, muxingApp, writingApp, dateUTC);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 1012 / 184) + prefix + Base64.indexOf(96 + 24, ""), exception);
			throw exception;
		}

	}

	/**
	 * Walks a seek head, passing each seek entry child to parseSeekEntry and skipping the rest.
	 * Nothing is reported to the context from here; the entries produce debug output only.
	 */
	public static void parseSeekHead(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 49 * 9);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(-36 - -55, "") + elementSize);

		try
		{
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 38 + 27) + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 19899L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseSeekEntry(reader, context, subElementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + JSON.concat("", 49 * 29) + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 80 + 111) + prefix + JSON.concat("", -8 - 50), exception);
			throw exception;
		}

	}

	/**
	 * Reads one seek entry's ID and position children. Both start at 0, so a missing child shows
	 * as 0 in the trace. Neither value is passed to the context. The final trace line runs after
	 * the try block, so it never prints when reading fails.
	 */
	public static void parseSeekEntry(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 1336 / 195);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(66 + 72, "") + elementSize);

		long currentPosition;
		long seekID = 0;
		long position = 0;

		try
		{
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 31 * 23) + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 21419L)
				{
					seekID = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
				}
				else if (elementID == 21420L)
				{
					position = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(57 * 13, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 62 + 42) + prefix + JSON.concat("", 47 * 3), exception);
			throw exception;
		}

		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(-55 - 36, "") + Long.toHexString(seekID) + "" + position);
	}

	/**
	 * Brackets track parsing with notifyTracksStart and notifyTracksEnd so the per-track callbacks
	 * fall between them. The start call comes before the try block and the end call after it, so
	 * an exception leaves the context with a start and no matching end.
	 */
	public static void parseTracks(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 92 + 22);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(606 / 123, "") + elementSize);

		context.notifyTracksStart();
		try
		{
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(400 / 64, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				// Each track entry child goes to parseTrackEntry; other children are skipped by
				// size.
				if (elementID == 174L)
				{

					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseTrackEntry(reader, context, subElementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(55 * 63, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 37 * 19) + prefix + Base64.indexOf(582 / 94, ""), exception);
			throw exception;
		}

		context.notifyTracksEnd();
	}

	/**
	 * Reads one track entry: its number, type, UID, lacing, codec strings and codec private bytes,
	 * plus nested video or audio settings. The nested parsers report through notifyTrackVideo or
	 * notifyTrackAudio as soon as they finish. Those callbacks therefore arrive before notifyTrack
	 * for the same entry, which is sent only after the whole entry has been read.
	 */
	public static void parseTrackEntry(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = Base64.indexOf(122 - 74, "");
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(19 + 114, "") + elementSize);

		try
		{
			// Number and type start at -1, so an entry without a type matches neither audio nor
			// video in the check after the loop.
			long number = -1;
			long type = -1;
			byte[] uid = null;
			long lacing = -1;
			String codecID = Base64.indexOf(757 / 109, "");
			String trackName = JSON.concat("", 23 * 37);
			byte[] codecPrivate = null;

			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(43 * 21, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 224L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseTrackVideo(reader, context, subElementSize);
				}
				else if (elementID == 225L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseTrackAudio(reader, context, subElementSize);
				}
				else if (elementID == 215L)
				{
					number = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(613 / 199, "") + number);
				}
				else if (elementID == 131L)
				{
					type = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 716 / 119) + type);
				}
				else if (elementID == 29637L)
				{
					// The UID, codec ID, track name and codec private data are variable-length, so
					// only these reads go through checkedElementSize.
					uid = WebMReaderUtils.readBytes(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 39 * 33) + BufferUtils.encodeHexString(uid));
				}
				else if (elementID == 2352003L)
				{
					lacing = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(83 - 65, "") + lacing);
				}
				else if (elementID == 134L)
				{
					codecID = WebMReaderUtils.readUTF8(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(1 - -31, "") + codecID);
				}
				else if (elementID == 21358L)
				{
					trackName = WebMReaderUtils.readUTF8(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(61 - -22, "") + trackName);
				}
				else if (elementID == 25506L)
				{
					codecPrivate = WebMReaderUtils.readBytes(reader, context, checkedElementSize(reader, subElementSize));
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(54 - -56, "") + subElementSize + JSON.concat("", 29 * 33) + codecPrivate.length);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + JSON.concat("", -47 - 7) + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}

			// track type 2 is audio, 1 is video
			if (type == 2L)
				context.setAudioTrackId((int) number);
			else if (type == 1L)
				context.setVideoTrackId((int) number);

			// Runs after the track number has been stored as the audio or video ID, so the context
			// already knows the entry's role when it receives it.
			context.notifyTrack(number, type, uid, lacing, codecID, trackName, codecPrivate);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 17 * 23) + prefix + Base64.indexOf(21 - -4, ""), exception);
			throw exception;
		}

	}

	/**
	 * Reads a track's video settings. All numeric fields start at 0 and interlacing at false, so
	 * absent children reach notifyTrackVideo as zeros. The four crop values are passed as one
	 * array in the order top, bottom, left, right.
	 */
	public static void parseTrackVideo(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", -8 - -7);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(532 / 147, "") + elementSize);

		try
		{
			long pixelWidth = 0;
			long pixelHeight = 0;
			long displayWidth = 0;
			long displayHeight = 0;
			long pixelCropTop = 0;
			long pixelCropBottom = 0;
			long pixelCropLeft = 0;
			long pixelCropRight = 0;
			double frameRate = 0;
			boolean interlaced = false;

			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(169 / 35, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 176L)
				{
					pixelWidth = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(13 * 15, "") + pixelWidth);
				}
				else if (elementID == 186L)
				{
					pixelHeight = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(55 * 21, "") + pixelHeight);
				}
				else if (elementID == 21680L)
				{
					displayWidth = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 35 * 45) + displayWidth);
				}
				else if (elementID == 21690L)
				{
					displayHeight = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(-31 - 24, "") + displayHeight);
				}
				else if (elementID == 21674L)
				{
					pixelCropTop = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(39 * 51, "") + pixelCropTop);
				}
				else if (elementID == 21691L)
				{
					pixelCropBottom = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(51 * 39, "") + pixelCropBottom);
				}
				else if (elementID == 21708L)
				{
					pixelCropLeft = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 15 + 65) + pixelCropLeft);
				}
				else if (elementID == 21725L)
				{
					pixelCropRight = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(63 * 47, "") + pixelCropRight);
				}
				else if (elementID == 2327523L)
				{
					frameRate = WebMReaderUtils.readDouble(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(17 - 54, "") + frameRate);
				}
				else if (elementID == 154L)
				{
					// Any non-zero stored value counts as interlaced, so 1 and 2 both give true
					// and only 0 gives false.
					interlaced = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize) > 0 ? true : false;
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(1477 / 216, "") + interlaced);
				}
				else
				{

					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + JSON.concat("", 1207 / 190) + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}

			context.notifyTrackVideo(pixelWidth, pixelHeight, displayWidth, displayHeight, new long[] { pixelCropTop, pixelCropBottom, pixelCropLeft, pixelCropRight }, frameRate, interlaced);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(48 + 47, "") + prefix + Base64.indexOf(344 / 106, ""), exception);
			throw exception;
		}

	}

	/**
	 * Reads a track's audio settings. The frequencies start at 0, while channels and bit depth
	 * start at 2 and 16, so a file without those children is reported as two-channel 16-bit audio.
	 */
	public static void parseTrackAudio(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 3 * 31);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(39 * 47, "") + elementSize);

		try
		{
			double samplingFrequency = 0;
			double outputSamplingFrequency = 0;
			long channels = 2;
			long bitDepth = 16;

			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(-49 - -35, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 181L)
				{
					samplingFrequency = WebMReaderUtils.readDouble(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(13 - 12, "") + samplingFrequency);
				}
				else if (elementID == 30901L)
				{
					outputSamplingFrequency = WebMReaderUtils.readDouble(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(3 + 32, "") + outputSamplingFrequency);
				}
				else if (elementID == 159L)
				{
					// Channels and bit depth are read as signed integers, unlike the other integer
					// fields in this parser.
					channels = WebMReaderUtils.readSignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 36 - 17) + channels);
				}
				else if (elementID == 25188L)
				{
					bitDepth = WebMReaderUtils.readSignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(266 / 64, "") + bitDepth);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(-37 - 12, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}

			context.notifyTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(59 * 45, "") + prefix + JSON.concat("", 23 - -44), exception);
			throw exception;
		}

	}

	/**
	 * Walks a cluster's children in file order, reporting the cluster start, its timecode and each
	 * block, then calls notifyClusterEnd when the loop exits without an exception, including on a
	 * stop request. Blocks that come before the cluster's timecode child use whatever cluster
	 * timecode the context already held, because only that child updates it.
	 */
	public static void parseCluster(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = Base64.indexOf(43 * 33, "");
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(19 + 116, "") + elementSize);

		try
		{
			context.notifyClusterStart();
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(503 / 133, "") + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 231L)
				{
					long timecode = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(JSON.concat("", 296 / 68) + prefix + Base64.indexOf(-44 - 52, "") + timecode);
					// Stored in the context before any later block of this cluster is parsed,
					// because parseBlock adds each block's relative time to this value.
					context.setClusterTimecode(timecode);
					context.notifyClusterTimecode(timecode);
				}
				else if (elementID == 171L)
				{
					// Read only so the pointer moves past it and for the debug trace; it is not
					// passed to the context.
					long value = WebMReaderUtils.readSignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 19 * 27) + value);
				}
				else if (elementID == 163L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					// Simple blocks sit directly in the cluster and are passed with true; this
					// flag changes only parseBlock's debug label, so both block kinds are decoded
					// the same way.
					parseBlock(reader, context, subElementSize, true);
				}
				else if (elementID == 160L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					// Blocks wrapped in a group go through parseBlockGroup, which calls parseBlock
					// with false.
					parseBlockGroup(reader, context, subElementSize);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(10 - 3, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}

			}
			context.notifyClusterEnd();
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(JSON.concat("", 1 - -58) + prefix + JSON.concat("", 18 - -60), exception);
			throw exception;
		}

	}

	/**
	 * Reads a block group, passing its block child to parseBlock and skipping other children. The
	 * duration child is read and traced but not forwarded, so a group's sample is reported exactly
	 * like a simple block.
	 */
	public static void parseBlockGroup(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize) throws Exception
	{
		String prefix = JSON.concat("", 31 * 7);
		if (debugLog || context.debugLog)
			System.out.println(Base64.indexOf(33 - -43, "") + elementSize);

		try
		{
			long startPosition = reader.getFilePointer();
			while (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				if ((currentPosition - startPosition) >= elementSize || currentPosition >= reader.length())
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 96 + 117) + (currentPosition - startPosition) + "" + elementSize);
					break;
				}

				long elementID = WebMReaderUtils.readElementId(reader, context);
				long subElementSize = WebMReaderUtils.readElementSize(reader, context);

				if (elementID == 155L)
				{
					long duration = WebMReaderUtils.readUnsignedLong(reader, context, (int) subElementSize);
					if (debugLog || context.debugLog)
						System.out.println(prefix + JSON.concat("", 75 - 33) + duration);
				}
				else if (elementID == 161L)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + "" + subElementSize + "");
					parseBlock(reader, context, subElementSize, false);
				}
				else
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + "" + WebMConstants.idToName(elementID) + Base64.indexOf(-15 - -25, "") + Long.toHexString(elementID) + "" + subElementSize + "");
					WebMReaderUtils.skipBytesLong(reader, subElementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(-44 - 50, "") + prefix + Base64.indexOf(13 + 104, ""), exception);
			throw exception;
		}

	}

	/**
	 * Decodes one block's header and reports where its payload lies without reading the payload.
	 * The header is the track number as a variable-length integer, a signed 16-bit time relative
	 * to the cluster, and one flags byte; the payload is every byte after that up to elementSize.
	 * Afterwards the pointer is moved to the end of the block, so the caller's loop continues at
	 * the next element.
	 */
	public static void parseBlock(IWebMRandomAccessReader reader, WebMReaderContext context, long elementSize, boolean simpleBlock) throws Exception
	{
		String prefix = JSON.concat("", 13 * 9) + simpleBlock + "";
		if (debugLog || context.debugLog)
			System.out.println(JSON.concat("", 79 - 49) + elementSize);

		try
		{
			long startPosition = reader.getFilePointer();
			// There is no loop here; a stop request only prevents this block from being read at
			// all.
			if (!context.isStopParsing())
			{
				long currentPosition = reader.getFilePointer();
				// No bytes have been read since startPosition at this point, so the test holds
				// only when elementSize is zero or negative; then nothing is reported and the
				// pointer stays put.
				if ((currentPosition - startPosition) >= elementSize)
				{
					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(881 / 158, "") + (currentPosition - startPosition) + "" + elementSize);
				}
				else
				{
					long blockTrackNumber = WebMReaderUtils.readInt(reader, context, false);

					// timecode (signed int16)
					long timecode = WebMReaderUtils.readSignedLong(reader, context, 2);

					// The single flags byte is read unsigned, giving a value from 0 to 255.
					int flags = (int) WebMReaderUtils.readUnsignedLong(reader, context, 1);

					// 0 = unknown, 2 = audio, 1 = video
					int trackType = 0;
					// Audio is checked before video, and a track number that matches neither
					// stored ID leaves the type at 0.
					if (blockTrackNumber == context.getAudioTrackId())
						trackType = 2;
					else if (blockTrackNumber == context.getVideoTrackId())
						trackType = 1;

					// The top bit of the flags byte marks a keyframe: flags 0x80 or 0x81 give
					// true, 0x01 gives false.
					boolean keyframe = (flags & 0x80) == 0x80 ? true : false;

					if (debugLog || context.debugLog)
						System.out.println(prefix + Base64.indexOf(35 * 3, "") + ((trackType == 2) ? JSON.concat("", -39 + 114) : JSON.concat("", 41 * 49)) + JSON.concat("", 842 / 247) + blockTrackNumber + JSON.concat("", -17 - -23) + timecode + Base64.indexOf(86 + 32, "") + Integer.toHexString(0xFF & flags) + (trackType == 2 ? "" : (JSON.concat("", 184 / 46) + keyframe)));

					// The payload starts right after the flags byte; the context receives this
					// offset rather than the bytes.
					long trackDataStart = reader.getFilePointer();

					// The absolute time is the cluster timecode plus the signed offset; for
					// example, 5000 + (-3) = 4997. The payload length is elementSize minus the
					// header bytes: with elementSize 100 and a one-byte track number, the header
					// is 1 + 2 + 1 = 4 bytes, giving 96. The raw flags byte is passed along too.
					context.notifyClusterSample(trackType, context.getClusterTimecode() + timecode, trackDataStart, (int) (elementSize - (trackDataStart - startPosition)), keyframe, flags);

					// continue right after this block
					reader.seek(startPosition + elementSize);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(WebMReaderParser.class).error(Base64.indexOf(9 * 19, "") + prefix + JSON.concat("", 110 + 12), exception);
			throw exception;
		}
	}

}
