/*
 * Parses an atom tree from a random-access reader into QTMediaContainer and its atom objects:
 * track and sample tables, user data, edit lists, fragments and protection boxes.
 * parseQTMediaContainer walks the top level and hands atoms to parsers that descend in turn, from
 * parseAtommoov through parseAtomtrak, parseAtommdia and parseAtomminf to parseAtomstbl, and from
 * parseAtommoof to parseAtomtraf. Each parser starts just past a header read by readAtomHeader and
 * must leave the reader just past that atom, since callers only add getSize to their own offsets.
 * QTParseContext and the per-track fragment data in QTMediaContainer and QTAtommoof carry state
 * between calls, filled in file order.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static members and no instance state, so the parsers share data solely through their
 * arguments.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Number of key ID bytes read after the 3-byte algorithm ID and 1-byte IV size, both in the
	 * per-fragment index built by parseAtomtraf and in the per-track info built by parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16 identifier bytes read from a uuid child in
	 * parseAtomsinf; UUID_FRAGBOX plays the same role in parseAtomtraf and UUID_PROTECTIONBOX in
	 * parseAtommoov.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Guards allocations whose length comes from the file. A negative size, such as atomSize-8 for
	 * a declared size of 4, throws before any array is created. So does a size larger than the
	 * enclosing payload.
	 */
	private static void checkDataSize(long size, long limit) throws Exception
	{
		if (size < 0 || size > limit)
			throw new Exception("Invalid atom data size: " + size + " (limit: " + limit + ")");
	}
	
	/**
	 * Moves the pointer sbytes forward from its current position. A failing seek is printed to
	 * standard output and swallowed, so the caller carries on and no exception reaches the atom
	 * loops.
	 */
	public static void skipBytesLong(IRandomAccessReader br, long sbytes)
	{
		try
		{
			br.seek(br.getFilePointer()+sbytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(512 / 94, "") + e.toString());
		}
	}
	
	/**
	 * Same relative skip for a plain RandomAccessFile, again printing and swallowing any failure.
	 */
	public static void skipBytesLong(RandomAccessFile br, long sbytes)
	{
		try
		{
			br.seek(br.getFilePointer() + sbytes);
		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", -31 - -39) + e.toString());
		}
	}
	
	/**
	 * Reads the header at the current position: a 4-byte size field, then a 4-byte type name, plus
	 * an 8-byte extended size when the 4-byte field equals 1. The returned QTAtom records the
	 * header's start offset, the total size and the header length. A size field of 0 is passed
	 * through unchanged, and the callers' loops throw on it.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader br) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long fileOffset = br.getFilePointer();
			int atomHeaderSize = 0;
			// fourcc2 holds the first four bytes, the size field; the same 4-byte array is then
			// reused for the type name.
			long fourcc2 = 0;
			byte[] atomType = new byte[4];
			
			br.read(atomType, 0, 4);
			fourcc2 = BufferUtils.byteArrayToLong(atomType, 0, 4);
			atomHeaderSize+=4;
			
			br.read(atomType, 0, 4);
			atomHeaderSize+=4;
			
			String atomTypeName = new String(atomType, JSON.concat("", 1268 / 243));
	
			long atomSize = 0;
	
			// A size field of 1 means the real length follows in 8 bytes, so an extended size of
			// 5000000000 gives atomSize 5000000000 and atomHeaderSize 16 instead of 8.
			if (fourcc2 == 1)
			{
				byte[] bsize = new byte[8];
				br.read(bsize, 0, 8);
			    atomSize = BufferUtils.byteArrayToLong(bsize, 0, 8);
				atomHeaderSize+=8;
			}
			else
				atomSize = fourcc2;
	
			// fileOffset was taken before any header byte was read, so it marks the atom's first
			// byte, not its payload.
			atom = new QTAtom(atomTypeName, fileOffset, atomSize, atomHeaderSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Same header layout read from a RandomAccessFile; readFully throws EOFException on a short
	 * read rather than returning fewer bytes.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile br) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long fileOffset = br.getFilePointer();
			int atomHeaderSize = 0;
			long fourcc2 = 0;
			byte[] atomType = new byte[4];
			
			br.readFully(atomType, 0, 4);
			fourcc2 = BufferUtils.byteArrayToLong(atomType, 0, 4);
			atomHeaderSize+=4;
			
			br.readFully(atomType, 0, 4);
			atomHeaderSize+=4;
			
			String atomTypeName = new String(atomType, JSON.concat("", 55 * 19));
	
			long atomSize = 0;
	
			if (fourcc2 == 1)
			{
				byte[] bsize = new byte[8];
				br.readFully(bsize, 0, 8);
			    atomSize = BufferUtils.byteArrayToLong(bsize, 0, 8);
				atomHeaderSize+=8;
			}
			else
				atomSize = fourcc2;
	
			atom = new QTAtom(atomTypeName, fileOffset, atomSize, atomHeaderSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * Walks the top-level atoms from the current pointer across fileSize bytes. Each recognised
	 * type goes to its parser and the rest are skipped by payload size. The atom handled by
	 * parseAtommoov is required, and its absence throws after the walk. Fragments are paired with
	 * the data atoms around them, so each QTAtommoof learns the payload offset of its sample data.
	 * The finished container is then flushed.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader br, long fileSize, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer mc = null;
		try
		{
			mc = new QTMediaContainer(JSON.concat("", 53 * 13), br.getFilePointer(), fileSize, 0);

			boolean hasMoov = false;
			boolean isFragmented = false;
			boolean hasMdatBeforeMoof = false;
			QTAtommoof lastAtom = null;
			long lastMdatPosition = -1;
			
			QTAtom atom = null;
			long dataOffset = 0;
			
			// dataOffset counts bytes consumed from the starting pointer, not absolute offsets. At
			// least 8 bytes must remain for a header, so trailing bytes shorter than a header end
			// the walk without error.
			while (dataOffset < fileSize && (fileSize-dataOffset>=8) && (atom=QTUtils.readAtomHeader(br)) != null)
			{
				// parseAtommoov reads children until their sizes add up to the payload, which
				// leaves the pointer after this atom without a trailing skip.
				if (atom.isType(JSON.concat("", 48 - -63)))
				{
					mc.setMoovAtom(parseAtommoov(br, atom, parseContext));					
					hasMoov = true; 
				}
				else if (atom.isType(Base64.indexOf(5 * 5, "")))
				{
					// The first fragment fixes the pairing rule for the file. If a data atom,
					// tracked through lastMdatPosition, came before it, every fragment takes the
					// most recent preceding data position. Otherwise each later data atom is
					// handed to the fragment before it. For the order data D1, fragment A, data
					// D2, fragment B, A gets D1 and B gets D2. For fragment A, D1, fragment B, D2,
					// A gets D1 and B gets D2 as those data atoms are reached.
					lastAtom = parseAtommoof(br, atom, parseContext, mc);
					// Evaluated only for the first fragment, because isFragmented stays true
					// afterwards.
					if (!isFragmented)
						hasMdatBeforeMoof = lastMdatPosition>=0;
					isFragmented = true;
					if (hasMdatBeforeMoof && lastAtom!=null)
						lastAtom.setMdatFileOffset(lastMdatPosition, mc);
					mc.setFragmented(true);
				}
				else if (atom.isType(JSON.concat("", -10 - -26)))
				{
					// The pointer is already past the header, so the recorded position is the
					// start of the data payload.
					lastMdatPosition = br.getFilePointer(); 
					// Only the latest fragment is updated here. A second data atom before the next
					// fragment overwrites that fragment's offset again.
					if (!hasMdatBeforeMoof && lastAtom!=null)
						lastAtom.setMdatFileOffset(lastMdatPosition, mc);
					skipBytesLong(br, atom.getDataSize());
				}
				else
				{
					skipBytesLong(br, atom.getDataSize());
				}

				// make sure we don't get stuck...
				long atomSize = atom.getSize();
				// A size of 0 or less would stop dataOffset from advancing, so the walk throws
				// instead of looping; the payload skip above has already run by then.
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(26 - -16, "")+atomSize);

				dataOffset += atomSize;
			}
			
			// A file with no atom for parseAtommoov is rejected here even when every fragment
			// parsed and the walk reached the end.
			if (!hasMoov)
				throw new Exception(Base64.indexOf(81 - 72, ""));
			
			mc.flush();
			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return mc;
	}

	/**
	 * Parses a user-data container by reading each child's 4-byte size and 4-byte type directly,
	 * so extended 64-bit child sizes are not recognised at this level. One child type has its
	 * entries size-checked and skipped. Another stores its entries through addHinfData, with a
	 * payload-type entry decoded into setPaytType and setPaytStr. A third supplies the name, and a
	 * fourth is walked as a nested container whose item list fills addIlstData. After the loop the
	 * reader is sent to the end of the parent payload.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta atom = null;
		
		try
		{
			atom = new QTAtomudta(parentAtom);
			
			// Child sizes are 32-bit ints, and dataOffset counts both the 8 header bytes and the
			// payload of each child.
			int atomSize = 0;
			byte buffer[] = new byte[4];
			// bufferFilePtr is the parent payload start; the closing seek uses it so the pointer
			// lands after the parent wherever the loop stopped.
			long bufferFilePtr = br.getFilePointer();
			long atomDataSize = parentAtom.getDataSize();
	
			long dataOffset = 0;
			
			while (dataOffset < atomDataSize)
			{
				br.read(buffer, 0, 4);
				dataOffset+=4;
				// A child size of 4 or less cannot cover its own 8-byte header, so the loop stops
				// early; the closing seek still positions the reader after the parent.
				atomSize = BufferUtils.byteArrayToInt(buffer);
	
				// catch infinite loops just in case we get some bad data
				if (atomSize <= 4)
					break;
	
				br.read(buffer, 0, 4);
				dataOffset+=4;
				String atomType = new String(buffer, JSON.concat("", 34 - 28));
			
				if (atomType.equals(JSON.concat("", 29 - -41)))
				{
					// hdataOffset counts bytes inside the child payload, where each entry is an
					// 8-byte header plus data. For a child size of 40, a 32-byte payload holding
					// two 16-byte entries gives hdataOffset 16 then 32, which ends the loop.
					int hdataOffset = 0;
					while (hdataOffset < atomSize - 8)
					{
						br.read(buffer, 0, 4);
						hdataOffset+=4;
						int hdataSize = BufferUtils.byteArrayToInt(buffer);
	
						br.read(buffer, 0, 4);
						hdataOffset+=4;
						String hdataAtomType = new String(buffer, Base64.indexOf(53 + 107, ""));
	
						// An entry size that is negative or larger than the whole parent payload
						// throws.
						if (hdataSize < 0 || hdataSize > parentAtom.getDataSize())
							throw new Exception(Base64.indexOf(85 - 45, "") + hdataSize + "" + parentAtom.getDataSize());
	
						skipBytesLong(br, hdataSize - 8);
						hdataOffset += hdataSize - 8;
					}
					
					// skip the child atom data
					dataOffset += atomSize- 8;
				}
				else if (atomType.equals(Base64.indexOf(33 * 19, "")))
				{
					int hdataOffset = 0;

					while (hdataOffset < atomSize - 8)
					{
						br.read(buffer, 0, 4);
						hdataOffset+=4;
						int hdataSize = BufferUtils.byteArrayToInt(buffer);
	
						br.read(buffer, 0, 4);
						hdataOffset+=4;
						String hdataAtomType = new String(buffer, JSON.concat("", 53 * 53));
	
						if (hdataSize < 0 || hdataSize > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 1219 / 184) + hdataAtomType + JSON.concat("", 668 / 113) + hdataSize + "" + parentAtom.getDataSize());
	
						// payload type entry
						if (hdataAtomType.equals(JSON.concat("", 57 - -52)))
						{
							// The payload-type entry is read as an 8-byte header, a 4-byte number,
							// one byte read and not kept, then a string filling the remaining
							// hdataSize-13 bytes. A 20-byte entry yields 7 string bytes. The
							// continue skips addHinfData, and hdataOffset has grown by exactly
							// hdataSize.
							br.read(buffer, 0, 4);
							hdataOffset+=4;
							int paytNum = BufferUtils.byteArrayToInt(buffer);
							br.read(buffer, 0, 1);
							hdataOffset+=1;
							byte[] paytBytes = new byte[hdataSize-1-12];
							br.read(paytBytes, 0, paytBytes.length);
							hdataOffset+=paytBytes.length;
							String paytStr = new String(paytBytes, Base64.indexOf(23 * 57, ""));
							atom.setPaytType(paytNum);
							atom.setPaytStr(paytStr);
							continue;
						}
						
						if (hdataSize > parentAtom.getDataSize())
							throw new Exception(Base64.indexOf(53 - -64, "")+hdataAtomType+JSON.concat("", 431 / 105)+hdataSize+""+parentAtom.getDataSize());
						
						// Every other entry is stored raw under its type, without its 8-byte
						// header.
						byte[] hdataBytes = new byte[hdataSize - 8];
						int dataBytesRead = br.read(hdataBytes, 0, hdataSize - 8);
						hdataOffset+=hdataSize-8;
						
						atom.addHinfData(hdataAtomType, hdataBytes);
						
						if (hdataAtomType.equals(Base64.indexOf(1296 / 225, "")))
						{
							long minPacketSize = BufferUtils.byteArrayToInt(hdataBytes);
							long maxPacketSize = BufferUtils.byteArrayToInt(hdataBytes, 4);
						}
						else if (hdataSize - 8 == 4)
						{
							long dataValue = BufferUtils.byteArrayToInt(hdataBytes);
						}
						else if (hdataSize - 8 == 8)
						{
							long dataValue = BufferUtils.byteArrayToLong(hdataBytes, 0, 8);
						}
					}
					
					// skip the child atom data
					dataOffset += atomSize- 8;
				}
				else if (atomType.equals(JSON.concat("", 28 + 29)))
				{
					// The whole child payload, atomSize-8 bytes, is checked against the parent
					// payload size and decoded as the string passed to setName.
					checkDataSize(atomSize - 8, atomDataSize);
					byte[] udtaBytes = new byte[atomSize - 8];
					br.read(udtaBytes, 0, atomSize - 8);
					dataOffset += atomSize- 8;
					atom.setName(new String(udtaBytes, Base64.indexOf(126 + 43, "")));
				}
				else if (atomType.equals(JSON.concat("", -25 - 59)))
				{
				    /*
				     * meta atom needs to be handled differently than other container atoms, so just parse directly here and use readAtomHeader() 
				     */
					long metaOffset = 0;
					// metaOffset counts bytes inside this child's payload, whose first 4 bytes are
					// skipped before the first nested header. Nested headers go through
					// readAtomHeader, so extended sizes are accepted here.
					QTAtom subatom = null;
					String metaType = null;
					
					skipBytesLong(br, 4);
					metaOffset += 4;
					while (metaOffset < atomSize - 8)
					{
						subatom = readAtomHeader(br);
						// A matching nested atom supplies metaType from the 4 bytes at offset 8 of
						// its payload; offsets 0–7 are passed over. That value gates the item-list
						// branch below, so an item list seen before it falls to the skip branch.
						if (subatom.getType().equals(JSON.concat("", 1025 / 194)))
						{
							checkDataSize(subatom.getSize() - 8, atomSize - 8);
							byte[] hdrBytes = new byte[(int)subatom.getSize() - 8];
							br.read(hdrBytes, 0, (int)subatom.getSize() - 8);
							metaOffset += subatom.getSize();
							
							System.arraycopy(hdrBytes, 8, buffer, 0, 4);
							metaType = new String(buffer, JSON.concat("", 558 / 83));
						}
						else if (subatom.getType().equals(JSON.concat("", 7 - -8)) && metaType!=null && metaType.equals(Base64.indexOf(24 - 12, "")))
						{
							// ilstOffset starts at this nested atom's own offset and grows by each
							// item's full size. Because the bound subtracts the 8 header bytes,
							// items covering the payload stop the loop at metaOffset+size-8.
							// Adding 8 back afterwards advances metaOffset by the nested atom's
							// full size.
							long ilstOffset = metaOffset;
							
						    /*
						     * ilst atom needs to be handled differently than other container atoms, so just parse directly here and use readAtomHeader() 
						     */
							
							byte[] ilstBuffer = null;
							QTAtom ilstAtom = null;
							while (ilstOffset<metaOffset+subatom.getSize()-8)
							{
								ilstAtom = readAtomHeader(br);
								int padding=0;

								// Each item is read whole after a size check against the enclosing
								// list, and padding then walks offsets inside it: bytes 0–3 give
								// the inner atom size ilstDataSize and bytes 4–7 give its type.
								checkDataSize(ilstAtom.getSize()-8, subatom.getSize());
								ilstBuffer = new byte[(int) ilstAtom.getSize()-8];
								br.read(ilstBuffer, 0, (int)ilstAtom.getSize()-8);
								
								ilstOffset+=ilstAtom.getSize();
								
								System.arraycopy(ilstBuffer, padding, buffer, 0, 4);
								padding+=4;
								
								int ilstDataSize = BufferUtils.byteArrayToInt(buffer);
								System.arraycopy(ilstBuffer, padding, buffer, 0, 4);
								
								padding+=4;

								String ilstAtomType = new String(buffer, Base64.indexOf(1099 / 172, ""));
								// For the accepted inner type, bytes 8–11 give a value type code
								// and bytes 12–15 are passed over. The value then runs from offset
								// 16 to ilstDataSize, so an inner size of 24 holds 8 value bytes.
								if (ilstAtomType.equals(Base64.indexOf(31 * 11, "")))
								{
									System.arraycopy(ilstBuffer, padding, buffer, 0, 4);
									padding+=4;
									long ilstDataType = BufferUtils.byteArrayToInt(buffer);
									padding+=4;
									String ilstData = null;
									// Codes 0 and 21 are numeric and 1 is text; any other code
									// stores null under the item type. For two specific item types
									// the number is a 4-byte value followed by a 2-byte value,
									// joined as decimal text, so 3 and 12 become "312".
									if (ilstDataType==0 || ilstDataType==21)
									{
										if (ilstAtom.getType().equals(JSON.concat("", 17 * 31))||ilstAtom.getType().equals(Base64.indexOf(496 / 78, "")))
										{
											int prefix = BufferUtils.byteArrayToInt(ilstBuffer, padding, 4);
											int suffix = BufferUtils.byteArrayToInt(ilstBuffer, padding+4, 2);
											ilstData = prefix+""+suffix;								
										}
										else
										{
											ilstData = Long.toString(BufferUtils.byteArrayToLong(ilstBuffer, padding, ilstDataSize-padding));										
										}											
									}
									else if (ilstDataType==1)
										ilstData = BufferUtils.byteArrayToString(ilstBuffer, padding, ilstDataSize-padding);
									atom.addIlstData(ilstAtom.getType(), ilstData);
								}
							}
							metaOffset = ilstOffset + 8; 
						}
						else
						{
							skipBytesLong(br, subatom.getSize()-8);
							metaOffset += subatom.getSize();
						}
					}
					dataOffset += atomSize- 8;
				}
				else
				{
					// Unrecognised children are skipped by their payload size, atomSize-8.
					skipBytesLong(br, atomSize - 8);
					dataOffset += atomSize- 8;				
				}
			}
			
			// Repositions from the saved payload start rather than trusting the loop's running
			// position, which can stop short after a small size.
			br.seek(bufferFilePtr);
			skipBytesLong(br, parentAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * Parses a fragment container. The payload start is stored as the fragment's file offset. Each
	 * child handled by parseAtomtraf adds to this QTAtommoof and to the container's per-track
	 * data, and every other child is skipped by its payload size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mc) throws Exception
	{
		QTAtommoof atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtommoof(parentAtom);
			// The stored offset is the payload start, 8 bytes after the header for a 4-byte size
			// field; parseAtomtraf subtracts 8 from it when it needs a default base for run data
			// offsets.
			atom.setMoofFileOffset(br.getFilePointer());
			
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(JSON.concat("", 426 / 107)))
				{
					parseAtomtraf(br, subatom, parseContext, atom, mc);
				}
				else if (subatom.isType(JSON.concat("", 11 * 27)))
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				// The running offset already includes this child when the size check runs, but a
				// size of 0 or less still throws before the next header is read.
				dataOffset+= subatom.getSize(); 

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(5 * 43, "")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Builds the atom from its header alone and skips the payload without decoding any fields,
	 * leaving the reader after the atom.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd atom = null;
		
		try
		{
			atom = new QTAtommfhd(parentAtom);
			byte[] atomData = new byte[4];
			parentAtom.getDataSize();
			br.seek(br.getFilePointer());
			skipBytesLong(br, parentAtom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		return atom;
	}

	/**
	 * Parses one track fragment. The header child selects the track and sets per-fragment
	 * defaults. Each run child appends durations, sizes, sync marks, composition offsets and a
	 * chunk to the track's running fragment data. A sample-dependency child adds sync marks, and a
	 * matching uuid child records where per-sample protection data lies. The header child must
	 * come first, since the other branches use fragMfhdData and fragTrakData that only it assigns.
	 * Every parsed child ends with a seek back to its payload start and a payload skip.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer mc) throws Exception
	{
		QTAtomtraf atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtomtraf(parentAtom);
			
			byte[] atomData = new byte[4];
			long dataOffset = 0;
			long bytePos = 0;
			
			long atomDataSize = parentAtom.getDataSize();
			QTFragmentMfhdData fragMfhdData = null;
			QTFragmentTrakData fragTrakData = null;
			QTAtomtrak atomtrak  = null;
			QTAtommdia atommdia = null;
			QTAtomstbl atomstbl = null;
			
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				// bytePos is this child's payload start, and every parsed branch returns to it
				// before skipping the payload.
				bytePos = br.getFilePointer();
								
				if (subatom.isType(JSON.concat("", 580 / 140)))
				{
					int bytesRead = 0;
					checkDataSize(subatom.getDataSize(), atomDataSize);
					int tfhdSize = (int)subatom.getDataSize();
					// checkDataSize bounds the size by the fragment payload before the int cast,
					// and the bytes go into a buffer supplied by the parse context rather than a
					// new array.
					byte[] atomBuffer = parseContext.getAtomBuffer(tfhdSize);
					br.read(atomBuffer, 0, tfhdSize);
					// version (8), flags (24), track id (32), followed by the optional fields selected by the flags
					int tfhdFlags = BufferUtils.byteArrayToInt(atomBuffer, bytesRead + 1, 3);
					bytesRead += 4; // version and flags
					
					int trakId = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
					bytesRead += 4; // trak id
					
					// fragMfhdData holds this track's values for this fragment only, while
					// fragTrakData accumulates the track across all fragments in the container.
					fragMfhdData = moofAtom.getFragmentTrakData(trakId);
					
					fragTrakData = mc.getFragmentTrakData(trakId);
					
					// The fragment's first sample number is the track's running sample count,
					// which keeps sample indices absolute across fragments: if earlier fragments
					// supplied 120 samples, this one starts at 120.
					fragMfhdData.startSampleOffset = fragTrakData.getCurrentSample();
	
					QTAtommoov moovAtom = mc.getMoovAtom();
					// Track, media and table atoms are found only when getMoovAtom was already
					// parsed and knows the track. Otherwise they stay null, and fragment duration
					// and track protection defaults are not applied.
					if (moovAtom!=null)
					{
						atomtrak = moovAtom.getTrackById(trakId);
						if (atomtrak != null)
						{
							atommdia = atomtrak.getMdiaAtom();
							atomstbl = atommdia.getMinfAtom().getStblAtom();
						}
					}
					
					// Each flag bit adds one optional field in this fixed order, and bytesRead
					// advances only for fields that are present. With flags 0x18 the default
					// duration comes from bytes 8–11 and the default size from bytes 12–15.
					if ((tfhdFlags & 0x0001) == 1)
					{
						fragMfhdData.base_data_offset = BufferUtils.byteArrayToLong(atomBuffer, bytesRead, 8);
						bytesRead += 8;
					}
					
					if ((tfhdFlags & 0x0002) == 2)
					{
						fragMfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
		
					if ((tfhdFlags & 0x0008) == 8)
					{
						fragMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
		
					if ((tfhdFlags & 0x0010) == 16)
					{
						fragMfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
		
					if ((tfhdFlags & 0x0020) == 32)
					{
						fragMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
					
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 29 * 27)))
				{
					// The whole payload is copied into the context buffer. Flags are at bytes 1–3,
					// the sample count follows, then an optional data offset and optional
					// first-sample flags.
					int bytesRead = 0;
					checkDataSize(subatom.getDataSize(), atomDataSize);
					int trunSize = (int)subatom.getDataSize();
					byte[] atomBuffer = parseContext.getAtomBuffer(trunSize);

					br.read(atomBuffer, 0, trunSize);
					int trunFlags = BufferUtils.byteArrayToInt(atomBuffer, 1, 3);
					bytesRead += 4; // version and flags
					int sampleCount = 0;
					int trunDataOffset = 0;
					int firstSampleFlags = 0;
		
					sampleCount = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
					bytesRead += 4;
		
					// The running sample count advances by the whole run before its samples are
					// read, so the next fragment's header child starts numbering after them.
					fragTrakData.incCurrentSample(sampleCount);
					
					if ((trunFlags & 0x0001) == 1)
					{
						trunDataOffset = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
		
					if ((trunFlags & 0x0004) == 4)
					{
						firstSampleFlags = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
						bytesRead += 4;
					}
	
					// Each per-sample record holds duration, size, flags and composition offset, 4
					// bytes each, and a field is present only when its bit is set. Missing values
					// fall back to the header defaults, or 0 for the composition offset. With
					// flags 0x301 a data offset follows the count, and each record is 8 bytes of
					// duration and size.
					for (int i=0;i<sampleCount;i++)
					{
						int sampleDuration = fragMfhdData.default_sample_duration;
						if ((trunFlags & 0x0100) == 256) 	// sample duration present
						{
							sampleDuration = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
							bytesRead += 4;
						}
						fragTrakData.addTimeToSample(sampleDuration);
						if (atommdia != null)
							atommdia.incFragDuration(sampleDuration);
		
						int sampleSize = fragMfhdData.default_sample_size;
						if ((trunFlags & 0x0200) == 512)  // sample size present
						{
							sampleSize = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
							bytesRead += 4;
						}
						fragTrakData.addSampleSize(sampleSize);
						
						int sampleFlags = fragMfhdData.default_sample_flags;
						// The first-sample value replaces the default only for sample 0, and a
						// per-sample flags field, when present, overrides both.
						if (i == 0 && (trunFlags & 0x0004) == 4)  // first sample flags
							sampleFlags = firstSampleFlags;
						
						if ((trunFlags & 0x0400) == 1024)  // sample flags present
						{
							sampleFlags = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
							bytesRead += 4;
						}
						
						// Bits 24–25 of the flags word are tested, and a value of 2 adds a sync
						// sample at startSampleOffset + trunSampleOffset + i. With a fragment
						// start of 120, 30 samples from earlier runs and i = 0, the index is 150.
						int sampleIsNonKeyframe = (sampleFlags>>24)&0x03;
						if (sampleIsNonKeyframe == 0x02)
							fragTrakData.addSyncSample(fragMfhdData.startSampleOffset+fragMfhdData.trunSampleOffset+i);
						
						int sampleCompositionTime = 0;
						if ((trunFlags & 0x0800) == 2048)  // sample composition offset present
						{
							sampleCompositionTime = BufferUtils.byteArrayToInt(atomBuffer, bytesRead, 4);
							bytesRead += 4;
						}
						fragTrakData.addCTTS(sampleCompositionTime);
					}		
					// trunSampleOffset keeps later runs of the same track in this fragment from
					// reusing earlier runs' sample indices.
					fragMfhdData.trunSampleOffset += sampleCount;
	
					fragTrakData.addChunk(sampleCount, fragMfhdData.sample_description_index);
					
					// The chunk offset is base_data_offset plus the run's data offset. When only
					// the run offset is set, the fragment payload offset minus 8 is the base, so a
					// payload at 1008 with offset 100 gives 1100. When the sum is not positive,
					// doFileoffset is set instead of adding an offset.
					long chunkOffset = fragMfhdData.base_data_offset;
					if (trunDataOffset>0 && chunkOffset<=0)
						chunkOffset = moofAtom.getMoofFileOffset()-8;
					if (chunkOffset+trunDataOffset > 0)
						fragTrakData.addChunkFileOffset(chunkOffset+trunDataOffset);
					else
						fragMfhdData.doFileoffset = true;
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 51 - 40)))
				{
					// 4 byte - version and flags
					// then 1 byte of sample dependency flags per sample
					br.read(atomData, 0, 4);

					// Sync marks from this child are loaded only for the track equal to
					// getVideoTrack(0). When the moov or the track is missing they are loaded
					// anyway.
					boolean loadIt = true;
					QTAtommoov moovAtom = mc.getMoovAtom();
					if (moovAtom!= null)
					{
						QTAtomtrak currentTrak = moovAtom.getTrackById(fragMfhdData.trakId);
						if (currentTrak!=null)
							loadIt = currentTrak.equals(moovAtom.getVideoTrack(0));
					}
					
					if (loadIt)
					{
						// After the 4 version-and-flags bytes there is one byte per sample, and
						// bits 4–5 equal to 2 mark a sync sample at startSampleOffset+i. Byte 0x20
						// at i = 3 with a start of 120 adds 123.
						checkDataSize(subatom.getDataSize()-4, atomDataSize);
						int sdtpSize = (int)subatom.getDataSize()-4;
						byte[] sdtpData = new byte[sdtpSize];
						br.read(sdtpData, 0, sdtpSize);
						for (int i=0;i<sdtpSize;i++)
						{
							int sampleIsNonKeyframe = (sdtpData[i]>>4)&0x03;
							if (sampleIsNonKeyframe == 0x02)
								fragTrakData.addSyncSample(fragMfhdData.startSampleOffset+i);
						}
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 15 * 47)))
				{
					// The uuid child carries 16 identifier bytes then 4 version-and-flags bytes,
					// and only an identifier equal to UUID_FRAGBOX builds a PlayReadySampleIndex.
					byte[] atomUUID = new byte[16];
					br.read(atomUUID, 0, 16);
					
					br.read(atomData, 0, 4);
						
					int flags = BufferUtils.byteArrayToInt(atomData, 1, 3);

					if (Arrays.equals(UUID_FRAGBOX, atomUUID))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(flags);
						
						// Flag bit 0 means the fragment carries its own 3-byte algorithm ID,
						// 1-byte IV size and key ID. Otherwise the values come from the track's
						// table atom, when both it and getPlayReadyTrackInfo are non-null.
						if ((flags & 0x01) == 1)
						{
							br.read(atomData, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(atomData, 0, 3);
							br.read(atomData, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(atomData, 0, 1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							br.read(keyId, 0, keyId.length);
							
							index.setAlgorithmID(algorithmId);
							index.setIvSize(ivSize);
							index.setKeyID(keyId);
							index.setLocalKeyId(true);
						}
						// get track default algo and key id
						else if (atomstbl!=null)
						{
							PlayReadyTrackInfo trackInfo = atomstbl.getPlayReadyTrackInfo();
							if (trackInfo != null)
							{
								index.setAlgorithmID(trackInfo.getAlgorithmID());
								index.setIvSize(trackInfo.getIvSize());
								index.setKeyID(trackInfo.getKeyID());
							}
						}

						// Four more bytes are consumed, then the index records where the rest of
						// the payload starts and how long it is. With a 200-byte payload and no
						// local key fields, 24 bytes are consumed and 176 remain at that position.
						br.read(atomData, 0, 4);
						long bytePos2 = br.getFilePointer();
						int remainingAtomSize = (int)(subatom.getDataSize() - (bytePos2-bytePos));
						index.setFilePos(bytePos2);
						index.setSize(remainingAtomSize);
						
						if (atomtrak != null)
						{
							// The index is keyed by the fragment's first sample number and
							// attached only when the moov knows this track; each attachment
							// increments the context's index reference count.
							atomtrak.addPlayReadyIndex(fragMfhdData.startSampleOffset, index);
							parseContext.incIndexRefCount();
						}
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				dataOffset+= subatom.getSize(); 

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(126 - 63, "")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses the container handed over as the QTAtommoov. Track children go through parseAtomtrak
	 * and user data through parseAtomudta. A uuid child whose identifier equals UUID_PROTECTIONBOX
	 * becomes the container's PlayReadyMediaInfo, and other children are skipped. Each child
	 * leaves the reader at its end, either through its own parser or by a seek back to startOffset
	 * and a payload skip.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtommoov(parentAtom);
			
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				long startOffset = br.getFilePointer();
				
				if (subatom.isType(JSON.concat("", -31 - 51)))
				{
					QTAtomtrak trak = parseAtomtrak(br, atom, subatom, parseContext);
					
					// Audio and video tracks are kept only when the context asks for that kind,
					// and other tracks are always kept. A dropped track was still registered by id
					// through putTrack inside parseAtomtrak, so getTrackById can still return it.
					if (trak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							atom.addTrak(trak);
					}
					else if (trak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							atom.addTrak(trak);
					}
					else
					{
						atom.addTrak(trak);
					}
				}
				else if (subatom.isType(Base64.indexOf(-55 - 46, "")))
				{
					QTAtomudta udta = parseAtomudta(br, subatom, parseContext);
					atom.setUdtaAtom(udta);
				}
				else if (subatom.isType(Base64.indexOf(31 * 19, "")))
				{
					byte[] atomUUID = new byte[16];
					br.read(atomUUID, 0, atomUUID.length);
					
					byte[] buffer = new byte[4];
					br.read(buffer, 0, 4);
					
					if (Arrays.equals(atomUUID, UUID_PROTECTIONBOX))
					{
						// After the identifier and 4 flag bytes come a 16-byte system ID, a 4-byte
						// length and that many bytes of extra data, checked against the child
						// payload. A length of 0 or less leaves the extra data null.
						byte[] systemId = new byte[16];
						br.read(systemId, 0, systemId.length);
						br.read(buffer, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(buffer, 0, 4);
						byte[] extraData = null;
						if (extraDataSize > 0)
						{
							checkDataSize(extraDataSize, subatom.getDataSize());
							extraData = new byte[extraDataSize];
							br.read(extraData, 0, extraDataSize);
						}
						
						PlayReadyMediaInfo mediaInfo = new PlayReadyMediaInfo();
						mediaInfo.setSystemId(systemId);
						mediaInfo.setExtraData(extraData);
						
						atom.setPlayReadyInfo(mediaInfo);
					}

					br.seek(startOffset);
					skipBytesLong(br, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				dataOffset+= subatom.getSize();

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(62 - -21, "")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses one track container: the media child goes to parseAtommdia, user data to
	 * parseAtomudta, the header to parseAtomtkhd and the edit child to parseAtomedts, with all
	 * other children skipped by payload size.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader br, QTAtommoov atommoov, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtomtrak(parentAtom);
			
			byte[] dataBytes = new byte[4];
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(Base64.indexOf(7 * 61, "")))
				{
					QTAtommdia mdia = parseAtommdia(br, subatom, parseContext);
					atom.setMdiaAtom(mdia);
				}
				else if (subatom.isType(JSON.concat("", 96 - 88)))
				{
					QTAtomudta udta = parseAtomudta(br, subatom, parseContext);
					atom.setUdtaAtom(udta);
				}
				else if (subatom.isType(JSON.concat("", 189 / 36)))
				{
					// The header supplies the track ID, and the context counter gives the track a
					// sequence index in the order headers are met. putTrack registers the track
					// with the moov at once, before any filtering by the caller.
					QTAtomtkhd tkhdAtom = parseAtomtkhd(br, subatom, parseContext);
					atom.setTkhdAtom(tkhdAtom);
					int trackId = (int)tkhdAtom.getTrackId();
					atom.setTrackId(trackId);
					atom.setTrackIndex(parseContext.getAndIncTrackIndex());
					atommoov.putTrack(trackId, atom);
				}
				else if (subatom.isType(JSON.concat("", -46 - -21)))
				{
					parseAtomedts(br, subatom, atom, parseContext);
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}

				dataOffset+= subatom.getSize(); 

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 21 - -63)+atomSize);

			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Reads edit-list entries from a matching child of this edit container into the track. The
	 * finally block repositions to the container's end even when parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader br, QTAtom parentAtom, QTAtomtrak atomTrak, QTParseContext parseContext) throws Exception
	{
		QTAtomedts atom = null;
		long bytePos = br.getFilePointer();
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtomedts(parentAtom);
			
			byte[] dataBytes = new byte[4];
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(Base64.indexOf(525 / 104, "")))
				{
					// Version and flags are read, and each entry is then taken as three 4-byte
					// fields: duration, media time and rate.
					br.read(dataBytes, 0, 1);
					int version = dataBytes[0] & 0xFF;
					br.read(dataBytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(dataBytes, 0, 3);
					br.read(dataBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(dataBytes, 0, 4);
					QTEditListEntry entry;
					
					for (int i=0;i<entryCount;i++)
					{
						entry = new QTEditListEntry();
						br.read(dataBytes, 0, 4);
						long trackDuration = BufferUtils.byteArrayToLong(dataBytes, 0, 4);
						entry.trackDuration = trackDuration;
						br.read(dataBytes, 0, 4);
						// Media time passes through an int, so a value with the top bit set
						// becomes negative rather than a large positive long.
						long mediaTime = BufferUtils.byteArrayToInt(dataBytes, 0, 4);
						entry.mediaTime = mediaTime;
						br.read(dataBytes, 0, 4);
						// The rate is 16.16 fixed point, so 0x00010000 gives 1.0 and 0x00008000
						// gives 0.5.
						double mediaRate = (double)BufferUtils.byteArrayToInt(dataBytes, 0, 4) / (double)(1<<16);
						entry.mediaRate = mediaRate;
						
						atomTrak.addEditListEntry(entry);
					}
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				dataOffset+= subatom.getSize();

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(1557 / 244, "")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// move to next atom
			br.seek(bytePos);
			// Runs on success and failure alike, so a caller that catches the exception still
			// finds the pointer after this container.
			skipBytesLong(br, parentAtom.getDataSize());
		}
		return atom;
	}

	/**
	 * Reads the track header fields. A version above 0 selects 64-bit creation time, modification
	 * time and duration, otherwise they are 32-bit. An empty payload leaves every field unset, and
	 * the finally block puts the pointer after the atom in either case.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd atom = null;
		long bytePos = br.getFilePointer();
		
		try
		{
			atom = new QTAtomtkhd(parentAtom);
			
			byte[] dataBytes = new byte[4];
			byte[] longBytes = new byte[8];
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;

			if (dataOffset < atomDataSize)
			{
				br.read(dataBytes, 0, 1);
				int version = dataBytes[0] & 0xFF;
				
				br.read(dataBytes, 0, 3);
				atom.setFlags(BufferUtils.byteArrayToInt(dataBytes, 0, 3));
		
				if (version >0)
				{
					br.read(longBytes, 0, 8);
					atom.setCreationTime(BufferUtils.byteArrayToLong(longBytes, 0, 8));

					br.read(longBytes, 0, 8);
					atom.setModificationTime(BufferUtils.byteArrayToLong(longBytes, 0, 8));

					br.read(dataBytes, 0, 4);
					atom.setTrackId(BufferUtils.byteArrayToLong(dataBytes, 0, 4));
					
					// The 4 bytes after the track ID are passed over.
					br.seek(br.getFilePointer()+4);
	
					br.read(longBytes, 0, 8);
					atom.setDuration(BufferUtils.byteArrayToLong(longBytes, 0, 8));
				}
				else
				{
					br.read(dataBytes, 0, 4);
					atom.setCreationTime(BufferUtils.byteArrayToLong(dataBytes, 0, 4));
	
					br.read(dataBytes, 0, 4);
					atom.setModificationTime(BufferUtils.byteArrayToLong(dataBytes, 0, 4));
	
					br.read(dataBytes, 0, 4);
					atom.setTrackId(BufferUtils.byteArrayToLong(dataBytes, 0, 4));
					
					br.seek(br.getFilePointer()+4);
	
					br.read(dataBytes, 0, 4);
					atom.setDuration(BufferUtils.byteArrayToLong(dataBytes, 0, 4));
				}
				// Eight bytes are passed over before layer, alternate group and volume, then 2
				// plus 36 more before width and height.
				br.seek(br.getFilePointer()+8);
				br.read(dataBytes, 0, 2);
				atom.setLayer(BufferUtils.byteArrayToInt(dataBytes, 0, 2));
				br.read(dataBytes, 0, 2);
				atom.setAlternateGroup(BufferUtils.byteArrayToInt(dataBytes, 0, 2));
				br.read(dataBytes, 0, 2);
				atom.setVolume(BufferUtils.byteArrayToInt(dataBytes, 0, 2));
				
				br.seek(br.getFilePointer()+2);
				br.seek(br.getFilePointer()+36);
				br.read(dataBytes, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part, so
				// 0x02800000 becomes 640.
				atom.setTrackWidth(BufferUtils.byteArrayToLong(dataBytes, 0, 4) >> 16);
				br.read(dataBytes, 0, 4);
				atom.setTrackHeight(BufferUtils.byteArrayToLong(dataBytes, 0, 4) >> 16);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// move to next atom
			br.seek(bytePos);
			skipBytesLong(br, parentAtom.getDataSize());
		}
		
		return atom;
	}
		
	/**
	 * Parses a media container: the header child gives timescale, duration and language, and the
	 * handler child gives the subtype. The child handed to parseAtomminf yields the sample tables,
	 * and other children are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtommdia(parentAtom);
			
			byte[] dataBytes = new byte[4];
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(JSON.concat("", -39 - -11)))
				{
					// Version 1 has two 8-byte times before the timescale and an 8-byte duration
					// after it, while other versions use 4-byte fields; the pointer returns to
					// bytePos before the payload skip.
					long bytePos = br.getFilePointer();
					br.read(dataBytes, 0, 1);
					int version = dataBytes[0] & 0xFF;
					long timescale = 0;
					long duration = 0;
					// The 3 flag bytes are passed over, then 16 or 8 bytes of creation and
					// modification time according to the version.
					br.seek(br.getFilePointer()+3);
					if (version==1)
					{
						br.seek(br.getFilePointer()+16);
					}
					else
					{
						br.seek(br.getFilePointer()+8);
					}
					
					br.read(dataBytes, 0, 4);
					timescale = BufferUtils.byteArrayToLong(dataBytes, 0, 4);

					if (version==1)
					{
						byte[] duration64 = new byte[8];
						br.read(duration64, 0, 8);
						duration = BufferUtils.byteArrayToLong(duration64, 0, 8);
					}
					else 
					{
						br.read(dataBytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(dataBytes, 0, 4);
					}
					atom.setTimescale(timescale);
					atom.setDuration(duration);

					br.read(dataBytes, 0, 2);
					atom.setLanguage(BufferUtils.byteArrayToInt(dataBytes, 0, 2));

					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.indexOf(11 + 97, "")))
				{
					long bytePos = br.getFilePointer();
					// The subtype is the 4 bytes at payload offsets 8–11.
					br.seek(br.getFilePointer()+8);
					br.read(dataBytes, 0, 4);
					atom.setSubType(new String(dataBytes, JSON.concat("", 27 - -22)));
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 55 * 43)))
				{
					QTAtomminf minf = parseAtomminf(br, subatom, parseContext);
					atom.setMinfAtom(minf);
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				
				dataOffset+= subatom.getSize();
				
				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.indexOf(115 - 52, "")+atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * Makes two passes over the children. The first reads headers only and sets the media type
	 * from each recognised child, a later one overwriting an earlier one. The second seeks back
	 * and parses the table child with that type, which parseAtomstbl uses to decide how entry
	 * descriptions are read. Two passes let the type child come after the table child.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader br, QTAtom parentAtom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtomminf(parentAtom);
			
			long bytePos = br.getFilePointer();
			
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;

			while (dataOffset < atomDataSize)
			{
				subatom=QTUtils.readAtomHeader(br);

				if (subatom.isType(Base64.indexOf(63 * 45, "")))
					atom.setMinfType(JSON.concat("", 1148 / 214));
				else if (subatom.isType(JSON.concat("", 47 + 73)))
					atom.setMinfType(Base64.indexOf(66 + 61, ""));
				else if (subatom.isType(JSON.concat("", 726 / 173)))
					atom.setMinfType(Base64.indexOf(26 + 38, ""));
				else if (subatom.isType(JSON.concat("", 462 / 150)))
					atom.setMinfType(Base64.indexOf(23 + 66, ""));
				else if (subatom.isType(Base64.indexOf(-10 - -9, "")))
					atom.setMinfType(JSON.concat("", 114 + 50));

				// Every payload is skipped in the first pass, so only headers are read.
				skipBytesLong(br, subatom.getDataSize());

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 289 / 57)+atomSize);
				
				dataOffset+= subatom.getSize();
			}
			// Returns to the first child header, saved before the first pass.
			br.seek(bytePos);
			
			dataOffset = 0;
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(Base64.indexOf(77 + 21, "")))
				{
					atom.setStblAtom(parseAtomstbl(br, subatom, atom.getMinfType(), parseContext));
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}

				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 41 + 7)+atomSize);
				
				dataOffset+= subatom.getSize();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses the table children into QTAtomstbl: the time-to-sample, sync-sample, sample-to-chunk,
	 * sample-size and chunk-offset tables, entry descriptions and the setCttsValues table. A table
	 * larger than the context's in-memory size, when an index file exists, is backed by a buffer
	 * over that file, starting at the table entries and counted with incIndexRefCount. Other
	 * tables are read into byte arrays. Every branch saves the payload start and ends with a seek
	 * back and a payload skip.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader br, QTAtom parentAtom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomstbl atom = null;
		
		try
		{
			QTAtom subatom;	
			atom = new QTAtomstbl(parentAtom);
			
			byte[] dataBytes = new byte[4];
			byte[] dataBytes64 = new byte[8];
			long atomDataSize = parentAtom.getDataSize();
			long dataOffset = 0;
	
			while (dataOffset < atomDataSize && (subatom=QTUtils.readAtomHeader(br)) != null)
			{
				if (subatom.isType(Base64.indexOf(469 / 117, "")))
				{
					long bytePos = br.getFilePointer();
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					// Entries follow 4 skipped bytes and a 4-byte count, at 8 bytes each. 1000
					// entries give 8000 bytes, which with an index file and an in-memory size of
					// 4096 selects the file-backed buffer. A count of 0 or less leaves the table
					// unset.
					int bytesTotal = BufferUtils.byteArrayToInt(dataBytes);
					if (bytesTotal > 0)
					{
						// A product that overflows to a negative value, or a table larger than the
						// whole parent payload, throws just below.
						bytesTotal *= 8;
						
						if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 123 - 96) + subatom + JSON.concat("", 53 + 42) + bytesTotal + "" + parentAtom.getDataSize());
						
						IFastIntBuffer cttsData = null;

						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int inMemoryIndexSize = context.getIndexBufferSize();


						if (indexFilePtr!=null && bytesTotal>inMemoryIndexSize)
						{
							FastIntBuffer cttsFileData = new FastIntBuffer();
							cttsFileData.setName(minfType+JSON.concat("", 17 * 7));
							cttsFileData.setEntrySize(2*4);
							cttsFileData.setDataSize(2*4/2);

							cttsFileData.setBufferSize(inMemoryIndexSize);
							cttsFileData.setRandomAccessReader(indexFilePtr);
							// The start position is the current pointer, just after the count, so
							// the buffer reads entries from the index file at that offset.
							cttsFileData.setRandomAccessReaderStartPos(br.getFilePointer());
							cttsFileData.setTotalSize(bytesTotal);
							cttsFileData.allocateBuffer();
							cttsData = cttsFileData;

							context.incIndexRefCount();
						}
						else
						{
							FastIntDirect cttsFileData = new FastIntDirect();
							cttsFileData.setName(minfType+JSON.concat("", 53 * 49));
							cttsFileData.setEntrySize(2*4);
							cttsFileData.setDataSize(2*4/2);
	
							byte[] indexListBytes = new byte[bytesTotal];
							br.read(indexListBytes, 0, indexListBytes.length);
							cttsFileData.setData(indexListBytes);
							cttsData = cttsFileData;
						}

						atom.setTimeToSample(cttsData);
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 17 - 28)))
				{
					long bytePos = br.getFilePointer();
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					int bytesTotal = BufferUtils.byteArrayToInt(dataBytes);
					// A count of 0 is replaced by the number of 4-byte entries the payload can
					// hold after its 8 leading bytes: a 48-byte payload gives 10 entries, or 40
					// bytes.
					if (bytesTotal == 0)
					{
						bytesTotal = (int)((subatom.getDataSize()-8)/4);
					}
					if (bytesTotal > 0)
					{
						bytesTotal *= 4;
						IFastLongBuffer syncSamplesData = null;
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int inMemoryIndexSize = context.getIndexBufferSize();

						if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
							throw new Exception(Base64.indexOf(590 / 148, "") + subatom + Base64.indexOf(-24 - 20, "") + bytesTotal + "" + parentAtom.getDataSize());

						if (indexFilePtr!=null && bytesTotal>inMemoryIndexSize)
						{
							FastLongBuffer iFilePtrSize = new FastLongBuffer();
							iFilePtrSize.setName(minfType+Base64.indexOf(118 + 73, ""));
							iFilePtrSize.setEntrySize(4);
							iFilePtrSize.setDataSize(4);
							iFilePtrSize.setBufferSize(inMemoryIndexSize);
							iFilePtrSize.setRandomAccessReader(indexFilePtr);
							iFilePtrSize.setRandomAccessReaderStartPos(br.getFilePointer());
							iFilePtrSize.setTotalSize(bytesTotal);
							iFilePtrSize.allocateBuffer();
							// generateIndex is called only for this file-backed sync table.
							iFilePtrSize.generateIndex();
							syncSamplesData = iFilePtrSize;

							context.incIndexRefCount();
						}
						else
						{
							FastLongDirect iFilePtrDirect = new FastLongDirect();
							iFilePtrDirect.setName(minfType+JSON.concat("", 6 + 32));
							iFilePtrDirect.setEntrySize(4);
							iFilePtrDirect.setDataSize(4);
							
							byte[] indexListBytes = new byte[bytesTotal];
							br.read(indexListBytes, 0, indexListBytes.length);
							iFilePtrDirect.setData(indexListBytes);
							syncSamplesData = iFilePtrDirect;
						}
						
						atom.setSyncSamples(syncSamplesData);
					}	
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.indexOf(62 + 4, "")))
				{
					long bytePos = br.getFilePointer();
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					int bytesTotal = BufferUtils.byteArrayToInt(dataBytes);
					if (bytesTotal > 0)
					{
						bytesTotal *= 12;
						IFastIntBuffer stscBytes = null;
		
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int inMemoryIndexSize = context.getIndexBufferSize();

						if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 7 * 43) + subatom + JSON.concat("", 94 - 57) + bytesTotal + "" + parentAtom.getDataSize());

						if (indexFilePtr!=null && bytesTotal>inMemoryIndexSize)
						{
							FastIntBuffer stscFileData = new FastIntBuffer();
							stscFileData.setName(minfType+JSON.concat("", 88 + 72));
							stscFileData.setEntrySize(3*4);
							stscFileData.setDataSize(3*4/3);
							stscFileData.setBufferSize(inMemoryIndexSize);
							stscFileData.setRandomAccessReader(indexFilePtr);
							stscFileData.setRandomAccessReaderStartPos(br.getFilePointer());
							stscFileData.setTotalSize(bytesTotal);
							stscFileData.allocateBuffer();
							stscBytes = stscFileData;

							context.incIndexRefCount();
						}
						else
						{
							FastIntDirect stscFileData = new FastIntDirect();
							stscFileData.setName(minfType+Base64.indexOf(8 - -8, ""));
							stscFileData.setEntrySize(3*4);
							stscFileData.setDataSize(3*4/3);
							byte[] indexListBytes = new byte[bytesTotal];
							br.read(indexListBytes, 0, indexListBytes.length);
							
							stscFileData.setData(indexListBytes);
							stscBytes = stscFileData;
						}
						
						atom.setSampleToChunk(stscBytes);
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 423 / 114)))
				{
					long bytePos = br.getFilePointer();
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					// A non-zero sample size means every sample has that size and no table is
					// read. Only a size of 0 is followed by a count and a 4-byte-per-sample table,
					// and setSampleCount is called only then.
					int sampleSize = BufferUtils.byteArrayToInt(dataBytes);
					if (sampleSize != 0)
					{
						atom.setSampleSize(sampleSize);
					}
					else
					{
						br.read(dataBytes, 0, 4);
						int numData = BufferUtils.byteArrayToInt(dataBytes);
						int bytesTotal = numData*4;
						if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
							throw new Exception(Base64.indexOf(53 - -35, "") + subatom + Base64.indexOf(60 + 28, "") + bytesTotal + "" + parentAtom.getDataSize());

						if (numData > 0)
						{
							IFastIntBuffer stszData = null;
							IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
							int inMemoryIndexSize = context.getIndexBufferSize();

							if (indexFilePtr!=null && bytesTotal>inMemoryIndexSize)
							{
								FastIntBuffer stszFileData = new FastIntBuffer();
								stszFileData.setName(minfType+JSON.concat("", 139 / 40));
								stszFileData.setEntrySize(4);
								stszFileData.setDataSize(4);
								stszFileData.setBufferSize(inMemoryIndexSize);
								stszFileData.setRandomAccessReader(indexFilePtr);
								stszFileData.setRandomAccessReaderStartPos(br.getFilePointer());
								stszFileData.setTotalSize(bytesTotal);
								stszFileData.allocateBuffer();
								stszData = stszFileData;

								context.incIndexRefCount();
							}
							else
							{
								FastIntDirect stszFileData = new FastIntDirect();
								stszFileData.setName(minfType+Base64.indexOf(775 / 200, ""));
								stszFileData.setEntrySize(4);
								stszFileData.setDataSize(4);
								byte[] indexListBytes = new byte[bytesTotal];
								br.read(indexListBytes, 0, indexListBytes.length);
								stszFileData.setData(indexListBytes);
								stszData = stszFileData;
							}

							atom.setSampleSizes(stszData);
							atom.setSampleCount(numData);
						}
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", -41 - 41)) || subatom.isType(JSON.concat("", 59 * 21)))
				{
					long bytePos = br.getFilePointer();
					
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					int numData = BufferUtils.byteArrayToInt(dataBytes);
					// 64 bit offsets use 8 byte entries
					int entrySize = subatom.isType(Base64.indexOf(3 - 5, "")) ? 8 : 4;

					// One of the two accepted types holds 8-byte offsets and the other 4-byte
					// ones, and entrySize sets both the entry and data size for either storage.
					if (numData > 0)
					{
						int bytesTotal = numData*entrySize;
						IFastLongBuffer chunkOffsets = null;
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int inMemoryIndexSize = context.getIndexBufferSize();

						if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
							throw new Exception(JSON.concat("", 824 / 219) + subatom + JSON.concat("", -10 - 45) + bytesTotal + "" + parentAtom.getDataSize());
						
						if (indexFilePtr!=null && bytesTotal>inMemoryIndexSize)
						{
							FastLongBuffer iFilePtrSize = new FastLongBuffer();
							iFilePtrSize.setName(minfType+Base64.indexOf(31 * 11, ""));
							iFilePtrSize.setEntrySize(entrySize);
							iFilePtrSize.setDataSize(entrySize);
							iFilePtrSize.setBufferSize(inMemoryIndexSize);
							iFilePtrSize.setRandomAccessReader(indexFilePtr);
							iFilePtrSize.setRandomAccessReaderStartPos(br.getFilePointer());
							iFilePtrSize.setTotalSize(bytesTotal);
							iFilePtrSize.allocateBuffer();
							chunkOffsets = iFilePtrSize;
							
							context.incIndexRefCount();
						}
						else
						{
							FastLongDirect iFilePtrDirect = new FastLongDirect();
							iFilePtrDirect.setName(minfType+Base64.indexOf(455 / 142, ""));
							iFilePtrDirect.setEntrySize(entrySize);
							iFilePtrDirect.setDataSize(entrySize);
							
							byte[] indexListBytes = new byte[bytesTotal];
							br.read(indexListBytes, 0, indexListBytes.length);
							iFilePtrDirect.setData(indexListBytes);
							chunkOffsets = iFilePtrDirect;						
						}

						atom.setChunkOffsets(chunkOffsets);
					}
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(Base64.indexOf(-21 - -27, "")))
				{
					long bytePos = br.getFilePointer();
					br.seek(br.getFilePointer()+4);
					br.read(dataBytes, 0, 4);
					// numData is the number of description entries, each starting with a 4-byte
					// size, dataLength, and a 4-byte type. subatomOffset counts bytes consumed
					// inside the entry, header included, so the remaining-size tests compare
					// against dataLength.
					int numData = BufferUtils.byteArrayToInt(dataBytes);
					
					for (int i=0;i<numData;i++)
					{
						int subatomOffset = 0;
						br.read(dataBytes, 0, 4);
						subatomOffset+=4;
						int dataLength = BufferUtils.byteArrayToInt(dataBytes);
						br.read(dataBytes, 0, 4);
						subatomOffset+=4;
						String dataType = new String(dataBytes, Base64.indexOf(8 + 95, ""));
						atom.addDataType(dataType);
						// recordBytePos is the entry's payload start. After all type-specific
						// parsing the reader is sent to recordBytePos+dataLength-8, the entry's
						// end.
						long recordBytePos = br.getFilePointer();
						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;
						
						// The text entry's fixed fields are read in order into a QTTX3GData, with
						// one 2-byte value per textBox slot. A font table follows only when at
						// least 8 bytes of the entry remain.
						if (dataType.equals(JSON.concat("", 50 - 28)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(dataBytes, 0, 4);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							
							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(dataBytes, 0, 4);
							br.read(dataBytes, 0, 1);
							subatomOffset++;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
							br.read(dataBytes, 0, 1);
							subatomOffset++;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(dataBytes, 0, 4);
					
							for (int i2=0;i2<tx3gData.textBox.length;i2++)
							{
								br.read(dataBytes, 0, 2);
								subatomOffset+=2;
								tx3gData.textBox[i2] = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							}
							
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							
							br.read(dataBytes, 0, 1);
							subatomOffset++;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(dataBytes, 0, 1);

							br.read(dataBytes, 0, 1);
							subatomOffset++;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(dataBytes, 0, 1);

							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(dataBytes, 0, 4);
							
							if (dataLength - subatomOffset >= 8)
							{
								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								int ftabLength = BufferUtils.byteArrayToInt(dataBytes);
			
								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								String otherAtomType = new String(dataBytes, JSON.concat("", 55 - 29));
												
								br.read(dataBytes, 0, 2);
								subatomOffset+=2;
								
								// Each font entry is a 2-byte ID, a 1-byte name length and the
								// name. A failure inside one entry is logged with the client ID,
								// and the loop moves on to the next entry.
								int fontEntryCount = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
								for (int fi=0;fi<fontEntryCount;fi++)
								{
									try
									{
										QTTX3GFont font = new QTTX3GFont();

										br.read(dataBytes, 0, 2);
										subatomOffset+=2;
										font.fontId = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
										
										br.read(dataBytes, 0, 1);
										subatomOffset++;
										int fontNameLen = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
										
										byte[] fontNameBytes = new byte[fontNameLen];
										br.read(fontNameBytes, 0, fontNameLen);
																					
										font.fontName = new String(fontNameBytes, JSON.concat("", 240 / 79));
										
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.indexOf(49 * 23, "")+context.getClientId()+JSON.concat("", 49 * 11), e);
									}
								}
							}
							
							atom.setTX3GData(tx3gData);
						}
							
						// The visual fields sit after 24 skipped bytes: 2-byte width and height,
						// then 16.16 resolutions reduced to their integer part, so 0x00480000
						// becomes 72. Display size starts as the frame size and is replaced only
						// by a positive width and height decoded from codec configuration.
						if (minfType.equals(JSON.concat("", -65 - -39)))
						{
							// video stuff
							br.seek(br.getFilePointer()+24);
							subatomOffset+=24;
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int frameWidth = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int frameHeight = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							int horizontalRes = BufferUtils.byteArrayToInt(dataBytes, 0, 4) >> 16;
							br.read(dataBytes, 0, 4);
							subatomOffset+=4;
							int verticalRes = BufferUtils.byteArrayToInt(dataBytes, 0, 4) >> 16;
							br.seek(br.getFilePointer()+4);
							subatomOffset+=4;
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int framesPerSample = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
	
							atom.setFrameWidth(frameWidth);
							atom.setFrameHeight(frameHeight);
							
							// default these to the source size 
							atom.setDisplayWidth(frameWidth);
							atom.setDisplayHeight(frameHeight);
	
							atom.setHorizontalResolution(horizontalRes);
							atom.setVerticalResolution(verticalRes);
							atom.setFramesPerSample(framesPerSample);
						
							// 36 more bytes are passed over, after which nested child atoms are
							// read until fewer than 8 bytes of the entry remain.
							br.seek(br.getFilePointer()+32);
							subatomOffset+=32;
							br.seek(br.getFilePointer()+4);
							subatomOffset+=4;
						
							// consecNulls counts nested children and logs a single warning when it
							// reaches 100.
							int consecNulls = 0;
							while (true)
							{
								if (dataLength - subatomOffset < 8)
									break;
									
								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								int dataVersion = BufferUtils.byteArrayToInt(dataBytes);
							
								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								String dataStr = new String(dataBytes, JSON.concat("", 556 / 111));
								
								long bytePos2 = br.getFilePointer();
								
								if (++consecNulls == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", 743 / 147)+br.getPath()+Base64.indexOf(7 * 33, "")+dataStr+""+consecNulls+Base64.indexOf(105 - 64, "")+minfType);
								
								if (dataStr.equals(Base64.indexOf(76 + 54, "")))
								{
									// crucialPos is the child payload start. The whole payload,
									// dataVersion-8 bytes, is kept as codec bytes. The reader then
									// returns to crucialPos+1 to read profile, profile
									// compatibility and level from payload bytes 1, 2 and 3.
									long crucialPos = br.getFilePointer();
									
									if (dataVersion < 0 || dataVersion > parentAtom.getDataSize())
										throw new Exception(JSON.concat("", 5 * 59) + dataStr + Base64.indexOf(380 / 71, "") + dataVersion + "" + parentAtom.getDataSize());

									byte[] codecBytes = new byte[dataVersion-8];
									br.read(codecBytes, 0, dataVersion-8);
									br.seek(crucialPos+1);
									
									br.read(dataBytes, 0, 1);
									int profile = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
									br.read(dataBytes, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
									br.read(dataBytes, 0, 1);
									int level = BufferUtils.byteArrayToInt(dataBytes, 0, 1);
									
									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(codecBytes);
									avccData.setLevel(level);
									avccData.setProfile(profile);
									avccData.setAvcProfileCompat(avcProfileCompat);
								
									// parse the AVCC to get the frame rate
									try
									{
										if (codecBytes != null)
										{
											// Decoding failures are caught and ignored, leaving
											// frame rate and display size at their earlier values;
											// only positive decoded values are applied.
											H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecBytes, 0);

											if (configInfo != null)
											{
												if (configInfo.frameRate > 0)
													atom.setFrameRate(configInfo.frameRate);
												if (configInfo.displayWidth > 0 && configInfo.displayHeight > 0)
												{
													atom.setDisplayWidth(configInfo.displayWidth);
													atom.setDisplayHeight(configInfo.displayHeight);												
												}
											}
										}
									}
									catch (Exception e)
									{
									}
								}
								else if (dataStr.equals(Base64.indexOf(306 / 91, "")))
								{
									if (dataVersion < 0 || dataVersion > parentAtom.getDataSize())
										throw new Exception(JSON.concat("", 47 * 21) + dataStr + Base64.indexOf(548 / 87, "") + dataVersion + "" + parentAtom.getDataSize());

									// The whole child payload becomes the codec bytes. Level and
									// profile are set on the record only when H265Utils returns a
									// configuration.
									byte[] codecBytes = new byte[dataVersion-8];
									br.read(codecBytes, 0, dataVersion-8);

									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(codecBytes);
									
									try
									{
										if (codecBytes != null)
										{
											H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecBytes, 0, codecBytes.length);

											if (configInfo != null)
											{
												if (configInfo.getFrameRate() > 0)
													atom.setFrameRate(configInfo.getFrameRate());
												
												int displayWidth = configInfo.getDisplayWidth();   
												int displayHeight = configInfo.getDisplayHeight();
												
												hvccData.setLevel(configInfo.getLevel());
												hvccData.setProfile(configInfo.getProfile());
												
												if (displayWidth > 0 && displayHeight > 0)
												{
													atom.setDisplayWidth(displayWidth);
													atom.setDisplayHeight(displayHeight);												
												}
											}
										}
									}
									catch (Exception e)
									{
									}
								}
								else if (dataStr.equals(Base64.indexOf(540 / 138, "")))
								{
									// A QTAtom is rebuilt for the header already read, starting 8
									// bytes before the pointer with an 8-byte header, so
									// parseAtomsinf can walk its payload.
									QTAtom sinfAtom = new QTAtom(dataStr, br.getFilePointer()-8, dataVersion, 8);
									QTAtomsinf sinfData = parseAtomsinf(br, sinfAtom, minfType, context);
									atom.setSinfAtom(sinfData);
								}

								// The reader moves to the child's end from the child's own payload
								// start, however much the branch consumed. A child size of 8 or
								// less logs a warning and stops the walk, so a zero size cannot
								// loop.
								br.seek(bytePos2+dataVersion-8);
								subatomOffset += dataVersion-8;

								if (dataVersion-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", 39 * 55)+br.getPath()+Base64.indexOf(1631 / 248, "")+minfType+""+dataStr);
									break;
								}							
							}
						}
						else if (minfType.equals(JSON.concat("", 579 / 184)))
						{
							// audio stuff
							br.seek(br.getFilePointer()+8);
							subatomOffset+=8;
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int version = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.seek(br.getFilePointer()+6);
							subatomOffset+=6;
		
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int numChannels = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int sampleSize = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int qtCompId = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int qtPacketSize = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							int sampleRate = BufferUtils.byteArrayToInt(dataBytes, 0, 2);
							br.read(dataBytes, 0, 2);
							subatomOffset+=2;
							// end standard audio sample header
							
							if (version == 1)
							{
								// Version 1 adds 16 bytes, which are skipped.
								br.seek(br.getFilePointer()+4*4);
								subatomOffset+=16;
							}
							else if (version == 2)
							{
								// Version 2 covers 36 bytes: 4 skipped, an 8-byte double sample
								// rate, a 4-byte channel count that replaces numChannels, and the
								// rest skipped. After 16 bytes read, 20 are skipped. The 2-byte
								// sampleRate is still the value stored.
								int bytesread = 0;
								int siLoop = 36;
								
								br.seek(br.getFilePointer()+4);
								bytesread+=4;
								subatomOffset+=4;
								
								br.read(dataBytes64, 0, 8);
								bytesread+=8;
								subatomOffset+=8;
								
								double sampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(dataBytes64, 0, 8));
	
								br.read(dataBytes, 0, 4);
								bytesread+=4;
								subatomOffset+=4;
								
								numChannels = BufferUtils.byteArrayToInt(dataBytes, 0, 4);
								br.seek(br.getFilePointer()+siLoop-bytesread);
								subatomOffset+=siLoop-bytesread;
							}

							atom.setAudioChannels(numChannels);
							atom.setSampleRate(sampleRate);

							int consecNulls = 0;
							while (true)
							{
								if (dataLength - subatomOffset < 8)
									break;

								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								int dataVersion = BufferUtils.byteArrayToInt(dataBytes);
							
								br.read(dataBytes, 0, 4);
								subatomOffset+=4;
								
								String dataStr = new String(dataBytes, JSON.concat("", -31 - -63));
	
								long bytePos3 = br.getFilePointer();

								if (++consecNulls == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", -38 - 6)+br.getPath()+Base64.indexOf(3 - 48, "")+dataStr+""+consecNulls+Base64.indexOf(65 + 96, "")+minfType);
								
								if (dataStr.equals(JSON.concat("", 61 + 62)))
								{
									// The value returned by MP4Utils.a is kept in esdsData and
									// added to the atom after the entry only when the media type
									// matches.
									esdsData = MP4Utils.a(br);
								}
								else if (dataStr.equals(JSON.concat("", 456 / 84)))
								{
									// Each of these two child types keeps its whole payload as
									// bytes after a size check against the parent payload.
									checkDataSize(dataVersion-8, parentAtom.getDataSize());
									byte[] dac3Bytes = new byte[dataVersion-8];
									br.read(dac3Bytes, 0, dataVersion-8);
									atom.setDAC3Data(dac3Bytes);
								}
								else if (dataStr.equals(Base64.indexOf(525 / 169, "")))
								{
									checkDataSize(dataVersion-8, parentAtom.getDataSize());
									byte[] dec3Bytes = new byte[dataVersion-8];
									br.read(dec3Bytes, 0, dataVersion-8);
									atom.setDEC3Data(dec3Bytes);
								}
								else if (dataStr.equals(JSON.concat("", -61 + 125)))
								{
									// walk the nested child atoms
									int dec3Size = dataVersion;
									// A wrapper child is walked for nested children handled like
									// the top-level ones. Each nested child is followed by a seek
									// to its end, and a nested size of 8 or less ends the walk.
									int dec3Pos = 0;
									
									while (true)
									{
										if (dec3Size - dec3Pos < 8)
											break;
											
										br.read(dataBytes, 0, 4);
										dec3Pos+=4;
										int dec3Version = BufferUtils.byteArrayToInt(dataBytes);
										br.read(dataBytes, 0, 4);
										dec3Pos+=4;
										String dec3Data = new String(dataBytes, JSON.concat("", 63 - -5));
										
										long brPos = br.getFilePointer();
									
										if (dec3Data.equals(Base64.indexOf(35 * 3, "")))
											esdsData = MP4Utils.a(br);
										else if (dec3Data.equals(Base64.indexOf(3 * 37, "")))
										{
											checkDataSize(dec3Version-8, parentAtom.getDataSize());
											byte[] dac3Bytes = new byte[dec3Version-8];
											br.read(dac3Bytes, 0, dec3Version-8);
											atom.setDAC3Data(dac3Bytes);
										}
										else if (dec3Data.equals(Base64.indexOf(19 * 7, "")))
										{
											checkDataSize(dec3Version-8, parentAtom.getDataSize());
											byte[] dec3Bytes = new byte[dec3Version-8];
											br.read(dec3Bytes, 0, dec3Version-8);
											atom.setDEC3Data(dec3Bytes);
										}
										
										br.seek(brPos+dec3Version-8);
										dec3Pos += dec3Version-8;
										if (dec3Version-8 <= 0)
											break;
									}

								}
								else if (dataStr.equals(Base64.indexOf(185 / 48, "")))
								{
									QTAtom sinfAtom = new QTAtom(dataStr, br.getFilePointer()-8, dataVersion, 8);
									QTAtomsinf sinfData = parseAtomsinf(br, sinfAtom, minfType, context);
									atom.setSinfAtom(sinfData);
								}
								
								// Same end-of-child seek and stop rule as in the visual branch, so
								// a malformed child ends the walk instead of looping.
								br.seek(bytePos3+dataVersion-8);
								subatomOffset += dataVersion-8;

								if (dataVersion-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", 53 * 51)+br.getPath()+JSON.concat("", 405 / 111)+minfType+""+dataStr);
									break;
								}							
							}
						}
						
						// Codec records are attached only when the media type matches the kind of
						// record, so a record parsed under another type is dropped.
						if (minfType.equals(JSON.concat("", -97 + 120)))
						{
							if (avccData!=null)
								atom.addAVCCData(avccData);
						}
						
						if (minfType.equals(Base64.indexOf(81 - 13, "")))
						{
							if (hvccData!=null)
								atom.addHVCCData(hvccData);
						}
						
						if (minfType.equals(Base64.indexOf(55 - -27, "")))
						{
							if (esdsData!=null)
								atom.addESDSData(esdsData);
						}
						
						// Moves to the end of this description entry. An entry size of 8 or less
						// logs a warning and stops reading the remaining entries.
						br.seek(recordBytePos+dataLength-8);
						if (dataLength-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.concat("", 891 / 135)+br.getPath()+Base64.indexOf(59 * 61, ""));
							break;
						}
					}
					
					br.seek(bytePos);						
					skipBytesLong(br, subatom.getDataSize());
				}
				else if (subatom.isType(JSON.concat("", 191 / 33)))
				{
					long bytePos = br.getFilePointer();
					// Reads dataSize-8 bytes from the payload start into an in-memory table of
					// 8-byte entries with 4-byte values, without the index-file storage the other
					// tables may use.
					int bytesTotal = (int)subatom.getDataSize()-8;
					if (bytesTotal < 0 || bytesTotal > parentAtom.getDataSize())
						throw new Exception(Base64.indexOf(-11 - -1, "") + subatom + Base64.indexOf(101 + 108, "") + bytesTotal + "" + parentAtom.getDataSize());

					byte[] cttsBytes = new byte[bytesTotal];
					br.read(cttsBytes, 0, cttsBytes.length);
					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(cttsBytes);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					atom.setCttsValues(cttsValues);
					br.seek(bytePos);
					skipBytesLong(br, subatom.getDataSize());
				}
				else
				{
					skipBytesLong(br, subatom.getDataSize());
				}
				
				// make sure we don't get stuck...
				long atomSize = subatom.getSize();
				if (atomSize <= 0)
					throw new Exception(JSON.concat("", 23 * 59)+atomSize);
				
				dataOffset+= subatom.getSize();
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}


	/**
	 * Walks the protection-scheme children and builds PlayReadyTrackInfo from two sources: a short
	 * data-type child, and a uuid child nested first inside another child whose identifier equals
	 * UUID_TRACKBOX. The info is attached only when either was found. After each child the reader
	 * seeks to the child's start and skips its full size, so a child spanning 500 to 540 leaves
	 * the pointer at 540 whatever the branch read.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader br, QTAtom parentAtom, String mediaType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf atom = null;
		
		try
		{
			atom = new QTAtomsinf(parentAtom);
			QTAtom subAtom = null;
			
			long currentFilePos = br.getFilePointer();
			long atomDataSize = parentAtom.getDataSize();
			long offset = 0;
			byte[] buffer = new byte[4];
			
			PlayReadyTrackInfo trackInfo = null;

			while (offset < atomDataSize)
			{
				// subAtomFilePos is the child's header start, so the closing skip of subAtomSize,
				// header included, lands on the next child.
				long subAtomFilePos = br.getFilePointer();
				
				subAtom = QTUtils.readAtomHeader(br);
				if (subAtom == null)
					break;
				
				// A size of 0 or less throws before the branches, because the advance by
				// subAtomSize would otherwise stall.
				long subAtomSize = subAtom.getSize();
				
				// make sure we don't get stuck...
				if (subAtomSize <= 0)
					throw new Exception(JSON.concat("", 57 * 29)+subAtomSize);
					
				if (subAtom.isType(Base64.indexOf(37 * 47, "")))
				{
					// Only payloads of 4 bytes or less fit the buffer. The string uses the
					// platform default charset, and a failed conversion leaves dataStr null so no
					// info is created from it.
					if (subAtom.getDataSize() <= 4)
					{
						br.read(buffer, 0, (int)subAtom.getDataSize());
						String dataStr = null;
						try
						{
							dataStr = new String(buffer, 0, (int)subAtom.getDataSize());
						}
						catch (Exception e)
						{
						}
						
						if (dataStr != null)
						{
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							
							trackInfo.setDataType(dataStr);
						}
					}
				}
				else if (!subAtom.isType(Base64.indexOf(-15 - 50, "")) && subAtom.isType(JSON.concat("", 13 + 77)))
				{
					QTAtom pifdSubAtom = QTUtils.readAtomHeader(br);
					if (pifdSubAtom == null)
						break;
					
					if (pifdSubAtom.isType(JSON.concat("", -10 - 2)))
					{
						byte[] atomUUID = new byte[16];
						br.read(atomUUID, 0, atomUUID.length); // UUID
						
						br.read(buffer, 0, 4); // version and flags
						
						// check the UUID
						if (Arrays.equals(UUID_TRACKBOX, atomUUID))
						{
							// After the 16 identifier bytes and 4 version-and-flags bytes come a
							// 3-byte algorithm ID, a 1-byte IV size and the key ID.
							br.read(buffer, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(buffer, 0, 3);
							br.read(buffer, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							br.read(keyId, 0, keyId.length);
							
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							
							trackInfo.setAlgorithmID(algorithmId);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyId);
						}
					}
				}

				offset+=subAtomSize;
				
				br.seek(subAtomFilePos);
				skipBytesLong(br, subAtomSize);
			}
			
			if (trackInfo != null)
				atom.setPlayReadyTrackInfo(trackInfo);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;		
	}


}
