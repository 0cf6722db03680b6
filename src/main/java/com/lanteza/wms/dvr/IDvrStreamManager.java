/*
 * Extends the live stream packetizer with DVR recording and repeating. The manager holds stream
 * stores looked up by stream name, one set as the recording store and one as the default streaming
 * store. Chunks cut from the live stream come in through storeChunks and storeOnMetadata. Purges
 * come in through purgeManifestEntries, which DvrPurgeControllerBase calls with a store's stream
 * name so that repeater edges purge the same entries. Listeners added here are told of store life
 * cycle and recording changes through the notify methods, and the repeater methods hand out
 * repeater items, initial manifests and window attributes per stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Live stream packetizer that records a stream into DVR stream stores (one per stream version)
 * and serves them to players and repeater edges.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	// packetizer members the DVR code calls through this type
	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public IMediaStream getAndSetStartStream(IMediaStream stream);

	public void touch(long timestampMS);

	public boolean isActive();

	public boolean isRepeaterEdge();

	public boolean isPacketizeAudio();

	public void setPacketizeAudio(boolean enable);

	public boolean isPacketizeVideo();

	public void setPacketizeVideo(boolean enable);

	public boolean isPacketizeData();

	public void setPacketizeData(boolean enable);

	public IApplicationInstance getApplicationInstance();

	public String getContextStr();

	// stream stores
	public String getStreamBaseName();

	public String getPacketizerName();

	/**
	 * DvrConverterReader passes a full versioned store name here, after loadRecordings, and treats
	 * a null result as a store that could not be loaded.
	 */
	public IDvrStreamStore getStreamStore(String streamName);

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public int getMinimumAvailableChunks();

	/**
	 * The recording store and the default streaming store are set through separate calls, so the
	 * store being recorded is not tied to the one served by default.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStore);

	public IDvrStreamStore getRecordingStreamStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void removeStreamStore(String streamName);

	/**
	 * Loads one archived store by stream name from a manifest holder; deleteArchivedStore below
	 * removes one by name.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestInfo);

	public void deleteArchivedStore(String streamName);

	// settings
	public int getDvrStorageWindowSeconds();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	public String getArchiveStrategy();

	public String getEncryptionRepeaterSharedSecret();

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler);

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler);

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler();

	// recording
	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	/**
	 * Takes the video, audio and data holders in that order, each with its own duration, so one
	 * call can store a chunk for every channel. It returns a DvrChunkStorageInfo describing the
	 * result.
	 */
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);

	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet);

	/**
	 * Unlike the store's addManifestEntries, this form is addressed by stream name and also takes
	 * a server key string.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries, String serverKey);

	/**
	 * DvrPurgeControllerBase calls this instead of the store's own purgeEntries whenever the store
	 * has a manager. It passes the store's stream name and the range group from
	 * IDvrManifest.getEntriesToPurge. If this throws, the controller logs the exception and still
	 * records the purge time.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entries);

	public void stateChange(String streamName, DvrStreamStoreState state);

	// listeners and notifications
	public void addDvrStoreListener(IDvrStoreListener listener);

	public void removeDvrStoreListener(IDvrStoreListener listener);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void removeDvrRecordingListener(IDvrRecordingListener listener);

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore);

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore);

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore);

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean shouldDeleteImmediately);

	/**
	 * Takes the old DVR time and the old packet time, while IDvrRecordingListener.timeReset
	 * receives an old and a new time.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long oldDvrTime, long oldPacketTime, TimeMapRecord timeMapRecord);

	// repeater
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);

	/**
	 * The sequence argument selects which repeater items are collected into the given list;
	 * getInitialRepeaterItems above fills a list without one.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long sequence);

	public void addRepeaterHeartBeatItem();

	/**
	 * initialManifest, initialManifestEnd and initialAttributes each address a store by stream
	 * name; initialAttributes carries the DVR window in seconds.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest);

	public void initialManifestEnd(String streamName);

	public void initialAttributes(String streamName, int windowSeconds);
}
