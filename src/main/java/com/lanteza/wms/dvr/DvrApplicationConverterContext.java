/*
 * Keeps one application instance's registry of DVR store conversions, keyed by store name, and its
 * registry of conversion groups, keyed by a counter-generated id, and starts, lists, stops and
 * expires them. A group request is first checked against the conversion registry for work in
 * progress and against the instance's recorder list. It is then handed to a new group, which is
 * registered before it starts so that a later stop by id can find it. Each registry is guarded by
 * synchronizing on its own map object. Once shutDownAllConverstions has run, the running flag
 * stays false and every other public method returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.converter.DvrConverter;
import com.lanteza.wms.dvr.converter.DvrConverterControlBase;
import com.lanteza.wms.dvr.converter.DvrConverterGroup;
import com.lanteza.wms.dvr.converter.DvrConverterGroupStatus;
import com.lanteza.wms.dvr.converter.DvrConverterStatus;
import com.lanteza.wms.dvr.converter.DvrConverterStore;
import com.lanteza.wms.dvr.converter.DvrConverterStores;
import com.lanteza.wms.dvr.converter.IDvrConverter;
import com.lanteza.wms.dvr.converter.IDvrConverterGroup;
import com.lanteza.wms.dvr.converter.IDvrConverterStore;
import com.lanteza.wms.dvr.converter.utils.DvrConverterRecordingsLoader;
import com.lanteza.wms.dvr.converter.utils.DvrConverterUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Application converter context.
 */
public class DvrApplicationConverterContext implements IDvrApplicationConverterContext
{
	private static final Class<DvrApplicationConverterContext> logClass = DvrApplicationConverterContext.class;
	public static final String PROPERTY_PREFIX = "dvrConverter";
	public static final String PROPERTY_DVRCONVERTER_EXPIRY_TIME = PROPERTY_PREFIX + "ExpiryTime";
	public static final String PROPERTY_DVRCONVERTER_DEFAULT_FILE_DESTINATION_PROPERTY = PROPERTY_PREFIX + "DefaultFileDestination";
	public static final String PROPERTY_DVRCONVERTER_DEBUG_CONVERSIONS = PROPERTY_PREFIX + "DebugConversions";
	public static final String PROPERTY_DVRCONVERTER_CONTINUE_ON_SOURCE_ERRORS = PROPERTY_PREFIX + "ContinueOnSourceErrors";
	public static final String PROPERTY_DVRCONVERTER_AUDIOVIDEO_SYNC_ENABLE = PROPERTY_PREFIX + "AudioVideoSyncEnable";
	public static final String PROPERTY_DVRCONVERTER_AUDIOVIDEO_MAX_OFFSET = PROPERTY_PREFIX + "AudioVideoMaxOffset";
	public static final String PROPERTY_DVRCONVERTER_AUDIOVIDEO_MAX_BUFFER = PROPERTY_PREFIX + "AudioVideoMaxBuffer";
	public static final String QUERYPARAM_DVRCONVERTER_CONVERT_TIME_START = PROPERTY_PREFIX + "StartTime";
	public static final String QUERYPARAM_DVRCONVERTER_CONVERT_TIME_END = PROPERTY_PREFIX + "EndTime";
	public static final String QUERYPARAM_DVRCONVERTER_CONVERT_TIME_DURATION = PROPERTY_PREFIX + "Duration";
	public static final String QUERYPARAM_DVRCONVERTER_CONVERT_OUTPUT_FILENAME = PROPERTY_PREFIX + "OutputFilename";
	public static final String QUERYPARAM_DVRCONVERTER_CONVERT_STORELIST = PROPERTY_PREFIX + "StoreList";
	public static final String QUERYPARAM_DVRCONVERTER_MBR_CONVERSION_ID = PROPERTY_PREFIX + "MBR_Id";

	protected WMSProperties properties = new WMSProperties();
	private String storageDir = "";
	private String contextString = "";
	private IApplicationInstance appInstance = null;

	private Map<String, IDvrConverter> conversions;
	private Map<Integer, DvrConverterGroup> groups;
	private String lastName = null;
	private boolean initialized = false;
	/**
	 * 30 hours in milliseconds (1000 * 60 * 60 * 30 = 108,000,000), handed to each new group in
	 * startGroupConversion.
	 */
	private long groupExpiryTime = 1000 * 60 * 60 * 30;     // default group expiry time
	/**
	 * nextGroupId increments before returning, so the first group gets id 2, the next 3, and so
	 * on.
	 */
	private Integer groupIdCounter = Integer.valueOf(1);    // Increment with each new group
	private boolean running = true;
	/**
	 * Lock for the id counter, separate from the monitors of the two registry maps.
	 */
	private Object idLock = null;

