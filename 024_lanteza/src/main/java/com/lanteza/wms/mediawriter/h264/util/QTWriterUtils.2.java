package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;

import java.io.RandomAccessFile;

public class QTWriterUtils
{

// trak
	
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);
			ctx.pushStartLoc(offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(189 / 50, key * 5 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(50, "") : "");
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(20 - 43, key2 * 3 % key2 != 0 ? QTWriterTrackCodecConfig$1.endsWith(32, "") : ""),e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			int key = MediaWriterH264$1.split();
			String name = MediaWriterH264$1.split(key * 5 % key != 0 ? MediaWriterH264$1.split("", 54) : "", 49 * 51);
			long offset = ctx.popStartLoc();
			stopAtom(raf, ctx, name, offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(key * 5 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(72, "") : "", -21 - -31);
			String outPath = ctx.getOutPath();
			int key2 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(key2 * 4 % key2 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(38, ""), 1225 / 233),e);
		}
	}

// tkhd

	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track, int id)
	{
		try
		{
			long offset = startAtom(raf, ctx);
			
			long now = ctx.getTime();
			long duration = track.getDuration(ctx.getTimescale());
			int version = 0;
			if (duration >= 0x100000000L)
			{
				version = 1;
			}
			ctx.updateHighestAtomVersion(version);
			
			raf.write(version);
			int flags = 1;
			// track types 0 (video) and 1 (audio)
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 6;
			
			raf.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray((long) now));
				raf.write(BufferUtils.longToByteArray((long) now));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray((long) now, 4));
				raf.write(BufferUtils.longToByteArray((long) now, 4));				
			}
			raf.write(BufferUtils.intToByteArray((int) (id + 1)));
			raf.write(BufferUtils.intToByteArray((int) 0));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray((long) duration));
			else
				raf.write(BufferUtils.longToByteArray((long) duration, 4));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 256, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			raf.write(BufferUtils.intToByteArray((int) 65536));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 65536));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 1073741824));

			if (track.getTrackType() == 0)
			{
				int w = track.getWidth();
				int h = track.getHeight();
				raf.write(BufferUtils.intToByteArray((int) (w << 16)));
				raf.write(BufferUtils.intToByteArray((int) (h << 16)));
			}
			else
			{
				raf.write(BufferUtils.intToByteArray((int) (0)));
				raf.write(BufferUtils.intToByteArray((int) (0)));
			}
			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(70 + 100, key * 5 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(76, "") : ""), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(894 / 254, key * 5 % key == 0 ? "" : MediaWriterH264$1.split("", 82));
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(-59 - 53, key2 * 4 % key2 != 0 ? MediaWriterH264$1.split("", 96) : ""),e);
		}
	}

// mdia
	
	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);
			ctx.pushStartLoc(offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(119 - 86, key * 3 % key == 0 ? "" : MediaWriterH264$1.split("", 77));
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(22 + 24, key2 * 5 % key2 != 0 ? MediaWriterH264$1.split("", 37) : ""),e);
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String name = QTWriterTrackCodecConfig$1.endsWith(1299 / 217, key * 3 % key != 0 ? MediaWriterH264$1.split("", 14) : "");
			long offset = ctx.popStartLoc();
			stopAtom(raf, ctx, name, offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(33 - -15, key * 3 % key == 0 ? "" : MediaWriterH264$1.split("", 103));
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(51 * 45, key2 * 3 % key2 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(14, "")),e);
		}
	}

// mdhd

	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);
			
			long now = ctx.getTime();
			long duration = track.getDuration();
			int version = 0;
			if (duration >= 0x100000000L)
			{
				version = 1;
			}
			ctx.updateHighestAtomVersion(version);

			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (version > 0)
			{
				raf.write(BufferUtils.longToByteArray((long) now));
				raf.write(BufferUtils.longToByteArray((long) now));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray((long) now, 4));
				raf.write(BufferUtils.longToByteArray((long) now, 4));				
			}
			raf.write(BufferUtils.intToByteArray((int) track.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray((long) duration));
			else
				raf.write(BufferUtils.longToByteArray((long) duration, 4));
			raf.write(BufferUtils.intToByteArray((int) 0x15C7, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			
			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(59 * 57, key * 3 % key == 0 ? "" : MediaWriterH264$1.split("", 101)), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(-7 - 1, key * 5 % key != 0 ? MediaWriterH264$1.split("", 41) : "");
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(43 * 33, key2 * 4 % key2 == 0 ? "" : MediaWriterH264$1.split("", 120)),e);
		}
	}

