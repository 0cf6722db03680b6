/*
 * Writes the atom tree of a QuickTime/MP4 file through RandomAccessFile, and reads that tree back
 * when recording is to be appended to an existing file. Each atom is made by startAtom, which
 * reserves an 8-byte header and returns the body start, then the body bytes, then stopAtom, which
 * seeks back and fills in the size and type. Container atoms keep their body starts on the
 * context's push/pop stack, so every stop must come in the reverse order of its start. A new file
 * gets its header and an open media-data atom from writeNewFileHeader, flushForNew closes that
 * atom, and writeMOOVAtom writes the movie atom and one trak hierarchy per track from the tables
 * held in the context. For appending, loadForAppend copies the old moov atom to a target file,
 * parses it in pass 0, truncates the source after its mdat, and flushForAppend later patches the
 * mdat size and parses each trak again in pass 1.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264$1;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig$1;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigOpus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds static helpers only; all state they read or change lives in the QTWriterContext and
 * QTWriterContextTrack objects passed in.
 */
public class QTWriterUtils
{
	
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * 48 KB, that is 49152 bytes; loadForAppend copies the moov atom in chunks of this same size,
	 * written there as a literal.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	/**
	 * Completes an atom begun by startAtom. location is the body start that startAtom returned,
	 * and the file pointer must be at the body end. The body size is the distance between the two,
	 * the header is written over the 8-byte placeholder, and the pointer is left at the body end
	 * so the next atom follows. type must give at least four bytes, and the context's work buffer
	 * must hold at least 16.
	 */
	public static void stopAtom(RandomAccessFile file, QTWriterContext srcContext, String type, long location)
	{
		try
		{
			// Body length only; the 8-byte placeholder in front of location is not counted.
			long atomSize = file.getFilePointer() - location;
			byte[] buffer = srcContext.getWorkBuffer();
			// A 32-bit size field counts the header too, so a body plus 8 above 0xFFFFFFFF needs
			// the 64-bit form, whose header is 16 bytes. No room was reserved for that, so the
			// extra 8 bytes have to come from the atom just in front of the placeholder;
			// writeNewFileHeader puts the body-less atom from writeAtomWIDE there, ahead of the
			// mdat start.
			if(atomSize + 8L > 0xFFFFFFFFL)
			{
				// the 16-byte extended header takes over the 8-byte atom in front of this one
				file.seek(file.getFilePointer() - atomSize - 16L + 4L); // type of the atom in front
				byte[] b = new byte[4];
				file.read(b, 0, 4);
				int key = MediaWriterH264$1.split();
				// Fallback text for the warning, used if the four type bytes cannot be decoded
				// below.
				String atom = MediaWriterH264$1.split(key * 3 % key == 0 ? ""
						: QTWriterTrackCodecConfig$1.endsWith(98, ""), -50 - -63);
				try
				{
					int charsetKey = MediaWriterH264$1.split();
					// Decodes the four bytes with the charset name from the lookup; a failure
					// keeps the fallback and is ignored.
					atom = new String(b, MediaWriterH264$1.split(charsetKey * 3 % charsetKey == 0 ? ""
							: MediaWriterH264$1.split("", 89), 5 * 49));
				}
				catch(Exception e) {}
				// The read left the pointer at location-8, so stepping back 8 puts it at
				// location-16, the start of the atom being taken over, where the 16-byte header
				// will go.
				file.seek(file.getFilePointer() - 8L);
				int typeKey = MediaWriterH264$1.split();
				// Only an atom in front whose type matches one of the two looked-up names may be
				// overwritten; any other atom there is left as it is.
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
					// The 64-bit size counts the 16-byte header plus the body. Example: a body of
					// 5,000,000,000 bytes gets 5,000,000,016, and the atom now runs from
					// location-16 to the body end.
					BufferUtils.longToByteArray(atomSize + 16L, buffer, 8, 8); // the 8-byte extended header size
					file.write(buffer, 0, 16);
					// After the 16-byte write the pointer is back at location, so skipping the
					// body returns it to the atom's end.
					file.seek(file.getFilePointer() + atomSize);
				}
				else
				{
					// From location-16, body plus 16 is again the body end; the placeholder keeps
					// its zero size and the warning names the output path and the type of the atom
					// that blocked the change.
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
				// This and the next seek step back over the body and then over the placeholder, to
				// location-8, where the 8-byte header goes. Example: a 100-byte body gets the size
				// 108.
				file.seek(file.getFilePointer() - atomSize);
				file.seek(file.getFilePointer() - 8L);
				BufferUtils.intToByteArray((int)(atomSize + 8L), buffer, 0, 4);
				System.arraycopy(type.getBytes(), 0, buffer, 4, 4);
				file.write(buffer, 0, 8);
				// Returns the pointer to the body end so the caller can go on writing.
				file.seek(file.getFilePointer() + atomSize);
			}
		}
		catch(Exception e)
		{
			// Any I/O error is logged with the output path and not rethrown; the pointer then
			// stays wherever the failing call left it.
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
	
	/**
	 * Reserves an atom header by writing eight zero bytes and returns the position just past them,
	 * the body start that stopAtom expects back. On a write error it logs and returns 0, and a
	 * later stopAtom would then measure the body from offset 0.
	 */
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
	
	/**
	 * Writes a file-type atom: the major brand bytes, its 32-bit version, then every compatible
	 * brand back to back. The brand strings are written with String.getBytes as they are, so each
	 * must already be exactly four bytes for the fields to line up.
	 */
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
			// Closes the atom with the looked-up type; its size is whatever was written since
			// startAtom, 8 + 4 + 4 + 4 per compatible brand when all brands are four bytes.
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
	
	/**
	 * Writes an atom with an empty body, so its whole size is 8 bytes. writeNewFileHeader places
	 * it right before the mdat placeholder, which is where stopAtom and writeAppendMDAT look for 8
	 * bytes they may turn into a 16-byte extended header.
	 */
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
	
	/**
	 * Opens the media-data atom and leaves it open: its body start goes on the context stack for
	 * writeStopMDAT to pop, and is also stored as the mdat location. startAtom leaves the pointer
	 * at the body start, so both values are the same offset.
	 */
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
	
	/**
	 * Rewrites the size of the mdat atom found in an existing file after more data has been
	 * appended at the current end. The size is measured from the atom's offset, its header start,
	 * to the current pointer, so it includes the header. The pointer is returned to where it was
	 * so writing can go on, and with no recorded append atom nothing is rewritten.
	 */
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
			long filePtrInitial = file.getFilePointer();
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if (mdatAppendAtom != null)
			{
				// Whole atom length, header included. Example: offset 40 and pointer 1040 give
				// 1000.
				long atomSize = filePtrInitial - mdatAppendAtom.getOffset();
				// A header longer than 8 bytes already has a 64-bit size field at offset+8, so
				// only that field is replaced, whatever the size.
				if (mdatAppendAtom.getHeaderSize() > 8L)
				{
					file.seek(mdatAppendAtom.getOffset() + 8);
					byte[] b = new byte[8];
					BufferUtils.longToByteArray(atomSize, b, 0, 8);
					file.write(b);
				}
				else
				{
					// A 32-bit field holds at most 0xFFFFFFFF; beyond that, as in stopAtom, the
					// 8-byte atom in front of the mdat header must be taken over.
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
						// The read left the pointer at offset; back 8 is offset-8, the start of
						// the atom in front, where the 16-byte header is written.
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
							// The old 8-byte mdat header and the 8 bytes in front together form
							// the new 16-byte header, so the new size is the measured length plus
							// those 8 bytes. Example: 5,000,000,000 becomes 5,000,000,008.
							BufferUtils.longToByteArray(atomSize + 8L, b2, 8, 8); // the 8-byte extended header size
							file.write(b2, 0, 16);
						}
						else
						{
							// When the atom in front is of another type nothing is written; only a
							// warning with that type is logged and the size field keeps its old
							// value.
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
						// Small enough for the 32-bit field at the header start, written as a
						// four-byte value.
						file.seek(mdatAppendAtom.getOffset());
						byte[] b = new byte[4];
						BufferUtils.longToByteArray(atomSize, b, 0, 4);
						file.write(b);
					}
				}
			}
			// Restores the write position taken at entry, whichever branch ran.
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
	
	/**
	 * Closes the mdat atom with the location popped from the context stack, so no other push may
	 * remain above the one writeStartMDAT made.
	 */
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
	
	/**
	 * Opens the movie atom and pushes its body start; writeStopMOOV pops it after every trak atom
	 * has been written and popped.
	 */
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
	
	/**
	 * Pops the movie atom's start and closes it; the pop only finds the value writeStartMOOV
	 * pushed if each inner start was matched by its stop.
	 */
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
	
	/**
	 * Writes the movie header: version and flags, creation and modification times both taken from
	 * the context's time, timescale, duration and fixed playback fields, ending with the next
	 * track id from the context. Time fields are 4 bytes in version 0 and 8 bytes in version 1.
	 */
	public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext srcContext)
	{
		try
		{
			long location = startAtom(file, srcContext);
			
			long timecode = srcContext.getTime();
			long duration = srcContext.getDuration();
			
			int version = 0;
			// Version 1 is needed only when the duration does not fit in 32 bits. Example:
			// 5,000,000,000 is at or above 0x100000000, so version 1 and 8-byte fields are used;
			// 3,600,000 stays in version 0.
			if(duration >= 0x100000000L)
				version = 1;
			// Records the highest version used so writeMOOVAtom can warn once the movie atom is
			// finished.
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
			// The context timescale is cast to int and written as 32 bits.
			file.write(BufferUtils.intToByteArray((int)srcContext.getTimescale())); // Time scale
	
			if(version > 0)
				file.write(BufferUtils.longToByteArray(duration));
			else
				file.write(BufferUtils.longToByteArray(duration, 4));
	
			// 16.16 fixed-point 1.0 for the rate; the volume after it is 8.8 fixed-point 1.0.
			file.write(BufferUtils.intToByteArray(0x00010000)); // preferred rate
	
			file.write(BufferUtils.intToByteArray(0x0100,2)); // preferred volume
	
			// Two plus eight reserved bytes follow the volume.
			file.write(BufferUtils.intToByteArray(0, 2)); // reserved

			file.write(BufferUtils.intToByteArray(0)); // reserved
	
			file.write(BufferUtils.intToByteArray(0)); // reserved
	
			// Nine 32-bit values form the transformation matrix: 1.0 in 16.16 on the first two
			// diagonal places, zeros elsewhere and 1.0 in 2.30 in the last place, which together
			// leave the picture untransformed.
			file.write(BufferUtils.intToByteArray(0x00010000)); // matrix
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0x00010000));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0));
	
			file.write(BufferUtils.intToByteArray(0x40000000)); // 2.30 fixed point
	
			// Six zero fields follow the matrix before the next track id.
			file.write(BufferUtils.intToByteArray(0)); // preview time
	
			file.write(BufferUtils.intToByteArray(0)); // preview duration
	
			file.write(BufferUtils.intToByteArray(0)); // poster time
	
			file.write(BufferUtils.intToByteArray(0)); // selection time
	
			file.write(BufferUtils.intToByteArray(0)); // selection duration
	
			file.write(BufferUtils.intToByteArray(0)); // current time
	
			// The next track id comes from the context, not from writeTracks, because this header
			// is written before any trak.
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


