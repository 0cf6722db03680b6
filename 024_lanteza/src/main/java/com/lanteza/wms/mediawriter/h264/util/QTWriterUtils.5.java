package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;

import java.io.RandomAccessFile;

public class QTWriterUtils
	{
	public static void writeAtomSTSC(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSC writerContextTrackSTSC = writerContextTrack.getSTSC();
			int trackSTSCItemCount = writerContextTrackSTSC.getItemCount()+writerContextTrackSTSC.getAppendCount();
			outFile.write(BufferUtils.intToByteArray((int)trackSTSCItemCount));

			if (trackSTSCItemCount > 0)
			{
				int trackSTSCHDBlockCount = writerContextTrackSTSC.getBlockCount();
				for (int i = 0; i < trackSTSCHDBlockCount; i++)
				{
					byte[] trackSTSCBlock = writerContextTrackSTSC.getBlock(i);
					if (trackSTSCBlock != null)
						outFile.write(trackSTSCBlock);
				}
			}

			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(outFile,writerContext,QTWriterTrackCodecConfig$1.endsWith(43 * 11, key * 5 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(93, "") : ""),atomSize);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(97 + 110, key * 3 % key == 0 ? "" : MediaWriterH264$1.split("", 39));
			String outPath = writerContext.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(-13 - -3, suffixKey * 2 % suffixKey != 0 ? MediaWriterH264$1.split("", 103) : ""), e);
		}
	}

	public static void writeAtomSTSZ(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSZ writerContextTrackSTSZ = writerContextTrack.getSTSZ();

			if(writerContextTrackSTSZ.isAppendNeedToExpand())
			{
				writerContextTrack.getSTTS();

				long trackSTSZFixedSize = 0;
				int trackSTSZSzItemCount = (int)(writerContextTrackSTSZ.getItemCount() + writerContextTrack.getAppendSampleCount());
				outFile.write(BufferUtils.intToByteArray((int)trackSTSZFixedSize));
				outFile.write(BufferUtils.intToByteArray(trackSTSZSzItemCount));

				// append blocks
				long trackSTSZAppendSampleSize = writerContextTrackSTSZ.getAppendSampleSize();
				int bufSz = 16384;
				byte[] buf = new byte[bufSz];
				int szIntSize = 4;

				// 4 bytes per sample
				int cnt = bufSz>>2;
				for(int i=0;i<cnt;i++)
					BufferUtils.longToByteArray(trackSTSZAppendSampleSize, buf, i<<2, szIntSize);

				long totalSampleCount = writerContextTrack.getAppendSampleCount();

				long writtenSamples = 0;
				do
				{
					long samplesToWriteCount = totalSampleCount;
					if(samplesToWriteCount>cnt)
						samplesToWriteCount = cnt;

					outFile.write(buf, 0, (int)(samplesToWriteCount*szIntSize));
					writtenSamples += samplesToWriteCount;
					totalSampleCount -= samplesToWriteCount;
				}while(totalSampleCount>0);

				int trackSTSZHDBlockCount = writerContextTrackSTSZ.getBlockCount();
				for (int i = 0; i < trackSTSZHDBlockCount; i++)
				{
					byte[] trackSTSZBlock = writerContextTrackSTSZ.getBlock(i);
					if (trackSTSZBlock != null)
						outFile.write(trackSTSZBlock);
				}
			}
			else
			{
				boolean useFixedSize = false;
				int trackSTSZSzItemCount = writerContextTrackSTSZ.getItemCount()+writerContextTrackSTSZ.getAppendCount();
				long trackSTSZFixedSize = 0;
				if(useFixedSize)
				{
					trackSTSZFixedSize = writerContextTrackSTSZ.getFixedSize();
					trackSTSZSzItemCount = 0;
				}

				outFile.write(BufferUtils.intToByteArray((int)trackSTSZFixedSize));
				outFile.write(BufferUtils.intToByteArray(trackSTSZSzItemCount));

				if (trackSTSZSzItemCount > 0)
				{
					int trackSTSZHDBlockCount = writerContextTrackSTSZ.getBlockCount();
					for (int i = 0; i < trackSTSZHDBlockCount; i++)
					{
						byte[] trackSTSZBlock = writerContextTrackSTSZ.getBlock(i);
						if (trackSTSZBlock != null)
							outFile.write(trackSTSZBlock);
					}
				}
			}

			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(outFile,writerContext,QTWriterTrackCodecConfig$1.endsWith(-7 - -14, key * 5 % key == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(125, "")),atomSize);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixId = 437 / 120;
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(prefixId, key * 3 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(16, "") : "");
			String outPath = writerContext.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(-25 + 114, suffixKey * 4 % suffixKey != 0 ? MediaWriterH264$1.split("", 59) : ""), e);
		}
	}

	public static void writeAtomSTCO(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			boolean isSTCOVersion = true;
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTCO writerContextTrackSTCO = writerContextTrack.getSTCO();
			boolean convert32to64 = false;

			if(writerContext.isAppend() && !writerContextTrackSTCO.isAppend64Bit())
				convert32to64 = true;

			int trackSTCOItemCount = writerContextTrackSTCO.getItemCount()+writerContextTrackSTCO.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(trackSTCOItemCount));

			if (trackSTCOItemCount > 0)
			{
				int trackSTCOBlockCount = writerContextTrackSTCO.getBlockCount();
				for (int i = 0; i < trackSTCOBlockCount; i++)
				{
					byte[] trackSTCOBlock = writerContextTrackSTCO.getBlock(i);
					if (trackSTCOBlock != null)
					{
						if(convert32to64 && i<writerContextTrackSTCO.getAppendBlockCount())
						{
							// convert to 64-bit
							byte[] append = trackSTCOBlock;

							int intSize = 4;
							int len64 = append.length/intSize;
							// reallocate when converted to 64bit
							byte[] append64 = new byte[len64<<3];
							long longVal64 = 0;

							for(int k=0;k<len64;k++){
								longVal64 = BufferUtils.byteArrayToLong(append, k<<2, intSize);
								BufferUtils.longToByteArray(longVal64, append64, k<<3, 8);
							}

							outFile.write(append64);
						}else
							outFile.write(trackSTCOBlock);
					}
				}
			}

			String atomName = "";
			if(isSTCOVersion)
			{
				int key = MediaWriterH264$1.split();
				atomName = MediaWriterH264$1.split(key * 5 % key != 0 ? MediaWriterH264$1.split("", 85) : "", 94 + 11);
			}
			else
			{
				int key = MediaWriterH264$1.split();
				atomName = MediaWriterH264$1.split(key * 4 % key != 0 ? MediaWriterH264$1.split("", 42) : "", 37 * 41);
			}

			stopAtom(outFile,writerContext,atomName,atomSize);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(key * 4 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(95, "") : "", 779 / 216);
			String outPath = writerContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(suffixKey * 3 % suffixKey == 0 ? "" : MediaWriterH264$1.split("", 77), 6 + 116), e);
		}
	}

	public static void writeAtomSTSS(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSS writerContextTrackSTSS = writerContextTrack.getSTSS();
			int trackSTSSItemCount = writerContextTrackSTSS.getItemCount()+writerContextTrackSTSS.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(trackSTSSItemCount));

			if (trackSTSSItemCount > 0)
			{
				int trackSTSSHDBlockCount = writerContextTrackSTSS.getBlockCount();
				for (int i = 0; i < trackSTSSHDBlockCount; i++)
				{
					byte[] trackSTSSBlock = writerContextTrackSTSS.getBlock(i);
					if (trackSTSSBlock != null)
					{
						outFile.write(trackSTSSBlock);
					}
				}
			}

			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(outFile,writerContext,QTWriterTrackCodecConfig$1.endsWith(17 * 49, key * 5 % key == 0 ? "" : MediaWriterH264$1.split("", 78)),atomSize);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixId = 1281 / 233;
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(prefixId, key * 2 % key == 0 ? "" : MediaWriterH264$1.split("", 42));
			String outPath = writerContext.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(57 * 47, suffixKey * 5 % suffixKey == 0 ? "" : MediaWriterH264$1.split("", 81)), e);
		}
	}

	public static void writeAtomCTTS(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			QTWriterContextTrackCTTS writerContextTrackCTTS = writerContextTrack.getCTTS();
			// no composition offsets to write
			if(writerContextTrackCTTS.getAppendCount()==0 && writerContextTrackCTTS.isAllZero())
			{
				// do nothing for composition offset atom
				return;
			}

			long atomSize = startAtom(outFile,writerContext);
			int trackCTTSItemCount = writerContextTrackCTTS.getItemCount()+writerContextTrackCTTS.getAppendCount();

			// appended samples without own CTTS entries get one extra entry with a zero offset
			writerContextTrack.getSTTS();
			boolean checkForNonZero = false;
			if(writerContext.isAppend() && writerContextTrackCTTS.getAppendCount()==0 && writerContextTrack.getAppendSampleCount()>0)
				checkForNonZero = true;

			if(checkForNonZero)
				trackCTTSItemCount++;

			// version, flags and entry count as one 8-byte value
			outFile.write(BufferUtils.longToByteArray(trackCTTSItemCount));

			if (trackCTTSItemCount > 0)
			{
				if(checkForNonZero)
				{
					byte[] newCTTSitem = new byte[8];
					BufferUtils.longToByteArray(writerContextTrack.getAppendSampleCount(), newCTTSitem, 0, 4);
					outFile.write(newCTTSitem);
				}

				int trackCTTSHDBlockCount = writerContextTrackCTTS.getBlockCount();
				for (int i = 0; i < trackCTTSHDBlockCount; i++)
				{
					byte[] trackCTTSBlock = writerContextTrackCTTS.getBlock(i);
					if (trackCTTSBlock != null)
					{
						outFile.write(trackCTTSBlock);
					}
				}
			}

			int atomNameId = 811 / 137;
			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(outFile,writerContext,QTWriterTrackCodecConfig$1.endsWith(atomNameId, key * 3 % key != 0 ? MediaWriterH264$1.split("", 112) : ""),atomSize);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(21 * 3, key * 5 % key == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(67, ""));
			String outPath = writerContext.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(16 + 13, suffixKey * 4 % suffixKey == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(96, "")), e);
		}
	}
	}
