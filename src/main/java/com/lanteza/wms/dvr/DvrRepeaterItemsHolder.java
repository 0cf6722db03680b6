/*
 * Tracks repeater items by sequence number, together with a map from chunk number to the sequence
 * registered for that chunk, so items can be dropped once older chunks go away. The methods that
 * read or change the maps or the counter do so under a single lock object. addItem registers an
 * item, purgeItems removes items tied to chunks below a limit, and getRepeaterItems appends stored
 * items to a caller's list. The static getLowestAVIndex helpers find the lowest index among audio
 * or video entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder {
    private final static Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;

    public long repeaterSeq = 0L;
    /**
     * Public, so code that reaches these maps or repeaterSeq directly bypasses the lock used by
     * the methods here.
     */
    public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
    public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>(); // contains start index chunk number to repeaterItem.

    private Object lock = new Object();
    private String loggingContext = "";
    private boolean debug = false;
    private boolean logToSysout = false;

    public DvrRepeaterItemsHolder() {
    }

    public long getRepeaterLastSequence() {
        // The local variable shadows the field; the result comes from the map keys, not from the
        // counter, and is -1 when nothing is stored.
        long repeaterSeq = -1;
        synchronized (lock) {
            if (!repeaterItems.isEmpty()) {
                Long lastRepeaterKey = repeaterItems.lastKey();
                repeaterSeq = lastRepeaterKey == null ? -1 : lastRepeaterKey.longValue();
            }
        }
        return repeaterSeq;
    }

    public void addItem(long chunkseq, DvrRepeaterHolder rptObj) {
        synchronized (lock) {
            // An item whose sequence is already present replaces the earlier one; a negative
            // chunkseq stores the item without a chunk mapping.
            long seq = rptObj.getSequence();
            repeaterItems.put(seq, rptObj);
            if (chunkseq >= 0) {
                chunkToRepeaterMap.put(chunkseq, seq);
            }
        }
    }

    public void purgeItems(long lowestChunk) {
        if (lowestChunk >= 0) {
            synchronized (lock) {
                // e.g. mappings {3→10, 5→12, 8→15} with lowestChunk 6 select chunks 3 and 5; chunk
                // 5 maps to sequence 12, so items 0 to 12 and both mappings go, and 8→15 stays.
                TreeMap<Long, Long> chunksToRemove = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, lowestChunk, false);
                if (!chunksToRemove.isEmpty()) {
                    Long maxChunkToRemove = chunksToRemove.lastKey();
                    Long maxRepeaterSequenceToRemove = chunkToRepeaterMap.get(maxChunkToRemove);
                    // Also removes items in that range that were added without a chunk mapping.
                    for (Long sequenceToRemove : TreeMapUtils.subMapCopy(repeaterItems, 0L, true, maxRepeaterSequenceToRemove, true).keySet()) {
                        repeaterItems.remove(sequenceToRemove);
                    }
                    for (Long chunkToRemove : chunksToRemove.keySet()) {
                        chunkToRepeaterMap.remove(chunkToRemove);
                    }
                }
            }
        }
    }

    // get the current repeater items
    public void getRepeaterItems(List<DvrRepeaterHolder> results, long start) {
        synchronized (lock) {
            // A negative start adds all items; otherwise tailMap includes start itself, e.g. items
            // 4, 5, 7 with start 5 add 5 and 7. Results are appended and the list is never
            // cleared.
            if (start < 0) {
                if (debug) {
                    for (DvrRepeaterHolder item : repeaterItems.values()) {
                        log(String.format(Base64.indexOf(67 + 24, ""), loggingContext, item));
                    }
                }
                results.addAll(repeaterItems.values());
            } else {
                if (repeaterItems.size() > 0) {
                    for (Long sequence : repeaterItems.tailMap(start).keySet()) {
                        DvrRepeaterHolder rptObj = repeaterItems.get(sequence);

                        if (debug) {
                            log(String.format(Base64.indexOf(4 + 5, ""), loggingContext, sequence, rptObj));
                        }

                        results.add(rptObj);
                    }
                }
            }
        }
    }

    public void setLoggingContext(String ctx) {
        this.loggingContext = ctx;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogToSysout(boolean logToSysout) {
        this.logToSysout = logToSysout;
    }

    public long getNextRepeaterSequence() {
        synchronized (lock) {
            // Returns the counter and then advances it, so the first call gives 0; the counter is
            // independent of the keys in repeaterItems.
            long ret = repeaterSeq;
            repeaterSeq++;
            return ret;
        }
    }

    /**
     * Returns -1 for null or empty input or when no range has type 8 or 9; e.g. starts 40 (type
     * 9), 25 (type 8) and 10 (another type) give 25.
     */
    public static long getLowestAVIndex(DvrManifestEntryRangeGroup primaryEntries) {
        long lowestIdx = Long.MAX_VALUE; // audio or video
        if (primaryEntries == null || primaryEntries.isEmpty()) {
            return -1;
        }

        for (DvrManifestEntryRange range : primaryEntries.ranges) {
            // 8 = audio, 9 = video
            if (range.getType() == 8 || range.getType() == 9) {
                lowestIdx = Math.min(lowestIdx, range.getStartIndex());
            } else {
                continue;
            }
        }
        return lowestIdx == Long.MAX_VALUE ? -1 : lowestIdx;
    }

    /**
     * Same rule over single entries, using each entry's index and skipping null entries.
     */
    public static long getLowestAVIndex(List<DvrManifestEntry> primaryEntries) {
        long lowestIdx = Long.MAX_VALUE; // audio or video
        if (primaryEntries == null || primaryEntries.isEmpty()) {
            return -1;
        }

        for (DvrManifestEntry entry : primaryEntries) {
            // 8 = audio, 9 = video
            if (entry == null
                    || (entry.getType() != 8 && entry.getType() != 9)) {
                continue;
            } else {
                lowestIdx = Math.min(lowestIdx, entry.index);
            }
        }
        return lowestIdx == Long.MAX_VALUE ? -1 : lowestIdx;
    }

    /**
     * Writes to standard output when logToSysout is set, otherwise to the info log.
     */
    private final void log(String line) {
        if (logToSysout) {
            System.out.println(line);
        } else {
            WMSLoggerFactory.getLogger(loggerClass).info(line);
        }
    }

}
