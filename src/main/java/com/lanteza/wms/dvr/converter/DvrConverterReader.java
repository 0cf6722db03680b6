/*
 * Selects and reads the chunks of one archived DVR store for a conversion. init checks that the
 * store is among the archived recordings and loads it through a new DvrConverterManager. It then
 * takes the time range from the converter control and keeps the indexes of the recorded entries
 * that overlap that UTC range. getData walks those indexes in order, and each call returns a
 * DvrConverterData with the audio, video and data packets of one index. setConverterControl has to
 * come before init for the range to apply, and any init failure sets the ERROR state, which makes
 * hasNext false.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.converter.utils.DvrConverterRecordingsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a stored DVR stream chunk by chunk for a conversion. The chunks read are those of the video
 * channel (audio channel for audio only stores) whose UTC time range overlaps the start and end time
 * of the converter control (-1: open).
 */
public class DvrConverterReader extends DvrConverterLogger
{
	/**
	 * UNINITIALIZED until init runs, READY after a successful init and ERROR after any failed init
	 * step; getData never changes it.
	 */
	public enum DVRREADER_STATE
	{
		UNINITIALIZED,
		READY,
		ERROR
	}

	/**
	 * readChannel sets MISSING_CHUNKS without leaving READY, so a reader that is still producing
	 * data can carry this code; init resets it to NONE.
	 */
	public enum DVRREADER_ERROR_CODE
	{
		NONE,
		MISSING_STORE,
		NO_DATA,
		MISSING_CHUNKS
	}

	private IApplicationInstance appInstance = null;
	private String storeName = null;
	private DvrConverterControlBase converterControl = null;

	private DvrConverterManager streamManager = null;
	private IDvrStreamStore store = null;

	/**
	 * Indexes chosen by init, in manifest order. currentChunkIdx is the position in this list of
	 * the next index to read, not a chunk index itself.
	 */
	private List<Integer> chunkIndexes = new ArrayList<Integer>();
	private int currentChunkIdx = 0;

	/**
	 * UTC bounds of the selection, filled by setTimeRange; a negative value leaves that side open.
	 */
	private long startTime = -1;
	private long endTime = -1;

	private DVRREADER_STATE state = DVRREADER_STATE.UNINITIALIZED;
	private DVRREADER_ERROR_CODE errorCode = DVRREADER_ERROR_CODE.NONE;
	/**
	 * Messages build up across getData calls and are cleared only by init; getErrorStrings returns
	 * this same list.
	 */
	private List<String> errorStrings = new ArrayList<String>();

	public DvrConverterReader(IApplicationInstance appInstance, String storeName)
	{
		this.appInstance = appInstance;
		this.storeName = storeName;
	}

	public void setConverterControl(DvrConverterControlBase converterControl)
	{
		this.converterControl = converterControl;
	}

	/**
	 * Load the store and select its chunks.
	 * 
	 * @return true if there is something to read
	 */
	public boolean init()
	{
		// Resets everything init fills so that init can run again. state is not reset here, but
		// every path below ends in READY or ERROR.
		errorStrings.clear();
		chunkIndexes.clear();
		currentChunkIdx = 0;
		errorCode = DVRREADER_ERROR_CODE.NONE;

		if (appInstance == null || storeName == null)
			return fail(DVRREADER_ERROR_CODE.MISSING_STORE, "no application instance or store name");

		DvrConverterRecordingsLoader recordingsLoader = new DvrConverterRecordingsLoader();
		recordingsLoader.init(appInstance);
		// The store name has to be a key of the archived recordings map before any loading is
		// tried.
		if (!recordingsLoader.findArchivedRecordings("").containsKey(storeName))
			return fail(DVRREADER_ERROR_CODE.MISSING_STORE, "store not found: " + storeName);

		// A new manager is built for each init, on the base name parsed from the versioned store
		// name. loadRecordings runs before getStreamStore so that the lookup sees the loaded
		// stores.
		streamManager = new DvrConverterManager();
		streamManager.init(DvrStreamManagerUtils.parseVersionedStreamForBase(storeName), null, appInstance, null);
		streamManager.loadRecordings();
		store = streamManager.getStreamStore(storeName);
		if (store == null || store.getManifest() == null)
			return fail(DVRREADER_ERROR_CODE.MISSING_STORE, "store could not be loaded: " + storeName);

		// The range has to be set before the loop below filters entries by it.
		setTimeRange();

		IDvrManifest manifest = store.getManifest();
		// Selection follows the video channel when the store has video, so each kept index has a
		// video entry; audio-only stores use the audio channel.
		int channelType = store.hasVideo() ? 9 : 8;
		for (DvrManifestEntry entry : manifest.getRecordedEntries(channelType))
		{
			long entryStart = entry.getUtcStartTime();
			long entryEnd = entryStart + entry.getDuration();
			// Overlap test on half-open intervals. Example: with start 1000 and end 5000, an entry
			// from 4000 lasting 2000 (ending at 6000) is kept, while an entry starting at 5000 and
			// one covering 0 to 1000 are both skipped.
			if (startTime >= 0 && entryEnd <= startTime)
				continue;
			if (endTime >= 0 && entryStart >= endTime)
				continue;
			chunkIndexes.add(entry.getIndex());
		}

		// An empty selection is an error, so a READY reader always has at least one index.
		if (chunkIndexes.isEmpty())
			return fail(DVRREADER_ERROR_CODE.NO_DATA, "no chunks in the time range [" + startTime + ", " + endTime + "] of store: " + storeName);

		state = DVRREADER_STATE.READY;
		return true;
	}

