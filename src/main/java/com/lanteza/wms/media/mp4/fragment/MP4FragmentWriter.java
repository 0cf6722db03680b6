/*
 * Serializes fragmented MP4 boxes for plain fragments, DASH initialization segments and DASH media
 * segments into a caller-supplied byte array, and pairs most writers with a size function so the
 * caller can allocate an exact buffer before writing. Most writeAtomX methods take the position
 * where the box header should start, reserve eight header bytes with startAtom, write the body
 * fields big-endian through BufferUtils, and back-fill size and four-character name with stopAtom,
 * returning the position just past the box. Container boxes are split into writeStartX/writeStopX
 * pairs that push and pop the body start on the MP4FragmentWriterContext, so children are written
 * between them and starts and stops must nest. Track values come from MP4FragmentWriterMedia
 * fields and its packet list, and writers that hit an exception log it and return the position
 * reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * Sixteen GUID bytes decoded once from a hex string. writeAtomPlayReadyTrackUUID copies them
	 * right after the box header, and getPlayReadySize counts GUIDESIZE for them, so the decoded
	 * length has to be 16 for the two to agree.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.concat("", 45 * 9));
	
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.concat("", 84 - 48));
	/**
	 * Offsets inside the duration UUID box body, counted from the first byte after the eight-byte
	 * header: 16 GUID bytes plus 4 version/flags bytes place the 64-bit start time at 20, and the
	 * 64-bit duration follows at 20 + 8 = 28, the layout writeAtomUUIDDuration produces.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START + 8;	
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied verbatim after the header by writeAtomUUIDReadAhead; the read-ahead size formulas
	 * count GUIDESIZE bytes for it, so its decoded length must be 16.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.indexOf(100 + 45, ""));
	
	/**
	 * Every box starts with a 4-byte big-endian size and a 4-byte type, and every size computed in
	 * this class includes those 8 bytes.
	 */
	public static final int ATOMHEADERSIZE = 4 + 4;
	/**
	 * Full boxes add one version byte and three flag bytes; several size formulas also reuse this
	 * constant for other 4-byte fields such as a minor brand version or a sample count.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of a UUID box's extended type and of a pssh system ID.
	 */
	public static final int GUIDESIZE = 16;
	
	/**
	 * Bits of the flags field of the TFHD box.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x000001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX =  	0x000002;
	public static final int MP4_TFHD_SAMPLE_DURATION =  	0x000008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 	0x000010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS =  0x000020;
	/**
	 * The high flag bits add no fields to the TFHD body, so getTfhdSize and writeAtomTFHD react
	 * only to the five low bits above.
	 */
	public static final int MP4_TFHD_DURATION_IS_EMPTY =  0x010000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x020000;

	/**
	 * Bits of the flags field of the TRUN box.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	/**
	 * Data offset and first-sample flags each add one 4-byte field per run; the 0x000100 through
	 * 0x000800 bits each add one 4-byte field per sample, as getTRUNSize and writeAtomTRUNDASH
	 * test them in the same order.
	 */
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	/**
	 * Sum of IMP4MediaPacket.getSize() over the packet list, the mdat payload length for the
	 * fragment; an empty list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mdataSize = 0;
		
		int packetCount = media.packets.size();
		for(int i=0;i<packetCount;i++)
		{
			IMP4MediaPacket packet = media.packets.get(i);
			mdataSize += packet.getSize();
		}
		
		return mdataSize;
	}
	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Sizes a complete fragment: moof with mfhd and one traf holding tfhd, trun, sdtp, the
	 * optional UUID pair and PlayReady box, followed by mdat. For 10 packets, zero tfhdFlags, no
	 * UUID boxes and no PlayReady data: 8 + 16 + 8 + 16 + 136 + 22 + 8 = 214 bytes plus the packet
	 * bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean writeMediaData)
	{
		int fragmentSize = 0;
		
		int mdataSize = 0;

		// calc the mdat size by walking the packets
		int packetCount = media.packets.size();
		// With writeMediaData false mdataSize stays 0, so only the 8-byte mdat header is counted
		// and the payload can be sent separately.
		if (writeMediaData)
		{
			for (int i=0;i<packetCount;i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);	
				mdataSize += packet.getSize();
			}
		}
		
		fragmentSize += ATOMHEADERSIZE;		// moof header
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;		// mfhd
		fragmentSize += ATOMHEADERSIZE;		// traf header	
		fragmentSize += getTfhdSize(media);
		// The trun term assumes three 4-byte fields per sample (duration, size, composition
		// offset) and no data offset, which is the fixed layout writeAtomTRUN writes, independent
		// of media.trunFlags; 10 packets give 16 + 120 = 136.
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (VERSIONFLAGSSIZE * 3 * packetCount);		// trun
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount;		// sdtp, one byte per packet
		
		// The duration UUID is 8 header + 16 GUID + 4 version/flags + 8 start + 8 duration = 44
		// bytes; the read-ahead UUID is 29 bytes plus 16 per entry, so two entries give 61.
		if (media.writeUUID)
		{
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;		// duration uuid
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * media.readAheadDurations.length);		// read ahead uuid
		}
		
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		fragmentSize += ATOMHEADERSIZE + mdataSize;
		
		return fragmentSize;
	}
	
	/**
	 * Sizes a DASH initialization segment: ftyp, then moov holding mvhd, optional pssh boxes,
	 * iods, mvex with trex (and optionally mehd) per track, and one trak per track down to the
	 * empty sample tables. Movie-level boxes are sized from audioMedia when present, else
	 * videoMedia, and tracks are gathered audio first, then video.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, boolean writeMEHD)
	{
		int mp4HeaderSize = 0;
		
		// Audio takes precedence for ftyp, mvhd, pssh and iods; with both arguments null the first
		// dereference in getFTYPSize throws NullPointerException.
		MP4FragmentWriterMedia media = audioMedia==null?videoMedia:audioMedia;
		
		ArrayList<MP4FragmentWriterMedia> allMedia = new ArrayList<MP4FragmentWriterMedia>();
		
		boolean encryptEnabled = false;
		// encryptEnabled becomes true when either track carries a valid CencInfo; a null or
		// invalid one contributes nothing.
		if (audioMedia!=null)
		{
			allMedia.add(audioMedia);
			encryptEnabled = encryptEnabled|(audioMedia.cencInfo != null && audioMedia.cencInfo.isValid());
		}
		if (videoMedia!=null)
		{
			allMedia.add(videoMedia);
			encryptEnabled = encryptEnabled|(videoMedia.cencInfo != null && videoMedia.cencInfo.isValid());
		}

		mp4HeaderSize += getFTYPSize(media);

		mp4HeaderSize += ATOMHEADERSIZE; // moov hdr atom

		// mvhd
		mp4HeaderSize += getMVHDSize(media);
		
		// When encryption is on, one pssh size is added per entry in the DRM map of the
		// movie-level media's CencInfo, each 32 bytes plus its pssh data.
		if (encryptEnabled)
		{
			for (ICencDRMInfo cencinfo : media.cencInfo.getDRMs().values())
				mp4HeaderSize += getPsshSize(media, cencinfo);			
		}
		
		//iods
		mp4HeaderSize += getIODSSize(media);
			
		//mvex
		mp4HeaderSize += ATOMHEADERSIZE; // mvex hdr atom
		
		// track extends
		Iterator<MP4FragmentWriterMedia> itr = allMedia.iterator();
		while(itr.hasNext())
		{
			media = itr.next();
			// With writeMEHD a 16-byte mehd is added inside the per-track loop, so two tracks add
			// 32 bytes, beside the fixed 32-byte trex each track gets.
			if (writeMEHD)
				mp4HeaderSize += getMEHDSize(media);			
			mp4HeaderSize += getTREXSize(media);
		}
		
		//trak/mdia's
		itr = allMedia.iterator();
		while(itr.hasNext())
		{
			media = itr.next();
			// Each trak adds five 8-byte container headers (trak, mdia, minf, dinf, stbl) plus its
			// leaf boxes; the four empty sample tables contribute 16 + 16 + 20 + 16 = 68 bytes.
			mp4HeaderSize += ATOMHEADERSIZE; // trak hdr atom
			
			mp4HeaderSize += getTKHDSize(media);
			
			// media atom
			mp4HeaderSize += ATOMHEADERSIZE; // mdia hdr atom
			mp4HeaderSize += getMDHDSize(media);
			mp4HeaderSize += getHDLRSize(media);
			// minf
			mp4HeaderSize += ATOMHEADERSIZE; // minf hdr atom
			mp4HeaderSize += getVMHDSMHDSize(media);
			// DINF
			mp4HeaderSize += ATOMHEADERSIZE; // dinf hdr atom
			mp4HeaderSize += getDREFSize(media);
			// stbl
			mp4HeaderSize += ATOMHEADERSIZE; // stbl hdr atom
			mp4HeaderSize += getSTSDSize(media);
			mp4HeaderSize += getSTTSEmpty(media);
			mp4HeaderSize += getSTSCEmpty(media);
			mp4HeaderSize += getSTSZEmpty(media);			
			mp4HeaderSize += getSTCOEmpty(media);			
		}

		return mp4HeaderSize;
	}
	
	/**
	 * Bytes that precede the first moof of a DASH media segment: styp sized from video-else-audio
	 * media, followed by the fixed 52-byte single-reference sidx.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fileHeaderSize = 0;
		
		fileHeaderSize += getSTYPSize(videoMedia, audioMedia);
		fileHeaderSize += getSIDXSize(videoMedia, audioMedia);
		
		return fileHeaderSize;
	}
	
	/**
	 * Counts from the moof header through the mdat header for a segment that can carry a video and
	 * an audio traf, excluding mdat payload, so when boxes are laid out as counted the result is
	 * the distance from the moof start to the first media byte.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int moofHeaderSize = 0;
		
		moofHeaderSize += ATOMHEADERSIZE;	// moof hdr atom
		moofHeaderSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// mfhd size

		
		MP4FragmentWriterMedia media = audioMedia==null?videoMedia:audioMedia;
		
		// pssh boxes are counted once at moof level from the audio media when present, else video,
		// one per DRM entry; none are counted when that CencInfo is null or invalid.
		if (media.cencInfo != null && media.cencInfo.isValid())
		{
			for (ICencDRMInfo cencinfo : media.cencInfo.getDRMs().values())
				moofHeaderSize += getPsshSize(media, cencinfo);			
		}
		
		// Tracks are visited video first, then audio, and a null track is skipped, so a segment
		// can hold either traf or both.
		for(int mType=0; mType < 2 ; mType++)
		{
			media = null;

			if (mType == 0) media = videoMedia;
			else if (mType == 1) media = audioMedia;

			if (media!=null)
			{
				moofHeaderSize += ATOMHEADERSIZE;	// traf hdr atom
				moofHeaderSize += getTfhdSize(media);
				moofHeaderSize += getTFDTSize(media);
				moofHeaderSize += getTRUNSize(media);
				
				if (media.writeUUID)
				{
					moofHeaderSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;		// duration uuid
					moofHeaderSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * media.readAheadDurations.length);		// read ahead uuid
				}

				// Encrypted tracks add saiz, saio and senc; rotating keys further add the sbgp and
				// sgpd pair, where sgpd carries the key ID for the fragment's samples.
				if (media.cencInfo != null && media.cencInfo.isValid())
				{
					// video and audio use saio and saiz
					moofHeaderSize += getSAIZSize(media);
					moofHeaderSize += getSAIOSize(media);
					moofHeaderSize += getSENCDataSize(media);
					
					if (media.cencInfo.getIsRotatingKeys())
					{
						moofHeaderSize += getSBGPSize(media);
						moofHeaderSize += getSGPDSize(media);
					}
				}					
			}
		}
		
		moofHeaderSize += ATOMHEADERSIZE; // mdat hdr atom
		
		return moofHeaderSize;
	}

	/**
	 * Single-track variant: moof, mfhd, one traf with tfhd, tfdt and trun, the optional UUID pair,
	 * the PlayReady UUID box, then the mdat header. Unlike getDashFragmentMOOFHeaderSize it counts
	 * the PlayReady box and none of the CENC boxes.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int headerSize = 0;

		headerSize += ATOMHEADERSIZE;	// moof hdr atom
		headerSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// mfhd size
		headerSize += ATOMHEADERSIZE;	// traf hdr atom
		headerSize += getTfhdSize(media);
		headerSize += getTFDTSize(media);
		headerSize += getTRUNSize(media);
		
		if (media.writeUUID)
		{
			headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;		// duration uuid
			headerSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (16 * media.readAheadDurations.length);		// read ahead uuid
		}		
		
		headerSize += getPlayReadySize(media.playReadySampleData);
		
		headerSize += ATOMHEADERSIZE; //mdat hdr atom
		
		return headerSize;
	}
	
	/**
	 * Size of the PlayReady sample-encryption UUID box, or 0 when no sample data is given. With a
	 * key ID the header gains 3 bytes algorithm, 1 byte IV size and 16 bytes KID; keyed data
	 * reporting getSize() of 100 gives 8 + 16 + 20 + 4 + 4 + 100 = 152. The 16 counted for the KID
	 * means the key ID array written later has to be 16 bytes.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;
		
		if (playReadySampleData != null)
		{
			int uuidSize = ATOMHEADERSIZE;
			uuidSize += GUIDESIZE;
			
			int playReadyHeaderSize = 0;

			if (playReadySampleData.getKeyId() != null)
			{
				// algorithm id + iv size + key id
				playReadyHeaderSize = 4 + 16;
			}
			
			playReadyHeaderSize += 4;	// version and flags
			playReadyHeaderSize += 4;	// sample count

			uuidSize += playReadyHeaderSize;
			uuidSize += playReadySampleData.getSize();
			
			size += uuidSize;
		}
		return size;
	}

	/**
	 * Only reserves room: nothing is written, and the returned body start lies 8 bytes past the
	 * header start, leaving the header for stopAtom to back-fill once the body length is known.
	 */
	public static int startAtom(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		return atomHeaderStartLoc + ATOMHEADERSIZE;
	}


	/**
	 * Back-fills a box header after the body is written. Despite the parameter names, headerStart
	 * is the body start returned by startAtom and atomBodyStartLoc is the current end of the body.
	 * The header position reduces to headerStart - 8 and the size to end - headerStart + 8; a body
	 * from 108 to 140 writes size 40 at offset 100 and the name at 104.
	 */
	public static void stopAtom(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx, String atomName, int headerStart)
	{
		int atomHeaderStartLoc = atomBodyStartLoc - (atomBodyStartLoc - headerStart) - ATOMHEADERSIZE;
		// write the atom size
		int atomSize = (atomBodyStartLoc - headerStart) + ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomSize, buffer, atomHeaderStartLoc, 4);
		// write the atom name
		byte[] atomNameBytes = atomName.getBytes();
		// Exactly four bytes of the name's default-charset encoding are copied, so a name shorter
		// than four bytes throws ArrayIndexOutOfBoundsException.
		System.arraycopy(atomNameBytes, 0, buffer, atomHeaderStartLoc + 4, 4);
	}	
	
	/**
	 * Variant for a body whose length is known but need not be in this buffer: atomBodyStartLoc
	 * must be the body start, the header goes 8 bytes before it, and the stored size is atomSize +
	 * 8. headerStart is not read.
	 */
	public static void stopAtom(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx, String atomName, int headerStart, int atomSize)
	{
		int atomHeaderStartLoc = atomBodyStartLoc - ATOMHEADERSIZE;
		// write the atom size
		BufferUtils.intToByteArray(atomSize + ATOMHEADERSIZE, buffer, atomHeaderStartLoc, 4);
		// write the atom name
		byte[] atomNameBytes = atomName.getBytes();
		System.arraycopy(atomNameBytes, 0, buffer, atomHeaderStartLoc + 4, 4);
	}		
	
	/**
	 * Container start: reserves the header, pushes the body start onto ctx for the matching stop,
	 * and returns where the first child box goes. The other writeStartX methods below follow this
	 * same pattern.
	 */
	public static int writeStartMOOF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}

	/**
	 * Closes a container: the location popped from ctx and the current end position
	 * atomBodyStartLoc bound the body. The position is returned unchanged because closing adds no
	 * bytes. The other writeStopX methods follow this pattern, so the popped value must be the
	 * body start pushed by the matching start, and stops have to come in reverse order of their
	 * starts.
	 */
	public static int writeStopMOOF(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = Base64.indexOf(5 + 6, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	public static int writeStartMOOV(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopMOOV(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = Base64.indexOf(50 - 34, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	public static int writeStartSINF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopSINF(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 949 / 160);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	public static int writeStartTRAK(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopTRAK(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 662 / 133);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	/**
	 * Pushes the mdat body start; close it with the writeStopMDAT overload that fits whether the
	 * payload lands in this buffer.
	 */
	public static int writeStartMDAT(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	

	public static int writeStopMDIA(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", -51 - -30);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	public static int writeStartMDIA(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}		

	public static int writeStopMVEX(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = Base64.indexOf(1057 / 212, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	public static int writeStartMVEX(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopMINF(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 25 - -5);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	public static int writeStartMINF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopDINF(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = Base64.indexOf(70 + 30, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	public static int writeStartSTBL(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	
	
	public static int writeStopSTBL(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 63 * 21);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	public static int writeStartDINF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}		
	
	/**
	 * For a payload already copied into this buffer after writeStartMDAT, so the size follows from
	 * the current position.
	 */
	public static int writeStopMDAT(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = Base64.indexOf(608 / 164, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	

	/**
	 * For a payload that is not in the buffer: pass the mdat body start and the payload length.
	 * The popped location is handed on but the sized stopAtom does not read it; popping still
	 * keeps ctx paired with the earlier push.
	 */
	public static int writeStopMDAT(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx, int atomSize)
	{
		String atomName = Base64.indexOf(629 / 105, "");
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc(), atomSize);
		return atomBodyStartLoc;
	}	

	public static int writeStartTRAF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}	

	public static int writeStopTRAF(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 210 / 46);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	/**
	 * Sized from videoMedia when present, else audioMedia, the same choice writeAtomSTYP makes. A
	 * 4-byte major brand and two 4-byte compatible brands give 12 + 4 + 8 = 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// size(4) + type(4) + majorBrand(s) + minorBrand + brands
		int ftypSize = VERSIONFLAGSSIZE + ATOMHEADERSIZE;
		
		MP4FragmentWriterMedia media = videoMedia==null?audioMedia:videoMedia; 
		ftypSize += media.majorBrand.getBytes().length;
		for(int i=0; i < media.compatibleBrands.length; i++)
		{
			ftypSize += media.compatibleBrands[i].getBytes().length;
		}
		return ftypSize;
	}
	
	/**
	 * Body is the major brand bytes, a 4-byte brand version, then each compatible brand at its
	 * encoded length; fields are only well formed when every brand encodes to 4 bytes, which
	 * getSTYPSize also assumes by measuring the same encodings.
	 */
	public static int writeAtomSTYP(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			MP4FragmentWriterMedia media = videoMedia==null?audioMedia:videoMedia; 

			byte[] byteValue = null;
			// major brand
			byteValue = media.majorBrand.getBytes();
			System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
			smBodyLoc += byteValue.length;
			// major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// compatible brands
			for(int i=0; i < media.compatibleBrands.length; i++)
			{
				byteValue = media.compatibleBrands[i].getBytes();
				System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
				smBodyLoc += byteValue.length;
			}

			String atomName = JSON.concat("", 804 / 123);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			// A failure is logged and the position reached so far is returned, leaving this box's
			// header unwritten; most writers below handle exceptions this way.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(49 * 43, ""), e);
		}
		
		return smBodyLoc;
	}		
	
	/**
	 * Same body as styp for a single media; getDashInitFileSize passes the audio-first media.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		// size(4) + type(4) + majorBrand(s) + minorBrand + brands
		int ftypSize = VERSIONFLAGSSIZE + ATOMHEADERSIZE;
		
		ftypSize += media.majorBrand.getBytes().length;
		for(int i=0; i < media.compatibleBrands.length; i++)
		{
			ftypSize += media.compatibleBrands[i].getBytes().length;
		}
		return ftypSize;
	}

	
	/**
	 * Writes the ftyp body from one media in the order brand, version, compatible brands, matching
	 * getFTYPSize byte for byte.
	 */
	public static int writeAtomFTYP(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			byte[] byteValue = null;
			// major brand
			byteValue = media.majorBrand.getBytes();
			System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
			smBodyLoc += byteValue.length;
			// major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// compatible brands
			for(int i=0; i < media.compatibleBrands.length; i++)
			{
				byteValue = media.compatibleBrands[i].getBytes();
				System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
				smBodyLoc += byteValue.length;
			}

			String atomName = JSON.concat("", 88 + 88);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(89 - 37, ""), e);
		}
		return smBodyLoc;
	}		

	/**
	 * Fixed 52 bytes: a version 1 sidx with 64-bit earliest presentation time and first offset and
	 * exactly one reference, so the size does not depend on the media arguments.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// header
		int sidxSize = ATOMHEADERSIZE;
		// version & flags
		sidxSize += VERSIONFLAGSSIZE;
		// reference id
		sidxSize += 4;
		// timescale
		sidxSize += 4;
		// earliest presentation time
		sidxSize += 8;
		// first offset
		sidxSize += 8;

		// reserved
		sidxSize += 2;
		
		// references count
		sidxSize += 2;

		// a single reference follows
		
		// reference type, referenced size
		sidxSize += 4;
		// segment duration
		sidxSize += 4;
		// SAPS
		sidxSize += 4;
		
		return sidxSize;
	}
	
	/**
	 * Writes a version 1 sidx with one reference covering the segment. Reference ID, timescale,
	 * first offset and duration come from audioMedia when present, else videoMedia; with both null
	 * only the 8-byte reservation happens and no header or body is written.
	 */
	public static int writeAtomSIDX(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int mfraSize)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;

			MP4FragmentWriterMedia media = audioMedia;
			if (media==null)
				media = videoMedia;
			
			if (media!=null)
			{
				//version & flags
				buffer[smBodyLoc] = 0x01;
				smBodyLoc++;
				BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
				smBodyLoc += 3;
				//reference_ID
				BufferUtils.intToByteArray(media.sidxReferenceId, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				//timescale
				BufferUtils.longToByteArray(media.timescale, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				//earliest_presentation_time 
				
				long startTimecode = Long.MAX_VALUE;
				// Earliest presentation time is the smaller track start, each rescaled to the
				// chosen media's timescale: video start 180000 at 90000 with audio at 48000 as the
				// reference gives 180000 * 48000 / 90000 = 96000. The product is formed before the
				// division, so start * timescale has to fit in a long.
				long videoLen = 0, audioLen = 0;
				if (videoMedia!=null)
				{
					videoLen = videoMedia.mediaSize;
					long tmpTimecode = videoMedia.startTimecode * media.timescale / videoMedia.timescale;
					if (tmpTimecode < startTimecode)
						startTimecode = tmpTimecode;
				}
				if (audioMedia!=null)
				{
					audioLen = audioMedia.mediaSize;
					long tmpTimecode = audioMedia.startTimecode * media.timescale / audioMedia.timescale;
					if (tmpTimecode < startTimecode)
						startTimecode = tmpTimecode;
				}
								
				BufferUtils.longToByteArray(startTimecode, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				//first_offset
				BufferUtils.longToByteArray(media.sidxFirstOffset, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				//reserved
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				//reference count
				BufferUtils.intToByteArray(0x0001, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				
				// Referenced size is mfraSize plus both tracks' mediaSize, cast to int; its top
				// bit, the reference type, stays 0, which marks a media reference rather than
				// another sidx.
				int refSize = (int)(mfraSize + videoLen + audioLen);
				BufferUtils.intToByteArray(refSize, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				//segment duration
				BufferUtils.longToByteArray(media.duration, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				
				// In the SAP word only the top bit, starts-with-SAP, is set, and only when audio
				// is present; SAP type and delta stay 0.
				long SAP = 0x00000000;
				if (audioMedia!=null)
					SAP |= 0x80000000;
				BufferUtils.longToByteArray(SAP, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
	
				String atomName = JSON.concat("", 54 + 14);
				stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(1517 / 241, ""), e);
		}
		return smBodyLoc;
	}		
	
	/**
	 * 16-byte mfhd carrying media.sequenceNumber; the size formulas count it as ATOMHEADERSIZE +
	 * VERSIONFLAGSSIZE + 4.
	 */
	public static int writeAtomMFHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags 0
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// sequence number
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			String atomName = Base64.indexOf(652 / 130, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(21 + 3, ""), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * 16 bytes of header, version/flags and track ID, plus one optional field per low flag bit, in
	 * the order writeAtomTFHD writes them; flags 0x000001 | 0x000008 give 16 + 8 + 4 = 28, while
	 * 0x020000 alone stays 16.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		// header size + version & flags size
		size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		
		// trackid size
		size += 4;
		
		int flags = media.tfhdFlags;
		
		// base data offset
		if ((flags & MP4_TFHD_BASE_DATA_OFFSET)!=0)
			size += 8;

		// sample description index
		if ((flags & MP4_TFHD_SAMPLE_DESC_IDX)!=0)
			size += 4;
		
		// default sample duration
		if ((flags & MP4_TFHD_SAMPLE_DURATION)!=0)
			size += 4;

		// default sample size
		if ((flags & MP4_TFHD_DFLT_SAMPLE_SIZE)!=0)
			size += 4;
		
		// default sample flags
		if ((flags & MP4_TFHD_DFLT_SAMPLE_FLAGS)!=0)
			size += 4;
		
		return size;
	}
	
	/**
	 * Writes version 0, the low 24 bits of tfhdFlags, the track ID, then each optional field whose
	 * bit is set; the tests and field order must stay in step with getTfhdSize or the box overruns
	 * its sized buffer.
	 */
	public static int writeAtomTFHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(media.tfhdFlags, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// trackid
			BufferUtils.intToByteArray(media.trackId, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// base data offset
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET)!=0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			// sample description index
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX)!=0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			// default sample duration
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION)!=0)
			{				
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			// default sample size
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE)!=0)
			{				
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}			
			// default sample flags
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS)!=0)
			{				
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}

			String atomName = JSON.concat("", 62 - -12);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(-65 - 36, ""), e);
		}
		return smBodyLoc;
	}	
	
	/**
	 * Empty sample tables for a fragmented init segment: 8 header + 4 version/flags + 4 entry
	 * count = 16 bytes, since sample data is described per fragment in trun.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;		
	}
	
	public static int writeAtomSTTSEmpty(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// entry count
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			String atomName = Base64.indexOf(59 + 117, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 247 / 61), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * Same 16-byte empty layout as stts, entry count 0.
	 */
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	
	public static int writeAtomSTSCEmpty(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// entry count
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
	
			String atomName = Base64.indexOf(79 - 62, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", -13 - -46), e);
		}
		
		return smBodyLoc;		
	}
	
	/**
	 * 20 bytes: the empty stsz also carries a 4-byte uniform sample size, written as 0, before its
	 * entry count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;		
	}
	
	public static int writeAtomSTSZEmpty(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
	
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// sample size
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// entry count must be zero in fragment
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			String atomName = JSON.concat("", 29 * 63);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(-45 - -20, ""), e);
		}
		return smBodyLoc;		
	}
	
	/**
	 * 16 bytes with entry count 0, as in the other empty tables.
	 */
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;		
	}

	public static int writeAtomSTCOEmpty(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// entry count always 0 in a fragment file
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			String atomName = Base64.indexOf(48 - 22, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(57 * 15, ""), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * 12 bytes of full-box header, a 2-byte descriptor header (tag 0x10 with length 7 needs one
	 * length byte), and the 7 body bytes writeAtomIODS emits: 21 bytes in all.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int iods_size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		iods_size += getDescriptorHeaderSize(0x10, 7);
		// object descriptor ID & profile level bytes
		iods_size += 7;
		
		return iods_size;
	}
	
	/**
	 * Writes the 7 descriptor body bytes promised by its header: 2 bytes of ID and flags, then
	 * five profile-level bytes.
	 */
	public static int writeAtomIODS(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
		
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			// Tag 0x10 with length 7. The next two bytes, 0x004F, pack object descriptor ID 1 in
			// the upper 10 bits (0x004F >> 6 = 1), clear URL and inline-profile flags, and the
			// four reserved bits set to 1.
			smBodyLoc = writeDescriptorHeader(buffer, smBodyLoc, 0x10, 7);			
		
			// object descriptor ID and flags
			BufferUtils.intToByteArray(0x004F, buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			// profile levels
			buffer[smBodyLoc] = (byte)0xFF;
			smBodyLoc++;
			buffer[smBodyLoc] = (byte)0xFF;
			smBodyLoc++;
			// The visual and audio profile bytes become 0xFE when that track exists and 0xFF
			// otherwise; the other three profile levels stay 0xFF.
			buffer[smBodyLoc] = (byte)(videoMedia!=null?0xFE:0xFF);
			smBodyLoc++;
			buffer[smBodyLoc] = (byte)(audioMedia!=null?0xFE:0xFF);
			smBodyLoc++;
			buffer[smBodyLoc] = (byte)0xFF;
			smBodyLoc++;

			String atomName = Base64.indexOf(-34 - 38, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(39 + 57, ""), e);
		}
		return smBodyLoc;		
	}	

	/**
	 * 16 bytes: version 0 with a 32-bit fragment duration.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		return size;		
	}
	
	/**
	 * moovDur is written in 4 bytes with version 0, so it has to fit in 32 bits.
	 */
	public static int writeAtomMEHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, long moovDur)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// movie duration
			BufferUtils.longToByteArray(moovDur, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			String atomName = JSON.concat("", 53 - -11);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 1383 / 222), e);
		}
		return smBodyLoc;		
	}	

	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		//4-size,4-type,4-version,4-track_id,4-def_sample_desc_index,4-def_sample_duration,4-def_sample_size,4-def_sample_flags
		int trex_size = 32;
		
		return trex_size;		
	}
	
	/**
	 * Fixed 32-byte trex with description index, duration and size defaulting to 1. The default
	 * sample flags are 0 for video and 0x10000 for other tracks, which sets the is-non-sync bit so
	 * non-video samples default to non-sync.
	 */
	public static int writeAtomTREX(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = 0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// default sample description index
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// default sample duration
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// default sample size
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// default sample flags (video track type is 9)
			BufferUtils.intToByteArray(media.trackType==IVHost.CONTENTTYPE_VIDEO?0x0000:0x10000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			String atomName = JSON.concat("", 63 * 9);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(453 / 69, ""), e);
		}
		return smBodyLoc;		
	}	
	
	/**
	 * 16 bytes for header, version/flags and sample count, plus the fields selected by
	 * media.trunFlags; flags 0x000301 (data offset, duration, size) with 5 packets give 16 + 4 +
	 * 20 + 20 = 60. writeAtomTRUNDASH tests the same bits.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		//8-header,4-version,4-totalsamples
		int trun_size  = ATOMHEADERSIZE + VERSIONFLAGSSIZE + VERSIONFLAGSSIZE;
		
		int flags = media.trunFlags;
		
		// data offset
		if ((flags & MP4_TRUN_DATA_OFFSET)==MP4_TRUN_DATA_OFFSET)
			trun_size += 4;
		
		//first sample flags
		if ((flags & MP4_TRUN_FIRST_FLAGS)==MP4_TRUN_FIRST_FLAGS)
			trun_size += 4;
		
		int packetCount = media.packets.size();
		
		// sample duration
		if ((flags & MP4_TRUN_SAMPLE_DURATION)==MP4_TRUN_SAMPLE_DURATION)
			trun_size += 4 * packetCount;

		// sample size
		if ((flags & MP4_TRUN_SAMPLE_SIZE)==MP4_TRUN_SAMPLE_SIZE)
			trun_size += 4 * packetCount;

		// sample flags
		if ((flags & MP4_TRUN_SAMPLE_FLAGS)==MP4_TRUN_SAMPLE_FLAGS)
			trun_size += 4 * packetCount;

		// sample composition time offsets
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET)==MP4_TRUN_SAMPLE_TIME_OFFSET)
			trun_size += 4 * packetCount;

		return trun_size;		
	}
	
	/**
	 * Version 0 totals 108 bytes; a positive mvhdVersion adds 8 for 64-bit creation/modification
	 * times and 4 for a 64-bit duration, giving 120.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int mvhdSize = 0;
		
		mvhdSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		
		mvhdSize += (media.mvhdVersion>0?16:8);
		// ts
		mvhdSize += 4;
		//Duration
		mvhdSize += (media.mvhdVersion>0?8:4);
		//playback speed
		mvhdSize += 4;
		//volume
		mvhdSize += 2+2;	// +reserved
		//reserved
		mvhdSize += 4 + 4;	
		//matrix
		mvhdSize += 36;
		//predefined (24 bytes)
		mvhdSize += 24;
		//next track id
		mvhdSize += 4;
		
		return mvhdSize;
	}
	
	/**
	 * Movie header from firstMedia: creation and modification both get createTime, time and
	 * duration widths follow mvhdVersion, and nextTrackId comes from the caller. Rate 0x00010000
	 * is 1.0 in 16.16 fixed point and volume 0x0100 is 1.0 in 8.8; the matrix is identity, with
	 * 0x00010000 on the first two diagonal entries and 0x40000000 (1.0 in 2.30) on the last.
	 */
	public static int writeAtomMVHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia firstMedia, int nextTrackId)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0/1 and flags
			buffer[smBodyLoc] = (byte)firstMedia.mvhdVersion;
			smBodyLoc++;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			//creation and modification time
			if (firstMedia.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(firstMedia.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				BufferUtils.longToByteArray(firstMedia.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(firstMedia.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				BufferUtils.longToByteArray(firstMedia.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			//ts
			BufferUtils.longToByteArray(firstMedia.timescale, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//duration
			if (firstMedia.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(firstMedia.duration, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(firstMedia.duration, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			// playback speed
			BufferUtils.longToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// volume
			BufferUtils.longToByteArray(0x0100, buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			// reserved
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			// reserved
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// reserved
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// matrix
			// 0x0001 0000 
			BufferUtils.longToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0001 0000 
			BufferUtils.longToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x4000 0000 
			BufferUtils.longToByteArray(0x40000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// pre-defined
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.longToByteArray(0x0000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;			

			//next track id
			BufferUtils.longToByteArray(nextTrackId, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			String atomName = Base64.indexOf(1351 / 224, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(37 - -51, ""), e);
		}
		return smBodyLoc;		
	}			
	
	/**
	 * Version 0 gives 92 bytes and a positive version adds 12 for 64-bit times and duration; the
	 * version tested here is mvhdVersion.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int tkhdSize = 0;
		
		tkhdSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;	
		
		// create time
		tkhdSize += (media.mvhdVersion>0?16:8);
		// track ID
		tkhdSize += 4;
		// reserved
		tkhdSize += 4;
		// duration
		tkhdSize += (media.mvhdVersion>0?8:4);
		// reserved
		tkhdSize += 4 + 4;
		// layer
		tkhdSize += 2;
		// alternate group
		tkhdSize += 2;
		// volume + reserved
		tkhdSize += 2 + 2;
		// matrix
		tkhdSize += 36;		
		// video size
		tkhdSize += 4+4;
		
		return tkhdSize;		
	}
	
	/**
	 * Track header whose time and duration widths follow tkhdVersion, with trackDuration as the
	 * duration and the same identity matrix as mvhd.
	 */
	public static int writeAtomTKHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version and flags
			buffer[smBodyLoc] = (byte)media.tkhdVersion;
			smBodyLoc++;
			// Flags become 0x000007 (enabled, in movie, in preview) for audio and video tracks and
			// 0x000001 for any other type.
			int flag = 0x000001;
			if (media.trackType == IVHost.CONTENTTYPE_VIDEO || media.trackType == IVHost.CONTENTTYPE_AUDIO)
				flag = flag | 0x02 | 0x04;
			BufferUtils.intToByteArray(flag, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			//creation time
			if (media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			//track id
			BufferUtils.longToByteArray(media.trackId, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//reserved
			BufferUtils.longToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//duration
			if (media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}			
			//reserved
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// reserved
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// layer + alternate group
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// volume
			BufferUtils.longToByteArray(0x100, buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			// reserved
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 2);
			smBodyLoc += 2;		
			// matrix
			// 0x0001 0000 
			BufferUtils.longToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0001 0000 
			BufferUtils.longToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x0000 0000 
			BufferUtils.longToByteArray(0x00000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// 0x4000 0000 
			BufferUtils.longToByteArray(0x40000000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			// video size
			if (media.trackType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Width and height are 16.16 fixed point, so 1280 becomes 1280 << 16 = 0x05000000;
				// non-video tracks write zeros.
				BufferUtils.longToByteArray(media.trackWidth << 16, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				BufferUtils.longToByteArray(0, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			
			String atomName = Base64.indexOf(-48 - -16, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(672 / 170, ""), e);
		}
		return smBodyLoc;		
	}			
	
	
	/**
	 * 32 bytes for version 0 and 44 for a positive version; the version tested here is
	 * mvhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int mdhdSize = 0;
		
		mdhdSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		// create time
		mdhdSize += (media.mvhdVersion>0?16:8);
		// timescale
		mdhdSize += 4;
		//duration, language, quality
		mdhdSize += (media.mvhdVersion>0?8:4) + 2 + 2;
		
		return mdhdSize;		
	}
	
	/**
	 * Uses trackTimescale and trackDuration, so media time here can run on a different clock than
	 * the movie-level timescale in mvhd.
	 */
	public static int writeAtomMDHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)media.mdhdVersion;
			smBodyLoc++;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			//creation time
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}						
			//ts
			BufferUtils.longToByteArray(media.trackTimescale, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//duration
			if (media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}			
			//language (packed 5-bit characters)
			BufferUtils.longToByteArray((5<<10) | (14<<5) | (7<<0), buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			//pre-defined
			BufferUtils.longToByteArray(0, buffer, smBodyLoc, 2);
			smBodyLoc += 2;

			String atomName = Base64.indexOf(-44 - -45, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", -41 - 16), e);
		}
		return smBodyLoc;		
	}			
	
	/**
	 * 33 fixed bytes (header, version/flags, pre-defined, handler type, 12 reserved, terminating
	 * zero) plus the default-charset encoding of componentName.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int hdlrSize = 0;
		
		hdlrSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 12 + 1;
		hdlrSize += media.componentName.getBytes().length;
		
		return hdlrSize;		
	}
	
	/**
	 * Handler type is chosen by trackType, with a third value for any type that is neither video
	 * nor audio; the size formula counts 4 bytes for whichever is chosen.
	 */
	public static int writeAtomHDLR(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			//pre-defined
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//handler type
			byte[] byteValue = null;
			switch(media.trackType)
			{
				case IVHost.CONTENTTYPE_VIDEO:
					byteValue = JSON.concat("", 703 / 102).getBytes();
					break;
					
				case IVHost.CONTENTTYPE_AUDIO:
					byteValue = Base64.indexOf(-6 - -19, "").getBytes();
					break;
					
				default:
					byteValue = JSON.concat("", -34 - -10).getBytes();
					break;
			}
			System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
			smBodyLoc += byteValue.length;
			//reserved
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			//component name (str)
			byteValue = media.componentName.getBytes(); 
			// componentName is encoded with the platform default charset, the same encoding
			// getHDLRSize measures, and is followed by a NUL byte.
			System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
			smBodyLoc += byteValue.length;
			//component name end
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;

			String atomName = JSON.concat("", 14 + 38);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 37 * 55), e);
		}
		return smBodyLoc;		
	}	
	
    /**
     * 20 bytes for video (graphics mode plus three opcolor values), 16 for audio (balance plus
     * reserved), 12 for other track types.
     */
    public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
    {
    	int hdlrSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
    	
		if (media.trackType == IVHost.CONTENTTYPE_VIDEO)
			hdlrSize += 8;
		else if (media.trackType == IVHost.CONTENTTYPE_AUDIO)
			hdlrSize += 4;
		
		return hdlrSize;	   	
    }

	/**
	 * Audio writes the sound header body of balance and reserved; any non-audio track takes the
	 * video branch with 8 body bytes and the video header name. Both branches set flags to 1.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;
			// flags
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			
			if (media.trackType == IVHost.CONTENTTYPE_AUDIO)
			{
				//balance
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				//reserved
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;

				String atomName = JSON.concat("", 206 / 44);
				stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
			}
			else
			{
				//graphics mode
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				//opcolor
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
				smBodyLoc += 2;

				String atomName = JSON.concat("", 51 * 41);
				stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 461 / 74), e);
		}
		return smBodyLoc;		
	}	
	
	/**
	 * Fixed 16 bytes for a standalone sound media header.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int smhdSize = 0;
		
		smhdSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		return smhdSize;		
	}
	
	/**
	 * Standalone sound header with flags 0, unlike writeAtomVMHDSMHD, which sets flags to 1.
	 */
	public static int writeAtomSMHD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			//balance
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
			smBodyLoc += 2;
			//reserved
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
			smBodyLoc += 2;

			String atomName = JSON.concat("", 7 * 47);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(27 * 59, ""), e);
		}
		return smBodyLoc;		
	}	

    /**
     * 16 bytes for the container fields plus one 12-byte entry: 28 in all.
     */
    public static int getDREFSize(MP4FragmentWriterMedia media)
    {
    	// header + version/flags + entry count
    	int drefSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
    	// single entry: header + version/flags
		int entrySize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		drefSize += entrySize;
		
		return drefSize;	   	
    }

    /**
     * One data-reference entry whose flag 0x000001 marks the media as in the same file, so the
     * entry carries no location string.
     */
    public static int writeAtomDREF(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// entry count
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			// The inner entry is started inside the open dref body; it is closed first, and both
			// stopAtom calls end at the same position, so the outer size includes the entry.
			smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
			int entryBodyStartLoc = smBodyLoc;
				// version and flags (self contained)
				buffer[smBodyLoc] = (byte)0;
				smBodyLoc++;
				BufferUtils.intToByteArray(0x000001, buffer, smBodyLoc, 3);
				smBodyLoc += 3;
			stopAtom(buffer, smBodyLoc, ctx, Base64.indexOf(7 * 31, ""), entryBodyStartLoc);
			
			stopAtom(buffer, smBodyLoc, ctx, JSON.concat("", 768 / 235), atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 705 / 140), e);
		}
		return smBodyLoc;		
	}	

	/**
	 * Full size of an MPEG-4 descriptor with a payload of len bytes: a tag byte, one length byte
	 * per 7 bits needed (at least one), and the payload. len 7 gives 7 + 1 + 1 = 9; len 200 needs
	 * two length bytes because 200 >> 7 = 1, giving 203.
	 */
	static int getDescriptorLengthSize(int len)
	{
		int absValIdx = 1;
		while ((len >> (7 * absValIdx)) > 0)
			absValIdx++;
		return len + 1 + absValIdx;
	}
	
	/**
	 * Tag plus length bytes only: 2, plus one per extra 7-bit group, so 7 gives 2 and 200 gives 3.
	 * tag is not read.
	 */
	static int getDescriptorHeaderSize(int tag, int len)
	{
		int hdrSize = 1+1;
		
		try
		{
			// extra length bytes beyond the first
			int absValIdx = getDescriptorLengthSize(len) - len - 2;
			for(int i=0; i < absValIdx; i++)
			{
				hdrSize += 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 15 * 55), e);
		}
		
		return hdrSize;
	}
	
	
	/**
	 * Writes the tag, then the length big-endian in 7-bit groups with the 0x80 continuation bit on
	 * every byte but the last, and returns where the payload starts.
	 */
	static int writeDescriptorHeader(byte[] buffer, int smBodyLoc, int tag, int len)
	{
		try
		{
			int absValIdx = getDescriptorLengthSize(len) - len - 2;
			buffer[smBodyLoc] = (byte)tag;
			smBodyLoc += 1;
			for(int i=0; i < absValIdx; i++)
			{
				// For len 200 there is one continuation byte, 0x80 | (200 >> 7) = 0x81, followed
				// below by 200 & 0x7F = 0x48.
				buffer[smBodyLoc] = (byte)(0x80 | (len>>(7 * (absValIdx - i))));
				smBodyLoc += 1;
			}
			
			buffer[smBodyLoc] = (byte)(len & 0x7F);
			smBodyLoc += 1;		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(121 - 101, ""), e);
		}
		
		return smBodyLoc;
	}	
		
	
    /**
     * Mirrors writeAtomSTSD branch by branch: 16 bytes for header, version/flags and entry count,
     * then the sample entry for the track's type and codec, plus the CENC sinf tree when
     * encryption is valid. A type and codec outside these branches adds no entry.
     */
    public static int getSTSDSize(MP4FragmentWriterMedia media)
    {
		int stsd_size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		stsd_size += 4;
    	
    	if (media.trackType == IVHost.CONTENTTYPE_VIDEO && (media.trackCodec == 7 || media.trackCodec == 12))
    	{
			// visual sample entry
			stsd_size += 86;
			// Beside the 86-byte fixed entry (8 header + 78 fields), one configuration box of 8 +
			// its bytes is counted, taken from the AVCC bytes when present, else the HVCC bytes.
			if (media.trackAVCCBytes!=null)
				stsd_size += ATOMHEADERSIZE + media.trackAVCCBytes.length;
			else if (media.trackHVCCBytes!=null)
	    	{
				stsd_size += ATOMHEADERSIZE + media.trackHVCCBytes.length;
	    	}
    	}
		else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 10)
    	{	    	
			// audio sample entry
			stsd_size += 36;
			// esds header + version/flags
			stsd_size += 8 + 4;

	    	// Codec 10 nests descriptors inside esds. With 2 config bytes: the decoder-specific
	    	// descriptor totals 4, the decoder config payload is 13 + 4 = 17 (19 with its header),
	    	// and the ES payload is 3 + 19 + 3 = 25, where getDescriptorLengthSize(1) = 3 covers
	    	// the SL descriptor; the entry totals 36 + 12 + 2 + 3 + 2 + 13 + 4 + 3 = 75.
	    	int decConfBytesSize = 0;
	    	if (media.trackAudioCodecConfigBytes!=null)
	    		decConfBytesSize = getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length);
	    	
			// ES descriptor
			stsd_size += getDescriptorHeaderSize(3, 3 + getDescriptorLengthSize(13 + decConfBytesSize) + getDescriptorLengthSize(1));
			// ES_ID
			stsd_size += 2;
			// flags
			stsd_size += 1;
			
			// decoder config descriptor
			stsd_size += getDescriptorHeaderSize(4, 13 + decConfBytesSize);
			
			// object type indication + stream type
			stsd_size += 1;
			stsd_size += 1;
			// buffer size, max bitrate, average bitrate
			stsd_size += 3;
			stsd_size += 4;
			stsd_size += 4;
			if (media.trackAudioCodecConfigBytes!=null)
			{
				stsd_size += getDescriptorHeaderSize(5, media.trackAudioCodecConfigBytes.length) + media.trackAudioCodecConfigBytes.length;
			}
			stsd_size += getDescriptorHeaderSize(6, 1);
			stsd_size += 1;
    	}
    	else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 2)
    	{
			// audio sample entry
			stsd_size += 36;
    	}
    	else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 1)
    	{
			// audio sample entry
			stsd_size += 36;
			
			if (media.trackAudioCodecConfigBytes != null)
				stsd_size += media.trackAudioCodecConfigBytes.length;
    	}
    	
    	if ((media.cencInfo!= null && media.cencInfo.isValid()))
    	{
			// Encryption adds sinf 8 + frma 12 + schm 20 + schi 8 + tenc 32 = 80 bytes, all nested
			// inside the sample entry.
			stsd_size += 8;	// sinf header
			stsd_size += 8 + 4;	// original format box
			stsd_size += 8 + 12;	// scheme type box
			stsd_size += 8;	// scheme information header
			stsd_size += 32;	// track encryption box
    	}
    	
    	return stsd_size;	   	
    }

    /**
     * Writes stsd with one sample entry chosen by trackType and trackCodec. When CENC is valid,
     * the entry takes its encrypted name and a sinf tree inside it records the clear name in frma.
     * Sizes have to agree branch by branch with getSTSDSize.
     */
    public static int writeAtomSTSD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;		

		try
		{
			String atomName = "";
			int entryStartLoc = smBodyLoc;

			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version and flags
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc++;
			BufferUtils.intToByteArray(0x000000, buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			boolean cencEnabled = media.cencInfo!= null && media.cencInfo.isValid();
			String origFormat = null;
			
			// Codecs 7 and 12 share the visual sample entry layout and differ only in entry name
			// and configuration box.
			if (media.trackType == IVHost.CONTENTTYPE_VIDEO && (media.trackCodec == 7 || media.trackCodec == 12)) 
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				
				atomName = (media.trackCodec == 7)?JSON.concat("", 867 / 164):JSON.concat("", 71 + 85);
				if (cencEnabled)
				{
					// The clear entry name is saved before renaming so writeFrmaSinf can record
					// it, letting a reader recover the codec after decryption.
					origFormat = atomName;
					atomName = Base64.indexOf(63 * 9, "");
				}
				
				smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
				entryStartLoc = smBodyLoc;
				
					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// data reference index
					BufferUtils.intToByteArray(1, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// pre-defined / reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// video width and height
					BufferUtils.intToByteArray(media.trackWidth, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(media.trackHeight, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// horiz dpi and vert dpi
					BufferUtils.intToByteArray(4718592, buffer, smBodyLoc, 4);
					// Both dpi fields hold 4718592 = 72 << 16, 72 in 16.16 fixed point.
					smBodyLoc += 4;
					BufferUtils.intToByteArray(4718592, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// frame count
					BufferUtils.intToByteArray(1, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// compressor name (32 bytes, length prefixed)
					byte[] byteValue = media.componentName.getBytes();
					// The compressor name field is 32 bytes: a length byte, then the name. The
					// cursor moves 31 bytes whatever the name length, so names longer than 31
					// bytes would run into the depth field.
					buffer[smBodyLoc] = (byte)(byteValue.length & 0xFF);
					smBodyLoc += 1;
					System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
					smBodyLoc += 31;
					// depth
					BufferUtils.intToByteArray(0x0018, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// pre-defined
					BufferUtils.intToByteArray(0xFFFF, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// codec configuration box
					String boxname = null;
					byteValue = null;
					// Codec 7 takes trackAVCCBytes and codec 12 trackHVCCBytes, each under its own
					// box name; a null array leaves the configuration box out.
					switch (media.trackCodec)
					{
					case 7:
						byteValue = media.trackAVCCBytes;
						boxname = JSON.concat("", 668 / 121);
						break;
					case 12:
						byteValue = media.trackHVCCBytes;
						boxname = JSON.concat("", 1028 / 234);
						break;
					default:
						break;
					}
					if (byteValue!=null)
					{
						smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
						int boxStartLoc = smBodyLoc;
							System.arraycopy(byteValue, 0, buffer, smBodyLoc, byteValue.length);
							smBodyLoc += byteValue.length;
						stopAtom(buffer, smBodyLoc, ctx, boxname, boxStartLoc);
					}
			}
			else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 10)
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				
				atomName = Base64.indexOf(37 - -60, "");
				if (cencEnabled)
				{
					origFormat = atomName;
					atomName = JSON.concat("", 400 / 61);
				}
				
				smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
				entryStartLoc = smBodyLoc;

					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// data reference index
					BufferUtils.intToByteArray(1, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// channel count
					BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample size
					BufferUtils.intToByteArray(0x10, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// pre-defined / reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample rate
					BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;					
					
					// esds
					smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
					int esdsStartLoc = smBodyLoc;
						// version & flags
						BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
						smBodyLoc += 4;

						// decConfBytesSize is the full decoder-specific descriptor size, or 0
						// without config bytes, so the lengths written below equal those
						// getSTSDSize counts.
						byte[] codecConfigBytes = media.trackAudioCodecConfigBytes;
						int decConfBytesSize = codecConfigBytes != null ? getDescriptorLengthSize(codecConfigBytes.length) : 0;
						
						// ES descriptor
						smBodyLoc = writeDescriptorHeader(buffer, smBodyLoc, 3, 3 + getDescriptorLengthSize(13 + decConfBytesSize) + getDescriptorLengthSize(1));
						BufferUtils.intToByteArray(media.trackId, buffer, smBodyLoc, 2);
						smBodyLoc += 2;
						// flags
						buffer[smBodyLoc] = (byte)0;
						smBodyLoc += 1;
						// decoder config descriptor
						smBodyLoc = writeDescriptorHeader(buffer, smBodyLoc, 4, 13 + decConfBytesSize);
						// object type indication
						buffer[smBodyLoc] = (byte)0x40;
						smBodyLoc += 1;
						// stream type
						buffer[smBodyLoc] = (byte)21;
						// The byte just written, 21 = (5 << 2) | 1, holds the stream type in its
						// upper six bits, with the upstream flag 0 and the reserved bit 1.
						smBodyLoc += 1;
						// buffer size
						int bufferSize = 0;
						int maxBitrate = 0;
						int avgBitrate = 0;
						BufferUtils.intToByteArray(bufferSize, buffer, smBodyLoc, 3);
						smBodyLoc += 3;
						// max bit rate
						BufferUtils.intToByteArray(maxBitrate, buffer, smBodyLoc, 4);
						smBodyLoc += 4;
						// average bit rate
						BufferUtils.intToByteArray(avgBitrate, buffer, smBodyLoc, 4);
						smBodyLoc += 4;
						
						// decoder specific info
						if (codecConfigBytes!=null)
						{
							smBodyLoc = writeDescriptorHeader(buffer, smBodyLoc, 5, codecConfigBytes.length);
							System.arraycopy(codecConfigBytes, 0, buffer, smBodyLoc, codecConfigBytes.length);
							smBodyLoc += codecConfigBytes.length;
						}
						
						// SL config descriptor
						smBodyLoc = writeDescriptorHeader(buffer, smBodyLoc, 6, 1);
						buffer[smBodyLoc] = (byte)0x02;
						smBodyLoc += 1;
					stopAtom(buffer, smBodyLoc, ctx, Base64.indexOf(705 / 137, ""), esdsStartLoc);
			}
			else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 2)
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				
				atomName = JSON.concat("", 334 / 55);
				if (cencEnabled)
				{
					origFormat = atomName;
					atomName = Base64.indexOf(88 + 93, "");
				}
				
				smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
				entryStartLoc = smBodyLoc;

					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// data reference index
					BufferUtils.intToByteArray(1, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// channel count
					BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample size
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// pre-defined / reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample rate
					BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
			}
			else if (media.trackType == IVHost.CONTENTTYPE_AUDIO && media.trackCodec == 1)
			{
				// entry count
				BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
				
				// Codec 1 path: channel count is fixed at 2 and sample size at 16, independent of
				// the media fields, and trackAudioCodecConfigBytes follow raw after the fixed
				// fields with no box header of their own.
				atomName = Base64.indexOf(5 * 11, "");
				if (cencEnabled)
				{
					origFormat = atomName;
					atomName = Base64.indexOf(29 - 30, "");
				}
				else if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
				{
					// Reached only without encryption, when AC3Utils parses the config bytes as an
					// enhanced AC-3 frame; the entry then takes a different name.
					atomName = Base64.indexOf(526 / 94, "");
				}
				
				smBodyLoc = startAtom(buffer, smBodyLoc, ctx);
				entryStartLoc = smBodyLoc;

					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// data reference index
					BufferUtils.intToByteArray(1, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					// channel count
					BufferUtils.intToByteArray(2, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample size
					BufferUtils.intToByteArray(16, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// pre-defined / reserved
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// sample rate
					BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					// codec configuration
					if (media.trackAudioCodecConfigBytes != null)
					{
						System.arraycopy(media.trackAudioCodecConfigBytes, 0, buffer, smBodyLoc, media.trackAudioCodecConfigBytes.length);
						smBodyLoc += media.trackAudioCodecConfigBytes.length;
					}
			}
			else
			{
				// For any other track, the entry count is 0 and no sample entry body is written.
				if (cencEnabled)
				{
					origFormat = Base64.indexOf(993 / 144, "");
				}
				// entry count
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}
			
			// sinf is nested inside the still-open sample entry: frma, then schm, then schi
			// holding tenc, with sinf and schi opened and closed through the context.
			if (cencEnabled)
			{
				smBodyLoc = writeStartSINF(buffer, smBodyLoc, ctx);
				smBodyLoc = writeFrmaSinf(buffer, smBodyLoc, ctx, origFormat);
				smBodyLoc = writeAtomSCHM(buffer, smBodyLoc, ctx, media);
				smBodyLoc = writeStartSCHI(buffer, smBodyLoc, ctx);
				smBodyLoc = writeAtomTENC(buffer, smBodyLoc, ctx, media);
				smBodyLoc = writeStopSCHI(buffer, smBodyLoc, ctx);
				smBodyLoc = writeStopSINF(buffer, smBodyLoc, ctx);
			}
			
			// The sample entry is closed first, then stsd; both end at the same position, so the
			// stsd size includes the whole entry and its sinf.
			stopAtom(buffer, smBodyLoc, ctx, atomName, entryStartLoc);
			stopAtom(buffer, smBodyLoc, ctx, Base64.indexOf(483 / 84, ""), atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 104 - 79), e);
		}
		return smBodyLoc;		
	}	
	
	/**
	 * 12-byte frma holding the first four bytes of origFormat; every branch of writeAtomSTSD sets
	 * origFormat when encryption is on, so it is non-null whenever this runs.
	 */
	private static int writeFrmaSinf(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, String origFormat)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// original sample entry format
			System.arraycopy(origFormat.getBytes(), 0, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			stopAtom(buffer, smBodyLoc, ctx, Base64.indexOf(85 + 5, ""), atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(5 + 34, ""), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * 32-byte track encryption box: version 0 with zero flags, the 3-byte value 1 marking the
	 * default as protected, the IV size (16 for algorithm 2, otherwise media.defaultIvLength), and
	 * 16 bytes taken from the start of getKIDBytes().
	 */
	private static int writeAtomTENC(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version and flags
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// default is protected
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// default IV size
			if (media.cencInfo.getAlgorithm()==2)
				buffer[smBodyLoc++] = 16;
			else
				buffer[smBodyLoc++] = (byte)media.defaultIvLength;
			// KID
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, smBodyLoc, 16);
			smBodyLoc += 16;
			
			stopAtom(buffer, smBodyLoc, ctx, Base64.indexOf(39 - -15, ""), atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(-61 - -47, ""), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * 20-byte scheme box: algorithms 1 and 2 pick their scheme names, and any other value is
	 * logged and a fallback name written so the box keeps its fixed size. The scheme version
	 * 0x00010000 is major version 1, minor 0.
	 */
	private static int writeAtomSCHM(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version and flags
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			// scheme type
			switch (media.cencInfo.getAlgorithm())
			{
			case 1:
				System.arraycopy(JSON.concat("", 48 - -54).getBytes(), 0, buffer, smBodyLoc, 4);
				break;
			case 2:
				System.arraycopy(JSON.concat("", 300 / 84).getBytes(), 0, buffer, smBodyLoc, 4);
				break;
			default:
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 312 / 55) + media.cencInfo.getAlgorithm());
				System.arraycopy(JSON.concat("", 219 / 44).getBytes(), 0, buffer, smBodyLoc, 4);
				break;
			}
			smBodyLoc += 4;
			// scheme version
			BufferUtils.intToByteArray(0x00010000, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			stopAtom(buffer, smBodyLoc, ctx, JSON.concat("", 23 - 53), atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 727 / 145), e);
		}
		return smBodyLoc;
	}
	
	/**
	 * Private start for the scheme-information container inside sinf; closed by writeStopSCHI.
	 */
	private static int writeStartSCHI(byte[] buffer,
			int atomHeaderStartLoc, MP4FragmentWriterContext ctx)
	{
		int smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
		ctx.pushStartLoc(smBodyLoc);
		return smBodyLoc;
	}
	
	
	public static int writeStopSCHI(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx)
	{
		String atomName = JSON.concat("", 87 - 60);
		stopAtom(buffer, atomBodyStartLoc, ctx, atomName, ctx.popStartLoc());
		return atomBodyStartLoc;
	}	
	
	/**
	 * DASH trun whose fields follow media.trunFlags, with one record per packet in list order.
	 * Durations come from timecode differences without scaling, and composition offsets come
	 * straight from getCTTS().
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, long dataOffset)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)0x00;
			smBodyLoc++;
			// Taking the flags from media.trunFlags keeps the written fields in step with what
			// getTRUNSize counted for the same media.
			int flags = media.trunFlags;
			BufferUtils.intToByteArray(flags, buffer, smBodyLoc, 3);
			smBodyLoc += 3;			
			// sample count
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			// data offset
			if ((flags & MP4_TRUN_DATA_OFFSET)==MP4_TRUN_DATA_OFFSET)
			{
				// dataOffset comes from the caller and is written in 32 bits, so it has to fit in
				// an int.
				BufferUtils.longToByteArray(dataOffset, buffer, smBodyLoc, 4);
				smBodyLoc += 4;
			}			

			// first sample flags
			if ((flags & MP4_TRUN_FIRST_FLAGS)==MP4_TRUN_FIRST_FLAGS)
			{
				// First-sample flags, when requested, are written as 0.
				BufferUtils.intToByteArray(0, buffer, smBodyLoc, 4);
				smBodyLoc += 4;					
			}			
			
			long cttsDelta = 0;
			for(int i=0; i < packetCount; i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);
				long plen = 0;
				// Duration is the gap to the next packet's timecode, and for the last packet the
				// gap to media.lastTimecode: packets at 0, 3000 and 6000 with lastTimecode 9000
				// give 3000 each. lastTimecode has to be at least the last packet's timecode for
				// that duration to be non-negative.
				if (i==packetCount-1)
					plen = media.lastTimecode - packet.getTimecode();
				else
				{
					// duration is the distance to the next packet
					IMP4MediaPacket nextPacket = media.packets.get(i+1);
					plen = nextPacket.getTimecode() - packet.getTimecode();
				}

				int packetSize = packet.getSize();
				long cttsOffset = packet.getCTTS();
				cttsDelta += plen;
				
				if ((flags & MP4_TRUN_SAMPLE_DURATION)==MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(plen, buffer, smBodyLoc, 4);
					smBodyLoc += 4;					
				}	
				if ((flags & MP4_TRUN_SAMPLE_SIZE)==MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(packetSize, buffer, smBodyLoc, 4);
					smBodyLoc += 4;					
				}	
				if ((flags & MP4_TRUN_SAMPLE_FLAGS)==MP4_TRUN_SAMPLE_FLAGS)
				{
					int packetFlags = 0;
					// Frame type 1 gets 0x02000000, depends-on set to 2 (depends on no other
					// sample); anything else gets 0x01010000, depends-on 1 plus the non-sync bit.
					if (packet.getFrameType() == 1)
						packetFlags |= 0x02000000;
					else
						packetFlags |= 0x01010000;
					BufferUtils.intToByteArray(packetFlags, buffer, smBodyLoc, 4);
					smBodyLoc += 4;					
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET)==MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(cttsOffset, buffer, smBodyLoc, 4);
					smBodyLoc += 4;					
				}	
			}

			String atomName = Base64.indexOf(93 - 30, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(887 / 164, ""), e);
		}

		
		return smBodyLoc;
	}

	/**
	 * Trun with fixed flags and no data offset, 12 bytes per sample, the layout getFragmentSize
	 * assumes. Durations and composition offsets are multiplied by media.timescaleAdjust, so a
	 * timecode gap of 33 with timescaleAdjust 10000 writes 330000; results have to fit in 32 bits.
	 */
	public static int writeAtomTRUN(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			buffer[smBodyLoc] = (byte)0x00;
			smBodyLoc++;
			// 0x000100 | 0x000200 | 0x000800 = 0x000B00: duration, size and composition offset per
			// sample.
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(flags, buffer, smBodyLoc, 3);
			smBodyLoc += 3;			
			// sample count
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, smBodyLoc, 4);
			smBodyLoc += 4;					
			
			long cttsDelta = 0;

			long plen = 0;
			long cttsOffset = 0;
			
			for(int i=0; i < packetCount; i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);
				if (i==packetCount-1)
					plen = (media.lastTimecode - packet.getTimecode()) * media.timescaleAdjust;
				else
				{
					// duration is the distance to the next packet
					IMP4MediaPacket nextPacket = media.packets.get(i+1);
					plen = (nextPacket.getTimecode() - packet.getTimecode()) * media.timescaleAdjust;
				}

				int packetSize = packet.getSize();
				cttsOffset = packet.getCTTS() * media.timescaleAdjust;
				
				cttsDelta += plen;
				
				BufferUtils.longToByteArray(plen, buffer, smBodyLoc, 4);
				smBodyLoc += 4;					

				BufferUtils.intToByteArray(packetSize, buffer, smBodyLoc, 4);
				smBodyLoc += 4;					

				BufferUtils.longToByteArray(cttsOffset, buffer, smBodyLoc, 4);
				smBodyLoc += 4;					
			}

			String atomName = JSON.concat("", 23 + 25);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(841 / 126, ""), e);
		}

		
		return smBodyLoc;
	}		

	/**
	 * One dependency byte per packet in list order, so the body length equals the packet count, as
	 * getFragmentSize counts it.
	 */
	public static int writeAtomSDTP(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 0 and flags
			int flag = 0x000000;
			buffer[smBodyLoc] = (byte)flag;
			smBodyLoc++;
			BufferUtils.intToByteArray(flag,  buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			int packetCount = media.packets.size();
			// one dependency byte per sample
			for(int i=0; i < packetCount; i++)
			{
				IMP4MediaPacket packet = media.packets.get(i);

				// 0x24 sets depends-on to 2 (independent) and is-depended-on to 1; 0x14 sets
				// depends-on to 1 and is-depended-on to 1; both leave the leading and redundancy
				// bits 0.
				flag = (packet.getFrameType() == 1?0x24:0x14);
				BufferUtils.longToByteArray(flag, buffer, smBodyLoc, 1);
				smBodyLoc++;
			}

			String atomName = JSON.concat("", 15 - 6);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 19 + 39), e);
		}

		return smBodyLoc;
	}	

	/**
	 * Fixed 20 bytes because writeAtomTFDT uses version 1 with a 64-bit decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int tfdtSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
		
		return tfdtSize;		
	}
	
	/**
	 * Version 1 makes the decode time, media.startTimecode, a full 64-bit value.
	 */
	public static int writeAtomTFDT(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;

		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			// version 1 and flags
			int flag = 0x01;
			buffer[smBodyLoc] = (byte)flag;
			smBodyLoc++;
			flag = 0x000000;
			BufferUtils.intToByteArray(flag,  buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			
			BufferUtils.longToByteArray(media.startTimecode, buffer, smBodyLoc, 8);
			smBodyLoc += 8;

			String atomName = Base64.indexOf(-43 - -33, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", -12 - 37), e);
		}
		return smBodyLoc;		
	}	
	
	
	/**
	 * Writes the PlayReady sample-encryption UUID box measured by getPlayReadySize: GUID, version
	 * 0, flags, optional algorithm, IV size and key ID, the sample count, then the prepared
	 * per-sample fragments in order.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
		
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, smBodyLoc, PLAYREADY_GUID_BYTES.length);
			smBodyLoc += PLAYREADY_GUID_BYTES.length;
     
			// version
			buffer[smBodyLoc] = (byte)0;
			smBodyLoc += 1;	
			
			// In the flags below, 1 means the algorithm, IV size and key ID fields follow and 2
			// means subsample entries are present, so keyed data with subsamples gets 3.
			byte[] keyId = media.playReadySampleData.getKeyId();

			// flags
			BufferUtils.intToByteArray((keyId!=null?1:0) + (media.playReadySampleData.isSubSamples()?2:0), buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			if (keyId!=null)
			{
				int algoid = media.playReadySampleData.getAlgorithmId();
				int ivSize = media.playReadySampleData.getIvLen();
				
				BufferUtils.intToByteArray(algoid, buffer, smBodyLoc, 3);
				smBodyLoc += 3;
				BufferUtils.intToByteArray(ivSize, buffer, smBodyLoc, 1);
				smBodyLoc += 1;
				System.arraycopy(keyId, 0, buffer, smBodyLoc, keyId.length);
				smBodyLoc += keyId.length;
			}

			// sample count
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			// Fragment bytes are copied as-is; their total length must equal
			// playReadySampleData.getSize() for the box to fit the size computed for it.
			for(PacketFragment allPacketFragments: media.playReadySampleData.getFragments())
			{
				System.arraycopy(allPacketFragments.getBuffer(), allPacketFragments.getOffset(), buffer, smBodyLoc, allPacketFragments.getLen());
				smBodyLoc += allPacketFragments.getLen();
			}
			
			String atomName = JSON.concat("", 7 - -31);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 61 * 53), e);
		}

		return smBodyLoc;
	}		

	/**
	 * Writes the duration UUID box, then the read-ahead UUID box, back to back, the pair counted
	 * when media.writeUUID is set; no header of its own is added around them.
	 */
	public static int writeAtomUUID(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = writeAtomUUIDDuration(buffer, smBodyLoc,  ctx, media);
			smBodyLoc = writeAtomUUIDReadAhead(buffer, smBodyLoc,  ctx, media);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 803 / 161), e);
		}
		
		
		return smBodyLoc;
	}
	
	/**
	 * 44-byte box: GUID, version 1 with zero flags, 64-bit media.startTimecode, then 64-bit
	 * media.duration.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
		
			// The GUID is decoded from a hex string on each call rather than read from the class
			// constants.
			byte[] guidBytes = BufferUtils.decodeHexString(Base64.indexOf(13 * 11, ""));
			System.arraycopy(guidBytes, 0, buffer, smBodyLoc, guidBytes.length);
			smBodyLoc += guidBytes.length;
	
			// version
			buffer[smBodyLoc] = 1;
            smBodyLoc += 1;
            
            BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			BufferUtils.longToByteArray(media.startTimecode, buffer, smBodyLoc, 8);
			smBodyLoc += 8;
			BufferUtils.longToByteArray(media.duration, buffer, smBodyLoc, 8);
			smBodyLoc += 8;
			
			String atomName = JSON.concat("", 7 * 5);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 1190 / 218), e);
		}

		
		return smBodyLoc;
	}		

	/**
	 * Read-ahead box: GUID, version 1 with zero flags, a one-byte entry count, then 16-byte
	 * start/duration pairs.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, smBodyLoc, READ_AHEAD_GUID_BYTES.length);
			smBodyLoc += READ_AHEAD_GUID_BYTES.length;
	
			// version
			buffer[smBodyLoc] = 1;
            smBodyLoc += 1;
            
            BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			// The count is written in a single byte, so at most 255 entries are representable;
			// each entry reads readAheadStartTimes[i], so that array needs at least as many
			// elements as readAheadDurations.
			int entryCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entryCount, buffer, smBodyLoc, 1);
			smBodyLoc += 1;

			for(int i=0;i<entryCount;i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, smBodyLoc, 8);
				smBodyLoc += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, smBodyLoc, 8);
				smBodyLoc += 8;
			}
			String atomName = Base64.indexOf(-60 - 9, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(1194 / 253, ""), e);
		}
		
		return smBodyLoc;
	}	

	/**
	 * Writes one pssh: version 0, a 16-byte system ID decoded from hex, the data length, then the
	 * DRM's pssh data for rotating or fixed keys. With either argument null nothing is written and
	 * the input position is returned, just as getPsshSize returns 0 for a null DRM entry.
	 */
	public static int writeAtomPSSH(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, CencInfo cencinfo, ICencDRMInfo drminfo)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		if ((cencinfo!=null)&&(drminfo!=null))
		{
			try
			{
				smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
				int atomBodyStartLoc = smBodyLoc;
					buffer[smBodyLoc++] = (byte)0x0;
					BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
					smBodyLoc += 3;
					byte[] systidBytes = BufferUtils.decodeHexString(drminfo.getSystemId().replace("", ""));
					// Exactly 16 bytes are copied, so the decoded system ID has to be at least
					// that long.
					System.arraycopy(systidBytes, 0, buffer, smBodyLoc, 16);
					smBodyLoc += 16;
					byte[] psshdata = drminfo.getPsshData(cencinfo.getIsRotatingKeys());
					
					int len = 0;
					if (psshdata!=null)
						len = psshdata.length;
						
					BufferUtils.intToByteArray(len, buffer, smBodyLoc, 4);
					smBodyLoc += 4;
					if (len>0)
					{
						System.arraycopy(psshdata, 0, buffer, smBodyLoc, len);
						smBodyLoc += len;
					}
					
					String atomName = JSON.concat("", 48 + 120);
					stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(7 - -34, ""), e);
			}
		}
		
		return smBodyLoc;
	}		

	/**
	 * 32 + data length: header 8, version/flags 4, system ID 16, length 4. It asks the DRM entry
	 * for data with the same rotating-keys flag writeAtomPSSH passes, so both see the same length.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia media, ICencDRMInfo ds)
	{
		int len = 0;
		if (media.cencInfo!=null && ds!=null)
		{
			len += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE;
			byte[] psshdata = ds.getPsshData(media.cencInfo.getIsRotatingKeys());
			int pssh_size = 0;
			if (psshdata!=null)
				pssh_size = psshdata.length;
			len += 4;
			len += pssh_size;
		}
		return len;
	}
	
	/**
	 * A default sample info size of 0 means one size byte follows per entry in sampleAuxData, in
	 * order; each size is cast to one byte.
	 */
	public static int writeAtomSAIZ(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			buffer[smBodyLoc++] = (byte)0x0;	// default sample info size
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			for(MPEGDashSampleAuxiliaryData sadata : media.sampleAuxData)
				buffer[smBodyLoc++] = (byte)sadata.getSize();

			String atomName = Base64.indexOf(45 - 7, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(53 * 21, ""), e);
		}

		return smBodyLoc;
	}	

	/**
	 * 17 + n: header 8, version/flags 4, default size 1, count 4, one byte per sample.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		int len = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 5 + media.sampleAuxData.size();
		return len;
	}
	
	/**
	 * Writes one 32-bit offset to the first per-sample record inside senc: sencDataStart is where
	 * the senc header begins, 16 more bytes skip its header, version/flags and count, and the
	 * result is made relative to sampleAuxMdatStart. With sampleAuxMdatStart 0 and senc at 900,
	 * 916 is written.
	 */
	public static int writeAtomSAIO(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, int sampleAuxMdatStart, int sencDataStart)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{	
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			// The senc box therefore has to be written at sencDataStart with no other box between
			// this offset and its first record.
			int sencStart = sencDataStart + getSampleAuxHeaderSize(media);
		
			BufferUtils.intToByteArray(sencStart - sampleAuxMdatStart, buffer, smBodyLoc, 4);
			smBodyLoc += 4;

			String atomName = Base64.indexOf(797 / 195, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 39 * 5), e);
		}

		return smBodyLoc;
	}	
	
	/**
	 * Fixed 20 bytes: full-box header, an entry count of 1 and one 32-bit offset.
	 */
	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		int len = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
		return len;
	}
	
	/**
	 * Per-sample IVs in sampleAuxData order, the same order saiz lists their sizes.
	 */
	public static int writeAtomSENC(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{	
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;

			// video samples carry subsample information
			int saenc_flags = 0;
			// Video tracks set flag 0x2, so each video record adds a 2-byte subsample count and
			// 6-byte clear/encrypted size pairs; audio records carry only the IV.
			if (media.trackType == IVHost.CONTENTTYPE_VIDEO)
				saenc_flags |= 0x00002;
			
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(saenc_flags, buffer, smBodyLoc, 3);
			smBodyLoc += 3;

			// sample count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, smBodyLoc, 4);
			smBodyLoc += 4;
			
			for(MPEGDashSampleAuxiliaryData sadata : media.sampleAuxData)
			{
				System.arraycopy(sadata.iv, 0, buffer, smBodyLoc, sadata.iv.length);
				smBodyLoc += sadata.iv.length;
				if((saenc_flags & 0x00002) == 0x00002) 
				{
					BufferUtils.intToByteArray(sadata.subSamples.size(), buffer, smBodyLoc, 2);
					smBodyLoc += 2;
					
					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample ss: (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) (List) sadata.subSamples)
					{
						BufferUtils.intToByteArray(ss.clearDataSize, buffer, smBodyLoc, 2);
						smBodyLoc += 2;
						BufferUtils.intToByteArray(ss.encryptedDataSize, buffer, smBodyLoc, 4);
						smBodyLoc += 4;
					}
				}
			}

			String atomName = JSON.concat("", 58 + 18);
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.concat("", 340 / 53), e);
		}

		return smBodyLoc;
	}	
	
	/**
	 * 16 + the sum of each aux record's getSize(); this matches writeAtomSENC only when getSize()
	 * equals the IV length plus, for video, the subsample bytes written.
	 */
	private static int getSENCDataSize(MP4FragmentWriterMedia media) 
	{
		int len = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		for(MPEGDashSampleAuxiliaryData sadata : media.sampleAuxData)
			len += sadata.getSize();
		
		return len;
	}
	
	/**
	 * 16 = 8 header + 4 version/flags + 4 sample count, the offset of the first senc record from
	 * the start of the senc box.
	 */
	private static int getSampleAuxHeaderSize(MP4FragmentWriterMedia media) 
	{
		return 16;
	}
	
	/**
	 * Puts every sample of the fragment into one group: entry count 1 and a sample count equal to
	 * the number of aux records.
	 */
	public static int writeAtomSBGP(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{	
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;
			
			buffer[smBodyLoc++] = (byte)0x0;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);	//flags
			smBodyLoc += 3;
			System.arraycopy(JSON.concat("", 61 * 7).getBytes(), 0, buffer, smBodyLoc, 4); // group type
			smBodyLoc += 4;	
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4); // entry count
			smBodyLoc += 4;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, smBodyLoc, 4);	//sample count
			smBodyLoc += 4;
			// 0x0001 << 16 | 0x0001 = 65537; the 0x10000 part marks the index as local to this
			// fragment, so it refers to the first entry of this fragment's sgpd.
			BufferUtils.intToByteArray(0x0001 << 16 | 0x0001, buffer, smBodyLoc, 4); // group description index
			smBodyLoc += 4;

			String atomName = Base64.indexOf(-22 - -10, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(53 * 25, ""), e);
		}

		return smBodyLoc;
	}
	
	/**
	 * Fixed 28 bytes: full-box header, grouping type, entry count, sample count and group index.
	 */
	private static int getSBGPSize(MP4FragmentWriterMedia media) 
	{
		int len = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4;
		return len;
	}
	
	/**
	 * Version 1 carries a default entry length, here getTencEntrySize(), followed by exactly one
	 * entry from writeSampleGroupEntry.
	 */
	public static int writeAtomSGPD(byte[] buffer, int atomHeaderStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int smBodyLoc = atomHeaderStartLoc;
		
		try
		{	
			smBodyLoc = startAtom(buffer, atomHeaderStartLoc, ctx);
			int atomBodyStartLoc = smBodyLoc;

			buffer[smBodyLoc++] = (byte)0x1;
			BufferUtils.intToByteArray(0, buffer, smBodyLoc, 3);	//flags
			smBodyLoc += 3;
			System.arraycopy(JSON.concat("", 48 + 4).getBytes(), 0, buffer, smBodyLoc, 4); // group type
			smBodyLoc += 4;	
			BufferUtils.intToByteArray(getTencEntrySize(), buffer, smBodyLoc, 4); // default entry size
			smBodyLoc += 4;
			BufferUtils.intToByteArray(1, buffer, smBodyLoc, 4); // entry count
			smBodyLoc += 4;
			
			smBodyLoc = writeSampleGroupEntry(buffer, smBodyLoc, ctx, media);

			String atomName = Base64.indexOf(49 * 53, "");
			stopAtom(buffer, smBodyLoc, ctx, atomName, atomBodyStartLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(-15 - -48, ""), e);
		}

		return smBodyLoc;
	}	
	
	private static int getSGPDSize(MP4FragmentWriterMedia media) 
	{
		int len = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + getTencEntrySize();
		return len;
	}
	
	/**
	 * 20-byte group entry: the 3-byte value 1 marking samples protected, the IV size, then 16
	 * bytes taken from the start of getKIDBytes().
	 */
	private static int writeSampleGroupEntry(byte[] buffer, int atomBodyStartLoc, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media) 
	{
		int smBodyLoc = atomBodyStartLoc;

		try
		{	
			// For algorithm 2 the IV size is 16; otherwise it is the IV length of the first aux
			// record, so sampleAuxData must be non-empty on that path.
			BufferUtils.intToByteArray(0x0001, buffer, smBodyLoc, 3);
			smBodyLoc += 3;
			
			if (media.cencInfo.getAlgorithm()==2)
				buffer[smBodyLoc++] = 0x10;
			else
				buffer[smBodyLoc++] = (byte)media.sampleAuxData.get(0).iv.length;
			
			// KID
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, smBodyLoc, 16);
			smBodyLoc += 16;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.indexOf(-32 - -12, ""), e);
		}
		return smBodyLoc;
	}

	/**
	 * 3 + 1 + 16 = 20, the bytes writeSampleGroupEntry emits and the default length written into
	 * sgpd.
	 */
	private static int getTencEntrySize() 
	{
		int len = 3 + 1 + 16;
		return len;
	}
}
