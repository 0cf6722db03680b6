package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigOpus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;

import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

// Helpers for writing QuickTime sample description and time-to-sample atoms.
public class QTWriterUtils{
	
	// Writes the sample description atom with one entry per codec config of the track.
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack cv, int trackId)
	{
		try
		{
			long p = startAtom(raf, ctx);
			//version
			raf.write(0);
			//flags
			raf.write(BufferUtils.intToByteArray(0, 3));

			//entries count
			raf.write(BufferUtils.intToByteArray(cv.getCodecConfigCount()));
			
			Iterator<QTWriterTrackCodecConfig> codecConfigItr = cv.getCodecConfigs().iterator();
			int count = 0;
			
			while(codecConfigItr.hasNext())
			{
				QTWriterTrackCodecConfig codecConfig = codecConfigItr.next();
				
				if(codecConfig == null)
					continue;
				
				// pre-formatted entries are written as they are and do not advance the index
				if(codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}

				// sample types 3 and 4 carry a data config with one entry per data type
				if (cv.getSampleType() == 3 || cv.getSampleType() == 4)
				{
					List<String> types = ((QTWriterTrackCodecConfigData)codecConfig).getDataTypes();
					Iterator<String> typeItr = types.iterator();
					while(typeItr.hasNext())
					{
						String atomType = typeItr.next();
						
						long ad1Start = startAtom(raf, ctx);
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						stopAtom(raf, ctx, atomType, ad1Start);
					}
					count++;
					
					continue;
				}
				else
				{
					if (cv.getSampleType() == 0 && !(codecConfig instanceof QTWriterCodecConfigH264))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						int split = MediaWriterH264$1.split();
						String s = MediaWriterH264$1.split(split * 3 % split == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(2, ""), 5 - 27);
						String outPath = ctx.getOutPath();
						int split1 = MediaWriterH264$1.split();
						logger.warn(s + outPath + MediaWriterH264$1.split(split1 * 5 % split1 != 0 ? QTWriterTrackCodecConfig$1.endsWith(49, "") : "", 304 / 77) + a(codecConfig));
					}
					else if (cv.getSampleType() == 6 && !(codecConfig instanceof QTWriterCodecConfigH264))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						int split = MediaWriterH264$1.split();
						String s = MediaWriterH264$1.split(split * 3 % split != 0 ? MediaWriterH264$1.split("", 25) : "", 36 - -35);
						String outPath = ctx.getOutPath();
						int split1 = MediaWriterH264$1.split();
						logger.warn(s + outPath + MediaWriterH264$1.split(split1 * 4 % split1 == 0 ? "" : MediaWriterH264$1.split("", 76), 5 * 55) + a(codecConfig));
					}
					else if (cv.getSampleType() == 1 && !(codecConfig instanceof QTWriterCodecConfigAAC))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						int split = MediaWriterH264$1.split();
						String s = MediaWriterH264$1.split(split * 4 % split == 0 ? "" : MediaWriterH264$1.split("", 48), 54 - 39);
						String outPath = ctx.getOutPath();
						int split1 = MediaWriterH264$1.split();
						logger.warn(s + outPath + MediaWriterH264$1.split(split1 * 4 % split1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(106, ""), 258 / 53) + a(codecConfig));
					}
					else if (cv.getSampleType() == 2 && !(codecConfig instanceof QTWriterCodecConfigMP3))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						int split = MediaWriterH264$1.split();
						String s = MediaWriterH264$1.split(split * 5 % split == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(2, ""), 572 / 165);
						String outPath = ctx.getOutPath();
						int split1 = MediaWriterH264$1.split();
						logger.warn(s + outPath + MediaWriterH264$1.split(split1 * 3 % split1 == 0 ? "" : MediaWriterH264$1.split("", 39), -3 - -48) + a(codecConfig));
					}
					else if (cv.getSampleType() == 5 && !(codecConfig instanceof QTWriterCodecConfigSpeex))
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						int split = MediaWriterH264$1.split();
						String s = MediaWriterH264$1.split(split * 5 % split != 0 ? MediaWriterH264$1.split("", 117) : "", 59 + 13);
						String outPath = ctx.getOutPath();
						int split1 = MediaWriterH264$1.split();
						logger.warn(s + outPath + MediaWriterH264$1.split(split1 * 2 % split1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(101, ""), 618 / 118) + a(codecConfig));
					}


					if (codecConfig instanceof QTWriterCodecConfigH264)
					{						
						QTWriterCodecConfigH264 codecConfigVideo = (QTWriterCodecConfigH264)codecConfig;

						if(codecConfigVideo.getH264CodecConfig() != null)
						{
							long d1Start = startAtom(raf, ctx);

							// entry header: six zero bytes, then a two-byte index
							raf.write(BufferUtils.intToByteArray(0));
							raf.write(BufferUtils.intToByteArray(0, 2));
							raf.write(BufferUtils.intToByteArray(count+1, 2));
							raf.write(codecConfigVideo.getBytes());
							long ad1Start = startAtom(raf, ctx);
							raf.write(codecConfigVideo.getH264CodecConfig());
							int split1 = MediaWriterH264$1.split();
							stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 5 % split1 == 0 ? "" : MediaWriterH264$1.split("", 14), -27 - -50), ad1Start);
							
							int split = MediaWriterH264$1.split();
							stopAtom(raf, ctx, MediaWriterH264$1.split(split * 4 % split != 0 ? MediaWriterH264$1.split("", 66) : "", 127 - 65), d1Start);
						}
						else if(codecConfigVideo.getH265CodecConfig() != null)
						{
							long hvc1StartPos = startAtom(raf, ctx);
							// entry header: six zero bytes, then a two-byte index
							raf.write(BufferUtils.intToByteArray(0));
							raf.write(BufferUtils.intToByteArray(0, 2));
							raf.write(BufferUtils.intToByteArray(count+1, 2));
							raf.write(codecConfigVideo.getBytes());
							long hvccStartPos = startAtom(raf, ctx);		
							raf.write(codecConfigVideo.getH265CodecConfig());
							int split1 = MediaWriterH264$1.split();
							stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 5 % split1 == 0 ? "" : MediaWriterH264$1.split("", 79), 9 * 37), hvccStartPos);			
							int split = MediaWriterH264$1.split();
							stopAtom(raf, ctx, MediaWriterH264$1.split(split * 2 % split == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(1, ""), 53 - 15), hvc1StartPos);
						}
					
					}					
					else if(codecConfig instanceof QTWriterCodecConfigAAC)
					{						
						QTWriterCodecConfigAAC codecConfigVideo = (QTWriterCodecConfigAAC)codecConfig;
						
						long mp4aStartPos = startAtom(raf, ctx);
						
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						raf.write(codecConfigVideo.getBytes());
						long esdsStartPos = startAtom(raf, ctx);
						raf.write(codecConfigVideo.getESDSData(trackId+1));
						int split1 = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 4 % split1 != 0 ? QTWriterTrackCodecConfig$1.endsWith(115, "") : "", 11 - 35), esdsStartPos);						
						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 2 % split != 0 ? QTWriterTrackCodecConfig$1.endsWith(85, "") : "", -43 - 12), mp4aStartPos);
					}
					else if(codecConfig instanceof QTWriterCodecConfigMP3)
					{						
						QTWriterCodecConfigMP3 codecConfigVideo = (QTWriterCodecConfigMP3)codecConfig;
						
						long mp4aStartPos = startAtom(raf, ctx);
						
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						raf.write(codecConfigVideo.getBytes());

						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 2 % split == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(100, ""), 1060 / 220), mp4aStartPos);
					}
					else if(codecConfig instanceof QTWriterCodecConfigSpeex)
					{						
						QTWriterCodecConfigSpeex codecConfigVideo = (QTWriterCodecConfigSpeex)codecConfig;

						long speexStartPos = startAtom(raf, ctx);
						
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						raf.write(codecConfigVideo.getBytes());
						
						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 4 % split == 0 ? "" : MediaWriterH264$1.split("", 60), -25 + 99), speexStartPos);
					}
					else if(codecConfig instanceof QTWriterCodecConfigOpus)
					{						
						QTWriterCodecConfigOpus codecConfigVideo = (QTWriterCodecConfigOpus)codecConfig;
						
						long beginPosition = startAtom(raf, ctx);
						
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						raf.write(codecConfigVideo.getBytes());
						long esdsStartPos = startAtom(raf, ctx);
						raf.write(codecConfigVideo.getESDSData(trackId+1, true));
						int split1 = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 5 % split1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(42, ""), 20 + 57), esdsStartPos);
						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 4 % split != 0 ? MediaWriterH264$1.split("", 81) : "", 123 / 36), beginPosition);
					}
				}
				count++;
			}
			
			int split = MediaWriterH264$1.split();
			stopAtom(raf, ctx, MediaWriterH264$1.split(split * 5 % split != 0 ? MediaWriterH264$1.split("", 113) : "", 45 * 37), p);

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int split = MediaWriterH264$1.split();
			String s = MediaWriterH264$1.split(split * 2 % split == 0 ? "" : MediaWriterH264$1.split("", 120), 1045 / 220);
			String outPath = ctx.getOutPath();
			int split1 = MediaWriterH264$1.split();
			logger.error(s + outPath + MediaWriterH264$1.split(split1 * 4 % split1 != 0 ? MediaWriterH264$1.split("", 105) : "", 17 - -44), e);
		}
	}

	
	// size of a descriptor: tag byte, 7-bit length bytes and payload
	static int descrLength(int len)
	{
		int i = 1;
		while (len >> 7*i > 0) {
			i++;
		}
		return len + 1 + i;
	}	
	
	static void putDescr(RandomAccessFile raf, int tag, int size)
	{
		try
		{
			int i = descrLength(size) - size - 2;
			raf.write(tag);
			while (i > 0) {
				raf.write((size>>(7*i)) | 0x80);
				i--;
			}
			raf.write(size & 0x7F);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(QTWriterTrackCodecConfig$1.endsWith(19 * 13, endsWith * 5 % endsWith == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(15, "")), e);
		}
	}	
	
	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack cv)
	{
		try
		{
			long p = startAtom(raf, ctx);
			//version
			raf.write(0);
			//flags
			raf.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTTS stts = cv.getSTTS();
			
			long app_duration = 0;
			byte appBlock[] = null;
			int appAdd = 0;
			
			if (ctx.isAppend() && cv.getAppendSampleCount()>0 && stts.getAppendBlockCount()>0)
			{
				app_duration = cv.getAppendDuration();
				long calcAppWriteDuration = (ctx.getAppendDuration() * cv.getTimescale()) /  ctx.getTimescale();
				long newDuration = calcAppWriteDuration - app_duration;				
				
				if (newDuration < 0)
					newDuration = 0;
								
				// extend the last appended entry by the missing duration, splitting it when it covers several samples
				if (newDuration > 0)
				{
					appBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int scount = appBlock.length / 8;
					long tcount = BufferUtils.byteArrayToLong(appBlock, 8*(scount-1), 4);
					long tdur = BufferUtils.byteArrayToLong(appBlock, 8*(scount-1)+4, 4);
					if (tcount > 1)
					{
						appAdd++;
						int blength = 8;
						byte newAppBlock[] = new byte[appBlock.length+blength];
						System.arraycopy(appBlock, 0, newAppBlock, 0, appBlock.length);
						appBlock = newAppBlock;
						BufferUtils.longToByteArray(tcount-1, appBlock, 8*(scount-1)+0, 4); 
						BufferUtils.longToByteArray(1, appBlock, 8*(scount+0)+0, 4); 
						BufferUtils.longToByteArray(tdur+newDuration, appBlock, 8*(scount+0)+4, 4); 					
					}
					else
					{
						BufferUtils.longToByteArray(tdur+newDuration, appBlock, 8*(scount-1)+4, 4); 
					}
				}
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int endsWith = QTWriterTrackCodecConfig$1.endsWith();
				String s = QTWriterTrackCodecConfig$1.endsWith(453 / 123, endsWith * 5 % endsWith == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(119, ""));
				String outPath = ctx.getOutPath();
				int endsWith1 = QTWriterTrackCodecConfig$1.endsWith();
				logger.debug(s + outPath + QTWriterTrackCodecConfig$1.endsWith(41 * 27, endsWith1 * 4 % endsWith1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, "")) + app_duration + "" + calcAppWriteDuration + "" + newDuration + "" + cv.getTrackType());				
			}
			
			int blockCount = stts.getItemCount() + stts.getAppendCount() + appAdd;
			if (blockCount>0)
			{
				raf.write(BufferUtils.intToByteArray(blockCount));
				int scount = stts.getBlockCount();
				int sappcount = stts.getAppendBlockCount();
				for(int i=0;i<scount;i++)
				{
					byte block[] = null;
					block = stts.getBlock(i);
					if (block != null) 				
					{
						if (appBlock != null && i == sappcount-1)
							raf.write(appBlock);	
						else
							raf.write(block);
					}
				}
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0));
			}
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(-22 - -48, endsWith * 4 % endsWith == 0 ? "" : MediaWriterH264$1.split("", 38)), p);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			String s = QTWriterTrackCodecConfig$1.endsWith(29 * 45, endsWith * 4 % endsWith == 0 ? "" : MediaWriterH264$1.split("", 43));
			String outPath = ctx.getOutPath();
			int endsWith1 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(s + outPath + QTWriterTrackCodecConfig$1.endsWith(1384 / 243, endsWith1 * 4 % endsWith1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(120, "")), e);
		}
	}
}
