package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;

import java.io.RandomAccessFile;

public class QTWriterUtils
{
	
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	public static void stopAtom(RandomAccessFile file, QTWriterContext srcContext, String type, long location)
	{
		try
		{
			long atomSize = file.getFilePointer() - location;
			byte[] buffer = srcContext.getWorkBuffer();
			if(atomSize + 8L > 0xFFFFFFFFL)
			{
				// the 16-byte extended header takes over the 8-byte atom in front of this one
				file.seek(file.getFilePointer() - atomSize - 16L + 4L); // type of the atom in front
				byte[] b = new byte[4];
				file.read(b, 0, 4);
				int key = MediaWriterH264$1.split();
				String atom = MediaWriterH264$1.split(key * 3 % key == 0 ? ""
						: QTWriterTrackCodecConfig$1.endsWith(98, ""), -50 - -63);
				try
				{
					int charsetKey = MediaWriterH264$1.split();
					atom = new String(b, MediaWriterH264$1.split(charsetKey * 3 % charsetKey == 0 ? ""
							: MediaWriterH264$1.split("", 89), 5 * 49));
				}
				catch(Exception e) {}
				file.seek(file.getFilePointer() - 8L);
				int typeKey = MediaWriterH264$1.split();
				boolean extendable = atom.equals(MediaWriterH264$1.split(typeKey * 5 % typeKey == 0 ? ""
						: MediaWriterH264$1.split("", 125), 9 - -13));
				if(!extendable)
				{
					int typeKey2 = MediaWriterH264$1.split();
					extendable = atom.equals(MediaWriterH264$1.split(typeKey2 * 3 % typeKey2 == 0 ? ""
							: MediaWriterH264$1.split("", 91), 57 * 25));
				}
				if(extendable)
				{
					// write the header for the extended atom
					BufferUtils.intToByteArray(1, buffer, 0, 4); // extended size atom
					System.arraycopy(type.getBytes(), 0, buffer, 4, 4); // atom type
					BufferUtils.longToByteArray(atomSize + 16L, buffer, 8, 8); // the 8-byte extended header size
					file.write(buffer, 0, 16);
					file.seek(file.getFilePointer() + atomSize);
				}
				else
				{
					file.seek(file.getFilePointer() + atomSize + 16L);
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int prefixKey = MediaWriterH264$1.split();
					String prefix = MediaWriterH264$1.split(prefixKey * 5 % prefixKey != 0
							? QTWriterTrackCodecConfig$1.endsWith(117, "") : "", 59 * 55);
					String outPath = srcContext.getOutPath();
					int suffixKey = MediaWriterH264$1.split();
					logger.warn(prefix + outPath + MediaWriterH264$1.split(suffixKey * 4 % suffixKey == 0 ? ""
							: QTWriterTrackCodecConfig$1.endsWith(76, ""), -53 - -60) + atom);
				}
				
			}
			else
			{
				file.seek(file.getFilePointer() - atomSize);
				file.seek(file.getFilePointer() - 8L);
				BufferUtils.intToByteArray((int)(atomSize + 8L), buffer, 0, 4);
				System.arraycopy(type.getBytes(), 0, buffer, 4, 4);
				file.write(buffer, 0, 8);
				file.seek(file.getFilePointer() + atomSize);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 3 % prefixKey != 0
					? MediaWriterH264$1.split("", 56) : "", 58 - -44);
			String outPath = srcContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 2 % suffixKey != 0
					? MediaWriterH264$1.split("", 26) : "", 474 / 106), e);
		}
	}
	
	public static long startAtom(RandomAccessFile file, QTWriterContext srcContext)
	{
		long location = 0L;
		try
		{
			file.writeLong(0L);
			location = file.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 3 % prefixKey != 0
					? MediaWriterH264$1.split("", 62) : "", 31 - -5);
			String outPath = srcContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 5 % suffixKey != 0
					? MediaWriterH264$1.split("", 63) : "", 52 - -9), e);
		}
		return location;
	}
	
	public static void writeAtomFTYP(RandomAccessFile file, QTWriterContext srcContext)
	{
		try
		{
			long location = startAtom(file, srcContext);
			
			file.write(srcContext.getMajorBrand().getBytes());
			file.write(BufferUtils.intToByteArray(srcContext.getMajorBrandVersion()));
			
			String[] compatibleBrands = srcContext.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				file.write(compatibleBrands[i].getBytes());
			}
			
			int typeKey = MediaWriterH264$1.split();
			stopAtom(file, srcContext, MediaWriterH264$1.split(typeKey * 5 % typeKey != 0
					? MediaWriterH264$1.split("", 94) : "", 957 / 252), location);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 5 % prefixKey != 0
					? QTWriterTrackCodecConfig$1.endsWith(96, "") : "", -25 - -64);
			String outPath = srcContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 4 % suffixKey != 0
					? QTWriterTrackCodecConfig$1.endsWith(18, "") : "", -39 - 42), e);
		}
	}
	
	public static void writeAtomWIDE(RandomAccessFile file, QTWriterContext srcContext)
	{
		try
		{
			long location = startAtom(file, srcContext);
			
			int typeKey = MediaWriterH264$1.split();
			stopAtom(file, srcContext, MediaWriterH264$1.split(typeKey * 4 % typeKey == 0 ? ""
					: MediaWriterH264$1.split("", 19), 1 + 75), location);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 3 % prefixKey == 0 ? ""
					: QTWriterTrackCodecConfig$1.endsWith(111, ""), 450 / 97);
			String outPath = srcContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 5 % suffixKey == 0 ? ""
					: QTWriterTrackCodecConfig$1.endsWith(96, ""), 518 / 77), e);
		}
	}
	
	public static void writeStartMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long location = startAtom(file, context);
			context.pushStartLoc(location);
			context.setMdatLocation(file.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 5 % prefixKey != 0
					? MediaWriterH264$1.split("", 6) : "", 5 - 13);
			String outPath = context.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 5 % suffixKey != 0
					? MediaWriterH264$1.split("", 121) : "", -41 - -21), e);
		}
	}
	
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long filePtrInitial = file.getFilePointer();
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				long atomSize = filePtrInitial - mdatAppendAtom.getOffset();
				if (mdatAppendAtom.getHeaderSize() > 8L)
				{
					file.seek(mdatAppendAtom.getOffset() + 8);
					byte[] b = new byte[8];
					BufferUtils.longToByteArray(atomSize, b, 0, 8);
					file.write(b);
				}
				else
				{
					if (atomSize > 0xFFFFFFFFL)
					{
						// adding extended header size
						
						file.seek(mdatAppendAtom.getOffset() - 4); // type of the atom in front
						byte[] b = new byte[4];
						file.read(b, 0, 4);
						int key = QTWriterTrackCodecConfig$1.endsWith();
						String atom = QTWriterTrackCodecConfig$1.endsWith(685 / 136, key * 2 % key == 0 ? ""
								: QTWriterTrackCodecConfig$1.endsWith(66, ""));
						try
						{
							int charsetKey = QTWriterTrackCodecConfig$1.endsWith();
							atom = new String(b, QTWriterTrackCodecConfig$1.endsWith(28 - 6,
									charsetKey * 2 % charsetKey == 0 ? "" : MediaWriterH264$1.split("", 122)));
						}
						catch(Exception e) {}
						
						byte[] b2 = new byte[16];
						file.seek(file.getFilePointer() - 8L);
						int typeKey = QTWriterTrackCodecConfig$1.endsWith();
						boolean extendable = atom.equals(QTWriterTrackCodecConfig$1.endsWith(18 + 118,
								typeKey * 2 % typeKey == 0 ? "" : MediaWriterH264$1.split("", 72)));
						if(!extendable)
						{
							int typeKey2 = QTWriterTrackCodecConfig$1.endsWith();
							extendable = atom.equals(QTWriterTrackCodecConfig$1.endsWith(4 + 90,
									typeKey2 * 3 % typeKey2 == 0 ? "" : MediaWriterH264$1.split("", 70)));
						}
						if(extendable)
						{
							// write the header for the extended atom
							BufferUtils.intToByteArray(1, b2, 0, 4); // extended size atom
							int mdatKey = QTWriterTrackCodecConfig$1.endsWith();
							System.arraycopy(QTWriterTrackCodecConfig$1.endsWith(78 + 125,
									mdatKey * 4 % mdatKey != 0 ? QTWriterTrackCodecConfig$1.endsWith(23, "") : "")
									.getBytes(), 0, b2, 4, 4); // atom type
							BufferUtils.longToByteArray(atomSize + 8L, b2, 8, 8); // the 8-byte extended header size
							file.write(b2, 0, 16);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
							int prefixKey = QTWriterTrackCodecConfig$1.endsWith();
							String prefix = QTWriterTrackCodecConfig$1.endsWith(61 + 83,
									prefixKey * 4 % prefixKey == 0 ? "" : MediaWriterH264$1.split("", 34));
							String outPath = context.getOutPath();
							int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
							logger.warn(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(-37 - 34,
									suffixKey * 4 % suffixKey == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(53, ""))
									+ atom);
						}
					}
					else
					{
						file.seek(mdatAppendAtom.getOffset());
						byte[] b = new byte[4];
						BufferUtils.longToByteArray(atomSize, b, 0, 4);
						file.write(b);
					}
				}
			}
			file.seek(filePtrInitial);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(16 - 27,
					prefixKey * 5 % prefixKey != 0 ? QTWriterTrackCodecConfig$1.endsWith(47, "") : "");
			String outPath = context.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(55 - 22,
					suffixKey * 5 % suffixKey == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(5, "")), e);
		}
	}
	
	public static void writeStopMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			int typeKey = MediaWriterH264$1.split();
			stopAtom(file, context, MediaWriterH264$1.split(typeKey * 3 % typeKey != 0
					? MediaWriterH264$1.split("", 123) : "", 37 * 53), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 5 % prefixKey == 0 ? ""
					: MediaWriterH264$1.split("", 80), 42 - 50);
			String outPath = context.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 3 % suffixKey == 0 ? ""
					: MediaWriterH264$1.split("", 44), 56 - 23), e);
		}
	}
	
	public static void writeStartMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long location = startAtom(file, context);
			context.pushStartLoc(location);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 2 % prefixKey != 0
					? QTWriterTrackCodecConfig$1.endsWith(35, "") : "", -18 - -26);
			String outPath = context.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 5 % suffixKey != 0
					? QTWriterTrackCodecConfig$1.endsWith(104, "") : "", 16 - 3), e);
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			int typeKey = QTWriterTrackCodecConfig$1.endsWith();
			stopAtom(file, context, QTWriterTrackCodecConfig$1.endsWith(-28 - 27,
					typeKey * 5 % typeKey != 0 ? MediaWriterH264$1.split("", 101) : ""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = QTWriterTrackCodecConfig$1.endsWith();
			String prefix = QTWriterTrackCodecConfig$1.endsWith(62 - -7,
					prefixKey * 2 % prefixKey == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(113, ""));
			String outPath = context.getOutPath();
			int suffixKey = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(27 * 19,
					suffixKey * 4 % suffixKey != 0 ? MediaWriterH264$1.split("", 46) : ""), e);
		}
	}
	
	public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext srcContext)
	{
		try
		{
			long location = startAtom(file, srcContext);
			
			long timecode = srcContext.getTime();
			long duration = srcContext.getDuration();
			
			int version = 0;
			if(duration >= 0x100000000L)
				version = 1;
			srcContext.updateHighestAtomVersion(version);
			
			file.write(version);
			file.write(BufferUtils.intToByteArray(0, 3));
			
			if(version > 0)
			{
				file.write(BufferUtils.longToByteArray(timecode));
				file.write(BufferUtils.longToByteArray(timecode));
			}
			else
			{
				file.write(BufferUtils.longToByteArray(timecode, 4));
				file.write(BufferUtils.longToByteArray(timecode, 4));
			}
			file.write(BufferUtils.intToByteArray((int)srcContext.getTimescale())); // Time scale
	
			if(version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration, 4));
	
			file.write(BufferUtils.intToByteArray(0x00010000)); // preferred rate
	
			file.write(BufferUtils.intToByteArray(0x0100,2)); // preferred volume
	
			file.write(BufferUtils.intToByteArray(0, 2)); // reserved

			file.write(BufferUtils.intToByteArray(0)); // reserved
	
			file.write(BufferUtils.intToByteArray(0)); // reserved
	
			file.write(BufferUtils.intToByteArray(0x00010000)); // matrix
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0x00010000));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0x40000000)); // 2.30 fixed point
	
			file.write(BufferUtils.intToByteArray(0)); // preview time
	
			file.write(BufferUtils.intToByteArray(0)); // preview duration
	
			file.write(BufferUtils.intToByteArray(0)); // poster time
	
			file.write(BufferUtils.intToByteArray(0)); // selection time
	
			file.write(BufferUtils.intToByteArray(0)); // selection duration
	
			file.write(BufferUtils.intToByteArray(0)); // current time
	
			file.write(BufferUtils.intToByteArray(srcContext.getNextTrackId())); // next track id

			int typeKey = MediaWriterH264$1.split();
			stopAtom(file, srcContext, MediaWriterH264$1.split(typeKey * 4 % typeKey == 0 ? ""
					: MediaWriterH264$1.split("", 123), -13 - -34), location);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int prefixKey = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(prefixKey * 3 % prefixKey != 0
					? QTWriterTrackCodecConfig$1.endsWith(8, "") : "", 956 / 208);
			String outPath = srcContext.getOutPath();
			int suffixKey = MediaWriterH264$1.split();
			logger.error(prefix + outPath + MediaWriterH264$1.split(suffixKey * 2 % suffixKey == 0 ? ""
					: QTWriterTrackCodecConfig$1.endsWith(76, ""), -2 + 39), e);
		}
	}

}
