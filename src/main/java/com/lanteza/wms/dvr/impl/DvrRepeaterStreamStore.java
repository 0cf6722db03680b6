package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String contextStr)
	{
		super(dvrStreamManager, contextStr);
		
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive=false;
		isRecordingPaused = false;
	}
	
	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
		//do nothing
	}
	
	/**
	 * Initialize the purge controller
	 */
	protected void initPurgeController()
	{
		//do nothing
	}
	
	/**
	 * Load a chunk from storage; a repeater store has none
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		return null;
	}
	

	/**
	 * Create a manifest
	 */
	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	/**
	 * Remove artifacts
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry>delist)
	{
		//do nothing
	}
	
	/**
	 * Mark the stream as either a live stream or a VOD stream
	 * @param isLive true indicates that the stream is live and false indicates a VOD stream.
	 */
	public void setIsLive(boolean isLive)
	{
		this.isLive=isLive;
	}

	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(192/35,""),JSON.concat("",104-26),getContextStr()));
		return false;
	}
	
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(790/183,""),Base64.indexOf(-23-(-57),""),getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(444/102,""),Base64.indexOf(-37-(-53),""),getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(44-(-55),""),JSON.concat("",-46-55),getContextStr()));
		return false;
	}
}
