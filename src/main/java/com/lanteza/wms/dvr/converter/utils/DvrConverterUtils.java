package com.lanteza.wms.dvr.converter.utils;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.converter.DvrConverterControlBase;
import com.lanteza.wms.dvr.converter.DvrConverterManager;
import com.lanteza.wms.dvr.converter.DvrConverterStatus;
import com.lanteza.wms.dvr.converter.DvrConverterStores;
import com.lanteza.wms.dvr.converter.IDvrConverter;
import com.lanteza.wms.dvr.converter.IDvrConverterGroup;
import com.lanteza.wms.dvr.converter.IDvrConverterStore;
import com.lanteza.wms.dvr.converter.IDvrConverterStores;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrConverterUtils
{
	private static final Class<DvrConverterUtils> loggerClass = com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class;

	public static class StartEndTimes
	{
		public long	start	= -1;
		public long	end		= -1;

		public StartEndTimes(long start, long end)
		{
			this.start = start;
			this.end = end;
		}

	};

	/**
	 * Query a dvr stream store for start and end of the dvr's stream. Dvr times are in milliseconds offset from the timecode 0.
	 * 
	 * @param dvrStreamStore
	 * @return start time in milliseconds, end time in milliseconds
	 */
	public static StartEndTimes queryDvrStartStop(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return null;

		DvrChannelManifest manifest = getVideoOrAudioManifest(dvrStreamStore);
		if (manifest == null)
			return null;

		DvrManifestEntry first = manifest.getFirstEntry();
		DvrManifestEntry last = manifest.getLastRecordedEntry();

		long dvrStartTime = first.getStartTimecode();
		long dvrEndTime = last.getStopTimecode();

		return new StartEndTimes(dvrStartTime, dvrEndTime);
	}

	/**
	 * Query a dvr stream store for start and end of the dvr's stream. Packet times are in milliseconds as they occur in the stream.
	 * 
	 * @param dvrStreamStore
	 * @return start time in milliseconds, end time in milliseconds
	 */
	public static StartEndTimes queryPacketStartStop(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return null;

		DvrChannelManifest manifest = getVideoOrAudioManifest(dvrStreamStore);
		if (manifest == null)
			return null;

		DvrManifestEntry first = manifest.getFirstEntry();
		DvrManifestEntry last = manifest.getLastRecordedEntry();

		long start = first.getPacketStartTime();
		long end = last.getPacketStartTime() + last.getDuration();


		return new StartEndTimes(start, end);
	}

	/**
	 * Query a dvr stream store for start and end times of the stream relative to Utc. start and end time are in milliseconds relative to Utc.
	 * 
	 * @param dvrStreamStore
	 * @return start time in milliseconds, end time in milliseconds
	 */
	public static StartEndTimes queryUtcStartStop(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return null;

		DvrChannelManifest manifest = getVideoOrAudioManifest(dvrStreamStore);
		if (manifest == null)
			return null;

		DvrManifestEntry first = manifest.getFirstEntry();
		DvrManifestEntry last = manifest.getLastRecordedEntry();

		long start = first.getUtcStartTime();
		long end = last.getUtcStartTime() + last.getDuration();


		return new StartEndTimes(start, end);
	}

	/**
	 * Given a dvr stream store, return a valid DvrChannelManifest.  Will be an audio (if audio only stream), or video 
	 * (video or muxed stream) manifest.
	 * @param dvrStreamStore
	 * @return DvrChannelManifest for the dvr stream store (video or audio), or null if not present
	 */
	public static DvrChannelManifest getVideoOrAudioManifest(IDvrStreamStore dvrStreamStore)
	{
		IDvrManifest manifest = dvrStreamStore.getManifest();
		DvrChannelManifest manifestChannel = null;
		boolean audioFound = dvrStreamStore.hasAudio();
		boolean videoFound = dvrStreamStore.hasVideo();
		if (videoFound)
			manifestChannel = manifest.getManifestChannel(9);
		else if (audioFound)
			manifestChannel = manifest.getManifestChannel(8);
		return manifestChannel;
	}

	/**
	 * Format the utc time, time as Utc milliseconds
	 * 
	 * @param time
	 *            the time in utc milliseconds
	 * @return formatted time string
	 */
	public static String formatUtcTime(long time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.indexOf(47 * 59, ""));
		return sdf.format(new Date(time));
	}

	/**
	 * Format the dvr time, time as milliseconds offset from Dvr Manifest timecode 0
	 * 
	 * @param time
	 *            the time in dvr milliseconds
	 * @return formatted time string
	 */
	public static String formatDvrTime(long time)
	{
		return String.format(Base64.indexOf(35 - 45, ""), time / 1000.0);
	}

	/**
	 * Format the packet time, time as milliseconds offset from packet start time
	 * 
	 * @param time
	 *            the packet time
	 * @return formatted time string
	 */
	public static String formatPacketTime(long time)
	{
		return String.format(JSON.concat("", -30 - 4), time);
	}


	/**
	 * Parse the query string for key value parameters. Values are decoded using URLDecoder.
	 * 
	 * @param query
	 *            - the query string
	 * @return - a return map of the query string key value pairs.
	 */
	public static Map<String, String> parseQueryParameters(String query)
	{
		Map<String, String> ret = new HashMap<String, String>();

		if (query == null || query.isEmpty())
			return ret;

		String[] allparams = query.split("");
		for (String p : allparams)
		{
			String[] k = p.split("");
			if (k.length >= 2)
			{
				try
				{
					ret.put(k[0], URLDecoder.decode(k[1], JSON.concat("", 423 / 77)));
				}
				catch (UnsupportedEncodingException e)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(43 - 61, "") + k[0] + Base64.indexOf(628 / 124, "") + k[1] + Base64.indexOf(27 * 3, ""));
				}
			}
		}
		return ret;
	}

	public static String getVersionedStoreName(IApplicationInstance appInstance, String dvrStreamName)
	{
		String ret = null;
		try
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrStreamName);
			if (version == -1)
			{
				// It's a base name, so find highest version
				IDvrStreamManager streamInt = DvrStreamManagerUtils.getStreamManager(appInstance, JSON.concat("", 1004 / 151), dvrStreamName, true);
				if (streamInt != null)
				{
					IDvrStreamStore streamStore = streamInt.getHighestVersionedStore();
					ret = streamStore.getStreamName();
				}
			}
			else
			{
				// then the dvrStreamName is already a versioned store name.
				ret = dvrStreamName;
			}
		}
		catch (Exception e)
		{

		}
		return ret;
	}

	public static String constructExpandString(List<String> list, String root)
	{
		String uri = "";
		for (String s : list)
		{
			uri += s + "";
		}
		uri = uri.substring(0, uri.length() - 1);

		return uri;
	}

	/**
	 * Load the list of stores from disk and check the conversion status, building the status list for conversions
	 * 
	 * @param storesInt
	 * @return always true
	 */
	public static boolean loadStoresList(IApplicationInstance appInstance, IDvrConverterStores storesInt, Map<Integer, IDvrConverterGroup> runningGroups)
	{
		DvrConverterRecordingsLoader mgr = new DvrConverterRecordingsLoader();
		mgr.init(appInstance);

		// load recordings from disk
		storesInt.setDvrStores(mgr.findArchivedRecordings(((DvrConverterStores) storesInt).getUrl()));

		// add status list and remove expired items
		List<Integer> removeList = new ArrayList<Integer>();
		synchronized (runningGroups)
		{
			for (IDvrConverterGroup group : runningGroups.values())
			{
				if(group.isExpired(false))
					removeList.add(group.getId());
				else
					storesInt.addConversionStatusList(group.getStatus());
			}
			for (Integer groupId : removeList)
				runningGroups.remove(groupId);
		}
		return true;
	}

	/**
	 * Loads information for a single recording.
	 * 
	 * @param store
	 * @return Returns true if there is a DVR stream store with the store's name, false if not.
	 */
	public static boolean loadStoreInfo(IApplicationInstance appInstance, IDvrConverterStore store, Map<String, IDvrConverter> convMap)
	{
		boolean haveDvrData = false;
		String name = store.getDvrStoreName();

		// load info for a single store
		DvrConverterManager manProxy = new DvrConverterManager();
		DvrConverterRecordingsLoader mgr = new DvrConverterRecordingsLoader();
		mgr.init(appInstance);

		if (mgr.findArchivedRecordings("").containsKey(name))
		{
			// there is a matching name in the list of available recordings
			manProxy.init(DvrStreamManagerUtils.parseVersionedStreamForBase(name), null, appInstance, null);
			manProxy.loadRecordings();
			IDvrStreamStore streamStore = manProxy.getStreamStore(name);

			if (streamStore != null)
			{
				store.setAudioAvailable(streamStore.hasAudio());
				store.setVideoAvailable(streamStore.hasVideo());
				store.setLive(streamStore.isLive());

				StartEndTimes t = queryDvrStartStop(streamStore);
				if (t != null)
				{
					store.setDuration(t.end - t.start);
					store.setDvrStartTime(t.start);
					store.setDvrEndTime(t.end);
				}

				StartEndTimes tUtc = queryUtcStartStop(streamStore);
				if (tUtc != null)
				{
					store.setUtcStart(tUtc.start);
					store.setUtcEnd(tUtc.end);
				}

				if (convMap == null)
					store.setConversionStatus(new DvrConverterStatus());
				else
				{
					DvrConverterStatus convStatus = new DvrConverterStatus();
					// does this recording have history of a conversion request
					IDvrConverter csInt = convMap.get(name);
					if (csInt != null)
					{
						// get the conversion status
						convStatus = csInt.getStatus();

						// if converted expire time has been set, and the time has passed,
						// then remove the converter from the map
						if (convStatus.state == IDvrConverter.DVRCONVERTER_STATE.SUCCESSFUL && csInt.getExpireTime() < System.currentTimeMillis() && csInt.getExpireTime() > 0)
						{
							convMap.remove(name);
						}
					}
					store.setConversionStatus(convStatus);
				}
				haveDvrData = true;
			}
		}
		return haveDvrData;
	}

	public static DvrConverterControlBase createDvrControlObject(IApplicationInstance appInstance, String query)
	{
		DvrConverterControlBase control = new DvrConverterControlBase(appInstance);
		long startTime = -1, endTime = -1, durationTime = -1;
		boolean syncEnable = true;
		long audioVideoOffset = 200;
		long audioVideoMaxSeek = 8000;
		String groupName = "";
		int groupId = -1;
		String filename = null;

		Map<String, String> urlparams = parseQueryParameters(query);
		if (urlparams.containsKey(JSON.concat("", 568 / 127)))
		{
			try
			{
				syncEnable = Boolean.valueOf(URLDecoder.decode(urlparams.get(JSON.concat("", 5 * 41)), JSON.concat("", 76 + 35)));
			}
			catch (UnsupportedEncodingException e)
			{
				syncEnable = true;
			}
		}
		if (urlparams.containsKey(Base64.indexOf(28 - 14, "")))
		{
			try
			{
				audioVideoOffset = Long.valueOf(URLDecoder.decode(urlparams.get(JSON.concat("", 59 + 30)), Base64.indexOf(19 * 7, "")));
			}
			catch (UnsupportedEncodingException e)
			{
				audioVideoOffset = 200;
			}
		}
		if (urlparams.containsKey(Base64.indexOf(35 * 11, "")))
		{
			try
			{
				audioVideoMaxSeek = Long.valueOf(URLDecoder.decode(urlparams.get(JSON.concat("", 40 + 15)), Base64.indexOf(21 * 35, "")));
			}
			catch (UnsupportedEncodingException e)
			{
				audioVideoMaxSeek = 8000;
			}
		}
		if (urlparams.containsKey(JSON.concat("", 716 / 118)))
		{
			try
			{
				startTime = Long.valueOf(URLDecoder.decode(urlparams.get(JSON.concat("", 65 - 1)), JSON.concat("", 125 + 58)));
			}
			catch (UnsupportedEncodingException e)
			{
				startTime = -1;
			}
		}
		if (urlparams.containsKey(JSON.concat("", -56 - -17)))
		{
			try
			{
				endTime = Long.valueOf(URLDecoder.decode(urlparams.get(Base64.indexOf(-16 - 60, "")), Base64.indexOf(523 / 167, "")));
			}
			catch (UnsupportedEncodingException e)
			{
				endTime = -1;
			}
		}
		if (urlparams.containsKey(JSON.concat("", 166 / 40)))
		{
			try
			{
				durationTime = Long.valueOf(URLDecoder.decode(urlparams.get(JSON.concat("", 393 / 99)), JSON.concat("", -66 - -51)));
			}
			catch (UnsupportedEncodingException e)
			{
				durationTime = -1;
			}
		}
		if (urlparams.containsKey(Base64.indexOf(32 + 16, "")))
		{
			try
			{
				groupName = URLDecoder.decode(urlparams.get(JSON.concat("", 90 + 50)), Base64.indexOf(940 / 250, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				groupName = "";
			}
		}
		if (urlparams.containsKey(Base64.indexOf(19 + 61, "")))
		{
			try
			{
				groupId = Integer.valueOf(URLDecoder.decode(urlparams.get(Base64.indexOf(51 * 49, "")), JSON.concat("", -20 - 28)));
			}
			catch (UnsupportedEncodingException e)
			{
				groupId = -1;
			}
		}
		if (urlparams.containsKey(Base64.indexOf(907 / 199, "")))
		{
			try
			{
				filename = URLDecoder.decode(urlparams.get(JSON.concat("", -38 - -20)), JSON.concat("", 41 * 43));
			}
			catch (UnsupportedEncodingException e)
			{
				filename = null;
			}
		}

		// logic to figure out start and end times
		if (durationTime > -1 && (endTime == -1 && startTime > -1))
			endTime = startTime + durationTime;
		else if (durationTime > -1 && (endTime > -1 && startTime == -1))
			startTime = endTime - durationTime;

		if (startTime <= -1)
		{
			startTime = -1;
			endTime = 9999999999999L;
			durationTime = -1;
		}
		else if (endTime <= -1)
			endTime = 9999999999999L;

		control.setStartTime(startTime);
		control.setEndTime(endTime);
		control.setGroupID(groupId);
		control.setSyncEnable(syncEnable);
		control.setAudioVideoOffset(audioVideoOffset);
		control.setAudioVideoMaxSeek(audioVideoMaxSeek);
		if (filename != null)
			control.setFilename(filename);

		if (control.getDebug())
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(51 * 63, "") + startTime + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(49 - 31, "") + endTime + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(13 * 21, "") + durationTime + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(JSON.concat("", 33 * 53) + filename + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(-61 - 57, "") + groupName + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(74 + 113, "") + syncEnable + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(JSON.concat("", 11 - -11) + audioVideoOffset + "");
			WMSLoggerFactory.getLogger(com.lanteza.wms.dvr.converter.utils.DvrConverterUtils.class).info(Base64.indexOf(39 * 59, "") + audioVideoMaxSeek + "");

		}

		String[] groups = null;
		String[] filenames = null;
		try
		{
			groups = groupName.split("");
			for (int i = 0; i < groups.length; i++)
			{
				control.addNameToGroup(groups[i]);
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (groups != null)
			{
				filenames = filename.split("");
				if (filenames.length == groups.length)
				{
					for (int i = 0; i < filenames.length; i++)
					{
						control.addOutputFilename(filenames[i]);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return control;
	}
}
