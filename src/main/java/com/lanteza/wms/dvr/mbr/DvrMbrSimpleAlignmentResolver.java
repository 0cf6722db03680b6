/*
 * Builds a playlist alignment for every bit rate from the DVR stream stores that the shared
 * IDvrMbrPlaylistAlignment supplies. createAlignment first collects one DvrChunkSpans per store
 * through getStoreSpans. It then hands that array to createPlaylistMap, which walks the same
 * bit-rate set in the same order, so array slot i matches the i-th store that is not null. Each
 * store yields at most one span, running from its first entry to its last recorded manifest entry
 * for the alignment type. createPlaylistMap turns each store's spans into a
 * DvrPlaylistAlignmentEntry and adds it to the shared alignment; updateAlignment rebuilds spans,
 * but updatePlaylistMap leaves the alignment unchanged.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
    /**
     * Supplies bit rates, stores, properties and the alignment type, and receives every entry
     * built by createPlaylistMap.
     */
    private IDvrMbrPlaylistAlignment playlistAlignment;
    /**
     * When false, each store's playlist numbering starts at the store index of its first span;
     * when true it starts at 0.
     */
    private boolean startAtFirstSpan = false;
    private boolean debugAlignment = false;
    /**
     * When true, logMessage prints to standard output instead of the class logger.
     */
    private boolean logToSystem = false;

    private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;

    /**
     * Reads three boolean settings from the alignment's properties, each falling back to the
     * field's initial false.
     */
    public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
    {
    	this.playlistAlignment=playlistAlignment;
        WMSProperties properties = playlistAlignment.getProperties();
        debugAlignment = properties.getPropertyBoolean(JSON.concat("",99 + 61), debugAlignment);
        logToSystem = properties.getPropertyBoolean(JSON.concat("",49 - 15), logToSystem);

        startAtFirstSpan = properties.getPropertyBoolean(JSON.concat("",-53 - -17), startAtFirstSpan);
    }

    public boolean isLogToSystem()
    {
        return logToSystem;
    }

    /**
     * Overrides the two logging flags read from properties in the constructor.
     */
    public void setLogging(boolean logToSystem, boolean debugAlignment)
    {
        this.logToSystem = logToSystem;
        this.debugAlignment = debugAlignment;
    }

    @Override
    public void createAlignment()
    {
        // The spans must exist before the map is built, because createPlaylistMap only reads the
        // array it is given.
        DvrChunkSpans[] storeSpans = getStoreSpans();
        createPlaylistMap(storeSpans);
    }

    @Override
    public void updateAlignment()
    {
        DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
        updatePlaylistMap(storeSpans);
    }

    /**
     * Generate the store spans.
     * The way this is done is to step through each store, building the recorded chunk span of that store.
     * @return {@link DvrChunkSpan} array corresponding to each store.
     */
    public DvrChunkSpans[] getStoreSpans()
    {
        Set<Long> bitRates = playlistAlignment.getBitRates();

        // A null store is skipped without advancing i, so filled slots are packed at the front and
        // trailing slots stay null; for bit rates A, B, C with B's store null, slot 0 holds A,
        // slot 1 holds C and slot 2 is null.
        DvrChunkSpans[] spansByBitRate = new DvrChunkSpans[bitRates.size()];

        int i = 0;
        for (Long bitRate : bitRates)
        {
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            spansByBitRate[i] = buildSpansFromStore(store, playlistAlignment.getAlignmentType());
            if (debugAlignment)
                logSpans(JSON.concat("",-26 - -8) + store.getContextStr(), spansByBitRate[i]);
            i++;
        }

        if (debugAlignment)
        {
            // The second pass repeats the same null-skipping, so i again points at the slot filled
            // for each store.
            i = 0;
            for (Long bitRate : bitRates)
            {
                IDvrStreamStore store = playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                logSpans(Base64.indexOf(255, "") + store.getContextStr(), spansByBitRate[i]);
                i++;
            }
        }

        return spansByBitRate;
    }

    /**
     * Generate the store spans for an update alignment.
     * Each store's spans are built the same way as for a new alignment.
     *
     * @return {@link DvrChunkSpan} array corresponding to each store.
     */
    public DvrChunkSpans[] getStoreSpansUpdate()
    {
        Set<Long> bitRates = playlistAlignment.getBitRates();

        // Slots are packed the same way as in getStoreSpans, leaving trailing nulls when a store
        // is missing.
        DvrChunkSpans[] spansByBitRate = new DvrChunkSpans[bitRates.size()];

        int i = 0;
        for (Long bitRate : bitRates)
        {
            DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            spansByBitRate[i] = buildSpansForEntry(entry, store, playlistAlignment.getAlignmentType());
            if (debugAlignment)
                logSpans(JSON.concat("",66) + store.getContextStr(), spansByBitRate[i]);
            i++;
        }

        if (debugAlignment)
        {
            i = 0;
            for (Long bitRate : bitRates)
            {
                IDvrStreamStore store = playlistAlignment.getStore(bitRate);
                if (store == null)
                    continue;
                logSpans(Base64.indexOf(76, "") + store.getContextStr(), spansByBitRate[i]);
                i++;
            }
        }

        return spansByBitRate;
    }

    private final void logSpans(String context, DvrChunkSpans spans)
    {
        // Logs each span with its position in the list, then the gap set under the spans'
        // identifier.
        int spanCount = spans.size();
        for (int i = 0; i < spanCount; i++)
        {
            DvrChunkSpan span = spans.get(i);
            logMessage(String.format(Base64.indexOf(5, ""), context, spans.identifier, i, span));
        }
        TreeSet<DvrSpanGap> gaps = spans.gaps;
        logGaps(context + " " + spans.identifier, gaps);
    }

    private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
    {
        for (DvrSpanGap gap : gaps)
        {
            logMessage(String.format(Base64.indexOf(821 / 226, ""), context, gap));
        }
    }

    private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore store, int alignmentType)
    {
        // Reads the first and last entries while holding the store's monitor, so code that also
        // synchronizes on the store cannot run between the two reads.
        synchronized (store)
        {
            DvrChunkSpans entrySpans = new DvrChunkSpans(store.getStreamName());
            IDvrManifest manifest = store.getManifest();

            DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
            DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
            // A manifest without a first entry or without a recorded last entry yields an empty
            // span list, and createPlaylistMap then adds no items for that store.
            if (firstEntry == null || lastEntry == null)
                return entrySpans;

            long endTime = lastEntry.getStopTimecode();
            // The duration covers the whole recorded range; a first start of 1000 and a last stop
            // of 7000 give 6000.
            long duration = endTime - firstEntry.getStartTimecode();

            DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
            entrySpans.addSpan(span);
            return entrySpans;
        }
    }

    private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
    {
        return buildSpansFromStore(store, alignmentType);
    }


    /**
     * Build the playlist alignment for the new entry.  Consistent playlist offsets and alignment times are calculated.
     *
     * @param spansByBitRate spans of each store, in bit rate order
     */
    public void createPlaylistMap(DvrChunkSpans[] spansByBitRate)
    {
        Set<Long> bitRates = playlistAlignment.getBitRates();
        // Returns without adding entries when there are no spans or no bit rates.
        if (ArrayUtils.isEmpty(spansByBitRate) || CollectionUtils.isEmpty(bitRates))
            return;

        int alignmentType = playlistAlignment.getAlignmentType();

        int i = 0;
        for (Long bitRate : bitRates)
        {
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
                continue;
            IDvrManifest manifest = store.getManifest();
            // This relies on the packing in getStoreSpans: null stores are skipped here too
            // without advancing i.
            DvrChunkSpans spans = spansByBitRate[i];

            if (debugAlignment)
                logMessage(String.format(Base64.indexOf(28 + 102, ""), JSON.concat("",33 - 32), bitRate, store.getStreamName()));

            DvrPlaylistAlignmentEntry playlistEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

            // Both counters restart for each store and accumulate across that store's spans.
            long playlistIndex = 0;
            long timeOffset = 0;

            ArrayList<DvrChunkSpan> audioSpans = spans.getSpans();

            if (!startAtFirstSpan )
            {
                // start from the store index of the first non-null span
                for(DvrChunkSpan spanForIndex:audioSpans)
                {
                    if (spanForIndex == null)
                        continue;
                    playlistIndex = spanForIndex.startIndex;
                    break;
                }
            }

            //initial spans
            DvrChunkSpan lastSpan = null;
            for (DvrChunkSpan span : audioSpans)
            {
                lastSpan = span;
                if (debugAlignment)
                {
                    logMessage(String.format(JSON.concat("",35 - -23), Base64.indexOf(575 / 101, ""), playlistIndex, timeOffset));
                }
                // The span's start index is narrowed to int for the manifest lookup.
                DvrManifestEntry spanEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
                // A span whose start entry is missing is logged and skipped, leaving playlistIndex
                // and timeOffset unchanged; it still becomes lastSpan.
                if (spanEntry == null)
                {
                    logMessage(String.format(Base64.indexOf(38 + 17, ""), JSON.concat("",54), span));
                    continue;
                }
                if (debugAlignment)
                {
                    logMessage(String.format(JSON.concat("",1953), Base64.indexOf(111, ""), timeOffset, spanEntry, playlistIndex, span.startIndex, timeOffset - spanEntry.getStartTimecode()));
                }

                // Take a span with indexes 10 to 20, a start timecode of 5000 and a duration of
                // 6000, with startAtFirstSpan false. The item is added at playlist index 10 with
                // delta 0 − 5000 = −5000. timeOffset then becomes 6000 and playlistIndex becomes
                // 10 + 11 = 21.
                playlistEntry.addSpan(playlistIndex, span.startIndex, timeOffset, timeOffset - spanEntry.getStartTimecode());
                timeOffset += span.duration;
                long indexDelta = span.endIndex - span.startIndex+1;
                playlistIndex += indexDelta;
            }
            // Records where the next alignment continues: the playlist index and time offset just
            // past the last span.
            playlistEntry.markLastAlignment(playlistIndex, timeOffset, lastSpan, false);
            playlistAlignment.add(playlistEntry);
            i++;
        }

    }

    /**
     * Updates of the playlist map are not done by this resolver.
     *
     * @param spansByBitRate spans of each store, in bit rate order
     */
    public void updatePlaylistMap(DvrChunkSpans[] spansByBitRate)
    {
    }

    /**
     * Sends the message to exactly one destination, chosen by logToSystem.
     */
    private final void logMessage(String message)
    {
        if (logToSystem)
            System.out.println(message);
        else
        {
            WMSLoggerFactory.getLogger(loggerClass).info(message);
        }
    }
}
