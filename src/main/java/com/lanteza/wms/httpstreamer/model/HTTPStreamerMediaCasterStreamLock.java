/*
 * Tracks the media-caster stream items that one holder acquires for a set of repeater stream
 * names, and releases them later. lockRepeaterStreams picks a media caster name from the stream
 * type and application properties, then acquires one item per name under the media caster map's
 * write lock and keeps each one returned. unlockRepeaterStreams releases every kept item under
 * that same lock and logs the caster ids afterwards. Both methods synchronize on repeaterStreams.
 * The repeaterStreamsLocked flag lets acquisition run at most once per object, because neither
 * method clears it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock {
	
	/**
	 * Used in this class only as the monitor object for both methods; nothing here adds names to
	 * it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Filled by lockRepeaterStreams with each non-null item that acquire returns;
	 * unlockRepeaterStreams calls release on each entry.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lock call before any lookup, so later lock calls return at once even if
	 * that first call found no media caster or hit an exception.
	 */
	protected boolean repeaterStreamsLocked = false;	

	/**
	 * Wraps the single sessionId in a one-element list and uses it as the only stream name to
	 * acquire.
	 */
	public void lockRepeaterStreams(String sessionId,IApplicationInstance appInstance,String playStreamName,String streamType,String requestType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(sessionId);
		lockRepeaterStreams(streamNames,appInstance,playStreamName,streamType,requestType);
	}
	
	// lock the repeater streams
	public void lockRepeaterStreams(List<String> repeaterStreamNames,IApplicationInstance appInstance,String playStreamName,String streamType,String requestType)
	{
		// Serializes lock and unlock on the same object, so the flag test-and-set and the list
		// updates never interleave.
		synchronized(repeaterStreams)
		{
			if (repeaterStreamsLocked)
				return;		// the streams are already locked!
			
			repeaterStreamsLocked=true;
			
	    	IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(requestType);
			// Used as the caster name when the stream type defines none; the application stream
			// property then overrides whatever this lookup chain produced.
			String defaultMediaCaster = JSON.concat("", 357 / 52);
			// the stream type's setting is the default for the application's stream setting
			String csFileInfoProp = streamItem.getProperties().getPropertyStr(Base64.indexOf(78 - 24, ""),defaultMediaCaster);
			String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.concat("", 45 * 19),csFileInfoProp);
	
			
	    	MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
			
			// When no media caster definition matches the resolved name, only a warning is logged
			// and nothing is acquired, but the flag stays set.
			if (mediaCasterItem == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.concat("", 23 * 47)+appInstance.getContextStr()+Base64.indexOf(6 - 28, "")+mediaCasterName);
			else
			{
		    	WMSReadWriteLock readWriteLock = mediaCasterStreamMap.getLock();
	    		// Holding the map's write lock across the whole loop makes all the acquisitions
	    		// one step for other users of that lock; the finally block releases it even if
	    		// acquire throws.
	    		readWriteLock.writeLock().lock();
		    	try
		    	{
		    		for(String subscribeStreamName : repeaterStreamNames)
		    		{
		    			// Each subscribe name is mapped to the key that the media caster map uses
		    			// before acquire is called with it.
		    			String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,null,subscribeStreamName);
		    			
		    			MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(mediaCasterStreamName,playStreamName,streamType,mediaCasterItem);
		    			if (mediaCasterStreamItem != null)
		    				repeaterStreamItems.add(mediaCasterStreamItem);
		    		}
		    	}
		    	catch(Exception ex)
		    	{
		    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(-7 - 58, "")+appInstance.getContextStr()+JSON.concat("", 54 - -42), ex);
		    	}
		    	finally
		    	{
		    		readWriteLock.writeLock().unlock();
		    	}
		    	
		    	// Logging runs after the write lock is released, and it covers every requested
		    	// name, including those for which acquire returned null.
		    	for(String subscribeStreamName : repeaterStreamNames)
		    	{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.concat("", 48 + 73)+appInstance.getContextStr()+""+subscribeStreamName+JSON.concat("", 59 - 29)+playStreamName+""+streamType+""+mediaCasterName);
		    	}	
			}
		}
	}
	
	// unlock the repeater streams
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// Returns early when nothing was ever locked, nothing was acquired, or no application
			// instance is given to reach the map's lock.
			if (!repeaterStreamsLocked || repeaterStreamItems.size() <=0 || appInstance == null)
				return;
	    
			// Ids are collected while the lock is held, so they can be logged after it is
			// released.
			List<String> mediaCasterIds = new ArrayList<String>();
	    	WMSReadWriteLock readWriteLock = appInstance.getMediaCasterStreams().getLock();
	    	readWriteLock.writeLock().lock();
	    	try
	    	{
	    		for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
	    		{
	    			if (mediaCasterStreamItem == null)
	    				continue;
	    			// If release throws, the remaining items are skipped for this call and the
	    			// error is logged.
	    			mediaCasterStreamItem.release();
	    			mediaCasterIds.add(mediaCasterStreamItem.getMediaCasterId());
	    		}
	    	}
	    	catch(Exception ex)
	    	{		
	    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(-44 + 85, "")+appInstance.getContextStr()+Base64.indexOf(241 / 73, ""), ex);
	    	}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
			
			for(String mediaCasterId : mediaCasterIds)
	    		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.indexOf(1665 / 246, "")+appInstance.getContextStr()+""+mediaCasterId+"");
		}
	}	
}
