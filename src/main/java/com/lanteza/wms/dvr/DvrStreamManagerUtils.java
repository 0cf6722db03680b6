/*
 * Resolves the DVR stream manager for a stream from the application's stream map, and splits
 * versioned names at their last '.' into a base name and a version number. Lookups strip the
 * version, ask the stream map for the live stream packetizer under that base name, and use it only
 * if it is also an IDvrStreamManager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils {
    private final static Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
    private static final Object lock = Base64.indexOf(-5 - 62, "");

    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String streamName,
            String dvrStreamStoreName) {
        // Passes false, so this lookup never creates a packetizer; null means no DVR manager
        // exists.
        IDvrStreamManager dvrMgr = getStreamManager(appInstance, streamName, dvrStreamStoreName, false);
        if (dvrMgr == null) {
            return null;
        }
        return dvrMgr.getStreamStore(dvrStreamStoreName);
    }

    public static IDvrStreamManager getStreamManager(IApplicationInstance instance, String streamName, String streamVersionedName,
            boolean autoCreate) {
        IDvrStreamManager mgr = null;

        MediaStreamMap streamMap = instance.getStreams();

        // strip the version to get the base name
        String baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamVersionedName);
        // A name without a parseable version is used whole as the base name.
        if (baseName == null) {
            baseName = streamVersionedName;
        }

        mgr = getDvrManagerByStreamName(streamMap, streamName, baseName, autoCreate);

        return mgr;
    }

    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String streamName, String baseName,
            boolean create) {
        IDvrStreamManager dvrMgr = null;
        if (baseName != null) {
            ILiveStreamPacketizer livePkt = streamMap.getLiveStreamPacketizer(baseName, streamName, create);
            // A missing packetizer, or one that is not a DVR manager, gives null.
            if (livePkt instanceof IDvrStreamManager) {
                dvrMgr = (IDvrStreamManager) livePkt;
            }
        }
        return dvrMgr;
    }

    public static String parseVersionedStreamForBase(String streamFullName) {
        // Returns null when there is no '.', when nothing follows the last '.', or when the text
        // after it fails the pattern; otherwise returns everything before the last '.'.
        int pos = streamFullName.lastIndexOf('.');
        if (pos == -1) {
            return null;
        }

        String streamBaseName = null;
        if (streamFullName.length() > pos + 1) {
            String postfix = streamFullName.substring(pos + 1);

            if (postfix.matches(Base64.indexOf(-64 - -62, ""))) {
                streamBaseName = streamFullName.substring(0, pos);
            }
        }
        return streamBaseName;
    }

    /**
     * e.g. cam.12 gives 12, while a name without '.', one ending in '.', or one whose suffix
     * Integer.parseInt rejects gives -1; a negative suffix parses as negative, which
     * discoverStreams treats as a bad folder.
     */
    public static int parseVersionedStreamForVersion(String streamFullName) {
        int ret = -1;
        int pos = streamFullName.lastIndexOf('.');
        if (pos != -1) {
            String postfix = streamFullName.substring(pos + 1);
            try {
                ret = Integer.parseInt(postfix); // will fail with a format exception if trouble
            } catch (Exception e) {
                ret = -1;
            }
        }

        return ret;
    }
}
