/*
 * One DVR stream held as a manifest plus chunk storage, with recording and playback flags.
 * Recording moves through start, pause, resume and stop, and chunks and onMetadata packets are
 * stored through storeChunks and storeOnMetadata. Reads go by channel type and either DVR time or
 * chunk index. The store hands out its time mapper, purge controller, chunker, file system and
 * owning manager, which the DVR classes use to work on it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One recorded (or repeated) DVR stream: its manifest, its chunk storage and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public void reset();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder);

	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet);

	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);

	public DvrChunk getDvrChunkNearTime(int type, long startDvrTime, long acceptableDeltaMS);

	/**
	 * DvrConverterReader calls this only after the manifest has an entry for that type and index,
	 * and it counts a null chunk or a chunk with null bytes as missing.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int indexKey);

	public DvrManifestEntry getRecordedEntryByIndex(int channelType, int indexKey);

	public DvrManifestEntry getRecordedEntryByTime(int channelType, long dvrTime);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelType, long dvrTime, int limit);

	public long getClosestStartTime(int type, long dvrTime);

	/**
	 * DvrPurgeControllerBase purges through this method only when getDvrManager returns null;
	 * otherwise it goes through the manager's purgeManifestEntries.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup range);

	public void addManifestEntries(List<DvrManifestEntry> entries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);

	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public String getStreamName();

	public String getContextStr();

	public DvrTimeMapper getTimeMapper();

	public IDvrPurgeController getPurgeController();

	/**
	 * Window in seconds. The purge controller reads it once in init and multiplies it by 1000, so
	 * a value of 0 or less turns purging off.
	 */
	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();
}
