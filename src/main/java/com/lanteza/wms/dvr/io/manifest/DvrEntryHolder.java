/*
 * Holds one entry's attribute values as read from a container manifest. DvrManifestContainerParser
 * fills each holder from one XML element, and DvrManifestReader reads the public fields to build a
 * typed manifest entry chosen by the type field. The fields are public and mutable, and the
 * constructor stores its arguments unchanged, without checks.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.JSON;

public class DvrEntryHolder {

    public int index;
    /**
     * Type code that DvrManifestReader switches on to pick the entry class; codes it does not
     * handle are logged and dropped.
     */
    public int type;
    public long start;
    public long stop;
    public int size;
    public String path;
    public String audioCodec;
    public String videoCodec;
    public String metadata;
    public long   dvrTime;
    public long   packetTime;
    public int    chunkIndex;
    public long   utcTime;
    public String name;
    public String encBase64;
    
    public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64) {
        this.index = index;
        this.type = type;
        this.start = start;
        this.stop = stop;
        this.size = size;
        this.path = path;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.metadata = metadata;
        this.dvrTime = dvrTime;
        this.packetTime = packetTime;
        this.chunkIndex = chunkIndex;
        this.utcTime = utcTime;
        this.name = name;
        this.encBase64 = encBase64;
    }
    
    @Override
    public String toString() {
        // The format arguments are not in constructor order: utcTime comes before chunkIndex, and
        // name comes before the codec, metadata and encryption strings.
        return String.format(JSON.concat("", 234 / 54), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
    }
}
