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

import java.io.RandomAccessFile;

public class QTWriterUtils
{
	public static void writeAtomMINFDINF(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long outerStartLoc = startAtom(mp4File, ctx);

			long middleStartLoc = startAtom(mp4File, ctx);

			// version
			mp4File.write(0);
			// flags
			mp4File.write(BufferUtils.intToByteArray(0, 3));
			// entry count
			mp4File.write(BufferUtils.intToByteArray(1));

			// single entry atom
			long innerStartLoc = startAtom(mp4File, ctx);
			// version
			mp4File.write(0);
			// flags
			mp4File.write(BufferUtils.intToByteArray(1, 3));

			int split = MediaWriterH264$1.split();
			stopAtom(mp4File, ctx,
					MediaWriterH264$1.split(split * 3 % split == 0 ? ""
					: MediaWriterH264$1.split("", 13), 53 + 117), innerStartLoc);
			int split1 = MediaWriterH264$1.split();
			stopAtom(mp4File, ctx,
					MediaWriterH264$1.split(split1 * 3 % split1 == 0 ? ""
					: MediaWriterH264$1.split("", 19), 23 * 31), middleStartLoc);
			int split2 = MediaWriterH264$1.split();
			stopAtom(mp4File, ctx,
					MediaWriterH264$1.split(split2 * 5 % split2 == 0 ? ""
					: MediaWriterH264$1.split("", 23), 25 * 33), outerStartLoc);
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int split = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(split * 3 % split == 0
					? ""
					: MediaWriterH264$1.split("", 44), 21 - -23);
			String outPath = ctx.getOutPath();
			int split1 = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(split1 * 5 % split1 == 0 ? ""
					: QTWriterTrackCodecConfig$1.endsWith(92, ""), 29 * 31), ex);
		}
	}

	public static void writeStartSTBL(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			ctx.pushStartLoc(startAtom(mp4File, ctx));
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int split = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(split * 3 % split != 0
					? QTWriterTrackCodecConfig$1.endsWith(31, "")
					: "", 57 * 25);
			String outPath = ctx.getOutPath();
			int split1 = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(split1 * 3 % split1 != 0
					? MediaWriterH264$1.split("", 74) : "", 14 + 12), ex);
		}

	}

	public static void writeStopSTBL(RandomAccessFile mp4File, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(mp4File, ctx,
					QTWriterTrackCodecConfig$1.endsWith(76 + 110,
					endsWith * 3 % endsWith == 0 ? ""
					: MediaWriterH264$1.split("", 45)),
					ctx.popStartLoc());
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(-14 - -42,
					endsWith * 3 % endsWith == 0 ? ""
					: MediaWriterH264$1.split("", 49));
			String outPath = ctx.getOutPath();
			int endsWith1 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(19 - -2,
					endsWith1 * 2 % endsWith1 != 0
					? MediaWriterH264$1.split("", 21) : ""), ex);
		}

	}
	
	private static String codecName(QTWriterTrackCodecConfig codecConfig)
	{
		String codecName = codecConfig.getClass().getSimpleName();
		if (codecConfig instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
			if(codecConfigH264.getH264CodecConfig() != null)
			{
				int split = MediaWriterH264$1.split();
				codecName = MediaWriterH264$1.split(split * 5 % split != 0
						? MediaWriterH264$1.split("", 60) : "", 98 + 50);
			}
			else if(codecConfigH264.getH265CodecConfig() != null)
			{
				int split = MediaWriterH264$1.split();
				codecName = MediaWriterH264$1.split(split * 3 % split != 0
						? MediaWriterH264$1.split("", 86) : "", 123 - 49);
			}
		}
		else if (codecConfig instanceof QTWriterCodecConfigAAC)
		{
			int split = MediaWriterH264$1.split();
			codecName = MediaWriterH264$1.split(split * 4 % split != 0
					? QTWriterTrackCodecConfig$1.endsWith(68, "") : "", 1523 / 251);
		}
		else if (codecConfig instanceof QTWriterCodecConfigMP3)
		{
			int split = MediaWriterH264$1.split();
			codecName = MediaWriterH264$1.split(split * 3 % split != 0
					? QTWriterTrackCodecConfig$1.endsWith(96, "") : "", 73 + 14);
		}
		else if (codecConfig instanceof QTWriterCodecConfigSpeex)
		{
			int split = MediaWriterH264$1.split();
			codecName = MediaWriterH264$1.split(split * 3 % split == 0 ? ""
					: MediaWriterH264$1.split("", 98), 74 + 62);
		}
		else if (codecConfig instanceof QTWriterCodecConfigOpus)
		{
			int split = MediaWriterH264$1.split();
			codecName = MediaWriterH264$1.split(split * 4 % split != 0 ? MediaWriterH264$1.split("", 80)
					: "", 45 - 28);
		}
		
		return codecName;
	}

}
