/*
 * Builds and patches MP4/QuickTime-style atom trees in a RandomAccessFile. Every atom is opened by
 * startAtom, which leaves an 8-byte zero placeholder, and closed by stopAtom, which seeks back to
 * fill in the size and type, so nested writers must close atoms in the reverse order they opened
 * them. Containers that span several calls (MDAT, MOOV, TRAK, MDIA, MINF, STBL) keep their start
 * on the context's push/pop stack, while leaf atoms keep it in a local. For appending,
 * loadForAppend copies the old MOOV into a temp file and parses it in the PARSETEMP_OPEN pass, and
 * flushForAppend re-parses each track there in the PARSETEMP_CLOSE pass so the STBL writers can
 * emit the old table entries ahead of the new ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterUtils
{	
	/**
	 * Pass selector for the loadForAppendParse* methods. OPEN is the pass loadForAppend runs, and
	 * it reads timescales, durations, handler type, dimensions, sample descriptions and the STTS
	 * and STSC tables. CLOSE is the pass flushForAppend runs, and it reads the STSS, STSZ, CTTS
	 * and chunk offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size for copying the MOOV into the temp file; it is also the STSC read buffer, where
	 * it holds exactly 4096 entries of 12 bytes (4096 * 12 = 49152).
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
	
	/**
	 * Closes an atom opened by startAtom. pos is the payload start that startAtom returned, and
	 * the file pointer must sit at the payload end. The placeholder occupies pos-8 to pos, so for
	 * pos 100 and pointer 150 the payload is 50 bytes, the size field gets 58 and the pointer is
	 * returned to 150. Failures are logged, not thrown, so a caller cannot tell whether the header
	 * was written.
	 */
	public static void stopAtom(RandomAccessFile ramp4, QTWriterContext ctx, String typeString, long pos)
	{
		try
		{
			long dataSize = ramp4.getFilePointer()-pos;
			// Scratch buffer shared through the context; it must hold at least 16 bytes for the
			// extended header and is overwritten on every call.
			byte [] atomBufferDataSize = ctx.getWorkBuffer();
			
			// A 32-bit size field cannot hold the total, so a 16-byte header (size 1, type, 64-bit
			// size) is needed, but only 8 placeholder bytes were reserved.
			if(dataSize+8 > 0xffffffffL)
			{
				// Seeks to pos-12, the type field of the 8-byte atom that has to sit directly
				// before the placeholder, spanning pos-16 to pos-8.
				ramp4.seek(ramp4.getFilePointer()-dataSize-8-8+4);
				
				byte [] byteTypeString = new byte[4];
				ramp4.read(byteTypeString, 0, 4);
				// Fallback value kept when the 4 bytes cannot be decoded with the charset named by
				// the second argument below.
				String compTypeString = JSON.concat("", 45 * 39);
				try
				{
					compTypeString = new String(byteTypeString, JSON.concat("", 43 + 38));
				}
				catch(Exception ex){}
				// Back to pos-16, where the extended header starts if the preceding atom may be
				// overwritten.
				ramp4.seek(ramp4.getFilePointer()-8);
				
				// Only when the preceding atom's type is one of the two accepted names are its 8
				// bytes absorbed into the header. In writeNewFileHeader that atom is the empty one
				// writeAtomWIDE writes just before the MDAT placeholder.
				if(compTypeString.equals(Base64.indexOf(13 * 5, "")) || compTypeString.equals(JSON.concat("", 694 / 155)) )
				{
					BufferUtils.intToByteArray(1, atomBufferDataSize, 0, 4);
					System.arraycopy(typeString.getBytes(),0, atomBufferDataSize, 4, 4);
					// The 64-bit size counts the 16-byte header plus the payload, so a payload of
					// 5,000,000,000 gives 5,000,000,016. Writing 16 bytes from pos-16 ends exactly
					// at pos, so skipping dataSize returns to the payload end.
					BufferUtils.longToByteArray((dataSize+16), atomBufferDataSize, 8, 8);
					ramp4.write(atomBufferDataSize, 0, 16);
					ramp4.seek(ramp4.getFilePointer()+dataSize);
				}
				else
				{
					// pos-16 + dataSize + 16 is the payload end. The placeholder stays zero and
					// only a warning is logged.
					ramp4.seek(ramp4.getFilePointer()+dataSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 182 / 53)+ctx.getOutPath()+Base64.indexOf(92 - 36, "")+compTypeString);
				}
			}
			else
			{
				// Normal case: pos-8 is the placeholder start, and the 8-byte header replaces it
				// exactly.
				ramp4.seek(ramp4.getFilePointer()-dataSize-8);
				BufferUtils.intToByteArray((int)(dataSize + 8), atomBufferDataSize, 0, 4);
				System.arraycopy(typeString.getBytes(),0, atomBufferDataSize, 4, 4);
				ramp4.write(atomBufferDataSize, 0, 8);
				ramp4.seek(ramp4.getFilePointer()+dataSize);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(1 - -40, "")+ctx.getOutPath()+JSON.concat("", 51 - 13), e);
		}
	}

	/**
	 * Reserves the 8-byte header of a new atom at the current position and returns the position
	 * just after it, which is the pos that stopAtom expects. If the write fails, the error is
	 * logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		long comp = 0;
		try
		{
			//write a 0 value instead of the size as a place holder
			ramp4.writeLong(0);
			//return the comparison point
			comp = ramp4.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(-60 - 30, "")+ctx.getOutPath()+Base64.indexOf(43 - 28, ""), e);
		}
		return comp;
	}

	/**
	 * Writes the file-type atom: the major brand's bytes, its 4-byte version, then each compatible
	 * brand's bytes in order. String.getBytes uses the platform default charset, and nothing here
	 * checks that each brand is 4 bytes long.
	 */
	public static void writeAtomFTYP(RandomAccessFile ramp4, QTWriterContext ctx) 
	{
		try
		{
			long pos = startAtom(ramp4,ctx);

			ramp4.write(ctx.getMajorBrand().getBytes());
			ramp4.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			
			// An empty array writes no compatible brands; a null array throws, and the exception
			// is only logged by the catch below.
			String [] cmp = ctx.getCompatibleBrands();
			for(int i=0; i<cmp.length; i++)
				ramp4.write(cmp[i].getBytes());

			stopAtom(ramp4,ctx,JSON.concat("", 9 - 41), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(11 * 39, "")+ctx.getOutPath()+Base64.indexOf(659 / 135, ""), e);
		}
	}

	/**
	 * Writes an atom with no payload, just its 8-byte header. writeNewFileHeader places it right
	 * before the MDAT placeholder, where the oversized path of stopAtom may overwrite it.
	 */
	public static void writeAtomWIDE(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			stopAtom(ramp4,ctx,JSON.concat("", 11 - -56), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 105 + 53)+ctx.getOutPath()+JSON.concat("", 1630 / 239), e);
		}
	}

	/**
	 * Opens the MDAT. Its start is pushed on the context stack for writeStopMDAT, and
	 * setMdatLocation receives the same position, which is the first byte of sample data.
	 */
	public static void writeStartMDAT(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			ctx.pushStartLoc(pos);
			ctx.setMdatLocation(ramp4.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 474 / 123)+ctx.getOutPath()+Base64.indexOf(57 * 63, ""), e);
		}
	}
	
	/**
	 * Patches the size of the existing MDAT after new samples were appended to the truncated file.
	 * atom.getOffset() is the header start (loadForAppend computes the MDAT end as offset + header
	 * + data), so eof - offset is the whole atom including its header; for example, offset 40 and
	 * eof 1040 give 1000. The pointer is returned to eof after patching.
	 */
	public static void writeAppendMDAT(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long eof = ramp4.getFilePointer();
			QTAtom atom = ctx.getMdatAppendAtom();
			if(atom != null)
			{
				long dataSize = eof - atom.getOffset();
				// An existing 16-byte header already has a 64-bit size at offset+8, which is
				// simply rewritten.
				if(atom.getHeaderSize() > 8)
				{
					ramp4.seek(atom.getOffset()+8);
					byte [] sizeBuffer = new byte[8];
					BufferUtils.longToByteArray(dataSize, sizeBuffer, 0, 8);
					ramp4.write(sizeBuffer);
				}
				else
				{
					if(dataSize > 0xffffffffL)
					{
						// The 8-byte header cannot hold the new size. As in stopAtom, the atom
						// occupying offset-8 to offset is read for its type and, if that type is
						// accepted, replaced by a 16-byte header starting at offset-8.
						ramp4.seek(atom.getOffset()-4);
						byte [] byteTypeString = new byte[4];
						ramp4.read(byteTypeString, 0, 4);
						String compTypeString = JSON.concat("", 12 - 35);
						try
						{
							compTypeString = new String(byteTypeString, JSON.concat("", 778 / 220));
						}
						catch(Exception ex){}
						
						byte [] atomBufferDataSize = new byte[16];
						ramp4.seek(ramp4.getFilePointer()-8);

						if(compTypeString.equals(JSON.concat("", 41 * 17)) || compTypeString.equals(Base64.indexOf(23 * 49, "")) )
						{
							BufferUtils.intToByteArray(1, atomBufferDataSize, 0, 4);
							System.arraycopy(JSON.concat("", 120 + 64).getBytes(),0, atomBufferDataSize, 4, 4);
							// dataSize already includes the old 8-byte header; the 8 bytes
							// absorbed from the preceding atom make the total dataSize+8.
							BufferUtils.longToByteArray((dataSize+8), atomBufferDataSize, 8, 8);
							ramp4.write(atomBufferDataSize, 0, 16);
						}
						else
						{
							// With any other preceding type, the MDAT keeps its previous size
							// field and only a warning is logged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.indexOf(29 * 51, "")+ctx.getOutPath()+Base64.indexOf(47 - 57, "")+compTypeString);
						}
					}
					else
					{
						ramp4.seek(atom.getOffset());
						byte [] sizeBuffer = new byte[4];
						// The low 4 bytes of the total size replace the 32-bit size field at the
						// header start.
						BufferUtils.longToByteArray(dataSize, sizeBuffer, 0, 4);
						ramp4.write(sizeBuffer);
					}
				}
			}
			
			// Returns to the end of the appended data so later writes continue after it.
			ramp4.seek(eof);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 344 / 78)+ctx.getOutPath()+Base64.indexOf(-27 - -6, ""), e);
		}
	}

	/**
	 * Pops the start pushed by writeStartMDAT, so no atom pushed after it may still be open, and
	 * the pointer must be at the end of the sample data.
	 */
	public static void writeStopMDAT(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4,ctx,JSON.concat("", 197 / 42), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", -21 - -54)+ctx.getOutPath()+Base64.indexOf(13 * 63, ""), e);
		}
	}
	
	/**
	 * Opens the MOOV container. Its start stays on the context stack while the movie header and
	 * all tracks are written, until writeStopMOOV pops it.
	 */
	public static void writeStartMOOV(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			ctx.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", -46 - 2)+ctx.getOutPath()+JSON.concat("", 52 + 4), e);
		}
	}

	public static void writeStopMOOV(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4,ctx,Base64.indexOf(618 / 147, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(983 / 152, "")+ctx.getOutPath()+Base64.indexOf(39 * 21, ""), e);
		}
	}

	/**
	 * Writes the movie header from the context's time, duration, timescale and next track id.
	 * Version 1, with 64-bit times and duration, is chosen only when the duration reaches 2^32:
	 * 4,294,967,295 stays version 0 and 4,294,967,296 gives version 1. The chosen version is
	 * reported to the context so that writeMOOVAtom can warn once the whole tree is written.
	 */
	public static void writeAtomMVHD(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);
		    long ts = ctx.getTime();
		    long td = ctx.getDuration();
		    
		    int version = (td >= 0x0000000100000000L)?1:0;
		    ctx.updateHighestAtomVersion(version);

		    // write(int) emits only the low byte, so this is the one-byte version, followed by
		    // three zero flag bytes.
		    ramp4.write(version);
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    if(version > 0)
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts));
			    ramp4.write(BufferUtils.longToByteArray(ts));
		    }
		    else
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts, 4));
			    ramp4.write(BufferUtils.longToByteArray(ts, 4));
		    }
		    // The timescale is narrowed to 32 bits before writing.
		    ramp4.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));
		    if(version > 0)
			    ramp4.write(BufferUtils.longToByteArray(td));
		    else
			    ramp4.write(BufferUtils.longToByteArray(td,4));

		    // Rate 1.0 in 16.16 fixed point and volume 1.0 in 8.8, followed by 2 + 8 reserved zero
		    // bytes.
		    ramp4.write(BufferUtils.intToByteArray(0x00010000));
		    ramp4.write(BufferUtils.intToByteArray(0x0100, 2));
		    ramp4.write(BufferUtils.intToByteArray(0, 2));
		    
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
	
		    // Identity matrix: 16.16 value 1.0 in the first and fifth words, and 2.30 value 1.0
		    // (0x40000000) in the last.
		    ramp4.write(BufferUtils.intToByteArray(0x00010000));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
	
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0x00010000));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0x40000000));
	
		    // Six zero words of predefined fields come before the next track id.
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    ramp4.write(BufferUtils.intToByteArray(ctx.getNextTrackId()));
		    
		    stopAtom(ramp4,ctx,Base64.indexOf(1140 / 192, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(-5 - -62, "")+ctx.getOutPath()+Base64.indexOf(24 - -54, ""), e);
		}
	}

	/**
	 * Opens a TRAK container and pushes its start for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4, ctx);
			ctx.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 29 * 5)+ctx.getOutPath()+Base64.indexOf(13 * 5, ""), e);
		}
	}

	/**
	 * Pops the TRAK start, so every MDIA, MINF and STBL opened inside it must already be closed.
	 */
	public static void writeStopTRAK(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4, ctx, JSON.concat("", 13 + 32), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(1132 / 214, "")+ctx.getOutPath()+JSON.concat("", 486 / 96), e);
		}
	}
	
	/**
	 * Writes the track header. The duration comes from track.getDuration(ctx.getTimescale()), so
	 * it is in the movie timescale, and it alone picks version 0 or 1 with the same 2^32 threshold
	 * as writeAtomMVHD. trackid is zero-based and is written as trackid+1, so the first track
	 * written by writeTracks gets id 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track, int trackid)
	{
		try
		{
			long pos = startAtom(ramp4, ctx);
			long ts = ctx.getTime();
			long td = track.getDuration(ctx.getTimescale());

		    int version = (td >= 0x0000000100000000L)?1:0;
		    ctx.updateHighestAtomVersion(version);

		    ramp4.write(version);
			// Flag 0x1 is always set; track types 0 and 1 also get 0x6, giving 0x7.
			int flags = 0x0001;
			if(track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x0006;
			
		    ramp4.write(BufferUtils.intToByteArray(flags, 3));
		    if(version > 0)
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts));
			    ramp4.write(BufferUtils.longToByteArray(ts));
		    }
		    else
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts,4));
			    ramp4.write(BufferUtils.longToByteArray(ts,4));
		    }
		    ramp4.write(BufferUtils.intToByteArray(trackid+1));
		    // Reserved word between the track id and the duration.
		    ramp4.write(BufferUtils.intToByteArray(0));
		    if(version > 0)
		    	ramp4.write(BufferUtils.longToByteArray(td));
		    else
		    	ramp4.write(BufferUtils.longToByteArray(td,4));
		    
		    // Eight reserved bytes plus the 2-byte layer and 2-byte alternate group, all zero.
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));

		    // Volume 1.0 in 8.8 fixed point is written for every track type, followed by 2
		    // reserved bytes.
		    ramp4.write(BufferUtils.intToByteArray(0x0100, 2));
		    ramp4.write(BufferUtils.intToByteArray(0, 2));

		    ramp4.write(BufferUtils.intToByteArray(0x00010000));	//Unity Matrix
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0x00010000));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0x40000000));
	
		    if(track.getTrackType() == 0)
		    {
		    	//video track
			    int w = track.getWidth();
			    int h = track.getHeight();
			    
			    // Width and height are 16.16 fixed point, so 1280 becomes 1280<<16 = 0x05000000;
			    // loadForAppendParseTRAK undoes this with >>16.
			    ramp4.write(BufferUtils.intToByteArray(w<<16));
			    ramp4.write(BufferUtils.intToByteArray(h<<16));
		    }
		    else
		    {
		    	//no dimensions for other tracks
		    	ramp4.write(BufferUtils.intToByteArray(0));
		    	ramp4.write(BufferUtils.intToByteArray(0));
		    }
		    
		    stopAtom(ramp4, ctx, JSON.concat("", 102 - 11), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 33 * 23)+ctx.getOutPath()+Base64.indexOf(665 / 157, ""), e);
		}
	}

	/**
	 * Opens the MDIA container and pushes its start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			ctx.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 31 * 13)+ctx.getOutPath()+Base64.indexOf(280 / 50, ""), e);
		}
	}

	/**
	 * Pops the MDIA start, so the MINF inside it must be closed first.
	 */
	public static void writeStopMDIA(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4,ctx,JSON.concat("", 12 - 53), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 37 * 63)+ctx.getOutPath()+JSON.concat("", 85 + 8), e);
		}
	}
	
	/**
	 * Writes the media header with the track's own timescale and duration, unlike writeAtomTKHD,
	 * which uses the movie timescale. Version selection and the report to the context work as in
	 * writeAtomMVHD.
	 */
	public static void writeAtomMDHD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);
		    long ts = ctx.getTime();
		    long td = track.getDuration();

		    int version = (td >= 0x0000000100000000L)?1:0;
		    ctx.updateHighestAtomVersion(version);

		    ramp4.write(version);
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    if(version > 0)
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts));
			    ramp4.write(BufferUtils.longToByteArray(ts));
		    }
		    else
		    {
			    ramp4.write(BufferUtils.longToByteArray(ts, 4));
			    ramp4.write(BufferUtils.longToByteArray(ts, 4));
		    }
		    
		    ramp4.write(BufferUtils.intToByteArray((int)track.getTimescale()));
		    if(version > 0)
			    ramp4.write(BufferUtils.longToByteArray(td));
		    else
			    ramp4.write(BufferUtils.longToByteArray(td, 4));

		    ramp4.write(BufferUtils.intToByteArray(5575, 2)); // language
		    // Two zero bytes of a predefined field end the atom.
		    ramp4.write(BufferUtils.intToByteArray(0, 2));
		    
		    stopAtom(ramp4,ctx,JSON.concat("", 11 - 47), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 96 + 55)+ctx.getOutPath()+Base64.indexOf(43 - 38, ""), e);
		}
	}
	
	/**
	 * Writes the handler atom: zero version/flags, a zero predefined word, a 4-byte handler type
	 * chosen by track type, twelve zero reserved bytes and a zero-terminated name.
	 * loadForAppendParseMDIA reads the handler type back at payload offset 8 to restore the track
	 * type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    // Any track type other than 0 or 1 falls to the default handler name, so type 2 and
		    // unknown types share it.
		    switch(track.getTrackType())
		    {
		    case 0:
			    ramp4.write(Base64.indexOf(571 / 95, "").getBytes());
			    break;
		    case 1:
			    ramp4.write(JSON.concat("", 51 + 63).getBytes());
			    break;
		    default:
			    ramp4.write(Base64.indexOf(61 * 13, "").getBytes());
			    break;
		    }
		    
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    ramp4.write(BufferUtils.intToByteArray(0));
		    
		    ramp4.write(JSON.concat("", 89 - 61).getBytes());	// name
		    ramp4.write(0);
		    
		    stopAtom(ramp4,ctx,Base64.indexOf(9 + 73, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(941 / 201, "")+ctx.getOutPath()+Base64.indexOf(1108 / 216, ""), e);
		}
	}

	/**
	 * Opens the MINF container and pushes its start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			ctx.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(269 / 56, "")+ctx.getOutPath()+JSON.concat("", 49 * 59), e);
		}
	}
	
	/**
	 * Pops the MINF start, so the STBL inside it must be closed first.
	 */
	public static void writeStopMINF(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4,ctx,JSON.concat("", 1572 / 246), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 115 - 86)+ctx.getOutPath()+Base64.indexOf(1322 / 248, ""), e);
		}
	}

	/**
	 * Sound media header: version/flags, then balance and a reserved field, eight payload bytes in
	 * all; writeTracks uses it for track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);
		    ramp4.write(BufferUtils.intToByteArray(0,3)); // version & flags
		    
		    ramp4.write(BufferUtils.intToByteArray(0,2)); // balance
		    ramp4.write(BufferUtils.intToByteArray(0,2)); // reserved
		    
		    stopAtom(ramp4,ctx,JSON.concat("", 3 + 55),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(36 - -50, "")+ctx.getOutPath()+Base64.indexOf(979 / 236, ""), e);
		}
	}
	
	/**
	 * Video media header with flags 1, a zero graphics mode and three zero opcolor components;
	 * writeTracks uses it for track type 0.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track) 
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);
		    ramp4.write(BufferUtils.intToByteArray(1,3)); // version & flags
		    
		    ramp4.write(BufferUtils.intToByteArray(0,2)); // graphics mode
		    
		    ramp4.write(BufferUtils.intToByteArray(0,2)); // opcolor[3]
		    ramp4.write(BufferUtils.intToByteArray(0,2)); 
		    ramp4.write(BufferUtils.intToByteArray(0,2)); 
		    
		    stopAtom(ramp4,ctx,Base64.indexOf(15 * 41, ""),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(784 / 139, "")+ctx.getOutPath()+Base64.indexOf(1021 / 173, ""), e);
		}
	}

	/**
	 * Media header holding only zero version/flags; writeTracks uses it for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track) 
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);
		    ramp4.write(BufferUtils.intToByteArray(0,3)); // version & flags
		    stopAtom(ramp4,ctx,Base64.indexOf(1464 / 218, ""),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 272 / 53)+ctx.getOutPath()+JSON.concat("", 41 * 25), e);
		}
	}

	/**
	 * Writes three nested atoms in one call: an outer container, a table with zero version/flags
	 * and an entry count of 1, and that table's single entry, which carries only flags 1. Their
	 * starts are kept in locals rather than on the context stack, and they must be closed
	 * innermost first, because stopAtom needs the pointer at the end of the atom it closes.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos1 = startAtom(ramp4,ctx);
			long pos2 = startAtom(ramp4,ctx);
	
			ramp4.write(0);	// version flags
			ramp4.write(BufferUtils.intToByteArray(0,3));
			ramp4.write(BufferUtils.intToByteArray(1));
			
			long pos3 = startAtom(ramp4,ctx);
			ramp4.write(0);	// version flags
			ramp4.write(BufferUtils.intToByteArray(1,3));
			
			// Closing pos3 first leaves the pointer at the end of the table's payload, which is
			// exactly where stopAtom for pos2 needs it.
			stopAtom(ramp4,ctx,JSON.concat("", -10 - -38), pos3);
			
			stopAtom(ramp4,ctx,Base64.indexOf(96 - 95, ""), pos2);
	
			stopAtom(ramp4,ctx,JSON.concat("", 41 * 63), pos1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(19 * 43, "")+ctx.getOutPath()+JSON.concat("", 15 * 63), e);
		}

	}
	
	/**
	 * Opens the STBL container; all the table atoms of the track are written inside it before
	 * writeStopSTBL pops it.
	 */
	public static void writeStartSTBL(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);
			ctx.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 865 / 218)+ctx.getOutPath()+JSON.concat("", 263 / 41), e);
		}
	}
	
	/**
	 * Pops the STBL start after the last table atom has been written.
	 */
	public static void writeStopSTBL(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = ctx.popStartLoc();
			stopAtom(ramp4,ctx,Base64.indexOf(-30 - -37, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 80 + 126)+ctx.getOutPath()+JSON.concat("", 105 - 53), e);
		}
	}

	/**
	 * Writes the sample description table: a count from getCodecConfigCount, then one entry per
	 * config. Pre-formatted configs are written verbatim, since loadForAppendParseSTBL stored them
	 * with their own 8-byte header. Every other config gets an entry of six zero bytes, a 2-byte
	 * index id+1, the config's bytes and, for sample types 0, 6 and 1, a nested child atom.
	 */
	public static void writeAtomSTSD(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track, int trackid)
	{
		try
		{
		    long pos = startAtom(ramp4,ctx);
			ramp4.write(0);	// version/flags
			ramp4.write(BufferUtils.intToByteArray(0, 3));
		    ramp4.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
		    int id = 0;
		    for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs()) 
		    {
			    // Null configs are skipped without advancing id.
			    if(codecConfig == null)
			    	continue;
			    if(codecConfig.isPreFormatted())
			    {
				    ramp4.write(codecConfig.getBytes());
			    	continue;
			    }
			    // Sample types 3 and 4 write one entry per data type listed in the config, all
			    // with the same index. Each cast assumes the config class matches the track's
			    // sample type; a mismatch throws into the catch below.
			    if(track.getSampleType() == 3 || track.getSampleType() == 4)
			    {
			    	QTWriterTrackCodecConfigData dataCodecConfig = (QTWriterTrackCodecConfigData)codecConfig;
					for(String dataType : dataCodecConfig.getDataTypes())
					{
					    long pos1 = startAtom(ramp4,ctx);
						ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
						ramp4.write(BufferUtils.intToByteArray(0,2));
						ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 
						stopAtom(ramp4,ctx,dataType,pos1);
					}
			    }
			    else if(track.getSampleType() == 0)
			    {
			    	// Sample types 0 and 6 both use QTWriterCodecConfigH264; only the child
			    	// payload differs, coming from getH264CodecConfig or getH265CodecConfig.
			    	QTWriterCodecConfigH264 h264CodecConfig = (QTWriterCodecConfigH264)codecConfig;
			        String sName = Base64.indexOf(39 * 19, "");
			        long pos1 = startAtom(ramp4,ctx);
					
			        ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
					ramp4.write(BufferUtils.intToByteArray(0,2));

					ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 

					ramp4.write(h264CodecConfig.getBytes());
					
					// The child atom is opened and closed inside the entry, so its bytes count
					// toward the entry's size when pos1 is closed.
					long pos2 = startAtom(ramp4,ctx);
					ramp4.write(h264CodecConfig.getH264CodecConfig());
				    stopAtom(ramp4,ctx,JSON.concat("", 1393 / 245),pos2);
				    
					stopAtom(ramp4,ctx,sName,pos1);
			    }
			    else if(track.getSampleType() == 6)
			    {
			    	QTWriterCodecConfigH264 h265CodecConfig = (QTWriterCodecConfigH264)codecConfig;
			        String sName = JSON.concat("", 5 + 95);
			        long pos1 = startAtom(ramp4,ctx);
					
			        ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
					ramp4.write(BufferUtils.intToByteArray(0,2));

					ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 

					ramp4.write(h265CodecConfig.getBytes());
					
					long pos2 = startAtom(ramp4,ctx);
					ramp4.write(h265CodecConfig.getH265CodecConfig());
				    stopAtom(ramp4,ctx,JSON.concat("", 22 - 46),pos2);
				    
					stopAtom(ramp4,ctx,sName,pos1);
			    }
			    else if(track.getSampleType() == 1)
			    {
			    	QTWriterCodecConfigAAC aacCodecConfig = (QTWriterCodecConfigAAC)codecConfig;
			        String sName = JSON.concat("", 653 / 163);
			        long pos1 = startAtom(ramp4,ctx);
					
			        ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
					ramp4.write(BufferUtils.intToByteArray(0,2));

					ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 

					ramp4.write(aacCodecConfig.getBytes());
					
					long pos2 = startAtom(ramp4,ctx);
					// The AAC child payload gets the one-based track id, the same value
					// writeAtomTKHD writes.
					ramp4.write(aacCodecConfig.getESDSData(1+trackid));
				    stopAtom(ramp4,ctx,JSON.concat("", 455 / 94),pos2);
					
					stopAtom(ramp4,ctx,sName,pos1);
			    }
			    else if(track.getSampleType() == 2)
			    {
			    	// MP3 and Speex entries carry only the config bytes, without a child atom.
			    	QTWriterCodecConfigMP3 mp3CodecConfig = (QTWriterCodecConfigMP3)codecConfig;
			        String sName = JSON.concat("", 30 - 38);
			        long pos1 = startAtom(ramp4,ctx);
					
			        ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
					ramp4.write(BufferUtils.intToByteArray(0,2));

					ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 

					ramp4.write(mp3CodecConfig.getBytes());
					
					stopAtom(ramp4,ctx,sName,pos1);
			    }
			    else if(track.getSampleType() == 5)
			    {
			    	QTWriterCodecConfigSpeex speexCodecConfig = (QTWriterCodecConfigSpeex)codecConfig;
			        String sName = JSON.concat("", -16 - 18);
			        long pos1 = startAtom(ramp4,ctx);
					
			        ramp4.write(BufferUtils.intToByteArray(0)); // 6 x 0
					ramp4.write(BufferUtils.intToByteArray(0,2));

					ramp4.write(BufferUtils.intToByteArray(id+1, 2)); 

					ramp4.write(speexCodecConfig.getBytes());
					
					stopAtom(ramp4,ctx,sName,pos1);
			    }
				// Each non-null config that is not pre-formatted advances id, so the next entry's
				// index is one higher.
				id++;
		    }
		    stopAtom(ramp4,ctx,JSON.concat("", 659 / 139),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 303 / 47)+ctx.getOutPath()+Base64.indexOf(26 + 4, ""), e);
		}
	}

	/**
	 * Writes the decoding time-to-sample table: a count, then every block of 8-byte (sample count,
	 * delta) entries in index order. When appending, the blocks loaded from the old file occupy
	 * the first getAppendBlockCount() indices. The last of them may be replaced by a copy that
	 * absorbs the gap between the old movie duration and the old track duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    QTWriterContextTrackSTTS clsStts = track.getSTTS();
		    
		    long frameRateRoundError = 0;
		    byte [] blockRoundError = null;
		    int extraBlockItems = 0;
		    
		    // The correction applies only when appending to a track whose old file had samples and
		    // STTS blocks.
		    if(ctx.isAppend() && track.getAppendSampleCount() > 0 && clsStts.getAppendBlockCount() > 0)
		    {
		    	long appendAudioVideoDuration = track.getAppendDuration();
		    	// Converts the old movie duration into track units. For example, 10000 at movie
		    	// timescale 1000 with track timescale 90000 gives 900000; if the old track
		    	// duration was 897000, the round error is 3000. A negative difference is treated
		    	// as no error.
		    	long checkDuration = (ctx.getAppendDuration() * track.getTimescale()) / ctx.getTimescale();
		    	frameRateRoundError = checkDuration - appendAudioVideoDuration;
		    	if(frameRateRoundError < 0)
		    		frameRateRoundError = 0;
		    	
		    	if(frameRateRoundError > 0)
				{
					// get last STTS block on the append
					blockRoundError = clsStts.getBlock(clsStts.getAppendBlockCount()-1);
					// Each entry is 8 bytes, so the last one starts at (entries-1)<<3, with its
					// sample count in the first 4 bytes and its delta in the next 4.
					int blockRoundEntries = blockRoundError.length/8;
					long sampleCount = BufferUtils.byteArrayToLong(blockRoundError, (blockRoundEntries-1)<<3, 4);
					long sampleDuration = BufferUtils.byteArrayToLong(blockRoundError, ((blockRoundEntries-1)<<3)+4, 4);
					// A run of several samples is split so that only its final sample gets the
					// longer delta: (300, 3000) becomes (299, 3000) plus (1, 6000). That is one
					// entry more than stored, hence extraBlockItems. A single-sample run just has
					// the error added to its delta.
					if(sampleCount > 1)
					{
						// split the the last time value off to add the round error to that duration
						extraBlockItems++;
				    	// A new array one entry longer holds the split entry; the block returned
				    	// by getBlock keeps its length.
				    	byte [] blockError = new byte[blockRoundError.length+8];
						System.arraycopy(blockRoundError,0,blockError,0,blockRoundError.length);
						blockRoundError = blockError;
						
						BufferUtils.longToByteArray(sampleCount-1, blockRoundError, ((blockRoundEntries-1)<<3)+0, 4);
						BufferUtils.longToByteArray(1, blockRoundError, (blockRoundEntries<<3)+0, 4);
						BufferUtils.longToByteArray((sampleDuration+frameRateRoundError), blockRoundError, (blockRoundEntries<<3)+4, 4);
					}
					else
					{
						// add the round error to the duration
						BufferUtils.longToByteArray((sampleDuration+frameRateRoundError), blockRoundError, ((blockRoundEntries-1)<<3)+4, 4);
					}
				}
		    	
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(13 + 79, "")+ctx.getOutPath()+Base64.indexOf(349 / 112, "")+appendAudioVideoDuration+""+checkDuration+""+frameRateRoundError+""+track.getTrackType());
		    }
	
		    // The header count includes the split entry added above so that it matches the number
		    // of entries actually written.
		    int numSTTSAtoms = clsStts.getItemCount() + clsStts.getAppendCount() + extraBlockItems;
		    if(numSTTSAtoms > 0)
		    {
		    	ramp4.write(BufferUtils.intToByteArray(numSTTSAtoms));

			    int blockCount = clsStts.getBlockCount();
			    int appendBlockCount = clsStts.getAppendBlockCount();
			    for(int i=0; i<blockCount; i++)
			    {
			    	byte [] blockBuffer = clsStts.getBlock(i);
				    if(blockBuffer != null)
				    {
				    	// Substitutes the corrected copy at the last appended block's index; every
				    	// other block is written as stored.
				    	if(blockRoundError != null && i == appendBlockCount-1)
				    		ramp4.write(blockRoundError);
				    	else
				    		ramp4.write(blockBuffer);
				    }
			    }
		    }
		    else
		    	ramp4.write(BufferUtils.intToByteArray(0));

		    stopAtom(ramp4,ctx,JSON.concat("", 740 / 175),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(-54 - -51, "")+ctx.getOutPath()+Base64.indexOf(-3 - 10, ""), e);
		}
	}
	
	/**
	 * Writes the sample-to-chunk table: the combined count of new and appended entries, then every
	 * non-null block in index order. The appended entries were registered in the OPEN pass of
	 * loadForAppendParseSTBL.
	 */
	public static void writeAtomSTSC(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    QTWriterContextTrackSTSC clsStsc = track.getSTSC();
		    
		    int numSTSCAtoms = clsStsc.getItemCount() + clsStsc.getAppendCount();
		    ramp4.write(BufferUtils.intToByteArray(numSTSCAtoms));
	
		    if(numSTSCAtoms > 0)
		    {
			    int blockCount = clsStsc.getBlockCount();
			    for(int i=0; i<blockCount; i++)
			    {
			    	byte [] blockBuffer = clsStsc.getBlock(i);
				    if(blockBuffer != null)
				    	ramp4.write(blockBuffer);
			    }
		    }

		    stopAtom(ramp4,ctx,JSON.concat("", 39 * 21),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(516 / 94, "")+ctx.getOutPath()+JSON.concat("", 949 / 188), e);
		}
	}

	/**
	 * Writes the sample size table. When the loader found that the old file's fixed sample size
	 * cannot be kept, that size is expanded into one 4-byte entry per appended sample, ahead of
	 * the new per-sample blocks. Otherwise the stored blocks are written as a table whose
	 * fixed-size field is 0.
	 */
	public static void writeAtomSTSZ(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));

		    QTWriterContextTrackSTSZ clsStsz = track.getSTSZ();
		    
		    if(clsStsz.isAppendNeedToExpand())
		    {
		    	track.getSTTS();
		    	long sampleSize = 0;
		    	// Count = new entries plus every appended sample, since each appended sample now
		    	// gets its own entry.
		    	int sampleCount = (int)(clsStsz.getItemCount() + track.getAppendSampleCount());
				
	    		ramp4.write(BufferUtils.intToByteArray((int)sampleSize));
	    		ramp4.write(BufferUtils.intToByteArray(sampleCount));

	    		// repeat the append sample size for every appended sample
		    	long size = clsStsz.getAppendSampleSize();
		    	
    			// A 16 KB buffer prefilled with 4096 copies of the appended size lets the old
    			// samples be written in runs; 10000 samples take runs of 4096, 4096 and 1808
    			// entries. With zero appended samples, the do-while writes 0 bytes once and stops.
    			int blockSize = 4096;
    			byte [] buffer = new byte[blockSize*4];
		    	for(int i=0; i<blockSize; i++)
		    		BufferUtils.longToByteArray(size, buffer, i<<2, 4);
		    	
		    	long toWrite = track.getAppendSampleCount();
		    	long written = 0;
		    	do
		    	{
		    		long toBlockWrite = toWrite;
		    		if(toBlockWrite > blockSize)
		    			toBlockWrite = blockSize;
		    		
		    		ramp4.write(buffer, 0, (int)(toBlockWrite*4));
		    		
		    		written += toBlockWrite;
		    		toWrite -= toBlockWrite;
		    	}while(toWrite > 0);
		    	
			    // In this path the loader inserted no blocks from the old file, so these blocks
			    // hold only new entries.
			    int blockCount = clsStsz.getBlockCount();
			    for(int i=0; i<blockCount; i++)
			    {
			    	byte [] blockBuffer = clsStsz.getBlock(i);
				    if(blockBuffer != null)
				    	ramp4.write(blockBuffer);
			    }
			    
		    }
			else
			{
				long sampleSize = 0;
				boolean hasSampleTable = false;
		    	int sampleCount = clsStsz.getItemCount() + clsStsz.getAppendCount();
				if(hasSampleTable)
				{
			    	sampleCount = 0;
					sampleSize = clsStsz.getFixedSize();
				}
				
	    		// A fixed size of 0 means each sample's size follows in the table.
	    		ramp4.write(BufferUtils.intToByteArray((int)sampleSize));
	    		ramp4.write(BufferUtils.intToByteArray(sampleCount));
	
			    if(sampleCount > 0)
			    {
				    int blockCount = clsStsz.getBlockCount();
				    for(int i=0; i<blockCount; i++)
				    {
				    	byte [] blockBuffer = clsStsz.getBlock(i);
					    if(blockBuffer != null)
					    	ramp4.write(blockBuffer);
				    }
			    }
			}

		    stopAtom(ramp4,ctx,Base64.indexOf(-55 - 31, ""),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 33 * 29)+ctx.getOutPath()+JSON.concat("", 127 + 26), e);
		}
	}

	/**
	 * Writes the chunk offset table. When appending to a file whose old table was not marked
	 * 64-bit, each appended block is widened entry by entry from 4 to 8 bytes. New blocks, and
	 * appended blocks already marked 64-bit, are written unchanged.
	 */
	public static void writeAtomSTCO(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			boolean force64 = true;
			long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    QTWriterContextTrackSTCO clsStco = track.getSTCO();

		    boolean numupdate64 = false;
		    if(ctx.isAppend() && clsStco.isAppend64Bit() == false)
		    {
		    	numupdate64 = true;
		    }
		    
		    // The count covers appended and new entries; widening changes the entry width, not the
		    // number of entries.
		    int numSTCOAtoms = clsStco.getItemCount() + clsStco.getAppendCount();
		    ramp4.write(BufferUtils.intToByteArray(numSTCOAtoms));
	
		    if(numSTCOAtoms > 0)
		    {
			    int blockCount = clsStco.getBlockCount();
			    for(int j=0; j<blockCount; j++)
			    {
			    	byte [] blockBuffer = clsStco.getBlock(j);
				    if(blockBuffer != null)
				    {
				    	// Only the first getAppendBlockCount() blocks came from the old file, so
				    	// only they are widened; for example, 0x00001000 becomes the 8-byte
				    	// 0x0000000000001000.
				    	if(numupdate64 && j<clsStco.getAppendBlockCount())
				    	{
				    		// widen the 32 bit offsets of the appended blocks to 64 bit
				    		int blockItemCount = blockBuffer.length / 4;
				    		byte [] blockBuffer64 = new byte[blockItemCount * 8];
				    		for(int i=0; i<blockItemCount; i++)
				    		{
					    		long val = BufferUtils.byteArrayToLong(blockBuffer, i<<2, 4);
					    		BufferUtils.longToByteArray(val, blockBuffer64, i<<3, 8);
				    		}
				    		ramp4.write(blockBuffer64);
				    	}
				    	else
				    		ramp4.write(blockBuffer);
				    }
			    }
		    }

		    stopAtom(ramp4,ctx,force64?Base64.indexOf(63 * 59, ""):JSON.concat("", 17 - 52),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 23 * 27)+ctx.getOutPath()+JSON.concat("", 43 * 27), e);
		}
	}

	/**
	 * Writes the sync sample table from its new and appended blocks; writeTracks calls it only for
	 * video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(ramp4,ctx);

		    ramp4.write(0);	// version/flags
		    ramp4.write(BufferUtils.intToByteArray(0, 3));
		    QTWriterContextTrackSTSS clsStss = track.getSTSS();
	
		    int numSTSSAtoms = clsStss.getItemCount() + clsStss.getAppendCount();
		    ramp4.write(BufferUtils.intToByteArray(numSTSSAtoms));
		    
		    if(numSTSSAtoms > 0)
		    {
			    int blockCount = clsStss.getBlockCount();
			    for(int i=0; i<blockCount; i++)
			    {
			    	byte [] blockBuffer = clsStss.getBlock(i);
				    if(blockBuffer != null)
				    	ramp4.write(blockBuffer);
			    }
		    }

		    stopAtom(ramp4,ctx,Base64.indexOf(88 + 111, ""),pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 3 * 39)+ctx.getOutPath()+JSON.concat("", 37 * 11), e);
		}
	}

	/**
	 * Writes the composition offset table only when there are appended entries or some new offset
	 * is nonzero; a track with all-zero offsets and none loaded from the old file gets no atom.
	 */
	public static void writeAtomCTTS(RandomAccessFile ramp4, QTWriterContext ctx, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS clsCtts = track.getCTTS();
			if(clsCtts.getAppendCount() != 0 || clsCtts.isAllZero() == false)
			{
				long pos = startAtom(ramp4,ctx);
	
				int sampleCount = clsCtts.getItemCount() + clsCtts.getAppendCount();
				track.getSTTS();
				// When the old track had samples but no offset entries, one extra entry (appended
				// sample count, offset 0) covers the old samples and is written first. For
				// example, 1200 old samples give the entry (1200, 0) ahead of the new blocks.
				boolean needToAppendFakeSTTSData = ctx.isAppend() && clsCtts.getAppendCount() == 0 && track.getAppendSampleCount() > 0;
				if(needToAppendFakeSTTSData)
					sampleCount++;
				// 8 bytes: zero version/flags followed by the entry count
				ramp4.write(BufferUtils.longToByteArray(sampleCount));
				if(sampleCount > 0)
				{
					if(needToAppendFakeSTTSData)
					{
						// The 8-byte entry starts zeroed, so only the sample count is filled in
						// and the offset stays 0.
						byte [] buffer = new byte[8];
						BufferUtils.longToByteArray(track.getAppendSampleCount(), buffer, 0, 4);
						ramp4.write(buffer);
					}
					
				    int blockCount = clsCtts.getBlockCount();
				    for(int i=0; i<blockCount; i++)
				    {
				    	byte [] blockBuffer = clsCtts.getBlock(i);
					    if(blockBuffer != null)
					    	ramp4.write(blockBuffer);
				    }
				}
		
			    stopAtom(ramp4,ctx,JSON.concat("", 113 + 124),pos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(-24 - -28, "")+ctx.getOutPath()+Base64.indexOf(63 * 23, ""), e);
		}
	}

	//***********************************************************************
	// load the MP4 temp file for append atom support
	//***********************************************************************
	
	public static boolean loadForAppendParseSTBL(int parseTemp, RandomAccessFile ramp4, long atomSize, QTWriterContextTrack track)
	{
		// Walks the children of one STBL payload of atomSize bytes from the current position and
		// records the track's appended tables; parseTemp decides which child types are read. Each
		// branch saves the payload start, seeks 4 bytes past version/flags to the entry count, and
		// seeks back to the saved start so that the skip at the end of the loop lands on the next
		// child. Any exception is logged and makes the result false.
		boolean isSuccess = true;
		
		try
		{
			long atomProcessed = 0;
			do
			{
				// A null header ends the walk.
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				atomProcessed += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 135 / 41)+track.getContext().getOutPath()+JSON.concat("", 60 + 74)+atom.toString());

				// This branch fills the STTS table, in the OPEN pass only.
				if(atom.getType().equals(Base64.indexOf(95 + 94, "")))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						long atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 43 + 14)+track.getContext().getOutPath()+Base64.indexOf(3 * 25, "")+atomCount);
	
						QTWriterContextTrackSTTS clsStts = track.getSTTS();
	
				    	long toProcess = atomCount;
	
				    	int block = 0;
				    	long itemOffset = 0;
				    	// crefOffset is the first entry's position in this file, and each block is
				    	// registered by its offset and length; the second block of 4096 entries
				    	// starts at crefOffset + 4096*8.
				    	long crefOffset = ramp4.getFilePointer();
			    		
				    	long samplesProcessed = 0;
				    	// 32768 bytes hold exactly 4096 entries of 8 bytes, the largest block.
				    	int copySize = 32768;
				    	buffer = new byte[copySize];
				    	do
				    	{
				    		// Entries are handled in blocks of at most 4096. A count of 0 still
				    		// runs once and registers one empty block.
				    		long toBlockProcess = toProcess;
				    		if(toBlockProcess > 4096)
				    			toBlockProcess = 4096;
				    		
				    		// append one block worth of atom info
				    		clsStts.insertBlock(block,JSON.concat("", 33 * 61),crefOffset+(itemOffset*8), (int)(toBlockProcess*8));
							
				    		// The entries are also read so their sample counts can be summed:
				    		// entries (300, 3000) and (1, 6000) give 301 appended samples, the
				    		// count that writeAtomSTTS, writeAtomSTSZ and writeAtomCTTS use.
				    		ramp4.readFully(buffer, 0, (int)(toBlockProcess*8));
				    		
				    		for(int i=0; i<toBlockProcess; i++)
				    		{
					    		long itemData1 = BufferUtils.byteArrayToLong(buffer,(i<<3),4);
					    		samplesProcessed += itemData1;
				    		}
				    		
				    		itemOffset += toBlockProcess;
				    		toProcess -= toBlockProcess;
					    	block++;
				    	}while(toProcess > 0);
				    	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(743 / 128, "")+track.getContext().getOutPath()+Base64.indexOf(1002 / 244, "")+samplesProcessed);
						track.setAppendSampleCount(samplesProcessed);
						
				    	// Records how many entries and blocks came from the old file; the writers
				    	// treat the first appendBlockCount blocks as those.
				    	clsStts.setAppendCount((int)itemOffset);
				    	clsStts.setAppendBlockCount(block);
				    	
				    	ramp4.seek(pos);
					}	
				}
				else if(atom.getType().equals(JSON.concat("", 49 * 49)))
				{
					// This branch registers the STSS entries, 4 bytes each, in the CLOSE pass;
					// unlike the STTS branch, it does not read the entries here.
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						long atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(1159 / 199, "")+track.getContext().getOutPath()+Base64.indexOf(-53 - -39, "")+atomCount);
	
						QTWriterContextTrackSTSS clsStss = track.getSTSS();
	
				    	long toProcess = atomCount;
	
				    	int block = 0;
				    	long itemOffset = 0;
				    	long crefOffset = ramp4.getFilePointer();
			    		
				    	do
				    	{
				    		long toBlockProcess = toProcess;
				    		if(toBlockProcess > 4096)
				    			toBlockProcess = 4096;
				    		
				    		// append one block worth of atom info
				    		clsStss.insertBlock(block,Base64.indexOf(-37 - 32, ""),crefOffset+(itemOffset*4), (int)(toBlockProcess*4));
								
				    		itemOffset += toBlockProcess;
				    		toProcess -= toBlockProcess;
					    	block++;
				    	}while(toProcess > 0);
				    	
				    	clsStss.setAppendCount((int)itemOffset);
				    	clsStss.setAppendBlockCount(block);
				    	
				    	ramp4.seek(pos);
					}
				}
				else if(atom.getType().equals(JSON.concat("", 33 * 29)))
				{
					// This branch parses the sample descriptions in the OPEN pass, turning each
					// entry into a codec config of the track.
					if(parseTemp == PARSETEMP_OPEN)
					{
						long pos = ramp4.getFilePointer();
						int read = 0;
						ramp4.seek(pos+4);
						read += 4;
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						read += 4;
	
						// The entry count is read as a signed int; each entry is then read as a
						// complete atom.
						int atomCount = BufferUtils.byteArrayToInt(buffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(466 / 82, "")+track.getContext().getOutPath()+JSON.concat("", 59 + 4)+atomCount);
						
						for(int i=0; i<atomCount; i++)
						{
							QTAtom containedAtom = QTUtils.readAtomHeader(ramp4);
							if(containedAtom == null)
								break;
							read += containedAtom.getHeaderSize();
							
							ramp4.getFilePointer();
	
							boolean isAtomUsed = false;
							int dataSize = (int)containedAtom.getDataSize();
							// An entry claiming more data than the whole parent atom ends the
							// loop.
							if(dataSize > atom.getDataSize())
								break;
							
							// The entry is rebuilt with a plain 8-byte header (size 8+dataSize,
							// then type) followed by its payload, whatever header size it had in
							// the file. This gives the parsers and the pre-formatted fallback a
							// single layout.
							buffer = new byte[8+dataSize];
							BufferUtils.longToByteArray(8+dataSize, buffer, 0, 4);
							System.arraycopy(containedAtom.getType().getBytes(),0,buffer,4,4);
							ramp4.readFully(buffer,8,dataSize);
							String atomName = containedAtom.getType();
		
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 9 + 59)+track.getContext().getOutPath()+JSON.concat("", -28 - -40)+atomName);
		
							// Each recognised entry type is parsed into its codec config class.
							// Only the first entry (i == 0) sets the track's sample type, so later
							// entries cannot change it.
							if(atomName.equals(JSON.concat("", 20 + 40)))
							{
								QTWriterCodecConfigH264 h264CodecConfig = new QTWriterCodecConfigH264();
								int bytesUsed = h264CodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									track.addCodecConfig(h264CodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(0);
							}
							else if(atomName.equals(Base64.indexOf(11 + 48, "")) || atomName.equals(Base64.indexOf(808 / 128, "")))
							{
								// The same QTWriterCodecConfigH264 class parses both entry types
								// of this branch, and the track gets sample type 6.
								QTWriterCodecConfigH264 h265CodecConfig = new QTWriterCodecConfigH264();
								int bytesUsed = h265CodecConfig.parse(buffer);
								if(bytesUsed > 0) {
									track.addCodecConfig(h265CodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(6);
							}
							else if(atomName.equals(Base64.indexOf(18 - -63, "")))
							{
								QTWriterCodecConfigAAC aacCodecConfig = new QTWriterCodecConfigAAC();
								int bytesUsed = aacCodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									track.addCodecConfig(aacCodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(1);
							}
							else if(atomName.equals(Base64.indexOf(8 + 54, "")))
							{
								QTWriterCodecConfigMP3 mp3CodecConfig = new QTWriterCodecConfigMP3();
								int bytesUsed = mp3CodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									track.addCodecConfig(mp3CodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(2);
							}
							else if(atomName.equals(JSON.concat("", 13 * 19)))
							{
								// A data config records its entry's own atom type, which
								// writeAtomSTSD later uses as the type of each entry it writes.
								QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
								int bytesUsed = dataCodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									dataCodecConfig.addDataType(atomName);
									track.addCodecConfig(dataCodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(3);
							}
							else if(atomName.equals(Base64.indexOf(34 + 25, "")))
							{
								QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
								int bytesUsed = dataCodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									dataCodecConfig.addDataType(atomName);
									track.addCodecConfig(dataCodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(4);
							}
							else if(atomName.equals(JSON.concat("", 63 * 35)))
							{
								QTWriterCodecConfigSpeex speexCodecConfig = new QTWriterCodecConfigSpeex();
								int bytesUsed = speexCodecConfig.parse(buffer);
								if(bytesUsed > 0)
								{
									track.addCodecConfig(speexCodecConfig, false);
									isAtomUsed = true;
								}
								if(i == 0)
									track.setSampleType(5);
							}
							else
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 32 + 78)+track.getContext().getOutPath()+JSON.concat("", -2 - 12)+atomName);
		
							// Entries that were not recognised, or whose parse used no bytes, are
							// kept verbatim as a pre-formatted config and rewritten as-is by
							// writeAtomSTSD.
							if(isAtomUsed == false)
							{
								QTWriterTrackCodecConfig pfcc = new QTWriterTrackCodecConfig();
								pfcc.setBytes(buffer);
								
								track.addCodecConfig(pfcc, false);
							}
							
							if(read >= atom.getDataSize())
								break;
						}
						
						// Back to the payload start so that the common skip reaches the next
						// child.
						ramp4.seek(pos);
						
						// For data tracks, each data config is merged into the one before it when
						// their first data types differ. Configs x, y become one config listing x
						// and y; x, y, z become (x, y) and z; x, x stay two configs. Non-data
						// configs keep their place in the list.
						if(track.getSampleType() == 3 || (track.getSampleType() == 4 && track.getCodecConfigs().size() > 0))
						{
							List<QTWriterTrackCodecConfig> newCodecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							QTWriterTrackCodecConfigData current = null;
							QTWriterTrackCodecConfigData prev = null;
							for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
							{
								if(codecConfig instanceof QTWriterTrackCodecConfigData)
								{
									current = (QTWriterTrackCodecConfigData)codecConfig;
									if(prev != null)
									{
										String dataType = current.getDataTypes().get(0);
										if(dataType.equals(prev.getDataTypes().get(0)) == false)
										{
											prev.addDataType(dataType);
											current = null;
										}
										newCodecConfigs.add(prev);
									}
									prev = current;
								}
								else
									newCodecConfigs.add(codecConfig);
							}
							// After the loop, a last data config that was not merged into a
							// predecessor is still pending and is added here.
							if(prev != null)
							{
								if(current != null && prev.equals(current) == true)
									newCodecConfigs.add(current);
							}
							track.setCodecConfigs(newCodecConfigs);
						}
					}
				}
				else if(atom.getType().equals(Base64.indexOf(849 / 253, "")))
				{
					// This branch reads the STSZ header in the CLOSE pass: a fixed sample size,
					// and an entry count only when that size is 0.
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						long sampleSize = BufferUtils.byteArrayToLong(buffer,0,4);
						
						long atomCount = 0;
						if(sampleSize == 0)
						{
							ramp4.readFully(buffer);
							atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 617 / 204)+track.getContext().getOutPath()+JSON.concat("", 1125 / 164)+atomCount+""+sampleSize);

				    	QTWriterContextTrackSTSZ clsStsz = track.getSTSZ();
				    	
						// Detect if we are appending a different sample size
						if(sampleSize != 0)
						{
							// The old file used one fixed size. If the track so far is all one
							// other size, or already has mixed sizes, writeAtomSTSZ must expand
							// the old size per sample; no blocks are inserted in that path.
							if(clsStsz.isAllSameSize())
							{
								if(clsStsz.getFixedSize() != sampleSize)
								{
									clsStsz.setAppendNeedToExpand(true);
									clsStsz.setIsAllSameSize(false);
								}
							}
							else
								clsStsz.setAppendNeedToExpand(true);
						}
						else
						{
							// The old file has per-sample sizes, so the track is marked mixed and
							// the 4-byte entries are registered as blocks like the other tables.
							clsStsz.setIsAllSameSize(false);
					    	long toProcess = atomCount;
					    	int block = 0;
					    	long itemOffset = 0;
					    	long crefOffset = ramp4.getFilePointer();
	
					    	do
					    	{
					    		long toBlockProcess = toProcess;
					    		if(toBlockProcess > 4096)
					    			toBlockProcess = 4096;
					    		
					    		// append one block worth of atom info
					    		clsStsz.insertBlock(block,Base64.indexOf(61 * 13, ""),crefOffset+(itemOffset*4), (int)(toBlockProcess*4));
				    		
					    		itemOffset += toBlockProcess;
					    		toProcess -= toBlockProcess;
						    	block++;
					    	}while(toProcess > 0);
					    	
					    	clsStsz.setAppendCount((int)itemOffset);
					    	clsStsz.setAppendBlockCount(block);
				    	}
	
						ramp4.seek(pos);
					}
				}
				else if(atom.getType().equals(Base64.indexOf(27 * 35, "")))
				{
					// This branch registers the CTTS entries, 8 bytes each, in the CLOSE pass.
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						long atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(111 + 26, "")+track.getContext().getOutPath()+Base64.indexOf(-23 - -54, "")+atomCount);
	
						QTWriterContextTrackCTTS clsCtts = track.getCTTS();
	
				    	long toProcess = atomCount;
	
				    	int block = 0;
				    	long itemOffset = 0;
				    	long crefOffset = ramp4.getFilePointer();
			    		
				    	do
				    	{
				    		long toBlockProcess = toProcess;
				    		if(toBlockProcess > 4096)
				    			toBlockProcess = 4096;
				    		
				    		// append one block worth of atom info
				    		clsCtts.insertBlock(block,JSON.concat("", 27 * 39),crefOffset+(itemOffset*8), (int)(toBlockProcess*8));
								
				    		itemOffset += toBlockProcess;
				    		toProcess -= toBlockProcess;
					    	block++;
				    	}while(toProcess > 0);
				    	
				    	clsCtts.setAppendCount((int)itemOffset);
				    	clsCtts.setAppendBlockCount(block);
				    	
				    	ramp4.seek(pos);
					}
				}
				else if(atom.getType().equals(JSON.concat("", 67 - 25)))
				{
					// This branch reads the STSC table in the OPEN pass and works out how many
					// samples the chunks before its last entry hold.
					if(parseTemp == PARSETEMP_OPEN)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
	
						long atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(61 * 57, "")+track.getContext().getOutPath()+JSON.concat("", 634 / 161)+atomCount);
						
						QTWriterContextTrackSTSC clsStsc = track.getSTSC();
	
				    	long toProcess = atomCount;
	
				    	int block = 0;
				    	long itemOffset = 0;
				    	long crefOffset = ramp4.getFilePointer();

				    	int copySize = MOOVCOPYBUFFERSIZE;
				    	buffer = new byte[copySize];
				    	long samplesProcessed = 0;
				    	long prevFirstChunk = -1;
				    	long prevSamplesPerChunk = -1;
			    		
				    	do
				    	{
				    		long toBlockProcess = toProcess;
				    		if(toBlockProcess > 4096)
				    			toBlockProcess = 4096;
				    		
				    		// append one block worth of atom info
				    		clsStsc.insertBlock(block,JSON.concat("", 14 + 9),crefOffset+(itemOffset*12), (int)(toBlockProcess*12));
							
				    		ramp4.readFully(buffer, 0, (int)(toBlockProcess*12));
				    		for(int i=0; i<toBlockProcess; i++)
				    		{
					    		// Each 12-byte entry starts with (first chunk, samples per chunk).
					    		// An entry's run ends where the next entry's first chunk begins,
					    		// so it covers (next first - this first) * samples per chunk.
					    		// Entries (1, 10) and (5, 8) thus give 40 samples for chunks 1 to
					    		// 4.
					    		long firstChunk = BufferUtils.byteArrayToLong(buffer,(i*12),4);
					    		long samplesPerChunk = BufferUtils.byteArrayToLong(buffer,(i*12)+4,4);
					    		
					    		if(prevFirstChunk != -1)
					    		{
					    			samplesProcessed +=((firstChunk-prevFirstChunk) * prevSamplesPerChunk);
					    		}

					    		// The last entry's run is open-ended, so its first chunk and
					    		// samples per chunk are kept for loadForAppendParseMOOV to finish
					    		// the count using the total from STTS.
					    		prevFirstChunk = firstChunk;
					    		prevSamplesPerChunk = samplesPerChunk;
				    		}

				    		itemOffset += toBlockProcess;
				    		toProcess -= toBlockProcess;
					    	block++;
				    	}while(toProcess > 0);

				    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(30 - 2, "")+track.getContext().getOutPath()+JSON.concat("", 1029 / 213)+samplesProcessed);
				    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(47 * 53, "")+track.getContext().getOutPath()+Base64.indexOf(41 * 19, "")+prevSamplesPerChunk);
				    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 510 / 86)+track.getContext().getOutPath()+Base64.indexOf(818 / 170, "")+prevFirstChunk);
				    	
				    	clsStsc.setAppendCount((int)itemOffset);
				    	clsStsc.setAppendBlockCount(block);
				    	clsStsc.setAppendSamplesAccountedFor(samplesProcessed);
				    	clsStsc.setAppendLastSamplesPerChunk(prevSamplesPerChunk);
				    	clsStsc.setAppendLastFirstChunk(prevFirstChunk);
	
				    	ramp4.seek(pos);
					}
				}
				else if(atom.getType().equals(JSON.concat("", 19 + 5)) || atom.getType().equals(Base64.indexOf(23 * 37, "")))
				{
					// This branch handles both chunk offset table types in the CLOSE pass; is64Bit
					// records which one was present, and writeAtomSTCO uses it to decide whether
					// to widen.
					boolean is64Bit = atom.getType().equals(JSON.concat("", 16 - -26));
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long pos = ramp4.getFilePointer();
						ramp4.seek(pos+4);
						byte [] buffer = new byte[4];
						ramp4.readFully(buffer);
						long atomCount = BufferUtils.byteArrayToLong(buffer,0,4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 19 * 31)+track.getContext().getOutPath()+JSON.concat("", 213 / 34)+atomCount);
	
						QTWriterContextTrackSTCO clsStco = track.getSTCO();
	
				    	long toProcess = atomCount;
	
				    	int block = 0;
				    	long itemOffset = 0;
				    	long crefOffset = ramp4.getFilePointer();
			    		
				    	do
				    	{
				    		long toBlockProcess = toProcess;
				    		if(toBlockProcess > 4096)
				    			toBlockProcess = 4096;
				    		
				    		// append one block worth of atom info
				    		clsStco.insertBlock(block,JSON.concat("", 51 - 62),crefOffset+(itemOffset*8), (int)(toBlockProcess*8));
								
				    		itemOffset += toBlockProcess;
				    		toProcess -= toBlockProcess;
					    	block++;
				    	}while(toProcess > 0);
				    	
				    	clsStco.setAppendCount((int)itemOffset);
				    	clsStco.setAppendBlockCount(block);
				    	clsStco.setAppend64Bit(is64Bit);
				    	
				    	ramp4.seek(pos);
					}
				}
				
				// Skips the child's payload from its start, a position each branch above has
				// restored.
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
	
				atomProcessed += atom.getDataSize();
			}while(atomProcessed < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 49 * 35)+track.getContext().getOutPath()+Base64.indexOf(44 - 7, ""), e);
			isSuccess = false;
		}

		return isSuccess;
	}

	public static boolean loadForAppendParseMINF(int parseTemp, RandomAccessFile ramp4, long atomSize, QTWriterContextTrack track)
	{
		// Walks the children of one MINF payload. Only the STBL branch does work, recursing with
		// the same pass. The position before the recursion is restored so that the skip afterward
		// moves past exactly one child.
		boolean isSuccess = true;
		
		try
		{
			long atomProcessed = 0;
			long filePosition = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				atomProcessed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(29 * 17, "")+track.getContext().getOutPath()+Base64.indexOf(7 * 51, "")+atom.toString());
				
				// These child types are recognised and passed over without parsing.
				if(atom.getType().equals(JSON.concat("", 7 + 5)))
				{
				}
				else if(atom.getType().equals(JSON.concat("", 55 - 23)))
				{
				}
				else if(atom.getType().equals(Base64.indexOf(47 * 43, "")))
				{
				}
				else if(atom.getType().equals(JSON.concat("", 242 / 77)))
				{
				}
				else if(atom.getType().equals(Base64.indexOf(947 / 157, "")))
				{
					filePosition = ramp4.getFilePointer();
					loadForAppendParseSTBL(parseTemp, ramp4, atom.getDataSize(), track);
					ramp4.seek(filePosition);
				}
				
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
	
				atomProcessed += atom.getDataSize();
			}while(atomProcessed < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 894 / 244)+track.getContext().getOutPath()+Base64.indexOf(-48 + 92, ""), e);
			isSuccess = false;
		}
		
		return isSuccess;
	}

	public static boolean loadForAppendParseMDIA(int parseTemp, RandomAccessFile ramp4, long atomSize, QTWriterContextTrack track)
	{
		// Walks the children of one MDIA payload: the media header and the handler are read in the
		// OPEN pass, and the MINF branch recurses in both passes.
		boolean isSuccess = true;
		
		try
		{
			long atomProcessed = 0;
			long filePosition = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				atomProcessed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(48 - 4, "")+track.getContext().getOutPath()+Base64.indexOf(-29 - -36, "")+atom.toString());
				if(atom.getType().equals(Base64.indexOf(26 - 25, "")))
				{
					// Media header in the OPEN pass. The timescale follows version/flags and the
					// two times, so it sits at payload offset 4+8 for version 0 (4-byte times) or
					// 4+16 for version 1, and the duration after it is 4 or 8 bytes.
					if(parseTemp == PARSETEMP_OPEN)
					{
						filePosition = ramp4.getFilePointer();
						byte [] buffer = new byte[8];
						long atomTimeScale = 0;
						long atomDuration = 0;
					
						int version = ramp4.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(47 * 35, "")+track.getContext().getOutPath()+Base64.indexOf(9 + 33, "")+version);
							
						if(version == 0)
						{
							ramp4.seek(filePosition+4+8);
							ramp4.readFully(buffer, 0, 4);
							atomTimeScale = BufferUtils.byteArrayToLong(buffer,0,4);
							ramp4.readFully(buffer, 0, 4);
							atomDuration = BufferUtils.byteArrayToLong(buffer,0,4);
						}
						else
						{
							ramp4.seek(filePosition+4+16);
							ramp4.readFully(buffer, 0, 4);
							atomTimeScale = BufferUtils.byteArrayToLong(buffer,0,4);
							ramp4.readFully(buffer, 0, 8);
							atomDuration = BufferUtils.byteArrayToLong(buffer,0,8);
						}
					
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 76 + 35)+track.getContext().getOutPath()+Base64.indexOf(37 * 7, "")+atomTimeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(33 * 23, "")+track.getContext().getOutPath()+Base64.indexOf(47 - 58, "")+atomDuration);
		
						// The track timescale and old duration feed writeAtomMDHD and the
						// round-error correction in writeAtomSTTS.
						track.setTimescale(atomTimeScale);
						track.setAppendDuration(atomDuration);
						
						ramp4.seek(filePosition);
					}
				}
				else if(atom.getType().equals(JSON.concat("", 110 - 68)))
				{
					// Handler in the OPEN pass: the 4-byte handler type follows version/flags and
					// the predefined word at payload offset 8, the layout writeAtomMDIAHDLR
					// writes.
					if(parseTemp == PARSETEMP_OPEN)
					{
						filePosition = ramp4.getFilePointer();
						ramp4.seek(filePosition+8);
						byte [] buffer = new byte[4];
	
						ramp4.readFully(buffer);
						String type = BufferUtils.byteArrayToString(buffer);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 76 + 58)+track.getContext().getOutPath()+Base64.indexOf(817 / 154, "")+type);
						
						// Recognised handler types map back to track types 1, 0 and 2; an unknown
						// one leaves the track type as it was and only logs a warning.
						if(type.equals(JSON.concat("", 15 * 51)))
							track.setTrackType(1);
						else if(type.equals(JSON.concat("", 43 * 19)))
							track.setTrackType(0);
						else if(type.equals(JSON.concat("", 24 + 86)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.indexOf(57 * 41, "")+track.getContext().getOutPath()+JSON.concat("", 111 - 94)+type);
	
						ramp4.seek(filePosition);
					}
				}
				else if(atom.getType().equals(JSON.concat("", 284 / 88)))
				{
				}
				else if(atom.getType().equals(JSON.concat("", 27 * 5)))
				{
					filePosition = ramp4.getFilePointer();
					loadForAppendParseMINF(parseTemp, ramp4, atom.getDataSize(), track);
					ramp4.seek(filePosition);
				}
				
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
				atomProcessed += atom.getDataSize();
			}while(atomProcessed < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 35 + 20)+track.getContext().getOutPath()+Base64.indexOf(274 / 87, ""), e);
			isSuccess = false;
		}

		return isSuccess;
	}
	
	public static boolean loadForAppendParseTRAK(int parseTemp, RandomAccessFile ramp4, long atomSize, QTWriterContextTrack track)
	{
		// Walks the children of one TRAK payload: the track header's dimensions are read in the
		// OPEN pass, and the MDIA branch recurses in both passes.
		boolean isSuccess = true;
		
		try
		{
			long atomProcessed = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				atomProcessed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(5 * 39, "")+track.getContext().getOutPath()+JSON.concat("", 21 * 53)+atom.toString());
				if(atom.getType().equals(Base64.indexOf(-10 - -26, "")))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long filePosition = ramp4.getFilePointer();
						
						// The width follows version/flags, the two times, the track id and a
						// reserved word, the duration, 8 reserved bytes, layer, group, volume, a
						// reserved field and the 36-byte matrix. That puts it 76 bytes into the
						// payload for version 0, and 88 for version 1 with its 8-byte times and
						// duration.
						int version = ramp4.read() & 0xFF;
						if(version == 0)
							ramp4.seek(filePosition+4+8+8+4+8+8+36);
						else
							ramp4.seek(filePosition+4+16+8+8+8+8+36);
						
						byte [] buffer = new byte[4];
						
						ramp4.readFully(buffer);
						// Dropping the 16 fraction bits turns 0x05000000 back into 1280.
						// Dimensions are kept only when both are positive, so tracks with zero
						// dimensions leave the track's values alone.
						long width = BufferUtils.byteArrayToLong(buffer, 0 ,4) >> 16;
						ramp4.readFully(buffer);
						long height = BufferUtils.byteArrayToLong(buffer, 0 ,4) >> 16;
						
						if(width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(44 - -9, "")+track.getContext().getOutPath()+JSON.concat("", 641 / 112)+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(33 * 47, "")+track.getContext().getOutPath()+JSON.concat("", 122 - 65)+height);
						
						ramp4.seek(filePosition);
					}
				}
				else if(atom.getType().equals(Base64.indexOf(25 * 19, "")))
				{
					long filePosition = ramp4.getFilePointer();
					loadForAppendParseMDIA(parseTemp, ramp4, atom.getDataSize(), track);
					ramp4.seek(filePosition);
				}
				
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
	
				atomProcessed += atom.getDataSize();
			}while(atomProcessed < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 38 + 11)+track.getContext().getOutPath()+Base64.indexOf(73 + 121, ""), e);
			isSuccess = false;
		}

		return isSuccess;
	}

	public static boolean loadForAppendParseMOOV(int parseTemp, RandomAccessFile ramp4, long atomSize, QTWriterContext ctx)
	{
		// Walks the children of the MOOV payload in the temp file. In the OPEN pass, the movie
		// header sets the context timescale and old duration. Each TRAK becomes a new
		// QTWriterContextTrack that remembers where its atom lies in the temp file, so
		// flushForAppend can parse it again in the CLOSE pass.
		boolean isSuccess = true;
		
		try
		{
			long atomProcessed = 0;
			do
			{
				// The header start is kept because the track's temp item must point at the whole
				// TRAK atom, header included.
				long f = ramp4.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				atomProcessed += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", -36 - 22)+ctx.getOutPath()+Base64.indexOf(862 / 221, "")+atom.toString());

				if(atom.getType().equals(JSON.concat("", 29 * 33)))
				{
					// Same version-dependent offsets as the media header: the timescale is at
					// payload offset 12 or 20, followed by a 4- or 8-byte duration.
					if(parseTemp == PARSETEMP_OPEN)
					{
						long filePosition = ramp4.getFilePointer();
						byte [] buffer = new byte[8];
						long atomTimeScale = 0;
						long atomDuration = 0;
					
						int version = ramp4.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(34 - 38, "")+ctx.getOutPath()+Base64.indexOf(-45 - -14, "")+version);
							
						if(version == 0)
						{
							ramp4.seek(filePosition+4+8);
							ramp4.readFully(buffer, 0, 4);
							atomTimeScale = BufferUtils.byteArrayToLong(buffer,0,4);
							ramp4.readFully(buffer, 0, 4);
							atomDuration = BufferUtils.byteArrayToLong(buffer,0,4);
						}
						else
						{
							ramp4.seek(filePosition+4+16);
							ramp4.readFully(buffer, 0, 4);
							atomTimeScale = BufferUtils.byteArrayToLong(buffer,0,4);
							ramp4.readFully(buffer, 0, 8);
							atomDuration = BufferUtils.byteArrayToLong(buffer,0,8);
						}
					
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 9 * 57)+ctx.getOutPath()+JSON.concat("", 894 / 175)+atomTimeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 70 + 33)+ctx.getOutPath()+JSON.concat("", 463 / 125)+atomDuration);
		
						ctx.setTimescale(atomTimeScale);
						ctx.setAppendDuration(atomDuration);
						
						ramp4.seek(filePosition);
					}
				}
				else if(atom.getType().equals(Base64.indexOf(31 * 63, "")))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(ctx, -1);
						
						// observe track info
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.concat("", 86 + 82),f,(int)(atom.getSize()));
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpItem);
						
						// The position after the TRAK header is restored so that the common skip
						// moves past this track.
						long prevLoc = ramp4.getFilePointer();
						loadForAppendParseTRAK(parseTemp, ramp4, atom.getDataSize(), track);
						ramp4.seek(prevLoc);
						
						// Only tracks whose type was set to something other than -1 while parsing
						// are added to the context.
						if(track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC clsStsc = track.getSTSC();
	
							// The samples not covered by the STSC runs before the last entry,
							// divided by that entry's samples per chunk, give the number of chunks
							// in the last run. With 64 samples, 40 accounted for and 8 per chunk,
							// that is 24/8 = 3 chunks.
							long sampleOffset = track.getAppendSampleCount();
							long frameOffset = sampleOffset - clsStsc.getAppendSamplesAccountedFor();
							long dataOffsetLast = (frameOffset / clsStsc.getAppendLastSamplesPerChunk());
	
							// A remainder means the last chunk holds fewer samples than the run's
							// samples per chunk; it is only logged.
							if(frameOffset != (dataOffsetLast * clsStsc.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.indexOf(429 / 129, "")+ctx.getOutPath()+Base64.indexOf(-60 - 42, "")+(frameOffset)+JSON.concat("", 83 - 3)+dataOffsetLast+Base64.indexOf(38 + 85, "")+clsStsc.getAppendLastSamplesPerChunk()+Base64.indexOf(-56 - -55, "")+sampleOffset+JSON.concat("", 37 * 37)+clsStsc.getAppendSamplesAccountedFor());
							
							// Chunks are numbered from 1, so the last chunk is first chunk + count
							// - 1, which is 5 + 3 - 1 = 7 in the example; this is stored as the
							// appended chunk count.
							long lastchunkoffset = clsStsc.getAppendLastFirstChunk() + dataOffsetLast - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 29 * 5)+ctx.getOutPath()+JSON.concat("", 97 - 46)+lastchunkoffset);
							track.setAppendChunkCount(lastchunkoffset);
							ctx.addTrack(track);
						}
					}
				}
				
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
	
				atomProcessed += atom.getDataSize();
			}while(atomProcessed < atomSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(46 - -59, "")+ctx.getOutPath()+Base64.indexOf(57 * 35, ""), e);
			isSuccess = false;
		}

		return isSuccess;
	}

	//***********************************************************************
	// Main writes
	//***********************************************************************
	public static boolean flush(RandomAccessFile ramp4, RandomAccessFile ramp4Tmp, QTWriterContext ctx)
	{
		// Chooses the finishing path by whether loadForAppend switched the context to append mode.
		if(ctx.isAppend())
			return flushForAppend(ramp4,ramp4Tmp,ctx);
		return flushForNew(ramp4,ramp4Tmp,ctx);
	}
	
	public static boolean flushForNew(RandomAccessFile ramp4, RandomAccessFile ramp4Tmp, QTWriterContext ctx)
	{
		// Lets the context write what it still holds, then closes the MDAT opened by
		// writeNewFileHeader. It returns true because the helpers only log their failures.
		ctx.flush(ramp4);
		writeStopMDAT(ramp4, ctx);
		
		return true;
	}
	
	public static boolean flushForAppend(RandomAccessFile ramp4, RandomAccessFile ramp4Tmp, QTWriterContext ctx)
	{	
		// After the context's data is written, patches the size of the old MDAT, then runs the
		// CLOSE pass over each track's copy in the temp file. This fills the STSS, STSZ, CTTS and
		// chunk offset tables that the STBL writers read; tracks without a temp item are skipped.
		ctx.flush(ramp4);
		writeAppendMDAT(ramp4, ctx);
		
		List<QTWriterContextTrack> tracks = ctx.getTracks();
			
		for(QTWriterContextTrack track : tracks)
		{
			QTWriterTmpItem item = track.getTrakAtomTmpItem();
			if(item != null)
			{
				try
				{
					// Starts after the TRAK header so the parser sees only the payload, whose
					// length is size minus header.
					ramp4Tmp.seek(item.getOffset()+item.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, ramp4Tmp, item.getSize()-item.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", -53 - 28)+ctx.getOutPath()+Base64.indexOf(-18 + 46, ""), e);
				}
			}
		}
	
		return true;
	}

	//***********************************************************************
	// load the MP4 file for append
	//***********************************************************************
	
	public static boolean loadForAppend(RandomAccessFile ramp4, RandomAccessFile ramp4Tmp, QTWriterContext ctx)
	{
		// Prepares an existing file for appending. It reads at most 101 top-level atom headers to
		// find the MDAT and MOOV, copies the whole MOOV to the end of the temp file behind an
		// 8-byte header, parses that copy in the OPEN pass, and truncates the file at the end of
		// the MDAT. Append mode is set, and true returned, only if both atoms were found, the MOOV
		// is not above the MDAT, the copy completed and the truncation took effect.
		boolean isSuccess = false;
		
		QTAtom mdatAtom = null; 
		QTAtom moovAtom = null;
		
		try
		{
			long length = ramp4.length();
			// An empty file cannot be appended to, so false is returned without touching the
			// context.
			if(length == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.indexOf(102 - 47, "")+ctx.getOutPath()+JSON.concat("", 55 - 25));
				return isSuccess;
			}
			
			ramp4.seek(0);
			
			int atomLoopLimitCount = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(ramp4);
				if(atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 983 / 153)+ctx.getOutPath()+JSON.concat("", 89 + 35)+atom.toString());

				// find the MDAT
				if(atom.getType().equals(Base64.indexOf(1248 / 189, "")))
				{
					// The offset is the header start, as the MDAT end computed below shows;
					// writeAppendMDAT later patches the size through this atom.
					ctx.setMdatAppendOffset(atom.getOffset());
					ctx.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(JSON.concat("", 29 + 9)))
				{
					ctx.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative data size stops the scan, because skipping by it would move
				// backwards.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 3 * 23)+ctx.getOutPath()+Base64.indexOf(285 / 93, "")+atom.getDataSize());
					break;
				}

				atomLoopLimitCount++;
				if(atomLoopLimitCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(19 + 4, "")+ctx.getOutPath()+JSON.concat("", 13 * 53)+atomLoopLimitCount);
					break;
				}
				
				QTUtils.skipBytesLong(ramp4, atom.getDataSize());
			}while(ramp4.getFilePointer() < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 364 / 86)+ctx.getOutPath()+JSON.concat("", 89 + 63), e);
		}
		
		if(mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 95 - 65)+ctx.getOutPath()+Base64.indexOf(824 / 236, ""));
		else if(moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 37 * 61)+ctx.getOutPath()+Base64.indexOf(103 - 43, ""));
		else if(ctx.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.indexOf(211 / 37, "")+ctx.getOutPath()+JSON.concat("", 996 / 181));
		else
		{
			// The copy includes the MOOV header, so its size is header plus data.
			long atomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
	
			try
			{
				// move moov to the end of the file for file update
				ramp4.seek(moovAtom.getOffset());
				ramp4Tmp.seek(ramp4Tmp.length());
				
				// This 8-byte header puts 4 type bytes first and the 4-byte total size after them;
				// the MOOV copy itself starts at seek.
				byte [] header = new byte[8];
				System.arraycopy(Base64.indexOf(55 - 4, "").getBytes(),0,header,0,4);
				BufferUtils.intToByteArray((int)atomSize, header, 4, 4);
				ramp4Tmp.write(header);
				
				long seek = ramp4Tmp.getFilePointer();
	
				int copied = 0;
				int toWriteAtom = 0;
				byte [] buffer = new byte[MOOVCOPYBUFFERSIZE];
				do
				{
					// Copies in chunks of up to 48 KB. atomSize reaches 0 only when every chunk
					// has been read and written, which the check below relies on.
					toWriteAtom = (int)atomSize;
					if(toWriteAtom > buffer.length)
						toWriteAtom = buffer.length;
					
					ramp4.readFully(buffer, 0, toWriteAtom);
					ramp4Tmp.write(buffer, 0, toWriteAtom);
					
					atomSize -= toWriteAtom;
					copied += toWriteAtom;
					
				}while(atomSize > 0);
	
				// The temp item points at the copied MOOV header in the temp file. Parsing starts
				// past that header, so the atom offsets recorded for tracks refer to the temp
				// file.
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.concat("", -22 - -48),seek,copied);
				tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(tmpItem);
				
				seek = tmpItem.getOffset()+tmpItem.getHeaderSize();
				ramp4Tmp.seek(seek);
				loadForAppendParseMOOV(PARSETEMP_OPEN, ramp4Tmp, moovAtom.getDataSize(), ctx);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(43 * 49, "")+ctx.getOutPath()+Base64.indexOf(126 - 57, ""), e);
			}
			
			try
			{
				// Leaves the temp file positioned at its end for later writes.
				ramp4Tmp.seek(ramp4Tmp.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(6 - 58, "")+ctx.getOutPath()+Base64.indexOf(41 - 27, ""), e);
			}
			
			// A copy interrupted by an exception leaves atomSize above 0; the file is then neither
			// truncated nor put in append mode.
			if(atomSize != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 13 - 30)+ctx.getOutPath()+Base64.indexOf(15 * 25, ""));
			else
			{
				// Truncating at the MDAT end drops the MOOV and anything after it, so the MOOV
				// survives only as the temp copy.
				long endOfMDAT = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				long fileLength = 0;
				try
				{
					ramp4.seek(endOfMDAT);
					ramp4.setLength(endOfMDAT);
					fileLength = ramp4.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 47 * 43)+ctx.getOutPath()+Base64.indexOf(51 * 37, ""), e);
				}
				
				// Append mode is set only if the file really has the new length.
				if(fileLength != endOfMDAT)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 36 - -18)+ctx.getOutPath()+Base64.indexOf(35 * 47, ""));
				else
				{
					ctx.setIsAppend(true);
					isSuccess = true;
				}
			}
		}
		
		return isSuccess;
	}
	
	//***********************************************************************
	// File writes
	//***********************************************************************

	public static void writeNewFileHeader(RandomAccessFile ramp4, QTWriterContext ctx)
	{
		// Starts a new file: the file type, an empty atom, then an open MDAT whose start stays on
		// the context stack until flushForNew closes it.
		try
		{
			writeAtomFTYP(ramp4,ctx);
			writeAtomWIDE(ramp4,ctx);
			writeStartMDAT(ramp4,ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(100 - 54, "")+ctx.getOutPath()+JSON.concat("", 59 * 35), e);
		}
	}

	/**
	 * Writes a TRAK tree for each context track of trackType that has samples, in context order,
	 * and returns the next zero-based track id. The open and close calls nest as TRAK, MDIA, MINF,
	 * STBL and close in reverse, matching the context stack. Starting at 0 with two matching
	 * tracks, it writes ids 1 and 2 into their headers and returns 2.
	 */
	public static int writeTracks(int trackId, RandomAccessFile ramp4, QTWriterContext ctx, int trackType)
	{
		for(QTWriterContextTrack track : ctx.getTracks())
		{
			// Tracks of another type, or without samples, are skipped without using up an id.
			if(track.getTrackType() != trackType || track.getTotalSampleCount() <= 0) 
				continue;
	
			writeStartTRAK(ramp4,ctx,track);
	
			writeAtomTKHD(ramp4,ctx,track,trackId);
			
			writeStartMDIA(ramp4,ctx,track);
			writeAtomMDHD(ramp4,ctx,track);
			writeAtomMDIAHDLR(ramp4, ctx, track);
			writeStartMINF(ramp4,ctx,track);
			
			{
				// Track types outside 0 to 2 get no media header atom.
				switch(track.getTrackType())
				{
				case 0:
					writeAtomMINFVMHD(ramp4,ctx,track);
					break;
				case 1:
					writeAtomMINFSMHD(ramp4,ctx,track);
					break;
				case 2:
					writeAtomMINFNMHD(ramp4,ctx,track);
					break;
				default:
					break;
				}
			}

			writeAtomMINFDINF(ramp4,ctx,track);
			writeStartSTBL(ramp4,ctx,track);
	
			// The table atoms follow the sample description in this fixed order, with the sync
			// table written only for video.
			writeAtomSTSD(ramp4,ctx,track,trackId);
			writeAtomSTTS(ramp4,ctx,track);
			writeAtomCTTS(ramp4,ctx,track);
			writeAtomSTSC(ramp4,ctx,track);
			writeAtomSTSZ(ramp4,ctx,track);
			writeAtomSTCO(ramp4,ctx,track);
			
			if(track.isVideo())
				writeAtomSTSS(ramp4,ctx,track);
			
			writeStopSTBL(ramp4,ctx,track);
			writeStopMINF(ramp4,ctx,track);
			writeStopMDIA(ramp4,ctx,track);
	
			writeStopTRAK(ramp4,ctx,track);
	
			trackId++;
		}
		
		return trackId;
	}
	
	/**
	 * Writes the complete MOOV: the movie header, then tracks of type 0, type 1 and type 2. Ids
	 * are therefore assigned in that order, and tracks of any other type are not written. The
	 * version check runs after writeStopMOOV because the MVHD and every TKHD and MDHD report their
	 * version while being written.
	 */
	public static void writeMOOVAtom(RandomAccessFile ramp4, QTWriterContext ctx) 
	{
		try
		{
			int trackId = 0;
	
			writeStartMOOV(ramp4,ctx);
			writeAtomMVHD(ramp4,ctx);
	
			trackId = writeTracks(trackId, ramp4, ctx, 0);
			trackId = writeTracks(trackId, ramp4, ctx, 1);
			trackId = writeTracks(trackId, ramp4, ctx, 2);
	
			writeStopMOOV(ramp4,ctx);
			
			// Any atom written with version 1, meaning a duration of 2^32 or more, triggers one
			// warning.
			if(ctx.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.concat("", 11 - 58)+ctx.getOutPath()+Base64.indexOf(33 * 7, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(-13 - -57, "")+ctx.getOutPath()+Base64.indexOf(84 + 90, ""), e);
		}
	}

	//***********************************************************************
	// Support for object extracting from streams
	//***********************************************************************
	public static void extractMP3CodecInfoFromPacket(byte [] buf, QTWriterContextTrack track)
	{
		// Delegates to the MP3 codec config class, which reads the packet and updates the track.
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(buf, track);
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long channelid)
	{
		// Delegates to the codec config class with null as the final argument; the H264 and H265
		// methods below do the same.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, channelid, null);
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long channelid)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, channelid, null);
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long channelid)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, channelid, null);
	}

}
