package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written. addPacket writes each sample to the media data and
 * builds the sample tables: sizes (stsz), durations (stts, from the difference of consecutive
 * timecodes), composition offsets (ctts), key frames (stss), chunks (stco, stsc). Consecutive
 * samples of the track form one chunk until another track writes in between or the sample
 * description changes. When appending to an existing file the loaded tables come first and the new
 * samples and chunks are numbered after them.
 *
 * Track types: 0 video, 1 audio, 2 data. Sample types: 0 H.264, 1 AAC, 2 MP3, 3 and 4 data,
 * 5 Speex, 6 H.265.
 */
public class QTWriterContextTrack
{
	/**
	 * Track type codes. writeTracks writes the tracks in this order (0, 1, then 2), and an unknown
	 * type is never written.
	 */
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * This is a 1-based index into codecConfigs, so the first description is 1. It is stamped on
	 * each chunk when the chunk opens.
	 */
	private int currentSampleDescription = 1;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	// durations of the samples written, in the track timescale
	private long duration = 0;
	/**
	 * -1 means no sample has been written yet. The first sample adds no duration, because a
	 * sample's duration is only known once the next one arrives.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	/**
	 * -1 means no end time was set, so flush repeats lastDuration for the last sample.
	 */
	private long lastSTTSAdded = -1;
	private boolean flushed = false;

	// the open chunk
	private boolean chunkOpen = false;
	private long chunkEndPos = -1;
	private int chunkSamples = 0;
	private int chunkSampleDescription = 0;
	private long chunkCount = 0;
	/**
	 * Both values start at -1, so the first closed chunk always adds a sample to chunk row.
	 */
	private long lastSTSCSamples = -1;
	private int lastSTSCSampleDescription = -1;

	// what an existing file holds when appending
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;

