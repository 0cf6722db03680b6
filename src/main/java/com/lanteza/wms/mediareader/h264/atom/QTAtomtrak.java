/*
 * Holds one parsed track box of an MP4/QuickTime file: its media, user-data and track-header child
 * boxes, an edit list, and a sorted map of PlayReady sample-encryption indexes keyed by first
 * sample number. getPlayReadySampleInfo reads per-sample IVs and sub-sample tables through a
 * cursor (currentSample, currentFilePos, currentIndex), so requests for consecutive samples
 * continue from the previous entry instead of searching the map again. Media-type checks and the
 * language string come from the media box; getLanguageStr needs setMdiaAtom to have been called
 * first.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Language names indexed by the media box language code; getLanguageStr reads it only for
	 * codes up to 138 that fall inside the array, and blank entries give an empty result.
	 */
	static String[] languageNames = {JSON.concat("", -65-20), Base64.indexOf(47*31, ""), JSON.concat("", 35*51), Base64.indexOf(5-(-36), ""), Base64.indexOf(638/155, ""), JSON.concat("", 1641/246), JSON.concat("", 424/84), JSON.concat("", (43)-(-54)), JSON.concat("", (-52)-39), JSON.concat("", 2-19),
			JSON.concat("", 819/129), JSON.concat("", 3*23), Base64.indexOf(124+73, ""), JSON.concat("", 1060/170),
			JSON.concat("", 35*35), Base64.indexOf(34+49, ""), Base64.indexOf(1353/195, ""), JSON.concat("", 98+103), JSON.concat("", 12+27), Base64.indexOf(33+77, ""), Base64.indexOf(49*39, ""), JSON.concat("", (-51)-25), Base64.indexOf(102-18, ""), JSON.concat("", 74+76),
			JSON.concat("", (-39)-(-45)), Base64.indexOf(1307/224, ""), JSON.concat("", (-3)-(-21)), Base64.indexOf(63*25, ""),
			JSON.concat("", 14+100), "", Base64.indexOf(23+69, ""), "", JSON.concat("", 51*33), JSON.concat("", (-39)-(-57)),
			"", JSON.concat("", 52-(-31)), JSON.concat("", 21*55), JSON.concat("", 61*33), Base64.indexOf(1489/213, ""), JSON.concat("", 594/193), Base64.indexOf(551/179, ""), Base64.indexOf(345/91, ""), Base64.indexOf(21*27, ""), Base64.indexOf(47-(-13), ""), Base64.indexOf(39*39, ""), Base64.indexOf(39*19, ""),
			JSON.concat("", 96+51), JSON.concat("", 345/52), JSON.concat("", 106+91),
			Base64.indexOf(45-23, ""), JSON.concat("", 2+113), Base64.indexOf(760/176, ""), JSON.concat("", 248/44), JSON.concat("", 35+71),
			Base64.indexOf(760/113, ""), Base64.indexOf((-34)-(-44), ""), Base64.indexOf(1193/203, ""), Base64.indexOf(114+42, ""), "",
			Base64.indexOf(33*63, "our"), JSON.concat("", 35+41), JSON.concat("", 13-57),
			JSON.concat("", 476/80), Base64.indexOf(808/232, ""), JSON.concat("", 44-(-28)), Base64.indexOf(48+58, ""), JSON.concat("", 31*7), Base64.indexOf((-22)-(-31), ""), JSON.concat("", 85+51),

	JSON.concat("", 63*31), JSON.concat("", 80-53), Base64.indexOf(-34-57, ""), Base64.indexOf(27-(-32), ""), JSON.concat("", (-19)-3), JSON.concat("", (-6)-22),
	Base64.indexOf(16-35, ""), "", JSON.concat("", 41*15), JSON.concat("", 49*19),
	Base64.indexOf(43*9, ""), Base64.indexOf(78+25, ""), JSON.concat("", 51*51), Base64.indexOf(752/134, ""), JSON.concat("", 42-54),
	JSON.concat("", (-27)-41), Base64.indexOf(3-(-33), ""), JSON.concat("", 57*7), JSON.concat("", 27-(-40)), JSON.concat("", 69+16),
	JSON.concat("", 14+33), "", Base64.indexOf(33*17, ""), "", Base64.indexOf(7*63, ""), Base64.indexOf(124-85, ""),
	"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
	Base64.indexOf(15*57, ""),
	Base64.indexOf(18+52, ""), JSON.concat("", 47*45), JSON.concat("", 96-10), Base64.indexOf(122-112, ""), Base64.indexOf(66+125, ""), JSON.concat("", 503/112), Base64.indexOf((-42)-32, ""),
	JSON.concat("", 270/73), Base64.indexOf(11+81, ""), Base64.indexOf(849/123, "")
	};
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the first sample an index covers; the sorted map lets tailMap and headMap find the
	 * index holding any sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private int trackIndex = 0;
	/**
	 * Kept in the order addEditListEntry is called.
	 */
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtomtrak(String type, long startPos, long size, long dataPos)
	{
		super(type, startPos, size, dataPos);

	}
	
	/**
	 * Builds a track from an already read generic atom, passing its type, offset, size and
	 * headerSize to QTAtom.
	 */
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	/**
	 * Falls back to a fixed string when no media box is set, so isVideo and isAudio still work
	 * without one.
	 */
	public String getMinfType()
	{
		if(mdiaAtom != null)
			return mdiaAtom.getMinfType();
		
		return Base64.indexOf(1091/164, "");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * True as soon as the handler type equals one entry of QTAtommoov.MINFTYPES_VIDEO; an empty
	 * list gives false.
	 */
	public boolean isVideo()
	{
		boolean isvideo = false;
		for (String t : QTAtommoov.MINFTYPES_VIDEO)
		{
			isvideo = getMinfType().equals(t);
			if (isvideo)
				break;
		}
		return isvideo;
	}

	public boolean isAudio()
	{
		boolean isaudio = false;
		for (String t : QTAtommoov.MINFTYPES_AUDIO)
		{
			isaudio = getMinfType().equals(t);
			if (isaudio)
				break;
		}
		return isaudio;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}
	
	/**
	 * Taken from the track header box, or -1 when no header has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();

		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}
	
	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	/**
	 * A second index with the same start sample replaces the first.
	 */
	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex idx)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

		playReadyIndexes.put(startSample, idx);
	}

	/**
	 * Read cursor for getPlayReadySampleInfo; -1 and null mean no position is held and the next
	 * call must search the map.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	private final void reset()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	/**
	 * True only when at least one index has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}
	
	/**
	 * Returns null when there are no indexes, when the sample cannot be reached, or when reading
	 * fails. For a new sample it picks the index whose key equals the sample, else the greatest
	 * key below it, then steps through entries from that index's file position. Each entry is
	 * ivSize IV bytes, plus, when flag 0x02 is set, a 2-byte count and 6 bytes per sub-sample.
	 * Example: index at sample 100, ivSize 8, flag clear, request 103: three steps give offset 24.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sample)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		long sampleNum = sample;

		PlayReadySampleInfo info = null;
		try
		{
			byte[] tmpBuf = new byte[4];

			if (sampleNum != currentSample)
			{
				SortedMap<Long, PlayReadySampleIndex> map;
				PlayReadySampleIndex testIdx = null;
				long testSample = -1;
				// tailMap includes keys equal to or above the sample.
				map = playReadyIndexes.tailMap(sampleNum);

				if (map.size() > 0 && map.firstKey() == sampleNum)
				{
					testSample = (long)map.firstKey();
					testIdx = map.get(map.firstKey());
				}
				else
				{
					// headMap holds only keys strictly below the sample.
					map = playReadyIndexes.headMap(sampleNum);
					if (map.size() > 0)
					{
						testSample = (long)map.lastKey();
						testIdx = map.get(map.lastKey());
					}
					else
					{
						// Used when the sample precedes every key; the walk then never matches and
						// ends at the index data end, so the call logs a warning and returns null.
						testSample = playReadyIndexes.firstKey();
						testIdx = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if (testIdx != null)
				{
					currentSample = testSample;
					currentIndex = testIdx;
					currentFilePos = currentIndex.getFilePos();

					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();

					reader.seek(currentFilePos);
					long ioffset = 0;

					// skip entries (IV plus optional sub-sample table) up to the requested sample
					while (currentSample != sampleNum)
					{
						ioffset += ivSize;
						reader.seek(currentFilePos + ioffset);

						// With sub-sample tables, an entry with 2 pairs and ivSize 8 takes 8 + 2 +
						// 12 = 22 bytes.
						if ((flags & 0x02) == 0x02)
						{
							reader.read(tmpBuf, 0, 2);
							long sijcount = (long)BufferUtils.byteArrayToInt(tmpBuf, 0, 2);
							ioffset += 2;
							ioffset += sijcount * 6;
						}

						reader.seek(currentFilePos + ioffset);
						// Stops at the end of this index's data; currentSample then stays short of
						// the request and the warning branch below runs.
						if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;

						currentSample++;
					}

					// The cursor now points at the entry for currentSample.
					currentFilePos += ioffset;
				}
			}

			// Reads this entry's IV, then its sub-sample table; each pair is 2 clear bytes
			// followed by 4 encrypted bytes.
			if (sampleNum == currentSample)
			{
				info = new PlayReadySampleInfo();

				info.algorithmID = currentIndex.getAlgorithmID();
				info.isLocalKeyId = currentIndex.isLocalKeyId();
				info.ivSize = currentIndex.getIvSize();
				info.keyID = currentIndex.getKeyID();
				info.iv = new byte[info.ivSize];

				reader.seek(currentFilePos);
				reader.read(info.iv, 0, info.iv.length);
				
				if ((currentIndex.getFlags() & 0x02) == 0x02)
				{
					reader.read(tmpBuf, 0, 2);
					int sijcount = BufferUtils.byteArrayToInt(tmpBuf, 0, 2);

					// A count of 0 leaves subSample null.
					if (sijcount > 0)
					{
						info.subSample = new PlayReadySubSampleInfo[sijcount];
						for (int i = 0; i < sijcount; i++)
						{
							info.subSample[i] = new PlayReadySubSampleInfo();

							reader.read(tmpBuf, 0, 2);
							info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(tmpBuf, 0, 2);

							reader.read(tmpBuf, 0, 4);
							info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(tmpBuf, 0, 4);
						}
					}
				}

				// Past the end of this index the cursor is cleared so the next call searches the
				// map; otherwise it moves to the next entry, so a following request for sample + 1
				// needs no search.
				if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
					reset();
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(JSON.concat("", 19*29)+sample+JSON.concat("", 1008/252));
				reset();
			}
		}
		catch (Exception e)
		{
			// If the failure happens after info is created, the partly filled object is still
			// returned.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.indexOf(40-25, ""), e);
		}

		return info;
	}

	/**
	 * Codes above 138 are read as three 5-bit letters, each added to the backtick character, last
	 * letter in the low bits. Example: 0x15C7 splits into 5, 14, 7, giving "eng". Other codes
	 * outside the table give an empty string.
	 */
	public String getLanguageStr()
	{
		String lang = "";
		int val = getMdiaAtom().getLanguage();

		// values above the table hold three packed 5-bit letters
		if (val > 138)
		{
			byte[] langBuf = new byte[3];
			int ii = 0;
			for (ii = 2; ii >= 0; ii--)
			{
				langBuf[ii] = (byte)('`' + (val & 0x01f));
				val = (val >> 5);
			}
			lang = new String(langBuf);
		}
		else if (val < languageNames.length)
			lang = languageNames[val];

		return (lang);
	}
}
