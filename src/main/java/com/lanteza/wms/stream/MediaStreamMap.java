/*
 * Keeps one application instance's registry of media streams, keyed by a 64-bit index that packs
 * the owning client or connection id into the high 32 bits and the stream id into the low 32, plus
 * a separate map from published names to streams. Lookups take a read lock, while inserts and
 * removals take the write lock, and module hooks and IMediaStreamNotify listeners run after the
 * lock is released. It also caches live packetizers and DVR recorders per stream name, tracks
 * named stream groups whose removal can be delayed and later swept by doWatchdog, and attaches
 * license holders to streams and packetizers. Two independent locks split the state: streamLock
 * guards streams and both license maps, and streamNamesLock guards streamNames and all name-group
 * state.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap {

    /**
     * Class literal used as the logger category in getDvrRecorders; the other methods pass
     * MediaStreamMap.class directly.
     */
    private static final Class<MediaStreamMap> mediaStreamMapClass = com.lanteza.wms.stream.MediaStreamMap.class;

    /**
     * Pairs a group with the wall-clock time in milliseconds at which its removal was scheduled.
     * doWatchdog drops the group once the current time passes timestamp plus
     * nameGroupRemoveDelayTime; -1 only marks a holder that has not been filled in yet.
     */
    class NameGroupHolder {
        long timestamp = -1;
        MediaStreamMapGroup group = null;
    }

    /**
     * Matches the range of the 0xffff mask used by the clientless getNextStreamIndex(), which can
     * only yield 1 to 65535 because 0 is skipped.
     */
    public static final int MAXSTREAMINDEX = 65536;

    /**
     * Key is (ownerId << 32) + streamId, or the bare stream id when there is no owner; for
     * example, client 5 with stream 2 gives 5 * 4294967296 + 2 = 21474836482. A key can map to
     * null while getNextStreamIndex has reserved the index but no stream has been stored yet, so
     * readers of values() must skip nulls.
     */
    protected Map<Long, IMediaStream> streams = new HashMap();
    /**
     * Published name mapped to the stream that set it; this map is guarded by streamNamesLock, not
     * streamLock. An entry stays until clearStreamName is called, even after its stream leaves
     * streams.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap();
    /**
     * For each packed stream index, maps a license slot number to its holder. destroyStream
     * removes the inner map in the same write-locked step as the stream and then releases every
     * holder in it.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap();
    
    /**
     * Same layout as streamLicenses but keyed by the packetizer object; removeLiveStreamPacketizer
     * drops and releases the entry. Guarded by streamLock as well.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap();

    /**
     * Reverse index from a stream name to every group that lists it. It stays null, like
     * nameGroups, until ensureNameGroupCollections runs on the first add or remove.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for groups that arrive with a negative id; it starts at 1 and only increases, under
     * the streamNamesLock write lock.
     */
    protected long nameGroupId = 1L;
    /**
     * 0 makes scheduled group removals take effect at once. A positive value defers them by that
     * many milliseconds until doWatchdog runs. A negative value makes removeNameGroup neither
     * remove nor schedule anything.
     */
    protected int nameGroupRemoveDelayTime = 0;
    /**
     * Holds pending delayed removals keyed by group name; addNameGroup deletes the entry for its
     * group's name, which cancels a pending removal of a group with that name.
     */
    protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

    /**
     * Guards streams, streamLicenses and packetizerLicenses; the getter below lets callers hold it
     * across several calls.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Guards streamNames, nameGroups, streamNameToGroup, nameGroupDelayRemoveMap and nameGroupId.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

    protected IApplicationInstance appInstance = null;
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Counter for clientless indexes; only its low 16 bits are used, so indexes repeat once it has
     * advanced 65536 times.
     */
    protected AtomicLong nextStreamId = new AtomicLong();

    /**
     * Keyed by buildPacketizerKey(streamName, packetizerName); the map's own monitor guards it,
     * and getLiveStreamPacketizerLock hands out that same object.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
    /**
     * Turns on extra log lines in both removeDvrRecorder methods; the constructor reads it from
     * the app instance's DVR properties, with false as the default.
     */
    public boolean debugDVRShutdown = false;
    
    /**
     * With a null app instance no DVR property is read, and the create and destroy paths skip
     * module hooks and listeners.
     */
    public MediaStreamMap(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
        if(appInstance!=null)
        	debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("",406/77), debugDVRShutdown);
    }

    public WMSReadWriteLock getStreamListLock() {
        return streamLock;
    }

    public WMSReadWriteLock getStreamNameLock() {
        return streamNamesLock;
    }

    /**
     * Returns a snapshot copy of the names taken under the read lock, so later publishes do not
     * change it; the result stays null only if the copy throws.
     */
    public List<String> getPublishStreamNames() {
        List<String> result = null;

        streamNamesLock.readLock().lock();
        try {
            result = new ArrayList<String>(streamNames.keySet());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",3+36)+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return result;
    }
    
    /**
     * Copies all values under the read lock, then strips null reservation entries after the lock
     * is released.
     */
    public List<IMediaStream> getStreams() {
        List<IMediaStream> result = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try {
            result.addAll(streams.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(605/159,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }
        // Walks backwards so that removing an element does not shift the positions still to be
        // visited.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i) == null)
                result.remove(i);
        }
        return result;
    }

    public IMediaStream getStream(IClient client, int streamid) {
        return getStream(client, streamid, false);
    }
    
    /**
     * Looks up a stream by its bare id, with no owner bits. On a miss it creates a stream of the
     * given type through MediaStreamFactory and stores it under that id. The read, the create and
     * the write are separate steps, with the write done under the write lock.
     */
    public IMediaStream getStreamClientless(int streamid,String streamType) {
    	
    	IMediaStream res=null;
        streamLock.readLock().lock();
        try {
            Long streamIndex = new Long(streamid);
            res = streams.get(streamIndex);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",27*35)+e.toString());
        } finally {
        	streamLock.readLock().unlock();
        }

        // A slot reserved by getNextStreamIndex() holds null and also lands here, so the
        // reservation is filled with a real stream.
        if (res==null) {
        	res = MediaStreamFactory.createStream(streamType, this, streamid);
        	streamLock.writeLock().lock();
        	 try {
                 Long streamIndex = new Long(streamid);
                 streams.put(streamIndex, res);
             } catch (Exception e) {
            	 WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",-48-16)+e.toString());
             } finally {
            	 streamLock.writeLock().unlock();
             }
             // The module hook and the listeners run after the write lock is released, so they can
             // call back into this map without blocking on it.
             if(appInstance!=null) {
                 appInstance.getModFunctions().onStreamCreate(res);
                 notifyMediaStreamCreate(res);
             }
        }
        return res;
    }

    /**
     * Client-owned lookup keyed by (clientId << 32) + streamid; for example, client 1 with stream
     * 1 gives 4294967297. With create true a miss makes a new stream, wires it to the client and
     * caches it; with create false the client's own stream cache decides the result.
     */
    public IMediaStream getStream(IClient client, int streamid, boolean create) {

        IMediaStream res = null;

        // Without a client the key is the bare stream id, the same key getStreamClientless uses.
        long streamIndex = streamid;
        if (client != null)
            streamIndex = (((long)client.getClientId()) << 32) + (long)streamid;

        // try to find the stream
        streamLock.readLock().lock();
        try {
            Long longStreamIndex = new Long(streamIndex);
            res = streams.get(longStreamIndex);
            // On a plain lookup the entry from the client's stream cache replaces the shared-map
            // result, so only streams cached by the create path below or still in that cache are
            // returned.
            if (!create) {
                Client cclient = (Client)client;
            	Map streamCache = cclient.getStreamCache();
            	// The cache map is shared with the client, so every read and write here
            	// synchronizes on the cache object itself.
            	synchronized(streamCache) {
            		res = (IMediaStream)streamCache.get(longStreamIndex);
            	}
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(9*39,"")+e.toString());
        } finally {
        	streamLock.readLock().unlock();
        }

        if (res == null && create) {
            // The stream type starts from a built-in default and is replaced when the client
            // reports its own type.
            String streamType = JSON.concat("",11-45);
            String ctype = client.getStreamType();
            if (ctype != null)
                streamType = ctype;
            res = MediaStreamFactory.createStream(streamType, this, streamid);
            streamLock.writeLock().lock();
            try {
                Long longStreamIndex = new Long(streamIndex);
                streams.put(longStreamIndex, res);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(-20-8,"")+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }
            // The new stream inherits the client's buffer time and packetizer and transcoder
            // lists, is linked to the client in both directions, and is cached under the same
            // packed key. The cache entry lets later getStream(client, id) calls with create false
            // find it.
            if (client != null) {
                res.setBufferTime(client.getBufferTime());
                res.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
                res.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
                Client cclient = (Client)client;
                cclient.registerStream(res);
                res.setClient(client);
                
                Map streamCache = cclient.getStreamCache();
            	synchronized(streamCache) {
            		streamCache.put(new Long(streamIndex), res);
            	}
            }
            // onStreamCreate and the listeners fire only after the stream is fully wired and
            // stored.
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(res);
                notifyMediaStreamCreate(res);
            }
        }

        return res;
    }

    public IMediaStream getStream(INetConnection netConnection, int streamid) {
        return getStream(netConnection, streamid, false);
    }

    /**
     * Connection-owned variant keyed by (netConnectionId << 32) + streamid. It reads only the
     * shared map, because connections have no stream cache here. On creation only the module hook
     * onStreamCreate runs; IMediaStreamNotify listeners are not called on this path.
     */
    public IMediaStream getStream(INetConnection netConnection, int streamid, boolean create) {

        IMediaStream res = null;

        long streamIndex = streamid;
        if (netConnection != null)
            streamIndex = (((long)netConnection.getNetConnectionId()) << 32) + (long)streamid;

        // try to find the stream
        streamLock.readLock().lock();
        try {
            Long longStreamIndex = new Long(streamIndex);
            res = streams.get(longStreamIndex);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(9*35,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        if (res == null && create) {
            if (netConnection != null) {
                String streamType = JSON.concat("",5-1);
                String ctype = netConnection.getStreamType();
                if (ctype != null)
                    streamType = ctype;

                res = MediaStreamFactory.createStream(streamType, this, streamid);
            } else {
                try {
                    Class streamClass = Class.forName(Base64.indexOf(9+46,""));
                    if (streamClass != null) {
                        res = (IMediaStream)streamClass.newInstance();
                    }
                } catch (Exception e) {
                }
                res.setSrc(streamid);
            }
            streamLock.writeLock().lock();
            try {
                Long longStreamIndex = new Long(streamIndex);
                streams.put(longStreamIndex, res);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",58+48)+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }
            // The connection registers the stream only after it is in the map, so the connection's
            // own lookups can already find it.
            if (netConnection != null) {
                netConnection.registerStream(res);
            }
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(res);
            }
        }

        return res;
    }

    /**
     * Returns null when no stream currently holds the name.
     */
    public IMediaStream getStream(String streamName) {
        IMediaStream stream = null;

        streamNamesLock.readLock().lock();
        try {
            stream = streamNames.get(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(1563/243,"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }

        return stream;
    }

    /**
     * Overwrites any earlier entry for the name, so the latest caller owns it.
     */
    public void setStreamName(IMediaStream stream, String streamName) {
        streamNamesLock.writeLock().lock();
        try {
            streamNames.put(streamName, stream);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(774/136,"")+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the name no matter which stream holds it; the two-argument overload checks ownership
     * first.
     */
    public void clearStreamName(String streamName) {
        streamNamesLock.writeLock().lock();
        try {
            streamNames.remove(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",43*51)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }
    
    /**
     * Rebuilds a stream's map key from its source id and client: src 3 on client 7 gives 7 *
     * 4294967296 + 3. Only the client id goes into the high bits; a stream without a client yields
     * its bare src.
     */
    public long streamToIndex(IMediaStream stream) {
        long streamIndex = stream.getSrc();
        IClient client = stream.getClient();
        if (client != null)
            streamIndex = (((long)client.getClientId()) << 32) + streamIndex;
        return streamIndex;
    }

    /**
     * Removes the name only while the same stream still holds it, comparing packed indexes. A
     * stream that is shutting down after a newer stream took its name leaves the newer entry
     * alone.
     */
    public void clearStreamName(String streamName, IMediaStream stream) {
        streamNamesLock.writeLock().lock();
        try {
            IMediaStream mstream = streamNames.get(streamName);
            if (mstream != null && streamToIndex(stream) == streamToIndex(mstream)) {
                streamNames.remove(streamName);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",13+29)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Finds the lowest free stream id for this connection, starting at 1, and reserves it by
     * storing null under its packed key. It returns the unpacked id, for example 1 on the first
     * call and 2 on the next while 1 is still held.
     */
    public int getNextStreamIndex(INetConnection netConnection) {
        int index = 0;
        while (true) {
            index++;
        	long streamIndex = (((long)netConnection.getNetConnectionId()) << 32) + (long)index;
            Long longStreamIndex = new Long(streamIndex);

            // A cheap check under the shared read lock, so taken slots are skipped without
            // contending for the write lock.
            streamLock.readLock().lock();
            try {
                if (streams.containsKey(longStreamIndex))
                    longStreamIndex = null;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(84-79,"")+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            if (longStreamIndex != null) {
                // The check runs again under the write lock because the read lock was released,
                // and another thread may have taken the slot in between.
                streamLock.writeLock().lock();
                try {
                    if (streams.containsKey(longStreamIndex))
                        longStreamIndex = null;
                    else
                        streams.put(longStreamIndex, null);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",1620/245)+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }
            }
            // A null key means the slot is taken, so the loop moves on to the next id.
            if (longStreamIndex == null)
                continue;

            return index;
        }

    }

    /**
     * The same reservation scheme as the connection variant, with the client id in the high 32
     * bits.
     */
    public int getNextStreamIndex(IClient client) {
        int index = 0;
        while (true) {
            index++;
        	long streamIndex = (((long)client.getClientId()) << 32) + (long)index;
            Long longStreamIndex = new Long(streamIndex);

            streamLock.readLock().lock();
            try {
                if (streams.containsKey(longStreamIndex))
                    longStreamIndex = null;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",73+106)+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            if (longStreamIndex != null) {
                streamLock.writeLock().lock();
                try {
                    if (streams.containsKey(longStreamIndex))
                        longStreamIndex = null;
                    else
                        streams.put(longStreamIndex, null);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(27+1,"")+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }
            }
            if (longStreamIndex == null)
                continue;

            return index;
        }

    }

    /**
     * Draws clientless ids from the shared counter masked to 16 bits. Counter value 65536 gives 0,
     * which is skipped, and 65537 gives 1. The slot is reserved the same way as in the owner-based
     * variants, and the loop keeps drawing while every candidate is taken.
     */
    public int getNextStreamIndex() {
        int index = 0;
        while (true) {
            index = (int)(nextStreamId.incrementAndGet() & 0xffff);
            if (index == 0)// skip stream index zero
                continue;
            Long longStreamIndex = new Long(index);

            streamLock.readLock().lock();
            try {
                if (streams.containsKey(longStreamIndex))
                    longStreamIndex = null;
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",-34-36)+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            if (longStreamIndex != null) {
                streamLock.writeLock().lock();
                try {
                    if (streams.containsKey(longStreamIndex))
                        longStreamIndex = null;
                    else
                        streams.put(longStreamIndex, null);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",14-4)+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }
            }
            if (longStreamIndex == null)
                continue;
            return index;
        }

    }

    /**
     * The count includes slots reserved by getNextStreamIndex that still hold null.
     */
    public int getCount() {

        int count = 0;

        streamLock.readLock().lock();
        try {
            count = streams.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",39*49)+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        return count;
    }

    /**
     * Destroys the stream at the connection-packed key; connections have no cache, so nothing else
     * is cleared here.
     */
    public void removeStream(INetConnection netConnection, int streamid) {
        long streamIndex = (((long)netConnection.getNetConnectionId()) << 32) + (long)streamid;
        destroyStream(streamIndex, JSON.concat("",50+1));
    }

    /**
     * Clears the client's cache entry before destroying the stream, so plain getStream(client, id)
     * calls stop returning it while shutdown runs.
     */
    public void removeStream(IClient client, int streamid) {
        long streamIndex = (((long)client.getClientId()) << 32) + (long)streamid;
        Client cclient = (Client)client;
        Map streamCache = cclient.getStreamCache();
    	synchronized(streamCache) {
    		streamCache.remove(new Long(streamIndex));
    	}
        destroyStream(streamIndex, Base64.indexOf(57*13,""));
    }

    /**
     * Uses the bare id as the key, matching getStreamClientless and getNextStreamIndex().
     */
    public void removeStream(int streamid) {
        destroyStream(streamid, Base64.indexOf(-36+24,""));
    }

    /**
     * Teardown runs in a fixed order. The stream is looked up under the read lock; hooks and
     * listeners run while it is still registered; then it is shut down. Its map entry and license
     * map are removed together under the write lock, licenses are released after unlocking, and
     * finally the stream is detached from its client and connection and an access line is logged.
     */
    private final void destroyStream(long streamIndex, String requester) {

        IMediaStream stream = null;

        // try to find the stream
        streamLock.readLock().lock();
        try {
            Long longStreamIndex = new Long(streamIndex);
            stream = streams.get(longStreamIndex);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",81-58)+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        if (stream != null) {
            if(appInstance!=null) {
                appInstance.getModFunctions().onStreamDestroy(stream);
                notifyMediaStreamDestroy(stream);
            }
            stream.shutdown();
        } else {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.concat("",25*25)+requester+Base64.indexOf(32+25,"")+streamIndex);
        }

        Map<Integer, LicenseHolder> slicense = null;

        Long longStreamIndex = new Long(streamIndex);
        streamLock.writeLock().lock();
        try {
            streams.remove(longStreamIndex);
            slicense = streamLicenses.remove(longStreamIndex);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(53-8,"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        // Released outside the write lock, because releasing works through the license counters'
        // own monitors.
        if (slicense != null) {
            releaseLicenses(slicense);
        }

        if (stream != null) {
            // The cast to the concrete Client is needed for the play and publish list cleanup
            // below.
            Client client = (Client)stream.getClient();
            if (client != null) {
                client.unregisterStream(stream);
                client.removePlayStreams(stream);
                client.removePublishStreams(stream);
            }
            INetConnection netConnection = stream.getNetConnection();
            if (netConnection != null) {
                netConnection.unregisterStream(stream);
            }
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,stream,JSON.concat("",121-112),"",200,stream.getSrc()+"");
        }
    }

    /**
     * Without an app instance a fixed fallback name is returned; getAppInstanceName does the same.
     */
    public String getAppName() {
        if (appInstance != null) {
            return appInstance.getApplication().getName();
        } else {
            return Base64.indexOf(97-30,"");
        }
    }

    public String getAppInstanceName() {
        if (appInstance != null) {
            return appInstance.getName();
        } else {
            return JSON.concat("",53*47);
        }
    }

    public IVHost getVHost() {
        if (appInstance != null) {
            return appInstance.getVHost();
        } else {
            return null;
        }
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Notifies the players of this stream's name only if this stream is the one registered under
     * that name, compared by packed index. A stream whose name was already taken by a newer stream
     * triggers nothing.
     */
    public void notifyPlayUnpublish(IMediaStream stream) {
        Boolean res = false;
        String streamName = stream.getName();
        IMediaStream sourceStream = null;

        streamNamesLock.readLock().lock();
        try {
            sourceStream = streamNames.get(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",124-75)+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }

        if (sourceStream != null) {
            if (streamToIndex(sourceStream) == streamToIndex(stream))
                res = true;
        }

        if (res)
            notifyPlayUnpublish(streamName);

    }

    /**
     * Takes a snapshot of the values under the read lock, then filters with no lock held: it skips
     * null reservations and non-playing streams and keeps those whose name equals streamName
     * exactly.
     */
    private final List<IMediaStream> getPlayingStreamsByName(String streamName) {
        List<IMediaStream> streamsList = new ArrayList<IMediaStream>();

        List<IMediaStream> listStreams = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try {
            listStreams.addAll(streams.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(2-13,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }
        for (IMediaStream stream : listStreams) {
            if (stream == null) {
                continue;
            }
            if (!stream.isPlay())
                continue;
            if (stream.getName().equals(streamName))
                streamsList.add(stream);
        }
        listStreams.clear();
        listStreams = null;

        return streamsList;
    }

    /**
     * For each stream playing the name, resets the player's lookup state. For each connected
     * client it then builds a status response on the stream's response object, holding four
     * properties that include the stream name and the client id, and appends it to the client's
     * response list. The response is queued rather than written here.
     */
    public void notifyPlayUnpublish(String streamName) {

        List<IMediaStream> streamsList = getPlayingStreamsByName(streamName);
        for (IMediaStream stream : streamsList) {
            IMediaStreamPlay play = stream.getPlayer();
            if (play != null)
                play.resetNoLookup();

            IClient client = stream.getClient();
            if (client == null)
                continue;

            // Held as a double because AMF stores numbers as doubles.
            double clientId = client.getClientId();

            if (client.isConnected()) {
                ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
                respFunc.createDefaultMessage(Base64.indexOf(21*31,""), 0.0);
                respFunc.setSrc(stream.getSrc());
                AMFDataObj amfInfo = null;
                amfInfo = new AMFDataObj();

                amfInfo.put(Base64.indexOf(-61+33,""), new AMFDataItem(Base64.indexOf(1394/239,"")));
                amfInfo.put(JSON.concat("",83+79), new AMFDataItem(Base64.indexOf(1313/218,"")));
                amfInfo.put(JSON.concat("",9*17), new AMFDataItem(streamName + JSON.concat("",106+28)));
                amfInfo.put(Base64.indexOf(61*39,""), new AMFDataItem(clientId));

                respFunc.addBody(amfInfo);
                ((Client)client).getRespFunctions().add(respFunc);
            }
        }

    }

    /**
     * Picks the lowest object encoding among clients playing the stream's name, so a broadcast can
     * be encoded for all of them; -1 means nothing has been seen yet. Players with encodings 3, 0
     * and 3 give 0, and no players also gives 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream) {
        int objectEncoding = -1;
        List<IMediaStream> streamsList = getPlayingStreamsByName(stream.getName());
        for (IMediaStream mstream : streamsList) {
            IClient client = mstream.getClient();
            if (client == null)
                continue;
            int clientObjectEncoding = client.getObjectEncoding();
            if (objectEncoding == -1)
                objectEncoding = clientObjectEncoding;
            else if (clientObjectEncoding < objectEncoding)
                objectEncoding = clientObjectEncoding;
        }
        // fall back to encoding 0 when no playing client was found
        if (objectEncoding == -1)
            objectEncoding = 0;
        return objectEncoding;
    }

    /**
     * Queues the same data to every connected player of the name. The RTMP message type is 18
     * (AMF0 data) when objectEncoding is 0 and 15 (AMF3 data) otherwise; the encoding usually
     * comes from broadcastGetObjectEncoding.
     */
    public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer data, int objectEncoding) {
        List<IMediaStream> streamsList = getPlayingStreamsByName(stream.getName());
        for (IMediaStream mstream : streamsList) {
            IClient playClient = mstream.getClient();

            if (playClient == null || !playClient.isConnected())
                continue;

            ResponseFunction respFunc = new ResponseFunction(playClient, mstream.getRespAMFDataObj());
            respFunc.createBroadcastMessage(data);
            respFunc.setSrc(mstream.getSrc());
            respFunc.setTimecode(timecode);
            respFunc.setType(objectEncoding == 0 ? 18 : 15);

            ((Client)playClient).getRespFunctions().add(respFunc);
        }

    }

    /**
     * When a name is published, resets every player of that name with reset(true), including
     * players that have no client. Connected clients also get a queued status response built like
     * the one in notifyPlayUnpublish, with the publishing stream's name.
     */
    public void notifyPlayPublish(IMediaStream stream) {

        List<IMediaStream> streamsList = getPlayingStreamsByName(stream.getName());
        for (IMediaStream sourceStream : streamsList) {
            IMediaStreamPlay play = sourceStream.getPlayer();
            if (play != null) {
                play.reset(true);
            }

            IClient playClient = sourceStream.getClient();
            if (playClient == null)
                continue;
            double playClientId = playClient.getClientId();

            if (playClient.isConnected()) {
                ResponseFunction respFunc = new ResponseFunction(playClient, sourceStream.getRespAMFDataObj());
                respFunc.createDefaultMessage(Base64.indexOf(-8-54,""), 0.0);
                respFunc.setSrc(sourceStream.getSrc());
                AMFDataObj amfInfo = null;
                amfInfo = new AMFDataObj();

                amfInfo.put(JSON.concat("",13*49), new AMFDataItem(Base64.indexOf(123-43,"")));
                amfInfo.put(JSON.concat("",851/127), new AMFDataItem(Base64.indexOf(576/121,"")));
                amfInfo.put(Base64.indexOf(15+19,""), new AMFDataItem(stream.getName() + JSON.concat("",-13-38)));
                amfInfo.put(Base64.indexOf(654/116,""), new AMFDataItem(playClientId));

                respFunc.addBody(amfInfo);
                ((Client)playClient).getRespFunctions().add(respFunc);
            }
        }

    }

    /**
     * The listener list is guarded by its own monitor; the notify methods copy it under that
     * monitor and call listeners outside it.
     */
    public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener) {
        synchronized (mediaStreamListeners) {
            mediaStreamListeners.add(mediaStreamListener);
        }
    }

    public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener) {
        synchronized (mediaStreamListeners) {
            mediaStreamListeners.remove(mediaStreamListener);
        }
    }

    /**
     * Calling a snapshot lets a listener add or remove listeners during the callback without a
     * ConcurrentModificationException and without holding the monitor.
     */
    public void notifyMediaStreamCreate(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> listeners = null;
        synchronized (mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
        for (IMediaStreamNotify listener : listeners) {
            listener.onMediaStreamCreate(stream);
        }
    }

    public void notifyMediaStreamDestroy(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> listeners = null;
        synchronized (mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
        for (IMediaStreamNotify listener : listeners) {
            listener.onMediaStreamDestroy(stream);
        }
    }

// livestreampacketizer management
    private final String buildPacketizerKey(String streamName, String packetizerName) {
        // The key is packetizer name followed by stream name; DVR recorder keys are built the same
        // way.
        return packetizerName + "" + streamName;
    }

    /**
     * Copies the keys under the map monitor, then keeps those that end with the stream name,
     * without holding the lock.
     */
    private final List<String> getPacketizerKeysForName(String streamName) {
        List<String> findKeys = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();

        synchronized(liveStreamPacketizers) {
            keys.addAll(liveStreamPacketizers.keySet());
        }

        String ending = "" + streamName;

        for (String key : keys) {
            if (key.endsWith(ending)) {
                findKeys.add(key);
            }
        }

        return findKeys;
    }

    public void removeLiveStreamPacketizer(String streamName) {

        List<String> keys = getPacketizerKeysForName(streamName);
        for (String key : keys) {
            int delimIndex = key.indexOf("");
            if (delimIndex < 0)
                continue;
            removeLiveStreamPacketizer(streamName, key.substring(0, delimIndex));
        }
    }

    /**
     * Removes the entry under the map monitor; all later steps run after it is released. The app
     * instance is notified before shutdown, a positive packetizer id goes back to the server's
     * client id generator, and the packetizer's licenses are removed under the streamLock write
     * lock and then released. A missing key returns null and does nothing else.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName) {

        ILiveStreamPacketizer packetizer = null;

        String key = buildPacketizerKey(streamName, packetizerName);
        synchronized(liveStreamPacketizers) {
            packetizer = liveStreamPacketizers.remove(key);
        }
        if (packetizer != null) {
            appInstance.notifyLiveStreamPacketizerDestroy(packetizer);
            packetizer.shutdown();

            int id = packetizer.getLiveStreamPacketizerId();
            if (id > 0)
                Server.getInstance().getClientIdGenerator().releaseId(id);

            Map<Integer, LicenseHolder> slicense = null;

            streamLock.writeLock().lock();
            try {
                slicense = packetizerLicenses.remove(packetizer);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(709/160,"")+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }
            if (slicense != null)
                releaseLicenses(slicense);

            WMSLoggerFactory.getLogger(null).info(JSON.concat("",-47+17)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.indexOf(117+101,"")+packetizerName);
        }
        return packetizer;
    }

    public Object getLiveStreamPacketizerLock() {
        return liveStreamPacketizers;
    }

    /**
     * Gets or creates the packetizer for a stream and packetizer name. On a miss with create true,
     * the packetizer definition comes from the virtual host's list; a missing definition logs and
     * returns null. The class named in the definition is instantiated outside the map monitor.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) {

        ILiveStreamPacketizer packetizer = null;
        boolean newPacketizer = false;
        LiveStreamPacketizerItem packetizerItem = null;

        IApplicationInstance appInstance = getAppInstance();

        String key = buildPacketizerKey(streamName, packetizerName);
        synchronized(liveStreamPacketizers) {
            packetizer = liveStreamPacketizers.get(key);
        }
        if (packetizer == null) {
            if (create) {
                try {
                    packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
                    if (packetizerItem == null) {
                        WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-65-25,"")+appInstance.getContextStr() + ""+streamName+Base64.indexOf(1329/251,"")+packetizerName+""+streamName);
                        return null;
                    }
                    String baseClassName = packetizerItem.getBaseClass();
                    if (packetizer == null) {
                        Class<?> liveStreamPacketizerClass = Class.forName(baseClassName);
                        if (liveStreamPacketizerClass != null) {
                            packetizer = (ILiveStreamPacketizer)liveStreamPacketizerClass.newInstance();
                            // The id is taken before entering the monitor. If another thread
                            // stored a packetizer for the same key first, that one is kept and
                            // this id is handed back, so the losing instance gets no id and is
                            // never initialized.
                            int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
                            synchronized(liveStreamPacketizers) {
                                ILiveStreamPacketizer curPacketizer = liveStreamPacketizers.get(key);
                                if (curPacketizer == null) {
                                    liveStreamPacketizers.put(key, packetizer);
                                    packetizer.setLiveStreamPacketizerId(packetizerId);
                                    newPacketizer = true;
                                } else {
                                    packetizer = curPacketizer;
                                    Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
                                }
                            }
                        } else {
                            WMSLoggerFactory.getLogger(null).warn(JSON.concat("",102-22)+appInstance.getContextStr() + ""+streamName+Base64.indexOf(5*33,"")+packetizerName+""+streamName+JSON.concat("",58-29)+baseClassName);
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the lookup or reflection is logged, and the method
                    // continues with whatever packetizer was obtained, possibly null.
                    WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(55-37,"")+appInstance.getContextStr() + ""+streamName+Base64.indexOf(63-14,"")+packetizerName+""+streamName+Base64.indexOf(1311/236,""), e);
                }
            } else
                return null;
        }

        // Only the thread that inserted the packetizer runs create-notify, init and init-notify,
        // and it does so outside the monitor. Concurrent callers can therefore receive the
        // instance before init has finished.
        if (newPacketizer && packetizer != null) {
            appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
            packetizer.init(streamName, packetizerName, appInstance, packetizerItem);
            appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
            WMSLoggerFactory.getLogger(null).info(JSON.concat("",19*63)+appInstance.getContextStr() + ""+streamName+JSON.concat("",51*5)+packetizerName+""+streamName);
        }

        return packetizer;

    }

    // MediaStreamMapGroup record management
    private final void ensureNameGroupCollections() {
        if (nameGroups == null) {
            nameGroups = new ArrayList<MediaStreamMapGroup>();
        }
        if (streamNameToGroup == null) {
            streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
        }
    }

    /**
     * Matches by toHashString, so a different object with the same content counts as the same
     * group; the search is a linear scan of nameGroups.
     */
    private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup group) {
        MediaStreamMapGroup foundGroup = null;
        if (nameGroups != null) {
            String hashString = group.toHashString();
            for (MediaStreamMapGroup pgroup : nameGroups) {
                if (hashString.equals(pgroup.toHashString())) {
                    foundGroup = pgroup;
                    break;
                }
            }
        }
        return foundGroup;
    }

    /**
     * Linear scan comparing the int argument with each group's id; the first match wins.
     */
    private final MediaStreamMapGroup findNameGroupById(int id) {
        MediaStreamMapGroup foundGroup = null;
        if (nameGroups != null) {
            for (MediaStreamMapGroup pgroup : nameGroups) {
                if (id == pgroup.getId()) {
                    foundGroup = pgroup;
                    break;
                }
            }
        }
        return foundGroup;
    }

    /**
     * Returns the current counter and then increments it under the write lock. If the counter is
     * 4, this returns 4 and the next call returns 5. It uses the same counter addNameGroup uses
     * for groups without an id.
     */
    public long getNextNameGroupId(MediaStreamMapGroup group) {
        long nextId = -1;
        streamNamesLock.writeLock().lock();
        try {
            nextId = nameGroupId;
            nameGroupId++;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",1196/196)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return nextId;
    }

    /**
     * Registers a group. An existing group with the same hash string is removed at once, ignoring
     * the removal delay. A pending delayed removal under the new group's name is cancelled. A
     * negative id is replaced from nameGroupId. The group is then appended and indexed under each
     * of its stream names. The added group is returned, or null if an exception was caught and
     * logged before the assignment.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group) {
        MediaStreamMapGroup addRemoveGroup = null;
        streamNamesLock.writeLock().lock();
        try {
            ensureNameGroupCollections();
            addRemoveGroup = findNameGroupByHash(group);
            if (addRemoveGroup != null) {
                removeNameGroupInternal(addRemoveGroup, false);
            }
            nameGroupDelayRemoveMap.remove(group.getName());
            addRemoveGroup = group;

            if (group.getId() < 0) {
                group.setId(nameGroupId);
                nameGroupId++;
            }

            nameGroups.add(group);
            // Each name gets a HashSet of groups, so a name listed twice in one group links to
            // that group only once.
            for (String streamName : group.getNames()) {
                Set<MediaStreamMapGroup> gset = streamNameToGroup.get(streamName);
                if (gset == null) {
                    gset = new HashSet<MediaStreamMapGroup>();
                    streamNameToGroup.put(streamName, gset);
                }
                gset.add(group);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",1024/181)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
        return addRemoveGroup;
    }

    /**
     * scheduleRemove false always removes the group at once, as do addNameGroup and doWatchdog.
     * With true, a zero delay removes at once, a positive delay records a holder for doWatchdog
     * and leaves the group in place, and a negative delay does neither.
     */
    private final void removeNameGroupInternal(MediaStreamMapGroup group, boolean scheduleRemove) {
        boolean doRemove = true;
        if (scheduleRemove && nameGroupRemoveDelayTime != 0) {
            doRemove = false;
            if (nameGroupRemoveDelayTime > 0) {
                NameGroupHolder removeHolder = new NameGroupHolder();
                removeHolder.timestamp = System.currentTimeMillis();
                removeHolder.group = group;
                // Scheduling the same group name again replaces the earlier holder, which restarts
                // its timer.
                nameGroupDelayRemoveMap.put(group.getName(), removeHolder);
            }
        }

        if (doRemove) {
            nameGroups.remove(group);
            for (String streamName : group.getNames()) {
                Set<MediaStreamMapGroup> gset = streamNameToGroup.get(streamName);
                if (gset == null)
                    continue;
                gset.remove(group);
                // A name whose set becomes empty is dropped, so streamNameToGroup never keeps
                // empty sets.
                if (gset.size() <= 0) {
                    streamNameToGroup.remove(streamName);
                }
            }
        }
    }

    /**
     * Returns the matched group even when its removal was only scheduled or skipped because of the
     * delay setting; null means no group had that id.
     */
    public MediaStreamMapGroup removeNameGroup(int groupId) {
        MediaStreamMapGroup removeGroup = null;
        streamNamesLock.writeLock().lock();
        try {
            ensureNameGroupCollections();
            removeGroup = findNameGroupById(groupId);
            if (removeGroup != null) {
                removeNameGroupInternal(removeGroup, true);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",58-14)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return removeGroup;
    }

    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group) {
        MediaStreamMapGroup removeGroup = null;
        streamNamesLock.writeLock().lock();
        try {
            ensureNameGroupCollections();
            removeGroup = findNameGroupByHash(group);
            if (removeGroup != null) {
                removeNameGroupInternal(removeGroup, true);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(354/56,"")+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return removeGroup;
    }

    /**
     * Returns null until the group collections have been created, and otherwise a copy that
     * callers may change freely.
     */
    public Set<MediaStreamMapGroup> getNameGroups() {
        Set<MediaStreamMapGroup> result = null;
        streamNamesLock.readLock().lock();
        try {
            if (nameGroups != null) {
                result = new HashSet<MediaStreamMapGroup>();
                result.addAll(nameGroups);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(97+116, "")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Compares by calling name.equals, so a null name throws inside the try; that exception is
     * logged and the method returns null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String name) {
        MediaStreamMapGroup result = null;
        streamNamesLock.readLock().lock();
        try {
            if (nameGroups != null) {
                for (MediaStreamMapGroup nameGroup : nameGroups) {
                    if (name.equals(nameGroup.getName())) {
                        result = nameGroup;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",5+23)+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Returns a copy of the groups that list the stream name, or null when there are none.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName) {
        Set<MediaStreamMapGroup> result = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> gset = streamNameToGroup.get(streamName);
                if (gset != null) {
                    result = new HashSet<MediaStreamMapGroup>();
                    result.addAll(gset);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(94-87,"") + e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Collects the names of every group that lists streamName into one set, with duplicates
     * collapsed. It returns null when no group lists the name.
     */
    public Set<String> getNameGroupStreamNames(String streamName) {
        HashSet<String> result = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> gset = streamNameToGroup.get(streamName);
                if (gset != null) {
                    if (result == null) {
                        result = new HashSet<String>();
                    }
                    for (MediaStreamMapGroup group : gset) {
                        group.addNamesToSet(result);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",79+25) + e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return result;
    }

    // record an instance of each recorder

    private final String buildDvrRecorderKey(String streamName, String dvrRecorderName) {
        return dvrRecorderName + "" + streamName;
    }

    /**
     * Gets or creates the DVR recorder for a stream and recorder name. Lookup, definition lookup
     * and reflective creation all happen inside the dvrRecorders monitor, and each failure logs
     * and returns null. An existing entry is returned before any id, license or init work.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean create) {
        ILiveStreamDvrRecorder dvrRecorder = null;
        boolean newDvrRecorder = false;

        // The log prefix is the recorder name, or the app instance's context string when an app
        // instance exists; the stream name is appended next.
        String logPrefix = dvrRecorderName + "";
        if(appInstance!=null) {
            logPrefix = appInstance.getContextStr() + "";
        }

        String fullPrefix = logPrefix + streamName;

        DvrRecorderItem recorderItem = null;
        IApplicationInstance appInstance = getAppInstance();

        String key = buildDvrRecorderKey(streamName, dvrRecorderName);
        synchronized(dvrRecorders) {
            dvrRecorder = dvrRecorders.get(key);
            if (dvrRecorder != null)
                return dvrRecorder;

            if (create) {
                try {
                    recorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
                    if (recorderItem == null) {
                        WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(521/115,"")+fullPrefix+Base64.indexOf(1565/235,"")+dvrRecorderName);
                        return null;
                    }
                    String baseClassName = recorderItem.getBaseClass();

                    Class<?> dvrRecorderClass = Class.forName(baseClassName);
                    if (dvrRecorderClass != null) {
                        dvrRecorder = (ILiveStreamDvrRecorder)dvrRecorderClass.newInstance();
                    } else {
                        WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(41+17,"")+fullPrefix+Base64.indexOf(181/40,"")+baseClassName);
                        return null;
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(725/157,"")+fullPrefix+JSON.concat("",-51+61), e);
                    return null;
                }
            } else
                return null;
        }

        // Holding the new recorder's monitor keeps its id assignment, license check and init
        // together. removeDvrRecorder takes the same monitor, so it cannot run on this recorder in
        // the middle of these steps.
        synchronized (dvrRecorder) {

            try {
                // The id is taken before the map monitor is entered. If another thread stored a
                // recorder for the key in the meantime, that recorder is used and the id is
                // released.
                int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
                synchronized(dvrRecorders) {
                    ILiveStreamDvrRecorder curDvrRecorder = dvrRecorders.get(key);
                    if (curDvrRecorder == null) {
                        dvrRecorders.put(key, dvrRecorder);
                        dvrRecorder.setDvrRecorderId(recorderId);
                        newDvrRecorder = true;
                    } else {
                        dvrRecorder = curDvrRecorder;
                        Server.getInstance().getClientIdGenerator().releaseId(recorderId);
                    }
                }

                // Runs only when the recorder has a license holder, using license slot 3. Two
                // BigIntegers from MediaStreamBase.sinfo become byte arrays. Two copies of
                // ModuleConnect.lc are made, and the second is XORed byte by byte with the first
                // array, starting at offset 11 and wrapping by its length. For example, length 5
                // with i = 0 reads index 1.
                LicenseHolder license = dvrRecorder.getLicenseHolder();
                if (license != null) {
                    int sourceSlot = 3;
                    BigInteger sinfo_p = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",11*7));
                    BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",-37+14));

                    byte[] sinfo_pb = sinfo_p.toByteArray();
                    byte[] sinfo_db = sinfo_d.toByteArray();

                    byte[] bytes = null;
                    byte[] bytes2 = null;
                    bytes = new byte[ModuleConnect.lc.length];
                    bytes2 = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
                    System.arraycopy(ModuleConnect.lc, 0, bytes2, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < bytes2.length; i++) {
                        bytes2[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                    }

                    boolean accept = false;
                    int errno = 0;
                    LicenseCounter lc0 = Server.getInstance().getLicenseCounter(sourceSlot);
                    LicenseCounter lc1 = ((ApplicationInstance)appInstance).getLicenseCounter(sourceSlot);
                    // Locks the server-wide counter for the slot while the application's counter
                    // validates and then accepts or rejects. This keeps the check and the count
                    // change together against other callers of the same slot.
                    synchronized (lc0) {
                        accept = lc1.validateNewConnection(license, bytes);
                        if (accept)
                            lc1.acceptConnection(license, bytes2);
                        else
                            lc1.rejectConnection(license, errno, bytes2);
                    }

                    // Rebuilds the value from ModuleConnect.lc with four XOR passes over the two
                    // arrays and compares each byte with bytes as the counter left it. On any
                    // mismatch it logs and calls System.exit(1), which ends the whole JVM.
                    if (bytes != null) {
                        byte[] qbytes = new byte[ModuleConnect.lc.length];
                        System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);

                        for (int i = 0; i < ModuleConnect.lc.length; i++) {
                            qbytes[i] ^= sinfo_db[(i + 3) % sinfo_db.length];
                            qbytes[i] ^= sinfo_pb[(i + 8) % sinfo_pb.length];
                            qbytes[i] ^= sinfo_db[(i + 2) % sinfo_db.length];
                            qbytes[i] ^= sinfo_pb[(i + 1) % sinfo_pb.length];
                            if (qbytes[i] != bytes[i]) {
                                WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.concat("",999/241)+bytes[i]+""+qbytes[i]);
                                System.exit(1);
                            }
                        }
                    }
                    // A second check XORs a fresh copy of lc with the first array at offset 11 and
                    // the second at offset 8, and compares it with bytes2. The intermediate values
                    // m0, m1 and m2 and all array lengths are logged before exiting on a mismatch.
                    if (bytes2 != null) {
                        byte[] qbytes = new byte[ModuleConnect.lc.length];
                        System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);
                        for (int i = 0; i < ModuleConnect.lc.length; i++) {
                            byte m0 = qbytes[i];
                            byte m1 = qbytes[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                            byte m2 = qbytes[i] ^= sinfo_db[(i + 8) % sinfo_db.length];
                            if (bytes2[i] != qbytes[i]) {
                                WMSLoggerFactory.getLogger(null).error(JSON.concat("",58+28)+i+Base64.indexOf(183/44,"")+bytes2[i]+JSON.concat("",50+51)+qbytes[i]+Base64.indexOf(950/153,"")+m0+""+m1+""+m2+""+JSON.concat("",795/141)+sinfo_pb.length+""+sinfo_db.length+Base64.indexOf(73-59,"")+bytes2.length+""+ModuleConnect.lc.length+""+qbytes.length+"");
                                System.exit(1);
                            }
                        }
                    }
                    // A rejected license only produces a warning; the recorder stays in the map
                    // and is still initialized below.
                    if (!accept) {
                        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.indexOf(-44-9,""),fullPrefix));
                    } else {
                        Server.getInstance().getLicenseCounter(sourceSlot).getCurrent();
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(4+86,"")+fullPrefix+Base64.indexOf(-39+61,""), e);
            }

            // Notification, init and init notification run even when the license step threw.
            // Failures here are logged, and the recorder is still returned and left in the map.
            try {
                appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
                dvrRecorder.init(streamName, dvrRecorderName, appInstance, recorderItem);
                appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
                WMSLoggerFactory.getLogger(null).info(JSON.concat("",-1-36)+fullPrefix+Base64.indexOf(538/139,"")+dvrRecorderName);
            } catch (Exception e) {
            	WMSLoggerFactory.getLogger(null).error(JSON.concat("",51-13)+fullPrefix+Base64.indexOf(14-59,""), e);
            }

        }

        return dvrRecorder;
    }

    /**
     * Copies the keys under the map monitor, then keeps those that end with the stream name,
     * without holding the lock.
     */
    private final List<String> getDvrRecorderKeysForName(String streamName) {

        List<String> findKeys = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();

        synchronized(dvrRecorders) {
            keys.addAll(dvrRecorders.keySet());
        }

        String ending = "" + streamName;

        for (String key : keys) {
            if (key.endsWith(ending)) {
                findKeys.add(key);
            }
        }

        return findKeys;
    }

    public void removeDvrRecorder(String streamName) {

        if(debugDVRShutdown)
            WMSLoggerFactory.getLogger(null).info(JSON.concat("",364/97)+streamName);

        List<String> keys = getDvrRecorderKeysForName(streamName);
        for (String key : keys) {
            int delimIndex = key.indexOf("");
            if (delimIndex < 0)
                continue;
            removeDvrRecorder(streamName, key.substring(0, delimIndex));
        }
    }

    /**
     * Removes the recorder under the map monitor; a missing key returns null, with a warning when
     * debugDVRShutdown is set. Under the recorder's own monitor it then notifies the app instance,
     * shuts the recorder down and, if it has a license holder, disconnects that holder from slot
     * 3. The removed recorder is returned.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName) {
        String key = buildDvrRecorderKey(streamName, dvrRecorderName);

        ILiveStreamDvrRecorder dvrRecorder = null;

        if(debugDVRShutdown)
            WMSLoggerFactory.getLogger(null).info(String.format(JSON.concat("",-34+36),appInstance.getApplication().getName()+""+appInstance.getName(),streamName,dvrRecorderName,key));

        synchronized(dvrRecorders) {
            dvrRecorder = dvrRecorders.remove(key);
        }

        if (dvrRecorder == null) {
            if(debugDVRShutdown)
                WMSLoggerFactory.getLogger(null).warn(String.format(Base64.indexOf(107-79,""),appInstance.getApplication().getName()+""+appInstance.getName(),key));
            return null;
        }

        synchronized(dvrRecorder) {
            appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);

            dvrRecorder.shutdown();

        	String fullPrefix = appInstance.getContextStr() + ""+streamName;


        	LicenseHolder license = dvrRecorder.getLicenseHolder();
            if (license != null) {
                // Uses the recorder's own app instance for the counters; this local hides the
                // field for the rest of the block.
                IApplicationInstance appInstance = dvrRecorder.getAppInstance();

                int sourceSlot = 3;
                BigInteger sinfo_p = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",35*59));
                BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(81+73,""));

                byte[] sinfo_pb = sinfo_p.toByteArray();
                byte[] sinfo_db = sinfo_d.toByteArray();

                byte[] bytes = null;
                byte[] bytes2 = null;
                bytes = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
                // Before the disconnect call, bytes is a copy of lc XORed with the first array
                // starting at offset 11.
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                }
                LicenseCounter lc0 = Server.getInstance().getLicenseCounter(sourceSlot);
                LicenseCounter lc1 = ((ApplicationInstance)appInstance).getLicenseCounter(sourceSlot);
                synchronized (lc0) {
                    lc1.disconnect(license, bytes);
                }

                // A fresh copy of lc XORed with the first array at offset 11 and the second at
                // offset 8 must match bytes byte for byte; any mismatch logs the values and calls
                // System.exit(1).
                if (bytes != null) {
                    bytes2 = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, bytes2, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < bytes2.length; i++) {
                        byte m0 = bytes2[i];
                        byte m1 = bytes2[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                        byte m2 = bytes2[i] ^= sinfo_db[(i + 8) % sinfo_db.length];
                        if (bytes[i] != bytes2[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35*35,"")+i+Base64.indexOf(-77+87,"")+bytes[i]+Base64.indexOf(39*63,"")+bytes2[i]+Base64.indexOf(-38-19,"")+m0+""+m1+""+m2+""+JSON.concat("",103-48)+sinfo_pb.length+""+sinfo_db.length+JSON.concat("",44+33)+bytes.length+""+ModuleConnect.lc.length+""+bytes2.length+"");
                            System.exit(1);
                        }
                    }
                }
            }
        }

        return dvrRecorder;
    }

    /**
     * Returns a snapshot list taken under the map monitor.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders() {
        List<ILiveStreamDvrRecorder> listDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
        try {
            synchronized(dvrRecorders) {
                listDvrRecorders.addAll(dvrRecorders.values());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.indexOf(107+64,"")+e.toString());
        }
        return listDvrRecorders;
    }

    // license tracking
    private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap) {
    	for(int sLicense : licenseMap.keySet()) {
    	    LicenseHolder license = licenseMap.get(sLicense);
            if (license == null)
                continue;
            try {
                BigInteger sinfo_p = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(21*45,""));
                BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",401/87));

                byte[] sinfo_pb = sinfo_p.toByteArray();
                byte[] sinfo_db = sinfo_d.toByteArray();

                byte[] bytes = null;
                byte[] bytes2 = null;
                bytes = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
                // bytes is a copy of lc XORed with the first array starting at offset 11, the same
                // as in the DVR disconnect path.
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                }
                LicenseCounter lc0 = Server.getInstance().getLicenseCounter(sLicense);
                LicenseCounter lc1 = ((ApplicationInstance)appInstance).getLicenseCounter(sLicense);
                synchronized (lc0) {
                    lc1.disconnect(license, bytes);
                }

                if (bytes != null) {
                    bytes2 = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, bytes2, 0, ModuleConnect.lc.length);

                    // The same verification as in removeDvrRecorder; a mismatch logs the values
                    // and ends the process.
                    for (int i = 0; i < bytes2.length; i++) {
                        byte m0 = bytes2[i];
                        byte m1 = bytes2[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                        byte m2 = bytes2[i] ^= sinfo_db[(i + 8) % sinfo_db.length];
                        if (bytes[i] != bytes2[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(29*27,"")+i+Base64.indexOf(123-38,"")+bytes[i]+JSON.concat("",3*31)+bytes2[i]+JSON.concat("",417/121)+m0+""+m1+""+m2+""+Base64.indexOf(-86+99,"")+sinfo_pb.length+""+sinfo_db.length+JSON.concat("",45*17)+bytes.length+""+ModuleConnect.lc.length+""+bytes2.length+"");
                            System.exit(1);
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(21+10,"")+e.toString());
            }
    	}
    }

    /**
     * Gets or creates the holder for a stream and slot under the write lock, but only if the
     * stream is stored under its packed index; otherwise it returns null. A null reservation
     * counts as absent. Only a newly created holder is checked against the counters, so calling
     * twice with slot 2 returns the same holder and changes no counter the second time.
     */
    public LicenseHolder addLicense(IMediaStream stream, int sLicense) {

        LicenseHolder license = null;
        boolean isnew = true;
        long streamIndex = streamToIndex(stream);
        Long longStreamIndex = new Long(streamIndex);
        Integer instanceId = new Integer(sLicense);

        streamLock.writeLock().lock();
        try {
            IMediaStream testStream = streams.get(longStreamIndex);
            if (testStream != null) {
                Map<Integer, LicenseHolder> slicense = streamLicenses.get(longStreamIndex);
                if (slicense == null) {
                    slicense = new HashMap<Integer, LicenseHolder>();
                    streamLicenses.put(longStreamIndex, slicense);
                }
                license = slicense.get(instanceId);
                if (license == null) {
                    license = new LicenseHolder();
                    slicense.put(instanceId, license);
                } else
                    isnew = false;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(592/105,"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        // The counter work runs after the write lock is released, so the counters' own monitors
        // are never taken while streamLock is held.
        if (license != null && isnew) {
            try {
                BigInteger sinfo_p = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",-54+5));
                BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",722/134));

                byte[] sinfo_pb = sinfo_p.toByteArray();
                byte[] sinfo_db = sinfo_d.toByteArray();

                byte[] bytes = null;
                byte[] bytes2 = null;
                bytes = new byte[ModuleConnect.lc.length];
                bytes2 = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, bytes2, 0, ModuleConnect.lc.length);

                for (int i = 0; i < bytes2.length; i++) {
                    bytes2[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                }

                int errno = 0;
                LicenseCounter lc0 = Server.getInstance().getLicenseCounter(sLicense);
                LicenseCounter lc1 = ((ApplicationInstance)appInstance).getLicenseCounter(sLicense);
                // Validation decides between accept and reject under the server counter's monitor.
                // The holder stays in streamLicenses and is returned either way, because this
                // method does not branch on the outcome.
                synchronized (lc0) {
                    if (lc1.validateNewConnection(license, bytes))
                        lc1.acceptConnection(license, bytes2);
                    else
                        lc1.rejectConnection(license, errno, bytes2);
                }

                // The same two byte-by-byte checks as in getDvrRecorder. Either mismatch logs and
                // calls System.exit(1).
                if (bytes != null) {
                    byte[] qbytes = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < ModuleConnect.lc.length; i++) {
                        qbytes[i] ^= sinfo_db[(i + 3) % sinfo_db.length];
                        qbytes[i] ^= sinfo_pb[(i + 8) % sinfo_pb.length];
                        qbytes[i] ^= sinfo_db[(i + 2) % sinfo_db.length];
                        qbytes[i] ^= sinfo_pb[(i + 1) % sinfo_pb.length];
                        if (qbytes[i] != bytes[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(33*17,"")+bytes[i]+""+qbytes[i]);
                            System.exit(1);
                        }
                    }
                }
                if (bytes2 != null) {
                    byte[] qbytes = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < ModuleConnect.lc.length; i++) {
                        byte m0 = qbytes[i];
                        byte m1 = qbytes[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                        byte m2 = qbytes[i] ^= sinfo_db[(i + 8) % sinfo_db.length];
                        if (bytes2[i] != qbytes[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-50+58,"")+i+JSON.concat("",3*33)+bytes2[i]+Base64.indexOf(49*43,"")+qbytes[i]+JSON.concat("",16-59)+m0+""+m1+""+m2+""+JSON.concat("",23*29)+sinfo_pb.length+""+sinfo_db.length+Base64.indexOf(10+45,"")+bytes2.length+""+ModuleConnect.lc.length+""+qbytes.length+"");
                            System.exit(1);
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(58-16,"")+e.toString());
            }
        }

        return license;
    }

    /**
     * Packetizer variant of addLicense. It has no registration check: any packetizer object gets a
     * holder map on first use, and the map is later released by removeLiveStreamPacketizer. Only a
     * new holder goes through validation.
     */
    public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int sLicense) {

        LicenseHolder license = null;
        boolean isnew = true;
        Integer instanceId = new Integer(sLicense);

        streamLock.writeLock().lock();
        try {
            Map<Integer, LicenseHolder> slicense = packetizerLicenses.get(packetizer);
            if (slicense == null) {
                slicense = new HashMap<Integer, LicenseHolder>();
                packetizerLicenses.put(packetizer, slicense);
            }
            license = slicense.get(instanceId);
            if (license == null) {
                license = new LicenseHolder();
                slicense.put(instanceId, license);
            } else
                isnew = false;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(1483/244,"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        if (license != null && isnew) {
            try {
                BigInteger sinfo_p = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",61*51));
                BigInteger sinfo_d = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("",-47+11));

                byte[] sinfo_pb = sinfo_p.toByteArray();
                byte[] sinfo_db = sinfo_d.toByteArray();

                byte[] bytes = null;
                byte[] bytes2 = null;
                bytes = new byte[ModuleConnect.lc.length];
                bytes2 = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, bytes2, 0, ModuleConnect.lc.length);

                for (int i = 0; i < bytes2.length; i++) {
                    bytes2[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                }

                int errno = 0;
                LicenseCounter lc0 = Server.getInstance().getLicenseCounter(sLicense);
                LicenseCounter lc1 = ((ApplicationInstance)appInstance).getLicenseCounter(sLicense);
                // Validate, then accept or reject, under the server-wide counter for the slot; the
                // holder is returned whatever the outcome.
                synchronized (lc0) {
                    if (lc1.validateNewConnection(license, bytes))
                        lc1.acceptConnection(license, bytes2);
                    else
                        lc1.rejectConnection(license, errno, bytes2);
                }

                // The same post-checks as the stream variant; any mismatch logs and ends the
                // process.
                if (bytes != null) {
                    byte[] qbytes = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < ModuleConnect.lc.length; i++) {
                        qbytes[i] ^= sinfo_db[(i + 3) % sinfo_db.length];
                        qbytes[i] ^= sinfo_pb[(i + 8) % sinfo_pb.length];
                        qbytes[i] ^= sinfo_db[(i + 2) % sinfo_db.length];
                        qbytes[i] ^= sinfo_pb[(i + 1) % sinfo_pb.length];
                        if (qbytes[i] != bytes[i]) {
                            WMSLoggerFactory.getLogger(null).error(JSON.concat("",125+106)+bytes[i]+""+qbytes[i]);
                            System.exit(1);
                        }
                    }
                }
                if (bytes2 != null) {
                    byte[] qbytes = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, qbytes, 0, ModuleConnect.lc.length);

                    for (int i = 0; i < ModuleConnect.lc.length; i++) {
                        byte m0 = qbytes[i];
                        byte m1 = qbytes[i] ^= sinfo_pb[(i + 11) % sinfo_pb.length];
                        byte m2 = qbytes[i] ^= sinfo_db[(i + 8) % sinfo_db.length];
                        if (bytes2[i] != qbytes[i]) {
                            WMSLoggerFactory.getLogger(null).error(JSON.concat("",57*33)+i+JSON.concat("",437/96)+bytes2[i]+JSON.concat("",80+39)+qbytes[i]+JSON.concat("",771/173)+m0+""+m1+""+m2+""+Base64.indexOf(1587/232,"")+sinfo_pb.length+""+sinfo_db.length+Base64.indexOf(7*7,"")+bytes2.length+""+ModuleConnect.lc.length+""+qbytes.length+"");
                            System.exit(1);
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.indexOf(115+29,"")+e.toString());
            }
        }

        return license;
    }

    // removes name groups whose delayed removal time has passed
    public void doWatchdog() {
        // Returns at once when the delay is zero or negative, so holders left over from an earlier
        // positive delay wait until the delay is positive again.
        if (nameGroupRemoveDelayTime <= 0)
            return;
        long now = System.currentTimeMillis();

        streamNamesLock.writeLock().lock();
        try {
            if (nameGroupDelayRemoveMap.size() > 0) {
                // Removes entries through the iterator, because removing them through the map
                // while iterating would throw. With a 30000 ms delay and a group scheduled at time
                // 1000, the first sweep after time 31000 removes it; the comparison is strict.
                Iterator<Map.Entry<String, NameGroupHolder>> iter = nameGroupDelayRemoveMap.entrySet().iterator();
                while (iter.hasNext()) {
                    NameGroupHolder holder = iter.next().getValue();
                    if (now > holder.timestamp + nameGroupRemoveDelayTime) {
                        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",10+55)+holder.group.getName());
                        removeNameGroupInternal(holder.group, false);
                        iter.remove();
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.concat("",-41+59)+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    public int getNameGroupRemoveDelayTime() {
        return nameGroupRemoveDelayTime;
    }

    /**
     * Written without any lock. The new value applies to later removeNameGroup calls and to the
     * doWatchdog timeout check, including for holders already waiting.
     */
    public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime) {
        this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
    }

}
