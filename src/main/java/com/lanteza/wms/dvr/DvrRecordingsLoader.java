/*
 * Scans the DVR storage directory for versioned stream folders and passes the primary manifest of
 * each usable version to the stream version handler. init must run first, because it copies the
 * stream name, application instance, handler, storage directory and file system class from the
 * manager, and every later step uses them. loadArchivedRecordings calls discoverStreams, which
 * groups folder versions by base name and renames folders it cannot parse. loadStreamVersions then
 * loads each version and lets the handler choose the existing stores for recording and playing.
 * shouldLoadStream and shouldLoadStreamVersion are filter hooks that accept everything in this
 * class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The <code>DvrRecordingsLoader</code> class implements the standard IDvrRecordingsLoader
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader {
	private final static Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	protected String streamName;
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	protected IDvrStreamVersionHandler streamVersionHandler;
	/**
	 * Null until init or a setter runs; every file system the loader creates is built from this
	 * directory and this class name.
	 */
	protected String dvrStorageDir = null;
	protected String fileSystemClass = null;

	/**
	 * Leaves every field unset, so init must be called before any loading method, since those
	 * dereference appInstance.
	 */
	public DvrRecordingsLoader() {
	}

	/**
	 * Overwrites any values given earlier through setStreamVersionHandler, setDvrStorageDirectory
	 * or setFileSystemClass.
	 */
	@Override
	public void init(IDvrStreamManager dvrMgr) {
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings() {
		 // if there are not streams stored in this location there may be an issue. 
		if (!this.doesStorageLocationExists())
		{
			// A missing location is only logged; discovery still runs afterwards.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
					JSON.concat("", -57 - -52),
					JSON.concat("", 13 * 45), this.appInstance.getContextStr(),
					this.getDvrStorageDirectory()));
		}

		// discoverStreams returns a TreeMap, so base names are visited in sorted order.
		for (Map.Entry<String, SortedSet<Integer>> streamEntry : discoverStreams().entrySet()) {
			String streamBaseName = streamEntry.getKey();
			SortedSet<Integer> streamVersions = streamEntry.getValue();

			if (!shouldLoadStream(streamBaseName, streamVersions)) {
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(Base64.indexOf(-9 - 55, ""),
								Base64.indexOf(11 - 25, ""), this.appInstance.getContextStr(),
								streamBaseName));
				continue;
			}

			// Versions are loaded under this.streamName, the manager's base name, not under
			// streamBaseName; discoverStreams keeps only folders that pass isValidStreamStoreName
			// for that name.
			this.loadStreamVersions(streamVersions);

		}

	}

	/**
	 * Returns false when the factory gives no file system, otherwise whatever its exists check
	 * reports.
	 */
	protected boolean doesStorageLocationExists() {
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, this.getFileSystemClass(),
				this.getDvrStorageDirectory(), "");
		if (fs == null)
			return false;

		return fs.exists("");
	}

	/**
	 * Walks the SortedSet in ascending order, so the handler sees lower version numbers first.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersions) {
		IDvrStreamVersionHandler streamVersionHandler = this.getStreamVersionHandler();
		for (Integer streamVersion : streamVersions) {
			if (!shouldLoadStreamVersion(this.streamName, streamVersion, streamVersions)) {
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(JSON.concat("", 611 / 140),
								Base64.indexOf(35 * 5, ""), this.appInstance.getContextStr(),
								this.streamName, streamVersion));
				continue;
			}

			String fullStreamVersionName = this.streamName + "" + streamVersion;
			// Each version gets its own file system under the application context, so a null
			// manifest skips only that version.
			DvrManifestHolder primaryManifest = this.loadManifest(fullStreamVersionName);
			if (primaryManifest == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(
								JSON.concat("", 3 * 11),
								JSON.concat("", 39 * 17), this.appInstance.getContextStr(),
								this.streamName, streamVersion));
				continue;
			}

			// The whole version set is passed on every call, not just the current version.
			if (streamVersionHandler != null)
				streamVersionHandler.handleArchivedStream(this.dvrMgr, this.streamName, fullStreamVersionName,
						streamVersions, primaryManifest);
		}
		// Store selection runs once, after every version has been handled, and only when the
		// manager already holds stores and a handler exists.
		if (!this.dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null) {
			if (this.dvrMgr.canRecord()) {
				IDvrStreamStore recordingStore = streamVersionHandler.determineExistingStoreForRecording(this.dvrMgr,
						this.streamName);
				if (recordingStore != null) {
					// The recording store also becomes the default streaming store, but a play
					// store found below replaces it, so the order of these two steps decides which
					// one wins.
					this.dvrMgr.setRecordingStreamStore(recordingStore);
					this.dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}
			IDvrStreamStore defaultPlayStore = streamVersionHandler.determineExistingStoreForPlaying(this.dvrMgr,
					this.streamName);
			if (defaultPlayStore != null) {
				this.dvrMgr.setDefaultStreamingStore(defaultPlayStore);
			}
		}
	}

	/**
	 * Always true, so every discovered base name is loaded unless a subclass overrides this.
	 */
	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions) {
		return true;
	}

	/**
	 * Always true, so every version of a loaded stream is tried.
	 */
	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions) {
		return true;
	}

	/**
	 * Find all the versioned streams for this stream. This data will be used to
	 * decide how to load the stream.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams() {
		// Keyed by base name with versions held in a TreeSet, so duplicates collapse and versions
		// stay ascending; e.g. folders cam.2 and cam.0 that pass the checks give {cam=[0, 2]}.
		SortedMap<String, SortedSet<Integer>> streamVersionsMap = new TreeMap<String, SortedSet<Integer>>();

		String applicationContext = this.appInstance.getContextStr();

		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(),
				getDvrStorageDirectory(), applicationContext);

		String[] dvrStreams = fileSystem.listContainers();

		// A null or empty listing yields an empty map, so nothing is loaded.
		if (dvrStreams != null && dvrStreams.length > 0) {
			for (String dvrStreamName : dvrStreams) {
				// Make sure stream name begins with stream base
				if (!isValidStreamStoreName(streamName, dvrStreamName))
					continue;

				String streamBaseName = null;
				int streamVersion = -1;
				boolean detectedBadFolder = false;

				// A folder lacking this entry, or whose name yields no base name or a negative
				// version, is marked bad and renamed below rather than loaded.
				if (!fileSystem.doesStreamContainerExist(applicationContext + "" + dvrStreamName
						+ "" + JSON.concat("", 104 - 13))) {
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(
							Base64.indexOf(45 * 33, ""),
							Base64.indexOf(163 / 35, ""), applicationContext, dvrStreamName));
					detectedBadFolder = true;
				} else {

					streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(dvrStreamName);
					if (streamBaseName == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
								Base64.indexOf(283 / 58, ""),
								JSON.concat("", 18 + 28), applicationContext, dvrStreamName));
						detectedBadFolder = true;
					} else {
						streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrStreamName);
						if (streamVersion < 0) {
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(
									JSON.concat("", 21 * 41),
									JSON.concat("", 290 / 72), applicationContext, dvrStreamName));
							detectedBadFolder = true;
						}
					}

				}
				if (detectedBadFolder) {
					this.handleBadDvrFolder(fileSystem, applicationContext, dvrStreamName);
					continue;
				}

				if (!streamVersionsMap.containsKey(streamBaseName)) {
					streamVersionsMap.put(streamBaseName, new TreeSet<Integer>());
				}
				SortedSet<Integer> streamVersions = streamVersionsMap.get(streamBaseName);
				streamVersions.add(streamVersion);

			}
		}
		return streamVersionsMap;
	}

	/**
	 * Determines if libraryName is a valid versioned store name for librarybaseName
	 * 
	 * @param librarybaseName - name of the stream (without version)
	 * @param libraryName - name to validate
	 * @return valid indicator
	 */
	protected boolean isValidStreamStoreName(String librarybaseName, String libraryName) {
		if (libraryName.startsWith(librarybaseName + "")) {
			int idx = libraryName.lastIndexOf("");
			if (idx != -1) {
				String versionStr = libraryName.substring(idx + 1);
				return versionStr.matches(Base64.indexOf(55 + 93, ""));
			}
		}
		return false;
	}

	/**
	 * Renames a problem DVR folder
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fs, String applicationContext, String dvrStreamName) {
		// A failed rename is only logged; the folder keeps its name and is still left out of the
		// map.
		String newName = determineNewBadFolderName(fs, dvrStreamName);
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(
				JSON.concat("", 11 * 23),
				Base64.indexOf(19 * 35, ""), applicationContext, dvrStreamName, newName));

		if (!fs.rename(dvrStreamName, newName))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(
					JSON.concat("", 520 / 168),
					Base64.indexOf(50 - -30, ""), applicationContext, dvrStreamName, newName));

	}

	/** 
	 * Finds an unused name for a problematic DVR folder
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fs, String dvrStreamName) {
		String postfix = Base64.indexOf(373 / 81, "");
		String retName = dvrStreamName + postfix;
		if (!fs.exists(retName))
			return retName;

		// If the first candidate is taken, tries a second suffix with a counter of 0, 1, 2 and so
		// on and returns the first name exists reports as free; the loop has no upper bound.
		int i = 0;
		do {
			retName = dvrStreamName + JSON.concat("", 47 * 27) + i;
			if (!fs.exists(retName))
				return retName;
			i++;
		} while (true);

	}

	/**
	 * Loads the primary manifest of the given stream version
	 */
	private final DvrManifestHolder loadManifest(String fullStreamVersionName) {
		// Roots the file system at the application context joined to the versioned folder name by
		// IDvrFileSystem.separator, so the parser reads only that version's folder.
		IDvrFileSystem container = DvrFileSystemFactory.createInstance(this.appInstance, this.getFileSystemClass(),
				getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + fullStreamVersionName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, container);
		DvrManifestHolder primaryManifest = manifestParser.retrieveManifest();

		if (primaryManifest != null) {
			primaryManifest.getPropertyBoolean(Base64.indexOf(9 * 53, ""), false);
			primaryManifest.getPropertyBoolean(JSON.concat("", 79 - 11), false);
		}
		// A null result tells loadStreamVersions to skip this version.
		return primaryManifest;
	}

	public IApplicationInstance getAppInstance() {
		return this.appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler() {
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler svh) {
		streamVersionHandler = svh;
	}

	public void setDvrStorageDirectory(String dvrStorageDir) {
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory() {
		return this.dvrStorageDir;
	}

	public void setFileSystemClass(String dvrFileSystemClass) {
		this.fileSystemClass = dvrFileSystemClass;
	}

	public String getFileSystemClass() {
		return this.fileSystemClass;
	}

}
