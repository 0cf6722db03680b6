package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * <p>Stream manager for live DVR streams. When storage is configured, previously recorded
 * content is loaded on initialization and a recordable stream store is used; otherwise a
 * repeater stream store is used.</p>
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, streamType, appInstance, item);
		if (hasStorage)
			loadRecordings();
	}

	/**
	 * Initiate the loading of previously recorded streams into memory
	 * for a recordable stream. This method checks for previously recorded
	 * content from the IDvrRecordingsLoader implementation, dynamically loading
	 * and preparing the matching streams for playback.
	 *
	 * Override this method if you need to implement custom loading behavior.
	 */
	public void loadRecordings()
	{
		if (hasStorage == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(1159 / 170, ""),
					JSON.concat("", 31 * 31), getContextStr()));
			return;
		}
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this,
				dvrRecordingsLoaderClass);
		if(recordingsLoader != null)
			recordingsLoader.loadArchivedRecordings();
	}

	/**
	 * Factory method that returns an IDvrStreamStore implementation for
	 * streamName.  The default implementation only uses the presence of registered storage drivers to determine
	 * whether the stream is recordable. Override this method to provide an alternate IDvrStreamStore implementation
	 * or instantiation logic.
	 *
	 * @param streamName
	 * @return IDvrStreamStore
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (hasStorage)
		{
			DvrRecordableStreamStore streamStore = new DvrRecordableStreamStore(this, streamName);
			return streamStore;
		}
		else
		{
			IDvrStreamStore streamStore = new DvrRepeaterStreamStore(this, streamName);
			return streamStore;
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(5 - -19, ""),
				JSON.concat("", 31 - -60), super.streamName, super.streamingStore,
				super.recordingStore, super.hasStorage, isRepeater, super.isRecorder, super.streams, super.nextVersion);
	}

}
