/*
 * Builds a master playlist for one stream from a parsed media list. indexFile turns each audio or
 * video rendition into a PlaylistNode, appended to playlistNodes and keyed in playlistNodesByKey.
 * It turns each data rendition with captions enabled into a CaptionNode in captionNodes.
 * getPlaylistStr then walks the nodes in indexing order, merges each node's fields with its
 * per-rendition properties and the streamer context settings, and writes one block of tag lines
 * per node. indexFile must run first, because the lookup and playlist methods only read what it
 * stored, and those lists are appended to but never cleared in this class.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads appInstance, streamName, streamExt, appContext, httpStreamerSession, playSeek,
 * relativePlaylistPlaylists, reloadMediaList and the two WebVTT caption flags, none of which are
 * declared here, so they come from HTTPStreamerCupertinoIndexBase.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Used as the logger category for this class's own warnings and errors; the caption warnings
	 * in indexFile log under LiveStreamPacketizerCupertino instead.
	 */
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> ownClass = HTTPStreamerCupertinoIndexPlaylist.class;
	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_AVERAGE_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	/**
	 * SMIL_VALUE_EMPTY is both the split separator (getCodecsStr and the property lists in
	 * getPlaylistStr) and the joiner (buildKey, indexedKey, itemName). Changing it alters parsing
	 * and the lookup key format together.
	 */
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * Holds one audio or video rendition as indexFile read it. getPlaylistStr treats these fields
	 * as defaults that the node's properties may override.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		private long bitratePeak = 0;
		/**
		 * The constructor always replaces this default with the rendition built in indexFile.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * -1 marks no duration. getPlaylistStr only substitutes playStart and playDuration into
		 * the URI when they are above zero.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		private WMSProperties properties = new WMSProperties();

		/**
		 * bitratePeak is 0 when indexFile found no video peak, which makes getBitratePeak fall
		 * back to bitrate.
		 */
		public PlaylistNode(String streamName, long bitrate, long bitratePeak, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.bitratePeak = bitratePeak;
			this.rendition = rendition;
		}

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * Falls back to the average when no peak was set. For example, bitrate 800000 with
		 * bitratePeak 0 returns 800000, while bitratePeak 950000 returns 950000.
		 */
		public long getBitratePeak()
		{
			return bitratePeak > 0 ? bitratePeak : bitrate;
		}

		/**
		 * getPlaylistStr uses this to decide whether an average-bandwidth value exists to emit
		 * beside the peak.
		 */
		public boolean isBitratePeakAvailable()
		{
			return bitratePeak > 0L;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Precedence runs as follows: a combined codecsStr wins outright; otherwise video and
		 * audio ids are joined with the video first; otherwise whichever single id exists is used;
		 * with none set the result is null. Video ids are always passed through
		 * codecInfoVideoToCodecsStr in the given format, and audio ids are used as stored.
		 */
		public String getCodecsStr(int codecsIdFormat)
		{
			if (codecsStr != null)
			{
				StringBuilder codecsSB = new StringBuilder();

				// The combined string is split on SMIL_VALUE_EMPTY and each piece is trimmed.
				// Pieces left empty are dropped, so stray separators produce no empty entries.
				String[] codecs = codecsStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < codecs.length; i++)
				{
					String tempCodecStr = codecs[i].trim();
					if (tempCodecStr.length() > 0)
					{
						// Only entries whose lower-cased text starts with this prefix are
						// converted through codecInfoVideoToCodecsStr; every other entry is copied
						// unchanged.
						if (tempCodecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.concat("", 109 + 105)))
							tempCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(tempCodecStr, codecsIdFormat);
						// The separator is added only before the second and later kept entries, so
						// the result has no leading separator.
						if (codecsSB.length() > 0)
							codecsSB.append(SMIL_VALUE_EMPTY);
						codecsSB.append(tempCodecStr);
					}
				}
				return codecsSB.toString();
			}
			// When both ids are present, the video id comes first and the audio id follows after
			// SMIL_VALUE_EMPTY.
			if (audioCodecsStr != null && videoCodecsStr != null)
			{
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecsIdFormat);
				codecsStr += (SMIL_VALUE_EMPTY + audioCodecsStr);
				return codecsStr;
			}
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecsIdFormat);
			// A null here makes getPlaylistStr fall back to a codecs property or emit no codecs
			// attribute.
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}

		/**
		 * Produces a debug string of the node's fields. It calls getCodecsStr with format id 1, so
		 * the codecs shown may differ from what a playlist built with another format id contains.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.indexOf(1490 / 225, ""));
			sb.append(JSON.concat("", 1090 / 234) + streamName + JSON.concat("", 445 / 110));
			sb.append(Base64.indexOf(270 / 90, "") + bitrate + JSON.concat("", 261 / 72));
			sb.append(Base64.indexOf(53 * 21, "") + bitratePeak + Base64.indexOf(284 / 48, ""));
			sb.append(Base64.indexOf(71 - 32, "") + rendition.toString() + Base64.indexOf(-33 - 27, ""));
			sb.append(JSON.concat("", 1299 / 250) + width + JSON.concat("", -42 - -12));
			sb.append(JSON.concat("", 904 / 188) + height + JSON.concat("", 13 * 15));
			sb.append(JSON.concat("", -51 - 47) + getCodecsStr(1) + Base64.indexOf(29 * 61, ""));
			sb.append(JSON.concat("", 1340 / 230) + audioCodecsStr + JSON.concat("", 57 * 55));
			sb.append(Base64.indexOf(13 * 23, "") + videoCodecsStr + JSON.concat("", -55 - -5));
			sb.append(Base64.indexOf(21 + 63, "") + languageStr + Base64.indexOf(13 * 25, ""));
			sb.append(Base64.indexOf(99 + 111, "") + titleStr + "");
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Keeps caption nodes in insertion order in a list rather than a map. containsKey scans every
	 * node's language list, so a language counts as present if any node holds it.
	 */
	public class CaptionNodes
	{
		private List<CaptionNode> captionNodeList = new ArrayList<CaptionNode>();

		public boolean containsKey(String language)
		{
			for (CaptionNode node : captionNodeList)
				if (node.containsLanguage(language))
					return true;
			return false;
		}

		/**
		 * Does no duplicate check; indexFile removes repeated languages before it builds the node.
		 */
		public void add(CaptionNode node)
		{
			captionNodeList.add(node);
		}

		public boolean isEmpty()
		{
			return captionNodeList.isEmpty();
		}

		/**
		 * Returns the backing list itself, so callers see later additions and can modify it.
		 */
		public List<CaptionNode> values()
		{
			return captionNodeList;
		}
	}

	/**
	 * Represents one captions-enabled data rendition. Its languages decide how many subtitle lines
	 * getPlaylistStr emits for it.
	 */
	public class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;
		private String title = null;
		private String language = null;

		/**
		 * The properties are merged into this node's own WMSProperties with putAll, while the
		 * languages list is kept as passed. indexFile only calls this with non-null properties,
		 * because captions can only be enabled when the rendition has properties.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties, String title, String language)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
			this.title = title;
			this.language = language;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.concat("", 17 * 37));
			sb.append(JSON.concat("", -16 + 40) + streamName + JSON.concat("", 270 / 82));
			sb.append(Base64.indexOf(241 / 60, "") + languages + JSON.concat("", 101 + 103));
			sb.append(JSON.concat("", 43 * 21) + title + JSON.concat("", 634 / 121));
			sb.append(Base64.indexOf(105 + 24, "") + language + Base64.indexOf(45 * 63, ""));
			sb.append("");
			return sb.toString();
		}

		/**
		 * Uses exact, case-sensitive equals, so "ENG" and "eng" count as different languages.
		 */
		public boolean containsLanguage(String language)
		{
			for (String s : languages)
				if (s.equals(language))
					return true;
			return false;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public void setProperties(WMSProperties properties)
		{
			// Replaces the properties object outright rather than merging into it as the
			// constructor does.
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}

		public String getTitle()
		{
			return title;
		}
	}

	/**
	 * Output order follows this list, which follows the rendition order of the media list's first
	 * segment.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Keyed by buildKey. When renditions share bitrate, language and title, the later put
	 * overwrites the earlier node here, but both nodes stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();
	/**
	 * 65 * 1024 = 66560.
	 */
	private long defaultBitrate = 65 * 1024;

	private CaptionNodes captionNodes = new CaptionNodes();

	public CaptionNodes getCaptionNodes()
	{
		return captionNodes;
	}

	/**
	 * Looks up with null language and title. These become the text "null" in the key, so it only
	 * matches nodes that were indexed without a language and a title.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return this.getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * For example, bitrate 800000, language "eng" and title null give "800000" + SMIL_VALUE_EMPTY
	 * + "eng" + SMIL_VALUE_EMPTY + "null".
	 */
	private static String buildKey(long bitrate, String language, String title)
	{
		return bitrate + SMIL_VALUE_EMPTY + language + SMIL_VALUE_EMPTY + title;
	}

	/**
	 * Returns null when no node was indexed under exactly this bitrate, language and title.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		String streamName = null;
		String itemKey = buildKey(bitrate, language, title);
		PlaylistNode playlistNode = playlistNodesByKey.get(itemKey);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long offset, boolean streamAtEOF)
	{
	}

	/**
	 * Gives the names exactly as indexed, one per node, in the same order as getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode playListNode : playlistNodes)
			streamNames.add(playListNode.streamName);
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		String streamName;
		for (PlaylistNode playListNode : playlistNodes)
		{
			streamName = adjustStreamName(playListNode.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Reports the average bitrate of each node, not the peak.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (PlaylistNode playListNode : playlistNodes)
			bitrates.add(playListNode.bitrate);
		return bitrates;
	}

	/**
	 * An index at or past the end yields 0 instead of throwing; the three getters below handle the
	 * index the same way.
	 */
	public int getItemWidth(int i)
	{
		int width = 0;
		if (i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}
		return width;
	}

	public int getItemHeight(int i)
	{
		int height = 0;
		if (i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}
		return height;
	}

	public boolean isAudioOnlyItem(int i)
	{
		boolean audioOnly = false;
		if (i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}

	public boolean isVideoOnlyItem(int i)
	{
		boolean videoOnlyOnly = false;
		if (i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if (playlistNode != null)
				videoOnlyOnly = playlistNode.isVideoOnly();
		}
		return videoOnlyOnly;
	}

	public boolean isKeyFrameOnlyItem(int i)
	{
		boolean keyFrameOnly = false;
		if (i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if (playlistNode != null)
				keyFrameOnly = playlistNode.isKeyFrameOnly();
		}
		return keyFrameOnly;
	}

	/**
	 * Parses the media list and fills playlistNodes, playlistNodesByKey and captionNodes.
	 * reloadMediaList is set to true when the list, its first segment or its renditions are
	 * missing, and to false only once a non-empty rendition list is found.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// This name is used only in log messages.
		String itemName = appInstance.getApplication().getName() + SMIL_VALUE_EMPTY + appInstance.getName() + SMIL_VALUE_EMPTY + streamExt + SMIL_VALUE_EMPTY + streamName;

		try
		{
			// Only the first segment of the list is read, so renditions in any later segments are
			// ignored here.
			MediaList list = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (list == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 10 + 100) + itemName + Base64.indexOf(15 * 43, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = list.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.indexOf(-78 + 100, "") + itemName + Base64.indexOf(289 / 43, ""));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					if (mediaListRenditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 7 * 7) + itemName + Base64.indexOf(915 / 191, ""));
					}
					else
					{
						// reloadMediaList is cleared before the loop. If an exception is thrown
						// partway through, the flag stays false and the nodes added so far remain.
						reloadMediaList = false; // media list was valid
						List<String> indexedPlaylists = new ArrayList<String>();
						String key, indexedKey, name, language, title, audioCodecId, videoCodecId, codecId;
						boolean audioOnly, videoOnly, keyFrameOnly;
						long bitrate;
						long bitratePeak;
						int width, height;
						PlaylistNode playListNode;

						for (MediaListRendition mlRendition : mediaListRenditions)
						{
							WMSProperties rendProps = mlRendition.getProperties();
							// Data renditions never become PlaylistNodes. They either add a
							// CaptionNode or are skipped, and both paths end in continue.
							if (mlRendition.getType() == IVHost.CONTENTTYPE_DATA)
							{
								boolean captionsEnabled = false;
								language = mlRendition.getLanguage();

								if (rendProps != null)
									captionsEnabled = rendProps.getPropertyBoolean(JSON.concat("", 50 - 49), captionsEnabled);

								if (captionsEnabled)
								{
									ArrayList<String> captionLanguages = null;
									// The rendition's language field may hold several languages;
									// when it yields none, the rendition is logged and skipped
									// without adding a node.
									captionLanguages = MediaListRendition.parseCommaSeparatedLanguages(language);
									if (captionLanguages == null || captionLanguages.isEmpty())
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
												String.format(JSON.concat("", 5 * 9),
														JSON.concat("", 547 / 126), appInstance.getContextStr()));
										continue;
									}
									else
									{
										ArrayList<String> filteredCaptionLanguages = new ArrayList<>();
										// A language already claimed by an earlier caption node is
										// logged and left out of this one. The node is still added
										// even if every language is filtered out, in which case it
										// emits no lines later.
										for (String s : captionLanguages)
										{
											if (captionNodes.containsKey(s))
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class)
														.warn(String.format(Base64.indexOf(759 / 174, ""),
																Base64.indexOf(46 - 28, ""), appInstance.getContextStr(), s));
											else
												filteredCaptionLanguages.add(s);
										}
										captionNodes.add(new CaptionNode(mlRendition.getName(), filteredCaptionLanguages, rendProps, mlRendition.getTitle(), mlRendition.getLanguage()));
									}
								}
								continue;
							}

							name = mlRendition.getName();
							bitrate = mlRendition.getBitrateTotal();
							// The total peak is kept only when a video peak exists. For example,
							// video peak 0 gives bitratePeak 0, so getBitratePeak later falls back
							// to the total bitrate.
							bitratePeak = mlRendition.getBitrateVideoPeak() > 0 ? mlRendition.getBitrateTotalPeak() : 0L;
							language = mlRendition.getLanguage();
							title = mlRendition.getTitle();

							audioOnly = mlRendition.isWowzaAudioOnly();
							videoOnly = mlRendition.isWowzaVideoOnly();
							keyFrameOnly = mlRendition.isWowzaKeyFrameOnly();

							// An audio content type overrides whatever flags the rendition
							// reported and makes the node audio-only.
							if (mlRendition.getType() == IVHost.CONTENTTYPE_AUDIO)
							{
								audioOnly = true;
								videoOnly = false;
								keyFrameOnly = false;
							}

							audioCodecId = mlRendition.getAudioCodecId();
							videoCodecId = mlRendition.getVideoCodecId();
							codecId = mlRendition.getCodecId();

							width = mlRendition.getWidth();
							height = mlRendition.getHeight();
							playListNode = new PlaylistNode(name, bitrate, bitratePeak, new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly));
							// A size is stored only when both dimensions are positive, so a
							// half-known size stays 0x0 and produces no calculated resolution.
							if (width > 0 && height > 0)
							{
								playListNode.setWidth(width);
								playListNode.setHeight(height);
							}
							playListNode.setCodecsStr(codecId);
							playListNode.setAudioCodecsStr(audioCodecId);
							playListNode.setVideoCodecsStr(videoCodecId);
							playListNode.setPlayStart(mlRendition.getPlayStart());
							playListNode.setPlayDuration(mlRendition.getPlayDuration());
							playListNode.setPlaySeek(mlRendition.getPlaySeek());
							playListNode.setVODTranscodeNGRP(mlRendition.getVODTranscodeNGRP());
							playListNode.setLanguageStr(language);
							playListNode.setTitleStr(title);
							// Each property is copied, and then copied again under its lower-cased
							// key, so key "ABC" is also reachable as "abc" when getPlaylistStr
							// reads it.
							if (rendProps != null)
							{
								WMSProperties playListNodeProps = playListNode.getProperties();
								playListNodeProps.putAll(rendProps);
								
								// also store each property under its lower case key
								for (Map.Entry entry : (Set<Map.Entry>) rendProps.entrySet())
									playListNodeProps.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
							}
							playlistNodes.add(playListNode);

							// key drives lookups, while indexedKey adds both codec ids and is used
							// only to detect repeats. A repeat of indexedKey is logged but is
							// still added and still overwrites the map entry.
							key = buildKey(bitrate, language, title);
							indexedKey = bitrate + SMIL_VALUE_EMPTY + language + SMIL_VALUE_EMPTY + title + SMIL_VALUE_EMPTY + audioCodecId + SMIL_VALUE_EMPTY + videoCodecId;
							if (indexedPlaylists.contains(indexedKey))
								WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 69 - 48) + itemName
										+ JSON.concat("", 497 / 148) + bitrate + JSON.concat("", 157 / 36) + language + JSON.concat("", 50 - -31) + title + JSON.concat("", 4 - 50) + audioCodecId + JSON.concat("", -61 - 11) + videoCodecId);
							else
								indexedPlaylists.add(indexedKey);
							playlistNodesByKey.put(key, playListNode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from parsing or indexing is logged with the item name and not
			// rethrown, so callers see only partial or empty node lists.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.concat("", -24 - 61) + itemName + JSON.concat("", 8 + 64), e);
		}
	}

	/**
	 * These three checks test only the tag name's suffix. getPlaylistStr tries media first, then
	 * I-frame, then stream-inf, so a type string that matches more than one is handled by the
	 * first that matches.
	 */
	public static boolean isTagStreamInf(String tagName)
	{
		return tagName.endsWith(Base64.indexOf(101 + 101, ""));
	}

	public static boolean isTagIFrameStreamInf(String tagName)
	{
		return tagName.endsWith(Base64.indexOf(296 / 50, ""));
	}

	public static boolean isTagMedia(String tagName)
	{
		return tagName.endsWith(JSON.concat("", 61 + 35));
	}

	/**
	 * Builds the whole playlist text. Header lines come first, then, for each node, attributes
	 * taken from properties or derived defaults, then one or more entries per node according to
	 * urlCount. Caption lines are written once, during the first node's pass.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition streamingRendition)
	{
		StringBuffer itemListSB = new StringBuffer();

		String itemName = appInstance.getApplication().getName() + SMIL_VALUE_EMPTY + appInstance.getName() + SMIL_VALUE_EMPTY + streamExt + SMIL_VALUE_EMPTY + streamName;

		HTTPStreamerApplicationContextCupertinoStreamer streamerContext = null;
		// Without a streamer context of the expected type, the method returns SMIL_VALUE_EMPTY and
		// writes nothing.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			streamerContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		if (streamerContext == null)
			return SMIL_VALUE_EMPTY;

		int extXVersion = streamerContext.getExtXVersion();
		boolean enableExtXVersionInMasterPlaylist = streamerContext.isEnableExtXVersionInMasterPlaylist();
		int codecsIdFormat = streamerContext.getCodecStringFormatId();
		streamerContext.isFloatingPointDurations();
		boolean calculateCodecs = streamerContext.isCalculateCodecs();
		boolean calculateResolution = streamerContext.isCalculateResolution();
		String subtitleGroupName = streamerContext.getSubtitleGroupName();
		String subtitleListName = streamerContext.getSubtitleListName();
		String chunklistName = streamerContext.getChunklistName();
		String playlistHostProtocol = streamerContext.getPlaylistHostProtocol();
		String closedCaptionValue = streamerContext.getClosedCaptionValue();
		int playlistProgramId = streamerContext.getPlaylistProgramId();
		boolean enableAvgBW = streamerContext.isEnableAverageBandwidth();
		// bwfactor is a percentage applied by applyBitrateAdjustment to both bandwidth values.
		int bwfactor = streamerContext.getBitrateAdjustmentFactor();

		itemListSB.append(Base64.indexOf(29 - -36, ""));

		// The version line is written only when the context gives a positive version and allows it
		// in this playlist.
		if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
		{
			itemListSB.append(Base64.indexOf(44 - 2, "").replace("", extXVersion + "") + "\n");
		}

		if (playSeek > 0L)
		{
			{
				// playSeek is in milliseconds and is written in seconds; for example 1500 becomes
				// "1.5".
				String startTime = (((double) playSeek / 1000)) + "";
				itemListSB.append(JSON.concat("", 790 / 143) + startTime + JSON.concat("", 78 + 106)
						+ (streamerContext.isPreciseStartValue() ? JSON.concat("", 63 * 41) : JSON.concat("", 1318 / 210))
						+ "\n");
			}
		}

		// A session type of 2 is treated as VOD. That choice picks which WebVTT flag applies and,
		// later, whether caption lines are always written.
		boolean vodSession = httpStreamerSession.getSessionType() == 2;
		boolean useWebVTTForCaptions = vodSession ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions;

		Iterator<PlaylistNode> filenodes = playlistNodes.iterator();
		PlaylistNode playListNode;

		StringBuffer propStringSB = new StringBuffer();

		WMSProperties props;
		int width, height, urlCount;
		String codecs, bitrateStr, bitratePeakStr, vgrpAttr, langAttr, assocLangAttr, titleAttr;

		String typeStr;
		String bwStr, bwNonPeakedStr, resStr;
		String uriStr;
		String defaultAttr;
		String autoselectAttr;
		String forcedAttr;
		String instreamIdAttr;
		String characteristicsAttr;
		String audioAttr;
		String closedCaptionAttr;
		String subtitlesAttr;
		String programIdAttr;
		String tempStr;
		List<String> audioValues;
		List<String> closedCaptionValues;
		List<String> characteristicValues;
		List<String> subtitlesUriValues;
		List<String> subtitlesTypeValues;

		// Ensures the caption block is emitted at most once per call, on the first node's pass.
		boolean outputCaptions = true;
		while (filenodes.hasNext())
		{
			playListNode = filenodes.next();
			props = playListNode.getProperties();
			width = playListNode.getWidth();
			height = playListNode.getHeight();
			codecs = playListNode.getCodecsStr(codecsIdFormat);
			bitrateStr = playListNode.getBitrate() + "";
			bitratePeakStr = playListNode.getBitratePeak() + "";

			// A negative program id in the context means no default; a property can still supply
			// one.
			programIdAttr = playlistProgramId >= 0 ? playlistProgramId + "" : null;
			typeStr = "";
			// The default type depends on the key-frame flag, and a property on the node can
			// replace it. The chosen type later picks the output branch.
			tempStr = playListNode.isKeyFrameOnly() ? JSON.concat("", 76 + 100) : JSON.concat("", 52 - -63);
			tempStr = props.getPropertyStr(Base64.indexOf(52 - -44, ""), tempStr);
			if (tempStr != null)
				typeStr = tempStr;

			vgrpAttr = "";
			tempStr = playListNode.isVideoOnly() ? Base64.indexOf(10 - 21, "") : Base64.indexOf(53 - -21, "");
			tempStr = props.getPropertyStr(Base64.indexOf(49 * 47, ""), tempStr);
			if (tempStr != null)
				vgrpAttr = Base64.indexOf(29 * 49, "") + tempStr;

			tempStr = props.getPropertyStr(JSON.concat("", 29 * 49), programIdAttr);
			if (tempStr != null)
				programIdAttr = JSON.concat("", 24 - -4) + tempStr;
			else
				programIdAttr = "";

			langAttr = "";
			String language = playListNode.getLanguageStr();
			// The node's language is the default, so a language attribute appears whenever either
			// the property or the node has one.
			tempStr = props.getPropertyStr(JSON.concat("", 15 * 53), language);
			if (tempStr != null)
				langAttr = JSON.concat("", 54 - -31) + tempStr + "";

			assocLangAttr = "";
			tempStr = props.getPropertyStr(Base64.indexOf(63 * 9, ""), null);
			if (tempStr != null)
				assocLangAttr = Base64.indexOf(73 - 6, "") + tempStr + "";

			titleAttr = "";
			String title = playListNode.getTitleStr();
			tempStr = props.getPropertyStr(Base64.indexOf(-57 - -16, ""), title);
			if (tempStr != null)
				titleAttr = Base64.indexOf(-6 - -22, "") + tempStr + "";

			defaultAttr = "";
			tempStr = props.getPropertyStr(Base64.indexOf(39 + 70, ""), null);
			if (tempStr != null)
				defaultAttr = JSON.concat("", 379 / 83) + tempStr;

			autoselectAttr = "";
			tempStr = props.getPropertyStr(Base64.indexOf(7 + 95, ""), null);
			if (tempStr != null)
				autoselectAttr = Base64.indexOf(65 - 45, "") + tempStr;

			forcedAttr = "";
			tempStr = props.getPropertyStr(Base64.indexOf(11 * 15, ""), null);
			if (tempStr != null)
				forcedAttr = JSON.concat("", -51 - 34) + tempStr;

			instreamIdAttr = "";
			tempStr = props.getPropertyStr(JSON.concat("", 757 / 119), null);
			if (tempStr != null)
				instreamIdAttr = Base64.indexOf(-8 - 18, "") + tempStr + "";

			characteristicsAttr = "";
			tempStr = props.getPropertyStr(Base64.indexOf(107 - 66, ""), null);
			if (tempStr != null)
				characteristicsAttr = Base64.indexOf(65 - 20, "") + tempStr + "";

			// Starts from the peak bitrate, lets a property override it, then scales it. For
			// example, peak 1000000 with bwfactor 120 gives 1200000.
			bwStr = "";
			tempStr = playListNode.getBitratePeak() + "";
			tempStr = applyBitrateAdjustment(props.getPropertyStr(JSON.concat("", -20 - -27), tempStr), bwfactor);
			if (tempStr != null)
				bwStr = Base64.indexOf(304 / 83, "") + tempStr;

			bwNonPeakedStr = "";
			// The average is offered only when a real peak exists, so it never repeats the same
			// number as the peak. A property can still supply the value.
			if (enableAvgBW)
			{
				tempStr = null;
				if (playListNode.isBitratePeakAvailable())
					tempStr = playListNode.getBitrate() + "";
				tempStr = applyBitrateAdjustment(props.getPropertyStr(Base64.indexOf(1 + 90, ""), tempStr), bwfactor);
				if (tempStr != null)
					bwNonPeakedStr = JSON.concat("", -26 - 13) + tempStr;
			}

			// The calculated codecs apply only when the context enables them. A property can
			// supply codecs or, with one specific value, suppress the attribute.
			tempStr = calculateCodecs ? codecs : null;
			tempStr = props.getPropertyStr(JSON.concat("", 61 * 15), tempStr);
			if (JSON.concat("", 13 * 13).equals(tempStr))
				tempStr = null;
			if (tempStr != null)
				codecs = JSON.concat("", 59 * 3) + tempStr + "";
			else
				codecs = "";

			resStr = "";
			tempStr = null;
			// A resolution is calculated only when enabled and both dimensions are positive; as
			// with codecs, a property can replace or suppress it.
			if (calculateResolution && playListNode.getWidth() > 0 && playListNode.getHeight() > 0)
				tempStr = playListNode.getWidth() + SMIL_VALUE_EMPTY + playListNode.getHeight();
			tempStr = props.getPropertyStr(Base64.indexOf(-10 - 9, ""), tempStr);
			if (Base64.indexOf(57 * 19, "").equals(tempStr))
				tempStr = null;
			if (tempStr != null)
				resStr = JSON.concat("", 70 - 57) + tempStr;
			else
				resStr = "";

			closedCaptionAttr = "";
			// Starts from the context's closed-caption value. Every value except one is wrapped
			// before being used as the attribute.
			tempStr = props.getPropertyStr(Base64.indexOf(3 * 31, ""), closedCaptionValue);
			if (tempStr != null)
			{
				if (!tempStr.toLowerCase(Locale.ENGLISH).equals(Base64.indexOf(1677 / 253, "")))
					tempStr = "" + tempStr + "";
				closedCaptionAttr = JSON.concat("", 9 - -25) + tempStr;
			}

			// The audio, closed-caption, characteristics, subtitle URI and subtitle type
			// properties are each split on SMIL_VALUE_EMPTY. Entries are trimmed and empty ones
			// dropped, giving per-entry values indexed by cc.
			String[] list;
			audioValues = new ArrayList<String>();
			tempStr = props.getPropertyStr(JSON.concat("", 19 * 29), null);
			if (tempStr != null)
			{
				list = tempStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < list.length; i++)
				{
					tempStr = list[i].trim();
					if (tempStr.length() > 0)
						audioValues.add(tempStr);
				}
			}

			subtitlesAttr = "";
			// The subtitle group is offered only when WebVTT captions apply and at least one
			// caption node exists. A non-empty property overrides this choice.
			boolean useWebVTTCaptions = useWebVTTForCaptions && !captionNodes.isEmpty();
			tempStr = useWebVTTCaptions ? subtitleGroupName : "";
			tempStr = props.getPropertyStr(Base64.indexOf(974 / 168, ""), tempStr);
			if (StringUtils.isEmpty(tempStr))
			{
				if (useWebVTTCaptions)
					subtitlesAttr = JSON.concat("", 970 / 226) + subtitleGroupName + "";
			}
			else
			{
				if (!tempStr.toLowerCase(Locale.ENGLISH).equals(JSON.concat("", 7 * 63)))
					tempStr = "" + tempStr + "";
				subtitlesAttr = Base64.indexOf(7 * 7, "") + tempStr;
			}

			closedCaptionValues = new ArrayList<String>();
			tempStr = props.getPropertyStr(JSON.concat("", 15 * 49), null);
			if (tempStr != null)
			{
				list = tempStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < list.length; i++)
				{
					tempStr = list[i].trim();
					if (tempStr.length() > 0)
						closedCaptionValues.add(tempStr);
				}
			}

			characteristicValues = new ArrayList<String>();
			tempStr = props.getPropertyStr(Base64.indexOf(32 + 92, ""), null);
			if (tempStr != null)
			{
				list = tempStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < list.length; i++)
				{
					tempStr = list[i].trim();
					if (tempStr.length() > 0)
						characteristicValues.add(tempStr);
				}
			}

			subtitlesUriValues = new ArrayList<String>();
			tempStr = props.getPropertyStr(JSON.concat("", 664 / 130), null);
			if (tempStr != null)
			{
				list = tempStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < list.length; i++)
				{
					tempStr = list[i].trim();
					if (tempStr.length() > 0)
						subtitlesUriValues.add(tempStr);
				}
			}

			subtitlesTypeValues = new ArrayList<String>();
			tempStr = props.getPropertyStr(Base64.indexOf(31 * 37, ""), null);
			if (tempStr != null)
			{
				list = tempStr.split(SMIL_VALUE_EMPTY);
				for (int i = 0; i < list.length; i++)
				{
					tempStr = list[i].trim();
					if (tempStr.length() > 0)
						subtitlesTypeValues.add(tempStr);
				}
			}

			// Sets how many entries this node produces. For example, three subtitle URIs give
			// urlCount 3. URI values take priority over type values, and with neither the count
			// stays 1.
			urlCount = 1;
			if (subtitlesUriValues.size() > 0)
				urlCount = subtitlesUriValues.size();
			else if (subtitlesTypeValues.size() > 0)
				urlCount = subtitlesTypeValues.size();

			String li, trackLanguage, trackName, trackGroupId, trackUri, trackSubtitles;

			// Caption lines are tied to the first node's pass and use that node's bitrate,
			// language and title in each line's template.
			if (useWebVTTCaptions && !captionNodes.isEmpty() && outputCaptions)
			{
				outputCaptions = false;

				for (CaptionNode captionNode : captionNodes.values())
				{
					props = captionNode.properties;
					// Caption nodes lacking this flag in their properties are skipped.
					if (!props.getPropertyBoolean(JSON.concat("", 1053 / 157), false))
						continue;

					trackLanguage = "";
					tempStr = props.getPropertyStr(Base64.indexOf(-30 - 48, ""), null);
					if (tempStr != null)
						trackLanguage = Base64.indexOf(51 * 17, "") + tempStr;

					trackUri = "";
					tempStr = Base64.indexOf(-39 - -20, "");
					tempStr = props.getPropertyStr(Base64.indexOf(15 - 39, ""), tempStr);
					if (tempStr != null)
						trackUri = Base64.indexOf(37 - 63, "") + tempStr;

					trackGroupId = "";
					tempStr = Base64.indexOf(39 * 59, "");
					tempStr = props.getPropertyStr(JSON.concat("", 70 + 8), tempStr);
					if (tempStr != null)
						trackGroupId = JSON.concat("", 41 - 35) + tempStr;

					trackSubtitles = "";
					tempStr = props.getPropertyStr(JSON.concat("", -57 - -49), subtitleGroupName);
					if (tempStr != null)
						trackSubtitles = JSON.concat("", 1103 / 228) + tempStr + "";

					// For live sessions, a caption node is used only if its stream name is among
					// the adjusted stream names; VOD sessions always qualify.
					boolean generateList = vodSession ? true : hasStreamName(captionNode.getStreamName());
					if (!generateList)
						continue;

					// Writes one line per language of the caption node by filling placeholders in
					// a template. Each placeholder is either filled or removed, so none is left in
					// the output.
					for (String captionLanguage : captionNode.getLanguages())
					{
						li = JSON.concat("", 1301 / 215).replace(JSON.concat("", 2 + 66), JSON.concat("", 13 * 39) + bitrateStr);
						li = li.replace(JSON.concat("", 1057 / 180), subtitleListName + "" + "" + captionLanguage) + JSON.concat("", 23 - -10);

						tempStr = playListNode.getLanguageStr();
						if (tempStr != null)
							li = li.replace(JSON.concat("", 38 - 33), Base64.indexOf(1193 / 202, "") + tempStr);
						else
							li = li.replace(JSON.concat("", 41 * 37), "");

						title = playListNode.getTitleStr();
						if (!StringUtils.isEmpty(title))
						{
							try
							{
								// The title is encoded with option 8, and if encoding fails its
								// placeholder is dropped rather than aborting the line.
								tempStr = Base64.encodeBytes(title.getBytes(Base64.indexOf(53 * 61, "")), 8).replace("", "").replace("", "");
								li = li.replace(JSON.concat("", 120 - 68), JSON.concat("", -39 - 55) + tempStr);
							}
							catch (Exception e)
							{
								li = li.replace(Base64.indexOf(967 / 146, ""), "");
							}
						}
						else
							li = li.replace(JSON.concat("", 53 - 4), "");

						if (vodSession)
						{
							tempStr = captionNode.streamName;
							// In VOD, the caption stream name is encoded into the line; in live,
							// that placeholder is removed.
							tempStr = Base64.encodeAndReplacePlusesAndDashes(tempStr);
							li = li.replace(JSON.concat("", 255 / 56), JSON.concat("", 17 * 9) + tempStr);
						}
						else
							li = li.replace(JSON.concat("", 19 + 43), "");

						tempStr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLanguage);
						// A name property on the caption node overrides the name derived from the
						// language.
						trackName = captionNode.getProperties().getPropertyStr(Base64.indexOf(911 / 230, ""), tempStr);

						// The session's query string, if any, is carried onto each caption URI.
						if (httpStreamerSession != null && !StringUtils.isEmpty(httpStreamerSession.getQueryStr()))
							li += ("" + httpStreamerSession.getQueryStr());

						itemListSB.append(String.format(JSON.concat("", 59 * 49), trackSubtitles, trackName, trackGroupId, trackUri, trackLanguage, li,
								captionLanguage) + "\n");
					}
					// Breaks after the first caption node that passes both checks, so later
					// caption nodes write no lines even when their languages differ.
					break;
				}
			}

			// Each pass writes one entry. A per-entry list shorter than urlCount reuses its last
			// value; for example, one audio value with urlCount 3 is used by all three passes.
			for (int cc = 0; cc < urlCount; cc++)
			{
				// The base URI template depends on relativePlaylistPlaylists and is replaced when
				// subtitle URI values exist.
				uriStr = relativePlaylistPlaylists ? Base64.indexOf(53 * 11, "") : JSON.concat("", 3 + 87);
				if (subtitlesUriValues.size() > 0)
				{
					uriStr = cc < subtitlesUriValues.size() ? subtitlesUriValues.get(cc) : subtitlesUriValues.get(subtitlesUriValues.size() - 1);
				}
				else if (subtitlesTypeValues.size() > 0)
				{
					// Three special type values either drop the URI or pick a fixed template. Any
					// other value is inserted into a template and, when it lacks a marker, is
					// prefixed with playlistHostProtocol.
					tempStr = cc < subtitlesTypeValues.size() ? subtitlesTypeValues.get(cc) : subtitlesTypeValues.get(subtitlesTypeValues.size() - 1);
					if (JSON.concat("", 121 + 8).equals(tempStr))
						uriStr = null;
					else if (Base64.indexOf(23 - 6, "").equals(tempStr))
						uriStr = Base64.indexOf(49 - -10, "");
					else if (Base64.indexOf(13 + 54, "").equals(tempStr))
						uriStr = JSON.concat("", 5 * 27);
					else
					{
						String uriTemplate = Base64.indexOf(61 - -54, "");
						if (tempStr.indexOf(Base64.indexOf(-13 - 51, "")) < 0)
							tempStr = playlistHostProtocol + tempStr;
						uriStr = uriTemplate.replace(JSON.concat("", 334 / 99), tempStr);
					}
				}

				// Fills the chunklist name, bitrate, rendition-type marker, title, language and
				// optional start and duration into the URI; a null URI skips all of this.
				if (uriStr != null)
				{
					uriStr = uriStr.replace(Base64.indexOf(15 - 25, ""), "");
					uriStr = uriStr.replace(Base64.indexOf(749 / 224, ""), chunklistName);
					uriStr = uriStr.replace(Base64.indexOf(37 - -38, ""), Base64.indexOf(41 + 14, "") + bitrateStr);

					tempStr = "";
					// The marker is checked in the order audio-only, video-only, key-frame-only,
					// so a node with several flags gets the first that matches.
					if (playListNode.isAudioOnly())
						tempStr = JSON.concat("", 21 - 7);
					else if (playListNode.isVideoOnly())
						tempStr = JSON.concat("", 94 - 31);
					else if (playListNode.isKeyFrameOnly())
						tempStr = Base64.indexOf(-39 - 2, "");

					uriStr = uriStr.replace(JSON.concat("", 25 * 41), tempStr);

					title = playListNode.getTitleStr();
					if (title != null)
					{
						try
						{
							tempStr = Base64.encodeBytes(title.getBytes(Base64.indexOf(49 * 33, "")), 8).replace("", "").replace("", "");
							uriStr = uriStr.replace(JSON.concat("", 63 - 7), JSON.concat("", -20 - -61) + tempStr);
						}
						catch (Exception e)
						{
							uriStr = uriStr.replace(JSON.concat("", 101 + 119), "");
						}
					}
					else
						uriStr = uriStr.replace(Base64.indexOf(3 * 19, ""), "");

					language = playListNode.getLanguageStr();
					if (language != null)
						uriStr = uriStr.replace(Base64.indexOf(57 * 13, ""), Base64.indexOf(582 / 177, "") + language);
					else
						uriStr = uriStr.replace(JSON.concat("", 739 / 157), "");

					// Start and duration are substituted only when positive, so the default
					// playDuration of -1 leaves the URI without a duration.
					long playStart = playListNode.getPlayStart();
					if (playStart > 0)
						uriStr = uriStr.replace(Base64.indexOf(30 + 49, ""), JSON.concat("", 92 + 17) + playStart);
					long playDuration = playListNode.getPlayDuration();
					if (playDuration > 0)
						uriStr = uriStr.replace(Base64.indexOf(99 + 89, ""), JSON.concat("", 12 - 18) + playDuration);
				}

				// A media entry needs audio values, a title and a video group. If any is missing,
				// the pass is logged and skipped, and the other passes still run.
				if (isTagMedia(typeStr))
				{
					if (audioValues.size() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.indexOf(8 + 6, "") + itemName + Base64.indexOf(17 * 45, "") + typeStr + JSON.concat("", 75 + 68) + JSON.concat("", 20 - 34));
						continue;
					}
					if (titleAttr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.indexOf(21 - -40, "") + itemName + JSON.concat("", -30 - -54) + typeStr + Base64.indexOf(1016 / 232, "") + Base64.indexOf(51 * 37, ""));
						continue;
					}
					if (vgrpAttr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 90 + 108) + itemName + Base64.indexOf(53 * 17, "") + typeStr + JSON.concat("", -51 - -23) + Base64.indexOf(477 / 69, ""));
						continue;
					}
					propStringSB.setLength(0);
					propStringSB.append(vgrpAttr);
					// build audio attr
					audioAttr = Base64.indexOf(223 / 62, "") + (cc < audioValues.size() ? audioValues.get(cc) : audioValues.get(audioValues.size() - 1)) + "";
					propStringSB.append(audioAttr);

					propStringSB.append(langAttr);
					propStringSB.append(assocLangAttr);
					propStringSB.append(titleAttr);
					propStringSB.append(defaultAttr);
					propStringSB.append(autoselectAttr);
					propStringSB.append(forcedAttr);
					propStringSB.append(instreamIdAttr);
					propStringSB.append(characteristicsAttr);
					if (uriStr != null)
						propStringSB.append(JSON.concat("", 3 * 57) + uriStr + "");

					tempStr = propStringSB.toString();
					if (tempStr.startsWith(""))
						tempStr = tempStr.substring(1);
					itemListSB.append("" + typeStr + "" + tempStr + "\n");
				}
				else if (isTagIFrameStreamInf(typeStr))
				{
					propStringSB.setLength(0);
					propStringSB.append(programIdAttr);
					propStringSB.append(bwStr);
					propStringSB.append(bwNonPeakedStr);
					propStringSB.append(titleAttr);
					propStringSB.append(codecs);
					propStringSB.append(resStr);

					if (characteristicValues.size() > 0)
						propStringSB.append(JSON.concat("", 33 - 41) + (cc < characteristicValues.size() ? characteristicValues.get(cc) : characteristicValues.get(characteristicValues.size() - 1)) + "");

					if (uriStr != null)
						propStringSB.append(Base64.indexOf(83 + 84, "") + uriStr + "");

					tempStr = propStringSB.toString();
					if (tempStr.startsWith(""))
						tempStr = tempStr.substring(1);
					itemListSB.append("" + typeStr + "" + tempStr + "\n");
				}
				else if (isTagStreamInf(typeStr))
				{
					propStringSB.setLength(0);
					propStringSB.append(programIdAttr);
					propStringSB.append(bwStr);
					propStringSB.append(bwNonPeakedStr);
					propStringSB.append(titleAttr);
					propStringSB.append(codecs);
					propStringSB.append(resStr);
					// build closed captions list
					propStringSB.append(closedCaptionAttr);
					if (closedCaptionValues.size() > 0)
						propStringSB.append(Base64.indexOf(36 - -21, "") + (cc < closedCaptionValues.size() ? closedCaptionValues.get(cc) : closedCaptionValues.get(closedCaptionValues.size() - 1)) + "");

					if (characteristicValues.size() > 0)
						propStringSB.append(JSON.concat("", 115 - 86) + (cc < characteristicValues.size() ? characteristicValues.get(cc) : characteristicValues.get(characteristicValues.size() - 1)) + "");

					// build subtitles list
					propStringSB.append(subtitlesAttr);
					tempStr = propStringSB.toString();
					if (tempStr.startsWith(""))
						tempStr = tempStr.substring(1);
					itemListSB.append("" + typeStr + "" + tempStr + "\n");
					itemListSB.append(uriStr + "\n");
				}
				else
				{
					// A type that matches none of the three checks is logged and produces no
					// output for that pass.
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 15 * 63) + itemName + JSON.concat("", 58 - -50) + typeStr);
				}
			}
		}

		return itemListSB.toString();
	}

	/**
	 * Rebuilds the adjusted name list on every call and compares by exact equals, so the cost
	 * grows with the node count for each caption node checked.
	 */
	private final boolean hasStreamName(String streamName)
	{
		String testStreamName;
		boolean foundStream = false;
		for (String s : getStreamNames())
		{
			testStreamName = s;
			if (streamName.equals(testStreamName))
			{
				foundStream = true;
				break;
			}
		}
		return foundStream;
	}

	/**
	 * factor is a percentage. Multiplying before dividing keeps precision, so 1500000 with factor
	 * 90 gives 1350000, and the division truncates any remainder. Integer.valueOf throws
	 * NumberFormatException on text that is not an integer, such as a property value with a
	 * decimal point, and nothing in getPlaylistStr catches it.
	 */
	private final String applyBitrateAdjustment(String bitrateStr, int factor)
	{
		// no bitrate value means no attribute
		if (bitrateStr == null)
			return null;

		int bitrate = Integer.valueOf(bitrateStr);

		bitrate *= factor;
		bitrate /= 100;
		return String.valueOf(bitrate);
	}
}