		stts = new QTWriterContextTrackSTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
		ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// For example, at a 90000 timescale, 40 ms gives 40 * 90000 / 1000 = 3600. The
		// multiplication comes before the division, so fractions are truncated only once.
		return millis * timescale / 1000L;
	}

	/**
	 * The width loaded from an existing file, else that of the latest video sample description.
	 */
	public int getWidth()
	{
		if (width > 0)
			return width;
		QTWriterTrackCodecConfigVideo video = getVideoCodecConfig();
		return video == null ? 0 : video.getVideoWidth();
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		if (height > 0)
			return height;
		QTWriterTrackCodecConfigVideo video = getVideoCodecConfig();
		return video == null ? 0 : video.getVideoHeight();
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	private final QTWriterTrackCodecConfigVideo getVideoCodecConfig()
	{
		// The search runs from the end, so the most recently added video description wins.
		for (int i = codecConfigs.size() - 1; i >= 0; i--)
		{
			if (codecConfigs.get(i) instanceof QTWriterTrackCodecConfigVideo)
				return (QTWriterTrackCodecConfigVideo)codecConfigs.get(i);
		}
		return null;
	}

	/**
	 * Adds a sample description. One from the stream (isNew) becomes the description of the
	 * following samples; an equal one already present is used instead of adding it again. Ones read
	 * from an existing file are kept in file order. The first audio description sets the track
	 * timescale to its sample rate while no sample is written.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean isNew)
	{
		if (!isNew)
		{
			codecConfigs.add(codecConfig);
			return;
		}

		// A description equal to an earlier one (by the config's own equals) reuses that index, so
		// switching back to it adds no new entry.
		int index = codecConfigs.indexOf(codecConfig);
		if (index < 0)
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size() - 1;
		}
		currentSampleDescription = index + 1;

		// The timescale may only change while no samples exist. Durations already in the sample
		// tables are in the old timescale and would no longer match.
		if (trackType == TRACKTYPE_AUDIO && getTotalSampleCount() == 0 && codecConfig instanceof QTWriterTrackCodecConfigAudio)
		{
			int sampleRate = ((QTWriterTrackCodecConfigAudio)codecConfig).getAudioSampleRate();
			if (sampleRate > 0)
				timescale = sampleRate;
		}
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] data, int offset, int length, boolean isKeyFrame, long timecode)
	{
		return addPacket(out, data, offset, length, isKeyFrame, timecode, 0);
	}

	/**
	 * Writes one sample at the current position of out (the end of the media data). timecode is
	 * its decode time and ctsOffset its composition offset, both in the track timescale.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] data, int offset, int length, boolean isKeyFrame, long timecode, long ctsOffset)
	{
		try
		{
			long filePos = out.getFilePointer();
			// A new chunk starts when none is open, another track holds the context's chunk, bytes
			// were written since this track's last sample, or the sample description changed. The
			// chunk the context holds open is closed first, so its row is recorded before this
			// chunk's offset.
			if (!chunkOpen || context.getChunkTrack() != this || filePos != chunkEndPos || chunkSampleDescription != currentSampleDescription)
			{
				context.closeChunk();
				openChunk(filePos);
			}

			out.write(data, offset, length);
			// The end position is kept so that the next sample continues this chunk only if it
			// lands right here.
			chunkEndPos = out.getFilePointer();
			chunkSamples++;

			if (lastTimecode >= 0)
				addDuration(Math.max(timecode - lastTimecode, 0));
			lastTimecode = timecode;
			flushed = false;

			stsz.addSize(length);
			ctts.addOffset(ctsOffset);
			if (isVideo() && isKeyFrame)
				stss.addSyncSample(getTotalSampleCount());

			return new MediaWriterStatus();
		}
		catch (Exception e)
		{
			return new MediaWriterStatus(e);
		}
	}

	private final void addDuration(long sampleDuration)
	{
		stts.addDuration(sampleDuration);
		duration += sampleDuration;
		lastDuration = sampleDuration;
	}

	private final void openChunk(long filePos)
	{
		stco.addOffset(filePos);
		chunkCount++;
		chunkOpen = true;
		chunkEndPos = filePos;
		chunkSamples = 0;
		chunkSampleDescription = currentSampleDescription;
		context.setChunkTrack(this);
	}

	/**
	 * Ends the open chunk: a sample to chunk row is added where samples per chunk or sample
	 * description differ from the row before.
	 */
	void closeChunk()
	{
		if (!chunkOpen)
			return;

		// Rows are run-length coded. Chunks of 5, 5 and 3 samples give two rows: (chunk 1, 5) and
		// (chunk 3, 3).
		if (chunkSamples != lastSTSCSamples || chunkSampleDescription != lastSTSCSampleDescription)
		{
			// chunkCount was already advanced when this chunk opened, so this is the chunk's
			// 1-based number after the loaded file's chunks.
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, chunkSampleDescription);
			lastSTSCSamples = chunkSamples;
			lastSTSCSampleDescription = chunkSampleDescription;
		}
		chunkOpen = false;
		// The context's chunk owner is cleared only if it is still this track, so another track's
		// open chunk is left alone.
		if (context.getChunkTrack() == this)
			context.setChunkTrack(null);
	}

	/**
	 * Ends the track: closes the open chunk and gives the last sample its duration, up to the
	 * timecode set by setLastSTTSAdded or else as long as the sample before.
	 */
	public void flush()
	{
		closeChunk();
		// The chunk is closed even when flush has already run. A second flush, or a track with no
		// new samples, adds no extra duration.
		if (flushed || stsz.getItemCount() <= 0)
			return;

		long last = lastDuration;
		// With the last sample at 9000 and an end set at 12000, the last sample lasts 3000. An end
		// before the last sample is ignored. A single sample with no end gets 0.
		if (lastSTTSAdded >= 0 && lastSTTSAdded >= lastTimecode)
			last = lastSTTSAdded - lastTimecode;
		addDuration(last);
		stts.flush();
		ctts.flush();
		flushed = true;
	}

	/**
	 * The timecode the last sample ends at (the start of what follows it).
	 */
	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		this.lastSTTSAdded = lastSTTSAdded;
	}

	/**
	 * Duration in the track timescale, the appended file's part included.
	 */
	public long getDuration()
	{
		return appendDuration + duration;
	}

	/**
	 * Duration in the given timescale (the movie's).
	 */
	public long getDuration(long toTimescale)
	{
		if (timescale <= 0)
			return 0;
		// For example, 270000 at a 90000 timescale gives 270000 * 1000 / 90000 = 3000 in a 1000
		// timescale. A timescale of zero or less returns 0 instead of dividing.
		return getDuration() * toTimescale / timescale;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + stsz.getItemCount();
	}

	/**
	 * The onTimeCoordInfo data message: a stream time in seconds and the wall clock time in
	 * milliseconds it corresponds to (the file's start time plus the stream time).
	 */
	public byte[] getOnTimeCoordInfoPacket(double streamTime)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("streamTime", new AMFDataItem(streamTime));
		// A start of 1000000 ms and a streamTime of 2.5 s give a systemTime of 1002500.
		info.put("systemTime", new AMFDataItem((double)context.getStartTimeMillis() + streamTime * 1000.0));

		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onTimeCoordInfo"));
		dataList.add(info);
		return dataList.serialize();
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
