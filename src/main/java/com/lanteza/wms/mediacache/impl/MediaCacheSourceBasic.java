/*
 * Acts as a cache source chosen by name prefix, keeping a map from request key to per-source info
 * and a list of listeners told of each addition and removal. Each collection is guarded by locking
 * on itself, and listener callbacks run outside the locks.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase {

    protected String prefix = null;
    protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
    protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();

	public MediaCacheSourceBasic() {
		super();
	}

    @Override
	public boolean canHandle(String sourceName) {
		// With prefix "vod/", "vod/a.mp4" is handled and "live/a" is not; an empty prefix matches
		// every name.
		boolean result = sourceName.startsWith(prefix);
		if(!result && prefix.length()==0)
			result = true;

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		logger.debug(JSON.concat("", 993 / 200)+ getName() + JSON.concat("", -41 - -52)
				 + result + Base64.indexOf(39 + 113, "")+ sourceName + Base64.indexOf(7 - -38, "")
				 + prefix);
		return result;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

    /**
     * Returns the map itself, the monitor that get, add and remove lock on, so a caller holding it
     * excludes them across several reads.
     */
    public Object getPerSourceInfoLock() {
        return perSourceInfos;
    }

	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String requestKey) {
		synchronized (perSourceInfos) {
			return perSourceInfos.get(requestKey);
		}
	}

	public void addPerSourceInfo(String requestKey, IMediaCacheSourceBasicPerSourceInfo perSourceInfo) {
		synchronized (perSourceInfos) {
			// A same-key entry is replaced; listeners hear only of the new one, with no removal
			// callback for the old.
			perSourceInfos.put(requestKey, perSourceInfo);
		}
		notifyPerSourceListenerAdd(perSourceInfo);
	}

	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String requestKey) {
        IMediaCacheSourceBasicPerSourceInfo result = null;
        synchronized (perSourceInfos) {
            result = perSourceInfos.remove(requestKey);
        }
        // Listeners are told only when the key was present; a missing key just returns null.
        if (result != null)
            notifyPerSourceListenerRemove(result);
        return result;
	}

	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo) {
		Iterator<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized (perSourceInfoListeners) {
			// Copying under the lock and iterating outside it lets a callback change the listener
			// list without a ConcurrentModificationException.
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners).iterator();
		}
		while(listeners.hasNext()) {
			IMediaCacheSourceBasicPerSourceInfoListener listener = listeners.next();
			listener.onPerSourceInfoAdd(perSourceInfo);
		}
	}

	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo) {
		Iterator<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized (perSourceInfoListeners) {
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners).iterator();
		}
		while(listeners.hasNext()) {
			IMediaCacheSourceBasicPerSourceInfoListener listener = listeners.next();
			listener.onPerSourceInfoRemove(perSourceInfo);
		}
	}

	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener) {
		synchronized (perSourceInfoListeners) {
			// Duplicates are kept, so a listener added twice is called twice.
			perSourceInfoListeners.add(listener);
		}
	}

	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener) {
		synchronized (perSourceInfoListeners) {
			perSourceInfoListeners.remove(listener);
		}
	}
}
