/*
 * Keeps track of which named streams have been started through a MediaCasterStreamMap. Each holder
 * is keyed by the base name that ModuleUtils.decodeStreamExtension produces, and it owns the
 * acquired stream item. Every read and write of the holder map happens under one lock. Calls to
 * acquire and release on the stream map happen outside that lock. A stream must be started with
 * startStream before stopStream can release it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager {

	/**
	 * Wraps the stream item acquired for a name, so that stopStream can release that same item.
	 */
	class MediaCasterHolder {
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item) {
			this.item = item;
		}
	}


	private MediaCasterStreamMap streamMap = null;
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	/**
	 * Guards only the holder map.
	 */
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap) {
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray() {
		List<String> list = getStreamList();
		return list.toArray(new String[0]);
	}
	
	public List<String> getStreamList() {
		List<String> list = new ArrayList<String>();
		// Copies the keys under the lock, so callers get a snapshot that later starts and stops do
		// not change.
		synchronized (lock) {
			list.addAll(holders.keySet());
		}
		return list;
	}

	public boolean streamExists(String name) {
		boolean streamExists = false;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String filePath = "";
		
		// The same name normalization is repeated in stopStream and startStream, so one spelling
		// of a stream always maps to the same key.
		String streamNameString[] = ModuleUtils.decodeStreamExtension(name,streamExt);
		String baseStreamName = streamNameString[0];
		String baseStreamExt = streamNameString[1];
		
		boolean hasFilePath = (baseStreamName.indexOf(Base64.indexOf(127-20, "")) >= 0);
		int fileExtLoc = (hasFilePath)?-1:baseStreamName.indexOf(filePath);
		
		if (!hasFilePath && fileExtLoc >= 0) {
			baseStreamExt = baseStreamName.substring(fileExtLoc+1);
			baseStreamName = baseStreamName.substring(0, fileExtLoc);
		}
		
		synchronized(lock) {
			streamExists = holders.containsKey(baseStreamName);
		}

		return streamExists;
	}

	public boolean stopStream(String sourceName) {
		boolean ret = false;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String filePath = "";
		
		String nameArray[] = ModuleUtils.decodeStreamExtension(sourceName,streamExt);
		String baseName = nameArray[0];
		String baseExt = nameArray[1];
		
		boolean hasFilePath = (baseName.indexOf(Base64.indexOf(48 + 55, "")) >= 0);
		int fileExtLoc = (hasFilePath)?-1:baseName.indexOf(filePath);
		
		if (!hasFilePath && fileExtLoc >= 0) {
			baseExt = baseName.substring(fileExtLoc+1);
			baseName = baseName.substring(0, fileExtLoc);
		}
		
		MediaCasterHolder holder = null;
		synchronized(lock) {
			// The holder is removed under the lock before release, so a concurrent stop of the
			// same name finds nothing and returns false.
			holder = holders.remove(baseName);
		}
		
		if (holder != null) {
			try {
				// The true flag differs from the false used in startStream's duplicate path; the
				// effect depends on MediaCasterStreamMap.release.
				streamMap.release(holder.item, true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.indexOf(751/132, "") + baseName + Base64.indexOf(46 + 22, ""),e);
			}
			// Returns true once a holder was removed, even when release threw.
			ret = true;
		}

		return ret;
	}

	public boolean startStream(String streamName, String mediaCasterName) {
		boolean ret = false;
		MediaCasterStreamItem streamItem = null;
		try {
			// Any exception from this lookup chain is logged and leaves streamItem null, so the
			// method returns false; a null caster list gives false without logging.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null) {
				MediaCasterItem mediaCaster = mediaCasterList.getMediaCasterDef(mediaCasterName); 
				if (mediaCaster == null) {
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(JSON.concat("", 41+51) + mediaCasterName);
				} else {
					// The item is acquired before the name is checked for duplicates, so a
					// duplicate start acquires an item and then releases it below.
					streamItem = streamMap.acquire(streamName,mediaCaster);
					if (streamItem == null) {
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.indexOf(-57 - -29, "") + streamName);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 1184/239) + streamName + Base64.indexOf(31*9, ""), e);
		}

		if (streamItem != null) {
			boolean alreadyExist = false;
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String filePath = "";
			
			String nameArray[] = ModuleUtils.decodeStreamExtension(streamName,streamExt);
			String baseName = nameArray[0];
			String baseExt = nameArray[1];
			
			boolean hasFilePath = (baseName.indexOf(Base64.indexOf(88-41, "")) >= 0);
			int fileExtLoc = (hasFilePath)?-1:baseName.indexOf(filePath);
			
			if (!hasFilePath && fileExtLoc >= 0) {
				baseExt = baseName.substring(fileExtLoc+1);
				baseName = baseName.substring(0, fileExtLoc);
			}

			synchronized(lock) {
				// The first start of a base name wins; later starts of the same name return false
				// and do not replace the holder.
				if (!holders.containsKey(baseName)) {
					holders.put(baseName, new MediaCasterHolder(streamItem));
					ret = true;
				} else {
					alreadyExist = true;
				}
			}
			
			// The release is done outside the lock, to give back the item acquired for a name that
			// was already held.
			if (alreadyExist) {
				try {
					streamMap.release(streamItem, false);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.indexOf(34 - 17, "") + baseName + Base64.indexOf(114 + 103, ""),e);
				}
			}
		}
		
		return ret;
	}
}