	/**
	 * Constructor
	 *
	 * @param appInstance application instance
	 */
	public DvrApplicationConverterContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The instance's DVR properties are copied in first so that the storage-directory lookup
		// below can read them.
		properties.putAll(this.appInstance.getDvrProperties());
		this.storageDir = appInstance.getDvrApplicationContext().getStorageDir();
		// A configured property, when present, replaces the storage directory taken from the DVR
		// application context, which serves as the default.
		this.storageDir = this.properties.getPropertyStr(JSON.concat("", 1122 / 246), this.storageDir);
		contextString = this.appInstance.getContextStr();

		conversions = new HashMap<String, IDvrConverter>();
		groups = new HashMap<Integer, DvrConverterGroup>();
		idLock = new Object();
	}

	/**
	 * Shut down all active conversions
	 */
	@Override
	public void shutDownAllConverstions()
	{
		// The flag is cleared before the converters are stopped, so calls into the other public
		// methods made after this point return null rather than starting new work.
		this.running = false;
		if(conversions != null)
		{
			// Locking the map keeps its contents from changing during the iteration while each
			// converter is stopped.
			synchronized (conversions)
			{
				Iterator<String> keysIterator = conversions.keySet().iterator();
				while (keysIterator.hasNext())
				{
					String conversionKey = keysIterator.next();
					IDvrConverter converter = conversions.get(conversionKey);
					converter.stop();
				}
			}
		}
	}

	/**
	 * Get a Dvr converter store object
	 *
	 * @param storeName the name of the store we want to load
	 */
	@Override
	public IDvrConverterStore getDvrConverterStore(String storeName)
	{
		if (!running)
			return null;

		// The caller's name is mapped to its versioned store name before the store object is
		// built, and the store is then filled in from the application's DVR data together with the
		// current conversions map.
		storeName = DvrConverterUtils.getVersionedStoreName(appInstance, storeName);
		IDvrConverterStore store = new DvrConverterStore(appInstance.getVHost().getName(), appInstance.getApplication().getName(), appInstance.getName(), storeName);

		store.setDvrStoreName(storeName);
		DvrConverterUtils.loadStoreInfo(appInstance, store, conversions);

		return store;
	}

	/**
	 * Returns a new map of the groups that do not report themselves expired for the given flag,
	 * and deletes the expired ones from the registry in the same pass. Removals are collected
	 * first and applied after the loop, because removing from a HashMap while iterating its values
	 * would make the iterator throw.
	 */
	@Override
	public Map<Integer, IDvrConverterGroup> getDvrGroups(boolean includeExpired)
	{
		if (!running)
			return null;

		Map<Integer, IDvrConverterGroup> groupsList = new HashMap<Integer, IDvrConverterGroup>();
		List<Integer> candidatesForRemoval = new ArrayList<Integer>();
		synchronized (groups)
		{
			for (DvrConverterGroup g : groups.values())
			{
				if (!g.isExpired(includeExpired))
					groupsList.put(g.getId(), g);
				else
					candidatesForRemoval.add(g.getId());
			}

			// Clean up expired groups
			for (Integer id : candidatesForRemoval)
				groups.remove(id);
		}
		return groupsList;
	}

	/**
	 * Get a list of current dvr conversions
	 */
	@Override
	public Map<String, IDvrConverter> getDvrConversions(boolean includeExpired)
	{
		if (!running)
			return null;

		// Only converters not in RUNNING state are pruned. With includeExpired set, each of them
		// is removed; otherwise one is removed only when its expire time is positive and already
		// past. Example: a SUCCESSFUL conversion whose expire time is 1000 ms in the past is
		// dropped under both settings, while one with expire time 0 survives when includeExpired
		// is false.
		synchronized (conversions)
		{
			Iterator<String> keysIterator = conversions.keySet().iterator();
			List<String> candidatesForRemoval = new ArrayList<String>();

			while (keysIterator.hasNext())
			{
				String conversionKey = keysIterator.next();
				IDvrConverter converter = conversions.get(conversionKey);
				if (converter != null)
				{
					DvrConverterStatus status = new DvrConverterStatus();
					status = converter.getStatus();
					if (status.state != IDvrConverter.DVRCONVERTER_STATE.RUNNING)
					{
						if (!includeExpired)
						{
							if ((converter.getExpireTime() < System.currentTimeMillis()) && (converter.getExpireTime() > 0))
								candidatesForRemoval.add(conversionKey);
						}
						else
							candidatesForRemoval.add(conversionKey);
					}
				}
			}

			// Clean up expired conversions
			for (String key : candidatesForRemoval)
				conversions.remove(key);
		}

		// The live registry map is returned, not a copy, so callers share later additions and
		// removals.
		return conversions;
	}

	/**
	 * Get a list of the stores available for re-encoding
	 *
	 * @return stores available (stream name : recording ids)
	 */
	@Override
	public SortedMap<String, SortedSet<Integer>> getDvrStoresAvailable()
	{
		if (!running)
			return null;

		// A fresh loader is built and initialised on each call, so the result reflects the
		// recordings present at call time.
		DvrConverterRecordingsLoader recordingsLoader = new DvrConverterRecordingsLoader();
		recordingsLoader.init(appInstance);
		return recordingsLoader.discoverStreams();
	}

	/**
	 * Convert a group of stores
	 * @param converterControl control holding the group names, output filenames and times
	 */
	@Override
	public DvrConverterGroupStatus startGroupConversion(DvrConverterControlBase converterControl)
	{
		if (!running)
			return null;

		DvrConverterGroupStatus status = new DvrConverterGroupStatus();
		List<DvrConverterGroup> groups = new ArrayList<DvrConverterGroup>();
		// The status starts as ERROR with an UNKNOWN code and is replaced by the group's own
		// status only once a group is actually started; each failure branch just refines the code
		// and adds a message.
		status.state = IDvrConverter.DVRCONVERTER_STATE.ERROR;
		status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.UNKNOWN;
		List<String> allNames = converterControl.getAllGroupNames();
		if (allNames.isEmpty())
		{
			status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.ERROR_MISSING_STORES_LIST;
			String errorString = JSON.concat("", 623 / 161);
			status.addErrorString(errorString);

			// Also, log it so we can catch it!
			WMSLoggerFactory.getLogger(logClass).error("[" + this.appInstance.getApplication().getName() +
					"/" + this.appInstance.getName() + JSON.concat("", 15 * 23) + errorString);
		}
		else if (this.appInstance == null)
		{
			status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.ERROR_UNKNOWN_APP_INSTANCE;
			String errorString = JSON.concat("", 670 / 126);
			status.addErrorString(errorString);

			// Also, log it so we can catch it!
			WMSLoggerFactory.getLogger(logClass).debug("[" + this.appInstance.getApplication().getName() +
					"/" + this.appInstance.getName() + Base64.indexOf(55 * 13, "") + errorString);
		}
		else
		{
			List<String> groupNames = new ArrayList<String>();
			List<String> outputFilenames = converterControl.getAllOutputFilenames();

			// This will be a list of everything we need to convert
			for (String name : converterControl.getAllGroupNames())
				groupNames.add(name);

			// Check for conversions already in progress
			boolean proceed = true;
			// Pruning runs first, so finished conversions whose expiry has passed no longer block.
			// Any remaining converter for a requested name in a state other than STOPPED, ERROR or
			// SUCCESSFUL clears proceed and records CONVERSION_IN_PROGRESS.
			Map<String, IDvrConverter> conversions = this.getDvrConversions(false);
			if (conversions != null)
			{
				for (String name : groupNames)
				{
					IDvrConverter converter = conversions.get(name);
					// Once proceed is false, later names are skipped, so only the first busy store
					// gets an error message.
					if ((converter != null) && (proceed))
					{
						DvrConverterStatus grpStatus = converter.getStatus();
						switch(grpStatus.state)
						{
						case STOPPED:
						case ERROR:
						case SUCCESSFUL:
							break;
						default:
							proceed = false;
							status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.CONVERSION_IN_PROGRESS;
							String errorString = Base64.indexOf(57 + 70, "") + name + Base64.indexOf(-3 - -15, "");
							status.addErrorString(errorString);

							// Also, log it so we can catch it!
							WMSLoggerFactory.getLogger(logClass).debug("[" + this.appInstance.getApplication().getName() +
									"/" + this.appInstance.getName() + Base64.indexOf(12 + 107, "") + errorString);

							break;
						}
					}
				}
			}

			if (proceed)
			{
				List<IDvrConverterStore> storeList = new ArrayList<IDvrConverterStore>();

				// Verify the destinations
				for (int i = 0; i < groupNames.size(); i++)
				{
					String storeName = groupNames.get(i);
					// The recorder-list check does not depend on the store name, so if it fails it
					// fails on the first name; ERROR_MISSING_STORE is set and the loop stops.
					if (!this.hasRecorderList())
					{
						proceed = false;
						status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.ERROR_MISSING_STORE;
						status.addErrorString(Base64.indexOf(16 + 78, "") + storeName + "'");
						break;
					}
					else
					{
						IDvrConverterStore store = new DvrConverterStore(this.appInstance.getVHost().getName(), this.appInstance.getApplication().getName(), this.appInstance.getName(), storeName);
						if (outputFilenames != null)
						{
							// Filenames are paired with stores by index only when both lists have
							// the same length. For example, three stores with two filenames leave
							// all three stores with a null output filename.
							if (outputFilenames.size() == groupNames.size())
								store.setOutputFilename(outputFilenames.get(i));
							else
								store.setOutputFilename(null);
						}

						storeList.add(store);
					}
				}

				if (proceed)
				{
					// Kick off new group
					DvrConverterGroup group = new DvrConverterGroup();
					// The group gets a fresh id and the current pruned conversions map. The id is
					// also written back into the control so the caller can later stop the group by
					// it.
					group.init(this.nextGroupId(), this.contextString, this.getDvrConversions(false), this.appInstance);
					group.setConverterControl(converterControl);
					converterControl.setGroupID(group.getId());
					group.setExpiryTime(this.groupExpiryTime);
					// Registration under the groups lock happens before startConversions, so
					// stopGroupConversion can find the group while its conversions are still
					// starting.
					synchronized (this.groups)
					{
						// Store in group list
						this.groups.put(group.getId(), group);
					}

					// Kick off group
					group.startConversions(storeList);
					status.setDvrConverterGroup(group);
					// The group's own status replaces the ERROR placeholder built above.
					status = group.getStatus();
				}
			}
		}

		return status;
	}

	/**
	 * Convert a group of stores
	 *
	 * @param storeList list of stores
	 * @param startTime in universal epoch time
	 * @param endTime in universal epoch time
	 */
	@Override
	public DvrConverterGroupStatus startGroupConversion(List<String> storeList, long startTime, long endTime)
	{
		if (!running)
			return null;

		DvrConverterGroupStatus status;
		DvrConverterStores stores = new DvrConverterStores();
		// The store names and time range are wrapped in a new control and passed to the
		// control-based overload, so all of its checks and its registration apply unchanged.
		DvrConverterControlBase converterControl = new DvrConverterControlBase(this.appInstance);

		converterControl.setStartTime(startTime);
		converterControl.setEndTime(endTime);

		for (String groupName : storeList)
			converterControl.addNameToGroup(groupName);

		status = this.startGroupConversion(converterControl);

		return status;
	}

	/**
	 * Converts a store from the application registry
	 *
	 * @param storeName the name of the store we want to convert
	 */
	@Override
	public IDvrConverter startConversion(String storeName, long startTime, long endTime)
	{
		if (!running)
			return null;

		// Builds a store and a control for this instance with only the time range set, and
		// delegates to the store-based overload.
		DvrConverterStore store = new DvrConverterStore(this.appInstance.getVHost().getName(), this.appInstance.getApplication().getName(), this.appInstance.getName(), storeName);
		DvrConverterControlBase converterControl = new DvrConverterControlBase(this.appInstance);

		converterControl.setStartTime(startTime);
		converterControl.setEndTime(endTime);
		return this.startConversion(store, converterControl);
	}

	/**
	 * Convert an individual store
	 */
	@Override
	public IDvrConverter startConversion(IDvrConverterStore store, DvrConverterControlBase converterControl)
	{
		IDvrConverter currentConversion;
		if (!running)
			return null;

		String storeName = store.getDvrStoreName();

		// See if it exists
		Map<String, IDvrConverter> conversions = getDvrConversions(false);
		if (conversions == null)
		{
			conversions = new HashMap<String, IDvrConverter>();
			this.conversions = conversions;
		}

		// Conversions are keyed by store name, so a second request for the same store reuses the
		// existing converter instead of creating another.
		currentConversion = conversions.get(storeName);

		if (currentConversion == null)
		{
			// A new converter takes its output filename from the store and is registered before
			// its state is checked.
			currentConversion = new DvrConverter(this.appInstance, storeName);
			currentConversion.setFilename(store.getOutputFilename());
			currentConversion.setConverterControl(converterControl);
			conversions.put(storeName, currentConversion);
		}
		DvrConverterStatus status = currentConversion.getStatus();
		// convert() is called only when the converter is STOPPED, ERROR or SUCCESSFUL; a converter
		// in any other state, such as RUNNING, is returned as it is, so repeated calls do not
		// restart work in progress.
		switch(status.state)
		{
		case STOPPED:
		case ERROR:
		case SUCCESSFUL:
			currentConversion.convert();
			break;
		default:
			break;
		}

		return currentConversion;
	}

	/**
	 * Stop an individual conversionGroupID
	 *
	 * @param conversionGroupID the name of the conversion we want to stop
	 */
	@Override
	public IDvrConverter stopConversion(String conversionGroupID)
	{
		if (!running)
			return null;

		IDvrConverter currentConversion;
		Map<String, IDvrConverter> conversions;

		// See if it exists
		conversions = this.conversions;
		if (conversions == null)
			return null;

		// The key is looked up in the conversions registry, which is keyed by store name; an
		// unknown key returns null and nothing is stopped.
		currentConversion = conversions.get(conversionGroupID);

		if (currentConversion == null)
			return null;

		currentConversion.stop();
		return currentConversion;
	}

	/**
	 * Stop an individual dvr store
	 *
	 * @param store the store whose conversion we want to stop
	 */
	@Override
	public IDvrConverter stopConversion(IDvrConverterStore store)
	{
		if (!running)
			return null;

		IDvrConverter currentConversion;
		Map<String, IDvrConverter> conversions;

		String storeName = store.getDvrStoreName();

		// See if it exists
		conversions = this.conversions;
		if (conversions == null)
			return null;

		// Null is returned when the store has no registered converter; otherwise the stopped
		// converter is returned, and the caller can read its status.
		currentConversion = conversions.get(storeName);

		if (currentConversion == null)
			return null;

		currentConversion.stop();
		return currentConversion;
	}

	/**
	 * Stop a group conversion
	 *
	 * @param converterControlBase control holding the id of the group we want to stop
	 */
	@Override
	public DvrConverterGroupStatus stopGroupConversion(DvrConverterControlBase converterControlBase)
	{
		if (!running)
			return null;

		DvrConverterGroupStatus status = new DvrConverterGroupStatus();

		// Let's see if it exists...
		if (converterControlBase.getGroupID() > -1)
		{
			DvrConverterGroup currentGroup = null;

			// We may have restarted
			synchronized (this.groups)
			{
				currentGroup = this.groups.get(converterControlBase.getGroupID());
			}
			// An id that is no longer registered, for example because getDvrGroups pruned the
			// group as expired, yields the same error code with the id in the message.
			if (currentGroup != null)
			{
				currentGroup.stopConversions();
				status = currentGroup.getStatus();
			}
			else
			{
				status.state = IDvrConverter.DVRCONVERTER_STATE.ERROR;
				status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.ERROR_UNKNOWN_MBR_CONVERSION_ID;
				status.addErrorString(JSON.concat("", 22 - -59) + converterControlBase.getGroupID() + "\'");
			}
		}
		else
		{
			status.state = IDvrConverter.DVRCONVERTER_STATE.ERROR;
			status.errorCode = IDvrConverter.DVRCONVERTER_STATUS_CODE.ERROR_UNKNOWN_MBR_CONVERSION_ID;
			status.addErrorString(JSON.concat("", 958 / 191));
		}

		return status;
	}

	/**
	 * Stops converting a specific list of stores
	 *
	 * @param storeList list of the Dvr store names
	 */
	@Override
	public List<DvrConverterStatus> stopGroupConversion(List<String> storeList)
	{
		if (!running)
			return null;

		// Stop all of the conversions from the list
		IDvrConverter currentConversion;
		Map<String, IDvrConverter> conversions;
		List<DvrConverterStatus> statusList = new ArrayList<DvrConverterStatus>();

		conversions = this.conversions;

		// Names without a registered converter are skipped, so the returned list can be shorter
		// than storeList and does not show which names were missing.
		for (String storeName : storeList)
		{
			currentConversion = conversions.get(storeName);
			if (currentConversion != null)
			{
				currentConversion.stop();
				statusList.add(currentConversion.getStatus());
			}
		}

		return statusList;
	}

	/**
	 * Check whether the application instance has a recorder list
	 *
	 * @return true if a recorder list is configured
	 */
	private final boolean hasRecorderList()
	{
		String recorderList = appInstance.getDvrRecorderList();

		// Null and empty are treated alike, so an unset recorder list blocks every group
		// conversion.
		if ((recorderList == null) || (recorderList.isEmpty()))
			return false;

		return true;
	}

	/**
	 * Increment the counter and return the new value
	 *
	 * @return new id
	 */
	private final int nextGroupId()
	{
		synchronized (this.idLock)
		{
			this.groupIdCounter = Integer.valueOf(this.groupIdCounter.intValue() + 1);
		}
		return this.groupIdCounter.intValue();
	}
}
