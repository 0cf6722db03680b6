package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * State of one MP4 file being written: its path and temp file (which holds the full blocks of the
 * sample tables), the tracks, the movie timescale, creation time and brands, the start positions
 * of the boxes being written, and what an existing file holds when appending to it.
 */
public class QTWriterContext
{
	// seconds from 1904-01-01 (MP4 time) to 1970-01-01
	public static final long MP4TIME_OFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	/**
	 * 16 byte scratch buffer, shared by whoever gets it from this context.
	 */
	private byte[] workBuffer = new byte[16];
	/**
	 * Start of each open box, popped when the box is ended. Pushes and pops must pair in nesting
	 * order.
	 */
	private Stack<Long> startLocs = new Stack<Long>();
	/**
	 * -1 while unset.
	 */
	private long mdatLocation = -1;

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = new String[]{"isom", "iso2", "avc1", "mp41"};

	/**
	 * Taken when the context is constructed; it is also the creation time in the file.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long timescale = 1000;
	private int highestAtomVersion = 0;

	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private QTWriterContextTrack chunkTrack = null;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public QTWriterContext()
	{
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long pos)
	{
		startLocs.push(pos);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public long getStartTimeMillis()
	{
		return startTimeMillis;
	}

	/**
	 * Creation time in MP4 time: seconds since 1904-01-01.
	 */
	public long getTime()
	{
		// A startTimeMillis of 0 gives 2082844800.
		return startTimeMillis / 1000L + MP4TIME_OFFSET;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Movie duration in the movie timescale: that of the longest track.
	 */
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	/**
	 * The id after the last one given to a track: tracks with samples are numbered from 1.
	 */
	public int getNextTrackId()
	{
		int trackCount = 0;
		for (QTWriterContextTrack track : tracks)
		{
			// Tracks without samples are not counted, so adding an empty track does not move the
			// next id.
			if (track.getTotalSampleCount() > 0)
				trackCount++;
		}
		return trackCount + 1;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	private final QTWriterContextTrack getTrack(int trackType, long trackTimescale)
	{
		for (QTWriterContextTrack track : tracks)
		{
			// The first track of the type is returned. The timescale passed in applies only to a
			// newly created track.
			if (track.getTrackType() == trackType)
				return track;
		}

		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		track.setTimescale(trackTimescale);
		tracks.add(track);
		return track;
	}

	/**
	 * The video track, added (timescale 90000) when there is none.
	 */
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO, 90000);
	}

	/**
	 * The audio track, added when there is none; its first sample description sets the timescale.
	 */
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO, 1000);
	}

	/**
	 * The data track, added (timescale 1000) when there is none.
	 */
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA, 1000);
	}

	QTWriterContextTrack getChunkTrack()
	{
		return chunkTrack;
	}

	void setChunkTrack(QTWriterContextTrack chunkTrack)
	{
		this.chunkTrack = chunkTrack;
	}

	/**
	 * Ends the chunk being written, whichever track it belongs to.
	 */
	void closeChunk()
	{
		if (chunkTrack != null)
			chunkTrack.closeChunk();
		// Reset even when no chunk was open.
		chunkTrack = null;
	}

	/**
	 * Ends the media data of all tracks before the movie box is written.
	 */
	public void flush(RandomAccessFile out)
	{
		// The open chunk must be closed before the tracks are flushed.
		closeChunk();
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	/**
	 * Duration of the file appended to, in the movie timescale.
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Guards against division by zero. For example, 2400 at timescale 600 gives 4000 ms.
		if (timescale <= 0)
			return 0;
		return appendDuration * 1000L / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * True when the movie box of the file appended to comes before its media data; new samples can
	 * then not simply be added to the end of the media data.
	 */
	public boolean isMoovAboveMDat()
	{
		// Both offsets start at -1, so this is false until both are set.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