// mdia/hdlr

	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray((int) 0));
			
			switch (track.getTrackType())
			{
			    case 0:
			    {
    				int key = QTWriterTrackCodecConfig$1.endsWith();
    				raf.write(QTWriterTrackCodecConfig$1.endsWith(13 * 31, key * 4 % key == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(85, "")).getBytes());
    				break;
			    }
			    case 1:
			    {
    				int key = QTWriterTrackCodecConfig$1.endsWith();
    				raf.write(QTWriterTrackCodecConfig$1.endsWith(251 / 80, key * 2 % key != 0 ? MediaWriterH264$1.split("", 62) : "").getBytes());
    				break;
			    }
			    default:
			    {
    				int key = QTWriterTrackCodecConfig$1.endsWith();
    				raf.write(QTWriterTrackCodecConfig$1.endsWith(84 + 51, key * 3 % key == 0 ? "" : MediaWriterH264$1.split("", 34)).getBytes());
    				break;
			    }
			}
				
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String name = QTWriterTrackCodecConfig$1.endsWith(-21 - 13, key * 4 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(8, "") : "");
			raf.write(name.getBytes());
			raf.write(0);
			
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(709 / 171, key2 * 4 % key2 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(102, "")), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(39 - -37, key * 2 % key != 0 ? MediaWriterH264$1.split("", 8) : "");
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(66 - 52, key2 * 5 % key2 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(90, "")),e);
		}
	}

// minf

	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);
			ctx.pushStartLoc(offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(key * 3 % key != 0 ? MediaWriterH264$1.split("", 53) : "", -22 - -20);
			String outPath = ctx.getOutPath();
			int key2 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(key2 * 2 % key2 != 0 ? MediaWriterH264$1.split("", 109) : "", 21 * 29),e);
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			int key = MediaWriterH264$1.split();
			String name = MediaWriterH264$1.split(key * 5 % key != 0 ? MediaWriterH264$1.split("", 11) : "", -16 - 27);
			long offset = ctx.popStartLoc();
			stopAtom(raf, ctx, name, offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(key * 2 % key == 0 ? "" : MediaWriterH264$1.split("", 33), 98 - 9);
			String outPath = ctx.getOutPath();
			int key2 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(key2 * 5 % key2 == 0 ? "" : MediaWriterH264$1.split("", 28), 4 + 59),e);
		}
	}

// minf/smhd

	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));

			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(-46 + 102, key * 2 % key == 0 ? "" : MediaWriterH264$1.split("", 70)), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(-46 - -35, key * 3 % key != 0 ? MediaWriterH264$1.split("", 47) : "");
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(13 * 47, key2 * 2 % key2 != 0 ? QTWriterTrackCodecConfig$1.endsWith(113, "") : ""),e);
		}
	}

// minf/vmhd

	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(1, 3));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));

			int key = MediaWriterH264$1.split();
			stopAtom(raf, ctx, MediaWriterH264$1.split(key * 2 % key == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(124, ""), 39 - -61), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(key * 5 % key == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(106, ""), 60 - 4);
			String outPath = ctx.getOutPath();
			int key2 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(key2 * 4 % key2 == 0 ? "" : MediaWriterH264$1.split("", 53), 11 * 51),e);
		}
	}

// minf/nmhd

	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long offset = startAtom(raf, ctx);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			int key = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(raf, ctx, QTWriterTrackCodecConfig$1.endsWith(983 / 189, key * 3 % key != 0 ? MediaWriterH264$1.split("", 118) : ""), offset);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(-18 - -26, key * 4 % key == 0 ? "" : MediaWriterH264$1.split("", 58));
			String outPath = ctx.getOutPath();
			int key2 = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix+outPath+QTWriterTrackCodecConfig$1.endsWith(37 * 23, key2 * 3 % key2 != 0 ? MediaWriterH264$1.split("", 71) : ""),e);
		}
	}
	
}
