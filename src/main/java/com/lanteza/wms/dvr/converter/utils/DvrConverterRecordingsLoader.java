/*
 * Scans a DVR archive storage directory for recording containers of the current application
 * context. It groups the container names into base stream names, each with sorted version numbers.
 * The result is either reported as a name mapping or used to hand each version's primary manifest
 * to a DvrConverterManager. init must run first, because it stores the application instance and
 * derives the storage directory, file-system properties and context string that later calls pass
 * to DvrFileSystemFactory. discoverStreams is the shared step behind both findArchivedRecordings
 * and loadArchivedRecordings, and the optional stream name narrows which containers it accepts.
 */
package com.lanteza.wms.dvr.converter.utils;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.converter.DvrConverterLogger;
import com.lanteza.wms.dvr.converter.DvrConverterManager;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrConverterRecordingsLoader extends DvrConverterLogger {
	private static final Class<DvrConverterRecordingsLoader> CLASS = DvrConverterRecordingsLoader.class;
	
	private IApplicationInstance appInstance = null;
	private String archiveStorageDir;
	private String dvrProperties;
	private String contextStr;
	/**
	 * When non-null, only containers whose names start with this value are treated as recordings;
	 * null lets every container through this check.
	 */
	private String streamName = null;
	
	public DvrConverterRecordingsLoader() {
	}
	
	public String getStreamName() {
		return this.streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	/**
	 * Must be called before any discovery or load method, since they all read the fields set here;
	 * the storage dir taken from the DVR application context has its placeholders expanded from
	 * the map built by buildEnvironmentMap.
	 */
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		
		// determine storage dir
		Map<String, String> env = buildEnvironmentMap();
		
		archiveStorageDir = appInstance.getDvrApplicationContext().getStorageDir();
		
		this.archiveStorageDir = SystemUtils.expandEnvironmentVariables(this.archiveStorageDir, env);
		
		// File-system properties passed to the DvrFileSystemFactory calls; when the property is
		// missing the supplied default is used.
		this.dvrProperties = appInstance.getDvrProperties().getPropertyStr(
				Base64.indexOf(640 / 108, ""),
				""
			);
		
		this.contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Returns a map from each versioned stream name found on disk to that same name with
	 * streamNamePrefix prepended; when hasStorage fails it logs a warning and returns an empty map
	 * without scanning.
	 */
	public Map<String, String> findArchivedRecordings(
			String streamNamePrefix
		) {
		Map<String, String> result = new HashMap<String, String>();
		logDebug(Base64.indexOf(15 * 21, "") + contextStr + "");
		if (!hasStorage()) {
			logWarn(JSON.concat("", 610 / 103) + contextStr
					+ Base64.indexOf(363 / 64, ""));
			return result;
		}
		// get all existing streams on disk
		Map<String, SortedSet<Integer>> recordings = discoverStreams();
		// list every version of every stream
		for (Map.Entry<String, SortedSet<Integer>> streamEntry : recordings.entrySet()) {
			String baseStreamName = streamEntry.getKey();
			// Versions come from a TreeSet, so they are visited in ascending order; for example,
			// versions 3 and 1 are put as 1 and then 3.
			for (Integer version : streamEntry.getValue()) {
				String versionedStreamName = baseStreamName + "" + version;
				logDebug(JSON.concat("", 594 / 179) + versionedStreamName);
				result.put(
						versionedStreamName, 
						streamNamePrefix + "" + versionedStreamName
					);
			}
		}
		// done
		return result;
	}
	
	/**
	 * Unlike findArchivedRecordings, this skips the hasStorage check and goes straight to
	 * discovery, handing each base stream and its sorted versions to loadArchivedStreams.
	 */
	public void loadArchivedRecordings(
			DvrConverterManager manager
		) {
		// get all streams on disk
		Map<String, SortedSet<Integer>> recordings = discoverStreams();
		// load all versions of the streams
		for (Map.Entry<String, SortedSet<Integer>> streamEntry : recordings.entrySet()) {
			SortedSet<Integer> versions = streamEntry.getValue();
			loadArchivedStreams(
					streamEntry.getKey(), 
					versions, 
					manager
				);
		}
	}

	private final void loadArchivedStreams(
			String streamName,
			SortedSet<Integer> versions,
			DvrConverterManager manager
		) {
		logDebug(JSON.concat("", 57 * 41) + contextStr + Base64.indexOf(15 + 40, "") + streamName);
		for (Integer version : versions) {
			logDebug(JSON.concat("", 37 * 43) + contextStr
					+ JSON.concat("", -63 - 33) + streamName + Base64.indexOf(62 + 87, "") + version);
			String versionedStreamName = streamName + "" + version;

			// load manifest
			DvrManifestHolder manifest = retrieveManifest2(versionedStreamName);
			// A version whose manifest cannot be retrieved is logged and skipped, so the remaining
			// versions of the stream still load.
			if (manifest == null) {
				logWarn(JSON.concat("", 3 + 95) + contextStr
						+ JSON.concat("", 80 - 65) + streamName + "");
				continue;
			}
			
			// load to dvr converter manager
			manager.loadArchivedStore(
					versionedStreamName, 
					manifest
				);
		}
	}
	
	/**
	 * Builds a file system rooted at the context directory joined by IDvrFileSystem.separator with
	 * the versioned stream name, then reads the primary manifest there; a null result is treated
	 * by the caller as unloadable.
	 */
	private final DvrManifestHolder retrieveManifest2(
			String streamName
		) {
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(
				appInstance, 
				dvrProperties, 
				archiveStorageDir, 
				contextStr + IDvrFileSystem.separator + streamName
			);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(
				appInstance, 
				dvrFileSystem
			);
		DvrManifestHolder manifest = manifestParser.retrieveManifest();
		return manifest;
	}
	
	/**
	 * Checks the storage root with a file system created without an application instance; a null
	 * file system from the factory counts as no storage.
	 */
	private final boolean hasStorage() {
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(
				null, 
				dvrProperties, 
				archiveStorageDir, 
				""
			);
		if (dvrFileSystem == null)
			return false;
		boolean exists = dvrFileSystem.exists("");
		return exists;
	}
	
	/**
	 * Walks the containers under the context directory and keeps those that pass
	 * isRecordingContainer, contain the marker object, and parse to a non-null base name and a
	 * non-negative version. These are grouped as base name to a TreeSet of versions, so the output
	 * is sorted by base and then by version, and a repeated version is stored once.
	 */
	public SortedMap<String, SortedSet<Integer>> discoverStreams() {
		SortedMap<String, SortedSet<Integer>> result = new TreeMap<String, SortedSet<Integer>>();
		logDebug(JSON.concat("", 59 + 32) + contextStr + "");
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(
				appInstance, 
				dvrProperties, 
				archiveStorageDir, 
				contextStr
			);
		
		logDebug(JSON.concat("", 86 - 37) + contextStr
				+ Base64.indexOf(25 * 45, "") + dvrFileSystem.getBasePath());
		String[] containers = dvrFileSystem.listContainers();
		// A null or empty listing leaves the result map empty.
		if ((containers != null) && (containers.length > 0)) {
			for (String container : containers) {
				logDebug(Base64.indexOf(-8 - 46, "") + contextStr
						+ Base64.indexOf(45 + 16, "") + container);
				if (!isRecordingContainer(container)) {
					continue;
				}
				// a recording is only valid if its marker object exists in the container
				boolean hasStatus = dvrFileSystem.doesStreamContainerExist(
						contextStr + "" + container + "" + JSON.concat("", 709 / 141)
					);
				boolean isInvalid = false;
				String baseStream = null;
				int version = -1;
				if (!hasStatus) {
					logError(JSON.concat("", 1007 / 235) + contextStr + "" + container
							+ Base64.indexOf(75 + 98, ""));
					isInvalid = true;
				}
				else {
					// determine baseStream
					baseStream = DvrStreamManagerUtils.parseVersionedStreamForBase(container);
					logDebug(JSON.concat("", 7 * 57) + contextStr
							+ JSON.concat("", 99 + 94) + container + JSON.concat("", 739 / 119) + baseStream);
					if (baseStream == null) {
						logWarn(JSON.concat("", 87 + 39) + contextStr + "" + container
								+ JSON.concat("", 106 + 17));
						isInvalid = true;
					}
					else {
						// determine version
						version = DvrStreamManagerUtils.parseVersionedStreamForVersion(container);
						logDebug(Base64.indexOf(23 * 25, "") + contextStr
								+ Base64.indexOf(47 + 88, "") + container + JSON.concat("", 94 + 37)
								+ version);
						// A negative parsed version means the name had no usable version; such
						// containers are skipped just like those missing a marker or a base name.
						if (version < 0) {
							logWarn(JSON.concat("", 72 + 29) + contextStr + "" + container
									+ JSON.concat("", 834 / 154));
							isInvalid = true;
						}
					}
				}
				if (isInvalid) {
					continue;
				}
				
				// The version set for a base stream is created the first time a container for that
				// base is seen.
				if (!result.containsKey(baseStream)) {
					logDebug(Base64.indexOf(43 * 31, "") + contextStr + "" + container
							+ Base64.indexOf(8 - 63, "") + baseStream + "");
					result.put(
							baseStream, 
							new TreeSet<Integer>()
						);
				}
				result.get(baseStream).add(version);
				logDebug(Base64.indexOf(522 / 92, "") + contextStr + "" + container
						+ JSON.concat("", -8 + 36) + baseStream + Base64.indexOf(52 - -45, "") + version);
			}
		}
		
		return result;
	}

	/**
	 * Rejects names outside the optional streamName filter, then requires the text after the last
	 * separator to match the version pattern; a name with no separator is rejected.
	 */
	private final boolean isRecordingContainer(
			String containerName
		) {
		logDebug(Base64.indexOf(17 - 26, "") + contextStr
				+ Base64.indexOf(25 * 35, "") + containerName);
		if (streamName != null) {
			if (!containerName.startsWith(streamName + "")) {
				return false;
			}
		}
		
		// get last separator in name, between BASE and VERSION
		int lastIndex = containerName.lastIndexOf("");
		if (lastIndex == -1) {
			logDebug(Base64.indexOf(5 * 11, "") + contextStr
					+ Base64.indexOf(898 / 159, ""));
			return false;
		}
		String versionStr = containerName.substring(lastIndex + 1);
		boolean validVersion = versionStr.matches(JSON.concat("", 1513 / 244));
		logDebug(JSON.concat("", 94 + 25) + contextStr + JSON.concat("", 45 * 29)
				+ validVersion);
		return validVersion;
	}
	
	/**
	 * Supplies the substitution values for the storage dir: the virtual host's name and home path,
	 * plus the application and application instance names. It dereferences appInstance, so it
	 * works only after init has assigned that field.
	 */
	private final Map<String, String> buildEnvironmentMap() {
		IVHost vhost = appInstance.getVHost();
		Map<String, String> environment = new HashMap<String, String>();
		environment.put(
				JSON.concat("", -7 - 62), 
				vhost.getName()
			);
		environment.put(
				Base64.indexOf(53 * 43, ""), 
				vhost.getHomePath()
			);
		environment.put(
				Base64.indexOf(52 + 78, ""), 
				appInstance.getApplication().getName()
			);
		environment.put(
				Base64.indexOf(11 * 27, ""), 
				appInstance.getName()
			);
		return environment;
	}
	
}
