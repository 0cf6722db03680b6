/*
 * Feeds media into a server-side stream that has no connected client. A Publisher is bound to one
 * application instance, gets a clientless stream from that instance's stream map when first
 * needed, and forwards audio, video and data packets to it with their timecodes. publish(name,
 * options) names, configures and starts the stream, while a null name (as used by unpublish) stops
 * it and clears its name from the map. Packets arrive either whole through the addXxxData methods
 * or as a startXxxData call followed by addXxxDataInc pieces. One lock object guards the stream
 * reference and the timecode bookkeeping that the getters report.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class Publisher
{
    /**
     * Extension set on the stream at publish time. Each publish overwrites it with the extension
     * decoded from the name, so the next publish starts decoding from the previous result.
     */
    private String fileExtension = MediaStream.BASE_STREAM_EXT;
    /**
     * Created on first need by createStream and set back to null by close. Most accesses take
     * lock, but the null checks at the top of the packet methods run before the lock is taken.
     */
    private IMediaStream stream = null;
    /**
     * Type handed to the stream map when the stream is created. Changing it after the stream
     * exists does not affect that stream.
     */
    private String streamType;

    private final IApplicationInstance appInstance;
    /**
     * Monitor guarding the stream reference and every timecode field below.
     */
    private final Object lock = new Object();

    /**
     * Largest timecode seen across audio, video and data packets. It starts at 0, so negative
     * timecodes never lower it.
     */
    private long maxTimecode = 0;
    /**
     * A value of -1 means no packet of that kind has arrived yet. Each previous field holds the
     * last value from before the most recent packet, which the gap getters use.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long previousVideoTimecode = -1;
    private long previousAudioTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * When true, data packets are also sent to the stream's data callback through
     * sendDataCallback.
     */
    private boolean publishDataEvents = true;
    /**
     * This field and the three below hold reassembly state for incremental data packets.
     * startDataData sets them, addDataDataInc fills them, and they are touched outside lock.
     */
    private int bufferedBytes = 0;
    private int dataType = 18;
    private long dataTimecode = 0;
    private byte dataBuffer[] = null;

    /**
     * Resolves the instance name through a helper call and delegates to the three-argument
     * factory, so it returns null under the same conditions.
     */
    public static Publisher createInstance(IVHost vhost, String appName)
    {
        int replace = PublishingProviderBase$1.replace();
        return createInstance(vhost, appName, PublishingProviderBase$1.replace(43 * 15,
                replace * 5 % replace != 0 ? PlaylistItem$1.equals("", 84) : ""));
    }

    /**
     * Looks up the application instance on the virtual host. If there is none, it logs a warning
     * that includes appName and returns null instead of throwing, so callers must check the
     * result.
     */
    public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
    {
        Publisher publisher = null;

        IApplicationInstance appInstance = vhost.getApplicationInstance(appName, appInstanceName);

        if (appInstance == null)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
            int replace = PublishingProviderBase$1.replace();
            String prefix = PublishingProviderBase$1.replace(621 / 132,
                    replace * 5 % replace == 0 ? "" : PlaylistItem$1.equals("", 5));
            int replace1 = PublishingProviderBase$1.replace();
            logger.warn(prefix + appName + PublishingProviderBase$1.replace(51 * 27,
                    replace1 * 3 % replace1 == 0 ? "" : PlaylistItem$1.equals("", 27)));

            // publisher is still null on this path.
            return publisher;
        }
        publisher = new Publisher(appInstance);
        return publisher;
    }

    /**
     * Returns null for a null appInstance. Otherwise it returns a new publisher that is already
     * registered with that instance.
     */
    public static Publisher createInstance(IApplicationInstance appInstance)
    {
        Publisher publisher = null;

        if (appInstance != null)
        {
            publisher = new Publisher(appInstance);
        }
        return publisher;
    }

    /**
     * Private, so every publisher is built through a factory. It sets a default stream type from a
     * helper call and registers itself with the instance; close() undoes that with
     * removePublisher.
     */
    private Publisher(IApplicationInstance appInstance)
    {
        int equals = PlaylistItem$1.equals();
        streamType = PlaylistItem$1.equals(equals * 4 % equals == 0 ? "" : PlaylistItem$1.equals("", 79), 836 / 246);
        this.appInstance = appInstance;
        appInstance.addPublisher(this);
    }

    /**
     * Returns null before the first publish or createStream call, and again after close.
     */
    public IMediaStream getStream()
    {
        synchronized (lock)
        {
            return stream;
        }
    }

    public String getStreamType()
    {
        return streamType;
    }

    /**
     * Takes effect only if called before the stream is created, because createStream reads
     * streamType once.
     */
    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    /**
     * Delegates with options supplied by a helper call; see publish(String, String) for how
     * options set the record and append flags.
     */
    public void publish(String name)
    {
        int equals = PlaylistItem$1.equals();
        publish(name, PlaylistItem$1.equals(equals * 5 % equals != 0 ? PlaylistItem$1.equals("", 120) : "", 1003 / 184));
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    /**
     * The next publish overwrites this value with the extension decoded from the stream name.
     */
    public void setFileExtension(String ext)
    {
        fileExtension = ext;
    }

    public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

    /**
     * Only streams that implement IMediaStreamTimecodeControl get their timecodes reset; other
     * streams keep theirs. The Publisher's own last, previous and max fields are never reset here.
     */
    private final void resetTimecodes()
    {
    	if (stream instanceof IMediaStreamTimecodeControl)
    	{
    		int equals = PlaylistItem$1.equals();
    		WMSLoggerFactory.getLogger(Publisher.class).debug(PlaylistItem$1.equals(equals * 5 % equals != 0 ? PlaylistItem$1.equals("", 105) : "", 29 * 33));

    		((IMediaStreamTimecodeControl) stream).resetTimecodes();

    	}
    }

    /**
     * A null name selects the stop branch of publish. Because publish calls createStream first,
     * calling this with no stream creates one and then tears it down.
     */
    public void unpublish()
    {
        publish(null, null);
    }

    /**
     * Not locked itself; publish calls it while holding lock. A stream is created only when none
     * exists, so one stream is reused across publish and unpublish cycles until close sets the
     * field back to null.
     */
    public void createStream() {

        MediaStreamMap streamMap = appInstance.getStreams();
        if (stream == null) {
            stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);
            stream.setMergeOnMetadata(false);
            stream.setPublisherStream(true);

            // Logs an informational event with code 200 for the new stream.
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            int replace = PublishingProviderBase$1.replace();
            String category = PublishingProviderBase$1.replace(1 - 34,
                    replace * 4 % replace == 0 ? "" : PublishingProviderBase$1.replace(97, ""));
            int replace1 = PublishingProviderBase$1.replace();
            logger.info(null, stream, category, PublishingProviderBase$1.replace(47 - 1,
                    replace1 * 2 % replace1 != 0 ? PlaylistItem$1.equals("", 74) : ""), 200, null);
        }
    }

    /**
     * Clears only the stream's name from the map and keeps the stream object here. close, by
     * contrast, removes the stream from the map by its source. Does nothing when there is no
     * stream.
     */
    public void unregisterStreamFromStreamMap() {
        synchronized (lock) {
            if (stream != null) {
                this.appInstance.getStreams().clearStreamName(stream.getName(), stream);
            }
        }
    }

    /**
     * Holds lock for the whole call, so packet methods block while a publish or unpublish is in
     * progress. Both branches rely on createStream having made the stream non-null.
     */
    public void publish(String name, String options)
    {
        synchronized (lock)
        {
            MediaStreamMap streamMap = appInstance.getStreams();

            createStream();

		    // Stop branch. The stream's name is never cleared here, so the later log entries and
		    // notifyActionUnPublish still receive the name set by the last publish.
		    if (name == null)
		    {
		        stream.close();
		        streamMap.notifyPlayUnpublish(stream);
		        stream.publish();
		        stream.stopPublishing();

		        streamMap.clearStreamName(stream.getName(), stream);

		        // Recording streams get an extra log entry, with the stream name, when they stop.
		        if (stream.isRecord())
		        {
		            int replace = PublishingProviderBase$1.replace();
		            String category = PublishingProviderBase$1.replace(31 * 63,
		                    replace * 4 % replace == 0 ? "" : PublishingProviderBase$1.replace(94, ""));
		            int replace1 = PublishingProviderBase$1.replace();
		            WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, category, PublishingProviderBase$1.replace(369 / 53,
		                    replace1 * 5 % replace1 == 0 ? "" : PublishingProviderBase$1.replace(65, "")), 200, stream.getName());
		        }

		        int replace = PublishingProviderBase$1.replace();
		        String category = PublishingProviderBase$1.replace(13 + 91,
		                replace * 5 % replace == 0 ? "" : PublishingProviderBase$1.replace(77, ""));
		        int replace1 = PublishingProviderBase$1.replace();
		        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, category, PublishingProviderBase$1.replace(114 - 66,
		                replace1 * 4 % replace1 != 0 ? PublishingProviderBase$1.replace(118, "") : ""), 200, stream.getName());
		        // Passes the record and append flags left on the stream by the last publish.
		        stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

		        // Packetizers are closed before the timecodes are reset, so a later publish on
		        // this reused stream starts from reset timecodes where the stream supports that.
		        stream.closeLiveStreamPacketizers();

				resetTimecodes();
		    }
		    else
		    {
		        boolean record = false;
		        boolean append = false;

		        String queryStr = "";

		        // The decoder returns the name at index 0 and the extension at index 1. The
		        // extension is stored in the field, so it persists beyond this call.
		        String[] decodedName = ModuleUtils.decodeStreamExtension(name, fileExtension);

		        name = decodedName[0];
		        fileExtension = decodedName[1];

		        // hasStreamExtension is true when the name contains a marker string supplied by a
		        // helper call.
		        int replace = PublishingProviderBase$1.replace();
		        boolean hasStreamExtension = name.indexOf(PublishingProviderBase$1.replace(26 + 26,
		                replace * 4 % replace != 0 ? PublishingProviderBase$1.replace(75, "") : "")) >= 0;

		        // When the marker is absent and pos is not negative, the name is split at pos and
		        // the character at pos is dropped. For example, with pos 5 in a 10-character name,
		        // characters 6 to 9 become the query string and 0 to 4 become the name.
		        int pos = name.indexOf("");
		        if (!hasStreamExtension && pos >= 0)
		        {
		            queryStr = name.substring(pos + 1);

		            name = name.substring(0, pos);
		        }

		        // record starts false on every publish. append starts from the stream's current
		        // flag and can only be set true below, so once set it stays set across publishes
		        // on this stream.
		        record = false;
		        append = stream.isAppend();

		        // options is compared case-insensitively with three helper-supplied strings.
		        // Matching either of the first two sets record, and matching the third sets
		        // append. A null options leaves record false and append unchanged.
		        if (options != null)
		        {
		            int replace1 = PublishingProviderBase$1.replace();
		            if (options.compareToIgnoreCase(PublishingProviderBase$1.replace(11 * 5,
		                    replace1 * 5 % replace1 == 0 ? "" : PlaylistItem$1.equals("", 86))) != 0)
		            {
		                int replace2 = PublishingProviderBase$1.replace();
		                if (options.compareToIgnoreCase(PublishingProviderBase$1.replace(954 / 246,
		                        replace2 * 4 % replace2 == 0 ? "" : PublishingProviderBase$1.replace(115, ""))) == 0)
		                    record = true;
		            }
		            else
		                record = true;

		            int replace2 = PublishingProviderBase$1.replace();
		            if (options.compareToIgnoreCase(PublishingProviderBase$1.replace(46 + 3,
		                    replace2 * 4 % replace2 == 0 ? "" : PublishingProviderBase$1.replace(9, ""))) == 0)
		                append = true;
		        }

		        // A name already in the map only produces a warning; publishing goes ahead anyway.
		        if (streamMap.getStream(name) != null)
		        {
		            int replace1 = PublishingProviderBase$1.replace();
		            WMSLoggerFactory.getLogger(Publisher.class).warn(PublishingProviderBase$1.replace(19 * 63,
		                    replace1 * 4 % replace1 != 0 ? PublishingProviderBase$1.replace(117, "") : "") + name);
		        }

		        // All stream state is set before startPublishing and the two notifications, so
		        // listeners called afterwards see the new name, flags, extension and query string.
		        stream.setOpen(true);
		        stream.setPlay(false);
		        stream.setRecord(record);
		        stream.setAppend(append);
		        stream.setName(name);
		        stream.setExt(fileExtension);
		        stream.setQueryStr(queryStr);
		        stream.startPublishing();

		        streamMap.notifyPlayPublish(stream);

		        stream.notifyActionPublish(name, record, append);

		        int replace1 = PublishingProviderBase$1.replace();
		        String category = PublishingProviderBase$1.replace(43 + 56,
		                replace1 * 2 % replace1 != 0 ? PublishingProviderBase$1.replace(15, "") : "");
		        int replace2 = PublishingProviderBase$1.replace();
		        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, category, PublishingProviderBase$1.replace(7 * 61,
		                replace2 * 2 % replace2 != 0 ? PublishingProviderBase$1.replace(3, "") : ""), 200, name);

		        // Recording publishes log a second informational entry with the name.
		        if (record)
		        {
		            int replace3 = PublishingProviderBase$1.replace();
		            String recordCategory = PublishingProviderBase$1.replace(47 * 21,
		                    replace3 * 2 % replace3 == 0 ? "" : PublishingProviderBase$1.replace(96, ""));
		            int replace4 = PublishingProviderBase$1.replace();
		            WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, recordCategory, PublishingProviderBase$1.replace(37 * 33,
		                    replace4 * 2 % replace4 != 0 ? PublishingProviderBase$1.replace(19, "") : ""), 200, name);
		        }
		        return;
		    }
        }
    }
    
    /**
     * Sends the whole array from offset 0. A null data throws NullPointerException when
     * data.length is read.
     */
    public void addVideoData(byte[] data, long timecode)
    {
    	addVideoData(data, 0, data.length, timecode);
    }

    public void addVideoData(byte[] data, int size, long timecode)
    {
    	addVideoData(data, 0, size, timecode);
    }

    public void addVideoData(byte[] data, int offset, int size, long timecode)
    {
    	addVideoData(data, offset, size, timecode, null);
    }

    /**
     * Sends a complete video packet; with no stream, it logs an error and drops the data. Under
     * lock it copies lastVideoTimecode into previousVideoTimecode before updating it, so the gap
     * getter compares the two most recent video packets. For example, packets at 1000 and 1033
     * give a gap of 33.
     */
    public void addVideoData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(7 * 33,
			        replace * 5 % replace == 0 ? "" : PlaylistItem$1.equals("", 12)));
        	return;
        }

        synchronized (lock)
        {
            previousVideoTimecode = lastVideoTimecode;

            stream.setVideoTC(timecode, true);
            stream.setVideoSize(size);
            if (muxedExtensionData != null)
                stream.addVideoExtraData(muxedExtensionData);
            stream.startVideoPacket();
            stream.addVideoData(data, offset, size);
            stream.incrementMediaInBytes(size);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Opens a video packet whose payload arrives later through addVideoDataInc. It announces the
     * size but adds and counts no bytes. Timecode bookkeeping matches addVideoData.
     */
    public void startVideoData(int size, long timecode)
    {
    	startVideoData(size, timecode, null);
    }

    public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(31 * 23,
			        replace * 3 % replace != 0 ? PublishingProviderBase$1.replace(6, "") : ""));
        	return;
        }

        synchronized (lock)
        {
            previousVideoTimecode = lastVideoTimecode;

            stream.setVideoTC(timecode, true);
            stream.setVideoSize(size);
            if (muxedExtensionData != null)
                stream.addVideoExtraData(muxedExtensionData);
            stream.startVideoPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }
    
    /**
     * Appends bytes to the packet opened by startVideoData and counts them, without touching any
     * timecode. Nothing here checks the pieces against the announced size.
     */
    public void addVideoDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
			int equals = PlaylistItem$1.equals();
			WMSLoggerFactory.getLogger(Publisher.class).error(PlaylistItem$1.equals(equals * 5 % equals != 0
			        ? PlaylistItem$1.equals("", 96) : "", 44 - -23));
        	return;
        }

        synchronized (lock)
        {
            stream.addVideoData(data, offset, size);
            stream.incrementMediaInBytes(size);
        }
    }

    public void startAudioData(int size, long timecode)
    {
    	startAudioData(size, timecode, null);
    }

    /**
     * Audio counterpart of startVideoData: it sets timecode, size and optional extra data, then
     * opens the packet with no payload.
     */
    public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(412 / 59,
			        replace * 3 % replace != 0 ? PublishingProviderBase$1.replace(80, "") : ""));
        	return;
        }

        synchronized (lock)
        {
            previousAudioTimecode = lastAudioTimecode;

            stream.setAudioTC(timecode, true);
            stream.setAudioSize(size);
            if (muxedExtensionData != null)
                stream.addAudioExtraData(muxedExtensionData);
            stream.startAudioPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    /**
     * Appends audio bytes to the packet opened by startAudioData, with no timecode changes.
     */
    public void addAudioDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(7 * 23,
			        replace * 3 % replace != 0 ? PlaylistItem$1.equals("", 55) : ""));
        	return;
        }

        synchronized (lock)
        {
            stream.addAudioData(data, offset, size);
            stream.incrementMediaInBytes(size);
        }
    }
    
    /**
     * Sends the whole array from offset 0. A null data throws NullPointerException.
     */
    public void addAudioData(byte[] data, long timecode)
    {
    	addAudioData(data, 0, data.length, timecode);
    }

    public void addAudioData(byte[] data, int size, long timecode)
    {
    	addAudioData(data, 0, size, timecode);
    }

    public void addAudioData(byte[] data, int offset, int size, long timecode)
    {
    	addAudioData(data, offset, size, timecode, null);
    }

    /**
     * Audio counterpart of the full addVideoData: it shifts lastAudioTimecode into
     * previousAudioTimecode, then updates the max and last audio timecodes.
     */
    public void addAudioData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
        if (stream == null)
        {
			int equals = PlaylistItem$1.equals();
			WMSLoggerFactory.getLogger(Publisher.class).error(PlaylistItem$1.equals(equals * 2 % equals == 0
			        ? "" : PublishingProviderBase$1.replace(5, ""), -16 - 45));
        	return;
        }

        synchronized (lock)
        {
            previousAudioTimecode = lastAudioTimecode;

            stream.setAudioTC(timecode, true);
            stream.setAudioSize(size);
            if (muxedExtensionData != null)
                stream.addAudioExtraData(muxedExtensionData);
            stream.startAudioPacket();
            stream.addAudioData(data, offset, size);
            stream.incrementMediaInBytes(size);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    public void addDataData(byte[] data, long timecode)
    {
    	addDataData(data, 0, data.length, timecode);
    }

    public void addDataData(byte[] data, int size, long timecode)
    {
    	addDataData(data, 0, size, timecode);
    }

    /**
     * Casts the stream to MediaStream to reach its data callback. Any exception, including a
     * failed cast, is caught and logged, so callback failures never reach the caller's data path.
     * It is called without holding lock.
     */
    private void sendDataCallback(int dataType, long timecode, byte[] data, int offset, int size)
    {
        try
        {
        	MediaStream mediaStream = (MediaStream) stream;
  			mediaStream.sendDataToCallback(dataType, timecode, data, offset, size);        	
        } catch (Exception e)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(9 * 33,
			        replace * 4 % replace != 0 ? PlaylistItem$1.equals("", 76) : ""), e);
        }
    }

    public void addDataData(byte[] data, int offset, int size, long timecode)
    {
    	addDataData(data, offset, size, timecode, null);	
    }

    /**
     * Every data packet sent here has type 18, because the local variable hides the field. After
     * the lock is released, and only if publishDataEvents is set, the same slice of the caller's
     * array goes to the callback.
     */
    public void addDataData(byte[] data, int offset, int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
    	if (stream == null)
        {
			int equals = PlaylistItem$1.equals();
			WMSLoggerFactory.getLogger(Publisher.class).error(PlaylistItem$1.equals(equals * 2 % equals == 0
			        ? "" : PublishingProviderBase$1.replace(17, ""), 33 * 15));
        	return;
        }

		int dataType = 18;
		
		
        synchronized (lock)
        {
            stream.setDataType(dataType);
            stream.setDataTC(timecode, true);
            stream.setDataSize(size);
            if (muxedExtensionData != null)
                stream.addDataExtraData(muxedExtensionData);
            stream.startDataPacket();
            stream.addDataData(data, offset, size);
            stream.incrementMediaInBytes(size);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
        
        if (publishDataEvents)
        	sendDataCallback(dataType, timecode, data, offset, size);
    }    

    public void startDataData(int size, long timecode)
    {
    	startDataData(size, timecode, null);
    }

    /**
     * Opens a data packet whose payload arrives through addDataDataInc. When events are on, it
     * also allocates a buffer of exactly size bytes to reassemble the payload for the callback. A
     * new start discards any partly filled earlier buffer, and a negative size throws
     * NegativeArraySizeException.
     */
    public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> muxedExtensionData)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(226 / 66,
			        replace * 4 % replace == 0 ? "" : PlaylistItem$1.equals("", 53)));
        	return;
        }

		int dataType = 18;
		
        synchronized (lock)
        {
            stream.setDataType(dataType);
            stream.setDataTC(timecode, true);            
            stream.setDataSize(size);            
            if (muxedExtensionData != null)
                stream.addDataExtraData(muxedExtensionData);
            stream.startDataPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
        
        if (publishDataEvents)
        {
        	bufferedBytes = 0;
        	this.dataType = dataType;
        	this.dataTimecode = timecode;
        	dataBuffer = new byte[size];
        }
    }    
    
    /**
     * Forwards each piece to the stream, then copies it into the reassembly buffer. For example,
     * with a start size of 10 and pieces of 4 and 6, bufferedBytes reaches 10 and the callback
     * gets all 10 bytes. A piece that would pass the end, such as 7 after 4, is not copied, and no
     * callback fires for it.
     */
    public void addDataDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
			int replace = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(Publisher.class).error(PublishingProviderBase$1.replace(99 - 21,
			        replace * 2 % replace == 0 ? "" : PublishingProviderBase$1.replace(34, "")));
        	return;
        }

        synchronized (lock)
        {
            stream.addDataData(data, offset, size);
            stream.incrementMediaInBytes(size);
        }
        
        if (publishDataEvents)
        {
    		if (dataBuffer != null)    			
    		{
    			if (bufferedBytes + size <= dataBuffer.length)
    			{
    				System.arraycopy(data, offset, dataBuffer, bufferedBytes, size);
    				bufferedBytes+=size;
    				
    				// check if we have the full package and send it to the callback
    				if (bufferedBytes >= dataBuffer.length)
    				{
    					sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
    		        	bufferedBytes = 0;
    		        	dataBuffer = null;
    				}
    			}
    		}       	
        	
        }
    }     
    
    /**
     * Does nothing when there is no stream.
     */
    public void flush()
    {
        synchronized (lock)
        {
            if (stream != null)
                stream.flush();
        }
    }

    /**
     * Removes the stream from the map by its source and drops the reference, so later packet calls
     * log an error and a later publish creates a fresh stream. removePublisher runs outside the
     * lock, even when there was no stream.
     */
    public void close()
    {
        synchronized (lock)
        {
            if (stream != null)
            {
            	appInstance.getStreams().removeStream(stream.getSrc());
                stream = null;
            }
        }
        appInstance.removePublisher(this);
    }

    /**
     * Returns 0 until the first packet with a positive timecode arrives.
     */
    public long getMaxTimecode()
    {
    	synchronized(lock)
    	{
    		return maxTimecode;
    	}
    }

    public long getLastAudioTimecode()
    {
    	synchronized(lock)
    	{
    		return lastAudioTimecode;
    	}
    }
    
    /**
     * Difference between the two most recent audio timecodes. Before any audio both are -1, giving
     * 0. After the first packet at 500, the result is 500 minus -1, which is 501. A backward
     * timecode step gives a negative difference, which is reported as -1.
     */
    public long getLastGapAudioTimecode()
    {
    	synchronized(lock)
    	{
    		long tc = lastAudioTimecode - previousAudioTimecode;
    		if (tc < 0)
    			tc = -1;
    		return tc;
    	}
    }


    public long getLastVideoTimecode()
    {
    	synchronized(lock)
    	{
    		return lastVideoTimecode;
    	}
    }

    /**
     * Video counterpart of getLastGapAudioTimecode, with the same -1 rules.
     */
    public long getLastGapVideoTimecode()
    {
    	synchronized(lock)
    	{
    		long tc = lastVideoTimecode - previousVideoTimecode;
    		if (tc < 0)
    			tc = -1;
    		return tc;
    	}
    }
    
    public long getLastDataTimecode()
    {
    	synchronized(lock)
    	{
    		return lastDataTimecode;
    	}
    }

	/**
	 * Read without lock. A change applies from the next data packet or start call; a reassembly
	 * already in progress keeps its buffer.
	 */
	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}    
}