	/**
	 * A positive duration fills in only a single missing side. Start 10000, end -1 and duration
	 * 3000 give end 13000; start -1, end 10000 and duration 3000 give start 7000. With both sides
	 * set, the duration is ignored. A derived start below 0 leaves the start open, because the
	 * filter only applies a start of 0 or more.
	 */
	private final void setTimeRange()
	{
		startTime = -1;
		endTime = -1;
		long duration = -1;
		if (converterControl != null)
		{
			startTime = converterControl.getStartTime();
			endTime = converterControl.getEndTime();
			duration = converterControl.getDuration();
		}

		if (duration > 0)
		{
			if (startTime >= 0 && endTime < 0)
				endTime = startTime + duration;
			else if (startTime < 0 && endTime >= 0)
				startTime = endTime - duration;
		}
	}

	/**
	 * Shared failure exit of init. It records the code and message, moves to ERROR so hasNext
	 * turns false, logs the message and returns false for init to return directly.
	 */
	private final boolean fail(DVRREADER_ERROR_CODE code, String message)
	{
		errorCode = code;
		errorStrings.add(message);
		state = DVRREADER_STATE.ERROR;
		logError(": " + message);
		return false;
	}

	public boolean hasNext()
	{
		return state == DVRREADER_STATE.READY && currentChunkIdx < chunkIndexes.size();
	}

	/**
	 * Read the packets of the next chunk index. A chunk that cannot be read is left out and reported
	 * with the MISSING_CHUNKS error code; the reader stays ready.
	 */
	public DvrConverterData getData()
	{
		if (!hasNext())
			return null;

		int chunkIndex = chunkIndexes.get(currentChunkIdx);
		// The position advances before reading, so an index whose chunks fail to read is not tried
		// again on the next call.
		currentChunkIdx++;

		DvrConverterData data = new DvrConverterData(chunkIndex);
		// The three channels are read on their own for the same index; a channel with no entry
		// there adds nothing, so the returned data can be empty.
		readChannel(8, chunkIndex, data.audioPackets);
		readChannel(9, chunkIndex, data.videoPackets);
		readChannel(18, chunkIndex, data.dataPackets);
		return data;
	}

	private final void readChannel(int type, int chunkIndex, List<AMFPacket> packets)
	{
		IDvrManifest manifest = store.getManifest();
		// A channel without an entry at this index is not reported. Only an entry whose chunk
		// cannot be fetched counts as missing.
		if (manifest.getRecordedEntryByIndex(type, chunkIndex) == null)
			return;

		DvrChunk chunk = store.getDvrChunkByIndex(type, chunkIndex);
		if (chunk == null || chunk.getBytes() == null)
		{
			errorCode = DVRREADER_ERROR_CODE.MISSING_CHUNKS;
			errorStrings.add("missing chunk: type:" + type + " index:" + chunkIndex);
			return;
		}

		// Type 18 chunks go through the data parser and types 8 and 9 through the AV parser. A
		// null parse result adds nothing and is not reported.
		List<AMFPacket> chunkPackets = (type == 18) ? DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(chunk, 0) : DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 0);
		if (chunkPackets != null)
			packets.addAll(chunkPackets);
	}

	public String getStoreName()
	{
		return storeName;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public String getStoreInfo()
	{
		return "store:" + storeName + " chunks:" + chunkIndexes.size() + " start:" + startTime + " end:" + endTime + " state:" + state;
	}

	public int getChunkCount()
	{
		return chunkIndexes.size();
	}

	/**
	 * Number of indexes getData has already consumed, from 0 up to getChunkCount, which makes it
	 * usable as a progress count.
	 */
	public int getCurrentChunkIdx()
	{
		return currentChunkIdx;
	}

	public DVRREADER_STATE getState()
	{
		return state;
	}

	public DVRREADER_ERROR_CODE getErrorCode()
	{
		return errorCode;
	}

	public List<String> getErrorStrings()
	{
		return errorStrings;
	}
}
