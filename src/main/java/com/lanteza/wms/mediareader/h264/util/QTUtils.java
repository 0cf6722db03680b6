/*
 * Parses a QuickTime/ISO media file box by box into an in-memory model. parseQTMediaContainer
 * reads top-level headers with readAtomHeader and hands boxes to parseAtommoov or parseAtommoof,
 * which descend through parseAtomtrak, parseAtommdia, parseAtomminf, parseAtomstbl, parseAtomtraf,
 * parseAtomedts, parseAtomtkhd, parseAtomudta and parseAtomsinf. All of them share one reader
 * position, and each branch either consumes a child completely or seeks back to the child's data
 * start and skips its data size, so every parent loop resumes at the next sibling header. Sample
 * tables are held fully in memory or set up to be paged through the context's index reader, and
 * QTParseContext also supplies a reusable atom buffer, a running track index and an index
 * reference count. Fragment boxes look tracks up in the moov tree already set on the container, so
 * a fragment met before that tree gets no track-level data.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264$1;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.DOPSData;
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
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries$1;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * All members are static; per-parse state lives in the QTParseContext passed down the call chain
 * and in the atom objects being built and returned.
 */
public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Byte length of the key id read after the 3-byte algorithm id and 1-byte IV size, both in the
	 * fragment sample-index branch of parseAtomtraf and in the identified track box of
	 * parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Moves forward by seeking relative to the current position instead of reading, so bytes can
	 * be any long, including payloads past 2 GB, and a negative value moves backwards. A failing
	 * seek is printed to standard output and not rethrown, so the caller gets no signal and keeps
	 * parsing from wherever the reader now stands.
	 */
	public static void skipBytesLong(IRandomAccessReader input, long bytes)
	{
		try
		{
			input.seek(input.getFilePointer() + bytes);
		}
		catch (Exception e)
		{
			int seed = MediaReaderH264$1.regionMatches();
			System.out.println(MediaReaderH264$1.regionMatches(seed * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 6) : "", 53 + 36) + e.toString());
		}
	}

	/**
	 * Same relative seek for a plain RandomAccessFile, with the same print-and-continue handling
	 * of a failure, so callers must not rely on an exception to detect a truncated file here.
	 */
	public static void skipBytesLong(RandomAccessFile input, long bytes)
	{
		try
		{
			input.seek(input.getFilePointer() + bytes);
		}
		catch (Exception e)
		{
			int seed = MediaReaderH264$1.regionMatches();
			System.out.println(MediaReaderH264$1.regionMatches(seed * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 32), -49 - -34) + e.toString());
		}
	}

	/**
	 * Reads a box header: a 4-byte size, then a 4-byte type; when the size field is 1, an 8-byte
	 * size follows and the header is 16 bytes instead of 8. The QTAtom keeps the header start, the
	 * full box size and the header length, and the reader is left at the first payload byte.
	 * Callers add getSize to their byte count and skip getDataSize from here to reach the next
	 * sibling. A size field of 0 is returned unchanged, and the parent loops then reject it.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader input) throws Exception
	{
		String atomName = null;
		try
		{
			long startPos = input.getFilePointer();

			int pos = 0;
			byte[] typebuf = new byte[4];
			input.read(typebuf, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(typebuf, 0, 4);
			pos += 4;
			input.read(typebuf, 0, 4);
			pos += 4;
			int seed = QTHintEntries$1.subSequence();
			atomName = new String(typebuf, QTHintEntries$1.subSequence(-29 - -16, seed * 3 % seed == 0 ? "" : QTHintEntries$1.subSequence(105, "")));
			if (atomSize == 1)
			{
				// 64 bit atom size follows the type
				byte[] longAtomSizeBuf = new byte[8];
				input.read(longAtomSizeBuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longAtomSizeBuf, 0, 8);
				pos += 8;
			}

			// pos is the header length, 8 or 16, and lets the atom tell header bytes from payload
			// bytes.
			return new QTAtom(atomName, startPos, atomSize, pos);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same header decoding over a RandomAccessFile, but through readFully, so a file that ends
	 * inside the header raises an end-of-file exception rather than leaving part of the buffer
	 * unfilled.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile input) throws Exception
	{
		String atomName = null;
		try
		{
			long startPos = input.getFilePointer();

			int pos = 0;
			byte[] typebuf = new byte[4];
			input.readFully(typebuf, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(typebuf, 0, 4);
			pos += 4;
			input.readFully(typebuf, 0, 4);
			pos += 4;
			int seed = QTHintEntries$1.subSequence();
			atomName = new String(typebuf, QTHintEntries$1.subSequence(49 * 3, seed * 5 % seed != 0 ? QTHintEntries$1.subSequence(69, "") : ""));
			if (atomSize == 1)
			{
				// 64 bit atom size follows the type
				byte[] longAtomSizeBuf = new byte[8];
				input.readFully(longAtomSizeBuf, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(longAtomSizeBuf, 0, 8);
				pos += 8;
			}

			return new QTAtom(atomName, startPos, atomSize, pos);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Scans top-level boxes from the current reader position until maxFileOffset bytes have been
	 * consumed or fewer than 8 remain. maxFileOffset is therefore a byte budget counted from where
	 * the reader stands on entry. It links fragments to media data offsets, marks the container as
	 * fragmented when a fragment appears, and fails if the branch that calls parseAtommoov never
	 * ran. The container is flushed once, after every box has been seen.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader input, long maxFileOffset, QTParseContext context) throws Exception
	{
		try
		{
			int seed = QTHintEntries$1.subSequence();
			QTMediaContainer _this = new QTMediaContainer(QTHintEntries$1.subSequence(27 * 21, seed * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 15)), input.getFilePointer(), maxFileOffset, 0L);
			boolean hasMoovAtom = false;
			// Stays -1 until the third branch below records a payload start, which is how the
			// first fragment can tell whether a data box came before it.
			long mdatPos = -1;

			QTAtom mainTypeAtom = null;
			// moofFound and mdatFound are settled by the first fragment alone: mdatFound then
			// records whether mdatPos was already set, and that choice fixes how every later
			// fragment gets its data offset.
			boolean moofFound = false;
			boolean mdatFound = false;
			QTAtommoof moofAtom = null;

			long bytesParsed = 0;
			// Example: with maxFileOffset 1000 and boxes of 600 and 396 bytes, 4 bytes remain
			// after two iterations and the loop stops without trying to read a header that cannot
			// fit.
			while (bytesParsed < maxFileOffset && (maxFileOffset - bytesParsed) >= 8)
			{
				mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				// parseAtommoov consumes the whole box itself, so this branch does not skip
				// afterwards; the parsed tree is what later fragments use to resolve track ids.
				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(50 + 95, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(28, "") : "")))
				{
					QTAtommoov parsedAtom = parseAtommoov(input, mainTypeAtom, context);
					_this.setMoovAtom(parsedAtom);
					hasMoovAtom = true;
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(-29 - 50, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(14, ""))))
				{
					// parseAtomtraf, called from inside, appends this fragment's samples to the
					// container's per-track tables, so fragments must be met in file order for
					// sample numbers to stay continuous.
					moofAtom = parseAtommoof(input, mainTypeAtom, context, _this);

					// remember whether the media data came before the first fragment
					if (!moofFound)
					{
						mdatFound = mdatPos >= 0;
					}
					moofFound = true;

					// Data-first layout: each fragment is tied to the most recent mdatPos seen
					// before it. Example: data at payload 40, fragment, fragment gives both
					// fragments offset 40 unless another data box comes between them.
					if (mdatFound && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatPos, _this);
					}

					_this.setFragmented(true);
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(16 - -19, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 34) : "")))
				{
					// The position taken after the header is the payload start, so offsets handed
					// to fragments point at media bytes, not at the box header.
					mdatPos = input.getFilePointer();

					// Fragment-first layout: a data box is given to the fragment parsed just
					// before it. Example: fragment, data, fragment, data gives each fragment the
					// payload offset of the data box that follows it, and a second data box after
					// one fragment replaces the first offset.
					if (!mdatFound && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatPos, _this);
					}
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				// A size of 0 or less would never advance bytesParsed, so it ends the parse with
				// an exception instead of looping on the same position.
				long atomSize = mainTypeAtom.getSize();
				if (atomSize > 0)
					bytesParsed += atomSize;
				else
					throw new Exception(QTHintEntries$1.subSequence(192 / 58, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 10)) + atomSize);
			}

			// Only the branch that calls parseAtommoov sets hasMoovAtom, so input made only of
			// fragments and data boxes is rejected here even if it parsed cleanly.
			if (!hasMoovAtom)
			{
				throw new Exception(QTHintEntries$1.subSequence(46 - 14, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(38, "")));
			}

			// Runs only after every top-level box has been seen, so the container has all
			// fragments and data offsets attached when it flushes.
			_this.flush();
			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Walks the children of a user-data box with hand-read 8-byte headers rather than
	 * readAtomHeader, so an 8-byte extended size field is not recognised here. Four child types
	 * get special handling: one whose sub-boxes are only checked and skipped, one whose sub-boxes
	 * become hinf entries and a payload type and name, one read whole as the name, and one whose
	 * nested entries are passed to addIlstData. Whatever the loops consumed, the reader is put at
	 * startPos plus the data size at the end, so the caller always resumes at the next sibling.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader input, QTAtom atom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomudta _this = new QTAtomudta(atom);

			int seed;
			byte[] byteArray = new byte[4];
			long startPos = input.getFilePointer();
			long atomSize = atom.getDataSize();
			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				input.read(byteArray, 0, 4);
				bytesParsed += 4;
				int dataSize = BufferUtils.byteArrayToInt(byteArray);
				// A size of 4 or less cannot even cover its own header, and one larger than the
				// parent's payload cannot fit, so either ends the walk early; the final seek still
				// puts the reader at the end of this box.
				if (dataSize <= 4 || dataSize > atomSize)
					break;
				input.read(byteArray, 0, 4);
				bytesParsed += 4;
				String atomName = new String(byteArray, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 27), 145 / 45));
				if (atomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 31), 57 * 23)))
				{
					int pos = 0;
					// pos counts bytes inside this child's payload, starting after its 8-byte
					// header, which is why the bound is dataSize - 8.
					while (pos < dataSize - 8)
					{
						input.read(byteArray, 0, 4);
						pos += 4;
						int subDataSize = BufferUtils.byteArrayToInt(byteArray);
						input.read(byteArray, 0, 4);
						pos += 4;
						new String(byteArray, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(95, "") : "", 72 + 60));
						// A negative size, or one larger than the whole user-data payload, ends
						// the parse with an exception before any seek can jump to a position
						// outside the box.
						if (subDataSize < 0 || subDataSize > atom.getDataSize())
						{
							throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 105) : "", 96 + 36) + subDataSize + "" + atom.getDataSize());
						}
						skipBytesLong(input, subDataSize - 8);
						pos += subDataSize - 8;
					}
					// bytesParsed already holds this child's 8 header bytes, so only its payload
					// length is added.
					bytesParsed += dataSize - 8;
				}
				else if (atomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 5) : "", 1189 / 183)))
				{
					int pos = 0;
					while (pos < dataSize - 8)
					{
						input.read(byteArray, 0, 4);
						pos += 4;
						int subDataSize = BufferUtils.byteArrayToInt(byteArray);
						input.read(byteArray, 0, 4);
						pos += 4;
						String subAtomName = new String(byteArray, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 41), 40 + 66));
						if (subDataSize < 0 || subDataSize > atom.getDataSize())
						{
							throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 93) : "", 704 / 115) + subAtomName + MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(100, "") : "", 1317 / 244) + subDataSize + "" + atom.getDataSize());
						}
						else if (subAtomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 10), 215 / 60)))
						{
							input.read(byteArray, 0, 4);
							pos += 4;
							int payloadType = BufferUtils.byteArrayToInt(byteArray);
							input.read(byteArray, 0, 1);
							pos += 1;
							byte buf[] = new byte[subDataSize - 8 - 5];
							input.read(buf, 0, subDataSize - 8 - 5);
							pos += subDataSize - 8 - 5;
							String payloadName = new String(buf, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed == 0 ? "" : QTHintEntries$1.subSequence(64, ""), 27 - 45));

							_this.setPaytType(payloadType);
							_this.setPaytStr(payloadName);
						}
						else
						{
							if (subDataSize > atom.getDataSize())
								throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 38), 610 / 91) + subAtomName + MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 40), 19 * 9) + subDataSize + "" + atom.getDataSize());
							// Every other sub-box is kept as raw bytes under its type via
							// addHinfData, after a second bound check against the user-data
							// payload size.
							byte buf[] = new byte[subDataSize - 8];
							input.read(buf, 0, subDataSize - 8);
							pos += subDataSize - 8;
							_this.addHinfData(subAtomName, buf);

							if (subAtomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(121, "") : "", 127 + 111)))
							{
								BufferUtils.byteArrayToInt(buf);
								BufferUtils.byteArrayToInt(buf, 4);
							}
							else if (subDataSize - 8 == 4)
							{
								BufferUtils.byteArrayToInt(buf);
							}
							else if (subDataSize - 8 == 8)
							{
								BufferUtils.byteArrayToLong(buf, 0, 8);
							}
						}
					}
					bytesParsed += dataSize - 8;
				}
				else if (atomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 54), 114 - 18)))
				{
					// The whole payload becomes the name; a dataSize of exactly 8 gives an empty
					// name rather than null.
					byte[] name = new byte[dataSize - 8];
					input.read(name, 0, name.length);
					bytesParsed += dataSize - 8;
					_this.setName(new String(name, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(10, ""), -17 - -15)));
				}
				else if (atomName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 57) : "", 7 * 5)))
				{
					// This child starts with a 4-byte version/flags word, then holds boxes read
					// with readAtomHeader; pos counts from the start of the payload, so it begins
					// at 4 after the skip.
					long pos = 0;
					String atomSubTypeName = null;
					// skip version and flags
					skipBytesLong(input, 4);
					pos += 4;
					while (pos < dataSize - 8)
					{
						QTAtom subAtom = readAtomHeader(input);
						String subAtomType = subAtom.getType();
						if (subAtomType.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(2, "") : "", 115 + 1)))
						{
							// A child declaring more bytes than its parent ends the walk instead
							// of reading past the parent.
							if (subAtom.getSize() > dataSize)
								break;
							// The child is read whole, and bytes 8 to 11 of its payload become
							// atomSubTypeName, which gates the decoding branch below; that
							// decoding only happens if this child comes first.
							byte[] subAtomData = new byte[(int) subAtom.getSize() - 8];
							input.read(subAtomData, 0, (int) subAtom.getSize() - 8);
							pos += subAtom.getSize();

							System.arraycopy(subAtomData, 8, byteArray, 0, 4);
							atomSubTypeName = new String(byteArray, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 66) : "", 91 + 98));
							continue;
						}

						// The nested entries are decoded only when atomSubTypeName was set by an
						// earlier child and matches the expected value; otherwise this child falls
						// through to the plain skip below.
						if (subAtomType.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 83) : "", 57 * 55)) && atomSubTypeName != null
								&& atomSubTypeName.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 14), 455 / 150)))
						{
							long pos2 = 0;
							// Each entry is a box whose payload opens with a value box: 4-byte
							// size, 4-byte type, and for the expected type a 4-byte data type plus
							// 4 more bytes, so the value itself starts at offset 16 of the entry
							// payload.
							while (pos2 < subAtom.getSize() - 8)
							{
								int keyIndex = 0;
								QTAtom udtaAtom = readAtomHeader(input);
								// An 8-byte entry has no payload, so it only advances pos2 and
								// nothing is stored for it.
								if (udtaAtom.getSize() == 8)
								{
									pos2 += 8;
									continue;
								}
								// An entry larger than the enclosing child ends this inner walk;
								// pos2 then covers only the entries read so far.
								if (udtaAtom.getSize() > subAtom.getSize())
									break;
								byte[] subAtomData = new byte[(int) udtaAtom.getSize() - 8];
								input.read(subAtomData, 0, (int) udtaAtom.getSize() - 8);
								pos2 += udtaAtom.getSize();

								// size of the value box
								System.arraycopy(subAtomData, keyIndex, byteArray, 0, 4);
								keyIndex += 4;
								int valueSize = BufferUtils.byteArrayToInt(byteArray);
								// type of the value box
								System.arraycopy(subAtomData, keyIndex, byteArray, 0, 4);
								keyIndex += 4;
								String valueType = new String(byteArray, MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(15, "") : "", -35 - -8));
								if (valueType.equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 82) : "", 15 * 51)))
								{
									System.arraycopy(subAtomData, keyIndex, byteArray, 0, 4);
									keyIndex += 4;
									long subAtomDataType = BufferUtils.byteArrayToInt(byteArray);
									keyIndex += 4;
									String dataString = null;
									// Data type 1 is turned into a string of valueSize - 16 bytes,
									// types 0 and 21 into numbers, and any other type leaves
									// dataString null, which is still stored below.
									if (subAtomDataType != 0 && subAtomDataType != 21)
									{
										if (subAtomDataType == 1)
											dataString = BufferUtils.byteArrayToString(subAtomData, keyIndex, valueSize - keyIndex);
									}
									else
									{
										// valueSize counts from the start of the value box, so
										// valueLength is what follows the 16-byte prefix. Example:
										// valueSize 24 leaves 8 bytes, read as one long and stored
										// as its decimal text.
										int valueLength = valueSize - keyIndex;
										// some item types hold a 32 bit and a 16 bit number, the rest a single number
										boolean isNumberPair = udtaAtom.getType().equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(31, "") : "", 551 / 93))
												|| udtaAtom.getType().equals(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(117, "") : "", 102 + 23));
										// A pair is written as the 32-bit number followed directly
										// by the 16-bit one with no separator, e.g. 3 and 12
										// become "312".
										if (isNumberPair)
											dataString = BufferUtils.byteArrayToInt(subAtomData, keyIndex, 4) + "" + BufferUtils.byteArrayToInt(subAtomData, keyIndex + 4, 2);
										else
											dataString = Long.toString(BufferUtils.byteArrayToLong(subAtomData, keyIndex, valueLength));
									}

									// Stored under the entry's own box type, so a repeated type is
									// passed to addIlstData again.
									_this.addIlstData(udtaAtom.getType(), dataString);
								}
							}
							// pos2 counts only the entries, so the 8-byte header of the enclosing
							// child is added back here to keep pos in step with the reader.
							pos += 8 + pos2;
							continue;
						}

						// Any other child is skipped by its payload size, which assumes an 8-byte
						// header as readAtomHeader reports for a normal size field.
						skipBytesLong(input, subAtom.getSize() - 8);
						pos += subAtom.getSize();
					}
					bytesParsed += dataSize - 8;
				}
				else
				{
					skipBytesLong(input, dataSize - 8);
					bytesParsed += dataSize - 8;
				}
			}
			// Puts the reader at the end of the user-data payload no matter how far the inner
			// loops read, so a short or inconsistent child cannot leave the caller in the middle
			// of a box.
			input.seek(startPos);
			skipBytesLong(input, atom.getDataSize());
			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Parses one fragment box: it records where the fragment's payload starts, hands each child of
	 * the first matched type to parseAtomtraf, which appends samples, chunks and sync samples to
	 * both this fragment and the container's per-track tables, and skips every other child. The
	 * same check on sizes of 0 or less as at the top level stops a loop that would not advance.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader input, QTAtom moofAtom, QTParseContext ctx, QTMediaContainer mediaContainer) throws Exception
	{
		try
		{
			QTAtommoof _this = new QTAtommoof(moofAtom);
			// Taken after the header, so it is the payload start; parseAtomtraf subtracts 8 from
			// it when it needs the fragment box start as a base for data offsets.
			_this.setMoofFileOffset(input.getFilePointer());

			int seed;
			long bytesParsed = 0;
			long moofAtomSize = moofAtom.getDataSize();
			while (bytesParsed < moofAtomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(104, "") : "", 49 + 78)))
				{
					parseAtomtraf(input, mainTypeAtom, ctx, _this, mediaContainer);
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(69, "") : "", 176 / 56)))
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long atomSize = mainTypeAtom.getSize();
				if (atomSize > 0)
					bytesParsed += atomSize;
				else
					throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(109, ""), 18 + 103) + atomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Builds the atom from the header alone and reads no field of the payload; the skip leaves the
	 * reader at the next sibling.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader input, QTAtom mfhdAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommfhd _this = new QTAtommfhd(mfhdAtom);

			byte[] bucket32 = new byte[4];
			long atomSize = mfhdAtom.getDataSize();

			input.seek(input.getFilePointer());

			skipBytesLong(input, mfhdAtom.getDataSize());

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Decodes one track fragment. A child of the first matched type picks the track and sets
	 * per-fragment defaults, and the children after it depend on that choice: run children add
	 * per-sample durations, sizes, sync marks and composition offsets plus one chunk per run,
	 * another type marks sync samples from a one-byte-per-sample table, and a child opening with a
	 * 16-byte identifier records where a PlayReady sample index lies. mfhdData holds this
	 * fragment's per-track state and trakData the container-wide tables, so sample numbers keep
	 * counting across fragments. The defaults child must come before the run children, since
	 * mfhdData and trakData start null.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader input, QTAtom moofAtom, QTParseContext ctx, QTAtommoof moofData, QTMediaContainer mediaContainer) throws Exception
	{
		try
		{
			QTAtomtraf _this = new QTAtomtraf(moofAtom);

			int seed;
			byte[] bucket32 = new byte[4];
			long moofAtomSize = moofAtom.getDataSize();

			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;

			QTAtomtrak trakAtom = null;
			QTAtommdia mdiaAtom = null;
			QTAtomstbl stblAtom = null;

			long bytesParsed = 0;
			while (bytesParsed < moofAtomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				// Every branch that reads a fixed layout seeks back to dataPos and skips the
				// payload, so reading fewer bytes than the box holds never shifts the sibling
				// walk.
				long dataPos = input.getFilePointer();

				if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(55, "") : "", -51 - 60)))
				{
					long atomSize = mainTypeAtom.getDataSize();
					// The payload is bounded by the parent's data size before it is read into the
					// context's shared atom buffer, so a corrupt size cannot ask for a huge
					// buffer.
					checkBoxSize(atomSize, moofAtomSize);
					byte[] atomBuffer = ctx.getAtomBuffer((int) atomSize);
					input.read(atomBuffer, 0, (int) atomSize);
					int pos = 0;

					// The first payload byte is the version; the next 3 bytes are flags telling
					// which optional fields follow the track id, in the order tested below.
					int fieldsPresent = BufferUtils.byteArrayToInt(atomBuffer, pos + 1, 3);
					pos += 4;
					int trakId = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
					pos += 4;

					mfhdData = moofData.getFragmentTrakData(trakId);
					trakData = mediaContainer.getFragmentTrakData(trakId);

					// The container's running sample count for this track becomes the fragment's
					// first sample number; every sync sample number below is offset from it.
					mfhdData.startSampleOffset = trakData.getCurrentSample();

					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					// With no moov tree, or a track id it does not know, trakAtom, mdiaAtom and
					// stblAtom stay null, and the duration update, key defaults and PlayReady
					// registration below are skipped.
					if (moovAtom != null)
					{
						trakAtom = moovAtom.getTrackById(trakId);
						if (trakAtom != null)
						{
							mdiaAtom = trakAtom.getMdiaAtom();
							stblAtom = mdiaAtom.getMinfAtom().getStblAtom();
						}
					}

					// Flag bits pick the fields: 0x1 an 8-byte base offset, 0x2 a description
					// index, 0x8 a default duration, 0x10 a default size, 0x20 default flags.
					// Example: flags 0x18 reads duration then size, moving pos from 8 to 16;
					// fields not present keep whatever mfhdData already held.
					if ((fieldsPresent & 0x1) == 0x1)
					{
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(atomBuffer, pos, 8);
						pos += 8;
					}
					if ((fieldsPresent & 0x2) == 0x2)
					{
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}
					if ((fieldsPresent & 0x8) == 0x8)
					{
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}
					if ((fieldsPresent & 0x10) == 0x10)
					{
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}
					if ((fieldsPresent & 0x20) == 0x20)
					{
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(56, "") : "", 49 * 23)))
				{
					long atomSize = mainTypeAtom.getDataSize();
					checkBoxSize(atomSize, moofAtomSize);
					byte[] atomBuffer = ctx.getAtomBuffer((int) atomSize);
					input.read(atomBuffer, 0, (int) atomSize);
					int pos = 0;

					// Same version-and-flags word as above; the 4-byte sample count follows, and
					// the optional data offset and first-sample flags come after it.
					int fieldsPresent = BufferUtils.byteArrayToInt(atomBuffer, pos + 1, 3);
					pos += 4;
					int offset = 0;
					int firstSample_flags = 0;
					int sample_count = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
					pos += 4;

					// Advancing the container counter now means the next fragment's
					// startSampleOffset begins after these samples, while this run still numbers
					// its samples from the value taken earlier.
					trakData.incCurrentSample(sample_count);

					// 0x1 adds a data offset relative to the base offset chosen below; 0x4 adds
					// flags that replace the default for the first sample only.
					if ((fieldsPresent & 0x1) == 0x1)
					{
						offset = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}
					if ((fieldsPresent & 0x4) == 0x4)
					{
						firstSample_flags = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
						pos += 4;
					}

					// Each sample carries up to four 4-byte fields in fixed order, each only when
					// its flag is set: 0x100 duration, 0x200 size, 0x400 flags, 0x800 composition
					// offset. Missing ones fall back to the defaults, or 0 for the composition
					// offset. Example: flags 0x301 with 3 samples reads the data offset, then 8
					// bytes per sample.
					for (int i = 0; i < sample_count; i++)
					{
						int sampleDuration = mfhdData.default_sample_duration;
						if ((fieldsPresent & 0x100) == 0x100)
						{
							sampleDuration = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
							pos += 4;
						}
						trakData.addTimeToSample(sampleDuration);
						// Fragment durations add up on the media atom only when the track was
						// resolved from the moov tree.
						if (mdiaAtom != null)
							mdiaAtom.incFragDuration(sampleDuration);

						int sampleSize = mfhdData.default_sample_size;
						if ((fieldsPresent & 0x200) == 0x200)
						{
							sampleSize = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
							pos += 4;
						}
						trakData.addSampleSize(sampleSize);

						int sampleFlags = mfhdData.default_sample_flags;
						// The first-sample flags apply only when the samples carry no flags of
						// their own, because a 0x400 field read next overrides them.
						if (i == 0 && (fieldsPresent & 0x4) == 0x4)
							sampleFlags = firstSample_flags;

						if ((fieldsPresent & 0x400) == 0x400)
						{
							sampleFlags = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
							pos += 4;
						}
						// bits 24-25 == 10 if key frame
						if (((sampleFlags >> 24) & 0x3) == 0x2)
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);

						int sampleCompTime = 0;
						if ((fieldsPresent & 0x800) == 0x800)
						{
							sampleCompTime = BufferUtils.byteArrayToInt(atomBuffer, pos, 4);
							pos += 4;
						}
						trakData.addCTTS(sampleCompTime);
					}

					// Adds up across runs of the same fragment so the next run's sync sample
					// numbers continue after this one.
					mfhdData.trunSampleOffset += sample_count;

					// Each run becomes one chunk of sample_count samples with the fragment's
					// description index.
					trakData.addChunk(sample_count, mfhdData.sample_description_index);
					// use the base-data-offset if present, otherwise the start of the enclosing moof box
					long baseOffset = mfhdData.base_data_offset;

					// The fragment-start fallback is used only when a positive data offset exists
					// and no base offset was given; the moof payload offset minus 8 is the box
					// start for an 8-byte header. Example: payload at 1008 and data offset 500
					// give chunk offset 1500.
					if (offset > 0 && baseOffset <= 0)
						baseOffset = moofData.getMoofFileOffset() - 8;

					// When no positive absolute offset can be formed, no chunk offset is added and
					// the run is marked through doFileoffset instead.
					if (baseOffset + offset > 0)
						trakData.addChunkFileOffset(baseOffset + offset);
					else
						mfhdData.doFileoffset = true;

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(16, ""), 58 - 34)))
				{
					// The version and flags word is read and ignored; the byte table follows
					// directly.
					input.read(bucket32, 0, 4);

					// Defaults to true when the track cannot be resolved; otherwise the table is
					// used only when the fragment's track is the same object as the moov's first
					// video track.
					boolean hasPlayReadyData = true;
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak mfhdTrakAtom = moovAtom.getTrackById(mfhdData.trakId);
						if (mfhdTrakAtom != null)
							hasPlayReadyData = mfhdTrakAtom.equals(moovAtom.getVideoTrack(0));
					}

					if (hasPlayReadyData)
					{
						// Holds the table length in bytes, the payload minus the 4-byte
						// version/flags word, one byte per sample from the fragment's first
						// sample.
						int defaultSampleFlags = (int) mainTypeAtom.getDataSize() - 4;
						checkBoxSize(defaultSampleFlags, moofAtomSize);
						byte[] defaultSampleFlagsData = new byte[defaultSampleFlags];
						input.read(defaultSampleFlagsData, 0, defaultSampleFlags);

						for (int i = 0; i < defaultSampleFlags; i++)
						{
							// Bits 4 and 5 equal to binary 10 mark a sync sample. Example: byte
							// 0x20 gives (0x20 >> 4) & 3 = 2 and is added, while 0x10 gives 1 and
							// is not; the index is added to startSampleOffset only, not to the run
							// offset.
							if (((defaultSampleFlagsData[i] >> 4) & 0x3) == 0x2)
								trakData.addSyncSample(mfhdData.startSampleOffset + i);
						}
					}

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 33) : "", 115 - 1)))
				{
					// A 16-byte identifier and a version/flags word open the payload; only a match
					// with UUID_FRAGBOX is decoded, and anything else is passed over by the
					// realignment below.
					byte uuid_tfxd[] = new byte[16];
					input.read(uuid_tfxd, 0, 16);

					input.read(bucket32, 0, 4);
					int fieldsPresent = BufferUtils.byteArrayToInt(bucket32, 1, 3);

					if (Arrays.equals(UUID_FRAGBOX, uuid_tfxd))
					{
						PlayReadySampleIndex playReadySampleIndex = new PlayReadySampleIndex();
						playReadySampleIndex.setFlags(fieldsPresent);

						// Flag 0x1 means the box carries its own algorithm id, IV size and key id,
						// marked local; otherwise the track defaults found by parseAtomsinf on the
						// sample table are copied when present.
						if ((fieldsPresent & 0x1) == 0x1)
						{
							// 24bit AlgorithmID + 8bit ivSize + keyId
							input.read(bucket32, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(bucket32, 0, 3);
							input.read(bucket32, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(bucket32, 0, 1);
							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							input.read(keyID, 0, keyID.length);

							playReadySampleIndex.setAlgorithmID(algorithmId);
							playReadySampleIndex.setIvSize(ivSize);
							playReadySampleIndex.setKeyID(keyID);
							playReadySampleIndex.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
							if (playReadyTrackInfo != null)
							{
								playReadySampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								playReadySampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
								playReadySampleIndex.setKeyID(playReadyTrackInfo.getKeyID());
							}
						}

						// 32bit NumEntries
						input.read(bucket32, 0, 4);
						// The index entries are not parsed here; their file position and byte
						// length are stored. entriesSize is the payload minus what was consumed
						// since dataPos. Example: payload 300 with 16 + 4 + 20 + 4 = 44 bytes
						// consumed leaves 256.
						long sampleIndexPos = input.getFilePointer();
						int entriesSize = (int) (mainTypeAtom.getDataSize() - (sampleIndexPos - dataPos));

						playReadySampleIndex.setFilePos(sampleIndexPos);
						playReadySampleIndex.setSize(entriesSize);

						// add it to the track atom
						if (trakAtom != null)
						{
							// Registered under the fragment's first sample number, and each
							// registration raises the context's index reference count; with no
							// resolved track the index is built but not kept.
							trakAtom.addPlayReadyIndex(mfhdData.startSampleOffset, playReadySampleIndex);
							ctx.incIndexRefCount();
						}
					}

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long atomSize = mainTypeAtom.getSize();
				if (atomSize > 0)
					bytesParsed += atomSize;
				else
					throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 23) : "", 25 * 3) + atomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Walks the moov children: the track branch parses each track with parseAtomtrak and keeps it
	 * only if the context asks for that kind, while tracks that are neither audio nor video are
	 * always kept. The user-data branch goes to parseAtomudta, and the identifier branch picks out
	 * PlayReady protection data; other children are skipped. Each child's size is checked the same
	 * way as at the top level.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader input, QTAtom moovAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommoov _this = new QTAtommoov(moovAtom);

			int seed;
			long bytesParsed = 0;
			long moovAtomSize = moovAtom.getDataSize();
			while (bytesParsed < moovAtomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				long dataPos = input.getFilePointer();

				if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 99) : "", -38 - 10)))
				{
					QTAtomtrak parsedAtom = parseAtomtrak(input, _this, mainTypeAtom, ctx);

					// parseAtomtrak has already registered the track by id through putTrack, so a
					// track left out here by the audio or video filter still stays registered
					// under its id.
					if (parsedAtom.isAudio())
					{
						if (ctx.isParseAudioTrack())
							_this.addTrak(parsedAtom);
					}
					else if (parsedAtom.isVideo())
					{
						if (ctx.isParseVideoTrack())
							_this.addTrak(parsedAtom);
					}
					else
						_this.addTrak(parsedAtom);

				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(22, ""), 25 * 51)))
				{
					QTAtomudta parsedAtom = parseAtomudta(input, mainTypeAtom, ctx);
					_this.setUdtaAtom(parsedAtom);
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(28, "") : "", 63 * 29)))
				{
					// A 16-byte identifier and a 4-byte version/flags word open the payload; only
					// a match with UUID_PROTECTIONBOX is decoded further.
					byte uuid_moov[] = new byte[16];
					input.read(uuid_moov, 0, uuid_moov.length);

					byte bucket32[] = new byte[4];
					input.read(bucket32, 0, 4);

					boolean isPlayReady = Arrays.equals(uuid_moov, UUID_PROTECTIONBOX);

					if (isPlayReady)
					{
						// Then come a 16-byte system id and a 4-byte length of extra data; a
						// length of 0 or less leaves extraData null rather than an empty array.
						byte[] systemId = new byte[16];
						input.read(systemId, 0, systemId.length);

						input.read(bucket32, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(bucket32, 0, 4);

						byte[] extraData = null;
						if (extraDataSize > 0)
						{
							// The extra data must fit in this child's payload, so a corrupt length
							// ends the parse instead of allocating an oversized buffer.
							checkBoxSize(extraDataSize, mainTypeAtom.getDataSize());
							extraData = new byte[extraDataSize];
							input.read(extraData, 0, extraData.length);
						}

						PlayReadyMediaInfo playReadyMediaInfo = new PlayReadyMediaInfo();
						playReadyMediaInfo.setSystemId(systemId);
						playReadyMediaInfo.setExtraData(extraData);

						_this.setPlayReadyInfo(playReadyMediaInfo);
					}

					// Realigns to the child's end whether or not the identifier matched and
					// however much was read.
					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				long atomSize = mainTypeAtom.getSize();
				if (atomSize > 0)
					bytesParsed += atomSize;
				else
					throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 67) : "", 783 / 190) + atomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}

	}

	/**
	 * Handles four child types: media via parseAtommdia, user data via parseAtomudta, the track
	 * header via parseAtomtkhd and edits via parseAtomedts; the rest are skipped. The track header
	 * branch also takes the next running track index from the context and registers the track in
	 * the moov by id, so track indexes follow the order in which track headers appear in the file.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader input, QTAtommoov moovData, QTAtom trakAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomtrak _this = new QTAtomtrak(trakAtom);

			int seed;
			byte[] byteArray = new byte[4];
			long atomSize = trakAtom.getDataSize();

			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(19 + 87, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(87, "") : "")))
				{
					QTAtommdia parsedAtom = parseAtommdia(input, mainTypeAtom, ctx);
					_this.setMdiaAtom(parsedAtom);
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(41 - 40, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(53, "") : "")))
				{
					QTAtomudta parsedAtom = parseAtomudta(input, mainTypeAtom, ctx);
					_this.setUdtaAtom(parsedAtom);
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(23 + 113, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 20) : "")))
				{
					QTAtomtkhd parsedAtom = parseAtomtkhd(input, mainTypeAtom, ctx);
					_this.setTkhdAtom(parsedAtom);
					// The id is read as a long and cast to int here, so a value above
					// Integer.MAX_VALUE becomes negative in both the track and the moov map.
					int trackId = (int) parsedAtom.getTrackId();
					_this.setTrackId(trackId);
					_this.setTrackIndex(ctx.getAndIncTrackIndex());
					moovData.putTrack(trackId, _this);
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(25 * 41, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(117, ""))))
				{
					parseAtomedts(input, mainTypeAtom, _this, ctx);
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(QTHintEntries$1.subSequence(125 - 39, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(80, "") : "") + subatomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Reads edit list entries from the matching child and appends them to the track. The finally
	 * block always returns the reader to the end of the payload, even when a read throws, so the
	 * parent's loop stays aligned.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader input, QTAtom edtsAtom, QTAtomtrak trakAtom, QTParseContext ctx) throws Exception
	{
		long dataPos = input.getFilePointer();
		try
		{
			QTAtomedts _this = new QTAtomedts(edtsAtom);

			int seed;
			byte[] byteArray = new byte[4];
			long atomSize = edtsAtom.getDataSize();

			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(35 * 51, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 15) : "")))
				{
					// Version and flags are read, but every entry is read as three 4-byte fields
					// whatever the version, 12 bytes each.
					input.read(byteArray, 0, 1);
					int version = byteArray[0] & 0xFF;

					input.read(byteArray, 0, 3);
					int flags = BufferUtils.byteArrayToInt(byteArray, 0, 3);

					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray, 0, 4);

					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry qTEditListEntry = new QTEditListEntry();

						input.read(byteArray, 0, 4);
						qTEditListEntry.trackDuration = BufferUtils.byteArrayToLong(byteArray, 0, 4);

						input.read(byteArray, 0, 4);
						qTEditListEntry.mediaTime = BufferUtils.byteArrayToInt(byteArray, 0, 4);

						input.read(byteArray, 0, 4);
						// The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						qTEditListEntry.mediaRate = BufferUtils.byteArrayToInt(byteArray, 0, 4) / 65536.0;

						trakAtom.addEditListEntry(qTEditListEntry);
					}
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(QTHintEntries$1.subSequence(127 + 62, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(86, "") : "") + subatomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			input.seek(dataPos);
			skipBytesLong(input, edtsAtom.getDataSize());
		}
	}

	/**
	 * Reads the track header once, because the loop always breaks after its first pass, and stores
	 * its fields on a QTAtomtkhd. Version above 0 uses 8-byte times and duration, version 0 uses
	 * 4-byte ones. The finally block puts the reader at the end of the payload whatever was read.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader input, QTAtom tkhdAtom, QTParseContext ctx) throws Exception
	{
		long dataPos = input.getFilePointer();
		try
		{
			QTAtomtkhd _this = new QTAtomtkhd(tkhdAtom);

			byte[] byteArray = new byte[4];
			byte[] longbuff = new byte[8];
			long atomSize = tkhdAtom.getDataSize();

			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				input.read(byteArray, 0, 1);
				int version = byteArray[0] & 0xFF;

				input.read(byteArray, 0, 3);
				int flags = BufferUtils.byteArrayToInt(byteArray, 0, 3);
				_this.setFlags(flags);

				if (version > 0)
				{
					input.read(longbuff, 0, 8);
					long creationtime = BufferUtils.byteArrayToLong(longbuff, 0, 8);
					input.read(longbuff, 0, 8);
					long modiftime = BufferUtils.byteArrayToLong(longbuff, 0, 8);
					input.read(byteArray, 0, 4);
					long trId = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					// The 4 bytes between the track id and the duration are skipped, in both
					// layouts.
					input.seek(input.getFilePointer() + 4);
					input.read(longbuff, 0, 8);
					long duration = BufferUtils.byteArrayToLong(longbuff, 0, 8);
					_this.setCreationTime(creationtime);
					_this.setModificationTime(modiftime);
					_this.setTrackId(trId);
					_this.setDuration(duration);
				}
				else
				{
					input.read(byteArray, 0, 4);
					long creationtime = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					input.read(byteArray, 0, 4);
					long modiftime = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					input.read(byteArray, 0, 4);
					long trId = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					input.seek(input.getFilePointer() + 4);
					input.read(byteArray, 0, 4);
					long duration = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					_this.setCreationTime(creationtime);
					_this.setModificationTime(modiftime);
					_this.setTrackId(trId);
					_this.setDuration(duration);
				}

				// 8 bytes after the duration are skipped before the 2-byte layer field.
				input.seek(input.getFilePointer() + 8);

				input.read(byteArray, 0, 2);
				int layer = BufferUtils.byteArrayToInt(byteArray, 0, 2);
				_this.setLayer(layer);

				input.read(byteArray, 0, 2);
				int alternate_group = BufferUtils.byteArrayToInt(byteArray, 0, 2);
				_this.setAlternateGroup(alternate_group);

				input.read(byteArray, 0, 2);
				int volume = BufferUtils.byteArrayToInt(byteArray, 0, 2);
				_this.setVolume(volume);

				// 2 bytes after the volume are skipped, then the 36-byte matrix below.
				input.seek(input.getFilePointer() + 2);

				// skip matrix
				input.seek(input.getFilePointer() + (9 * 4));

				// width and height are 16.16 fixed point
				input.read(byteArray, 0, 4);
				// Shifting by 16 drops the fraction: 0x01400000 gives 320.
				long trackWidth = BufferUtils.byteArrayToLong(byteArray, 0, 4) >> 16;
				_this.setTrackWidth(trackWidth);

				input.read(byteArray, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(byteArray, 0, 4) >> 16;
				_this.setTrackHeight(trackHeight);

				break;
				// just parse the first entry!
			}
			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			input.seek(dataPos);
			skipBytesLong(input, tkhdAtom.getDataSize());
		}
	}

	/**
	 * Parses three child types: one yields timescale, duration and language, one yields a
	 * 4-character sub type, and one is passed to parseAtomminf. Each fixed-layout branch seeks
	 * back to its dataPos and skips the payload afterwards, so reading fewer bytes than the box
	 * holds never shifts the sibling walk.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader input, QTAtom mdiaAtom, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtommdia _this = new QTAtommdia(mdiaAtom);

			int seed;
			byte[] byteArray = new byte[4];
			long atomSize = mdiaAtom.getDataSize();

			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(53 * 33, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(96, ""))))
				{
					long dataPos = input.getFilePointer();

					input.read(byteArray, 0, 1);
					int version = byteArray[0] & 0xFF;
					input.seek(input.getFilePointer() + 3); // flags
					// Example: version 0 puts the timescale at payload offset 1 + 3 + 8 = 12,
					// version 1 at 1 + 3 + 16 = 20; any version other than 1 takes the 4-byte
					// layout.
					if (version == 1)
					{
						input.seek(input.getFilePointer() + 16); // creationTime, modificationTime
					}
					else
					{
						input.seek(input.getFilePointer() + 8); // creationTime, modificationTime
					}

					// timescale, 32 bit integer
					input.read(byteArray, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(byteArray, 0, 4);

					// duration
					long durationh = 0;
					if (version == 1)
					{
						byte[] longbuff = new byte[8];
						input.read(longbuff, 0, 8);
						durationh = BufferUtils.byteArrayToLong(longbuff, 0, 8);
					}
					else
					{
						input.read(byteArray, 0, 4);
						durationh = BufferUtils.byteArrayToLong(byteArray, 0, 4);
					}

					_this.setTimescale(timescale);
					_this.setDuration(durationh);

					// language, 16 bit packed integer
					input.read(byteArray, 0, 2);
					// The 16-bit value is stored as read, without unpacking.
					int lang = BufferUtils.byteArrayToInt(byteArray, 0, 2);
					_this.setLanguage(lang);

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(387 / 77, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 76))))
				{
					long dataPos = input.getFilePointer();

					// skip 8 bytes, then read the 4 byte media sub type
					input.seek(input.getFilePointer() + 8);
					input.read(byteArray, 0, 4);
					String mdiaType = new String(byteArray, QTHintEntries$1.subSequence(32 - -49, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 41)));
					_this.setSubType(mdiaType);

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(7 * 15, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 120))))
				{
					QTAtomminf parsedAtom = parseAtomminf(input, mainTypeAtom, ctx);
					_this.setMinfAtom(parsedAtom);
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(QTHintEntries$1.subSequence(-31 - -2, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(27, "") : "") + subatomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Makes two passes over the same children: the first only matches types to set minfType, and
	 * after seeking back to dataPos the second parses the sample table with that type. Two passes
	 * are needed because parseAtomstbl branches on the track type, and the child that sets it may
	 * come after the table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader input, QTAtom minfAtom, QTParseContext ctx) throws Exception
	{

		try
		{
			QTAtomminf _this = new QTAtomminf(minfAtom);

			int seed;
			long dataPos = input.getFilePointer();
			long atomSize = minfAtom.getDataSize();

			// first pass: find the media header to know the track type
			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				// When more than one of the type-setting children is present, the last one seen
				// decides minfType.
				QTAtom mainTypeAtom = readAtomHeader(input);

				if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(23, ""), 319 / 71)))
				{
					_this.setMinfType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(97, "") : "", 84 + 107));
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(50, "") : "", 17 * 57)))
				{
					_this.setMinfType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(53, "") : "", 127 + 27));
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 28), 806 / 158)))
				{
					_this.setMinfType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 71), 49 * 45));
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(105, "") : "", 50 + 15)))
				{
					_this.setMinfType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(24, ""), 74 - 21));
				}
				else if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(124, "") : "", 1106 / 176)))
				{
					_this.setMinfType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(30, ""), 36 - 11));
				}
				skipBytesLong(input, mainTypeAtom.getDataSize());

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(14, ""), 428 / 85) + subatomSize);
			}

			// Back to the first child, so the second pass sees the same children again.
			input.seek(dataPos);

			bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(25, ""), 7 * 55)))
				{
					QTAtomstbl parsedAtom = parseAtomstbl(input, mainTypeAtom, _this.getMinfType(), ctx);
					_this.setStblAtom(parsedAtom);
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(MediaReaderH264$1.regionMatches((seed = MediaReaderH264$1.regionMatches()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 57) : "", 48 - 31) + subatomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Loads each sample table child into an index object. For each table the choice is the same:
	 * when the context has an index reader and the table is larger than indexBufferSize, a
	 * FastIntBuffer or FastLongBuffer is set up with the file position of the first entry;
	 * otherwise the whole table is read into a FastIntDirect or FastLongDirect. Every table size
	 * is checked against the stbl payload size before anything is allocated. The sample
	 * description branch also takes frame size, codec configuration, audio channels and rate, and
	 * protection info.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader input, QTAtom stblAtom, String trackType, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomstbl _this = new QTAtomstbl(stblAtom);

			int seed;
			byte[] byteArray = new byte[4];
			byte[] byteArray64 = new byte[8];

			long atomSize = stblAtom.getDataSize();

			long bytesParsed = 0;
			while (bytesParsed < atomSize)
			{
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(14 - 4, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 30))))
				{

					long dataPos = input.getFilePointer();

					// The 4-byte version/flags word is skipped; the entry count follows.
					input.seek(input.getFilePointer() + 4);

					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray);

					if (entryCount > 0)
					{
						// Each entry is two 4-byte values, hence entry size 8 and data size 4.
						// Example: 1000 entries need 8000 bytes, rejected if the stbl payload is
						// smaller.
						int entrysize = 8;
						int totalSize = entryCount * entrysize;
						// The negative test catches int overflow of the product: 300,000,000
						// entries times 8 is 2,400,000,000, which wraps to a negative int.
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
						{
							throw new Exception(QTHintEntries$1.subSequence(42 - 49, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(21, "")) + mainTypeAtom + QTHintEntries$1.subSequence(-53 - -4, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 12)) + totalSize + "" + stblAtom.getDataSize());
						}

						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						IFastIntBuffer timeToSample = null;
						// Buffered form: no entries are read now; the buffer is given the current
						// position, the first entry, and the index reader to read from.
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							timeToSample = new FastIntBuffer();
							timeToSample.setName(trackType + QTHintEntries$1.subSequence(584 / 175, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 118)));
							timeToSample.setEntrySize(entrysize);
							timeToSample.setDataSize(entrysize / 2);
							timeToSample.setBufferSize(indexBufferSize);
							timeToSample.setRandomAccessReader(indexFilePtr);
							timeToSample.setRandomAccessReaderStartPos(input.getFilePointer());
							timeToSample.setTotalSize(totalSize);
							timeToSample.allocateBuffer();

							// Both forms raise the context's index reference count once.
							ctx.incIndexRefCount();
						}
						else
						{
							timeToSample = new FastIntDirect();
							timeToSample.setName(trackType + QTHintEntries$1.subSequence(71 - 59, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(40, "") : ""));

							timeToSample.setEntrySize(entrysize);
							timeToSample.setDataSize(entrysize / 2);

							byte[] data = new byte[totalSize];
							input.read(data, 0, data.length);
							timeToSample.setData(data);
							ctx.incIndexRefCount();
						}
						_this.setTimeToSample(timeToSample);
					}

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(21 * 11, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 111))))
				{

					long dataPos = input.getFilePointer();

					input.seek(input.getFilePointer() + 4);

					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray);

					// no count given, derive it from the atom size
					if (entryCount == 0)
					{
						// Example: a payload of 408 bytes gives (408 - 8) / 4 = 100 entries.
						entryCount = (int) ((mainTypeAtom.getDataSize() - 8) / 4);
					}

					if (entryCount > 0)
					{
						int entrysize = 4;

						int totalSize = entrysize * entryCount;
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
						{
							throw new Exception(QTHintEntries$1.subSequence(90 + 71, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 48) : "") + mainTypeAtom + QTHintEntries$1.subSequence(37 * 41, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 63)) + totalSize + "" + stblAtom.getDataSize());
						}

						IFastLongBuffer syncSamples = null;
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setName(trackType + QTHintEntries$1.subSequence(1110 / 180, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(8, "") : ""));
							syncSamples.setEntrySize(entrysize);
							// Each entry is a single 4-byte value, so entry size and data size are
							// both 4.
							syncSamples.setDataSize(entrysize);
							syncSamples.setBufferSize(indexBufferSize);
							syncSamples.setRandomAccessReader(indexFilePtr);
							syncSamples.setRandomAccessReaderStartPos(input.getFilePointer());
							syncSamples.setTotalSize(totalSize);
							syncSamples.allocateBuffer();
							// This table's buffered form is the only one here that calls
							// generateIndex after allocating its buffer.
							syncSamples.generateIndex();

							ctx.incIndexRefCount();
						}
						else
						{
							syncSamples = new FastLongDirect();
							syncSamples.setName(trackType + QTHintEntries$1.subSequence(3 + 84, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(77, "") : ""));

							syncSamples.setEntrySize(entrysize);
							syncSamples.setDataSize(entrysize);
							byte[] data = new byte[totalSize];
							input.read(data, 0, data.length);
							syncSamples.setData(data);
							ctx.incIndexRefCount();
						}
						_this.setSyncSamples(syncSamples);
					}
					// Counted for every child of this type, including one with no entries, on top
					// of the count taken when the table is built.
					ctx.incIndexRefCount();
					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(-6 - 37, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(124, "") : "")))
				{
					long dataPos = input.getFilePointer();

					input.seek(input.getFilePointer() + 4);

					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray);
					if (entryCount > 0)
					{
						// Each entry is three 4-byte values, entry size 12 with data size 4.
						int entrysize = 12;
						int totalSize = entrysize * entryCount;
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
						{
							throw new Exception(QTHintEntries$1.subSequence(97 + 58, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(3, "") : "") + mainTypeAtom + QTHintEntries$1.subSequence(25 - 17, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 41)) + totalSize + "" + stblAtom.getDataSize());
						}

						IFastIntBuffer sampleToChunk = null;
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							sampleToChunk = new FastIntBuffer();
							sampleToChunk.setName(trackType + QTHintEntries$1.subSequence(46 - -21, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 51) : ""));
							sampleToChunk.setEntrySize(entrysize);
							sampleToChunk.setDataSize(entrysize / 3);
							sampleToChunk.setBufferSize(indexBufferSize);
							sampleToChunk.setRandomAccessReader(indexFilePtr);
							sampleToChunk.setRandomAccessReaderStartPos(input.getFilePointer());
							sampleToChunk.setTotalSize(totalSize);
							sampleToChunk.allocateBuffer();

							ctx.incIndexRefCount();
						}
						else
						{
							sampleToChunk = new FastIntDirect();
							sampleToChunk.setName(trackType + QTHintEntries$1.subSequence(104 + 71, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(124, "") : ""));
							sampleToChunk.setEntrySize(entrysize);
							sampleToChunk.setDataSize(entrysize / 3);

							byte[] data = new byte[totalSize];
							input.read(data, 0, data.length);
							sampleToChunk.setData(data);
							ctx.incIndexRefCount();
						}
						_this.setSampleToChunk(sampleToChunk);
					}
					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(1265 / 254, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 15) : "")))
				{

					long dataPos = input.getFilePointer();

					input.seek(input.getFilePointer() + 4);

					input.read(byteArray, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(byteArray);
					// zero if there is actual array info
					if (sampleSize != 0)
					{
						_this.setSampleSize(sampleSize); // if the samples are all the same size store it here directly
					}
					else
					{
						input.read(byteArray, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(byteArray);
						int entrysize = 4;
						int totalSize = sampleCount * entrysize;

						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
						{
							throw new Exception(QTHintEntries$1.subSequence(523 / 149, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 83) : "") + mainTypeAtom + QTHintEntries$1.subSequence(65 + 11, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(1, "") : "") + totalSize + "" + stblAtom.getDataSize());
						}
						if (sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
							int indexBufferSize = ctx.getIndexBufferSize();

							IFastIntBuffer sampleSizes = null;
							if (indexFilePtr != null && totalSize > indexBufferSize)
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setName(trackType + QTHintEntries$1.subSequence(651 / 204, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(91, "") : ""));
								sampleSizes.setEntrySize(entrysize);
								sampleSizes.setDataSize(entrysize);
								sampleSizes.setBufferSize(indexBufferSize);
								sampleSizes.setRandomAccessReader(indexFilePtr);
								sampleSizes.setRandomAccessReaderStartPos(input.getFilePointer());
								sampleSizes.setTotalSize(totalSize);
								sampleSizes.allocateBuffer();

								ctx.incIndexRefCount();
							}
							else
							{
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(trackType + QTHintEntries$1.subSequence(-26 - -63, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 101) : ""));
								sampleSizes.setEntrySize(entrysize);
								sampleSizes.setDataSize(entrysize);
								byte[] data = new byte[totalSize];
								input.read(data, 0, data.length);
								sampleSizes.setData(data);
								ctx.incIndexRefCount();
							}

							_this.setSampleSizes(sampleSizes);
							_this.setSampleCount(sampleCount);

						}
					}
					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(921 / 223, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 116)))
						|| mainTypeAtom.isType(QTHintEntries$1.subSequence(-46 - -14, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 79))))
				{
					long dataPos = input.getFilePointer();
					input.seek(input.getFilePointer() + 4);

					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray);

					// entries are 8 bytes wide for one of the two chunk offset atom types, 4 otherwise
					int entrysize = mainTypeAtom.isType(QTHintEntries$1.subSequence(488 / 156, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : QTHintEntries$1.subSequence(105, ""))) ? 8 : 4;

					if (entryCount > 0)
					{
						// Example: 50 entries take 400 bytes with 8-byte entries and 200 with
						// 4-byte ones; the data size follows the entry size, so each entry is one
						// whole offset either way.
						int totalSize = entryCount * entrysize;
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
						{
							throw new Exception(QTHintEntries$1.subSequence(586 / 84, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 96) : "") + mainTypeAtom + QTHintEntries$1.subSequence(8 + 60, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 88) : "") + totalSize + "" + stblAtom.getDataSize());
						}

						IFastLongBuffer chunkOffsets = null;
						if (indexFilePtr != null && totalSize > indexBufferSize)
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setName(trackType + QTHintEntries$1.subSequence(518 / 147, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : QTHintEntries$1.subSequence(6, "")));
							chunkOffsets.setEntrySize(entrysize);
							chunkOffsets.setDataSize(entrysize);
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFilePtr);
							chunkOffsets.setRandomAccessReaderStartPos(input.getFilePointer());
							chunkOffsets.setTotalSize(totalSize);
							chunkOffsets.allocateBuffer();

							ctx.incIndexRefCount();
						}
						else
						{
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setName(trackType + QTHintEntries$1.subSequence(23 - 53, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(38, "") : ""));

							chunkOffsets.setEntrySize(entrysize);
							chunkOffsets.setDataSize(entrysize);

							byte[] data = new byte[totalSize];
							input.read(data, 0, data.length);
							chunkOffsets.setData(data);
							ctx.incIndexRefCount();
						}

						_this.setChunkOffsets(chunkOffsets);
					}
					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(-3 - -49, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(34, "") : "")))
				{
					// Each entry opens with a 4-byte size and 4-byte type, recorded with
					// addDataType. pos counts bytes consumed within the entry, header included, so
					// size - pos is what remains of it. After the type-specific parsing the reader
					// jumps to dataStart + size - 8, the entry's end, however much was read.
					long dataPos = input.getFilePointer();

					input.seek(input.getFilePointer() + 4);
					input.read(byteArray, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(byteArray);

					for (int i = 0; i < entryCount; i++)
					{

						int pos = 0;
						input.read(byteArray, 0, 4);
						pos += 4;
						int size = BufferUtils.byteArrayToInt(byteArray);

						input.read(byteArray, 0, 4);
						pos += 4;
						String subType = new String(byteArray, QTHintEntries$1.subSequence(-26 - 50, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 103)));

						_this.addDataType(subType);

						long dataStart = input.getFilePointer();
						AVCCData avccData = null;
						HVCCData hvccData = null;
						ESDSData esdsData = null;
						DOPSData dopsData = null;

						if (subType.equals(QTHintEntries$1.subSequence(-39 - 24, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 69))))
						{
							// One entry type is decoded as a fixed layout into QTTX3GData:
							// reserved fields, data reference index, display flags, justification,
							// background color, the text box, start and end characters, font id,
							// style flags, size and text color, then an optional font table.
							QTTX3GData tx3gData = new QTTX3GData();
							input.read(byteArray, 0, 4);
							pos += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(byteArray, 0, 4);
							input.read(byteArray, 0, 2);
							pos += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							input.read(byteArray, 0, 2);
							pos += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							input.read(byteArray, 0, 4);
							pos += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(byteArray, 0, 4);
							input.read(byteArray, 0, 1);
							pos += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(byteArray, 0, 1);
							input.read(byteArray, 0, 1);
							pos += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(byteArray, 0, 1);
							input.read(byteArray, 0, 4);
							pos += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(byteArray, 0, 4);

							// Each text box value is 2 bytes, one read per array slot.
							for (int v = 0; v < tx3gData.textBox.length; v++)
							{
								input.read(byteArray, 0, 2);
								pos += 2;
								tx3gData.textBox[v] = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							}
							input.read(byteArray, 0, 2);
							pos += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							input.read(byteArray, 0, 2);
							pos += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							input.read(byteArray, 0, 2);
							pos += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(byteArray, 0, 2);
							input.read(byteArray, 0, 1);
							pos += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(byteArray, 0, 1);
							input.read(byteArray, 0, 1);
							pos += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(byteArray, 0, 1);
							input.read(byteArray, 0, 4);
							pos += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(byteArray, 0, 4);

							// font table
							if (size - pos >= 8)
							{
								// The font table's own size and type are read and not kept; a
								// 2-byte font count follows, then for each font a 2-byte id, a
								// 1-byte name length and the name.
								input.read(byteArray, 0, 4);
								pos += 4;
								BufferUtils.byteArrayToInt(byteArray);
								input.read(byteArray, 0, 4);
								pos += 4;
								new String(byteArray, QTHintEntries$1.subSequence(53 * 27, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 82) : ""));
								input.read(byteArray, 0, 2);
								pos += 2;
								int font_count = BufferUtils.byteArrayToInt(byteArray, 0, 2);
								for (int f = 0; f < font_count; f++)
								{
									// A failure on one font is logged with the client id and the
									// loop goes on to the next font from the current position;
									// fonts are keyed by id, so a repeated id replaces the earlier
									// entry.
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										input.read(byteArray, 0, 2);
										pos += 2;
										font.fontId = BufferUtils.byteArrayToInt(byteArray, 0, 2);
										input.read(byteArray, 0, 1);
										pos += 1;
										int namelen = BufferUtils.byteArrayToInt(byteArray, 0, 1);

										byte[] namebuf = new byte[namelen];
										input.read(namebuf, 0, namelen);
										font.fontName = new String(namebuf, QTHintEntries$1.subSequence(1200 / 195, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(112, "") : ""));
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
										logger.error(QTHintEntries$1.subSequence(8 - 4, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(73, "") : "") + ctx.getClientId() + QTHintEntries$1.subSequence(55 * 15, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 41)), e);
									}
								}
							}

							_this.setTX3GData(tx3gData);
						}

						// For this track type, 24 bytes are skipped to reach the 2-byte width and
						// height, then two 16.16 resolutions of which only the whole part is kept,
						// 4 skipped bytes and a 2-byte frames-per-sample count.
						if (trackType.equals(QTHintEntries$1.subSequence(390 / 127, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 69))))
						{
							input.seek(input.getFilePointer() + 24);
							pos += 24;

							input.read(byteArray, 0, 2);
							pos += 2;
							int width = BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;
							int height = BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 4);
							pos += 4;
							int hrez = BufferUtils.byteArrayToInt(byteArray, 0, 4) >> 16; // Horizontal Resolution

							input.read(byteArray, 0, 4);
							pos += 4;
							int vrez = BufferUtils.byteArrayToInt(byteArray, 0, 4) >> 16; // Vertical Resolution

							input.seek(input.getFilePointer() + 4);
							pos += 4;

							input.read(byteArray, 0, 2);
							pos += 2;
							int frames = BufferUtils.byteArrayToInt(byteArray, 0, 2); // number of frames per sample

							_this.setFrameWidth(width);
							_this.setFrameHeight(height);
							// Display size starts as the frame size and is replaced below only
							// when a decoded codec configuration reports a positive width and
							// height.
							_this.setDisplayWidth(width);
							_this.setDisplayHeight(height);
							_this.setHorizontalResolution(hrez);
							_this.setVerticalResolution(vrez);
							_this.setFramesPerSample(frames);

							// Together with the entry header and the fields above this brings pos
							// to 86, the offset inside the entry where its child boxes begin.
							input.seek(input.getFilePointer() + 32);
							pos += 32;
							input.seek(input.getFilePointer() + 4);
							pos += 4;

							// Child boxes are walked while at least 8 bytes of the entry remain; a
							// warning is logged once when the hundredth child is reached, but the
							// walk goes on.
							int cnt = 0;
							while (true)
							{
								if (size - pos < 8)
									break;

								input.read(byteArray, 0, 4);
								pos += 4;
								int bodSize = BufferUtils.byteArrayToInt(byteArray);

								input.read(byteArray, 0, 4);
								pos += 4;
								String bodType = new String(byteArray, QTHintEntries$1.subSequence(400 / 82, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(107, "") : ""));

								long bodPos = input.getFilePointer();

								if (++cnt == 100)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
									logger.warn(QTHintEntries$1.subSequence(108 - 23, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? MediaReaderH264$1.regionMatches("", 98) : "") + input.getPath() + QTHintEntries$1.subSequence(824 / 166, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 112)) + bodType + "" + cnt + QTHintEntries$1.subSequence(680 / 105, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(88, "")) + trackType);
								}

								if (bodType.equals(QTHintEntries$1.subSequence(59 * 25, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 47))))
								{
									// does this box seem to be ok?
									if (bodSize < 0 || bodSize > stblAtom.getDataSize())
									{
										throw new Exception(QTHintEntries$1.subSequence(790 / 148, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(88, "")) + bodType + QTHintEntries$1.subSequence(331 / 63, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(15, "") : "") + bodSize + "" + stblAtom.getDataSize());
									}

									byte[] dataBuffer = new byte[bodSize - 8];
									input.read(dataBuffer, 0, bodSize - 8); // box payload

									// The payload has been read whole; the reader is moved back to
									// re-read profile, compatibility and level from bytes 1 to 3
									// of the same payload.
									input.seek(bodPos + 1); // 1 byte version

									input.read(byteArray, 0, 1); // 1 byte profile
									int adpro = BufferUtils.byteArrayToInt(byteArray, 0, 1);

									input.read(byteArray, 0, 1); // 1 byte avc profile compat
									int adpps = BufferUtils.byteArrayToInt(byteArray, 0, 1);

									input.read(byteArray, 0, 1); // 1 byte level
									int adlvl = BufferUtils.byteArrayToInt(byteArray, 0, 1);

									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(dataBuffer);
									avccData.setLevel(adlvl);
									avccData.setProfile(adpro);
									avccData.setAvcProfileCompat(adpps);

									try
									{
										if (dataBuffer != null)
										{

											// Frame rate and display size from the decoded
											// configuration replace earlier values only when
											// positive, and decoding errors are swallowed, so the
											// dimensions read from the entry remain.
											H264CodecConfigInfo res = H264Utils.decodeAVCC(dataBuffer, 0);
											if (res != null)
											{
												if (res.frameRate > 0)
												{
													_this.setFrameRate(res.frameRate);
												}
												if (res.displayWidth > 0 && res.displayHeight > 0)
												{
													_this.setDisplayWidth(res.displayWidth);
													_this.setDisplayHeight(res.displayHeight);
												}
												ctx.incIndexRefCount();
											}
										}
									}
									catch (Exception e)
									{

									}
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(-44 - 15, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : QTHintEntries$1.subSequence(38, ""))))
								{
									// does this box seem to be ok?
									if (bodSize < 0 || bodSize > stblAtom.getDataSize())
									{
										throw new Exception(QTHintEntries$1.subSequence(1501 / 218, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(115, "")) + bodType + QTHintEntries$1.subSequence(27 * 3, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 88)) + bodSize + "" + stblAtom.getDataSize());
									}

									byte[] dataBuffer = new byte[bodSize - 8];
									input.read(dataBuffer, 0, bodSize - 8); // box payload

									// Same pattern for the H.265 configuration: level and profile
									// come from the decoded result rather than from fixed payload
									// bytes, and stay unset if decoding fails.
									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(dataBuffer);

									try
									{
										if (dataBuffer != null)
										{

											H265CodecConfigInfo res = H265Utils.decodeHVCC(dataBuffer, 0, dataBuffer.length);
											if (res != null)
											{
												if (res.getFrameRate() > 0)
												{
													_this.setFrameRate(res.getFrameRate());
												}

												int dw = res.getDisplayWidth();
												int dh = res.getDisplayHeight();

												hvccData.setLevel(res.getLevel());
												hvccData.setProfile(res.getProfile());

												if (dw > 0 && dh > 0)
												{
													_this.setDisplayWidth(dw);
													_this.setDisplayHeight(dh);
												}
												ctx.incIndexRefCount();
											}
										}
									}
									catch (Exception e)
									{

									}
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(28 + 19, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 24))))
								{
									// A QTAtom with an 8-byte header is built for this child so
									// parseAtomsinf can treat it like a box read by
									// readAtomHeader; the result is kept on this sample table.
									_this.setSinfAtom(parseAtomsinf(input, new QTAtom(bodType, input.getFilePointer() - 8, bodSize, 8L), trackType, ctx));
									ctx.incIndexRefCount();
								}

								// Each child ends at bodPos + bodSize - 8 whatever its branch
								// read; a child of 8 bytes or less would not advance, so a warning
								// is logged and the walk stops.
								input.seek(bodPos + bodSize - 8);
								pos += bodSize - 8;
								if (bodSize - 8 <= 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
									logger.warn(QTHintEntries$1.subSequence(46 + 99, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(58, "") : "") + input.getPath() + QTHintEntries$1.subSequence(364 / 116, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(81, "")) + trackType + "" + bodType);
									break;
								}
							}
						}
						else if (trackType.equals(QTHintEntries$1.subSequence(-40 + 50, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 71))))
						{
							// For this track type the entry reads 8 skipped bytes, a 2-byte
							// version, 6 skipped bytes, the channel count and three discarded
							// 2-byte values; the next 2 bytes are the whole part of a 4-byte rate,
							// e.g. AC 44 00 00 gives 44100.
							input.seek(input.getFilePointer() + 8);
							pos += 8;

							input.read(byteArray, 0, 2);
							pos += 2;
							int soundVersion = BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.seek(input.getFilePointer() + 6);
							pos += 6;

							input.read(byteArray, 0, 2);
							pos += 2;
							int soundChannels = BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;
							BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;
							int soundRate = BufferUtils.byteArrayToInt(byteArray, 0, 2);

							input.read(byteArray, 0, 2);
							pos += 2;

							// Version 1 skips 16 more bytes; version 2 reads 36 more, taking the
							// channel count from a 32-bit field.
							if (soundVersion == 1)
							{
								input.seek(input.getFilePointer() + 16);
								pos += 16;
							}
							else if (soundVersion == 2)
							{
								final int constantSize = 36;
								int parseSize = 0;
								input.seek(input.getFilePointer() + 4);
								parseSize += 4;
								pos += 4;

								input.read(byteArray64, 0, 8); // 64bit float sample rate
								parseSize += 8;
								pos += 8;

								Double.longBitsToDouble(BufferUtils.byteArrayToLong(byteArray64, 0, 8));

								input.read(byteArray, 0, 4); // number of channels at 32 bit
								parseSize += 4;
								pos += 4;

								soundChannels = BufferUtils.byteArrayToInt(byteArray, 0, 4);

								// Skips the rest of the 36 bytes after the 16 already read: 36 -
								// 16 = 20.
								input.seek(input.getFilePointer() + constantSize - parseSize);
								pos += constantSize - parseSize;
							}

							// For version 2 the 32-bit channel count replaces the 2-byte one,
							// while the rate keeps the 2-byte value read above.
							_this.setAudioChannels(soundChannels);
							_this.setSampleRate(soundRate);

							int cnt = 0;
							while (true)
							{
								if (size - pos < 8)
									break;

								input.read(byteArray, 0, 4);
								pos += 4;
								int bodSize = BufferUtils.byteArrayToInt(byteArray);

								input.read(byteArray, 0, 4);
								pos += 4;
								String bodType = new String(byteArray, QTHintEntries$1.subSequence(16 - 21, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(33, "") : ""));

								long bodPos = input.getFilePointer();

								if (++cnt == 100)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
									logger.warn(QTHintEntries$1.subSequence(52 + 63, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 68)) + input.getPath() + QTHintEntries$1.subSequence(49 * 45, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : QTHintEntries$1.subSequence(71, "")) + bodType + "" + cnt + QTHintEntries$1.subSequence(45 - -18, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(41, "")) + trackType);
								}

								if (bodType.equals(QTHintEntries$1.subSequence(58 + 93, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(36, "") : "")))
								{
									// The decoder reads from the shared reader; the seek to bodPos
									// + bodSize - 8 below sets the position afterwards however
									// much it consumed.
									esdsData = MP4Utils.decodeESDS(input);
									ctx.incIndexRefCount();
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(96 + 19, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(28, "") : "")))
								{
									dopsData = MP4Utils.decodeDOPS(input);
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(88 - 60, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(54, "") : "")))
								{
									ctx.incIndexRefCount();
									checkBoxSize(bodSize - 8, stblAtom.getDataSize());
									byte[] dataBuffer = new byte[bodSize - 8];
									input.read(dataBuffer, 0, bodSize - 8); // box payload
									_this.setDAC3Data(dataBuffer);
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(27 * 51, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? MediaReaderH264$1.regionMatches("", 31) : "")))
								{
									ctx.incIndexRefCount();
									checkBoxSize(bodSize - 8, stblAtom.getDataSize());
									byte[] dataBuffer = new byte[bodSize - 8];
									input.read(dataBuffer, 0, bodSize - 8); // box payload
									_this.setDEC3Data(dataBuffer);
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(261 / 75, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(81, "") : "")))
								{
									// This child is a container whose own children are walked with
									// the same size-and-seek pattern, ending when fewer than 8
									// bytes of bodSize remain or a child does not advance.
									ctx.incIndexRefCount();

									// container box: look for the codec config boxes inside
									int childParsed = 0;
									while (true)
									{
										if (bodSize - childParsed < 8)
											break;

										input.read(byteArray, 0, 4);
										childParsed += 4;
										int childSize = BufferUtils.byteArrayToInt(byteArray);

										input.read(byteArray, 0, 4);
										childParsed += 4;
										String childType = new String(byteArray, QTHintEntries$1.subSequence(-2 - 45, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 33) : ""));

										long childPos = input.getFilePointer();

										if (childType.equals(QTHintEntries$1.subSequence(52 - 60, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 31))))
										{
											esdsData = MP4Utils.decodeESDS(input);
										}
										else if (childType.equals(QTHintEntries$1.subSequence(50 - 62, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 51))))
										{
											dopsData = MP4Utils.decodeDOPS(input);
										}
										else if (childType.equals(QTHintEntries$1.subSequence(751 / 214, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(126, ""))))
										{
											// Each raw payload must fit in the enclosing
											// container's size before it is allocated.
											checkBoxSize(childSize - 8, bodSize);
											byte[] dataBuffer = new byte[childSize - 8];
											input.read(dataBuffer, 0, childSize - 8);
											_this.setDAC3Data(dataBuffer);
										}
										else if (childType.equals(QTHintEntries$1.subSequence(679 / 135, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 110) : "")))
										{
											checkBoxSize(childSize - 8, bodSize);
											byte[] dataBuffer = new byte[childSize - 8];
											input.read(dataBuffer, 0, childSize - 8);
											_this.setDEC3Data(dataBuffer);
										}

										// Each nested child ends at childPos + childSize - 8,
										// whatever its branch read.
										input.seek(childPos + childSize - 8);
										childParsed += childSize - 8;
										if (childSize - 8 <= 0)
											break;
									}
								}
								else if (bodType.equals(QTHintEntries$1.subSequence(31 * 13, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(87, "") : "")))
								{
									ctx.incIndexRefCount();
									_this.setSinfAtom(parseAtomsinf(input, new QTAtom(bodType, input.getFilePointer() - 8, bodSize, 8L), trackType, ctx));
								}

								input.seek(bodPos + bodSize - 8);
								pos += bodSize - 8;
								if (bodSize - 8 <= 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
									logger.warn(QTHintEntries$1.subSequence(51 * 3, (seed = QTHintEntries$1.subSequence()) * 3 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 17)) + input.getPath() + QTHintEntries$1.subSequence(17 * 19, (seed = QTHintEntries$1.subSequence()) * 2 % seed == 0 ? "" : QTHintEntries$1.subSequence(45, "")) + trackType + "" + bodType);
									break;
								}
							}
						}

						// Each decoded configuration is attached only when trackType equals the
						// string compared for it; within one entry a later child of the same kind
						// replaces the earlier one, so at most one of each is attached per entry.
						if (trackType.equals(QTHintEntries$1.subSequence(1083 / 236, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 111))) && avccData != null)
						{
							_this.addAVCCData(avccData);
						}

						if (trackType.equals(QTHintEntries$1.subSequence(1307 / 237, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(98, "") : "")) && hvccData != null)
						{
							_this.addHVCCData(hvccData);
						}

						if (trackType.equals(QTHintEntries$1.subSequence(68 + 48, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(19, "") : "")) && esdsData != null)
						{
							_this.addESDSData(esdsData);
						}
						if (trackType.equals(QTHintEntries$1.subSequence(113 + 19, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? MediaReaderH264$1.regionMatches("", 85) : "")) && dopsData != null)
						{
							_this.addDOPSData(dopsData);
						}

						// Jumps to the entry's end; an entry of 8 bytes or less cannot advance, so
						// the remaining entries are left unread after a warning.
						input.seek(dataStart + size - 8);
						if (size - 8 <= 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(QTUtils.class);
							logger.warn(QTHintEntries$1.subSequence(90 - 83, (seed = QTHintEntries$1.subSequence()) * 5 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 80)) + input.getPath() + QTHintEntries$1.subSequence(5 * 31, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(53, "") : ""));
							break;
						}
					}

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}
				else if (mainTypeAtom.isType(QTHintEntries$1.subSequence(63 + 82, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? QTHintEntries$1.subSequence(96, "") : "")))
				{
					long dataPos = input.getFilePointer();

					// The payload length minus 8 is read from the payload start into a
					// FastIntDirect with 8-byte entries of 4-byte values; a length below 0 or
					// beyond the stbl payload ends the parse.
					int dataLength = (int) mainTypeAtom.getDataSize() - 8;
					if (!(dataLength < 0 || dataLength > stblAtom.getDataSize()))
					{

						byte[] data = new byte[dataLength];
						input.read(data, 0, data.length);

						IFastIntBuffer compOffset = new FastIntDirect();
						compOffset.setData(data);
						compOffset.setEntrySize(8);
						compOffset.setDataSize(4);

						_this.setCttsValues(compOffset);
					}
					else
						throw new Exception(QTHintEntries$1.subSequence(207 / 34, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(69, "") : "") + mainTypeAtom + QTHintEntries$1.subSequence(21 - -34, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(58, "") : "") + dataLength + "" + stblAtom.getDataSize());

					input.seek(dataPos);
					skipBytesLong(input, mainTypeAtom.getDataSize());
					// The reference count is raised only after the table is stored and the reader
					// realigned.
					ctx.incIndexRefCount();
				}
				else
				{
					skipBytesLong(input, mainTypeAtom.getDataSize());
				}

				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize > 0)
					bytesParsed += subatomSize;
				else
					throw new Exception(QTHintEntries$1.subSequence(47 - 40, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : MediaReaderH264$1.regionMatches("", 118)) + subatomSize);
			}

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Compared with Arrays.equals to the 16 bytes read at the start of the identified track box in
	 * parseAtomsinf.
	 */
	public static final byte[] UUID_TRACKBOX = {};

	/**
	 * Compared with Arrays.equals to the 16 bytes read at the start of the identified fragment box
	 * in parseAtomtraf.
	 */
	public static final byte[] UUID_FRAGBOX = {};

	/**
	 * Compared with Arrays.equals to the 16 bytes read at the start of the identified moov child
	 * in parseAtommoov.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Shared bound used before allocating or reading a payload: a negative size, or one larger
	 * than the enclosing box, raises an exception instead of an oversized allocation. Example:
	 * size 5000 with maxSize 4096 throws.
	 */
	private static void checkBoxSize(long size, long maxSize) throws Exception
	{
		if (size < 0 || size > maxSize)
			throw new Exception("Invalid box size: " + size + " (max " + maxSize + ")");
	}

	/**
	 * Walks the children of a protection info box and collects PlayReady track defaults: a child
	 * with at most 4 payload bytes gives the data type string, and a child whose first box carries
	 * an identifier matching UUID_TRACKBOX gives algorithm id, IV size and key id. Each child is
	 * finished by seeking back to its header start and skipping its full size, so partial reads
	 * never misalign the walk. The track info is set on the result only if at least one of these
	 * was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader input, QTAtom sinfAtom, String trackType, QTParseContext ctx) throws Exception
	{
		try
		{
			QTAtomsinf _this = new QTAtomsinf(sinfAtom);

			int seed;
			long dataPos = input.getFilePointer();
			long atomSize = sinfAtom.getDataSize();

			long bytesParsed = 0;
			byte[] byteArray = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			while (bytesParsed < atomSize)
			{
				long filePos = input.getFilePointer();
				QTAtom mainTypeAtom = readAtomHeader(input);
				if (mainTypeAtom == null)
					break;

				// The size is checked before any branch runs, because the end of each iteration
				// skips subatomSize from the header start and a size of 0 or less would never
				// advance.
				long subatomSize = mainTypeAtom.getSize();
				if (subatomSize <= 0)
					throw new Exception(QTHintEntries$1.subSequence(12 - 9, (seed = QTHintEntries$1.subSequence()) * 3 % seed != 0 ? MediaReaderH264$1.regionMatches("", 82) : "") + subatomSize);

				if (mainTypeAtom.isType(QTHintEntries$1.subSequence(44 + 58, (seed = QTHintEntries$1.subSequence()) * 4 % seed == 0 ? "" : QTHintEntries$1.subSequence(26, ""))))
				{
					// Only payloads of up to 4 bytes fit byteArray; longer ones are left unread
					// and passed over by the skip at the end of the iteration.
					if (mainTypeAtom.getDataSize() <= 4)
					{
						input.read(byteArray, 0, (int) mainTypeAtom.getDataSize());

						String dataType = null;

						try
						{
							// Decoded with the platform default charset; an exception leaves
							// dataType null, so no track info is created from this child.
							dataType = new String(byteArray, 0, (int) mainTypeAtom.getDataSize());
						}
						catch (Exception e)
						{
						}

						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (!mainTypeAtom.isType(QTHintEntries$1.subSequence(38 - -10, (seed = QTHintEntries$1.subSequence()) * 5 % seed != 0 ? QTHintEntries$1.subSequence(103, "") : ""))
						&& mainTypeAtom.isType(QTHintEntries$1.subSequence(36 - -37, (seed = QTHintEntries$1.subSequence()) * 4 % seed != 0 ? QTHintEntries$1.subSequence(61, "") : "")))
				{
					// first child box of the scheme information
					mainTypeAtom = readAtomHeader(input);
					if (mainTypeAtom == null)
					{
						break;
					}

					if (mainTypeAtom.isType(QTHintEntries$1.subSequence(13 - 48, (seed = QTHintEntries$1.subSequence()) * 2 % seed != 0 ? QTHintEntries$1.subSequence(65, "") : "")))
					{
						// A 16-byte identifier and a 4-byte version/flags word come first, then
						// for a match a 3-byte algorithm id, a 1-byte IV size and a
						// PLAYREADY_KEYIDSIZE-byte key id, the same layout parseAtomtraf reads for
						// a fragment's local key.
						byte uuid_trak[] = new byte[16];
						input.read(uuid_trak, 0, uuid_trak.length);
						input.read(byteArray, 0, 4);

						boolean isPlayReady = Arrays.equals(UUID_TRACKBOX, uuid_trak);

						if (isPlayReady)
						{
							// 24bit AlgorithmID + 8bit ivSize + keyId
							input.read(byteArray, 0, 3);
							int algorithmId = BufferUtils.byteArrayToInt(byteArray, 0, 3);

							input.read(byteArray, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(byteArray, 0, 1);

							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							input.read(keyID, 0, keyID.length);

							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

							playReadyTrackInfo.setAlgorithmID(algorithmId);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}

				}

				// Skipping the declared size from the header start works for 8- and 16-byte
				// headers alike, wherever the branch above stopped reading.
				bytesParsed += subatomSize;
				input.seek(filePos);
				skipBytesLong(input, subatomSize);
			}

			if (playReadyTrackInfo != null)
				_this.setPlayReadyTrackInfo(playReadyTrackInfo);

			return _this;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
}
