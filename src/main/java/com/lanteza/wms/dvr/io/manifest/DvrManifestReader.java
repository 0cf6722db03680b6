/*
 * Builds an in-memory IDvrManifest from the files on an IDvrFileSystem. loadManifestFromFileSystem
 * first loads the primary manifest, then reads every container's manifest through
 * DvrManifestContainerParser and turns each DvrEntryHolder into a chunk, metadata, codec or time
 * map entry according to its type code. Each container's entries are added to the manifest in one
 * batch, and entries before the auto-advance start may be purged afterwards. getManifest and
 * getMainManifestInfo expose the result, and each load replaces them.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestReader {
    private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
    private IDvrFileSystem fileSystem = null;
    private IApplicationInstance appInstance = null;
    
    /**
     * Replaced by a new empty manifest at the start of each load, so entries never carry over
     * between loads.
     */
    private IDvrManifest manifest = new DvrInternalManifest();
    /**
     * Stays null if the primary manifest could not be read.
     */
    private DvrManifestHolder mainManifest = null;
    /**
     * When true, chunk and metadata entries whose artifact file is missing are dropped during
     * load; set it before calling loadManifestFromFileSystem.
     */
    private boolean verifyArtifactOnLoad = true;
    
    public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
        this.fileSystem = fileSystem;
        this.appInstance = appInstance;
    }
    
    public IDvrManifest getManifest() {
        return manifest;
    }
    
    public DvrManifestHolder getMainManifestInfo() {
        return mainManifest;
    }
    
    public void setVerifyArtifactExistenceOnLoad(boolean flag) {
        verifyArtifactOnLoad = flag;
    }
        
    /**
     * Returns true only when the primary manifest was read and no exception escaped. An exception
     * partway through still leaves the entries added so far in the manifest.
     */
    public boolean loadManifestFromFileSystem() {
        boolean result = false;
        manifest = new DvrInternalManifest();
        mainManifest = null;
        try {
            DvrPrimaryManifestParser mainManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
            mainManifest = mainManifestParser.retrieveManifest();
            if (mainManifest!=null) {
                DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
                // Containers are processed in the order the file system lists them.
                String[] containers = fileSystem.listContainers();
                if (containers!=null && containers.length>0) {
                    for(int i=0; i<containers.length; i++) {
                        String containerName = containers[i];
                        List<DvrEntryHolder> list = null;
                        List<DvrManifestEntry> entries = null;
                        list = containerParser.retrieveContainerManifest(containerName);
                        // A null list means the container's manifest could not be read; that
                        // container adds nothing, and the others still load.
                        if (list!=null) {
                            entries = new ArrayList<DvrManifestEntry>();
                            Iterator<DvrEntryHolder> iterator = list.iterator();
                            while(iterator.hasNext()) {
                                DvrEntryHolder holder = iterator.next();
                                DvrManifestEntry entry = null;
                                // Type codes 8, 9 and 18 all build a chunk entry and differ only
                                // in the type stored on it.
                                switch(holder.type) {
                                  case 8:
                                  case 9:
                                  case 18:
                                         {
                                             // This break leaves the whole switch with entry still
                                             // null, so the missing artifact's entry is not added.
                                             if (verifyArtifactOnLoad==true) {
                                                 if (!doesArtifactExist(containerName, holder.path))
                                                     break;
                                             }                                        
                                             DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
                                             entry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact);
                                             // Encryption info is attached only when the
                                             // encryption attribute was present in the container
                                             // manifest.
                                             if (holder.encBase64!=null) {
                                                 DvrEncryptionInfoHolder encInfoHolder = new DvrEncryptionInfoHolder();
                                                 encInfoHolder.deserializeBase64(holder.encBase64);
                                                 ((DvrManifestChunkEntry)entry).setEncryptions(encInfoHolder);
                                             }
                                             break;
                                         }                
                                  case 0:
                                         {
                                             if (verifyArtifactOnLoad==true) {
                                                 if (!doesArtifactExist(containerName, holder.path))
                                                     break;
                                             }                                        
                                             DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
                                             // The metadata attribute holds Base64 text, decoded
                                             // here into the raw bytes the entry keeps.
                                             byte[] metadataBytes = Base64.decode(holder.metadata);
                                             entry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact, metadataBytes);
                                             break;
                                         }                
                                  case 999:
                                         {
                                             MediaCodecInfoAudio audioCodec = null;
                                             MediaCodecInfoVideo videoCodec = null;
                                             // A codec stays null when its decoded bytes are null
                                             // or empty, so the entry may carry audio only, video
                                             // only or neither.
                                             byte[] decoded = Base64.decode(holder.audioCodec);
                                             if (decoded!=null && decoded.length>0) {
                                                 audioCodec = new MediaCodecInfoAudio();
                                                 audioCodec.deserialize(decoded, 0, decoded.length);
                                             }
                                             decoded = Base64.decode(holder.videoCodec);
                                             if (decoded!=null && decoded.length>0) {
                                                 videoCodec = new MediaCodecInfoVideo();
                                                 videoCodec.deserialize(decoded, 0, decoded.length);
                                             }
                                             entry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audioCodec, videoCodec);
                                             break;
                                         }                
                                   case 998:
                                             {
                                                 // Time map entries need no artifact, so they are
                                                 // never checked against the file system.
                                                 TimeMapRecord timeMapRecord = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
                                                 entry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, timeMapRecord);
                                                 break;
                                             }                 
                                     // Unknown type codes are logged with the holder's toString
                                     // and skipped.
                                     default:
                                             WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 621 / 95) + holder);
                                             break;

                                 }
                                 if (entry!=null) {
                                     entries.add(entry);
                                 }
                             }
                             // Called once per readable container with all of its converted
                             // entries, even when the list is empty.
                             manifest.addToManifest(entries);
                         }
                     }
                 }
                 // Purging happens only when both properties are positive and they differ by more
                 // than 10000. For example, 50000 and 45000 differ by 5000 and nothing is purged,
                 // while 50000 and 70000 differ by 20000 and entries selected for 50000 are
                 // purged.
                 long autoAdvanceStart = mainManifest.getPropertyLong(JSON.concat("", 50 - 32), 0);
                 if (autoAdvanceStart>0) {
                     long dvrManifestStart = mainManifest.getPropertyLong(JSON.concat("", 39 * 33), 0);
                     if (dvrManifestStart>0)  {
                         if (Math.abs(dvrManifestStart - autoAdvanceStart) > 10000) {
                             DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(autoAdvanceStart);
                             manifest.purgeEntries(rangeGroup);
                         }
                     }
                 }                 
                 result = true;
             }
         }
         catch (Exception e) {
             WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(181 / 51, ""), JSON.concat("", 27 * 19)), e);
         }
         return result;
     }
     
    /**
     * Returns false when there is no file system, so with verification on, no chunk or metadata
     * entry would survive.
     */
    protected boolean doesArtifactExist(String streamDescriptor, String artifactName) {
        boolean result = false;
        if (fileSystem!=null) {
            result = fileSystem.exists(streamDescriptor, artifactName);
        }
        return result;
    }
}
