/*
 * Builds live MPEG-DASH manifests and serves media chunks for either one live stream or the video
 * renditions of a media list. init, or indexPlaylist for content type 2, creates one index item
 * per rendition and appends it to order. indexFile then indexes each item and files the ones that
 * pass its bitrate and codec checks into three rendition-keyed maps: combined, audio-only and
 * video-only. buildManifest and getChunk read those maps by position, so a representation id in a
 * chunk request is an index into the same value order the manifest was written from. The items
 * map's monitor guards order and every write to the three maps.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Extends HTTPStreamerMPEGDashIndexBase and uses its inherited appInstance, stream, streamName,
 * streamExt, httpStreamerSession, reloadMediaList and adjustStreamName; this class adds the
 * rendition bookkeeping and the live manifest layout on top of them.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Logger key for every warning and error written in this class.
	 */
	protected final static Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected final static String CLASSNAME = "";
	
	public final static String DATEFORMAT = "";

	/**
	 * Fallback bandwidths that buildManifest writes for a representation whose audio or video
	 * bitrate is zero or negative; measured values are rounded down to whole thousands instead.
	 */
	public final static int BITRATE_DEFAULT_AUDIO = 96000;
	public final static int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formatter used only by getDateString. It is fixed to the GMT zone from SystemUtils and to
	 * the US locale, so the text does not depend on host settings, and commons-lang FastDateFormat
	 * can be shared across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.indexOf(-11 - -19, ""),SystemUtils.gmtTimeZone,Locale.US);
	
	/**
	 * Constant buffer duration written into every manifest next to the computed minimum buffer
	 * time; nothing in this class assigns it.
	 */
	private int bufferTimeMillis = 6000; 
	
	/**
	 * Key comparator for the three rendition maps. It returns 0 only for maps that are equal by
	 * content and 1 for any other pair, so a distinct key always sorts after the key it is
	 * compared against. getItemsByType and getItemForRepresentationId depend on the resulting
	 * values() order.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> arg0, Map<String, String> arg1)
		{
			// Map.equals compares entries by content, so two renditions with the same bitrate,
			// codec, channel and language values count as the same key.
			int result = arg0.equals(arg1) ? 0 : 1;
			if (result != 0)
				result = 1;
			return result;
		}
	};

	/**
	 * Combined rendition map. Each key holds the total bitrate and, when present, the video and
	 * audio attributes. It is filled only by indexFile, and its monitor also guards order,
	 * itemsAudio and itemsVideo.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(
			renditionComparator);
	/**
	 * Audio-only view. Keys hold bitrate, channels, language and codec string, and an item is
	 * added only when its rounded audio bitrate is above zero.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(
			renditionComparator);
	/**
	 * Video-only view. Keys hold bitrate and codec string, and an item is added only when its
	 * rounded video bitrate is above zero.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(
			renditionComparator);
	/**
	 * Every item created by init or indexPlaylist, in creation order. It includes items that
	 * indexFile later rejects, so it can be longer than the maps. Code that reads it copies it
	 * through getItemsSnapshot or reads it inside the items monitor.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	public HTTPStreamerMPEGDashLiveIndex()
	{
		super();
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String mediaPath, String mediaProtocol, String mediaFileName, long startOffet, long endOffet, long seekOffset, TimedTextRequest timedTextRequest, String indexName)
	{
		// The base init must run first, because appInstance and the session fields used below are
		// set there.
		super.init(appContext, httpSession, mediaPath, mediaProtocol, mediaFileName, startOffet, endOffet, seekOffset, timedTextRequest, indexName);

		MediaStreamMap mediaStreams = appInstance.getStreams();
		// A disconnected stream is created for this request, initialized with an empty
		// WMSProperties and named after the requested file and protocol, and then tied to the HTTP
		// session.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0, new WMSProperties());

		stream.setName(mediaFileName, null, mediaProtocol, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Content type 2 means the request names a media list, which indexPlaylist expands into
		// several renditions. Any other type is treated as a single live stream name handled in
		// the else branch.
		if (appInstance.getMediaReaderContentType(mediaProtocol) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The lookup name is built from the protocol and the file name, then trimmed of a
			// fixed prefix on the next lines.
			String nsStreamName = mediaProtocol + "" + mediaFileName;

			// Only a leading occurrence is removed, so a name without the prefix passes unchanged.
			String liveStreamPrefix = Base64.indexOf(13 * 57, "");
			if (nsStreamName.startsWith(liveStreamPrefix))
			{
				nsStreamName = nsStreamName.substring(liveStreamPrefix.length());
			}

			// The packetizer is looked up by the bare stream name and the packetizer name the
			// session carries. The result is cast to the MPEG-DASH packetizer type that the index
			// items expect.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)mediaStreams.getLiveStreamPacketizer(nsStreamName, httpSession.getLiveStreamingPacketizer(), false);
			// With no packetizer only a warning is logged. order stays empty, so buildManifest
			// later returns null and getChunk finds no item.
			if (livePacketizer == null)
			{
				String errorStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + mediaProtocol + "" + mediaFileName;

				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(398 / 100, "") + errorStreamName + JSON.concat("", 49 * 37) + nsStreamName + JSON.concat("", 29 * 27));
			}
			else
			{
				// One index item is created per packetizer. Bitrates are not set here, so
				// indexFile relies on the values the item itself reports after indexStream.
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(nsStreamName);
				indexItem.setLivePacketizer(livePacketizer);
				// Appends to order take the items monitor, the same lock getItemsSnapshot and
				// getChunk take to read it.
				synchronized (items)
				{
					order.add(indexItem);
				}
			}
		}
	}

	// handle the indexing of our smil playlist
	public void indexPlaylist()
	{
		// Expands the first segment of the media list into index items, one per video-type
		// rendition. reloadMediaList becomes true when the list, its first segment or its
		// renditions are missing, and false once at least one rendition exists. An exception
		// leaves it at whatever value it had already reached.
		MediaList mediaList = null;

		String appInstName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		String packetizerName = httpStreamerSession.getLiveStreamingPacketizer();
		boolean isValid = httpStreamerSession.isValidated();
		MediaStreamMap mediaStreams = appInstance.getStreams();

		try
		{
			// The list is resolved from the inherited streamName and streamExt, which the base
			// init set from the requested file and protocol.
			mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList == null)
			{
				// Flagging a reload lets a later request try parsing again; no items are created
				// on this path.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(29 - 41, "") + appInstName + Base64.indexOf(-5 - 4, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-44 - 43, "") + appInstName + Base64.indexOf(1 - 33, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					// An empty rendition list is treated like a missing list: reload is flagged
					// and nothing is indexed.
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(31 * 33, "") + appInstName + Base64.indexOf(1435 / 227, ""));
					}
					else
					{
						reloadMediaList = false;
						for (MediaListRendition rendition : renditions)
						{
							// Renditions of any other content type are ignored entirely and
							// produce no item.
							if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
							{
								String nsStreamName = rendition.getName();
								// A fixed prefix is removed from the rendition name in the same
								// way init trims a single stream name.
								String liveStreamPrefix = JSON.concat("", 43 * 5);
								if (nsStreamName.startsWith(liveStreamPrefix))
								{
									nsStreamName = nsStreamName.substring(liveStreamPrefix.length());
								}

								LiveStreamPacketizerMPEGDash livePacketizer = null;

								// calculate bitrate;
								long bitrateAudio = rendition.getBitrateAudio();
								long bitrateVideo = rendition.getBitrateVideo();

								// The declared total wins when it is positive; otherwise audio and
								// video are summed. For example, total 0, audio 128000 and video
								// 1000000 give 1128000.
								long bitrate = rendition.getBitrateTotal();
								if (bitrate <= 0)
									bitrate = bitrateAudio + bitrateVideo;

								String language = rendition.getLanguage();

								// The packetizer is resolved only for a validated session that
								// names a packetizer. Otherwise the item is still created, with a
								// null packetizer, and a validated session that cannot find its
								// packetizer skips the rendition through continue.
								if (isValid && packetizerName != null)
								{
									livePacketizer = (LiveStreamPacketizerMPEGDash)mediaStreams.getLiveStreamPacketizer(nsStreamName, packetizerName, false);

									if (livePacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 51 * 35) + appInstName + Base64.indexOf(28 + 3, "") + nsStreamName
												+ Base64.indexOf(61 * 49, ""));
										continue;
									}
								}

								// The item carries the declared bitrates and language from the
								// media list; indexFile later rounds these values and checks them
								// against the item's codec info.
								HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
								indexItem.setStreamName(nsStreamName);
								indexItem.setBitrate(bitrate);
								indexItem.setBitrateAudio(bitrateAudio);
								indexItem.setBitrateVideo(bitrateVideo);
								indexItem.setAudioLang(language);
								indexItem.setLivePacketizer(livePacketizer);
								synchronized (items)
								{
									order.add(indexItem);
								}
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop early. Items already appended to order stay, so a
			// partial set of renditions can still be indexed.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 9 - 50) + appInstName + Base64.indexOf(68 + 32, ""), e);
		}
	}

	/**
	 * Indexes every item in order and files the ones that are usable into the rendition maps. It
	 * returns true when at least one accepted item has a nonzero rounded audio or video bitrate.
	 * Each item is processed on its own, and a failure in one only logs an error.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String appInstName)
	{
		boolean isValid = httpSession.isValidated();
		appInstance.getStreams();
		String ctxStr = appInstance.getContextStr() + "" + appInstName;

		boolean hasNonDynamicChunkstreams = false;

		// iterate through our items list and index each item
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		// Iterating a snapshot lets indexStream run without holding the items monitor, which is
		// taken only for the map inserts below.
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			try
			{
				indexItem.indexStream(httpSession, indexItem.getStreamName());
				// An item with no indexed chunks is skipped for a validated session or for a
				// non-playlist content type. For an unvalidated playlist request it continues with
				// no chunks.
				if (indexItem.getItemCount() < 1 && (isValid || httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 127 + 100) + ctxStr + JSON.concat("", 9 + 34));
					continue;
				}

				long actualBitrate = indexItem.getBitrate();
				long actualBitrateVideo = indexItem.getBitrateVideo();
				long actualBitrateAudio = indexItem.getBitrateAudio();

				// Integer division truncates to whole thousands, for example 1234567 becomes
				// 1234000. This keeps map keys and bitrate lookups stable when reported rates
				// jitter by a few bits.
				actualBitrate = (actualBitrate / 1000) * 1000;
				actualBitrateVideo = (actualBitrateVideo / 1000) * 1000;
				actualBitrateAudio = (actualBitrateAudio / 1000) * 1000;

				// The presence flags use the rounded values, so a rate below 1000, such as 800,
				// counts as no video or no audio.
				boolean hasVideo = (actualBitrateVideo > 0);
				boolean hasAudio = (actualBitrateAudio > 0);

				// A nonzero video rate with no parsed video codec info cannot be described in a
				// manifest, so the item is left out of every map.
				if (hasVideo && indexItem.codecInfoVideo == null)
				{
					//if video bitrate is set we expect a valid video config
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(33 * 29, "") + ctxStr + JSON.concat("", -56 - 15));
					continue;
				}

				if (hasAudio)
				{
					// The same rule applies to audio: a nonzero rate requires codec info.
					if (indexItem.codecInfoAudio == null)
					{
						//if audio bitrate is set we expect a valid audio config
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-53 - -36, "") + ctxStr + JSON.concat("", 113 + 30));
						continue;
					}

					int sampleFreq = indexItem.codecInfoAudio.getAudioSampleFrequency();
					// Audio with codec id 1 is accepted only at 48000 Hz. A 44100 Hz stream of
					// that codec is logged and left out of all maps.
					if (indexItem.codecInfoAudio.getCodecId() == 1 && sampleFreq != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1543 / 228, "") + ctxStr + JSON.concat("", 25 * 59) + sampleFreq + JSON.concat("", 95 + 94));
						continue;
					}
				}

				// Once set, the flag stays true for the rest of the loop, so the return value
				// means at least one item.
				if (hasVideo || hasAudio)
					hasNonDynamicChunkstreams |= true;

				// insert entry
				synchronized (items)
				{
					// All three inserts happen inside the items monitor, and the codec info read
					// here is the same object checked above.
					String language = indexItem.getAudioLang();
					MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
					MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();

					// add audio and video

					int audioChannels = (hasAudio)?indexItem.codecInfoAudio.getAudioChannels():2;

					// audioChannels falls back to 2 only when there is no audio, and in that case
					// it is never written into a key.
					if (hasVideo)
					{
						// Video-only key with the rounded video bitrate and the codec string from
						// MPEGDashUtils. bitrateVideoStrToStreamName matches requests against the
						// bitrate entry of this key.
						Map<String, String> mapVideoOnly = new HashMap<String, String>();
						mapVideoOnly.put(JSON.concat("", 17 * 27), actualBitrateVideo + "");
						String codecFourCC = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						mapVideoOnly.put(Base64.indexOf(43 * 25, ""), codecFourCC);
						itemsVideo.put(mapVideoOnly, indexItem);
					}

					if (hasAudio)
					{
						// Audio-only key with the rounded audio bitrate, channel count, language
						// and codec string. A null language is stored as a null value.
						Map<String, String> mapAudioOnly = new HashMap<String, String>();
						mapAudioOnly.put(Base64.indexOf(5 * 7, ""), actualBitrateAudio + "");
						mapAudioOnly.put(JSON.concat("", 76 + 112), audioChannels + "");
						mapAudioOnly.put(JSON.concat("", 28 - 58), language);
						String codecFourCC = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
						mapAudioOnly.put(Base64.indexOf(17 - -6, ""), codecFourCC);

						itemsAudio.put(mapAudioOnly, indexItem);
					}

					// The combined key is put for every accepted item, even one with neither audio
					// nor video. In that case it holds only the total bitrate.
					Map<String, String> mapVideoBitrate = new HashMap<String, String>();
					// always add an entry for the entire bitrate
					mapVideoBitrate.put(Base64.indexOf(116 + 13, ""), actualBitrate + "");

					// Add to the entire bitrate entry set as well.
					if (hasVideo)
					{
						mapVideoBitrate.put(JSON.concat("", 17 + 102), actualBitrateVideo + "");
						String codecFourCC = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
						mapVideoBitrate.put(Base64.indexOf(106 - 55, ""), codecFourCC);
					}

					// Add to the entire bitrate entry set as well.
					if (hasAudio)
					{
						mapVideoBitrate.put(Base64.indexOf(63 * 9, ""), actualBitrateAudio + "");
						mapVideoBitrate.put(JSON.concat("", 19 * 15), audioChannels + "");
						mapVideoBitrate.put(JSON.concat("", 86 + 83), language);

						String codecFourCC = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
						mapVideoBitrate.put(Base64.indexOf(289 / 58, ""), codecFourCC);
					}

					// The position of this entry in items' values() becomes the item's
					// representation index for combined requests in buildManifest and getChunk.
					items.put(mapVideoBitrate, indexItem);
				}
			}
			catch (Exception e)
			{
				// The error is logged per item, and the loop moves on to the next item.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(119 - 62, "") + ctxStr + JSON.concat("", 651 / 176), e);
			}

		}
		return hasNonDynamicChunkstreams;
	}

	@Override
	public int getNumStreams()
	{
		// Counts order, not the maps, so items that indexFile rejected are still counted.
		return getItemsSnapshot().size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names come out unadjusted and in creation order, and duplicates are kept.
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			String streamName = indexItem.getStreamName();
			streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Copies order under the items monitor, so callers can iterate while indexFile or init keep
	 * appending.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsSnapshot()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedLocal = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized (items)
		{
			orderedLocal.addAll(order);
		}
		return orderedLocal;
	}

	@Override
	public List<String> getStreamNames()
	{
		// adjustStreamName may map a name to null, and such names are dropped instead of being
		// added.
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			String streamName = indexItem.getStreamName();
			streamName = adjustStreamName(streamName);
			if (streamName != null)
			{
				streamNames.add(streamName);
			}
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitratesLongs()
	{
		// Bitrates are deduplicated while the first-seen order is kept. contains is a linear scan,
		// which is fine for the handful of renditions a live index holds.
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			// The long value goes through its decimal string into a Long, so equal rates compare
			// equal in contains.
			Long bitrate = new Long(indexItem.getBitrate() + "");
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			String bitrate = indexItem.getBitrate() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	@Override
	public List<String> getBitratesAudio()
	{
		// Items without audio contribute the string "0". Like the other lists, this reflects every
		// item in order, not just the accepted ones.
		List<String> bitratesAudio = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			String bitrate = indexItem.getBitrateAudio() + "";
			if (!bitratesAudio.contains(bitrate))
				bitratesAudio.add(bitrate);
		}
		return bitratesAudio;
	}

	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitratesVideo = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsSnapshot();
		for (HTTPStreamerMPEGDashLiveIndexItem indexItem : ordered)
		{
			String bitrate = indexItem.getBitrateVideo() + "";
			if (!bitratesVideo.contains(bitrate))
				bitratesVideo.add(bitrate);
		}
		return bitratesVideo;
	}

	/**
	 * Looks up an item by its position in the type's map: 0 for combined, 1 for video, 2 for
	 * audio. An out-of-range id or another type returns null. For example, with three video
	 * entries, id 3 yields null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int rateType)
	{
		HTTPStreamerMPEGDashLiveIndexItem indexItem = null;

		// getItemsByType copies the values, so the index stays valid even if indexFile adds
		// entries afterwards.
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsByType(rateType);
		if (representationId >= 0 && representationId < ordered.size())
			indexItem = ordered.get(representationId);

		return indexItem;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		if (bitrateStr == null)
			return streamName;

		synchronized (items)
		{
			for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> entry : items.entrySet())
			{
				Map<String, String> key = entry.getKey();
				// The whole map is scanned linearly; key maps are compared by content, not looked
				// up by hash.
				String keyid = key.get(Base64.indexOf(51 * 63, ""));
				if (bitrateStr.equals(keyid))
				{
					HTTPStreamerMPEGDashLiveIndexItem indexItem = entry.getValue();
					// The match still breaks the loop when its value is null, so the result stays
					// null rather than falling through to a later entry.
					if (indexItem != null)
					{
						streamName = indexItem.getStreamName();
						streamName = adjustStreamName(streamName);
					}
					break;
				}
			}
		}
		return streamName;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrateAudioStr)
	{
		// Searches the audio-only entries for the rounded audio bitrate string, under the items
		// monitor that indexFile takes when it writes them.
		String streamName = null;

		if (bitrateAudioStr == null)
			return streamName;

		synchronized (items)
		{
			for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> entry : itemsAudio.entrySet())
			{
				Map<String, String> key = entry.getKey();
				String keyid = key.get(JSON.concat("", -12 - 14));
				if (bitrateAudioStr.equals(keyid))
				{
					HTTPStreamerMPEGDashLiveIndexItem indexItem = entry.getValue();
					if (indexItem != null)
					{
						streamName = indexItem.getStreamName();
						streamName = adjustStreamName(streamName);
					}
					break;
				}
			}
		}

		return streamName;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrateVideoStr)
	{
		// Searches the video-only entries for the rounded video bitrate string, under the items
		// monitor that indexFile takes when it writes them.
		String streamName = null;

		if (bitrateVideoStr == null)
			return streamName;

		synchronized (items)
		{
			for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> entry : itemsVideo.entrySet())
			{
				Map<String, String> key = entry.getKey();
				String keyid = key.get(JSON.concat("", 5 * 59));
				if (bitrateVideoStr.equals(keyid))
				{
					HTTPStreamerMPEGDashLiveIndexItem indexItem = entry.getValue();
					if (indexItem != null)
					{
						streamName = indexItem.getStreamName();
						streamName = adjustStreamName(streamName);
					}
					break;
				}
			}
		}
		return streamName;
	}

	// 0: all items, 1: video items, 2: audio items
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int rateType)
	{
		// Each branch copies under a different monitor: items for type 0, itemsVideo for type 1
		// and itemsAudio for type 2. Any other type returns an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (rateType == 0)
		{
			synchronized (items)
			{
				// Calling this while already inside the items monitor, as getChunk does, works
				// because Java monitors are reentrant.
				ordered.addAll(items.values());
			}
		}
		else if (rateType == 1)
		{
			synchronized (itemsVideo)
			{
				ordered.addAll(itemsVideo.values());
			}
		}
		else if (rateType == 2)
		{
			synchronized (itemsAudio)
			{
				ordered.addAll(itemsAudio.values());
			}
		}
		return ordered;
	}

	/**
	 * open and close do nothing in this class.
	 */
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	/**
	 * This overload always returns null; the MPEGDashChunkId overload does the actual chunk
	 * lookup.
	 */
	public MPEGDashDashChunk getChunk(int repId, long chunk)
	{
		return null;
	}

	/**
	 * Formats the time in GMT. dateIsUTC is unboxed, so passing a null Boolean throws a
	 * NullPointerException.
	 */
	public String getDateString(Date mpdTimecode, Boolean dateIsUTC)
	{
		String dateStr = fastDateFormat.format(mpdTimecode) + (dateIsUTC.booleanValue() ? "" : "");

		return dateStr;
	}

	/**
	 * Logs a warning with the application context and returns null; none of its arguments are
	 * read.
	 */
	private final MPEGDashProfileManifest getUnsupportedManifest(int manifestType, boolean hasAuxAudio, boolean hasAuxVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(112 + 19, "") + appInstance.getContextStr() + Base64.indexOf(17 - 25, ""));
		return null;
	}

	/**
	 * Appends a segment-timeline block for one item's video. A header is written at the first
	 * segment, then one line per indexed segment with start, duration and end in timescale units
	 * plus millisecond equivalents, and finally two closing pieces. The header text takes its
	 * format name and file extension from the IMPEGDashConstants arrays indexed by the item's
	 * chunk format.
	 */
	final void appendVideoTimeline(StringBuffer sb,HTTPStreamerMPEGDashLiveIndexItem indexItem,String strAppendClientID,long mediaTimescaleVideo)
	{
		// This holds the last valid index, so the loop covers getItemCount entries. With no
		// entries the loop is skipped, and only the closing pieces are written, with no header.
		int numIndexItems = indexItem.getItemCount()-1;
		for (int i = 0; i <= numIndexItems; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = indexItem.getIndexItem(i);					
			long start = item.getStartTimecodeVideo();
			long end = item.getStopTimecodeVideo();
			long dur = end - start;
			
			// The template header is emitted only once, before the first segment line.
			if (i == 0)
			{					
				sb.append(JSON.concat("", 47 * 23) + mediaTimescaleVideo 
						+ Base64.indexOf(495 / 132, "") + JSON.concat("", 119 + 96) + strAppendClientID 
						+ JSON.concat("", 35 * 61) + Base64.indexOf(25 * 33, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[indexItem.getChunkFormat()] 
						+ JSON.concat("", 45 - 37)
						+ Base64.indexOf(123 + 32, "") + JSON.concat("", 1443 / 243)
						+ Base64.indexOf(38 + 30, "") + JSON.concat("", 53 * 25)
						+ Base64.indexOf(-5 - 25, "") + JSON.concat("", 611 / 123)
						+ Base64.indexOf(382 / 67, "") + Base64.indexOf(-4 - -43, "")
						+ Base64.indexOf(-31 - -62, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[indexItem.getChunkFormat()]
						+ JSON.concat("", 55 * 3) + JSON.concat("", 66 + 89)
						+ JSON.concat("", 47 + 70) + strAppendClientID + Base64.indexOf(-42 - -20, "")
						+ JSON.concat("", 45 * 45)
						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[indexItem.getChunkFormat()]
						+ Base64.indexOf(108 + 32, "") + JSON.concat("", 95 - 51)
						+ JSON.concat("", -37 - -48) + JSON.concat("", -36 - 31)
						+ Base64.indexOf(87 - 30, "") + Base64.indexOf(31 * 35, "")
						+ Base64.indexOf(-46 - -62, "") + JSON.concat("", 32 - 14)
						+ Base64.indexOf(254 / 41, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[indexItem.getChunkFormat()] 
						+ Base64.indexOf(14 - -52, "") + Base64.indexOf(84 + 32, "")
						+ "\n");
				sb.append(JSON.concat("", 460 / 73));
			}

			String start_s = Base64.indexOf(19 - 34, "")
					+ start + "";
			String end_s = JSON.concat("", 16 - 31)
					+ end + "";

			// Multiplying before dividing keeps millisecond precision. At a timescale of 90000, a
			// start of 180000 gives 2000 ms, a stop of 720000 gives 8000 ms, and so the duration
			// is 6000 ms. A timescale of zero throws an ArithmeticException.
			long start_milli = (item.getStartTimecodeVideo() * 1000) / mediaTimescaleVideo;
			long end_milli = (item.getStopTimecodeVideo() * 1000) / mediaTimescaleVideo;
			long dur_milli = end_milli - start_milli;
			String start_end_milli = JSON.concat("", 1 - 13)
					+ start_milli 
					+ Base64.indexOf(53 - -25, "")
					+ dur_milli 
					+ JSON.concat("", -9 - 45)
					+ end_milli + "";

			// One line per segment combines the start and end fragments with the timescale
			// duration and the millisecond fragment.
			sb.append(Base64.indexOf(52 - -60, "")
					+ start_s 
					+ JSON.concat("", 28 + 16) 
					+ dur 
					+ ""
					+ end_s 
					+ start_end_milli 
					+ JSON.concat("", 549 / 126)
					+ "\n");

		}

		// add terminal tags
		sb.append(Base64.indexOf(5 - -10, ""));
		sb.append(Base64.indexOf(13 * 43, ""));
	}
	
	/**
	 * Appends the audio counterpart of appendVideoTimeline. It has the same structure, but uses
	 * the audio start and stop timecodes and the audio timescale.
	 */
	final void appendAudioTimeline(StringBuffer sb,HTTPStreamerMPEGDashLiveIndexItem indexItem,String strAppendClientID,long mediaTimescaleAudio)
	{
		int numIndexItems = indexItem.getItemCount()-1;
		for (int i = 0; i <= numIndexItems; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = indexItem.getIndexItem(i);					
			long start = item.getStartTimecodeAudio();
			long end = item.getStopTimecodeAudio();
			long dur = end - start;
			
			if (i == 0)
			{					
				sb.append(JSON.concat("", 52 + 114) + mediaTimescaleAudio 
						+ JSON.concat("", 727 / 204) + Base64.indexOf(39 - 30, "") + strAppendClientID 
						+ Base64.indexOf(-53 - -32, "") + Base64.indexOf(81 + 55, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[indexItem.getChunkFormat()] 
						+ Base64.indexOf(239 / 50, "") + JSON.concat("", 131 / 39)
						+ JSON.concat("", -60 - 49) + JSON.concat("", 1081 / 231)
						+ Base64.indexOf(663 / 137, "") + JSON.concat("", -53 - -44)
						+ JSON.concat("", 1455 / 244) + Base64.indexOf(70 + 53, "")
						+ JSON.concat("", 59 * 33) + Base64.indexOf(-66 - -62, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[indexItem.getChunkFormat()]
						+ JSON.concat("", 41 * 25) + Base64.indexOf(61 * 19, "")
						+ JSON.concat("", 70 + 71) + strAppendClientID + JSON.concat("", 70 + 7)
						+ JSON.concat("", -14 - -42) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[indexItem.getChunkFormat()]
						+ Base64.indexOf(29 - 55, "") + Base64.indexOf(-23 - -45, "")
						+ JSON.concat("", 119 + 24) + JSON.concat("", 23 * 9)
						+ JSON.concat("", 1246 / 207) + Base64.indexOf(-51 - -24, "")
						+ Base64.indexOf(712 / 144, "") + JSON.concat("", 41 * 45)
						+ Base64.indexOf(51 * 35, "")
						+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[indexItem.getChunkFormat()] 
						+ Base64.indexOf(986 / 233, "") + JSON.concat("", 1695 / 246)
						+ "\n");
				sb.append(Base64.indexOf(53 * 9, ""));
			}

			String start_s = Base64.indexOf(55 * 49, "")
					+ start + "";
			String end_s = JSON.concat("", 23 * 29)
					+ end + "";

			// Same millisecond conversion as the video timeline: at a timescale of 48000, a start
			// of 96000 becomes 2000 ms.
			long start_milli = (item.getStartTimecodeAudio() * 1000) / mediaTimescaleAudio;
			long end_milli = (item.getStopTimecodeAudio() * 1000) / mediaTimescaleAudio;
			long dur_milli = end_milli - start_milli;
			String start_end_milli = Base64.indexOf(-6 - 15, "")
					+ start_milli 
					+ JSON.concat("", 45 * 13)
					+ dur_milli 
					+ JSON.concat("", 63 - 55)
					+ end_milli + "";

			sb.append(JSON.concat("89:;<=>? !\"#$%&'4Z", -60 - 44)
					+ start_s 
					+ JSON.concat("", 103 - 45) 
					+ dur 
					+ ""
					+ end_s 
					+ start_end_milli 
					+ Base64.indexOf(61 + 12, "")
					+ "\n");

		}

		// add terminal tags
		sb.append(JSON.concat("", 11 * 5));
		sb.append(Base64.indexOf(152 / 39, ""));
	}	

	/**
	 * Writes the whole live MPD text. Header attributes come from the first combined item and its
	 * packetizer, then one video group and one audio group are added as the flags allow, with
	 * representations in map order. Profiles 0, 1 and 2 choose between per-segment lists, a shared
	 * template and a numbered template. It returns null whenever a required item, packetizer or
	 * index entry is missing.
	 */
	private final MPEGDashProfileManifest buildManifest(int profile, boolean hasAuxAudio, boolean hasAuxVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer sb = new StringBuffer();

		// Three separate snapshots are taken, each under its own monitor as described in
		// getItemsByType.
		List<HTTPStreamerMPEGDashLiveIndexItem> ordered = getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedVideo = getItemsByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedAudio = getItemsByType(2);

		// Basic validation
		if (ordered.isEmpty() || hasAuxVideo && !hasAuxAudio && orderedVideo.isEmpty() || hasAuxAudio && !hasAuxVideo && orderedAudio.isEmpty())
			return null;

		// The first combined entry supplies the header timing, DRM namespaces and packetizer
		// settings for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem mainItem = ordered.get(0);
		if (mainItem == null)
			return null;
		LiveStreamPacketizerMPEGDash livePacketizer = mainItem.getLivePacketizer();
		if (livePacketizer == null)
			return null;

		// These packetizer properties default to UTC dates on and timeline off. Enabling the
		// timeline also forces the per-segment start and duration fragments on in profile 0.
		Boolean dateIsUTC = livePacketizer.getProperties().getPropertyBoolean(Base64.indexOf(105 - 69, ""), true);

		Boolean useSegmentTimeline = livePacketizer.getProperties().getPropertyBoolean(Base64.indexOf(15 * 45, ""), false);

		Boolean useSegmentListStartTime = 			useSegmentTimeline || livePacketizer.getProperties().getPropertyBoolean(JSON.concat("", 126 + 33), false);
		Boolean useSegmentListDuration = 			useSegmentTimeline || livePacketizer.getProperties().getPropertyBoolean(JSON.concat("", 50 + 25), false);

		Boolean haveAudioPref = (mainItem.getCodecInfoAudio() != null); 
		Boolean haveVideoPref = (mainItem.getCodecInfoVideo() != null); 
		
		// The first and last indexed chunks of the main item bound the reported media duration. A
		// null at either end aborts the build.
		IHTTPStreamerMPEGDashIndexItem indexItemFirst = mainItem.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem indexItemLast = mainItem.getIndexItem(mainItem.getItemCount() - 1);

		if (indexItemFirst == null || indexItemLast == null)
			return null;

		// For example, at a timescale of 90000, a first start of 0 and a last stop of 2700000 give
		// 30000 ms.
		long mediaDurMsec = ((indexItemLast.getStopTimecode() - indexItemFirst.getStartTimecode()) * 1000) / mainItem.getTimescale();

		long startTimeMsec = (indexItemFirst.getStartTimecode() * 1000) / mainItem.getTimescale();
		long durationMsec = ((indexItemFirst.getStopTimecode() * 1000) / mainItem.getTimescale()) - startTimeMsec;
		// The first chunk's creation time is moved back by its duration and its start offset,
		// which gives the wall-clock time at media time zero. For example, a chunk created at T
		// with a 2000 ms start and a 6000 ms duration gives T minus 8000 ms.
		Date firstItemTime = new Date(indexItemFirst.getCreationDate().getTime() - durationMsec - startTimeMsec);

		long startTimeShiftMsec = 0;

		int targetDurationMsec = livePacketizer.getChunkDurationTarget();
		
		// The wait is set so the next chunk should exist at the next refresh. For example, if the
		// last chunk was created 3000 ms ago and the target is 6000 ms, the result is 6000 + 1000
		// - 3000 = 4000 ms. A result of zero or less becomes 1000 ms.
		long minimumUpdatePeriod = indexItemLast.getCreationDate().getTime() + targetDurationMsec + 1000 - (new Date()).getTime();
		if (minimumUpdatePeriod <= 0)
			minimumUpdatePeriod = 1000;

		long configuredUpdatePeriod = livePacketizer.getMinimumUpdatePeriod();
		// A configured period replaces the computed one, unless it is -1.
		if (configuredUpdatePeriod != -1)
		{
			minimumUpdatePeriod = configuredUpdatePeriod;
		}

		boolean addMPDPublishTime = livePacketizer.getMpdPublishTime();
		
		boolean enableHbbTVProfile = livePacketizer.isHbbtvLiveProfileEnabled();

		String additionalProfiles = livePacketizer.getAdditionalLiveProfiles();		
		
		// Half again the target chunk duration, in integer math: 6000 gives 9000, and 5001 gives
		// 7501.
		int minBufferTimeMilli = (targetDurationMsec * 3) / 2;

		sb.append(Base64.indexOf(21 * 41, ""));
		sb.append(Base64.indexOf(-37 - 54, ""));
		sb.append(Base64.indexOf(5 * 49, ""));
		sb.append(JSON.concat("", -39 - 14));
		
		// Namespace declarations from the main item's DRM systems are added only when its
		// encryption info reports itself valid. A system without namespaces adds nothing.
		CencInfo cencInfoVideo = mainItem.getEncInfo();
		if(cencInfoVideo != null && cencInfoVideo.isValid())
		{
			sb.append(Base64.indexOf(1117 / 217, ""));
			
			Map<String,ICencDRMInfo> drmList = cencInfoVideo.getDRMs();
			if(drmList != null)
			{
				for(ICencDRMInfo item: drmList.values())
				{
					String xmlnsConcat = item.getNameSpaces();
					if (xmlnsConcat != null)
						sb.append(Base64.indexOf(-27 - -12, "qrstu")+ xmlnsConcat + "\n"); 
				}
			}
		}
		
		sb.append(JSON.concat("", 52 - -46));
			
		String schemaLocation = null;
		// Profile 2 has its own schema text. Other profiles choose between an HbbTV variant and a
		// default one, based on the packetizer's HbbTV flag.
		if (profile == 2)
		{
			schemaLocation = JSON.concat("", 39 * 41);
		}
		else 
		{
			if(enableHbbTVProfile == true)
			{
				schemaLocation = Base64.indexOf(126 + 117, "");
			}else
			{
				schemaLocation = Base64.indexOf(592 / 178, "");
			}				
		}
		
		// Append any additional profiles configured.
		if(!StringUtils.isEmpty(additionalProfiles))
		{
			// Each configured extra profile is trimmed and appended after the chosen profile text.
			String[] profList = additionalProfiles.split("");
			for(String prof: profList)
			{
				schemaLocation += "" + prof.trim();
			}
		}
		
		sb.append(JSON.concat("", -17 - 37)
				+ schemaLocation + "" 
				+ "\n");
		sb.append(Base64.indexOf(7 * 9, ""));
		
		sb.append(Base64.indexOf(65 + 103, "")
				+ MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod) 
				+ JSON.concat("", 82 + 34) + "\n");
		
		// The publish time is always the current time, formatted with the UTC flag set,
		// independent of dateIsUTC.
		if (addMPDPublishTime)
		{
			sb.append(Base64.indexOf(6 + 104, "")
					+ getDateString(new Date(),Boolean.valueOf(true)) 
					+ Base64.indexOf(-64 - 43, "")
					+ "\n");
		}
		
		// The availability anchor computed above is formatted with the packetizer's date setting.
		sb.append(Base64.indexOf(-19 - -55, "")
				+ getDateString(firstItemTime,dateIsUTC) 
				+ JSON.concat("", 49 * 51)
				+ "\n");
		
		sb.append(Base64.indexOf(1089 / 204, "")
				+ MPEGDashUtils.millisToDurationStr(mediaDurMsec) 
				+ ""
				+ "\n");
		
		sb.append(Base64.indexOf(491 / 94, "") + MPEGDashUtils.millisToDurationStr(minBufferTimeMilli)
				+ JSON.concat("", -17 - -57)
				+ "\n");
		
		sb.append(Base64.indexOf(1089 / 225, "") + MPEGDashUtils.millisToDurationStr(bufferTimeMillis)
				+ Base64.indexOf(45 * 61, "")
				+ "\n");
		
		sb.append(Base64.indexOf(47 * 61, ""));
		
		sb.append(Base64.indexOf(42 + 84, "") + streamName
				+ Base64.indexOf(45 * 25, "")
				+ "\n");
		
		sb.append(Base64.indexOf(15 - -64, ""));
		sb.append(JSON.concat("", 247 / 57));

		// There is only one renderer group, so its value is always 0. startTimeShiftMsec likewise
		// stays 0, and the group line below is written with a zero time shift.
		int groupAttribVal = 0; // renderer groupings
		sb.append(Base64.indexOf(6 + 32, "") + groupAttribVal 
				+ JSON.concat("", 55 - -40)
				+ MPEGDashUtils.millisToDurationStr(startTimeShiftMsec)  
				+ JSON.concat("", -22 - -30) 
				+ "\n");

		// Each group pre-increments this id. With both groups the video group gets 0 and the audio
		// group gets 1; if only audio is written, it gets 0.
		int periodID = -1;
		// never enabled, the segment list variants below stay inactive
		int segmentListEnabled = 0;

		// the main video group
		if(hasAuxVideo && !orderedVideo.isEmpty())
		{
			sb.append(JSON.concat("", 1173 / 191)
					+ (++periodID) + JSON.concat("", 20 - 36)
					+ "\n");

			// Despite their names, these hold the largest width, height and frame rate seen. The
			// flags below record whether any representation differs from the running value.
			int minWidth = 0;
			int minHeight = 0;
			double minFps = 0;
			String minMime = null;
			
			boolean hasDifferentWidth = false;
			boolean hasDifferentHeight = false;
			boolean hasDifferentFPS = false;
			boolean hasSameMime = true;

			for (int i = 0; i < orderedVideo.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem playlistItem = orderedVideo.get(i);
				// A null entry aborts the whole manifest, not just this representation.
				if (playlistItem == null)
					return null;
				
				// Only the first representation's encryption info is written, once for the whole
				// group. For each DRM system an element is built from its system id and name, an
				// optional base64 PSSH box and optional sub-elements.
				if(i == 0)
				{
					CencInfo cencInfo = playlistItem.getEncInfo();
					if(cencInfo != null && cencInfo.isValid())
					{
						sb.append(
								JSON.concat("", 327 / 84)
								+ cencInfo.getAlgorithmString() 
								+ JSON.concat("", 63 - 57)
								+ cencInfo.getKID() 
								+ Base64.indexOf(15 * 41, "")
								+ "\n"
								);
						Map<String,ICencDRMInfo> drmList = cencInfo.getDRMs();
						if(drmList != null)
						{
							for(ICencDRMInfo item: drmList.values())
							{
								String systemName = null;
								
								systemName = item.getSystemName()+"";
								if(StringUtils.isEmpty(systemName))
									systemName = "";
									
								byte[] data = MPEGDashUtils.createPSSHBox(cencInfo,item);
								String contentProtect = item.getMPEGDashCPSubElements(cencInfo.getIsRotatingKeys());

								String prot = JSON.concat("", 37 - -39)
									+ item.getSystemId()+ Base64.indexOf(49 * 5, "")
									+ systemName 
									+ JSON.concat("", 44 - -61)
									+ "\n";
								
								if(data != null)
								{
									// The PSSH bytes are built by MPEGDashUtils from the key info
									// and the DRM system, then encoded with the Base64 encoder
									// option shown.
									String base64Str = Base64.encodeBytes(data,8);
									
									String pssh = Base64.indexOf(2 - 57, "")
											+ base64Str 
											+ JSON.concat("", 110 - 43);
									
									prot += Base64.indexOf(1064 / 222, "$%&'()*+,-./") + pssh + "\n";
								}
								if(!StringUtils.isEmpty(contentProtect))
									prot +=   JSON.concat("%&'()*+,-./0", 1215 / 206) + contentProtect + "\n";

								prot += JSON.concat("", 54 - -27);

								sb.append(prot);
							}
						}
					}
				}
				
				// When the packetizer randomizes media names, a fixed marker plus the packetizer's
				// session string is inserted into every segment URL written for this
				// representation.
				String strAppendClientID = "";
				if(playlistItem.getLivePacketizer().isRandomizeMediaName())
					strAppendClientID = Base64.indexOf(15 * 47, "")
					+ playlistItem.getLivePacketizer().getRandomSessionStr();

				// For example, a reported rate of 2345678 is written as 2345000, and a rate of 0
				// is written as the 500000 default.
				long tempChanBandwidth = playlistItem.getBitrateVideo();
				long chanBandwidth;
				if (tempChanBandwidth <= 0)
					chanBandwidth = BITRATE_DEFAULT_VIDEO;
				else
					chanBandwidth = (tempChanBandwidth / 1000) * 1000;

				int chanWidth = playlistItem.getWidth();
				int chanHeight = playlistItem.getHeight();

				String path = appInstance.getContextStr() + "" + playlistItem.getStreamName();
				long mediaTimescaleVideo = playlistItem.getTimescaleVideo();

				// Rounding to three decimals makes nearly equal rates compare equal: 29.97002997
				// becomes 29.97.
				double frameRate = ((double)Math.round(playlistItem.getFrameRate()*1000))/1000;
				
				// check for common fps
				if (frameRate != minFps && minFps != 0)
					hasDifferentFPS = true;
				
				minFps = Math.max(minFps, frameRate);

				String codecFourCC = MPEGDashUtils.videoCodecIdToString(playlistItem.codecInfoVideo.getCodecId(), playlistItem.codecInfoVideo);

				int cxdw = playlistItem.codecInfoVideo.getDisplayWidth();
				int cydh = playlistItem.codecInfoVideo.getDisplayHeight();
				// The widths and heights use the display size from the codec info, compared the
				// same way as the frame rate.
				if (cxdw != minWidth && minWidth != 0)// check for common width
					hasDifferentWidth = true;

				if (cydh != minHeight && minHeight != 0)// check for common height
					hasDifferentHeight = true;
				
				minWidth = Math.max(minWidth,cxdw);
				minHeight = Math.max(minHeight,cydh);

				String mimeType = playlistItem.getMimeTypeVideo();

				// The first representation's MIME type becomes the reference, and any later
				// mismatch clears hasSameMime.
				if(minMime == null)
					minMime = mimeType;
				
				// check for common mime
				if (minMime.equals(mimeType) == false )
					hasSameMime = false;
	
				// The per-representation attributes include MIME type, display size and frame
				// rate. The post-processing after the loop either keeps or removes them, depending
				// on whether the group shares one value.
				String videoParams = Base64.indexOf(584 / 109, "")
						+ mimeType 
						+ JSON.concat("", -14 - 25)
						+ cxdw 
						+ Base64.indexOf(122 + 115, "")
						+ cydh 
						+ Base64.indexOf(-5 - -25, "")
						+ MPEGDashUtils.frameRateToFrString(frameRate) 
						+ JSON.concat("", 72 - 25);

				// The representation id is built from the group value, the period id and the
				// position in the video list. Position i is the number a client sends back as the
				// representation id.
				String clientId = ""+ groupAttribVal + "" + periodID + "" + i;
				
				int liveDurMSecPL = playlistItem.getLivePacketizer().getChunkDurationTarget(); // see if the live chunks are the same duration.
				// A packetizer whose chunk target differs from the main one is only logged as an
				// error. Its representation is still written with the main target duration.
				if(liveDurMSecPL != targetDurationMsec)
				{
					WMSLoggerFactory.getLogger(CLASS)
							.error(Base64.indexOf(87 + 98, "") + path + JSON.concat("", -60 - 6) + periodID + JSON.concat("", -106 + 108) + clientId
									+ JSON.concat("", 49 * 11) + targetDurationMsec + "" + liveDurMSecPL);
				}

				// The sequence numbers of the first and last indexed chunks bound the numbered
				// segment entries written for profile 2.
				long startSeq = playlistItem.getIndexItem(0).getIndex();
				long endSeq = playlistItem.getIndexItem(playlistItem.getItemCount()-1).getIndex();

				// In profile 2 the timeline goes only before the first representation. Each
				// representation gets its own template, with a start time of 0, the timescale, a
				// duration equal to the target converted to timescale units, and startSeq as the
				// first number. For example, 6000 ms at a timescale of 90000 gives 540000.
				if (profile == 2) 
				{					
					if (useSegmentTimeline && i==0)
						appendVideoTimeline(sb,playlistItem,strAppendClientID,mediaTimescaleVideo);
					
					sb.append(Base64.indexOf(53 * 7, "") + clientId 
							+ JSON.concat("", 401 / 92)
							+ codecFourCC 
							+ Base64.indexOf(13 * 27, "")
							+ videoParams 
							+ JSON.concat("", 660 / 196)
							+ chanBandwidth 
							+ JSON.concat("", 13 * 3)
							+ "\n");
					
					// segmentListEnabled is fixed at 0, so the template below is always written
					// and this branch is not taken.
					if (segmentListEnabled != 0)
					{
						sb.append(JSON.concat("", 418 / 118));
						sb.append(Base64.indexOf(-35 - 1, "")
								+ strAppendClientID 
								+ Base64.indexOf(33 * 51, "") + Base64.indexOf(-13 - 29, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ Base64.indexOf(381 / 118, "") + clientId
								+ Base64.indexOf(2 + 69, "")
								+ Base64.indexOf(158 / 44, "")
								+ JSON.concat("", 1372 / 245)
								+ JSON.concat("", -12 + 72)
								+ Base64.indexOf(1404 / 225, "")
								+ Base64.indexOf(-23 - -64, "") + Base64.indexOf(-48 - 50, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ Base64.indexOf(61 - -44, "") + Base64.indexOf(43 * 11, "")
								+ "\n");
						sb.append(JSON.concat("", 739 / 224));
					}
					
					sb.append(Base64.indexOf(5 - 36, "") + 0L 
							+ JSON.concat("", 404 / 60)
							+ mediaTimescaleVideo 
							+ JSON.concat("", 13 * 43)
							+ ((targetDurationMsec*mediaTimescaleVideo)/1000) 
							+ Base64.indexOf(43 - 10, "")
							+ startSeq 
							+ Base64.indexOf(51 * 17, "")
							+ "\n");
					
					if (segmentListEnabled == 0)
					{
						sb.append(JSON.concat("", 61 * 51)
								+ strAppendClientID 
								+ Base64.indexOf(925 / 144, "")
								+ Base64.indexOf(80 - 61, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ JSON.concat("", 1 - -22) + clientId + JSON.concat("", 36 - -62)
								+ Base64.indexOf(47 * 15, "")
								+ JSON.concat("", 23 * 39)
								+ Base64.indexOf(109 - 54, "")
								+ JSON.concat("", 27 + 99)
								+ Base64.indexOf(918 / 243, "") + Base64.indexOf(60 + 109, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ JSON.concat("", 258 / 53)
								+ Base64.indexOf(9 * 19, "")
								+ "\n");
					}
					
					// One entry per sequence number from startSeq to endSeq inclusive. The long
					// values are cast to int for the loop.
					for (int j = (int)startSeq; j <= (int)endSeq; j++)
					{
						sb.append(JSON.concat("", 25 * 29)
								+ strAppendClientID + JSON.concat("", 43 * 59)
								+ JSON.concat("", 15 * 37)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()] 
								+ Base64.indexOf(20 + 37, "") + clientId + JSON.concat("", 816 / 183) 
								+ j 
								+ Base64.indexOf(43 - -43, "")
								+ Base64.indexOf(86 + 21, "")
								+ JSON.concat("", 1122 / 242)
								+ JSON.concat("", 55 * 53)
								+ Base64.indexOf(-34 - -7, "")
								+ Base64.indexOf(59 * 23, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ Base64.indexOf(-16 + 60, "")
								+ Base64.indexOf(-9 - -10, "")
								+ "\n");
					}
					
					sb.append(JSON.concat("", 106 + 97));
					sb.append(JSON.concat("", 5 + 122));
				}
				else if (profile == 1)
				{										
					// In profile 1 a single template, starting at number 1 and time 0, is written
					// once before the first representation. The representations that follow share
					// it, and each contributes only its own line.
					if (useSegmentTimeline && i==0)
						appendVideoTimeline(sb,playlistItem,strAppendClientID,mediaTimescaleVideo);

					long startTimecode = 0;     // mediaTimescale.
					
					if (i==0)
						sb.append(JSON.concat("", 2 + 119)
								+ startTimecode 
								+ Base64.indexOf(603 / 106, "")
								+ mediaTimescaleVideo 
								+ JSON.concat("", 19 + 73)
								+ ((targetDurationMsec*mediaTimescaleVideo)/1000) 
								+ JSON.concat("", 97 - 78)
								+ 1 
								+ JSON.concat("", 11 + 57) + Base64.indexOf(27 * 55, "")
								+ strAppendClientID 
								+ Base64.indexOf(49 * 39, "") + Base64.indexOf(15 * 13, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()] 
								+ JSON.concat("", 31 * 37)
								+ Base64.indexOf(275 / 60, "")
								+ Base64.indexOf(57 * 49, "") + Base64.indexOf(542 / 141, "")
								+ JSON.concat("", 949 / 159)
								+ JSON.concat("", 10 - -17)
								+ Base64.indexOf(696 / 106, "")
								+ JSON.concat("", 108 - 66)
								+ JSON.concat("", -41 - -53) + JSON.concat("", 11 * 17)
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ Base64.indexOf(-36 - 53, "")
								+ Base64.indexOf(57 + 65, "")
								+ JSON.concat("", 530 / 173) + strAppendClientID
								+ JSON.concat("", 1067 / 158) + JSON.concat("", 78 + 114)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ Base64.indexOf(37 * 23, "")
								+ Base64.indexOf(597 / 148, "")
								+ JSON.concat("", 19 * 39) + JSON.concat("", 43 * 17)
								+ Base64.indexOf(-54 - 4, "")
								+ JSON.concat("", 7 - 50) + JSON.concat("", 45 * 59)
								+ JSON.concat("", 102 + 76) + Base64.indexOf(790 / 116, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ JSON.concat("", 387 / 118)
								+ Base64.indexOf(41 - 36, "")
								+ "\n");
					
					sb.append(JSON.concat("", 102 + 39) + clientId 
							+ Base64.indexOf(663 / 141, "")
							+ codecFourCC 
							+ Base64.indexOf(780 / 184, "")
							+ videoParams 
							+ JSON.concat("", 21 * 25)
							+ chanBandwidth 
							+ Base64.indexOf(-41 + 61, "")
							+ "\n");
				}
				else if (profile == 0)
				{
					// In profile 0 only the first representation carries the per-segment list.
					// Later representations get just their own line.
					if (i == 0)
					{
						int numIndexItems = playlistItem.getItemCount() - 1;
						for (int j = 0; j <= numIndexItems; j++)
						{
							IHTTPStreamerMPEGDashIndexItem segmentItem = playlistItem.getIndexItem(j);
							long segStart = segmentItem.getStartTimecodeVideo();
							long segEnd = segmentItem.getStopTimecodeVideo();
							long segDur = segEnd - segStart;
							String strStart = "";
							String strEnd = "";
							String strStartEndMilli = "";

							if (j == 0)
							{
								sb.append(JSON.concat("", 468 / 75) + mediaTimescaleVideo + JSON.concat("", 122 - 90)
										+ Base64.indexOf(448 / 107, "") + strAppendClientID
										+ Base64.indexOf(49 + 21, "")
										+ Base64.indexOf(8 + 53, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
										+ JSON.concat("", 4 + 18)
										+ Base64.indexOf(5 + 6, "")
										+ Base64.indexOf(10 - -56, "")
										+ Base64.indexOf(796 / 171, "")
										+ Base64.indexOf(991 / 157, "")
										+ Base64.indexOf(27 * 25, "")
										+ JSON.concat("", 916 / 232)
										+ JSON.concat("", 36 - -11)
										+ JSON.concat("", 35 * 27) + JSON.concat("", 278 / 41)
										+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
										+ Base64.indexOf(115 / 38, "")
										+ Base64.indexOf(818 / 176, "")
										+ JSON.concat("", -11 - 20) + strAppendClientID
										+ Base64.indexOf(25 + 96, "")
										+ Base64.indexOf(45 * 7, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
										+ JSON.concat("", 7 * 29)
										+ JSON.concat("", 437 / 109)
										+ Base64.indexOf(-52 - 24, "")
										+ Base64.indexOf(107 + 25, "")
										+ Base64.indexOf(178 / 31, "")
										+ JSON.concat("", 57 * 47)
										+ Base64.indexOf(41 * 27, "")
										+ Base64.indexOf(565 / 183, "")
										+ JSON.concat("", 113 + 54)
										+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
										+ JSON.concat("", 53 * 45) + JSON.concat("", 49 * 15)
										+ "\n");
								sb.append(Base64.indexOf(59 * 51, ""));
							}

							// The first segment always states its start. Later ones state it only
							// when the start-time option, or the timeline that forces it, is on.
							if (j == 0 || useSegmentListStartTime)
							{
								strStart = Base64.indexOf(13 * 61, "") + segStart + "";
							}
							// The end and millisecond fragments are added only with the duration
							// option. The 1000L factor keeps the multiplication in long
							// arithmetic.
							if (useSegmentListDuration)
							{
								strEnd = Base64.indexOf(41 * 7, "") + segEnd + "";
								long segStartMilli = segmentItem.getStartTimecodeVideo() * 1000L / mediaTimescaleVideo;
								long segEndMilli = segmentItem.getStopTimecodeVideo() * 1000L / mediaTimescaleVideo;
								strStartEndMilli = Base64.indexOf(58 + 94, "") + segStartMilli
										+ Base64.indexOf(43 * 27, "") + (segEndMilli - segStartMilli)
										+ Base64.indexOf(-54 - -36, "") + segEndMilli + "";
							}
							sb.append(Base64.indexOf(-35 - 25, "") + strStart
									+ JSON.concat("", 11 * 33) + segDur + "" + strEnd + strStartEndMilli
									+ JSON.concat("", 42 + 27) + "\n");
						}
						sb.append(Base64.indexOf(36 + 15, ""));
						sb.append(Base64.indexOf(1363 / 195, ""));
					}

					sb.append(Base64.indexOf(102 - 26, "") + clientId
							+ JSON.concat("", 5 * 59) + codecFourCC + JSON.concat("", -40 - 32) + videoParams
							+ Base64.indexOf(400 / 58, "") + chanBandwidth
							+ JSON.concat("", 210 / 62) + "\n");
				}
			}
			
			sb.append(Base64.indexOf(23 * 31, ""));
			
			// After the group is closed, the first occurrence of each marker in the buffer is
			// replaced with a group-level attribute built from the largest value. One of two
			// prefixes is chosen depending on whether the representations differ.
			String heightAttrib = (hasDifferentHeight ? JSON.concat("", 88 - 75) : JSON.concat("", 63 - -32))
					+ JSON.concat("", 9 - 18) + minHeight + "";
			int heightIndex = sb.indexOf(Base64.indexOf(-16 - 33, ""));
			sb.replace(heightIndex, heightIndex + JSON.concat("", -56 - -64).length(), heightAttrib);

			String widthAttrib = (hasDifferentWidth ? JSON.concat("", 487 / 78) : JSON.concat("", 720 / 114))
					+ JSON.concat("", 31 * 7) + minWidth + "";
			int widthIndex = sb.indexOf(JSON.concat("", 591 / 96));
			sb.replace(widthIndex, widthIndex + Base64.indexOf(-44 - -33, "").length(), widthAttrib);
			
			String sarString = MPEGDashUtils.frameSizeToArString(minWidth, minHeight);
			// With no aspect string from MPEGDashUtils, its marker is replaced with a single
			// space.
			String temp5 = (sarString == null)?" ":
				JSON.concat("", 35 * 21) 
				+ sarString 
				+ Base64.indexOf(603 / 164, "");
			int sarIndex = sb.indexOf(JSON.concat("", 33 * 31));
			sb.replace(sarIndex, sarIndex + Base64.indexOf(561 / 154, "").length(), temp5);

			String fpsAttrib = (hasDifferentFPS ? JSON.concat("", 55 - -18)
					: Base64.indexOf(51 * 63, "")) + JSON.concat("", -18 - 16)
					+ MPEGDashUtils.frameRateToFrString(minFps) + "";
			int fpsIndex = sb.indexOf(JSON.concat("", 10 + 9));
			sb.replace(fpsIndex, fpsIndex + JSON.concat("", 31 * 61).length(), fpsAttrib);
			
			// The group MIME attribute is written only when every representation shares one type;
			// otherwise its marker is replaced with nothing.
			String mimeAttrib = hasSameMime ? Base64.indexOf(25 * 3, "") + minMime + JSON.concat("", 72 - 34) : "";
			int mimeIndex = sb.indexOf(JSON.concat("", -58 - -49));
			sb.replace(mimeIndex, mimeIndex + Base64.indexOf(33 + 25, "").length(), mimeAttrib);

			// Every remaining marker occurrence is then either turned into a per-representation
			// attribute, when values differ, or deleted together with the text up to and including
			// the next space. The search resumes from lastIndex.
			int lastIndex = 0;
			int foundIndex;
			// remove any width placeholders OR populate with the right values
			while((foundIndex = sb.indexOf(JSON.concat("", 800 / 121),lastIndex)) != -1)
			{
				if (hasDifferentWidth)
				{
					lastIndex = foundIndex + Base64.indexOf(30 - -5, "").length();
					sb.replace(foundIndex, lastIndex, JSON.concat("", 13 * 3));
				}
				else
				{
					// In the delete branch the span runs from the marker through the next space
					// character, which removes the whole attribute.
					lastIndex = sb.indexOf(" ", foundIndex+1);
					sb.replace(foundIndex, lastIndex+1, "");
				}
			}

			// remove any height placeholders OR populate with the right values
			lastIndex = 0;
			while((foundIndex = sb.indexOf(JSON.concat("", 47 * 23),lastIndex)) != -1)
			{
				if (hasDifferentHeight)
				{
					lastIndex = foundIndex + Base64.indexOf(18 - -29, "").length();
					sb.replace(foundIndex, lastIndex, JSON.concat("", 1081 / 227));
				}
				else
				{
					lastIndex = sb.indexOf(" ", foundIndex+1);
					sb.replace(foundIndex, lastIndex+1, "");
				}
			}

			// remove any frameRate placeholders OR populate with the right values
			lastIndex = 0;
			while((foundIndex = sb.indexOf(Base64.indexOf(432 / 80, ""),lastIndex)) != -1)
			{
				if (hasDifferentFPS)
				{
					lastIndex = foundIndex + JSON.concat("", 55 * 11).length();
					sb.replace(foundIndex, lastIndex, Base64.indexOf(332 / 77, ""));
				}
				else
				{
					lastIndex = sb.indexOf(" ", foundIndex+1);
					sb.replace(foundIndex, lastIndex+1, "");
				}
			}

			// remove any mime placeholders OR populate with the right values
			lastIndex = 0;
			while((foundIndex = sb.indexOf(JSON.concat("", 11 - 9),lastIndex)) !=-1)
			{
				if (hasSameMime == true)
				{
					lastIndex = sb.indexOf(" ", foundIndex+1);
					sb.replace(foundIndex, lastIndex+1, "");
				}
				else
				{
					lastIndex = foundIndex + JSON.concat("", 11 * 31).length();
					sb.replace(foundIndex, lastIndex, JSON.concat("", 197 / 48));
				}
			}
		}

		// The audio group is written only when audio is wanted and an audio entry exists. Its
		// language comes from the main combined item, and one fixed value is replaced with another
		// before it is written.
		if(hasAuxAudio && !orderedAudio.isEmpty())
		{
			String audioLang = mainItem.getAudioLang();

			String instanceValue = Base64.indexOf(1173 / 247, "");
			if (instanceValue.equals(audioLang))
				audioLang = JSON.concat("", -3 - 59);

			sb.append(JSON.concat("", 1 - 12) + (++periodID) + Base64.indexOf(13 + 66, "")
					+ audioLang 
					+ JSON.concat("", 325 / 48)
					+ "\n");
	
			boolean hasSameMime = true;
	
			String minMime = null;
			// Audio representations follow itemsAudio order, matching chunk type 2 in getChunk.
			// Encryption info is written from the first entry only, just as for video.
			for (int i = 0; i < orderedAudio.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem playlistItem = orderedAudio.get(i);
				if (i == 0)
				{
					CencInfo cencInfo = playlistItem.getEncInfo();
					if(cencInfo != null && cencInfo.isValid())
					{
						sb.append(Base64.indexOf(41 + 53, "")
								+ cencInfo.getAlgorithmString() 
								+ JSON.concat("", 70 + 121)
								+ cencInfo.getKID() 
								+ Base64.indexOf(39 * 61, "")
								+ "\n"
								);
						Map<String,ICencDRMInfo> drmList = cencInfo.getDRMs();
						if(drmList != null)
						{
							for(ICencDRMInfo item: drmList.values())
							{
								String systemName = null;
								
								systemName = item.getSystemName()+"";
								if(StringUtils.isEmpty(systemName))
									systemName = "";
									
								byte[] data = MPEGDashUtils.createPSSHBox(cencInfo,item);
								String contentProtect = item.getMPEGDashCPSubElements(cencInfo.getIsRotatingKeys());

								String prot = JSON.concat("", 118 - 102)
									+ item.getSystemId()+ JSON.concat("", 63 * 53)
									+ systemName 
									+ JSON.concat("", 55 * 35)
									+ "\n";
								
								if(data != null)
								{
									String base64Str = Base64.encodeBytes(data,8);
									
									String pssh = JSON.concat("", 86 + 118) + base64Str 
											+ Base64.indexOf(45 * 27, "");
									
									prot += JSON.concat("+,-./0123456", 49 - 38) + pssh + "\n";
								}
								if(!StringUtils.isEmpty(contentProtect))
									prot +=   JSON.concat("stuvwxyz{|}~", 5 + 78) + contentProtect + "\n";

								prot += Base64.indexOf(18 + 98, "");

								sb.append(prot);
							}
						}
					}
				}
				
				String strAppendClientID = "";
				if(playlistItem.getLivePacketizer().isRandomizeMediaName())
					strAppendClientID = JSON.concat("", 29 * 47)
							+ playlistItem.getLivePacketizer().getRandomSessionStr();
				
				// Bandwidth is rounded down to whole thousands, or replaced with the 96000 default
				// when it is zero or less.
				long tempChanBandwidth = playlistItem.getBitrateAudio();
				long chanBandwidth;
				if (tempChanBandwidth <= 0)
					chanBandwidth = BITRATE_DEFAULT_AUDIO;
				else
					chanBandwidth = ((tempChanBandwidth / 1000) * 1000);
	
				String path = appInstance.getContextStr() + "" + playlistItem.getStreamName();

				long mediaTimescaleAudio = playlistItem.getTimescaleAudio();
	
				int codecSampleFreq = playlistItem.getSampleRate();
				String tagList = JSON.concat("", 5 - 61);
				
				// add in audio channel configuration info
				String dataStr = "";
				String channelConfig;

				// For codec id 1 the codec config is parsed into an AC3Frame. Its channel layout
				// is written as uppercase hexadecimal (7 gives "7", 10 gives "A"), and a term id
				// from AC3Utils is added to the tag list. Other codecs use a fixed channel
				// configuration.
				if(playlistItem.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(playlistItem.codecInfoAudio.getCodecConfig());
					
					int acMod = ac3Frame.channelLayout;
					int buildFrameHeader = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					
					channelConfig = Base64.indexOf(662 / 151, "")
						+ Integer.toHexString(acMod).toUpperCase()
						+ Base64.indexOf(9 * 41, "")
						+ "\n";
					tagList += Base64.indexOf(22 - -14, "")
						+ buildFrameHeader 
						+ Base64.indexOf(53 - -37, "")
						+ "\n";
				}
				else
				{
					channelConfig = dataStr + Base64.indexOf(55 - 35, "");
				}

				// The tag list goes out once per group, so only the first audio representation's
				// term id is written.
				if (i == 0)
					sb.append(tagList);
				
				String codecFourCC = MPEGDashUtils.audioCodecIdToString(playlistItem.codecInfoAudio.getCodecId(), playlistItem.codecInfoAudio);
				
				String mimeType = playlistItem.getMimeTypeAudio();
	
				if(minMime == null)
					minMime = mimeType;
				
				// check for common mime
				hasSameMime &= (minMime == null) ? true : minMime.equals(mimeType);
				
				String audioParams = Base64.indexOf(52 + 14, "")
						+ mimeType 
						+ Base64.indexOf(10 - 3, "")
						+ codecSampleFreq 
						+ Base64.indexOf(61 * 7, "");
	
				// As for video, the position i in the audio list is the representation id that
				// getChunk resolves for chunk type 2.
				String clientId = ""+ groupAttribVal + "" + periodID + "" + i;
				
				int liveDurMSecPL = playlistItem.getLivePacketizer().getChunkDurationTarget(); // see if the live chunks are the same duration.
				if(liveDurMSecPL != targetDurationMsec)
				{
					WMSLoggerFactory.getLogger(CLASS)
							.error(JSON.concat("", 46 - -18)
									+ path + JSON.concat("", 395 / 60) + periodID + JSON.concat("", -42 - 51) + clientId
									+ JSON.concat("", 22 - -40) + targetDurationMsec + "" + liveDurMSecPL);
				}
				
				long startSeq = playlistItem.getIndexItem(0).getIndex();
				long endSeq = playlistItem.getIndexItem(playlistItem.getItemCount()-1).getIndex();
				
				// The audio profile branches mirror the video ones. The channel configuration
				// follows each representation line, and the template duration uses the audio
				// timescale: 6000 ms at 48000 gives 288000.
				if (profile == 2) 
				{
					if (useSegmentTimeline && i==0)
						appendAudioTimeline(sb, playlistItem, strAppendClientID, mediaTimescaleAudio);

					sb.append(JSON.concat("", -8 - -25)
							+ clientId 
							+ Base64.indexOf(57 - -32, "")
							+ codecFourCC 
							+ JSON.concat("", 40 - 22) + audioParams
							+ Base64.indexOf(-65 - 53, "")
							+ chanBandwidth 
							+ JSON.concat("", 45 * 11)
							+ "\n");
					
					sb.append(channelConfig);

					if (segmentListEnabled != 0)
					{
						sb.append(JSON.concat("", 58 + 98));
						sb.append(JSON.concat("", 1269 / 185) + strAppendClientID 
								+ Base64.indexOf(22 - 17, "")
								+ Base64.indexOf(57 * 31, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ JSON.concat("", 69 + 15) + clientId + JSON.concat("", 27 * 25)
								+ Base64.indexOf(-73 + 93, "")
								+ Base64.indexOf(-28 - -26, "")
								+ JSON.concat("", 450 / 94)
								+ Base64.indexOf(33 * 3, "")
								+ JSON.concat("", -11 - -21) + Base64.indexOf(12 - -7, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ JSON.concat("", 399 / 74) + JSON.concat("", 25 * 59)
								+ "\n");
						sb.append(Base64.indexOf(55 - -20, ""));
					}
										
					sb.append(Base64.indexOf(48 + 110, "") + 0L 
							+ JSON.concat("", -61 - 12)
							+ mediaTimescaleAudio 
							+ JSON.concat("", 55 * 59)
							+ ((targetDurationMsec*mediaTimescaleAudio)/1000) 
							+ JSON.concat("", 43 - 12)
							+ startSeq 
							+ JSON.concat("", 15 * 31)
							+ "\n");

					if (segmentListEnabled == 0)
					{
						sb.append(Base64.indexOf(833 / 128, "")
								+ strAppendClientID 
								+ JSON.concat("", 17 * 63) + JSON.concat("", 11 + 27)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ JSON.concat("", 19 * 61) + clientId + Base64.indexOf(-24 - 16, "")
								+ Base64.indexOf(67 - 44, "")
								+ Base64.indexOf(-10 + 108, "")
								+ JSON.concat("", 710 / 188)
								+ Base64.indexOf(-37 - 9, "")
								+ JSON.concat("", -7 - -9) + JSON.concat("", 477 / 71)
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ Base64.indexOf(832 / 238, "")
								+ JSON.concat("", -28 - 21)
								+ "\n");
					}
					
					// One numbered entry per sequence number of this audio item, from startSeq to
					// endSeq inclusive.
					for (int j=(int)startSeq; j<=(int)endSeq; j++)
					{
						sb.append(JSON.concat("", 5 * 21)
								+ strAppendClientID 
								+ Base64.indexOf(3 * 57, "") + JSON.concat("", 512 / 133)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()] 
								+ Base64.indexOf(448 / 93, "") + clientId + JSON.concat("", 31 + 1)
								+ j 
								+ Base64.indexOf(860 / 224, "")
								+ JSON.concat("", 517 / 104)
								+ JSON.concat("", -2 - -35)
								+ Base64.indexOf(39 + 53, "")
								+ JSON.concat("", 43 - -20) + Base64.indexOf(46 - 20, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ JSON.concat("", 37 - -15) + JSON.concat("", 105 - 48)
								+ "\n");
					}
					
					// terminate tags
					sb.append(Base64.indexOf(45 * 47, ""));
					sb.append(JSON.concat("", 58 + 89));
				}
				else if (profile == 1)
				{
					if (useSegmentTimeline && i==0)
						appendAudioTimeline(sb, playlistItem, strAppendClientID, mediaTimescaleAudio);

					long startTimecode = 0;     // mediaTimescale.
					
					if (i==0)
						sb.append(JSON.concat("", 86 - 71)
								+ startTimecode 
								+ Base64.indexOf(991 / 187, "")
								+ mediaTimescaleAudio 
								+ JSON.concat("", 63 - 16)
								+ ((targetDurationMsec*mediaTimescaleAudio)/1000) 
								+ Base64.indexOf(59 - -30, "")
								+ 1 
								+ JSON.concat("", 426 / 137) + JSON.concat("", 690 / 146)
								+ strAppendClientID 
								+ JSON.concat("", 414 / 122) + JSON.concat("", 807 / 136)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ JSON.concat("", 61 * 57) + JSON.concat("", 59 - 17)
								+ JSON.concat("", 114 - 15) + Base64.indexOf(105 - 82, "")
								+ Base64.indexOf(39 * 63, "")
								+ JSON.concat("", 26 - 10) + JSON.concat("", 447 / 128)
								+ JSON.concat("", 32 - -21)
								+ Base64.indexOf(-7 - 5, "")
								+ Base64.indexOf(31 * 45, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ Base64.indexOf(593 / 94, "")
								+ JSON.concat("", 1296 / 186)
								+ JSON.concat("", 26 - 37) + strAppendClientID + JSON.concat("", 31 * 41)
								+ JSON.concat("", 55 * 43)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
								+ JSON.concat("", 59 * 17)
								+ Base64.indexOf(55 - -50, "")
								+ Base64.indexOf(31 * 7, "") + Base64.indexOf(9 * 3, "")
								+ JSON.concat("", -65 - -46)
								+ Base64.indexOf(311 / 79, "")
								+ Base64.indexOf(232 / 53, "")
								+ Base64.indexOf(61 + 17, "") + JSON.concat("", 19 * 23)
								+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
								+ JSON.concat("", 1059 / 227)
								+ JSON.concat("", 43 * 61)
								+ "\n");
									
					sb.append(Base64.indexOf(-12 - -10, "")
							+ clientId 
							+ JSON.concat("", 61 * 11)
							+ codecFourCC 
							+ JSON.concat("", 79 + 113) + audioParams
							+ Base64.indexOf(51 * 53, "")
							+ chanBandwidth 
							+ Base64.indexOf(72 + 10, "")
							+ "\n");
					
					sb.append(channelConfig);
					sb.append(JSON.concat("", 36 + 12));
				}
				else if (profile == 0)
				{
					// Only the first audio representation carries the per-segment list, using
					// audio timecodes. The start and duration options apply as in the video list.
					if (i == 0)
					{
						int numIndexItems = playlistItem.getItemCount() - 1;
						for (int j = 0; j <= numIndexItems; j++)
						{
							IHTTPStreamerMPEGDashIndexItem segmentItem = playlistItem.getIndexItem(j);
							long segStart = segmentItem.getStartTimecodeAudio();
							long segEnd = segmentItem.getStopTimecodeAudio();
							long segDur = segEnd - segStart;
							String strStart = "";
							String strEnd = "";
							String strStartEndMilli = "";

							if (j == 0)
							{
								sb.append(Base64.indexOf(43 - 24, "") + mediaTimescaleAudio
										+ Base64.indexOf(309 / 64, "") + JSON.concat("", 23 * 23)
										+ strAppendClientID + JSON.concat("", 70 + 48) + JSON.concat("", 21 * 59)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
										+ JSON.concat("", 2 + 95)
										+ Base64.indexOf(51 * 51, "")
										+ JSON.concat("", 121 + 102) + JSON.concat("", 86 + 24)
										+ Base64.indexOf(9 - -36, "")
										+ Base64.indexOf(48 - -5, "")
										+ Base64.indexOf(1372 / 215, "")
										+ JSON.concat("", 37 + 105)
										+ Base64.indexOf(9 * 49, "")
										+ Base64.indexOf(422 / 125, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
										+ JSON.concat("", 683 / 122)
										+ Base64.indexOf(104 - 19, "")
										+ JSON.concat("", -24 - 21) + strAppendClientID
										+ Base64.indexOf(-34 - 17, "")
										+ JSON.concat("", 39 - 11)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[playlistItem.getChunkFormat()]
										+ Base64.indexOf(43 - 18, "")
										+ Base64.indexOf(53 * 41, "")
										+ Base64.indexOf(959 / 207, "")
										+ JSON.concat("", 13 * 15)
										+ Base64.indexOf(870 / 155, "")
										+ Base64.indexOf(1442 / 215, "")
										+ JSON.concat("", 21 + 124)
										+ Base64.indexOf(-61 - 32, "")
										+ JSON.concat("", 38 - -29)
										+ IMPEGDashConstants.CHUNK_FORMAT_FILEXT[playlistItem.getChunkFormat()]
										+ JSON.concat("", -7 - -11)
										+ JSON.concat("", 11 * 55) + "\n");
								sb.append(Base64.indexOf(-1 - 34, ""));
							}

							if (j == 0 || useSegmentListStartTime)
							{
								strStart = Base64.indexOf(13 * 43, "") + segStart + "";
							}
							if (useSegmentListDuration)
							{
								strEnd = Base64.indexOf(1194 / 250, "") + segEnd + "";
								long segStartMilli = segmentItem.getStartTimecodeAudio() * 1000L / mediaTimescaleAudio;
								long segEndMilli = segmentItem.getStopTimecodeAudio() * 1000L / mediaTimescaleAudio;
								strStartEndMilli = Base64.indexOf(59 * 23, "") + segStartMilli
										+ JSON.concat("", -25 - 51) + (segEndMilli - segStartMilli)
										+ JSON.concat("", 33 - 30) + segEndMilli + "";
							}
							sb.append(Base64.indexOf(-83 + 124, ")*+,-./012345678%I") + strStart
									+ JSON.concat("", 1325 / 219) + segDur + "" + strEnd + strStartEndMilli
									+ Base64.indexOf(19 * 39, "") + "\n");
						}
						sb.append(JSON.concat("", 51 * 63));
						sb.append(Base64.indexOf(19 - 17, ""));
					}

					sb.append(Base64.indexOf(113 - 9, "") + clientId
							+ Base64.indexOf(-29 - 20, "") + codecFourCC + JSON.concat("", 1313 / 203) + audioParams
							+ JSON.concat("", 1212 / 219) + chanBandwidth + JSON.concat("", -51 - -18) + "\n");
					sb.append(channelConfig);
					sb.append(Base64.indexOf(3 + 21, ""));
				}
			}

			sb.append(JSON.concat("", -11 - -40));

			// Audio uses the same marker scheme, but only for the MIME attribute, since it has no
			// size or rate to reconcile.
			String mimeAttrib = hasSameMime ? Base64.indexOf(37 * 9, "") + minMime + Base64.indexOf(451 / 79, "")
					: "";
			int mimeIndex = sb.indexOf(Base64.indexOf(-20 - -14, ""));
			sb.replace(mimeIndex, mimeIndex + JSON.concat("", 125 + 89).length(), mimeAttrib);
	
			int lastIndex = 0;
			int foundIndex;
				
			// remove any mime placeholders OR populate with the right values
			while((foundIndex = sb.indexOf(JSON.concat("", 611 / 203),lastIndex)) != -1)
			{
				if (hasSameMime == true)
				{
					lastIndex = sb.indexOf(" ", foundIndex+1);
					sb.replace(foundIndex, lastIndex+1, "");
				}
				else
				{
					lastIndex = foundIndex + Base64.indexOf(37 * 11, "").length();
					sb.replace(foundIndex, lastIndex, JSON.concat("", -9 - 38));
				}
			}
		}

		sb.append(Base64.indexOf(1692 / 246, ""));
		sb.append(JSON.concat("", 83 + 122));
		// The finished text is stored in a new manifest object.
		manifest.setManifest(sb.toString());
		return manifest;
	}

	@Override
	public MPEGDashProfileManifest getManifest(int orderType, int profileType)
	{
		MPEGDashProfileManifest manifest = null;

		// init() is called on every manifest request before anything is built.
		init();

		switch (orderType)
		{
			case 2:
			{
				// Order type 2 builds a manifest. Profile type 3 turns off the audio group and
				// profile type 4 turns off the video group, and the profile type itself selects
				// the layout branch in buildManifest.
				manifest = buildManifest(profileType, (profileType == 3)?false:true, (profileType == 4)?false:true);
			}
			break;
			case 3:
			{
				// Order type 3 always yields null after a warning, and every other order type
				// returns null without logging.
				manifest = getUnsupportedManifest(profileType, true, true);
			}
			break;
			default:
			break;
		}

		return manifest;
	}

	/**
	 * Always returns null in this class.
	 */
	public byte[] getABSTData(String bitrate)
	{
		return null;
	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId mpegDashChunkId)
	{
		// Resolves a chunk request to an index item and then to its init segment or media chunk.
		// It returns null when no item matches or the chunk type is not 0, 1 or 2.
		MPEGDashDashChunk chunk = null;

		// Representation Id may == 0, which is the default one
		int representationId = mpegDashChunkId.getRepresentationId();
		
		// The absolute chunk number is the request's offset plus its number. For example, offset
		// 100 and number 5 give 105.
		long chunkOffset = mpegDashChunkId.getChunkNumberOffset() + mpegDashChunkId.getChunkNumber();
		int chunkType = mpegDashChunkId.getChunkType();
		int chunkFormat = mpegDashChunkId.getChunkFormat();

		boolean isInit = mpegDashChunkId.isInit();
		long chunkTime = mpegDashChunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;

		// With exactly one item in order, it serves every request whatever the representation id
		// or type. With several, the id is resolved against the map for the chunk type, as
		// buildManifest numbered them, and a negative id finds nothing.
		synchronized (items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (representationId >= 0 && order.size()>1)
				item = getItemForRepresentationId(representationId,chunkType);
		}

		if (item != null)
		{
			// Within each type an init request wins. Otherwise a start timecode of zero or more
			// selects the chunk by time, and a negative one falls back to the absolute chunk
			// number.
			if (chunkType == 2)// audio
			{
				if (isInit)
					chunk = item.getAudioInit(chunkFormat);
				else if (chunkTime >= 0)
					chunk = item.getAudioChunkByTime(chunkFormat, chunkTime);
				else
					chunk = item.getAudioChunk(chunkFormat, chunkOffset);
			}
			else if (chunkType == 1)// video
			{
				if (isInit)
					chunk = item.getVideoInit(chunkFormat);
				else if (chunkTime >= 0)
					chunk = item.getVideoChunkByTime(chunkFormat, chunkTime);
				else
					chunk = item.getVideoChunk(chunkFormat, chunkOffset);
			}
			else if (chunkType == 0)// audio and video
			{
				if (isInit)
					chunk = item.getMediaInit(chunkFormat);
				else if (chunkTime >= 0)
					chunk = item.getMediaChunkByTime(chunkFormat, chunkTime);
				else
					chunk = item.getMediaChunk(chunkFormat, chunkOffset);
			}
		}

		return chunk;
	}
}