// trak
	
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack track)
	{
		// Opens a trak container and pushes its body start; writeStopTRAK pops it after the whole
		// media hierarchy inside has been closed.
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

	/**
	 * Pops the start pushed by writeStartTRAK and closes the trak atom around everything written
	 * since.
	 */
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
		// Writes a track header whose duration is the track's duration converted to the movie
		// timescale; id is the zero-based position counted by writeTracks and is written plus one.
		try
		{
			long offset = startAtom(raf, ctx);
			
			long now = ctx.getTime();
			long duration = track.getDuration(ctx.getTimescale());
			int version = 0;
			// Same rule as the movie header: version 1 with 8-byte times only from 0x100000000 on.
			if (duration >= 0x100000000L)
			{
				version = 1;
			}
			ctx.updateHighestAtomVersion(version);
			
			raf.write(version);
			// Flags start at 1; for track types 0 and 1 the OR with 6 adds the values 2 and 4,
			// making 7, while every other type keeps 1.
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
			// Example: the first track, passed as id 0, is written with track id 1.
			raf.write(BufferUtils.intToByteArray((int) (id + 1)));
			// Reserved zero between track id and duration.
			raf.write(BufferUtils.intToByteArray((int) 0));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray((long) duration));
			else
				raf.write(BufferUtils.longToByteArray((long) duration, 4));
			// Eight reserved bytes, then layer and alternate group as one zero int.
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			// Volume 1.0 in 8.8 fixed point is written for every track type, followed by two
			// reserved bytes.
			raf.write(BufferUtils.intToByteArray((int) 256, 2));
			raf.write(BufferUtils.intToByteArray((int) 0, 2));
			// Identity matrix as in writeAtomMVHD: 65536 is 1.0 in 16.16 and 1073741824 is 1.0 in
			// 2.30.
			raf.write(BufferUtils.intToByteArray((int) 65536));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 65536));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 1073741824));

			// Only type 0 tracks carry a size, written as 16.16 fixed point by shifting left 16.
			// Example: width 1280 becomes 83,886,080. Other types write zero width and height.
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
		// Opens the media container and pushes its start for writeStopMDIA.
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

	/**
	 * Pops the media container's start; by then the minf container inside it must already be
	 * closed.
	 */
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
		// Writes the media header in the track's own timescale: unlike the track header, the
		// duration comes from track.getDuration() with no conversion.
		try
		{
			long offset = startAtom(raf, ctx);
			
			long now = ctx.getTime();
			long duration = track.getDuration();
			int version = 0;
			// Version is decided by this duration alone; 0x100000000 or more switches times and
			// duration to 8 bytes.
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
			// Track timescale cast to int. Example: timescale 90000 with a duration of 270,000,000
			// stays in version 0.
			raf.write(BufferUtils.intToByteArray((int) track.getTimescale()));
			if (version > 0)
				raf.write(BufferUtils.longToByteArray((long) duration));
			else
				raf.write(BufferUtils.longToByteArray((long) duration, 4));
			// Two-byte language field with a fixed value, then two zero bytes.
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
		// Writes the handler atom: version and flags, a zero pre-defined int, a four-byte handler
		// type chosen by track type, twelve reserved bytes and a name ended by a zero byte. Type
		// 0, type 1 and all other types each get a separate looked-up handler string, whose bytes
		// are written as they are and so must be four long.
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
				
			// Twelve reserved zero bytes between handler type and name.
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			raf.write(BufferUtils.intToByteArray((int) 0));
			int key = QTWriterTrackCodecConfig$1.endsWith();
			String name = QTWriterTrackCodecConfig$1.endsWith(-21 - 13, key * 4 % key != 0 ? QTWriterTrackCodecConfig$1.endsWith(8, "") : "");
			raf.write(name.getBytes());
			// Zero byte that ends the name string.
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
		// Opens the media-information container; the media header, data-information and
		// sample-table atoms written before writeStopMINF land inside it.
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

	/**
	 * Pops the media-information start; the sample table must already have been closed by
	 * writeStopSTBL.
	 */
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
		// Writes a sound media header with an 8-byte body: zero version and flags, a two-byte
		// balance of 0 and two reserved bytes.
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
		// Writes a video media header with flags 1, a zero graphics mode and three zero colour
		// values, giving a 12-byte body.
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
		// Writes a null media header whose body is only version and flags, four zero bytes.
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

	/**
	 * Writes three nested atoms in one call: an outer container, a reference list with one entry,
	 * and that entry with flags 1 and no other body. Their starts are kept in locals rather than
	 * on the context stack, and they are closed innermost first so each size covers what lies
	 * inside it.
	 */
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

			// Closing order fixes the sizes: the inner entry has a 4-byte body and size 12, the
			// list holds 8 bytes of fields plus that entry for size 28, and the outer container
			// wraps the list for size 36.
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

	/**
	 * Opens the sample table; the description, timing, chunk, size and offset atoms written after
	 * it land inside until writeStopSTBL.
	 */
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

	/**
	 * Pops and closes the sample table.
	 */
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
	
	/**
	 * Gives a short name for a codec config: the class's simple name by default, replaced by a
	 * looked-up name for QTWriterCodecConfigH264 (a separate one depending on whether
	 * getH264CodecConfig or getH265CodecConfig is set), AAC, MP3, Speex and Opus. An H264 config
	 * with neither inner config keeps the class name.
	 */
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

	// Helpers for writing QuickTime sample description and time-to-sample atoms.
	
	// Writes the sample description atom with one entry per codec config of the track.
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack cv, int trackId)
	{
		// Builds each entry as its own atom with the entry type, a six-byte zero run, a two-byte
		// index, the config's own bytes and, for some codecs, one child atom. The index is
		// count+1, and count advances once per handled config, not for null or pre-formatted ones.
		// The entry count written first comes from getCodecConfigCount, not from the loop.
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
				
				// Null slots are skipped without writing anything or advancing the index.
				if(codecConfig == null)
					continue;
				
				// pre-formatted entries are written as they are and do not advance the index
				if(codecConfig.isPreFormatted())
				{
					// The config's bytes are copied as one complete entry; no header is added
					// here.
					raf.write(codecConfig.getBytes());
					continue;
				}

				// sample types 3 and 4 carry a data config with one entry per data type
				if (cv.getSampleType() == 3 || cv.getSampleType() == 4)
				{
					// Every config of such a track must be a QTWriterTrackCodecConfigData; another
					// class throws ClassCastException, which ends the whole atom in the catch
					// below.
					List<String> types = ((QTWriterTrackCodecConfigData)codecConfig).getDataTypes();
					Iterator<String> typeItr = types.iterator();
					while(typeItr.hasNext())
					{
						String atomType = typeItr.next();
						
						long ad1Start = startAtom(raf, ctx);
						// entry header: six zero bytes, then a two-byte index
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						// All data types of one config share the same index. Example: a config
						// with two types at count 0 writes two 16-byte entries, both with index 1,
						// and count then becomes 1.
						raf.write(BufferUtils.intToByteArray(count+1, 2));
						stopAtom(raf, ctx, atomType, ad1Start);
					}
					count++;
					
					// Skips the shared increment at the loop end, since count was already
					// advanced.
					continue;
				}
				else
				{
					// These checks only warn when the config class does not fit the track's sample
					// type; the entry is still written by the class-based branches below. Types 0
					// and 6 expect the H264 config, 1 AAC, 2 MP3 and 5 Speex; other types are not
					// checked.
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


					// The branches below go by config class, not by sample type.
					if (codecConfig instanceof QTWriterCodecConfigH264)
					{						
						QTWriterCodecConfigH264 codecConfigVideo = (QTWriterCodecConfigH264)codecConfig;

						// The child atom carries whichever of the two inner configs is set, tested
						// in this order; when both are null nothing is written, yet count still
						// advances at the loop end.
						if(codecConfigVideo.getH264CodecConfig() != null)
						{
							long d1Start = startAtom(raf, ctx);

							// entry header: six zero bytes, then a two-byte index
							raf.write(BufferUtils.intToByteArray(0));
							raf.write(BufferUtils.intToByteArray(0, 2));
							raf.write(BufferUtils.intToByteArray(count+1, 2));
							// The config's own sample-entry fields follow the index, ahead of the
							// child atom.
							raf.write(codecConfigVideo.getBytes());
							long ad1Start = startAtom(raf, ctx);
							raf.write(codecConfigVideo.getH264CodecConfig());
							int split1 = MediaWriterH264$1.split();
							// The child is closed first so that the entry size measured next
							// includes it.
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
						// The child holds stream descriptor data built for the one-based track id,
						// the same trackId+1 that the track header writes.
						raf.write(codecConfigVideo.getESDSData(trackId+1));
						int split1 = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 4 % split1 != 0 ? QTWriterTrackCodecConfig$1.endsWith(115, "") : "", 11 - 35), esdsStartPos);						
						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 2 % split != 0 ? QTWriterTrackCodecConfig$1.endsWith(85, "") : "", -43 - 12), mp4aStartPos);
					}
					else if(codecConfig instanceof QTWriterCodecConfigMP3)
					{						
						QTWriterCodecConfigMP3 codecConfigVideo = (QTWriterCodecConfigMP3)codecConfig;
						
						// MP3 entries have no child atom; they are just the header fields and the
						// config's bytes.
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

						// Speex entries have no child atom either.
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
						// The Opus child uses the same one-based track id, with true passed as the
						// second argument of getESDSData.
						raf.write(codecConfigVideo.getESDSData(trackId+1, true));
						int split1 = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split1 * 5 % split1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(42, ""), 20 + 57), esdsStartPos);
						int split = MediaWriterH264$1.split();
						stopAtom(raf, ctx, MediaWriterH264$1.split(split * 4 % split != 0 ? MediaWriterH264$1.split("", 81) : "", 123 / 36), beginPosition);
					}
				}
				// Advances the index for each non-null, non-pre-formatted config on this path,
				// including classes that none of the branches wrote.
				count++;
			}
			
			int split = MediaWriterH264$1.split();
			// Closes the description atom around all entries written.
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
		// i counts the 7-bit groups needed for len, at least one. Example: len 100 needs one
		// (100>>7 is 0) and returns 102; len 200 needs two (200>>7 is 1, 200>>14 is 0) and returns
		// 203; len 20000 needs three and returns 20004.
		int i = 1;
		while (len >> 7*i > 0) {
			i++;
		}
		return len + 1 + i;
	}	
	
	/**
	 * Writes a descriptor tag and its length in 7-bit groups, most significant first, with the top
	 * bit set on every group but the last; i is the number of groups minus one, derived from
	 * descrLength. Example: size 200 gives i=1 and writes the tag, 0x81, then 0x48, since 1*128+72
	 * is 200. The payload is left for the caller.
	 */
	static void putDescr(RandomAccessFile raf, int tag, int size)
	{
		try
		{
			int i = descrLength(size) - size - 2;
			raf.write(tag);
			while (i > 0) {
				// RandomAccessFile.write keeps only the low 8 bits, so higher groups do not spill
				// into this byte.
				raf.write((size>>(7*i)) | 0x80);
				i--;
			}
			raf.write(size & 0x7F);
		}
		catch (Exception e)
		{
			// Errors are logged without an output path, since no context is passed in.
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int endsWith = QTWriterTrackCodecConfig$1.endsWith();
			logger.error(QTWriterTrackCodecConfig$1.endsWith(19 * 13, endsWith * 5 % endsWith == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(15, "")), e);
		}
	}	
	
	/**
	 * Writes the time-to-sample atom from the track's 8-byte entries (sample count, sample delta)
	 * held in blocks. In append mode the blocks loaded from the existing file come first, and the
	 * last loaded entry may be stretched so the old samples fill the movie duration read back from
	 * that file.
	 */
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
			
			// Runs only when appending, when the track had loaded samples and at least one loaded
			// block.
			if (ctx.isAppend() && cv.getAppendSampleCount()>0 && stts.getAppendBlockCount()>0)
			{
				app_duration = cv.getAppendDuration();
				// Converts the context's append duration from the movie timescale to the track
				// timescale; the difference from the track's own loaded duration is the time the
				// old samples are short of. Example: 9000 at 1000 per second with a track
				// timescale of 90000 gives 810,000, and a loaded track duration of 809,000 leaves
				// 1000.
				long calcAppWriteDuration = (ctx.getAppendDuration() * cv.getTimescale()) /  ctx.getTimescale();
				long newDuration = calcAppWriteDuration - app_duration;				
				
				// A track already longer than the movie is not shortened.
				if (newDuration < 0)
					newDuration = 0;
								
				// extend the last appended entry by the missing duration, splitting it when it covers several samples
				if (newDuration > 0)
				{
					// Last loaded block; each entry is 8 bytes, so scount is its entry count and
					// the last entry starts at 8*(scount-1).
					appBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int scount = appBlock.length / 8;
					long tcount = BufferUtils.byteArrayToLong(appBlock, 8*(scount-1), 4);
					long tdur = BufferUtils.byteArrayToLong(appBlock, 8*(scount-1)+4, 4);
					// With several samples in the last entry only its final sample may be
					// lengthened, so the entry is split: its count drops by one and a new
					// one-sample entry with the longer delta is added, which appAdd counts into
					// the total. Example: (30, 3000) plus 1000 becomes (29, 3000) and (1, 4000).
					if (tcount > 1)
					{
						appAdd++;
						int blength = 8;
						// Grows into a new array one entry longer, which is written in place of
						// the loaded block below.
						byte newAppBlock[] = new byte[appBlock.length+blength];
						System.arraycopy(appBlock, 0, newAppBlock, 0, appBlock.length);
						appBlock = newAppBlock;
						BufferUtils.longToByteArray(tcount-1, appBlock, 8*(scount-1)+0, 4); 
						BufferUtils.longToByteArray(1, appBlock, 8*(scount+0)+0, 4); 
						BufferUtils.longToByteArray(tdur+newDuration, appBlock, 8*(scount+0)+4, 4); 					
					}
					else
					{
						// A single-sample entry just takes the extra time in its delta. Example:
						// (1, 3000) plus 1000 becomes (1, 4000).
						BufferUtils.longToByteArray(tdur+newDuration, appBlock, 8*(scount-1)+4, 4); 
					}
				}
				// Debug line with the loaded duration, the converted movie duration, the added
				// time and the track type.
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int endsWith = QTWriterTrackCodecConfig$1.endsWith();
				String s = QTWriterTrackCodecConfig$1.endsWith(453 / 123, endsWith * 5 % endsWith == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(119, ""));
				String outPath = ctx.getOutPath();
				int endsWith1 = QTWriterTrackCodecConfig$1.endsWith();
				logger.debug(s + outPath + QTWriterTrackCodecConfig$1.endsWith(41 * 27, endsWith1 * 4 % endsWith1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, "")) + app_duration + "" + calcAppWriteDuration + "" + newDuration + "" + cv.getTrackType());				
			}
			
			// Entry count: entries recorded by this writer, entries loaded from the file, and the
			// split entry if one was made.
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
						// The block at index sappcount-1 is the loaded one adjusted above, so
						// appBlock is written in its place; every other non-null block is written
						// unchanged in block order.
						if (appBlock != null && i == sappcount-1)
							raf.write(appBlock);	
						else
							raf.write(block);
					}
				}
			}
			else
			{
				// An empty table still needs its zero entry count.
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

	/**
	 * Writes the sample-to-chunk atom: version and flags, the sum of recorded and loaded entries,
	 * then every non-null block of the table in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			// Holds the body start returned by startAtom, which stopAtom needs at the end.
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSC writerContextTrackSTSC = writerContextTrack.getSTSC();
			int trackSTSCItemCount = writerContextTrackSTSC.getItemCount()+writerContextTrackSTSC.getAppendCount();
			outFile.write(BufferUtils.intToByteArray((int)trackSTSCItemCount));

			// With no entries only the zero count is written.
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

	/**
	 * Writes the sample-size atom: version and flags, a fixed-size field, a count and the
	 * per-sample sizes. When the loaded file used one size for all its samples but the merged
	 * table cannot, the loaded samples are expanded into explicit entries written ahead of the
	 * blocks.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outFile,QTWriterContext writerContext,QTWriterContextTrack writerContextTrack)
	{
		try
		{
			long atomSize = startAtom(outFile,writerContext);

			outFile.write(0); // version
			outFile.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSZ writerContextTrackSTSZ = writerContextTrack.getSTSZ();

			// Set by loadForAppendParseSTBL when the loaded fixed size differs from this writer's
			// sizes or this writer's sizes vary.
			if(writerContextTrackSTSZ.isAppendNeedToExpand())
			{
				writerContextTrack.getSTTS();

				long trackSTSZFixedSize = 0;
				// The count covers the expanded loaded samples plus the entries stored here.
				int trackSTSZSzItemCount = (int)(writerContextTrackSTSZ.getItemCount() + writerContextTrack.getAppendSampleCount());
				// Zero in the fixed-size field means every sample has its own entry.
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
				// Writes the loaded samples in chunks of at most 4096. Example: 10,000 samples go
				// out as 4096, 4096 and 1808 entries. With zero samples a single empty write is
				// made.
				do
				{
					long samplesToWriteCount = totalSampleCount;
					if(samplesToWriteCount>cnt)
						samplesToWriteCount = cnt;

					outFile.write(buf, 0, (int)(samplesToWriteCount*szIntSize));
					writtenSamples += samplesToWriteCount;
					totalSampleCount -= samplesToWriteCount;
				}while(totalSampleCount>0);

				// Sizes held in the table's blocks follow the expanded ones.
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
				// Entry count from recorded and loaded sizes; the loaded part is the per-sample
				// table registered by the pass-1 scan.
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

	/**
	 * Writes the chunk-offset atom from the table's blocks. When appending and the loaded table
	 * was not marked 64-bit, each loaded block is widened from 4-byte to 8-byte entries as it is
	 * written; later blocks are written unchanged.
	 */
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

			// Widening changes only the entry size, not the entry count.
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
						// Blocks with an index below getAppendBlockCount are the ones loaded from
						// the existing file.
						if(convert32to64 && i<writerContextTrackSTCO.getAppendBlockCount())
						{
							// convert to 64-bit
							byte[] append = trackSTCOBlock;

							int intSize = 4;
							// Entry count of this block; the new array has 8 bytes per entry.
							// Example: a 12-byte block of three offsets becomes 24 bytes, each
							// value rewritten as 8 bytes.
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

	/**
	 * Writes the sync-sample atom from the sum of recorded and loaded entries and all non-null
	 * blocks; writeTracks calls it only for video tracks.
	 */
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

	/**
	 * Writes the composition-offset atom, or nothing at all when no entries were loaded and every
	 * recorded offset is zero. When appending to a file that had samples but no loaded entries, a
	 * single entry covering all loaded samples with offset zero is written first, so the old
	 * samples, which come first, keep zero offsets and the table lines up with every sample.
	 */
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
			// Recorded plus loaded entries, before the possible extra one.
			int trackCTTSItemCount = writerContextTrackCTTS.getItemCount()+writerContextTrackCTTS.getAppendCount();

			// appended samples without own CTTS entries get one extra entry with a zero offset
			writerContextTrack.getSTTS();
			boolean checkForNonZero = false;
			// The extra entry is needed only in append mode, with no loaded entries and at least
			// one loaded sample.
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
					// Eight bytes: the loaded sample count in the first four and a zero offset
					// left in the last four. Example: 1200 loaded samples give the entry (1200,
					// 0).
					byte[] newCTTSitem = new byte[8];
					BufferUtils.longToByteArray(writerContextTrack.getAppendSampleCount(), newCTTSitem, 0, 4);
					outFile.write(newCTTSitem);
				}

				// The table's blocks follow the extra entry in block order.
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

	/**
	 * Scans the children of a loaded sample table, reading up to maxLength bytes of them, and
	 * records in the track what appending needs. sampleType selects the pass: 0 fills the track's
	 * STTS and STSC objects and its codec configs, 1 fills STSS, STSZ, CTTS and STCO. Tables are
	 * handed to insertBlock as a file position and byte length per group of up to 4096 entries.
	 * Each handler saves the pointer after the child header and seeks back to it, so the common
	 * skip at the end moves past exactly that child; the result is false only when an exception
	 * ends the scan.
	 */
	public static boolean loadForAppendParseSTBL(int sampleType, RandomAccessFile file, long maxLength, QTWriterContextTrack context) {
		boolean result = true;
		
		try {
			
			long position = 0;
			QTAtom atom;
		
			do {
				
				if ((atom = QTUtils.readAtomHeader(file)) == null)
					break;
				
				// position counts header and data of every child and is compared with maxLength at
				// the loop end.
				position += atom.getHeaderSize();
				
				int seed1 = QTWriterTrackCodecConfig$1.endsWith();
				String atomPrefix = QTWriterTrackCodecConfig$1.endsWith(29 * 25, seed1 * 5 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 14));
				int seed2 = QTWriterTrackCodecConfig$1.endsWith();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(atomPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-105 + 124, seed2 * 2 % seed2 == 0 ? "" : MediaWriterH264$1.split("", 110)) + atom.toString());
				
				int seed3 = QTWriterTrackCodecConfig$1.endsWith();
				// The child whose table goes into the track's STTS object, read in pass 0.
				if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(41 * 15, seed3 * 3 % seed3 == 0 ? "" : MediaWriterH264$1.split("", 69)))) {
					
					if (sampleType == 0) {
						long oldPosition = file.getFilePointer();
						
						// skip the 4 bytes in front of the entry count
						file.seek(oldPosition+4);

						byte[] scratch = new byte[4];
						
						file.readFully(scratch);
						
						// Number of 8-byte entries that follow the count.
						long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
						
						int seed4 = QTWriterTrackCodecConfig$1.endsWith();
						String countPrefix = QTWriterTrackCodecConfig$1.endsWith(6 + 64, seed4 * 5 % seed4 != 0 ? MediaWriterH264$1.split("", 123) : "");
						int seed5 = QTWriterTrackCodecConfig$1.endsWith();
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(117 + 86, seed5 * 5 % seed5 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(27, "")) + offsetCount);
						
						QTWriterContextTrackSTTS stts = context.getSTTS();
						
						int block = 0;
						long offset = 0;
						long remaining = offsetCount;
						// Start of the entry array; block positions are computed from it, not from
						// the moving pointer.
						long pos = file.getFilePointer();
						
						// Holds one group of 4096 eight-byte entries, 32768 bytes.
						byte[] inBuffer = new byte[4096 * 2 * 4];
						long sampleCount = 0;
						
						do
						{
							
							// Groups of at most 4096 entries. Example: 10,000 entries become
							// blocks of 4096, 4096 and 1808 at pos, pos+32768 and pos+65536,
							// ending with block 3 and offset 10,000. Zero entries still register
							// one empty block.
							long numOffsets = remaining > 4096 ? 4096 : remaining;
							int seed6 = QTWriterTrackCodecConfig$1.endsWith();
							// add a block
							stts.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(37 * 13, seed6 * 2 % seed6 != 0 ? MediaWriterH264$1.split("", 55) : ""), pos + offset * 8, (int)(numOffsets * 8));
							file.readFully(inBuffer, 0, (int)(numOffsets * 8));
							
							// The first four bytes of each entry are a sample count, and their sum
							// is the number of samples already in the file.
							for(int i=0;i<numOffsets;i++) {
								long sampleCount1 = BufferUtils.byteArrayToLong(inBuffer, i*8, 4);
								sampleCount += sampleCount1;
							}
							
							offset += numOffsets;
							remaining -= numOffsets;
							block++;
						} while (remaining > 0);
						
						int seed7 = QTWriterTrackCodecConfig$1.endsWith();
						String samplePrefix = QTWriterTrackCodecConfig$1.endsWith(-64 - 52, seed7 * 3 % seed7 != 0 ? MediaWriterH264$1.split("", 79) : "");
						int seed8 = QTWriterTrackCodecConfig$1.endsWith();
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(samplePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(11 * 29, seed8 * 2 % seed8 == 0 ? "" : MediaWriterH264$1.split("", 11)) + sampleCount);
						
						// This count is used by the size expansion, the extra composition entry
						// and the chunk count worked out in loadForAppendParseMOOV.
						context.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)offset);
						stts.setAppendBlockCount(block);
						
						// Back to the body start so the common skip below advances by the data
						// size.
						file.seek(oldPosition);
					}
					
				} else {
					int seed9 = QTWriterTrackCodecConfig$1.endsWith();
					// The child whose table goes into the STSS object; its 4-byte entries are
					// registered without being read.
					if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(108 + 105, seed9 * 4 % seed9 != 0 ? QTWriterTrackCodecConfig$1.endsWith(99, "") : ""))) {
						
						if (sampleType == 1) {
							
							long oldPosition = file.getFilePointer();
							
							// skip the 4 bytes in front of the entry count
							file.seek(oldPosition+4);

							byte[] scratch = new byte[4];
							
							file.readFully(scratch);
							long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
							
							int seed10 = QTWriterTrackCodecConfig$1.endsWith();
							String countPrefix = QTWriterTrackCodecConfig$1.endsWith(29 * 13, seed10 * 3 % seed10 != 0 ? QTWriterTrackCodecConfig$1.endsWith(111, "") : "");
							int seed11 = QTWriterTrackCodecConfig$1.endsWith();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(46 - 39, seed11 * 3 % seed11 != 0 ? MediaWriterH264$1.split("", 104) : "") + offsetCount);

							QTWriterContextTrackSTSS stss = context.getSTSS();

							int block = 0;
							long offset = 0;
							long remaining = offsetCount;
							long pos = file.getFilePointer();
							
							do
							{
								
								long numOffsets = remaining > 4096 ? 4096 : remaining;
								int seed12 = QTWriterTrackCodecConfig$1.endsWith();
								// add a block
								stss.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(372 / 115, seed12 * 4 % seed12 == 0 ? "" : MediaWriterH264$1.split("", 93)), pos + offset * 4, (int)(numOffsets * 4));

								offset += numOffsets;
								remaining -= numOffsets;
								block++;
							} while (remaining > 0);
							
							// Loaded entry and block counts, which writeAtomSTSS adds to its own.
							stss.setAppendCount((int)offset);
							stss.setAppendBlockCount(block);
							
							file.seek(oldPosition);
							
						}
						
					} else {
						int seed13 = QTWriterTrackCodecConfig$1.endsWith();
						// The child holding the sample entries, parsed into codec configs in pass
						// 0.
						if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(259 / 45, seed13 * 2 % seed13 == 0 ? "" : MediaWriterH264$1.split("", 72)))) {
							if (sampleType == 0) {
								long oldPosition = file.getFilePointer();
								// offset counts bytes used inside this child: 4 for version and
								// flags, then 4 for the count.
								int offset = 0;
								
								// skip the 4 bytes in front of the entry count
								file.seek(oldPosition+4);
								offset += 4;

								byte[] scratch = new byte[4];
								
								file.readFully(scratch);
								offset += 4;
								int entryCount = BufferUtils.byteArrayToInt(scratch);
								
								int seed14 = QTWriterTrackCodecConfig$1.endsWith();
								String countPrefix = QTWriterTrackCodecConfig$1.endsWith(-84 + 119, seed14 * 3 % seed14 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(101, ""));
								int seed15 = QTWriterTrackCodecConfig$1.endsWith();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(313 / 46, seed15 * 3 % seed15 == 0 ? "" : MediaWriterH264$1.split("", 18)) + entryCount);

								QTAtom childAtom;
								
								// One sample entry per turn; the loop also stops when a header
								// cannot be read or an entry claims more data than the whole
								// parent.
								for(int i=0;i<entryCount;i++) {
									
									if ((childAtom = QTUtils.readAtomHeader(file)) == null)
										break;
									// Only the entry's header size is added to offset here.
									offset = (int)(offset + childAtom.getHeaderSize());
									file.getFilePointer();
									boolean childHandled = false;
									int childDataSize = (int)childAtom.getDataSize();
									// Keeps the buffer from being sized by a data size larger than
									// the parent atom's.
									if (childDataSize > atom.getDataSize())
										break;
								    
									// Rebuilds the entry as a whole atom with an 8-byte header and
									// its data, the form the config parsers receive. Example: a
									// 100-byte data part gives a 108-byte buffer whose size field
									// reads 108; an extended header from the file is not kept.
									byte entryBuffer[] = new byte[childDataSize+8];
									
									// add size for child atom
									BufferUtils.longToByteArray(childDataSize+8, entryBuffer, 0, 4);
									// add type for child type
									System.arraycopy(childAtom.getType().getBytes(),0, entryBuffer, 4, 4);
									
									file.readFully(entryBuffer, 8, childDataSize);
									
									String childType = childAtom.getType();
									
									int seed16 = QTWriterTrackCodecConfig$1.endsWith();
									String typePrefix = QTWriterTrackCodecConfig$1.endsWith(33 + 59, seed16 * 5 % seed16 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(14, ""));
									int seed17 = QTWriterTrackCodecConfig$1.endsWith();
									WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(typePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(1 - 38, seed17 * 4 % seed17 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(39, "")) + childType);
									
									int seed18 = QTWriterTrackCodecConfig$1.endsWith();
									// Each matched type makes a config of the matching class, and
									// a positive parse length adds it to the track. Only the first
									// entry (i==0) sets the track's sample type, whether or not
									// parsing worked: 0, 6, 1, 2, 3, 4, 5 or 7 in the order of the
									// checks.
									if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(24 + 110, seed18 * 3 % seed18 != 0 ? QTWriterTrackCodecConfig$1.endsWith(39, "") : ""))) {
										QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
										long configLength = codecConfig.parse(entryBuffer);
										if (configLength > 0) {
											context.addCodecConfig(codecConfig, false);
											childHandled = true;
										}
										if (i==0)
											context.setSampleType(0);
									} else {
										int seed19 = QTWriterTrackCodecConfig$1.endsWith();
										// Two more types are parsed with the same H264 config
										// class but mark the track as sample type 6.
										boolean isH264Variant = childType.equals(QTWriterTrackCodecConfig$1.endsWith(450 / 72, seed19 * 3 % seed19 == 0 ? "" : MediaWriterH264$1.split("", 48)));
										if (!isH264Variant) {
											int seed20 = QTWriterTrackCodecConfig$1.endsWith();
											isH264Variant = childType.equals(QTWriterTrackCodecConfig$1.endsWith(54 - -29, seed20 * 4 % seed20 == 0 ? "" : MediaWriterH264$1.split("", 113)));
										}
										if (isH264Variant) {
											QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
											long configLength = codecConfig.parse(entryBuffer);
											if (configLength > 0) {
												context.addCodecConfig(codecConfig, false);
												childHandled = true;
											}
											if (i==0)
												context.setSampleType(6);
										} else {
											int seed21 = QTWriterTrackCodecConfig$1.endsWith();
											if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(-53 - 22, seed21 * 2 % seed21 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(52, "")))) {
												QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
												long configLength = codecConfig.parse(entryBuffer);
												if (configLength > 0) {
													context.addCodecConfig(codecConfig, false);
													childHandled = true;
												}
												if (i==0)
													context.setSampleType(1);
											} else {
												int seed22 = QTWriterTrackCodecConfig$1.endsWith();
												if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(356 / 96, seed22 * 2 % seed22 == 0 ? "" : MediaWriterH264$1.split("", 121)))) {
													QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
													long configLength = codecConfig.parse(entryBuffer);
													if (configLength > 0) {
														context.addCodecConfig(codecConfig, false);
														childHandled = true;
													}
													if (i==0)
														context.setSampleType(2);
												} else {
													int seed23 = QTWriterTrackCodecConfig$1.endsWith();
													if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(1134 / 213, seed23 * 2 % seed23 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(82, "")))) {
														QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
														long configLength = codecConfig.parse(entryBuffer);
														if (configLength > 0) {
															// Data configs also record the entry type, which
															// writeAtomSTSD writes back as the entry's atom
															// type.
															codecConfig.addDataType(childType);
															context.addCodecConfig(codecConfig, false);
															childHandled = true;
														}
														if (i==0)
															context.setSampleType(3);
													} else {
														int seed24 = QTWriterTrackCodecConfig$1.endsWith();
														if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(62 - 47, seed24 * 3 % seed24 != 0 ? MediaWriterH264$1.split("", 86) : ""))) {
															QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
															long configLength = codecConfig.parse(entryBuffer);
															if (configLength > 0) {
																codecConfig.addDataType(childType);
																context.addCodecConfig(codecConfig, false);
																childHandled = true;
															}
															if (i==0)
																context.setSampleType(4);
														} else {
															int seed25 = QTWriterTrackCodecConfig$1.endsWith();
															if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(-37 - 37, seed25 * 2 % seed25 != 0 ? MediaWriterH264$1.split("", 49) : ""))) {
																QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
																long configLength = codecConfig.parse(entryBuffer);
																if (configLength > 0) {
																	context.addCodecConfig(codecConfig, false);
																	childHandled = true;
																}
																if (i==0)
																	context.setSampleType(5);
															} else {
																int seed26 = QTWriterTrackCodecConfig$1.endsWith();
																if (childType.equals(QTWriterTrackCodecConfig$1.endsWith(978 / 173, seed26 * 4 % seed26 != 0 ? QTWriterTrackCodecConfig$1.endsWith(61, "") : ""))) {
																	QTWriterCodecConfigOpus codecConfig = new QTWriterCodecConfigOpus();
																	long configLength = codecConfig.parse(entryBuffer);
																	if (configLength > 0) {
																		context.addCodecConfig(codecConfig, false);
																		childHandled = true;
																	}
																	if (i==0)
																		context.setSampleType(7);
																} else {
																	int seed27 = QTWriterTrackCodecConfig$1.endsWith();
																	String unknownPrefix = QTWriterTrackCodecConfig$1.endsWith(97 + 117, seed27 * 3 % seed27 == 0 ? "" : MediaWriterH264$1.split("", 22));
																	int seed28 = QTWriterTrackCodecConfig$1.endsWith();
																	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(unknownPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(16 - 23, seed28 * 5 % seed28 != 0 ? MediaWriterH264$1.split("", 48) : "") + childType);
																}
															}
														}
													}
												}
											}
										}
									}

									// Entries no class parsed, including known types whose parse
									// returned 0 or less, are kept as raw bytes in a plain config.
									if (!childHandled) {
										QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
										codecConfig.setBytes(entryBuffer);
										context.addCodecConfig(codecConfig, false);
									}
									
									if (offset >= atom.getDataSize())
										break;
									
								}
								
								// Restores the body start before the common skip.
								file.seek(oldPosition);
								
								// Merges data configs. Example: configs whose first types are a
								// and b become one config listing a then b; a, b, c becomes that
								// merged config followed by the one for c; two configs both of
								// type a stay two. Other configs go into the new list when they
								// are met.
								if (context.getSampleType() == 3 || context.getSampleType() == 4 && context.getCodecConfigs().size() > 0) {
									QTWriterTrackCodecConfigData config = null;
									QTWriterTrackCodecConfigData lastConfig = null;
									List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
									for (QTWriterTrackCodecConfig codecConfig : context.getCodecConfigs()) {
										if (codecConfig instanceof QTWriterTrackCodecConfigData) {
											config = (QTWriterTrackCodecConfigData)codecConfig;
											if (lastConfig != null) {
												// combine into one config
												String dataType = (String)config.getDataTypes().get(0);
												String lastType = (String)lastConfig.getDataTypes().get(0);
												if (!dataType.equals(lastType)) {
													lastConfig.addDataType(dataType);
													config = null;
												}
												codecConfigs.add(lastConfig);
											}
											lastConfig = config;
										} else {
											codecConfigs.add(codecConfig);
										}
									}
									if (lastConfig != null && config != null && lastConfig.equals(config)) {
										codecConfigs.add(config);
									}
									
									context.setCodecConfigs(codecConfigs);
								}
							}
						} else {
							int seed29 = QTWriterTrackCodecConfig$1.endsWith();
							// The child whose data goes into the STSZ object, read in pass 1.
							if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(707 / 120, seed29 * 5 % seed29 == 0 ? "" : MediaWriterH264$1.split("", 46)))) {
								
								if (sampleType == 1) {
									
									long oldPosition = file.getFilePointer();
									
									// skip the 4 bytes in front of the fixed size
									file.seek(oldPosition+4);

									byte[] scratch = new byte[4];
									
									file.readFully(scratch);
									// A nonzero fixed size means all samples share it, so no count
									// or table is read.
									long fixedSize = BufferUtils.byteArrayToLong(scratch, 0,4);
									long offsetCount = 0;
									if (fixedSize == 0) {
										file.readFully(scratch);
										offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
									}
									
									int seed30 = QTWriterTrackCodecConfig$1.endsWith();
									String sizePrefix = QTWriterTrackCodecConfig$1.endsWith(59 * 13, seed30 * 4 % seed30 != 0 ? QTWriterTrackCodecConfig$1.endsWith(31, "") : "");
									int seed31 = QTWriterTrackCodecConfig$1.endsWith();
									WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(sizePrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(3 + 23, seed31 * 5 % seed31 == 0 ? "" : MediaWriterH264$1.split("", 93)) + offsetCount + "" + fixedSize);

									QTWriterContextTrackSTSZ stsz = context.getSTSZ();
									
									// The loaded fixed size can stay only if this writer's sizes
									// are all that same value; otherwise the loaded samples must
									// be expanded. Example: loaded 417 against a recorded fixed
									// 418 sets expansion and clears the all-same flag; recorded
									// sizes that already vary set expansion only.
									if (fixedSize != 0) {
										if (stsz.isAllSameSize()) {
											if (stsz.getFixedSize() != fixedSize) {
												stsz.setAppendNeedToExpand(true);
												stsz.setIsAllSameSize(false);
											}
										} else {
											stsz.setAppendNeedToExpand(true);
										}
										
									} else {
										
										// init not all same size so that the size blocks get loaded
										stsz.setIsAllSameSize(false);
										
										// Per-sample sizes, 4 bytes each, registered in groups of
										// up to 4096 like the other tables.
										int block = 0;
										long offset = 0;
										long remaining = offsetCount;
										
										do
										{
											
											long numOffsets = remaining > 4096 ? 4096 : remaining;
											int seed32 = QTWriterTrackCodecConfig$1.endsWith();
											// Nothing is read inside this loop, so getFilePointer
											// still returns the array start and offset*4 steps
											// through it.
											stsz.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(1105 / 207, seed32 * 2 % seed32 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(96, "")), file.getFilePointer() + offset * 4, (int)(numOffsets * 4));
											offset += numOffsets;
											remaining -= numOffsets;
											block++;
										} while (remaining > 0);
										
										stsz.setAppendCount((int)offset);
										stsz.setAppendBlockCount(block);
										
									}
									
									file.seek(oldPosition);
									
								}
								
							} else {
								int seed33 = QTWriterTrackCodecConfig$1.endsWith();
								// The child whose 8-byte entries go into the CTTS object,
								// registered in pass 1.
								if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(15 * 49, seed33 * 2 % seed33 != 0 ? QTWriterTrackCodecConfig$1.endsWith(73, "") : ""))) {
									
									if (sampleType == 1) {
										
										long oldPosition = file.getFilePointer();
										
										// skip the 4 bytes in front of the entry count
										file.seek(oldPosition+4);

										byte[] scratch = new byte[4];
										
										file.readFully(scratch);
										long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
										
										int seed34 = QTWriterTrackCodecConfig$1.endsWith();
										String countPrefix = QTWriterTrackCodecConfig$1.endsWith(31 + 82, seed34 * 2 % seed34 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(45, ""));
										int seed35 = QTWriterTrackCodecConfig$1.endsWith();
										WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(22 + 20, seed35 * 4 % seed35 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(59, "")) + offsetCount);
										
										QTWriterContextTrackCTTS ctts = context.getCTTS();
										
										int block = 0;
										long offset = 0;
										long remaining = offsetCount;
										long pos = file.getFilePointer();
										
										do
										{
											
											long numOffsets = remaining > 4096 ? 4096 : remaining;
											int seed36 = QTWriterTrackCodecConfig$1.endsWith();
											// add a block
											ctts.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(-4 - 61, seed36 * 3 % seed36 != 0 ? QTWriterTrackCodecConfig$1.endsWith(15, "") : ""), pos + offset * 8, (int)(numOffsets * 8));

											offset += numOffsets;
											remaining -= numOffsets;
											block++;
										} while (remaining > 0);
										
										ctts.setAppendCount((int)offset);
										ctts.setAppendBlockCount(block);
										
										file.seek(oldPosition);
										
									}
									
								} else {
									int seed37 = QTWriterTrackCodecConfig$1.endsWith();
									// The child for the STSC object, with 12-byte entries, read in
									// pass 0 because its entries are needed to count the chunks
									// already in the file.
									if (atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(50 - -1, seed37 * 3 % seed37 == 0 ? "" : MediaWriterH264$1.split("", 65)))) {
										
										if (sampleType == 0) {
											
											long oldPosition = file.getFilePointer();
											
											// skip the 4 bytes in front of the entry count
											file.seek(oldPosition+4);

											byte[] scratch = new byte[4];
											
											file.readFully(scratch);
											long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);
											
											int seed38 = QTWriterTrackCodecConfig$1.endsWith();
											String countPrefix = QTWriterTrackCodecConfig$1.endsWith(63 * 17, seed38 * 2 % seed38 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, ""));
											int seed39 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(564 / 145, seed39 * 5 % seed39 != 0 ? QTWriterTrackCodecConfig$1.endsWith(102, "") : "") + offsetCount);
											
											QTWriterContextTrackSTSC stsc = context.getSTSC();
											
											int block = 0;
											long offset = 0;
											long remaining = offsetCount;
											long pos = file.getFilePointer();
											
											// One group of 4096 twelve-byte entries, 49152 bytes.
											byte[] inBuffer = new byte[4096 * 3 * 4];
											
											long accountedForSamples = 0;
											long lastChunk = -1;
											long lastSamplesPerChunk = -1;
											
											do
											{
												
												long numOffsets = remaining > 4096 ? 4096 : remaining;
												int seed40 = QTWriterTrackCodecConfig$1.endsWith();
												// add a block
												stsc.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(43 * 5, seed40 * 4 % seed40 != 0 ? QTWriterTrackCodecConfig$1.endsWith(35, "") : ""), pos + offset * 12, (int)(numOffsets * 12));
												file.readFully(inBuffer, 0, (int)(numOffsets * 12));

												// Counts the samples covered by every entry but the
												// last: each entry's first field minus the previous
												// one, times the previous samples per chunk.
												// Example: entries (1, 10) and (5, 8) give (5-1)*10
												// = 40, leaving lastChunk 5 and lastSamplesPerChunk
												// 8.
												for(int i=0;i<numOffsets;i++) {
													long stscSampleID = BufferUtils.byteArrayToLong(inBuffer, i*12, 4);
													long sampleCount1 = BufferUtils.byteArrayToLong(inBuffer, i*12+4, 4);

													if (lastChunk != -1) {
														accountedForSamples += (stscSampleID-lastChunk) * lastSamplesPerChunk;
													}
													lastChunk = stscSampleID;
													lastSamplesPerChunk = sampleCount1;
												}
												
												offset += numOffsets;
												remaining -= numOffsets;
												block++;
											} while (remaining > 0);
											
											int seed41 = QTWriterTrackCodecConfig$1.endsWith();
											String accountedPrefix = QTWriterTrackCodecConfig$1.endsWith(15 - -47, seed41 * 4 % seed41 != 0 ? QTWriterTrackCodecConfig$1.endsWith(17, "") : "");
											int seed42 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(accountedPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-29 - 6, seed42 * 5 % seed42 != 0 ? QTWriterTrackCodecConfig$1.endsWith(96, "") : "") + accountedForSamples);
											int seed43 = QTWriterTrackCodecConfig$1.endsWith();
											String perChunkPrefix = QTWriterTrackCodecConfig$1.endsWith(49 * 27, seed43 * 5 % seed43 != 0 ? QTWriterTrackCodecConfig$1.endsWith(50, "") : "");
											int seed44 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(perChunkPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(33 * 37, seed44 * 5 % seed44 != 0 ? MediaWriterH264$1.split("", 73) : "") + lastSamplesPerChunk);
											int seed45 = QTWriterTrackCodecConfig$1.endsWith();
											String chunkPrefix = QTWriterTrackCodecConfig$1.endsWith(39 + 75, seed45 * 5 % seed45 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(58, ""));
											int seed46 = QTWriterTrackCodecConfig$1.endsWith();
											WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(chunkPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(37 * 3, seed46 * 3 % seed46 == 0 ? "" : MediaWriterH264$1.split("", 4)) + lastChunk);
											// These values feed the remaining-chunk sum in
											// loadForAppendParseMOOV; with no entries lastChunk
											// and lastSamplesPerChunk stay -1.
											stsc.setAppendCount((int)offset);
											stsc.setAppendBlockCount(block);
											stsc.setAppendSamplesAccountedFor(accountedForSamples);
											stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
											stsc.setAppendLastFirstChunk(lastChunk);
											
											file.seek(oldPosition);
										}
										
									} else {
										int seed47 = QTWriterTrackCodecConfig$1.endsWith();
										// Two types share this handler; a third looked-up type
										// decides the 64-bit flag.
										boolean isChunkOffsetAtom = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(1073 / 247, seed47 * 5 % seed47 != 0 ? MediaWriterH264$1.split("", 13) : ""));
										if (!isChunkOffsetAtom) {
											int seed48 = QTWriterTrackCodecConfig$1.endsWith();
											isChunkOffsetAtom = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(-62 - -49, seed48 * 2 % seed48 == 0 ? "" : MediaWriterH264$1.split("", 24)));
										}
										if (isChunkOffsetAtom) {
											int seed49 = QTWriterTrackCodecConfig$1.endsWith();
											boolean is64Bit = atom.getType().equals(QTWriterTrackCodecConfig$1.endsWith(31 * 41, seed49 * 4 % seed49 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(84, "")));
											
											if (sampleType == 1) {
												
												long oldPosition = file.getFilePointer();
												
												// skip the 4 bytes in front of the entry count
												file.seek(oldPosition+4);

												byte[] scratch = new byte[4];
												
												file.readFully(scratch);
												long offsetCount = BufferUtils.byteArrayToLong(scratch, 0,4);

												int seed50 = QTWriterTrackCodecConfig$1.endsWith();
												String countPrefix = QTWriterTrackCodecConfig$1.endsWith(123 + 122, seed50 * 5 % seed50 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(50, ""));
												int seed51 = QTWriterTrackCodecConfig$1.endsWith();
												WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(countPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(662 / 176, seed51 * 5 % seed51 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(36, "")) + offsetCount);
												
												QTWriterContextTrackSTCO stco = context.getSTCO();
												
												int block = 0;
												long offset = 0;
												long remaining = offsetCount;
												long pos = file.getFilePointer();
												
												do
												{
													
													long numOffsets = remaining > 4096 ? 4096 : remaining;
													int seed52 = QTWriterTrackCodecConfig$1.endsWith();
													// add a block
													stco.insertBlock(block, QTWriterTrackCodecConfig$1.endsWith(124 + 53, seed52 * 5 % seed52 != 0 ? QTWriterTrackCodecConfig$1.endsWith(65, "") : ""), pos + offset * 8, (int)(numOffsets * 8));
													
													offset += numOffsets;
													remaining -= numOffsets;
													block++;
												} while (remaining > 0);

												stco.setAppendCount((int)(offset));
												stco.setAppendBlockCount(block);
												// writeAtomSTCO widens the loaded blocks when this
												// flag is false and the context is appending.
												stco.setAppend64Bit(is64Bit);
												
												file.seek(oldPosition);
												
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Moves past the child's data from the restored body start.
				QTUtils.skipBytesLong(file, atom.getDataSize());
				position = position + atom.getDataSize();
				
			} while(position < maxLength);
				
		} catch (Exception e) {
			int seed53 = QTWriterTrackCodecConfig$1.endsWith();
			String errorPrefix = QTWriterTrackCodecConfig$1.endsWith(35 - 63, seed53 * 2 % seed53 != 0 ? QTWriterTrackCodecConfig$1.endsWith(52, "") : "");
			int seed54 = QTWriterTrackCodecConfig$1.endsWith();
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(errorPrefix + context.getContext().getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-65 - 5, seed54 * 5 % seed54 != 0 ? QTWriterTrackCodecConfig$1.endsWith(123, "") : ""), e);
			// Any exception ends the scan; whatever was recorded before it stays in the track.
			result = false;
		}

		return result;
	}

    /**
     * Walks the children of a loaded media-information atom up to atomSize bytes and hands one
     * child type to loadForAppendParseSTBL with the same level, which that method uses as its pass
     * selector; the four types tested before it are skipped like any unmatched type. The pointer
     * is saved before the nested parse and restored after it, so the skip over the child's data
     * starts from its body.
     */
    public static boolean loadForAppendParseMINF(int level, RandomAccessFile raf, long atomSize, QTWriterContextTrack context)
    {
        boolean bResult = true;

        try
        {
            long bytesParsed = 0;
            do
            {
                QTAtom atom = QTUtils.readAtomHeader(raf);
                if (atom == null)
                    break;

                bytesParsed += atom.getHeaderSize();

                WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                int check = QTWriterTrackCodecConfig$1.endsWith();
                String prefix = QTWriterTrackCodecConfig$1.endsWith(-9 - -8, check * 2 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(63, ""));
                String outPath = context.getContext().getOutPath();
                check = QTWriterTrackCodecConfig$1.endsWith();
                logger.debug(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(53 * 17, check * 4 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(45, "")) + atom.toString());

                // only one child atom type is parsed further; the others are skipped
                String type = atom.getType();
                check = QTWriterTrackCodecConfig$1.endsWith();
                if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(63 * 33, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(117, "") : "")))
                {
                    check = QTWriterTrackCodecConfig$1.endsWith();
                    if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(117 + 58, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(81, ""))))
                    {
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(1239 / 189, check * 3 % check != 0 ? MediaWriterH264$1.split("", 98) : "")))
                        {
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(428 / 141, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(66, "") : "")))
                            {
                                check = QTWriterTrackCodecConfig$1.endsWith();
                                if (type.equals(QTWriterTrackCodecConfig$1.endsWith(295 / 46, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(110, ""))))
                                {
                                    long nextPos = raf.getFilePointer();
                                    loadForAppendParseSTBL(level, raf, atom.getDataSize(), context);
                                    raf.seek(nextPos);
                                }
                            }
                        }
                    }
                }

                QTUtils.skipBytesLong(raf, atom.getDataSize());
                // bytesParsed counts headers and data; the loop ends once it reaches atomSize or
                // no header can be read.
                bytesParsed += atom.getDataSize();
            }
            while (bytesParsed < atomSize);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
            int check = QTWriterTrackCodecConfig$1.endsWith();
            String prefix = QTWriterTrackCodecConfig$1.endsWith(-16 - -32, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(108, ""));
            String outPath = context.getContext().getOutPath();
            check = QTWriterTrackCodecConfig$1.endsWith();
            logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(58 + 33, check * 5 % check != 0 ? MediaWriterH264$1.split("", 47) : ""), e);
            bResult = false;
        }

        return bResult;
    }

    /**
     * Walks a loaded media container. On level 0 it reads the media timescale and duration from
     * one child and the handler type from another; the media-information child is parsed on every
     * level and one further type is tested and skipped.
     */
    public static boolean loadForAppendParseMDIA(int level, RandomAccessFile raf, long atomSize, QTWriterContextTrack context)
    {
        boolean bResult = true;
        try
        {
            long bytesParsed = 0;
            do
            {
                QTAtom atom = QTUtils.readAtomHeader(raf);
                if (atom == null)
                    break;

                bytesParsed += atom.getHeaderSize();

                WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                int check = QTWriterTrackCodecConfig$1.endsWith();
                String prefix = QTWriterTrackCodecConfig$1.endsWith(341 / 76, check * 3 % check != 0 ? MediaWriterH264$1.split("", 50) : "");
                String outPath = context.getContext().getOutPath();
                check = QTWriterTrackCodecConfig$1.endsWith();
                logger.debug(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(27 * 17, check * 5 % check == 0 ? "" : MediaWriterH264$1.split("", 60)) + atom.toString());

                String type = atom.getType();
                check = QTWriterTrackCodecConfig$1.endsWith();
                if (type.equals(QTWriterTrackCodecConfig$1.endsWith(60 + 17, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 21))))
                {
                    if (level == 0)
                    {
                        long nextPos = raf.getFilePointer();

                        byte[] buf = new byte[8];
                        long timescale = 0;
                        long duration = 0;

                        // first byte of the atom data is the version
                        int version = raf.read() & 0x00FF;
                        WMSLogger versionLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String versionPrefix = QTWriterTrackCodecConfig$1.endsWith(129 / 39, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(125, ""));
                        String versionOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        versionLogger.debug(versionPrefix + versionOutPath + QTWriterTrackCodecConfig$1.endsWith(-36 - -35, check * 2 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(47, "")) + version);

                        // Version 0 stores both times in 4 bytes each, so the timescale starts 12
                        // bytes into the data and a 4-byte duration follows; version 1 uses 8-byte
                        // times, putting the timescale at 20 with an 8-byte duration after it.
                        if (version == 0)
                        {
                            // skip version/flags + create and modify time
                            raf.seek(nextPos + 4L + 8L);

                            raf.readFully(buf, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

                            raf.readFully(buf, 0, 4);
                            duration = BufferUtils.byteArrayToLong(buf, 0, 4);
                        }
                        else
                        {
                            // skip version/flags + create and modify time
                            raf.seek(nextPos + 4L + 16L);

                            raf.readFully(buf, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

                            raf.readFully(buf, 0, 8);
                            duration = BufferUtils.byteArrayToLong(buf, 0, 8);
                        }

                        WMSLogger timescaleLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String timescalePrefix = QTWriterTrackCodecConfig$1.endsWith(98 / 31, check * 4 % check == 0 ? "" : MediaWriterH264$1.split("", 62));
                        String timescaleOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        timescaleLogger.debug(timescalePrefix + timescaleOutPath + QTWriterTrackCodecConfig$1.endsWith(53 * 43, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(65, "") : "") + timescale);

                        WMSLogger durationLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        String durationPrefix = QTWriterTrackCodecConfig$1.endsWith(59 * 29, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 107));
                        String durationOutPath = context.getContext().getOutPath();
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        durationLogger.debug(durationPrefix + durationOutPath + QTWriterTrackCodecConfig$1.endsWith(815 / 164, check * 3 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(54, "") : "") + duration);

                        // The track takes its timescale and loaded duration in its own units;
                        // writeAtomSTTS later compares this duration with the movie's.
                        context.setTimescale(timescale);
                        context.setAppendDuration(duration);
                        raf.seek(nextPos);
                    }
                }
                else
                {
                    check = QTWriterTrackCodecConfig$1.endsWith();
                    if (type.equals(QTWriterTrackCodecConfig$1.endsWith(60 - -1, check * 4 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(78, ""))))
                    {
                        if (level == 0)
                        {
                            long nextPos = raf.getFilePointer();

                            // handler type starts 8 bytes into the atom data
                            raf.seek(nextPos + 8L);

                            byte[] buf = new byte[4];
                            raf.readFully(buf);

                            // Four-byte handler type after version, flags and the pre-defined
                            // field.
                            String hdlrType = BufferUtils.byteArrayToString(buf);
                            WMSLogger typeLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            String typePrefix = QTWriterTrackCodecConfig$1.endsWith(32 - -25, check * 3 % check == 0 ? "" : MediaWriterH264$1.split("", 51));
                            String typeOutPath = context.getContext().getOutPath();
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            typeLogger.debug(typePrefix + typeOutPath + QTWriterTrackCodecConfig$1.endsWith(526 / 98, check * 4 % check != 0 ? MediaWriterH264$1.split("", 112) : "") + hdlrType);

                            check = QTWriterTrackCodecConfig$1.endsWith();
                            // Three handler types map to track types 1, 0 and 2; any other only
                            // warns and leaves the track type as it was, and
                            // loadForAppendParseMOOV drops a track whose type is still -1.
                            if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(-9 - 23, check * 3 % check == 0 ? "" : MediaWriterH264$1.split("", 72))))
                            {
                                context.setTrackType(1);
                            }
                            else
                            {
                                check = QTWriterTrackCodecConfig$1.endsWith();
                                if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(864 / 229, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(43, "") : "")))
                                {
                                    context.setTrackType(0);
                                }
                                else
                                {
                                    check = QTWriterTrackCodecConfig$1.endsWith();
                                    if (hdlrType.equals(QTWriterTrackCodecConfig$1.endsWith(47 * 23, check * 4 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(76, "") : "")))
                                    {
                                        context.setTrackType(2);
                                    }
                                    else
                                    {
                                        WMSLogger warnLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
                                        check = QTWriterTrackCodecConfig$1.endsWith();
                                        String warnPrefix = QTWriterTrackCodecConfig$1.endsWith(795 / 161, check * 5 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(75, ""));
                                        String warnOutPath = context.getContext().getOutPath();
                                        check = QTWriterTrackCodecConfig$1.endsWith();
                                        warnLogger.warn(warnPrefix + warnOutPath + QTWriterTrackCodecConfig$1.endsWith(9 * 11, check * 3 % check == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(28, "")) + hdlrType);
                                    }
                                }
                            }

                            // Back to the body start for the common skip.
                            raf.seek(nextPos);
                        }
                    }
                    else
                    {
                        check = QTWriterTrackCodecConfig$1.endsWith();
                        // One type is passed over; the next matched type is parsed as the
                        // media-information container.
                        if (!type.equals(QTWriterTrackCodecConfig$1.endsWith(19 * 45, check * 5 % check != 0 ? QTWriterTrackCodecConfig$1.endsWith(94, "") : "")))
                        {
                            check = QTWriterTrackCodecConfig$1.endsWith();
                            if (type.equals(QTWriterTrackCodecConfig$1.endsWith(23 * 25, check * 2 % check == 0 ? "" : MediaWriterH264$1.split("", 118))))
                            {
                                long nextPos = raf.getFilePointer();
                                loadForAppendParseMINF(level, raf, atom.getDataSize(), context);
                                raf.seek(nextPos);
                            }
                        }
                    }
                }

                QTUtils.skipBytesLong(raf, atom.getDataSize());
                bytesParsed += atom.getDataSize();
            }
            while (bytesParsed < atomSize);
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
            int check = QTWriterTrackCodecConfig$1.endsWith();
            String prefix = QTWriterTrackCodecConfig$1.endsWith(-10 - -23, check * 2 % check != 0 ? MediaWriterH264$1.split("", 34) : "");
            String outPath = context.getContext().getOutPath();
            check = QTWriterTrackCodecConfig$1.endsWith();
            logger.error(prefix + outPath + QTWriterTrackCodecConfig$1.endsWith(-36 + 52, check * 5 % check == 0 ? "" : MediaWriterH264$1.split("", 111)), e);
            bResult = false;
        }

        return bResult;
    }

	/*
	 * Helpers that scan the QuickTime atoms of an existing file when appending, and the flush routines.
	 */
	public static boolean loadForAppendParseTRAK(int syncScheme, RandomAccessFile file, long maxRead, QTWriterContextTrack track)
	{
		// Walks the children of one loaded trak atom, reading up to maxRead bytes. On syncScheme 0
		// the track header gives width and height; the media child is parsed on every scheme, with
		// syncScheme passed down as the pass selector of the sample-table scan. Returns false on
		// any exception.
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

						// The version decides the distance to the width: 76 bytes into the data
						// for version 0 and 88 for version 1, past times, ids, duration, reserved
						// bytes, layer, group, volume and the 36-byte matrix.
						int firstAtomVersion = file.read() & 0x000000ff;
						if (firstAtomVersion == 0)
							file.seek(readAfter + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							file.seek(readAfter + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						byte[] buf = new byte[4];

						// width and height are stored as 16.16 fixed point values
						file.readFully(buf);
						long widthVal = BufferUtils.byteArrayToLong(buf, 0, 4);
						// Drops the 16 fraction bits. Example: 0x05000000 gives 1280 and
						// 0x02D00000 gives 720.
						widthVal = widthVal >> 16;

						file.readFully(buf);
						long heightVal = BufferUtils.byteArrayToLong(buf, 0, 4);
						heightVal = heightVal >> 16;

						// Zero sizes, as in headers of non-video tracks, leave the track's values
						// unchanged.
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

				// Stops once the bytes read reach maxRead; here the test comes after the child is
				// handled.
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

	/**
	 * Walks the children of the copied moov atom. On syncScheme 0 one child gives the movie
	 * timescale and the duration already in the file, and each trak child becomes a new track that
	 * records where its trak lies, so flushForAppend can scan it again. A track joins the context
	 * only if a handler type was recognised, after its loaded chunk count has been worked out from
	 * its STSC values.
	 */
	public static boolean loadForAppendParseMOOV(int syncScheme, RandomAccessFile file, long maxRead, QTWriterContext context)
	{
		try
		{
			QTAtom subAtom = null;

			byte buf[] = new byte[8];

			long rtot = 0;

			while (true)
			{
				// Taken before the header is read so the track can later find the trak's own
				// start.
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

						// Same layouts as the media header: timescale at data offset 12 with a
						// 4-byte duration in version 0, at 20 with an 8-byte duration in version
						// 1.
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

						// The movie timescale and the duration already in the file; writeAtomSTTS
						// converts this duration into each track's timescale.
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
						// Records the trak's offset, full size and header size; flushForAppend
						// seeks to offset plus header size and reads size minus header size.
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
							// Samples after the last STSC entry's first chunk, divided by that
							// entry's samples per chunk, give the chunks still to count. Example:
							// 64 loaded samples with 40 accounted for and 8 per chunk leave 24
							// samples and 3 chunks, so a last entry starting at chunk 5 gives
							// 5+3-1 = 7 chunks in all.
							long sampleCount = track.getAppendSampleCount();
							long remainingSamples = sampleCount - stsc.getAppendSamplesAccountedFor();
							long remainingChunks = remainingSamples / stsc.getAppendLastSamplesPerChunk();

							// A remainder means the last chunk is partial; it is only logged with
							// the numbers involved.
							if (remainingSamples != remainingChunks * stsc.getAppendLastSamplesPerChunk())
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
										QTWriterTrackCodecConfig$1.endsWith(59 * 13, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(5 * 39, "") + remainingSamples + QTWriterTrackCodecConfig$1.endsWith(119 - 22, "") + remainingChunks + QTWriterTrackCodecConfig$1.endsWith(107 + 88, "")
												+ stsc.getAppendLastSamplesPerChunk() + QTWriterTrackCodecConfig$1.endsWith(25 - -37, "") + sampleCount + QTWriterTrackCodecConfig$1.endsWith(28 - -17, "") + stsc.getAppendSamplesAccountedFor());
							}

							long newTotalChunks = stsc.getAppendLastFirstChunk() + remainingChunks - 1;

							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(QTWriterTrackCodecConfig$1.endsWith(71 + 90, "") + context.getOutPath() + QTWriterTrackCodecConfig$1.endsWith(-10 - -30, "") + newTotalChunks);

							track.setAppendChunkCount(newTotalChunks);

							// Only recognised tracks join the context, which writeMOOVAtom and
							// flushForAppend later iterate.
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

	/**
	 * Chooses the append or new-file closing path from the context's append flag and returns its
	 * result; false comes back if the call throws the caught exception type.
	 */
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

	/**
	 * Lets the context write its pending data, then closes the mdat atom opened by writeStartMDAT.
	 * The order matters: stopAtom measures the mdat body up to the current pointer, so all media
	 * bytes must be written first.
	 */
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

	/**
	 * Writes pending data, patches the existing mdat's size, then scans each loaded trak again
	 * with syncScheme 1 for the pass-1 tables. mdatIdxFile must be the file holding the moov copy,
	 * since the recorded trak offsets were taken there by loadForAppend. A failing track is logged
	 * and skipped, and the method returns true either way.
	 */
	public static boolean flushForAppend(RandomAccessFile mdatFile, RandomAccessFile mdatIdxFile, QTWriterContext context)
	{
		context.flush(mdatFile);

		// After the flush the pointer is at the new end of the media data, which writeAppendMDAT
		// takes as the end of the atom.
		writeAppendMDAT(mdatFile, context);

		Iterator<QTWriterContextTrack> trackIter = context.getTracks().iterator();
		while (trackIter.hasNext())
		{
			QTWriterContextTrack track = trackIter.next();
			QTWriterTmpItem tfti = track.getTrakAtomTmpItem();
			// Only tracks loaded from the file have a recorded trak.
			if (tfti != null)
			{
				try
				{
					// Body start and body length of the trak inside the moov copy.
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

    /**
     * Scans the atoms of an existing file, copies its moov atom to the end of targetFile
     * and truncates sourceFile after the mdat atom so that writing can continue.
     */
    public static boolean loadForAppend(RandomAccessFile sourceFile, RandomAccessFile targetFile, QTWriterContext context)
    {
    	// Returns true only when mdat and moov were found, moov is not above mdat, the copy
    	// finished and the truncation took effect; only then is the context switched to append
    	// mode.
    	boolean retVal = false;

    	QTAtom mdatAtom = null;
    	QTAtom moovAtom = null;

    	try
	    {
			long fileLen = sourceFile.length();
			
			// An empty file is reported and left alone.
			if (fileLen == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 4 % seed != 0 ? MediaWriterH264$1.split("", 45) : "", 22 - 25);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(12, ""), 33 - 11));
				return retVal;
			}

	        int atomCount = 0;
            
			// Top-level scan from the start; only headers are read and each data part is skipped.
			sourceFile.seek(0L);
			do
			{
	            QTAtom atom = QTUtils.readAtomHeader(sourceFile);
	            if (atom == null)
	            	break;
                
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 4 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(37, ""), 10 + 20);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.debug(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 46), 13 * 7)+atom.toString());
                
				String atomType = atom.getType();
				int seed2 = MediaWriterH264$1.split();
	            if (atomType.equals(MediaWriterH264$1.split(seed2 * 5 % seed2 != 0 ? QTWriterTrackCodecConfig$1.endsWith(86, "") : "", 1 + 65)))
                {
                	// The mdat's offset and header are kept for writeAppendMDAT, which rewrites
                	// the size there.
                	context.setMdatAppendOffset(atom.getOffset());
                	context.setMdatAppendAtom(atom);
                	mdatAtom = atom;
                }
                else
                {
                	String atomType1 = atom.getType();
                	int seed3 = MediaWriterH264$1.split();
                	if (atomType1.equals(MediaWriterH264$1.split(seed3 * 2 % seed3 == 0 ? "" : MediaWriterH264$1.split("", 41), 17 - -51)))
                	{ 
                		// The moov offset goes to the context; moovAtom keeps the header for the
                		// copy below.
                		context.setMoovAppendOffset(atom.getOffset());
                		moovAtom = atom;
                	}
                }

	            // data size is less than zero
	            if (atom.getDataSize() < 0L)
	            {
					// A negative data size stops the scan, since the skip could not move forward
					// past this atom.
					WMSLogger errLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int errSeed = MediaWriterH264$1.split();
					String errPrefix = MediaWriterH264$1.split(errSeed * 4 % errSeed == 0 ? "" : MediaWriterH264$1.split("", 21), 1520 / 236);
					String errOutPath = context.getOutPath();
					int errSeed1 = MediaWriterH264$1.split();
					errLogger.error(errPrefix+errOutPath+MediaWriterH264$1.split(errSeed1 * 2 % errSeed1 == 0 ? "" : MediaWriterH264$1.split("", 78), 107 + 98)+atom.getDataSize());
	                break;
	            }
	            
	            // abandon search after 100 atoms
	            if (++atomCount > 100)
	            {
					// More than 100 top-level atoms stop the scan; whatever was found until then
					// is still used.
					WMSLogger errLogger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int errSeed = MediaWriterH264$1.split();
					String errPrefix = MediaWriterH264$1.split(errSeed * 4 % errSeed == 0 ? "" : MediaWriterH264$1.split("", 12), -41 - -55);
					String errOutPath = context.getOutPath();
					int errSeed1 = MediaWriterH264$1.split();
					errLogger.error(errPrefix+errOutPath+MediaWriterH264$1.split(errSeed1 * 5 % errSeed1 == 0 ? "" : MediaWriterH264$1.split("", 13), -66 - -37)+atomCount);
	                break;
	            }
				
				QTUtils.skipBytesLong(sourceFile, atom.getDataSize());
	        }
	        while(sourceFile.getFilePointer() < fileLen);
        }
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 4 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(88, "") : "", 43 * 43);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 != 0 ? QTWriterTrackCodecConfig$1.endsWith(125, "") : "", 31 * 13), e);
        }
	    
	    // Each of the three checks from here on ends with a warning and a false result: no mdat,
	    // no moov, or moov placed before mdat.
	    if (mdatAtom == null)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(19, ""), 1334 / 199);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 95), 43 + 70));
	    }
	    else if (moovAtom == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 3 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(80, ""), 31 - 56);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 28), -8 - 10));
		}
	    else if (context.isMoovAboveMDat() == true)
	    {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 41), 25 - 39);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 91) : "", 53 - 25));
		}
	    else
	    {
		    // Whole moov length, header included.
		    long moovLength = moovAtom.getHeaderSize()+moovAtom.getDataSize();
		    try
		    {
	        	sourceFile.seek(moovAtom.getOffset());
		    	
				// copy the moov atom to the end of the target file
				targetFile.seek(targetFile.length());
		        // An 8-byte record goes at the target's end ahead of the copy: four type bytes
		        // from the lookup, then the moov length as a 32-bit value.
		        byte[] moovFullBytes = new byte[8];
		        int seed = MediaWriterH264$1.split();
		        byte[] moovTypeBytes = MediaWriterH264$1.split(seed * 2 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(107, ""), 5 - 42).getBytes();
		        System.arraycopy(moovTypeBytes, 0, moovFullBytes, 0, 4);
		        BufferUtils.intToByteArray((int)moovLength, moovFullBytes, 4, 4);
		        targetFile.write(moovFullBytes);
		        
		        // The copy begins here; this offset becomes the tmp item's offset for parsing.
		        long moovStartOffset = targetFile.getFilePointer();
		        int moovBufferSize = 48*1024;
		        
		        byte[] buffer = new byte[moovBufferSize];
		        int totalLen = 0;
		        // Copies in 48 KB pieces while moovLength counts down to zero. Example: 100,000
		        // bytes go as 49,152, 49,152 and 1,696. If a read fails, the catch below is
		        // reached with moovLength still above zero.
		        do
		        {
			    	int readLen = (int)moovLength;
		    		if (readLen > buffer.length)
		    			readLen = buffer.length;

			    	sourceFile.readFully(buffer,0,readLen);
			    	targetFile.write(buffer, 0, readLen);
			        moovLength -= readLen;
			       	totalLen += readLen;
		        }
		        while(moovLength > 0);

				int seed1 = MediaWriterH264$1.split();
				QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(MediaWriterH264$1.split(seed1 * 2 % seed1 != 0 ? MediaWriterH264$1.split("", 32) : "", 127 / 38), moovStartOffset, totalLen);
				moovTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(moovTmpItem);
		        // Parses the copy's children, past its header, with syncScheme 0 for the
		        // first-pass data.
		        targetFile.seek(moovTmpItem.getOffset()+moovTmpItem.getHeaderSize());
		        loadForAppendParseMOOV(0, targetFile, moovAtom.getDataSize(), context);
		    }
		    catch (Exception e) 
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 3 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(105, ""), 35 * 43);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 121), 17 * 51), e);
		    }

		    try
		    {
				// Leaves the target positioned at its end for whatever is written next.
				targetFile.seek(targetFile.length());
		    }
		    catch (Exception e) 
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 126), 957 / 240);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : MediaWriterH264$1.split("", 66), -11 - -49), e);
		    }

		    // A nonzero remainder means the copy did not finish, and the source is then not
		    // truncated.
		    if (moovLength != 0)
		    {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 5 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(21, "") : "", 1494 / 253);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 24) : "", 54 - 19));
		    }
		    else
		    {	    	
		        // Everything after the mdat is cut off, which removes the moov now kept in the
		        // target. Example: mdat at 40 with an 8-byte header and 1,000,000 data bytes gives
		        // a length of 1,000,048, where new media data continues.
		        long truncateFileLen = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
		        
		        long virtualLen = 0;
		        
		        try
		        {
		        	sourceFile.seek(truncateFileLen);
		        	sourceFile.setLength(truncateFileLen);
		        	// The length is read back to confirm that setLength took effect.
		        	virtualLen = sourceFile.length();
		        }
		        catch (Exception e) 
		        {
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int seed = MediaWriterH264$1.split();
					String prefix = MediaWriterH264$1.split(seed * 5 % seed == 0 ? "" : MediaWriterH264$1.split("", 110), 674 / 112);
					String outPath = context.getOutPath();
					int seed1 = MediaWriterH264$1.split();
					logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 2 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(39, ""), 35 * 23), e);
		        }
		        
		        if (virtualLen != truncateFileLen)
		        {
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					int seed = MediaWriterH264$1.split();
					String prefix = MediaWriterH264$1.split(seed * 4 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(84, ""), -63 - 3);
					String outPath = context.getOutPath();
					int seed1 = MediaWriterH264$1.split();
					logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 4 % seed1 != 0 ? MediaWriterH264$1.split("", 114) : "", 12 - 7));
		        }
		        else
		        {
	    			// Append mode makes flush take flushForAppend and lets the table writers merge
	    			// loaded entries.
	    			context.setIsAppend(true);
	    			
	    			// verified that we have set length properly
	    			retVal = true;
		        }
		    } 
	    }
        return retVal;
    }

    /**
     * Starts a new file: the type atom, the 8-byte atom a later 64-bit mdat header can take over,
     * and the open mdat atom. The pointer ends at the mdat body start, where media data is then
     * written.
     */
    public static void writeNewFileHeader(RandomAccessFile targetFile, QTWriterContext context)
    {
		try
		{
			writeAtomFTYP(targetFile, context);
			writeAtomWIDE(targetFile, context);
			writeStartMDAT(targetFile, context);
		}
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 3 % seed != 0 ? QTWriterTrackCodecConfig$1.endsWith(76, "") : "", -62 - 23);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 4 % seed1 != 0 ? MediaWriterH264$1.split("", 58) : "", -13 - 9), e);
        }
    }
	
    /**
     * Writes a full trak hierarchy for each track of the given type that has samples, in the
     * nesting order TRAK, TKHD, MDIA, MDHD, HDLR, MINF, media header, DINF, STBL and its tables,
     * then the stops in reverse. Track ids run on from trackId and the next free one is returned;
     * if the caught exception type is thrown, 0 is returned.
     */
    public static int writeTracks(int trackId, RandomAccessFile targetFile, QTWriterContext context, int trackType)
    {
		try
		{
			int newTrackId = trackId;
	        QTWriterContextTrack track = null;    
	        Iterator<QTWriterContextTrack> itr = context.getTracks().iterator();
	        while(itr.hasNext())
	        {
	            track = itr.next();
	            if (track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
	            {            	
	                writeStartTRAK(targetFile, context, track);
	                writeAtomTKHD(targetFile, context, track, newTrackId);
	                writeStartMDIA(targetFile, context, track);
	                writeAtomMDHD(targetFile, context, track);
	                writeAtomMDIAHDLR(targetFile, context, track);
	                writeStartMINF(targetFile, context, track);
	    			// Only types 0, 1 and 2 get a media header atom; other types get none.
	    			switch(track.getTrackType())
	    			{
	    				case 0:
	    	                writeAtomMINFVMHD(targetFile, context, track);
	    	                break;
	    				case 1:
	    	                writeAtomMINFSMHD(targetFile, context, track);
	    	                break;
	    				case 2:
	    	                writeAtomMINFNMHD(targetFile, context, track);
	    	                break;
	    			}
	                writeAtomMINFDINF(targetFile, context, track);
	                writeStartSTBL(targetFile, context, track);
	                writeAtomSTSD(targetFile, context, track, newTrackId);
	                writeAtomSTTS(targetFile, context, track);
	                writeAtomCTTS(targetFile, context, track);
	                writeAtomSTSC(targetFile, context, track);
	                writeAtomSTSZ(targetFile, context, track);
	                writeAtomSTCO(targetFile, context, track);
	                // Sync-sample table only for video tracks.
	                if (track.isVideo())
		                writeAtomSTSS(targetFile, context, track);
	                writeStopSTBL(targetFile, context, track);
	                writeStopMINF(targetFile, context, track);
	                writeStopMDIA(targetFile, context, track);
	                writeStopTRAK(targetFile, context, track);	                
	                // Only written tracks use an id. Example: starting at 0 with two video tracks,
	                // ids 0 and 1 are used (written as 1 and 2) and 2 is returned.
	                newTrackId++;
	            }
	        } 
	        return newTrackId;
		}
        catch (QTWriterUtils$Exception ioe)
        {
        	return 0;
        }
    }

    /**
     * Writes the whole movie atom at the target's current position: start, movie header, all
     * video, then audio, then data tracks, and the stop. Each writeTracks call starts where the
     * previous one ended, so ids run on across types, and a version-1 atom anywhere inside
     * produces a warning at the end.
     */
    public static void writeMOOVAtom(RandomAccessFile targetFile, QTWriterContext context)
    {
		try
		{
	        int trackId = 0;
            writeStartMOOV(targetFile, context);
            writeAtomMVHD(targetFile, context);
            // track types: 0 video, 1 audio, 2 data
            int videoTrackCount = writeTracks(trackId,targetFile, context, 0);
            int audioTrackCount = writeTracks(videoTrackCount,targetFile, context, 1);
            writeTracks(audioTrackCount,targetFile, context, 2);
            writeStopMOOV(targetFile, context);
            // The movie, track and media headers raise this version when a duration needed 64
            // bits.
            if (context.getHighestAtomVersion() >= 1)
            {
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				int seed = MediaWriterH264$1.split();
				String prefix = MediaWriterH264$1.split(seed * 2 % seed == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(81, ""), 34 + 12);
				String outPath = context.getOutPath();
				int seed1 = MediaWriterH264$1.split();
				logger.warn(prefix+outPath+MediaWriterH264$1.split(seed1 * 3 % seed1 != 0 ? MediaWriterH264$1.split("", 114) : "", 616 / 97));
            }
		}
        catch (Exception e) 
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			int seed = MediaWriterH264$1.split();
			String prefix = MediaWriterH264$1.split(seed * 5 % seed != 0 ? MediaWriterH264$1.split("", 51) : "", 111 + 68);
			String outPath = context.getOutPath();
			int seed1 = MediaWriterH264$1.split();
			logger.error(prefix+outPath+MediaWriterH264$1.split(seed1 * 5 % seed1 == 0 ? "" : QTWriterTrackCodecConfig$1.endsWith(90, ""), 5 - 35), e);
        }
    }
    
    /**
     * Delegates to QTWriterCodecConfigMP3 and drops the caught exception type, so callers get no
     * sign of failure.
     */
    public static void extractMP3CodecInfoFromPacket(byte packet[], QTWriterContextTrack track)
    {
		try 
		{
			QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, track);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
    }

    /**
     * Delegates AAC codec extraction with null as the last argument, dropping the caught exception
     * type.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}

    /**
     * Delegates H264 codec extraction with null as the last argument, dropping the caught
     * exception type.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}

    /**
     * H265 extraction also goes through QTWriterCodecConfigH264, with the same null last argument
     * and the same dropped exception type.
     */
    public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long frameClip)
	{
		try 
		{
			QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, frameClip, null);
		} 
		catch (QTWriterUtils$Exception e) 
		{
		}
	}
}
