/*
 * Walks a WebM (EBML) byte stream through an IWebMRandomAccessReader, one nested element level per
 * method: parseFile hands the EBML header to parseHeader and each Segment to parseSegment, which
 * passes SeekHead, Info, Tracks and Cluster elements down to the matching methods, and so on to
 * TrackEntry, Video, Audio, BlockGroup and Block. Each container method runs the same loop: read
 * an element ID and size, handle the IDs it knows, skip the rest by their declared size, and stop
 * once the bytes consumed reach the parent's payload size, the reader's length, or the context's
 * stop flag. Nothing is returned; each level reports its collected values through
 * WebMReaderContext notify callbacks. The context also carries state between calls:
 * parseTrackEntry stores the audio and video track numbers and parseCluster stores the cluster
 * timecode, and parseBlock reads both back. Every method logs a failure and rethrows it, so one
 * error is logged again by each enclosing parse method.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.IWebMRandomAccessReader;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer$1;
import com.lanteza.wms.mediareader.webm.util.WebMReaderUtils;

import java.io.IOException;
import java.util.Date;

public class WebMReaderParser
{
	/**
	 * Process-wide switch for console tracing; every debug print tests it together with
	 * readerContext.debugLog, so either one turns tracing on.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Turns a declared element size into an int byte count for the readBytes and readUTF8 calls.
	 * It rejects negative sizes, sizes larger than what is left in the reader, and sizes above
	 * Integer.MAX_VALUE with an IOException, so a corrupt length fails before a buffer is
	 * allocated or the int cast truncates. Example: length 1000, pointer 990, size 20 gives
	 * remaining 10, so it throws.
	 */
	private static int elementPayloadSize(IWebMRandomAccessReader reader, long size) throws Exception
	{
		// Callers invoke this right after readElementSize, so the remaining bytes are counted from
		// the start of the element's payload.
		long remaining = reader.length() - reader.getFilePointer();
		if (size < 0 || size > remaining || size > Integer.MAX_VALUE)
			throw new IOException("Element size out of range: " + size);
		return (int)size;
	}
	
	/**
	 * Top-level entry point. Only the reader's length and the stop flag bound this loop, because
	 * the top level has no enclosing payload size. The EBML header and each Segment get their own
	 * parser, and any other top-level element is skipped. The reader should be positioned at the
	 * start of the stream, or at least on an element ID, before this is called.
	 */
	public static void parseFile(IWebMRandomAccessReader reader, WebMReaderContext readerContext) throws Exception
	{
		try
		{
			int idCtr = 0;
			
			// The stop flag is checked once for each top-level element. A stop requested deep
			// inside a Segment makes the nested loops exit, and this check then ends the file loop
			// too.
			while (reader.getFilePointer() < reader.length() && !readerContext.isStopParsing())
			{
				// The ID is read first and then the size, so the pointer sits at the first payload
				// byte when the branch below runs.
				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				if (id == 0x1A45DFA3L) // EBML
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(WebMRandomAccessReaderBuffer$1.toString(105, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(15, "")) + size);
					}
					// parseHeader keeps reading children until it has consumed at least size
					// bytes. When the child sizes add up correctly, the pointer then rests on the
					// next top-level element ID.
					parseHeader(reader,readerContext,size);
					idCtr++;
				}
				else if (id == 0x18538067L) // Segment
				{	
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(WebMRandomAccessReaderBuffer$1.toString(40, k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(9, "")) + size);
					}
					// The whole Segment is handed down with its declared size as the bound. When
					// the size is consistent, the pointer returns here at the Segment's end or at
					// the reader's end.
					parseSegment(reader,readerContext,size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						String prefix = WebMRandomAccessReaderBuffer$1.toString(91, k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 44));
						String name = WebMConstants.idToName(id);
						int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(prefix + name + WebMRandomAccessReaderBuffer$1.toString(5, k2 * 5 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(16, "")) + Long.toHexString(id) + "" + size + "");
					}
					// Unrecognised top-level elements are skipped whole by their declared size,
					// which lands the loop on the next element ID without interpreting the
					// payload.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(WebMRandomAccessReaderBuffer$1.toString(122, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 30)), e);
            throw e;
        }
	}
	
	/**
	 * Collects the EBML header fields and reports them in one notifyHeader call. A field that
	 * never appears keeps its -1 default, so consumers can tell a missing value from a real zero.
	 */
	public static void parseHeader(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMRandomAccessReaderBuffer$1.toString_2();
		String fn = WebMRandomAccessReaderBuffer$1.toString(30, fnKey * 2 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 19));
		try
		{
			long ebmlVersion = -1;
			long docTypeVersion = -1;
			long docTypeReadVersion = -1;
			long ebmlReadVersion = -1;
			long ebmlMaxIDLength = -1;
			int docTypeKey = WebMRandomAccessReaderBuffer$1.toString_2();
			// DocType starts from a preset string and is replaced only if a DocType element is
			// present in the header.
			String webMDocType = WebMRandomAccessReaderBuffer$1.toString(-58, docTypeKey * 4 % docTypeKey == 0 ? "" : WebMReaderParser$1.insert("", 35));
			
			// startPos is taken after the header's own ID and size were read. The pointer minus
			// startPos is therefore the number of payload bytes consumed so far.
			long startPos = reader.getFilePointer();
			
			// There are three exits: a stop request, the payload being used up, or the end of the
			// reader. Example: with sizePayload 31, the loop ends once the children read so far
			// add up to 31 or more bytes.
			while (!readerContext.isStopParsing() && (reader.getFilePointer()- startPos) < sizePayload && reader.getFilePointer() < reader.length())
			{
				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0x4286L) // EBMLVersion
				{
					// The numeric header fields pass the element size, cast to int, as the byte
					// count for readUnsignedLong. The value comes from the element payload, not
					// from a fixed width.
					ebmlVersion = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(477, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 9)) + ebmlVersion);
					}
				}
				else if (id == 0x4287L) // DocTypeVersion
				{
					docTypeVersion = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(3, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(61, "")) + docTypeVersion);
					}
				}
				else if (id == 0x4285L) // DocTypeReadVersion
				{
					docTypeReadVersion = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(111, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(40, "")) + docTypeReadVersion);
					}
				}
				else if (id == 0x42F7L) // EBMLReadVersion
				{
					ebmlReadVersion = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(155, k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 67)) + ebmlReadVersion);
					}
				}
				else if (id == 0x42F2L) // EBMLMaxIDLength
				{
					ebmlMaxIDLength = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(12, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 91)) + ebmlMaxIDLength);
					}
				}
				else if (id == 0x4282L) // DocType
				{
					// String payloads go through elementPayloadSize first, so a length that
					// overruns the reader raises IOException instead of reaching readUTF8.
					webMDocType = WebMReaderUtils.readUTF8(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(703, k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 56)) + webMDocType);
					}
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + "" + name + WebMRandomAccessReaderBuffer$1.toString(2745, k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 103)) + Long.toHexString(id) + "" + size + "");
					}
					// Header children that are not recognised are skipped by their declared size,
					// which keeps the consumed byte count in step with the payload.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			// This call also runs when the stop flag ended the loop early. In that case the fields
			// not yet read are still reported with their defaults.
			readerContext.notifyHeader(ebmlVersion, docTypeVersion, docTypeReadVersion, ebmlReadVersion, ebmlMaxIDLength, webMDocType);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			String prefix = WebMRandomAccessReaderBuffer$1.toString(-51, k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(38, ""));
			int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(prefix + fn + WebMRandomAccessReaderBuffer$1.toString(-25, k2 * 3 % k2 == 0 ? "" : WebMReaderParser$1.insert("", 88)), e);
            throw e;
        }
	}
	
	/**
	 * Dispatches the direct children of a Segment to their parsers and skips the rest. It uses
	 * while(true) with explicit checks so that a stop request returns at once, without the closing
	 * debug summary. A normal end breaks out and may print that summary.
	 */
	public static void parseSegment(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 4 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 43), 989);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 69), 67) + sizePayload);
		}

		try
		{
			long startPos = reader.getFilePointer();
			// pos is declared outside the loop so the summary after the loop can print how many
			// bytes were actually consumed.
			long pos;

			while (true)
			{
				// The stop flag is checked before the position is sampled. Once a nested parser
				// sets it, no further child header is read.
				if (readerContext.isStopParsing())
					return;
				pos = reader.getFilePointer();
				// The Segment's declared size and the reader's length both bound the walk. A
				// Segment that claims more bytes than remain still ends at the reader's end.
				if (pos - startPos >= sizePayload || pos >= reader.length())
					break;

				// Each child's ID and size are read here. The matching branch then either hands
				// the payload to a child parser or skips it, so the next pass always starts on an
				// element boundary.
				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0x114D9B74L) // SeekHead
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// parseSeekHead and the other child parsers receive the child's size as their
					// bound, and they advance the pointer through that payload before control
					// comes back here.
					parseSeekHead(reader,readerContext,size);
				}
				else if (id == 0x1549A966L) // Info
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					parseInfo(reader,readerContext,size);
				}
				else if (id == 0x1654AE6BL) // Tracks
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// Tracks are handed to parseTracks. That records the audio and video track
					// numbers in the context, which parseBlock later compares against each block's
					// track number.
					parseTracks(reader,readerContext,size);
				}
				else if (id == 0x1F43B675L) // Cluster
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(84, ""), 23) + fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					}
					// Clusters are handed to parseCluster, which reports every sample through the
					// context. The track numbers recorded from Tracks determine the type given to
					// each sample.
					parseCluster(reader,readerContext,size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(101, ""), 779) + Long.toHexString(id) + "" + size + "");
					}
					// Any other Segment child is skipped whole by its declared size, without
					// reading its payload.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			if (debugLog || readerContext.debugLog)
			{
				int k = WebMReaderParser$1.insert();
				System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(8, ""), 4) + (pos - startPos) + "" + sizePayload);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 68), -14);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 5 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(73, ""), 17), e);
            throw e;
        }
	}


	/**
	 * Gathers the segment-level Info fields and reports them through notifyInfo once the payload
	 * is used up or parsing is stopped. Absent fields keep their defaults: null UID, -1 timecode
	 * scale, the preset app strings, and the current time as the date.
	 */
	public static void parseInfo(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 2 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 45), 8);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(57, ""), -80) + sizePayload);
		}

		try
		{
			byte[] webMUid = null;
			long webMTimecodeScale = -1L;
			int muxingAppKey = WebMReaderParser$1.insert();
			String webMMuxingApp = WebMReaderParser$1.insert(muxingAppKey * 3 % muxingAppKey == 0 ? "" : WebMReaderParser$1.insert("", 7), 2279);
			int writingAppKey = WebMReaderParser$1.insert();
			String webMWritingApp = WebMReaderParser$1.insert(writingAppKey * 3 % writingAppKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(15, ""), 86);
			// The date defaults to the moment of parsing and is replaced only when a DateUTC
			// element appears.
			Date webMDateUTC = new Date();
			
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(65, ""), 3) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);

				if (id == 0x73A4L) // SegmentUID
				{
					// SegmentUID is kept as raw bytes, sized through elementPayloadSize. In the
					// debug output it appears hex-encoded.
					webMUid = WebMReaderUtils.readBytes(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 105), 6) + BufferUtils.encodeHexString(webMUid));
					}
				}
				else if (id == 0x2AD7B1L) // TimecodeScale
				{
					// -1 stays in webMTimecodeScale when no TimecodeScale element is present, and
					// notifyInfo receives that value.
					webMTimecodeScale = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(23, ""), 32) + webMTimecodeScale);
					}
				}
				else if (id == 0x4D80L) // MuxingApp
				{
					webMMuxingApp = WebMReaderUtils.readUTF8(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(4, ""), 275) + webMMuxingApp);
					}
				}
				else if (id == 0x5741L) // WritingApp
				{
					webMWritingApp = WebMReaderUtils.readUTF8(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 100), 1711) + webMWritingApp);
					}
				}
				else if (id == 0x4461L) // DateUTC
				{
					// The unsigned value is given to Date(long), which treats it as milliseconds
					// since the Java epoch.
					long timestamp = WebMReaderUtils.readUnsignedLong(reader, readerContext, (int)size);
					webMDateUTC = new Date(timestamp);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 71), 1247) + timestamp + "" + webMDateUTC.toString());
					}
				}
				else if (id == 0x4489L) // Duration
				{
					// Duration is read as a floating-point value of size bytes. Reading it moves
					// the pointer past the element, and the value is printed when tracing is on.
					double duration = WebMReaderUtils.readDouble(reader, readerContext, (int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(40, ""), 1265) + duration);
					}
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(71, ""), -15) + Long.toHexString(id) + "" + size + "");
					}
					// Unknown Info children are skipped by size so that the consumed count stays
					// aligned with the payload.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			// This runs after the loop on a normal end or a stop. It does not run if a read
			// throws, because the catch rethrows first.
			readerContext.notifyInfo(webMUid, webMTimecodeScale, webMMuxingApp, webMWritingApp, webMDateUTC);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(85, ""), 153);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 5 % k2 == 0 ? "" : WebMReaderParser$1.insert("", 23), 7), e);
            throw e;
        }
	}

	
	/**
	 * Iterates the SeekHead's children, sends each Seek entry to parseSeekEntry and skips
	 * everything else. Like parseSegment, it returns at once on a stop request and prints a
	 * consumed-bytes summary only on a normal end.
	 */
	public static void parseSeekHead(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 2 % fnKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(108, ""), 200);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(25, ""), 64) + sizePayload);
		}

		try
		{
			long startPos = reader.getFilePointer();
			long pos;

			while (true)
			{
				if (readerContext.isStopParsing())
					return;
				pos = reader.getFilePointer();
				// The loop stops when the SeekHead payload is used up or the reader's end is
				// reached, whichever comes first.
				if (pos - startPos >= sizePayload || pos >= reader.length())
					break;

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0x4DBBL) // Seek
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// parseSeekEntry consumes exactly the Seek entry's payload when its child
					// sizes are consistent.
					parseSeekEntry(reader,readerContext,size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 16), 4) + Long.toHexString(id) + "" + size + "");
					}
					// Children other than Seek entries are skipped by their declared size.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			if (debugLog || readerContext.debugLog)
			{
				int k = WebMReaderParser$1.insert();
				System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(104, ""), 5) + (pos - startPos) + "" + sizePayload);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 54), 6);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 2 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(62, ""), -7), e);
            throw e;
        }
	}


	/**
	 * Reads one Seek entry's SeekID and SeekPosition into locals that start at 0. The values are
	 * only printed, after the try block, when tracing is enabled. No context callback receives
	 * them.
	 */
	public static void parseSeekEntry(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMRandomAccessReaderBuffer$1.toString_2();
		String fn = WebMRandomAccessReaderBuffer$1.toString(3127, fnKey * 4 % fnKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(56, ""));
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			System.out.println(WebMRandomAccessReaderBuffer$1.toString(351, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 7)) + sizePayload);
		}

		long webMSeekID = 0;
		long webMSeekPosition = 0;
		try
		{
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(285, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(11, "")) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);

				if (id == 0x53ABL) // SeekID
				{
					// Both fields are read as unsigned integers whose width is the element size.
					webMSeekID = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
				}
				else if (id == 0x53ACL) // SeekPosition
				{
					webMSeekPosition = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + "" + name + WebMRandomAccessReaderBuffer$1.toString(115, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(8, "")) + Long.toHexString(id) + "" + size + "");
					}
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			String prefix = WebMRandomAccessReaderBuffer$1.toString(6, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(88, ""));
			int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(prefix + fn + WebMRandomAccessReaderBuffer$1.toString(34, k2 * 4 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(115, "")), e);
            throw e;
        }

		// This print sits outside the try block, so it runs only when the loop ended without an
		// exception.
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			System.out.println(WebMRandomAccessReaderBuffer$1.toString(3, k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 106)) + Long.toHexString(webMSeekID) + "" + webMSeekPosition);
		}
	}
	

	/**
	 * Brackets the track entries with notifyTracksStart and notifyTracksEnd and sends each
	 * TrackEntry to parseTrackEntry. Start is signalled before the try block. End is signalled
	 * only after a normal end or a stop, because an exception is rethrown before reaching it.
	 */
	public static void parseTracks(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 4 % fnKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(43, ""), 775);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(24, ""), 399) + sizePayload);
		}
		// Start is signalled before any entry is read, so notifyTrack calls always come after it.
		// This holds even for an empty Tracks element, whose loop exits at once with sizePayload
		// 0.
		readerContext.notifyTracksStart();

		try
		{
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(40, ""), 123) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);

				if (id == 0xAEL) // TrackEntry
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// Each TrackEntry is parsed with its own size as the bound. That call in turn
					// fires notifyTrackVideo or notifyTrackAudio, then notifyTrack.
					parseTrackEntry(reader,readerContext,size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 122), 112) + Long.toHexString(id) + "" + size + "");
					}
					// Tracks children other than TrackEntry are skipped by their declared size.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(6, ""), 567);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 3 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(101, ""), 84), e);
            throw e;
        }
		
		// Runs on a normal end or a stop, telling the context that no more track entries follow.
		readerContext.notifyTracksEnd();
	}	
	
	/**
	 * Reads one TrackEntry. The nested Video or Audio element is parsed as soon as it is met, so
	 * its notifyTrackVideo or notifyTrackAudio fires before this entry's own notifyTrack. Scalar
	 * fields default to -1 and byte arrays to null when absent.
	 */
	public static void parseTrackEntry(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 4 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 87), -96);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(70, ""), 22) + sizePayload);
		}

		try
		{
			long webMTrackNumber = -1;
			long webMTrackType = -1;
			byte[] webMTrackUID = null;
			long defaultDuration = -1;
			int codecIdKey = WebMReaderParser$1.insert();
			String webMCodecID = WebMReaderParser$1.insert(codecIdKey * 4 % codecIdKey == 0 ? "" : WebMReaderParser$1.insert("", 11), 155);
			int trackNameKey = WebMReaderParser$1.insert();
			String webMTrackName = WebMReaderParser$1.insert(trackNameKey * 5 % trackNameKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(52, ""), 25);
			
			byte[] webMPrivate = null;
			
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 71), 2365) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				// Video settings are parsed right away and reported through notifyTrackVideo
				// before this entry's notifyTrack, which comes after the loop.
				if (id == 0xE0L) // Video
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					parseTrackVideo(reader,readerContext,size);
				}
				else if (id == 0xE1L) // Audio
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					parseTrackAudio(reader,readerContext,size);
				}
				else if (id == 0xD7L) // TrackNumber
				{
					webMTrackNumber = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 105), -41) + webMTrackNumber);
					}
				}
				else if (id == 0x83L) // TrackType
				{
					webMTrackType = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 100), 152) + webMTrackType);
					}
				}
				else if (id == 0x73C5L) // TrackUID
				{
					// TrackUID and CodecPrivate are kept as raw byte arrays. Their lengths are
					// checked by elementPayloadSize before reading.
					webMTrackUID = WebMReaderUtils.readBytes(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 82), 21) + BufferUtils.encodeHexString(webMTrackUID));
					}
				}
				else if (id == 0x23E383L) // DefaultDuration
				{
					defaultDuration = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 112), 315) + defaultDuration);
					}
				}
				else if (id == 0x86L) // CodecID
				{
					webMCodecID = WebMReaderUtils.readUTF8(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(15, ""), 525) + webMCodecID);
					}
				}
				else if (id == 0x536EL) // Name
				{
					webMTrackName = WebMReaderUtils.readUTF8(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 93), 135) + webMTrackName);
					}
				}
				else if (id == 0x63A2L) // CodecPrivate
				{
					// CodecPrivate bytes are passed on unchanged to notifyTrack. In the debug
					// output only the declared size and the array length are shown.
					webMPrivate = WebMReaderUtils.readBytes(reader, readerContext, elementPayloadSize(reader, size));
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						String label = WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 120), 3);
						int k2 = WebMReaderParser$1.insert();
						System.out.println(fn + label + size + WebMReaderParser$1.insert(k2 * 2 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(12, ""), 5) + webMPrivate.length);
					}
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(118, ""), 68) + Long.toHexString(id) + "" + size + "");
					}
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}
	
			// Track type 2 is recorded as the audio track and type 1 as the video track, using the
			// track number cast to int. If several entries share a type, the last one read wins. A
			// missing TrackNumber would store -1.
			if (webMTrackType == 2)
				readerContext.setAudioTrackId((int)webMTrackNumber);
			else if (webMTrackType == 1)
				readerContext.setVideoTrackId((int)webMTrackNumber);
				
			// Every entry is reported, including types other than audio and video and entries that
			// ended early on a stop. Unread fields keep their defaults.
			readerContext.notifyTrack(webMTrackNumber, webMTrackType, webMTrackUID, defaultDuration, webMCodecID, webMTrackName, webMPrivate);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 107), 3);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 4 % k2 == 0 ? "" : WebMReaderParser$1.insert("", 80), -75), e);
            throw e;
        }
	}
	

	/**
	 * Reads a Video element's dimensions, crop margins, frame rate and interlace flag, then
	 * reports them through notifyTrackVideo. All numeric fields default to 0 and the interlace
	 * flag to false.
	 */
	public static void parseTrackVideo(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 5 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 25), 157);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 32), -24) + sizePayload);
		}

		try
		{
			long webmPixelWidth = 0;
			long webmPixelHeight = 0;
			
			long webmDisplayWidth = 0;
			long webmDisplayHeight = 0;

			long webmPixelCropBottom = 0;
			long webmPixelCropTop= 0;
			long webmPixelCropLeft = 0;
			long webmPixelCropRight = 0;
			
			double webmFrameRate = 0;

			boolean webmFlagInterlaced = false;

			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				// The bound is the Video element's payload, so the enclosing TrackEntry loop
				// resumes on the element that follows.
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(118, ""), 1037) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0xB0L) // PixelWidth
				{
					webmPixelWidth = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 40), 20) + webmPixelWidth);
					}
				}
				else if (id == 0xBAL) // PixelHeight
				{
					webmPixelHeight = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 46), 102) + webmPixelHeight);
					}
				}
				else if (id == 0x54B0L) // DisplayWidth
				{
					webmDisplayWidth = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 49), 31) + webmDisplayWidth);
					}
				}
				else if (id == 0x54BAL) // DisplayHeight
				{
					webmDisplayHeight = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 3), 81) + webmDisplayHeight);
					}
				}
				else if (id == 0x54AAL) // PixelCropBottom
				{
					webmPixelCropBottom = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 80), 22) + webmPixelCropBottom);
					}
				}
				else if (id == 0x54BBL) // PixelCropTop
				{
					webmPixelCropTop = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 66), 315) + webmPixelCropTop);
					}
				}
				else if (id == 0x54CCL) // PixelCropLeft
				{
					webmPixelCropLeft = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 89), 3) + webmPixelCropLeft);
					}
				}
				else if (id == 0x54DDL) // PixelCropRight
				{
					webmPixelCropRight = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 44), 3) + webmPixelCropRight);
					}
				}
				else if (id == 0x2383E3L) // FrameRate
				{
					webmFrameRate = WebMReaderUtils.readDouble(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(14, ""), 3) + webmFrameRate);
					}
				}
				else if (id == 0x9AL) // FlagInterlaced
				{
					// Any nonzero FlagInterlaced value counts as interlaced. For example, both 1
					// and 2 give true and 0 gives false.
					webmFlagInterlaced = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size)>0;
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(30, ""), -59) + webmFlagInterlaced);
					}
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 111), 17) + Long.toHexString(id) + "" + size + "");
					}
					// Video children not listed above are skipped by their declared size.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			// The crop margins are packed in the order bottom, top, left, right. notifyTrackVideo
			// receives them in that order, not in the order the elements appeared in the stream.
			long[] crop = new long[]{webmPixelCropBottom,webmPixelCropTop,webmPixelCropLeft,webmPixelCropRight};
			readerContext.notifyTrackVideo(webmPixelWidth, webmPixelHeight, webmDisplayWidth, webmDisplayHeight, crop,	webmFrameRate, webmFlagInterlaced);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 3 % k == 0 ? "" : WebMReaderParser$1.insert("", 28), 22);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 3 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(70, ""), 1881), e);
            throw e;
        }
	}


	/**
	 * Reads an Audio element's sampling frequencies, channel count and bit depth, then reports
	 * them through notifyTrackAudio. Channels default to 2 and bit depth to 16 when absent; both
	 * frequencies default to 0.
	 */
	public static void parseTrackAudio(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMRandomAccessReaderBuffer$1.toString_2();
		String fn = WebMRandomAccessReaderBuffer$1.toString(36, fnKey * 5 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 44));
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			System.out.println(WebMRandomAccessReaderBuffer$1.toString(4, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(47, "")) + sizePayload);
		}

		try
		{
			double webmSamplingFrequency = 0;
			double webmOutputSamplingFrequency = 0;
			long webmChannels = 2;
			long webmBitDepth = 16;
			
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(1653, k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(77, "")) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0xB5L) // SamplingFrequency
				{
					// Both frequencies are read as floating-point values whose byte width is the
					// element size.
					webmSamplingFrequency = WebMReaderUtils.readDouble(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(5, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(62, "")) + webmSamplingFrequency);
					}
				}
				else if (id == 0x78B5L) // OutputSamplingFrequency
				{
					webmOutputSamplingFrequency = WebMReaderUtils.readDouble(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(969, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(21, "")) + webmOutputSamplingFrequency);
					}
				}
				else if (id == 0x9FL) // Channels
				{
					// Channels and BitDepth are read with readSignedLong, unlike the unsigned
					// reads used for most other integer fields.
					webmChannels = WebMReaderUtils.readSignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(759, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(40, "")) + webmChannels);
					}
				}
				else if (id == 0x6264L) // BitDepth
				{
					webmBitDepth = WebMReaderUtils.readSignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(1025, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 57)) + webmBitDepth);
					}
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + "" + name + WebMRandomAccessReaderBuffer$1.toString(2379, k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 63)) + Long.toHexString(id) + "" + size + "");
					}
					// Audio children not listed above are skipped by their declared size.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			// Runs after a normal end or a stop, with the defaults still in place for any field
			// not seen.
			readerContext.notifyTrackAudio(webmSamplingFrequency,	webmOutputSamplingFrequency, webmChannels, webmBitDepth);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			String prefix = WebMRandomAccessReaderBuffer$1.toString(76, k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 35));
			int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(prefix + fn + WebMRandomAccessReaderBuffer$1.toString(585, k2 * 3 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(9, "")), e);
            throw e;
        }
	}
	
	/**
	 * Walks one Cluster between notifyClusterStart and notifyClusterEnd. It stores the cluster
	 * timecode in the context and passes each SimpleBlock or BlockGroup on to be turned into
	 * sample notifications. notifyClusterEnd is skipped when an exception is rethrown.
	 */
	public static void parseCluster(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMReaderParser$1.insert();
		String fn = WebMReaderParser$1.insert(fnKey * 3 % fnKey == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(117, ""), 441);
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMReaderParser$1.insert();
			System.out.println(WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 25), 6) + sizePayload);
		}

		try
		{
			// Start is signalled before any child is read, so every notifyClusterSample from this
			// cluster arrives between start and end.
			readerContext.notifyClusterStart();
			long startPos = reader.getFilePointer();

			while (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(88, ""), -116) + (pos - startPos) + "" + sizePayload);
					}
					break;
				}

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0xE7L) // Timecode
				{
					long timecode = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						String prefix = WebMReaderParser$1.insert(k * 5 % k == 0 ? "" : WebMReaderParser$1.insert("", 120), 60);
						int k2 = WebMReaderParser$1.insert();
						System.out.println(prefix + fn + WebMReaderParser$1.insert(k2 * 3 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(122, ""), 97) + timecode);
					}
					// The timecode is stored in the context before later blocks are read, because
					// parseBlock adds it to each block's relative timecode. A block that comes
					// before the Timecode element would use whatever value the context already
					// held.
					readerContext.setClusterTimecode(timecode);
					readerContext.notifyClusterTimecode(timecode);
				}
				else if (id == 0xABL) // PrevSize
				{
					// PrevSize is read as a signed value whose width is the element size. The
					// value is printed only when tracing.
					long webmPrevSize = WebMReaderUtils.readSignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(82, ""), 105) + webmPrevSize);
					}
				}
				else if (id == 0xA3L) // SimpleBlock
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// The final argument only changes the debug label that parseBlock builds.
					// Header parsing and notification are the same for SimpleBlock and Block.
					parseBlock(reader,readerContext,size,true);
				}
				else if (id == 0xA0L) // BlockGroup
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					parseBlockGroup(reader,readerContext,size);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMReaderParser$1.insert();
						System.out.println(fn + "" + name + WebMReaderParser$1.insert(k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 29), 3) + Long.toHexString(id) + "" + size + "");
					}
					// Cluster children other than Timecode, PrevSize, SimpleBlock and BlockGroup
					// are skipped by their declared size.
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			// This is reached after a normal end or a stop. In both cases notifyClusterEnd follows
			// the last sample of the cluster.
			readerContext.notifyClusterEnd();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMReaderParser$1.insert();
			String prefix = WebMReaderParser$1.insert(k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 41), 1265);
			int k2 = WebMReaderParser$1.insert();
            logger.error(prefix + fn + WebMReaderParser$1.insert(k2 * 4 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(63, ""), 107), e);
            throw e;
        }
	}

	
	/**
	 * Walks a BlockGroup, sending its Block to parseBlock with the simple flag off. BlockDuration
	 * is read and printed when tracing, and other children are skipped. Like parseSegment, it
	 * returns at once on a stop and prints a consumed-bytes summary only on a normal end.
	 */
	public static void parseBlockGroup(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload) throws Exception
	{
		int fnKey = WebMRandomAccessReaderBuffer$1.toString_2();
		String fn = WebMRandomAccessReaderBuffer$1.toString(41, fnKey * 3 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 20));
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			System.out.println(WebMRandomAccessReaderBuffer$1.toString(6, k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(59, "")) + sizePayload);
		}

		try
		{
			long startPos = reader.getFilePointer();
			long pos;

			while (true)
			{
				if (readerContext.isStopParsing())
					return;
				pos = reader.getFilePointer();
				if (pos - startPos >= sizePayload || pos >= reader.length())
					break;

				long id = WebMReaderUtils.readElementId(reader, readerContext);
				long size = WebMReaderUtils.readElementSize(reader, readerContext);
				
				if (id == 0x9BL) // BlockDuration
				{
					// The duration is read as an unsigned integer of size bytes, which moves the
					// pointer past the element.
					long duration = WebMReaderUtils.readUnsignedLong(reader,readerContext,(int)size);
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(1925, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(78, "")) + duration);
					}
				}
				else if (id == 0xA1L) // Block
				{
					if (debugLog || readerContext.debugLog) System.out.println(fn + "" + WebMConstants.idToName(id) + "" + (size)+ "");
					// parseBlock seeks to the end of the Block itself, so this loop continues at
					// the next BlockGroup child whatever the block header length was.
					parseBlock(reader,readerContext,size,false);
				}
				else
				{
					if (debugLog || readerContext.debugLog)
					{
						String name = WebMConstants.idToName(id);
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + "" + name + WebMRandomAccessReaderBuffer$1.toString(465, k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(33, "")) + Long.toHexString(id) + "" + size + "");
					}
					WebMReaderUtils.skipBytesLong(reader, size);
				}
			}

			if (debugLog || readerContext.debugLog)
			{
				int k = WebMRandomAccessReaderBuffer$1.toString_2();
				System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(1221, k * 4 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(114, "")) + (pos - startPos) + "" + sizePayload);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			String prefix = WebMRandomAccessReaderBuffer$1.toString(5, k * 5 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(36, ""));
			int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(prefix + fn + WebMRandomAccessReaderBuffer$1.toString(195, k2 * 2 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(30, "")), e);
            throw e;
        }
	}

	
	/**
	 * Reads only the block header: track number, 2-byte signed timecode relative to the cluster,
	 * and one flags byte. It then reports where the frame data starts and how long it is, and
	 * seeks past the block, so the data itself is never read here. Example: startPos 5000 and
	 * sizePayload 100 with a 1-byte track number gives a 4-byte header, dataPos 5004, length 96,
	 * and a seek to 5100.
	 */
	public static void parseBlock(IWebMRandomAccessReader reader, WebMReaderContext readerContext, long sizePayload, boolean simpleBlock) throws Exception
	{
		int fnKey = WebMRandomAccessReaderBuffer$1.toString_2();
		// The debug label includes whether this came from a SimpleBlock or from a Block inside a
		// BlockGroup.
		String fn = WebMRandomAccessReaderBuffer$1.toString(3249, fnKey * 5 % fnKey == 0 ? "" : WebMReaderParser$1.insert("", 6)) + simpleBlock + "";
		if (debugLog || readerContext.debugLog)
		{
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			System.out.println(WebMRandomAccessReaderBuffer$1.toString(51, k * 3 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(87, "")) + sizePayload);
		}

		try
		{
			long startPos = reader.getFilePointer();

			// A block is not a container, so a single if replaces the loop. A stop request leaves
			// the block unread and the pointer where it was.
			if (!readerContext.isStopParsing())
			{
				long pos = reader.getFilePointer();
				// This is true at once only for a zero-size block. In that case nothing is read,
				// nothing is notified and the pointer does not move.
				if (pos - startPos >= sizePayload)
				{
					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						System.out.println(fn + WebMRandomAccessReaderBuffer$1.toString(3, k * 2 % k == 0 ? "" : WebMReaderParser$1.insert("", 69)) + (pos - startPos) + "" + sizePayload);
					}
				}
				else
				{
					// block header: track number, timecode relative to the cluster, flags
					long trackNumber = WebMReaderUtils.readInt(reader, readerContext,false);
					// The relative timecode is a signed 2-byte value, so a block can be placed
					// before its cluster's timecode. For example, -20 against a cluster timecode
					// of 2000 gives 1980.
					long trackTimecode = WebMReaderUtils.readSignedLong(reader, readerContext, 2);
					int frameFlags = (int)WebMReaderUtils.readUnsignedLong(reader,readerContext,1);

					// A track number that matches neither stored ID leaves the type at 0, and the
					// sample is still reported with that type.
					int trackType = 0;
					
					if (trackNumber == readerContext.getAudioTrackId())
						trackType = 2;
					else if (trackNumber == readerContext.getVideoTrackId())
						trackType = 1;
					
					// Only the top bit of the flags byte decides keyframe. For example, flags 0x80
					// or 0x81 give true and 0x01 gives false. The full byte is also passed on as
					// frameFlags.
					boolean keyframe = ((frameFlags & 0x80) == 0x80);

					if (debugLog || readerContext.debugLog)
					{
						int k = WebMRandomAccessReaderBuffer$1.toString_2();
						String trackLabel = WebMRandomAccessReaderBuffer$1.toString(113, k * 4 % k == 0 ? "" : WebMReaderParser$1.insert("", 65));
						String typeLabel;
						if (trackType == 2)
						{
							int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
							typeLabel = WebMRandomAccessReaderBuffer$1.toString(-24, k2 * 5 % k2 == 0 ? "" : WebMReaderParser$1.insert("", 15));
						}
						else
						{
							int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
							typeLabel = WebMRandomAccessReaderBuffer$1.toString(6, k2 * 3 % k2 == 0 ? "" : WebMReaderParser$1.insert("", 124));
						}
						int k3 = WebMRandomAccessReaderBuffer$1.toString_2();
						String numberLabel = WebMRandomAccessReaderBuffer$1.toString(6, k3 * 3 % k3 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(35, ""));
						int k4 = WebMRandomAccessReaderBuffer$1.toString_2();
						String timecodeLabel = WebMRandomAccessReaderBuffer$1.toString(1485, k4 * 3 % k4 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(75, ""));
						int k5 = WebMRandomAccessReaderBuffer$1.toString_2();
						String flagsLabel = WebMRandomAccessReaderBuffer$1.toString(567, k5 * 5 % k5 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(56, ""));
						// Masking with 0xff keeps the printed hex to the flag byte's own bits.
						String flagsHex = Integer.toHexString(0xff & frameFlags);
						String keyframeLabel;
						if (trackType == 2)
						{
							// Audio blocks get no keyframe text in the trace line, while every
							// other type shows the keyframe value.
							keyframeLabel = "";
						}
						else
						{
							int k6 = WebMRandomAccessReaderBuffer$1.toString_2();
							keyframeLabel = WebMRandomAccessReaderBuffer$1.toString(7, k6 * 4 % k6 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(75, "")) + keyframe;
						}
						System.out.println(fn + trackLabel + typeLabel + numberLabel + trackNumber + timecodeLabel + trackTimecode + flagsLabel + flagsHex + keyframeLabel);
					}

					// After the header reads, the pointer marks the first frame byte. The length
					// is whatever remains of the payload: sizePayload minus the header bytes just
					// consumed.
					long dataPos = reader.getFilePointer();
					// The timestamp passed on is absolute: the stored cluster timecode plus this
					// block's relative timecode. The data length is cast to int.
					readerContext.notifyClusterSample(trackType, readerContext.getClusterTimecode()+trackTimecode, dataPos, (int)(sizePayload-(dataPos-startPos)), keyframe, frameFlags);

					// An explicit seek to the block's end skips the frame bytes. This leaves the
					// parent loop's consumed count exactly at the block boundary, however many
					// bytes the variable-length track number took.
					reader.seek(startPos+sizePayload);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(WebMReaderParser.class);
			int k = WebMRandomAccessReaderBuffer$1.toString_2();
			String prefix = WebMRandomAccessReaderBuffer$1.toString(5, k * 2 % k == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(56, ""));
			int k2 = WebMRandomAccessReaderBuffer$1.toString_2();
            logger.error(prefix + fn + WebMRandomAccessReaderBuffer$1.toString(46, k2 * 3 % k2 == 0 ? "" : WebMRandomAccessReaderBuffer$1.toString(111, "")), e);
            throw e;
        }
	}
}
