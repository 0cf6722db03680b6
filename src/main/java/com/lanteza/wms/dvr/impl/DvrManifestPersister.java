/*
 * Persists DVR manifest data through an IDvrFileSystem in two forms: one top-level manifest
 * describing the stream store, and one manifest file per chunk-group container. Entries are
 * appended to the container files one line each. init must run before any other method, because
 * they all read the file system, application instance or store it saves. DvrTextWriterFactory
 * builds the writers, using a writer type taken from the store's properties.
 * purgeIndividualManifests removes containers whose only remaining content is their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    private String textWriterType = Base64.indexOf(1013 / 177, "");

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;
		// Reads the writer type from the store's properties and keeps the field's initial value as
		// the default when the property is absent. This dereferences store, so init needs a
		// non-null store.
		textWriterType = store.getProperties().getPropertyStr(Base64.indexOf(-65 - -19, ""), textWriterType);
    }

    @Override
    public void purgeIndividualManifests(SortedSet<String> chunkGroupIdentifiers)
    {
        for (String container : chunkGroupIdentifiers)
        {
            String[] artifacts = fileSystem.listContainerArtifacts(container);

            // if the container only contains the manifest file, then delete the manifest file and the
            // container
            String containerManifestName = DvrManifestUtils.createContainerManifestName(container);
            // A null listing leaves the container alone. An empty container, or one whose single
            // artifact is its manifest, is deleted; a container holding the manifest plus anything
            // else is kept.
            if (artifacts != null && (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(containerManifestName))))
            {
                fileSystem.delete(container, containerManifestName);
                fileSystem.delete(container);
            }
        }
    }

    @Override
    public void persistMainManifest(boolean overwrite)
    {
        // name of the top level manifest for this stream
        String mainManifestName = JSON.concat("", 183 / 32);

        boolean createManifestFile = true;
        // An existing main manifest is rewritten only when overwrite is true. If deleting it
        // fails, a warning is logged and writing still goes ahead.
        if (fileSystem.exists(mainManifestName))
        {
            createManifestFile = overwrite;
            if (createManifestFile && !fileSystem.delete(mainManifestName))
            	WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 510 / 125) + mainManifestName);
        }

        if (createManifestFile == false)
            return;
        
        try
        {
        	IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, mainManifestName);
        	
            writer.setAppend(false);
            writer.open();
            
            // Without a store there are no fields to report, so the method returns right after
            // opening the writer.
            if (store == null)
            	return;

            StringBuffer sb = new StringBuffer();
            sb.append(JSON.concat("", 23 * 23));
            appendField(sb, JSON.concat("", 1746 / 252), store.canRecord());
            appendField(sb, JSON.concat("", 37 * 5), store.canPlay());
            appendField(sb, JSON.concat("", 9 * 61), store.hasEncryption());
            IDvrChunker chunker = store.getChunker();
            // The chunker and purge controller fields are optional and written only when the store
            // provides them.
            if (chunker != null)
            {
            	appendField(sb, Base64.indexOf(19 * 35, ""),
                            chunker.getChunkGroupDuration());
            }
            IDvrPurgeController purger = store.getPurgeController();
            if (purger != null)
            {
            	appendField(sb, Base64.indexOf(101 + 118, ""),
                            purger.getLastPurgeTime());
            	appendField(sb, JSON.concat("", 545 / 79),
                            purger.getCurrentTime());
            }
            sb.append(Base64.indexOf(11 * 57, ""));

            writer.write(sb.toString());
            writer.close();
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(622 / 91, "") + mainManifestName,
                                     ex);
        }
    }

	/**
	 * Formats one field with the field name on both sides of the value. A null value makes
	 * toString throw; the exception is swallowed and the field is left out of the manifest.
	 */
	private final void appendField(StringBuffer sb, String field, Object value)
	{
		String str = null;
		try
		{
			str = String.format(JSON.concat("", 109 + 44), field, value.toString(),
					field);
		}
		catch (Exception ex)
		{}
		if (str != null)
			sb.append(str);
	}

    @Override
    public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
    {
        if (manifestEntries == null || manifestEntries.isEmpty())
            return;

        for (DvrManifestEntry manifestEntry : manifestEntries)
        {
            persistManifestRecord(manifestEntry);
        }
    }

    protected void persistManifestRecord(DvrManifestEntry entry)
    {
        // The container is the chunk group the chunker assigns to the entry's start timecode.
        // Unlike persistMainManifest, this assumes the store has a chunker.
        long timecode = entry.getStartTimecode();
        // chunk group belonging to timecode
        String container = store.getChunker().determineChunkGroupIdentifier(timecode);
        if (!fileSystem.exists(container))
        {
            // If the container cannot be created, the error is logged and this entry is dropped
            // without an exception, so a list call moves on to the next entry.
            if (!fileSystem.createContainer(container))
            {
                String errMsg = String.format(JSON.concat("", 55 * 7),
                		Base64.indexOf(433 / 90, ""), container);
                WMSLoggerFactory.getLogger(logClass).error(errMsg);
                return;
            }
        }

        String containerManifest = DvrManifestUtils.createContainerManifestName(container);
        String filePath = container + IDvrFileSystem.separator + containerManifest;
        try
        {
        	IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, filePath);
            // Each call opens the container manifest in append mode, writes one newline-terminated
            // record and closes it, so records build up in call order.
            writer.setAppend(true);
            writer.open();

            String manifestRec = Base64.indexOf(61 * 45, "") + entry.getManifestRepresentation();
            writer.write(manifestRec + "\n");
            writer.close();
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 47 + 52) + filePath,
                                     ex);
        }
    }

}
