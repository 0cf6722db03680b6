package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
    private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;
    private int maxChunkCount = 10;
    private int logChunkLimit = 10;
    private int playlistChunkCount = 3;
    private int minChunkCount = 1;
    private int maxChunkCount2 = 3;
    private int chunkDurationTarget = 10000;
    private int targetChunkCount = 3;
    private int maxChunkDuration2 = -1;
    private int minChunkDuration = 0;
    private boolean autoAdjustDurationIfOutOfBounds = false;
    private boolean alwaysReloadManifest = false;
    private int chunkCounter = 0;
    private boolean alignChunksToKeyframes = false;
    private Object bufferLock = new Object();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> webVttChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
    private Map<Long, Integer> chunkIndexByTime = new HashMap<Long, Integer>();
    private Map<Long, Integer> audioChunkIndexByTime = new HashMap<Long, Integer>();
    private Map<Long, Integer> timestampIndexC = new HashMap<Long, Integer>();
    private int lastChunkIndex = 0;
    private int chunkCount = 0;
    private int endChunkTSCount = 0;
    String PlaylistStr = JSON.concat("", 147 / 36);
    String PlaylistStrAudio = Base64.indexOf(47 * 59,
            "");
    String PlaylistStrVideo = Base64.indexOf(-2 - -4, "");
    String codecs1 = null;
    String resolutionStr = null;
    String codecs2 = null;
    private Object playlistLock = new Object();
    private long repeaterSequence = 0L;
    private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
    private int chunkType = -1;
    private int videoCodecType = -1;
    private int audioCodecType2 = -1;
    private LiveStreamPacketizerCupertinoChunk currentChunk = null;
    private LiveStreamPacketizerCupertinoChunk audioChunk = null;
    private LiveStreamPacketizerCupertinoChunk videoChunk = null;
    private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
    private MediaCodecInfoVideo lastVideoCodecInfo = null;
    private MediaCodecInfoAudio audioCodecInfo = null;
    private BitrateCalculator bitrateCalcA = null;
    private IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2 = null;
    private long lastMainTimecode = -1L;
    private long initialTimecode = -1L;
    
    public void endChunkTS(final long timecode, final Map<String, Map<String, String>> headers, final String pdt)
    {
        this.touch(System.currentTimeMillis());
        this.mergeUserManifestHeaders(this.currentChunk, headers);
        if (pdt != null && this.currentChunk != null) {
            this.currentChunk.setProgramDateTime(pdt);
        }
        if (this.currentChunk != null) {
            long duration = timecode - this.currentChunk.getStartTimecode();
            if (this.autoAdjustDurationIfOutOfBounds && (duration < this.minChunkDuration || (this.maxChunkDuration2 > 0 && duration > this.maxChunkDuration2))) {
                final long calcDuration = this.currentChunk.getCalcDuration();
                this.currentChunk.setDurationDiscontinuity(true);
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).warn(JSON.concat("", 57 - -43) + this.getContextStr() + JSON.concat("", 17 - -61) + duration + JSON.concat("", 118 + 13) + this.chunkDurationTarget + JSON.concat("", 79 - 48) + this.minChunkDuration + "" + this.maxChunkDuration2 + Base64.indexOf(39 * 37, "") + calcDuration + JSON.concat("", 51 + 67));
                duration = calcDuration;
            }
            this.currentChunk.setDuration(duration);
            boolean newCodecInfo = false;
            if (this.audioCodecInfo != null && this.currentChunk.getCodecInfoAudio() != null && !this.audioCodecInfo.equals(this.currentChunk.getCodecInfoAudio())) {
                newCodecInfo = true;
            }
            if (this.lastVideoCodecInfo != null && this.currentChunk.getCodecInfoVideo() != null && !this.lastVideoCodecInfo.equals(this.currentChunk.getCodecInfoVideo())) {
                newCodecInfo = true;
            }
            this.audioCodecInfo = this.currentChunk.getCodecInfoAudio();
            this.lastVideoCodecInfo = this.currentChunk.getCodecInfoVideo();
            this.currentChunk.setNewCodecInfo(newCodecInfo);
        }
        if (this.dataHandler2 != null) {
            try {
                this.dataHandler2.onFillChunkEnd(this.currentChunk, timecode);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(JSON.concat("", 25 * 51), e);
            }
        }
        try {
            if (this.currentChunk != null) {
                final CupertinoRepeaterHolder repChunk = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), timecode, this.currentChunk.getUserManifestHeaders().getHeaders(), this.currentChunk.getProgramDateTime());
                ++this.repeaterSequence;
                synchronized (this.bufferLock) {
                    this.repeaterHolders.add(repChunk);
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(Base64.indexOf(1549 / 246, "") + this.getContextStr() + JSON.concat("", 19 * 7), e);
        }
        try {
            if (this.currentChunk != null) {
                if (this.logChunkLimit >= 0 && (this.logChunkLimit == 0 || this.chunkCount <= this.logChunkLimit)) {
                    String msg = this.getCodecName(this.chunkType);
                    if (this.chunkType == 1) {
                        msg = msg + "" + ((this.videoCodecType == -1) ? Base64.indexOf(54 - 46, "") : FLVUtils.videoCodecToString(this.videoCodecType)) + "" + ((this.audioCodecType2 == -1) ? Base64.indexOf(95 + 125, "") : FLVUtils.audioCodecToString(this.audioCodecType2)) + "";
                    }
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).info(Base64.indexOf(480 / 132, "") + this.getContextStr() + JSON.concat("", 19 - -45) + JSON.concat("", 244 / 35) + this.currentChunk.getChunkIndex() + (this.isCustomChunkId() ? ("" + this.currentChunk.getChunkIndexForPlaylist() + "") : "") + JSON.concat("", 401 / 98) + msg + Base64.indexOf(-16 - 35, "") + this.currentChunk.getAudioCount() + "" + this.currentChunk.getVideoCount() + "" + this.currentChunk.getVideoKeyCount() + JSON.concat("", 1 - 27) + this.currentChunk.getDuration());
                }
                ++this.chunkCount;
                if (this.alignChunksToKeyframes) {
                    long blockLen = 0L;
                    final long dataLen = this.currentChunk.getDataSize();
                    for (final LiveStreamingCupertinoBlock block : this.currentChunk.getBlockList()) {
                        blockLen += (long) block.getLen();
                    }
                    final double pct = (blockLen - dataLen) * 10000L / dataLen / 100.0;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).info(JSON.concat("", 11 + 67) + this.getContextStr() + Base64.indexOf(-29 - 33, "") + this.currentChunk.getChunkIndex() + (this.isCustomChunkId() ? ("" + this.currentChunk.getChunkIndexForPlaylist() + "") : "") + JSON.concat("", 25 * 45) + blockLen + "" + dataLen + JSON.concat("", 311 / 91) + pct + "");
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(Base64.indexOf(377 / 108, "") + this.getContextStr() + Base64.indexOf(86 + 18, ""), e);
        }
        try {
            int currentChunkAudioIndex = this.lastChunkIndex;
            synchronized (this.bufferLock) {
                if (this.currentChunk != null) {
                    this.bitrateCalcA.addChunk(this.currentChunk.getSize(), this.currentChunk.getDuration());
                    this.audioChunks.put(this.currentChunk.getChunkIndex(), this.currentChunk);
                    currentChunkAudioIndex = this.currentChunk.getChunkIndex();
                }
                this.trimChunks(currentChunkAudioIndex);
                this.writeAudioPlaylist();
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(Base64.indexOf(656 / 155, "") + this.getContextStr() + Base64.indexOf(31 * 49, ""), e);
        }
        ++this.endChunkTSCount;
    }
    
    public void endChunkSubtitles(long timecode)
    {
        this.touch(System.currentTimeMillis());
        long vttEndTime = -1L;
        long vttStartTime = -1L;
        try {
            final ILiveTimedTextProvider liveTimedTextProvider = this.getCaptionProvider();
            if (liveTimedTextProvider != null && liveTimedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class)) {
                final ITimedTextProviderWebVTT captionProvider = (ITimedTextProviderWebVTT)liveTimedTextProvider;
                final long startTimecode = this.lastMainTimecode;
                final long endTimecode = timecode;
                for (final String language : (List<String>) (List) captionProvider.getTimedTextRepresentation().getLanguageKeys()) {
                    final TimedTextWebVTTDataSet webVTTDataSet = captionProvider.getTimedTextWebVTT(language, startTimecode, endTimecode);
                    this.subtitleChunk.addRendition(language, webVTTDataSet);
                    final Iterator iterator = webVTTDataSet.getTimedTextMap().values().iterator();
                    while (iterator.hasNext()) {
                        final TimedTextEntry vtt = (TimedTextWebVTT) iterator.next();
                        if (vtt.getEndTime() > vttEndTime) {
                            vttEndTime = vtt.getEndTime();
                        }
                        if (vtt.getStartTime() > vttStartTime) {
                            vttStartTime = vtt.getStartTime();
                        }
                    }
                }
            }
            if (vttEndTime == -1L) {
                this.initialTimecode = timecode;
            }
            else {
                this.initialTimecode = Math.max(vttStartTime + 1L, timecode - 5000L);
            }
            this.subtitleChunk.setDuration(this.initialTimecode - this.lastMainTimecode);
            this.endChunkSubtitlesRepeater(this.subtitleChunk);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(Base64.indexOf(20 + 77, "") + this.getContextStr() + JSON.concat("", 27 - 18), e);
        }
    }
    
    public void endChunkSubtitlesRepeater(final LiveStreamPacketizerWebVTTChunk webVTTChunk) {
        if (webVTTChunk != null) {
            final CupertinoRepeaterHolder repHolder = new CupertinoRepeaterHolder(this.repeaterSequence, webVTTChunk);
            repHolder.setRepeaterType(20);
            ++this.repeaterSequence;
            synchronized (this.bufferLock) {
                this.repeaterHolders.add(repHolder);
            }
        }
        try {
            int currentChunkWebVttIndex = this.lastChunkIndex;
            synchronized (this.bufferLock) {
                if (webVTTChunk != null) {
                    this.webVttChunks.put(webVTTChunk.getChunkIndex(), webVTTChunk);
                    currentChunkWebVttIndex = webVTTChunk.getChunkIndex();
                }
                this.trimSubtitleChunks(currentChunkWebVttIndex);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(JSON.concat("", 29 + 10) + this.getContextStr() + Base64.indexOf(381 / 82, ""), e);
        }
        this.audioChunk = null;
    }
    
    public void addToChunkAudioTS(final CupertinoTSHolder chunk) {
        this.touch(System.currentTimeMillis());
        if (this.audioChunk != null) {
            final CupertinoRepeaterHolder repChunk = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), chunk);
            repChunk.setRepeaterType(13);
            ++this.repeaterSequence;
            synchronized (this.bufferLock) {
                this.repeaterHolders.add(repChunk);
            }
            final byte[] block = chunk.getBlock();
            final int type = chunk.getType();
            switch (type) {
                case 8: {
                    this.audioChunk.incAudioCount();
                    break;
                }
                case 9: {
                    this.audioChunk.incVideoCount();
                    if (chunk.isKey()) {
                        this.audioChunk.incVideoKeyCount();
                        break;
                    }
                    break;
                }
            }
            this.audioChunk.addBlock(block, chunk.getOffset(), chunk.getLen());
            this.audioChunk.incDataSize(chunk.getDataLen());
        }
    }
    
    public void addToChunkVideoTS(final CupertinoTSHolder chunk) {
        this.touch(System.currentTimeMillis());
        if (this.videoChunk != null) {
            final CupertinoRepeaterHolder repChunk = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), chunk);
            repChunk.setRepeaterType(16);
            ++this.repeaterSequence;
            synchronized (this.bufferLock) {
                this.repeaterHolders.add(repChunk);
            }
            final byte[] block = chunk.getBlock();
            final int type = chunk.getType();
            switch (type) {
                case 8: {
                    this.videoChunk.incAudioCount();
                    break;
                }
                case 9: {
                    this.videoChunk.incVideoCount();
                    if (chunk.isKey()) {
                        this.videoChunk.incVideoKeyCount();
                        break;
                    }
                    break;
                }
            }
            this.videoChunk.addBlock(block, chunk.getOffset(), chunk.getLen());
            this.videoChunk.incDataSize(chunk.getDataLen());
        }
    }
    
    public void addToChunkTS(final CupertinoTSHolder chunk)
    {
        this.touch(System.currentTimeMillis());
        if (this.currentChunk != null) {
            final CupertinoRepeaterHolder repChunk = new CupertinoRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), chunk);
            ++this.repeaterSequence;
            synchronized (this.bufferLock) {
                this.repeaterHolders.add(repChunk);
            }
            final byte[] block = chunk.getBlock();
            final int type = chunk.getType();
            switch (type) {
                case 8: {
                    this.currentChunk.incAudioCount();
                    this.currentChunk.newAudioTimecode(chunk.getTimecode());
                    break;
                }
                case 9: {
                    this.currentChunk.incVideoCount();
                    if (chunk.isKey()) {
                        this.currentChunk.incVideoKeyCount();
                    }
                    this.currentChunk.newVideoTimecode(chunk.getTimecode());
                    break;
                }
            }
            this.currentChunk.addBlock(block, chunk.getOffset(), chunk.getLen());
            this.currentChunk.incDataSize(chunk.getDataLen());
        }
        if (this.audioChunk != null) {
            final int type2 = chunk.getType();
            switch (type2) {
                case 8: {
                    this.audioChunk.newAudioTimecode(chunk.getTimecode());
                    break;
                }
                case 9: {
                    this.audioChunk.newVideoTimecode(chunk.getTimecode());
                    break;
                }
            }
        }
        if (this.videoChunk != null) {
            final int type3 = chunk.getType();
            switch (type3) {
                case 8: {
                    this.videoChunk.newAudioTimecode(chunk.getTimecode());
                    break;
                }
                case 9: {
                    this.videoChunk.newVideoTimecode(chunk.getTimecode());
                    break;
                }
            }
        }
    }
    
    public long getRepeaterLastSeqence()
    {
        long result = -1L;
        synchronized (this.bufferLock) {
            final int c = this.repeaterHolders.size();
            if (c > 0) {
                final CupertinoRepeaterHolder repChunk = this.repeaterHolders.get(c - 1);
                result = repChunk.getSequence();
            }
            return result;
        }
    }
    
    public void getRepeaterItems(final List<CupertinoRepeaterHolder> items, final long startSequence)
    {
        synchronized (this.bufferLock) {
            if (startSequence < 0L) {
                items.addAll(this.repeaterHolders);
            }
            else {
                final int c = this.repeaterHolders.size();
                if (c > 0) {
                    final int index = (int)(startSequence - this.repeaterHolders.get(0).getSequence());
                    if (index >= 0) {
                        for (int i = index; i < c; ++i) {
                            items.add(this.repeaterHolders.get(i));
                        }
                    }
                }
            }
        }
    }

    private final void trimAudioChunks(final int currentChunkAudioIndex) {
        while (this.audioChunkMap.size() > this.maxChunkCount) {
            this.audioChunkMap.remove(this.audioChunkMap.firstKey());
        }
        if (this.isCustomChunkId()) {
            this.audioChunkIndexByTime.clear();
            for (final LiveStreamPacketizerCupertinoChunk chunk : this.audioChunkMap.values()) {
                final long chunkTime = chunk.getChunkIndexByTime();
                if (chunkTime >= 0L) {
                    this.audioChunkIndexByTime.put(new Long(chunkTime), new Integer(chunk.getChunkIndex()));
                }
            }
        }
    }
    
    private final void trimVideoChunks(final int currentChunkAudioIndex) {
        while (this.videoChunks.size() > this.maxChunkCount) {
            this.videoChunks.remove(this.videoChunks.firstKey());
        }
        if (this.isCustomChunkId()) {
            this.timestampIndexC.clear();
            for (final LiveStreamPacketizerCupertinoChunk chunk : this.videoChunks.values()) {
                final long chunkTime = chunk.getChunkIndexByTime();
                if (chunkTime >= 0L) {
                    this.timestampIndexC.put(new Long(chunkTime), new Integer(chunk.getChunkIndex()));
                }
            }
        }
    }
    
    private final void trimSubtitleChunks(final int currentChunkSubtitleIndex) {
        while (this.webVttChunks.size() > this.maxChunkCount) {
            this.webVttChunks.remove(this.webVttChunks.firstKey());
        }
    }
    
    private final void trimChunks(final int currentChunkAudioIndex) {
        long startTimecode = -1L;
        while (this.audioChunks.size() > this.maxChunkCount) {
            final LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.remove(this.audioChunks.firstKey());
            if (chunk != null) {
                startTimecode = Math.max(startTimecode, chunk.getStartTimecode());
            }
        }
        if (this.isCustomChunkId()) {
            this.chunkIndexByTime.clear();
            for (final LiveStreamPacketizerCupertinoChunk chunk2 : this.audioChunks.values()) {
                final long chunkTime = chunk2.getChunkIndexByTime();
                if (chunkTime >= 0L) {
                    this.chunkIndexByTime.put(new Long(chunkTime), new Integer(chunk2.getChunkIndex()));
                }
            }
        }
        if (super.liveTimedTextProvider != null && startTimecode >= 0L) {
            super.liveTimedTextProvider.purgeCaptions(startTimecode);
        }
        // drop repeater items that belong to chunks older than the kept range
        int c = this.repeaterHolders.size();
        while (c > 0 && this.repeaterHolders.get(0).getChunkId() < currentChunkAudioIndex - this.maxChunkCount2) {
            this.repeaterHolders.remove(0);
            --c;
        }
    }
    
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(final String fileName) {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        try {
            long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
            if (this.isCustomChunkId()) {
                Integer chunkIndex = null;
                synchronized (this.bufferLock) {
                    chunkIndex = this.chunkIndexByTime.get(new Long(chunkId));
                }
                if (chunkIndex != null) {
                    chunkId = chunkIndex;
                }
            }
            if (chunkId < 0L) {
                return null;
            }
            synchronized (this.bufferLock) {
                chunk = this.audioChunks.get(new Integer((int) chunkId));
            }
        }
        catch (final Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(Base64.indexOf(40 - 11, ""), e);
            return null;
        }
        return chunk;
    }
    
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(final String fileName) {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        try {
            long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
            if (this.isCustomChunkId()) {
                Integer chunkIndex = null;
                synchronized (this.bufferLock) {
                    chunkIndex = this.audioChunkIndexByTime.get(new Long(chunkId));
                }
                if (chunkIndex != null) {
                    chunkId = chunkIndex;
                }
            }
            if (chunkId < 0L) {
                return null;
            }
            synchronized (this.bufferLock) {
                chunk = this.audioChunkMap.get(new Integer((int) chunkId));
            }
        }
        catch (final Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(JSON.concat("", 122 / 32), e);
            return null;
        }
        return chunk;
    }
    
    public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(final String fileName) {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        try {
            long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
            if (this.isCustomChunkId()) {
                Integer chunkIndex = null;
                synchronized (this.bufferLock) {
                    chunkIndex = this.timestampIndexC.get(new Long(chunkId));
                }
                if (chunkIndex != null) {
                    chunkId = chunkIndex;
                }
            }
            if (chunkId < 0L) {
                return null;
            }
            synchronized (this.bufferLock) {
                chunk = this.videoChunks.get(new Integer((int) chunkId));
            }
        }
        catch (final Exception e) {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.logClass).error(JSON.concat("",
                    55 * 45), e);
            return null;
        }
        return chunk;
    }
    
    public Object getLock() {
        return this.bufferLock;
    }
    
    public Object getPlaylistLock() {
        return this.playlistLock;
    }
    
    public String getPlaylistStr() {
        synchronized (this.playlistLock) {
            return this.PlaylistStr;
        }
    }
    
    public String getCodecsStr(final int groupId) {
        synchronized (this.playlistLock) {
            return this.codecs1;
        }
    }
    
    public String getResolutionStr() {
        synchronized (this.playlistLock) {
            return this.resolutionStr;
        }
    }
    
    public String getPlaylistAudioStr() {
        synchronized (this.playlistLock) {
            return this.PlaylistStrAudio;
        }
    }
    
    public String getCodecsAudioStr(final int groupId) {
        synchronized (this.playlistLock) {
            return this.codecs2;
        }
    }
    
    public String getPlaylistVideoStr() {
        synchronized (this.playlistLock) {
            return this.PlaylistStrVideo;
        }
    }
}
