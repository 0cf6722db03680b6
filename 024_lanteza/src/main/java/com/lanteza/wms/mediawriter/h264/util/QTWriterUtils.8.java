package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;

import java.io.RandomAccessFile;
import java.util.Iterator;

/*
 * Helpers that scan the QuickTime atoms of an existing file when appending, and the flush routines.
 */
public class QTWriterUtils
{
	public static boolean loadForAppendParseTRAK(int syncScheme, RandomAccessFile file, long maxRead, QTWriterContextTrack track)
	{
		try
		{
			QTAtom subAtom = null;

			long rtot = 0;
			while ((subAtom = QTUtils.readAtomHeader(file)) != null)
			{
				rtot += subAtom.getHeaderSize();

				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(MediaWriterH264$1.split("", 58 - 18) + track.getContext().getOutPath() + MediaWriterH264$1.split("", -6 - 59) + subAtom.toString());

				if (subAtom.getType().equals(MediaWriterH264$1.split("", 125 - 45)))
				{
					if (syncScheme == 0)
					{
						long readAfter = file.getFilePointer();

						int firstAtomVersion = file.read() & 0x000000ff;
						if (firstAtomVersion == 0)
							file.seek(readAfter + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							file.seek(readAfter + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						byte[] buf = new byte[4];

						// width and height are stored as 16.16 fixed point values
						file.readFully(buf);
						long widthVal = BufferUtils.byteArrayToLong(buf, 0, 4);
						widthVal = widthVal >> 16;

						file.readFully(buf);
						long heightVal = BufferUtils.byteArrayToLong(buf, 0, 4);
						heightVal = heightVal >> 16;

						if (widthVal > 0 && heightVal > 0)
						{
							track.setWidth((int) widthVal);
							track.setHeight((int) heightVal);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(MediaWriterH264$1.split("", 1595 / 236) + track.getContext().getOutPath() + MediaWriterH264$1.split("", 976 / 221) + widthVal);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(MediaWriterH264$1.split("", 40 - -43) + track.getContext().getOutPath() + MediaWriterH264$1.split("", 39 * 47) + heightVal);

						file.seek(readAfter);
					}
				}
				else if (subAtom.getType().equals(MediaWriterH264$1.split("", 330 / 49)))
				{
					long readAfter = file.getFilePointer();
					loadForAppendParseMDIA(syncScheme, file, subAtom.getDataSize(), track);
					file.seek(readAfter);
				}

				QTUtils.skipBytesLong(file, subAtom.getDataSize());
				rtot += subAtom.getDataSize();

				if (rtot >= maxRead)
					break;
			}
		}
		catch (java.lang.Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(MediaWriterH264$1.split("", 59 - -10) + track.getContext().getOutPath() + MediaWriterH264$1.split("", 279 / 40), e);
			return false;
		}

		return true;
	}

	public static boolean loadForAppendParseMOOV(int syncScheme, RandomAccessFile file, long maxRead, QTWriterContext context)
	{
		try
		{
			QTAtom subAtom = null;

			byte buf[] = new byte[8];

			long rtot = 0;

			while (true)
			{
				long atomStart = file.getFilePointer();
				subAtom = QTUtils.readAtomHeader(file);
				if (subAtom == null)
					break;

				rtot += subAtom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(-27 - -53, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(1099 / 236, "") + subAtom.toString());

				if (subAtom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(-43 - -62, "")))
				{
					if (syncScheme == 0)
					{
						long readAfter = file.getFilePointer();
						long timescale = 0;
						long duration = 0;

						int firstAtomVersion = file.read() & 0x000000ff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(569 / 99, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(21 * 45, "") + firstAtomVersion);

						if (firstAtomVersion == 0)
						{
							file.seek(readAfter + 4 + 8);
							file.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							file.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							file.seek(readAfter + 4 + 16);
							file.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							file.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(612 / 94, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(49 * 59, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(761 / 148, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(457 / 98, "") + duration);

						context.setTimescale(timescale);
						context.setAppendDuration(duration);

						file.seek(readAfter);
					}
				}
				else if (subAtom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(100 + 84, "")))
				{
					if (syncScheme == 0)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						QTWriterTmpItem tai = new QTWriterTmpItem(QTWriterTrackCodecConfig$1.endsWith(35 + 43, ""), atomStart, (int) subAtom.getSize());
						tai.setHeaderSize((int) subAtom.getHeaderSize());
						track.setTrakAtomTmpItem(tai);

						long readAfter = file.getFilePointer();

						loadForAppendParseTRAK(syncScheme, file, subAtom.getDataSize(), track);

						file.seek(readAfter);

						if (track.getTrackType() != -1)
						{
							// Calculate the last chunk so we know what number of samples we are starting at for the
							// first chunk in the append

							QTWriterContextTrackSTSC stsc = track.getSTSC();
							long sampleCount = track.getAppendSampleCount();
							long remainingSamples = sampleCount - stsc.getAppendSamplesAccountedFor();
							long remainingChunks = remainingSamples / stsc.getAppendLastSamplesPerChunk();

							if (remainingSamples != remainingChunks * stsc.getAppendLastSamplesPerChunk())
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
										QTWriterTrackCodecConfig$1.endsWith(59 * 13, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(5 * 39, "") + remainingSamples + QTWriterTrackCodecConfig$1.endsWith(119 - 22, "") + remainingChunks + QTWriterTrackCodecConfig$1.endsWith(107 + 88, "")
												+ stsc.getAppendLastSamplesPerChunk() + QTWriterTrackCodecConfig$1.endsWith(25 - -37, "") + sampleCount + QTWriterTrackCodecConfig$1.endsWith(28 - -17, "") + stsc.getAppendSamplesAccountedFor());
							}

							long newTotalChunks = stsc.getAppendLastFirstChunk() + remainingChunks - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(71 + 90, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-10 - -30, "") + newTotalChunks);

							track.setAppendChunkCount(newTotalChunks);

							context.addTrack(track);
						}
					}
				}

				QTUtils.skipBytesLong(file, subAtom.getDataSize());
				rtot += subAtom.getDataSize();

				if (rtot >= maxRead)
					break;
			}
		}
		catch (java.lang.Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(QTWriterTrackCodecConfig$1.endsWith(88 + 73, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(743 / 121, ""), e);
			return false;
		}

		return true;
	}

	public static boolean flush(RandomAccessFile mdatFile, RandomAccessFile mdatIdxFile, QTWriterContext context)
	{
		try
		{
			if (context.isAppend())
				return flushForAppend(mdatFile, mdatIdxFile, context);
			else
				return flushForNew(mdatFile, mdatIdxFile, context);
		}
		catch (QTWriterUtils.Exception e)
		{
		}

		return false;
	}

	public static boolean flushForNew(RandomAccessFile mdatFile, RandomAccessFile mdatIdxFile, QTWriterContext context)
	{
		try
		{
			context.flush(mdatFile);

			writeStopMDAT(mdatFile, context);

			return true;
		}
		catch (QTWriterUtils.Exception e)
		{
		}

		return false;
	}

	public static boolean flushForAppend(RandomAccessFile mdatFile, RandomAccessFile mdatIdxFile, QTWriterContext context)
	{
		context.flush(mdatFile);

		writeAppendMDAT(mdatFile, context);

		Iterator<QTWriterContextTrack> trackIter = context.getTracks().iterator();
		while (trackIter.hasNext())
		{
			QTWriterContextTrack track = trackIter.next();
			QTWriterTmpItem tfti = track.getTrakAtomTmpItem();
			if (tfti != null)
			{
				try
				{
					long readAfter = tfti.getOffset() + tfti.getHeaderSize();
					long maxRead = tfti.getSize() - tfti.getHeaderSize();

					mdatIdxFile.seek(readAfter);

					loadForAppendParseTRAK(1, mdatIdxFile, maxRead, track);
				}
				catch (java.lang.Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(MediaWriterH264$1.split("", -41 - -19) + context.getOutPath() + MediaWriterH264$1.split("", 6 + 72), e);
				}
			}
		}

		return true;
	}

}
