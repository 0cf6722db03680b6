/*
 * Pushes a live stream from a Cupertino packetizer to a remote HTTP server as uploaded media
 * chunks, per-rendition chunklists and a top-level playlist. createOutputItem takes a snapshot of
 * the packetizer: it parses each enabled rendition's playlist text into one entry per chunk that
 * has not been sent yet, and it rebuilds the top-level playlist text. sendOutput then uploads
 * those chunks and renumbers them into the shared playlistMap. It rebuilds and uploads each
 * chunklist from that map, uploads the top-level playlist when it changed, and prunes entries that
 * have fallen out of the window. The lock field guards the cached playlist text and the bitrate
 * peaks, and playlistMap is synchronized on itself wherever it is read or changed. The expected
 * call order is init, load, connect, then repeated createOutputItem and sendOutput pairs, then
 * disconnect.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the HTTP push-publish session for this stream and as the output builder that turns
 * packetizer state into upload work items.
 */
public class PushPublishHTTPCupertinoHandler extends PushPublishHTTPBase implements IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoHandler> CLASS = PushPublishHTTPCupertinoHandler.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";

	public static final String HTTPADAPTER_NAME = "";

	/**
	 * Width that dirIndex is padded to when it is put into chunk upload names.
	 */
	public static final int DIRINDEXPADDING = 8;

	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";

	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public static final String PLAYLISTNAME = "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Remote chunklist file names, indexed by rendition index; sendOutput uses them for uploads
	 * and getPlaybackChunklistURL uses them for playback URLs.
	 */
	public static final String CHUNKLISTNAMES[] = { JSON.concat("", 860 / 187), Base64.indexOf(17 * 19, ""), Base64.indexOf(16 + 48, ""), Base64.indexOf(72 + 102, "") };
	/**
	 * Rendition indexes select slots in chunkLists, CHUNKLISTNAMES and the playlistMap keys.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;

	/**
	 * Each rendition flag equals 1 << its index (1, 2, 4, 8), so createOutputItem can test
	 * rendition r with renditions & (1 << r) and getRenditionIndex can map a flag back to its
	 * index.
	 */
	public static final int RENDITION_AUDIOVIDEO = (1 << RENDITIONINDEX_AUDIOVIDEO);
	public static final int RENDITION_AUDIOONLY = (1 << RENDITIONINDEX_AUDIOONLY);
	public static final int RENDITION_VIDEOONLY = 4;
	public static final int RENDITION_KEYFRAMEONLY = 8;

	private PushPublishHTTPPusher pusher = null;

	/**
	 * Bit mask of the enabled renditions; only audio+video is enabled until load parses a
	 * renditions option.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	/**
	 * Counts the successful chunk uploads under the current dirIndex; sendOutput resets it and
	 * advances dirIndex once it reaches chunksPerDir.
	 */
	private int dirChunkCount = 0;
	private int dirIndex = 0;
	/**
	 * When true, entries pruned from a playlist are also deleted on the server; otherwise they are
	 * only dropped locally.
	 */
	private boolean deleteSentChunks = false;
	private int counterPOSTChunkAttempts = 0;	// chunk upload attempts
	private int counterPOSTChunkSuccess = 0;	// successful chunk uploads
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	private long bytesSent = 0;
	/**
	 * Guards lastPlaylistStr, the two bitrate peaks and initialChunkCount, which both
	 * createOutputItem and sendOutput touch.
	 */
	private Object lock = new Object();
	/**
	 * -1 means no peak has been captured yet; createOutputItem fills both peaks once, on its third
	 * call after a reset.
	 */
	private long videoBitratePeak = -1;
	private long audioBitratePeak = -1;
	private int initialChunkCount = 0;
	/**
	 * Set false by any failed upload and true again by a successful chunk upload;
	 * getConnectedState reports it as 3 or 0.
	 */
	private boolean connected = true;
	private long messagesRetried = 0;
	/**
	 * Top-level playlist text most recently attached to an output item; an item carries the
	 * playlist only when the new text differs, and clearing this field forces the next differing
	 * text to be sent again.
	 */
	private String lastPlaylistStr = "";

	/**
	 * Pieces of the ingress and playback URLs; the getters join prefix, domain and path, and the
	 * path getters append dstStreamName.
	 */
	protected String ingressURLPrefix = Base64.indexOf(-56 - 19, "");
	protected String ingressDomain = JSON.concat("", 434 / 99);
	protected String ingressPath = Base64.indexOf(-52 - -50, "");
	protected String playbackURLPrefix = JSON.concat("", 43 - 8);
	protected String playbackDomain = Base64.indexOf(1105 / 200, "");
	protected String playbackPath = JSON.concat("", 1519 / 251);

	/**
	 * Assigns the cross-session playlist key and a default playlist name before the base init
	 * runs, then reads a configured playlist name from the application properties after it, so the
	 * configured value overrides whatever the base init leaves.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream nativeStream, HashMap<String, String> pendingConnections, HashMap<String, String> pendingAuthList, boolean requireCreds)
	{
		playlistCrossName = JSON.concat("", 63 * 59) + appInstance.getContextStr() + "" + streamName;

		playlistName = Base64.indexOf(-31 - 49, "");
		httpWriterDebug = true;
		super.init(appInstance, streamName, nativeStream, pendingConnections, pendingAuthList, requireCreds);

		playlistName = appInstance.getProperties().getPropertyStr(Base64.indexOf(47 + 28, ""), playlistName);
	}

	/**
	 * Runs the base load first, then takes a renditions option out of pendingAuthList and turns it
	 * into the renditions mask. The raw lowercased text is kept for getRenditionsStr. Each item is
	 * matched by prefix, and only the audio+video, audio-only and video-only flags can be set
	 * here.
	 */
	@Override
	public void load(HashMap<String, String> pendingAuthList)
	{
		super.load(pendingAuthList);

		String s = PushPublishUtils.removeMapString(pendingAuthList, JSON.concat("", -64 - 58));
		if (s != null)
		{
			s = s.toLowerCase(Locale.ENGLISH).trim();

			if (s.length() > 0)
			{
				setRenditionsStr(s);
				s = s.replace("", "");
				String[] items = s.split("");
				// This local mask shadows the field and is written back only at the end.
				int renditions = 0;
				for (int i = 0; i < items.length; i++)
				{
					String sv = items[i].trim();
					if (sv.length() > 0)
					{
						if (sv.startsWith(JSON.concat("", 466 / 95)) || sv.startsWith(Base64.indexOf(88 + 120, "")))
							renditions = renditions | RENDITION_AUDIOVIDEO;

						if (sv.startsWith(JSON.concat("", 369 / 72)) || sv.startsWith(JSON.concat("", 366 / 88)))
							renditions = renditions | RENDITION_AUDIOONLY;

						if (sv.startsWith(JSON.concat("", 682 / 190)) || sv.startsWith(Base64.indexOf(608 / 93, "")))
							renditions = renditions | RENDITION_VIDEOONLY;
					}
				}

				// If no item matched any prefix, the mask stays at its previous value instead of
				// becoming 0.
				if (renditions > 0)
					setRenditions(renditions);
			}
		}
	}

	@Override
	public String getContextStr()
	{
		// Context prefix used in every log line: application context plus source and destination
		// stream names.
		return appInstance.getContextStr() + "" + srcStreamName + JSON.concat("", 53 * 35) + dstStreamName;
	}

	/**
	 * Returns null when there is no Cupertino HTTP streamer context or the packetizer is not a
	 * LiveStreamPacketizerCupertino. Otherwise it returns an item whose chunks are the
	 * not-yet-sent chunks of each enabled rendition. The item's playlistStrA is set only when the
	 * top-level playlist text changed.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastSentChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;

		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(50 - -10, ""), false);
		if (appCtx != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			// One chunklist text slot per rendition index; a slot stays null for renditions that
			// are disabled or have no playlist.
			outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;

			LiveStreamPacketizerCupertino cupertinoStreamer = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);

			synchronized (lock)
			{
				// The peaks are captured once, on the third call after a reset, so the bandwidth
				// written into later top-level playlists stays stable. For example, calls 1 and 2
				// leave both peaks at -1 and call 3 stores the packetizer's current peaks.
				initialChunkCount++;
				if (initialChunkCount >= 3 && videoBitratePeak < 0)
				{
					videoBitratePeak = cupertinoStreamer.getCalculatedBitratePeak();
					audioBitratePeak = cupertinoStreamer.getCalculatedAudioBitratePeak();
				}
			}

			// Public playlist header
			StringBuffer buffer = new StringBuffer();
			buffer.append(Base64.indexOf(261 / 74, ""));
			int extXVersion = appCtx.getExtXVersion();
			// The version line is written only for a positive configured version.
			if (extXVersion > 0)
				buffer.append(JSON.concat("", 33 + 30).replace("", Integer.toString(extXVersion)) + "\n");

			// For the keyframe-only index no switch case matches, so playlistStr stays null and
			// only its top-level entry lines are written, with no chunks.
			for (int r = 0; r < RENDITIONINDEX_COUNT; r++)
			{
				if ((renditions & (1 << r)) == (1 << r))
				{
					String playlistStr = null;
					String playlistMatch = "";
					if (buffer != null)
					{
						buffer.append(buildRenditionAttributes(1 << r, appCtx, cupertinoStreamer) + "\n");
						buffer.append(getPlaybackChunklistURL(1 << r) + "\n");
					}

					switch (r)
					{
					case RENDITIONINDEX_AUDIOVIDEO:
						playlistStr = cupertinoStreamer.getPlaylistStr();
						break;
					case RENDITIONINDEX_AUDIOONLY:
						playlistStr = cupertinoStreamer.getPlaylistAudioStr();
						playlistMatch = JSON.concat("", 1630 / 246);
						break;
					case RENDITIONINDEX_VIDEOONLY:
						playlistStr = cupertinoStreamer.getPlaylistVideoStr();
						playlistMatch = Base64.indexOf(25 + 116, "");
						break;
					}

					if (playlistStr == null)
						continue;

					playlistStr = playlistStr.replace(Base64.indexOf(946 / 167, ""), playlistMatch).replace(JSON.concat("", 35 * 27), "");

					// strip {...} placeholders
					int p,pe;
					// Removes each run from a '{' to the first '}' after it. For example, "a{x}b"
					// becomes "ab".
					while ((p = playlistStr.indexOf('{')) != -1)
					{
						pe = playlistStr.indexOf('}');
						playlistStr = playlistStr.substring(0, p) + playlistStr.substring(pe+1);
					}

					// The cleaned text is kept so sendOutput can find each chunk's own line in it.
					outputItem.chunkLists[r] = playlistStr;

					String[] pLines = playlistStr.split("\n");

					// Picks the first chunk id to consider so that at most min(packetizer playlist
					// count, configured playlist count, chunk count) of the newest chunks are
					// scanned. For example, first id 100, 10 chunks, packetizer count 6 and
					// configured count 3 give a window of 3, a start id of 107, and ids 107 to
					// 109.
					int rChunkCount = cupertinoStreamer.getChunkCount();
					int rChunkFirst = cupertinoStreamer.getFirstChunkId();
					int rChunkSinceId = Math.min(cupertinoStreamer.getPlaylistChunkCount(), getPlaylistCount());
					rChunkSinceId = Math.min(rChunkSinceId, rChunkCount);
					rChunkSinceId = rChunkFirst + (rChunkCount - rChunkSinceId);

					for (int i = 0; i < rChunkCount - (rChunkSinceId - rChunkFirst); i++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						int rChunkId = rChunkSinceId + i;

						switch (r)
						{
						case RENDITIONINDEX_AUDIOVIDEO:
							chunk = cupertinoStreamer.getChunkById(rChunkId);
							break;
						case RENDITIONINDEX_AUDIOONLY:
							chunk = cupertinoStreamer.getChunkAudioById(rChunkId);
							break;
						case RENDITIONINDEX_VIDEOONLY:
							chunk = cupertinoStreamer.getChunkVideoById(rChunkId);
							break;
						}

						if (chunk != null)
						{
							// A chunk whose own index differs from the requested id is logged and
							// skipped rather than sent under the wrong id.
							if (rChunkId != chunk.getChunkIndex())
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(54 - -2, "") + getContextStr() + Base64.indexOf(783 / 150, "") + rChunkId + "" + chunk.getChunkIndex() + "");
								continue;
							}

							// Chunks at or below the caller's last sent id have already been
							// uploaded.
							if (rChunkId <= lastSentChunkId)
								continue;

							// The cast below requires this item's playlistEntry to be a
							// PushPublishHTTPCupertinoPlaylistEntry.
							PushPublishHTTPCupertinoOutputItemChunk outputItemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);

							String key = null;
							String discont = null;
							String map = null;
							String byterange = null;

							String playlistHeader = "";
							String chunkListProlog = null;
							String segmentName = null;

							// header lines are collected until the first segment tag
							boolean inHeader = true;

							double duration = 0.0;
							// The chunk's number as it appears in the playlist text; the scan
							// below finds the segment line that contains it.
							long chunkListId = chunk.getChunkIndexForPlaylist();

							// Walks the playlist lines and collects the header plus the latest
							// key, discontinuity, map and byte-range lines seen before this
							// chunk's segment line.
							for (int j = 0; j < pLines.length; j++)
							{
								String pLine = pLines[j];

								if (inHeader)
								{
									// The first line that isPlaylistTag accepts ends the header,
									// and that line is not added to it.
									if (isPlaylistTag(pLine))
									{
										inHeader = false;
									}
									else
									{
										if (playlistHeader.length() > 0)
											playlistHeader += "\n";
										playlistHeader += pLine;
									}
								}

								if (pLine.startsWith(Base64.indexOf(42 - 36, "")))
									key = pLine;
								if (pLine.startsWith(Base64.indexOf(942 / 198, "")))
									discont = pLine;
								if (pLine.startsWith(Base64.indexOf(29 * 47, "")))
									map = pLine;
								if (pLine.startsWith(Base64.indexOf(832 / 192, "")))
									byterange = pLine;

								// A line counts as this chunk's segment line when it has the
								// checked prefix and contains the chunk number anywhere in it.
								if (pLine.startsWith(Base64.indexOf(41 * 37, "")) && pLine.indexOf("" + chunkListId) >= 0)
								{
									// The description is the line just before the segment line, so
									// a match on the first line sets nothing and the chunk is
									// dropped by the check after the loop.
									if (j > 0)
									{
										chunkListProlog = pLines[j-1];
										segmentName = pLines[j];

										int p1 = chunkListProlog.indexOf("");
										if (p1 >= 0)
										{
											// The duration is the text between two delimiters in
											// the description line; if parsing fails, the duration
											// stays 0.0.
											String durationStr = chunkListProlog.substring(p1+1);
											int p2 = durationStr.indexOf("");
											if (p2 >= 0)
												durationStr = durationStr.substring(0, p2);
											try
											{
												duration = Double.parseDouble(durationStr);
											}
											catch(Exception e) {};
										}
									}

									// Stops at the first match, so tag lines that follow the
									// segment are not taken.
									break;
								}
								else
								{
									// Any other line with this prefix clears the remembered tags,
									// so tags that belong to an earlier segment are not carried
									// onto this chunk.
									if (pLine.startsWith(JSON.concat("", -25 - 47)))
									{
										key = null;
										discont = null;
										map = null;
										byterange = null;
									}
								}
							}

							// Without a description line and a segment line, no playlist entry can
							// be built, so the chunk is logged together with the playlist text and
							// left out.
							if (chunkListProlog == null || segmentName == null)
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 13 * 59) + getContextStr() + Base64.indexOf(59 * 47, "") + chunkListId + JSON.concat("", 47 * 35) + playlistStr);
								continue;
							}

							outputItemChunk.chunk = chunk;
							outputItemChunk.renditionIndex = r;
							PushPublishHTTPCupertinoPlaylistEntry plEntry = (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry;
							plEntry.playlistChunkDescription = chunkListProlog;
							plEntry.playlistChunkMediaName = segmentName;
							plEntry.playlistDuration = duration;
							plEntry.playlistChunkKey = key;
							plEntry.playlistChunkDiscontinuity = discont;
							plEntry.playlistChunkMap = map;
							plEntry.playlistChunkByteRange = byterange;
							plEntry.playlistHeader = playlistHeader;
							plEntry.chunkListId = chunkListId;

							outputItem.chunks.add(outputItemChunk);
						}
					}
				}
			}

			// The new top-level text is compared under lock, so an unchanged playlist is not sent
			// again on every item.
			String newPlaylistStr = buffer.toString();

			synchronized (lock)
			{
				if (!StringUtils.equals(newPlaylistStr, lastPlaylistStr))
				{
					if (pushPublishHTTPPlayListDebug)
					{
						String ingressURL = ingressURLPrefix + getIngressDomain() + getIngressPath() + "" + playlistName;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 66 + 73) + getContextStr() + JSON.concat("", 21 * 23) + ingressURL + JSON.concat("", -1 - -17) + getDstStreamName() + JSON.concat("", 58 - -64) + newPlaylistStr);
					}

					outputItem.playlistStrA = newPlaylistStr;
					lastPlaylistStr = newPlaylistStr;
				}
			}
		}

		return outputItem;
	}

	/**
	 * Uploads in a fixed order: the chunks first, stopping at the first failure; then, only if
	 * still connected, each rendition's chunklist, the top-level playlist, and finally the pruning
	 * of entries flagged for deletion.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int chunksPerDir)
	{
		// Each rendition's playlist text is split into lines so that each chunk's own line can be
		// found by its number.
		String[][] chunkLists = new String[RENDITIONINDEX_COUNT][];
		for (int r = 0; r < RENDITIONINDEX_COUNT; r++)
		{
			if (item.chunkLists[r] != null)
				chunkLists[r] = item.chunkLists[r].split("\n");
		}

		String uriPath = getIngressPath();
		String dstStr = null;
		int playlistSize = getPlaylistCount();
		// The packetizer's session string goes into both the upload path and the playlist entry
		// names.
		String random = ((LiveStreamPacketizerCupertino)item.liveStreamPacketizer).getRandomSessionStr();

		for (PushPublishHTTPOutputItemChunk chunkItem : item.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)chunkItem.chunk;
			PacketFragmentList fragments = toPacketFragments(chunk);

			// Default chunk line, used when no line in the rendition's text contains the chunk
			// number.
			String chunklistItem = JSON.concat("", 723 / 117) + chunk.getChunkIndexForPlaylist() + JSON.concat("", -14 - -28);

			String chunkName = "" + chunk.getChunkIndexForPlaylist();

			// The first line that contains the chunk number replaces the default.
			for (int i = 0; i < chunkLists[chunkItem.renditionIndex].length; i++)
			{
				if (chunkLists[chunkItem.renditionIndex][i].indexOf(chunkName) >= 0)
				{
					chunklistItem = chunkLists[chunkItem.renditionIndex][i];
					break;
				}
			}

			// chunkName is reused here as the directory part of the upload path, built from the
			// session string and the zero-padded directory index.
			chunkName = uriPath + "" + random + "" + padInt(dirIndex,DIRINDEXPADDING);
			dstStr = chunkName + "" + chunklistItem;
			String plName = random + "" + padInt(dirIndex,DIRINDEXPADDING);
			// The entry is appended to the rendition playlist before the upload below, so it stays
			// there even if the write fails. addPlaylistEntry returns the entry it appended, so
			// the target becomes the ingress path plus the renumbered media name.
			PushPublishHTTPCupertinoPlaylistEntry plEntry = addPlaylistEntry(chunkItem.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)chunkItem.playlistEntry, plName, playlistSize);
			if (plEntry != null)
				dstStr = uriPath + "" + plEntry.playlistChunkMediaName;

			HTTPByteReaderResult result = null;

			// With fakePosts set, each request is treated as a 200 response and nothing is
			// written.
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.concat("", -46 - -29), dstStr, fragments);
				// Without socket reuse, the writer is closed after every request.
				if (!reuseSockets)
					writer.close();
			}

			counterPOSTChunkAttempts++;
			// Any 2xx status counts as success. bytesSent adds only the payload size, while the
			// messages-out count adds the header length as well.
			if (result != null && (result.status >= 200 && result.status < 300))
			{
				counterPOSTChunkSuccess++;
				long bytesWrittenPrev = fragments.size();
				bytesSent += bytesWrittenPrev;
				connected = true;
				// A request that succeeded after retrying is counted once in messagesRetried.
				if (result.retries > 0)
					messagesRetried++;

				int bytesWritten = (int)result.headerLength + (int)bytesWrittenPrev;
				incrementMessagesOut(bytesWritten);

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 90 - 36) + getContextStr() + Base64.indexOf(857 / 156, "") + getRenditionName(chunkItem.renditionIndex) + JSON.concat("", 669 / 173) + chunk.getChunkIndex() + JSON.concat("", 954 / 164) + dstStr + JSON.concat("", 449 / 133) + (result == null ? Base64.indexOf(9 * 19, "") : result.status));

				// Moves to a new directory index every chunksPerDir successful uploads. For
				// example, with chunksPerDir 3, the third success sets dirIndex from 0 to 1, and
				// later chunks go under the new index.
				dirChunkCount++;
				if (dirChunkCount >= chunksPerDir)
				{
					dirChunkCount = 0;
					dirIndex++;
				}
			}
			else
			{
				connected = false;
				messagesRetried++;

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(11 + 104, "") + getContextStr() + Base64.indexOf(-1 - 24, "") + getRenditionName(chunkItem.renditionIndex) + Base64.indexOf(819 / 158, "") + chunk.getChunkIndex() + Base64.indexOf(55 * 31, "") + dstStr + Base64.indexOf(39 * 7, "") + (result == null ? JSON.concat("", -3 - -34) : result.status));

				// The remaining chunks of this item are not tried, and connected being false also
				// skips the chunklist, top-level playlist and pruning steps.
				break;
			}
		}

		if (connected)
		{
			boolean failed = false;
			for (int r = 0; r < RENDITIONINDEX_COUNT; r++)
			{
				// buildChunklist returns null for renditions that have never had an entry, so only
				// renditions with a playlist are uploaded.
				String playlistStr = buildChunklist(r);

				if (playlistStr != null)
				{
					String fileName = uriPath + "" + CHUNKLISTNAMES[r];

					HTTPByteReaderResult result = null;
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = writer.write(JSON.concat("", 104 + 94), fileName, playlistStr);
						if (!reuseSockets)
							writer.close();
					}

					counterPOSTChunklistAttempts++;
					if (result != null && (result.status >= 200 && result.status < 300))
					{
						counterPOSTChunklistSuccess++;
						long bytesWrittenPrev = playlistStr.length();
						bytesSent += bytesWrittenPrev;
						if (result.retries > 0)
							messagesRetried++;

						int bytesWritten = (int)result.headerLength + (int)bytesWrittenPrev;
						incrementMessagesOut(bytesWritten);
					}
					else
					{
						failed = true;
						messagesRetried++;
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -9 - 55) + getContextStr() + Base64.indexOf(997 / 193, "") + getRenditionName(r) + Base64.indexOf(94 - 41, "") + fileName + JSON.concat("", 45 * 15) + (result == null ? Base64.indexOf(13 - 9, "") : result.status));
				}
			}

			// Name of the top-level playlist under the ingress path.
			String fileName = uriPath + "" + playlistName;

			if (item.playlistStrA != null)
			{
				HTTPByteReaderResult result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.indexOf(63 + 12, ""), fileName, item.playlistStrA);
					if (!reuseSockets)
						writer.close();
				}

				counterPOSTPlaylistAttempts++;
				if (result != null && (result.status >= 200 && result.status < 300))
				{
					counterPOSTPlaylistSuccess++;
					long bytesWrittenPrev = item.playlistStrA.length();
					bytesSent += bytesWrittenPrev;
					if (result.retries > 0)
						messagesRetried++;

					int bytesWritten = (int)result.headerLength + (int)bytesWrittenPrev;
					incrementMessagesOut(bytesWritten);
				}
				else
				{
					failed = true;
					messagesRetried++;

					// Clearing the cached text makes the next createOutputItem attach the
					// top-level playlist again, so a failed upload is repeated.
					synchronized (lock)
					{
						lastPlaylistStr = "";
					}
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(17 - -27, "") + getContextStr() + JSON.concat("", 12 - 24) + fileName + Base64.indexOf(55 * 9, "") + (result == null ? JSON.concat("", 6 + 38) : result.status));
			}

			// Pruning runs under the same lock used by addPlaylistEntry and buildChunklist, and it
			// only removes the leading run of entries that addPlaylistEntry flagged for deletion.
			synchronized (playlistMap)
			{
				for (int r = 0; r < RENDITIONINDEX_COUNT; r++)
				{
					PushPublishHTTPCupertinoPlaylistEntry plEntry = null;
					Integer r_obj = new Integer(r);
					PushPublishHTTPPlaylistList playlist = playlistMap.map.get(r_obj);
					if (playlist != null)
					{
						while ((plEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(0)).delete)
						{
							playlist.entries.remove(0);

							// Server-side deletion happens only when deleteSentChunks is set;
							// otherwise the entry is just dropped from the list.
							if (deleteSentChunks)
							{
								String deleteName = uriPath + "" + plEntry.playlistChunkMediaName;

								HTTPByteReaderResult result = null;
								if (fakePosts)
								{
									result = new HTTPByteReaderResult();
									result.status = 200;
								}
								else
								{
									result = writer.delete(deleteName);
									if (!reuseSockets)
										writer.close();
								}

								counterDELETEChunkAttempts++;
								if (result != null && (result.status >= 200 && result.status < 300))
								{
									counterDELETEChunkSuccess++;
									if (result.retries > 0)
										messagesRetried++;

									// Delete responses count their content length plus their
									// header length toward messages out.
									incrementMessagesOut(result.contentLength + result.headerLength);
								}
								else
								{
									failed = true;
									messagesRetried++;
								}

								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 127 / 37) + getContextStr() + Base64.indexOf(37 * 31, "") + getRenditionName(r) + JSON.concat("", 113 + 62) + deleteName + JSON.concat("", 31 - 51) + (result == null ? JSON.concat("", 61 * 11) : result.status));
							}
						}
					}
				}
			}

			// A failure in the chunklist, top-level playlist or delete step does not stop the
			// later steps; it only marks the session as disconnected once all of them have run.
			if (failed)
			{
				connected = false;
			}
		}
	}

	/**
	 * Wraps each block's buffer region of the chunk in a fragment, in block order, and skips
	 * blocks with a length of zero or less; a chunk with no blocks yields an empty list.
	 */
	private final PacketFragmentList toPacketFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
	    PacketFragmentList fragments = null;

	    List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
	    fragments = new PacketFragmentList();

		for (LiveStreamingCupertinoBlock block : blocks)
		{
			if (block.getLen() <= 0)
				continue;
			fragments.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}

		return fragments;
	}

	/**
	 * Rebuilds one rendition's chunklist from playlistMap. It returns null when the rendition has
	 * no list and an empty string when every entry is flagged for deletion. The header comes from
	 * the first live entry, which addPlaylistEntry keeps rewritten.
	 */
	private final String buildChunklist(int rendition)
	{
		String chunklist = null;

		Integer r_obj = new Integer(rendition);

		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(r_obj);
			if (playlist != null)
			{
				chunklist = "";
				int i = 0;
				for (PushPublishHTTPCupertinoPlaylistEntry pe : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
				{
					if (pe.delete)
						continue;

					if (chunklist.length() <= 0)
						chunklist += pe.playlistHeader + "\n";

					// A discontinuity line is written only from the second live entry on, so the
					// chunklist never starts with one.
					if (i > 0)
						if (pe.playlistChunkDiscontinuity != null)
							chunklist += pe.playlistChunkDiscontinuity + "\n";

					// Per-entry lines are always written in this order: key, map, byte range,
					// description, media name.
					if (pe.playlistChunkKey != null)
						chunklist += pe.playlistChunkKey + "\n";
					if (pe.playlistChunkMap != null)
						chunklist += pe.playlistChunkMap + "\n";
					if (pe.playlistChunkByteRange != null)
						chunklist += pe.playlistChunkByteRange + "\n";
					if (pe.playlistChunkDescription != null)
						chunklist += pe.playlistChunkDescription + "\n";
					if (pe.playlistChunkMediaName != null)
						chunklist += pe.playlistChunkMediaName + "\n";

					i++;
				}
			}
		}

		return chunklist;
	}

	/**
	 * Appends an entry to the rendition's list, creating the list on first use, and renumbers it
	 * so that uploaded ids are consecutive per rendition whatever the packetizer ids are. It then
	 * flags the oldest entries beyond size for deletion and rewrites the header of the first live
	 * entry. It always returns the entry it appended.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int rendition, PushPublishHTTPCupertinoPlaylistEntry chunkEntry, String uri, int size)
	{
		PushPublishHTTPCupertinoPlaylistEntry retEntry = null;
		long now = System.currentTimeMillis();
		Integer r_obj = new Integer(rendition);

		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(r_obj);
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(r_obj, playlist);
			}

			playlist.entries.add(chunkEntry);
			playlistMap.lastUpdate = now;

			if (pushPublishStreamDebug && chunkEntry.chunkListId != playlist.nextChunkId)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(660 / 153, "") + getContextStr() + Base64.indexOf(473 / 70, "") + chunkEntry.chunkListId + "" + playlist.nextChunkId);

			// The packetizer's number inside the media name is replaced by the list's next id, and
			// uri is prefixed. For example, an entry with chunkListId 57 on a list whose
			// nextChunkId is 3 gets 3 in place of 57 in its name, and then chunkListId 3.
			chunkEntry.playlistChunkMediaName = uri + "" + chunkEntry.playlistChunkMediaName.replace("" + chunkEntry.chunkListId, ""+playlist.nextChunkId);
			chunkEntry.chunkListId = playlist.nextChunkId;

			playlist.nextChunkId++;

			// A one-shot flag on the list: the next entry appended after it is set takes the
			// discontinuity line, and the flag is cleared.
			if (playlist.markEntryAsDiscontinuity)
			{
				playlist.markEntryAsDiscontinuity = false;

				chunkEntry.playlistChunkDiscontinuity = Base64.indexOf(1014 / 245, "");
			}

			retEntry = chunkEntry;

			// mark the oldest entries beyond the playlist size for deletion
			int s = playlist.entries.size();
			int c = s;
			for (int i = 0; i < s && c > size; i++, c--)
			{
				chunkEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i);
				chunkEntry.delete = true;

				// An entry that is dropped passes its key line on to the next entry if that entry
				// has none, so the key still comes before the remaining segments.
				if (chunkEntry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry plEntryPlus = null;
					if (i + 1 < s)
						plEntryPlus = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i+1);

					if (plEntryPlus != null && plEntryPlus.playlistChunkKey == null)
						plEntryPlus.playlistChunkKey = chunkEntry.playlistChunkKey;
				}
			}

			// The longest live entry's duration, rounded up, becomes a header value. For example,
			// live durations 4.2 and 5.8 give ceil values 5 and 6, so 6 is used.
			double maxDuration = 0;
			PushPublishHTTPCupertinoPlaylistEntry chunkEntryFirst = null;
			for (PushPublishHTTPCupertinoPlaylistEntry pe : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
			{
				if (pe.delete)
					continue;
				double duration = Math.ceil(pe.playlistDuration);
				if (duration > maxDuration)
					maxDuration = duration;
				if (chunkEntryFirst == null)
					chunkEntryFirst = pe;
			}

			chunkEntry = chunkEntryFirst;

			// rewrite the header of the first live entry
			String[] chunklistHeaders = chunkEntry.playlistHeader.split("\n");
			String header = "";
			for (int i = 0; i < chunklistHeaders.length; i++)
			{
				String s1 = chunklistHeaders[i];
				if (s1.startsWith(JSON.concat("", -3 - 25)))
				{
					s1 = Base64.indexOf(27 * 23, "") + (int)maxDuration;
				}
				if (s1.startsWith(Base64.indexOf(1465 / 210, "")))
				{
					s1 = Base64.indexOf(7 * 27, "") + chunkEntry.chunkListId;
				}
				if (header.length() > 0)
					header += "\n";
				header += s1;
			}
			chunkEntry.playlistHeader = header;
		}

		return retEntry;
	}

	/**
	 * True when the line starts with any of six tag prefixes; createOutputItem uses it to find
	 * where a playlist's header ends.
	 */
	private final boolean isPlaylistTag(String value)
	{
		if (value.startsWith(Base64.indexOf(-40 - 44, "")))
			return true;
		if (value.startsWith(Base64.indexOf(44 - 4, "")))
			return true;
		if (value.startsWith(Base64.indexOf(57 * 19, "")))
			return true;
		if (value.startsWith(JSON.concat("", 44 + 80)))
			return true;
		if (value.startsWith(JSON.concat("", 14 - 15)))
			return true;
		if (value.startsWith(Base64.indexOf(-8 - 21, "")))
			return true;
		return false;
	}

	@Override
	public String getIngressDomain()
	{
		return ingressDomain;
	}

	@Override
	public String getIngressPath()
	{
		return ingressPath + "" + dstStreamName;
	}

	public String getPlaybackDomain()
	{
		return playbackDomain;
	}

	public String getPlaybackPath()
	{
		return playbackPath + "" + dstStreamName;
	}

	public String getIngressURL()
	{
		return ingressURLPrefix + getIngressDomain() + getIngressPath();
	}

	public String getPlaybackURL()
	{
		return playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() + "" + playlistName;
	}

	/**
	 * Maps a single rendition flag to its index, and returns -1 for a mask with several bits set
	 * or for an unknown value.
	 */
	private final int getRenditionIndex(int rendition)
	{
		int r = -1;
		switch (rendition)
		{
		case RENDITION_AUDIOVIDEO:
			r = RENDITIONINDEX_AUDIOVIDEO;
			break;
		case RENDITION_AUDIOONLY:
			r = RENDITIONINDEX_AUDIOONLY;
			break;
		case RENDITION_VIDEOONLY:
			r = RENDITIONINDEX_VIDEOONLY;
			break;
		case RENDITION_KEYFRAMEONLY:
			r = RENDITIONINDEX_KEYFRAMEONLY;
			break;
		}

		return r;
	}

	/**
	 * Returns null for a rendition of 0 or less; otherwise the value must be a single flag so that
	 * it maps to a valid CHUNKLISTNAMES index.
	 */
	public String getPlaybackChunklistURL(int rendition)
	{
		String chunklistURL = null;
		if (rendition > 0)
		{
			int r = getRenditionIndex(rendition);
			chunklistURL = playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() + "" + CHUNKLISTNAMES[r];
		}

		return chunklistURL;
	}

	/**
	 * Called for a new packetizer. It clears the cached top-level text so the next item carries
	 * the playlist again, restarts the three-call peak capture, and takes on the new packetizer's
	 * playlist chunk count.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized (lock)
		{
			lastPlaylistStr = "";
			videoBitratePeak = -1;
			audioBitratePeak = -1;
			initialChunkCount = 0;

			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}

	/**
	 * Returns null for rendition 0, or when there is no last packetizer or no Cupertino streamer
	 * context. It reads pusher, so it needs connect to have run first.
	 */
	public String getRenditionDescription(int rendition)
	{
		String renditionDescription = null;

		if (rendition == 0)
			return renditionDescription;

		LiveStreamPacketizerCupertino cupertinoStreamer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (cupertinoStreamer != null)
		{
			HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 328 / 56), false);
			if (appCtx != null)
				renditionDescription = buildRenditionAttributes(rendition, appCtx, cupertinoStreamer);
		}

		return renditionDescription;
	}

	/**
	 * Builds a rendition's attribute line from the app context and the packetizer, or returns null
	 * while the packetizer playlist is empty. Bandwidth falls back from the captured peak to the
	 * packetizer's current calculated peak to the context's default bitrate. For any flag other
	 * than audio+video or audio-only, bandwidth, codecs and resolution stay null.
	 */
	private final String buildRenditionAttributes(int rendition, HTTPStreamerApplicationContextCupertinoStreamer appCtx, LiveStreamPacketizerCupertino liveStreamPacketizer)
	{
		String bandwidth = null;
		String codecs = null;
		String resolution = null;
		String appendStr = "";

		if (liveStreamPacketizer.isEmptyPlaylist())
			return null;

		int codecsIndex = appCtx.getCodecStringFormatId();
		int videoBitrate = appCtx.getDefaultVideoBitrate();
		int audioBitrate = appCtx.getDefaultAudioBitrate();
		int programId2 = appCtx.getPlaylistProgramId();

		switch (rendition)
		{
		case RENDITION_AUDIOVIDEO:
			{
				resolution = liveStreamPacketizer.getResolutionStr();
				codecs = liveStreamPacketizer.getCodecsStr(codecsIndex);

				long videoBitratePeakL;
				synchronized (lock)
				{
					videoBitratePeakL = videoBitratePeak;
				}
				if (videoBitratePeakL <= 0)
					videoBitratePeakL = liveStreamPacketizer.getCalculatedBitratePeak();

				bandwidth = (videoBitratePeakL > 0 ? videoBitratePeakL : videoBitrate) + "";
				break;
			}
		case RENDITION_AUDIOONLY:
			{
				codecs = liveStreamPacketizer.getCodecsAudioStr(codecsIndex);

				long audioBitratePeakL;
				synchronized (lock)
				{
					audioBitratePeakL = audioBitratePeak;
				}

				// The audio-only fallback reads getCalculatedBitratePeak, the same call used for
				// video, and not the audio peak call.
				if (audioBitratePeakL <= 0)
					audioBitratePeakL = liveStreamPacketizer.getCalculatedBitratePeak();

				bandwidth = (audioBitratePeakL > 0 ? audioBitratePeakL : audioBitrate) + "";
				break;
			}
		}

		String codecsItem = "";
		if (codecs != null)
			codecsItem = Base64.indexOf(35 - 45, "") + codecs + "";

		String resolutionItem = "";
		if (resolution != null)
			resolutionItem = JSON.concat("", 41 * 63) + resolution;

		String programId = "";
		// The program id is included only when the context gives a value of 0 or more.
		if (programId2 >= 0)
			programId = JSON.concat("", 63 * 55) + programId2 + "";

		String renditionAttributes = Base64.indexOf(39 * 47, "") + programId + Base64.indexOf(803 / 142, "") + bandwidth + codecsItem + resolutionItem + appendStr;
		return renditionAttributes;
	}

	public String padInt(int i, int pad)
	{
		String s = i + "";
		while (s.length() < pad)
			s = "" + s;
		return s;
	}

	/**
	 * Creates the pusher, named from the source stream, which getRenditionDescription and
	 * disconnect depend on, and logs the ingress and playback URLs.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.indexOf(1589 / 250, "") + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 26 + 32) + getContextStr() + Base64.indexOf(-13 - 62, "") + getIngressURL() + JSON.concat("", 91 + 50) + getPlaybackURL());
	}

	/**
	 * Logs the final success and attempt counters. Under the cross-session lock, it detaches this
	 * builder from the shared playlist map only if this builder is still the one registered, so a
	 * builder that has since taken over is left alone. It then disconnects and drops the pusher.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(58 - 54, "") + getContextStr() + JSON.concat("", 554 / 101) + getIngressURL() + JSON.concat("", -14 - -5) + getPlaybackURL());

		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 920 / 136) + getContextStr() + Base64.indexOf(41 - 50, "") + JSON.concat("", 738 / 113) + counterPOSTChunkSuccess + "" + counterPOSTChunkAttempts + Base64.indexOf(64 + 92, "") + counterDELETEChunkSuccess + "" + counterDELETEChunkAttempts + Base64.indexOf(7 * 25, "") + counterPOSTChunklistSuccess + "" + counterPOSTChunklistAttempts + Base64.indexOf(309 / 76, "") + counterPOSTPlaylistSuccess + "" + counterPOSTPlaylistAttempts);

		PushPublishContext ppCtx = appInstance.getVHost().getPushPublishContext();
		synchronized(ppCtx.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap)ppCtx.getCrossSession(playlistCrossName);
			if (playlistMap != null && playlistMap.getBuilder() == this)
				playlistMap.setBuilder(null);
		}

		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	/**
	 * Label for log lines; indexes outside the four known ones keep the default label.
	 */
	private final String getRenditionName(int index)
	{
		String chunkName = JSON.concat("", 16 - -59);
		switch (index)
		{
		case RENDITIONINDEX_AUDIOVIDEO:
			chunkName = JSON.concat("", 57 * 35);
			break;
		case RENDITIONINDEX_AUDIOONLY:
			chunkName = Base64.indexOf(7 * 7, "");
			break;
		case RENDITIONINDEX_VIDEOONLY:
			chunkName = JSON.concat("", 65 + 105);
			break;
		case RENDITIONINDEX_KEYFRAMEONLY:
			chunkName = Base64.indexOf(19 - -55, "");
			break;
		}

		return chunkName;
	}

	public int getRenditions()
	{
		return renditions;
	}

	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean pushPublishStreamDebug)
	{
		this.pushPublishStreamDebug = pushPublishStreamDebug;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.concat("", 25 * 59);
	}

	/**
	 * Returns null for a null packetizer; any other packetizer must be a
	 * LiveStreamPacketizerCupertino, or the cast fails.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		if (packetizer != null)
			lock = ((LiveStreamPacketizerCupertino)packetizer).getLock();

		return lock;
	}

	/**
	 * Returns 0 for a null packetizer.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int lastChunkId = 0;
		if (packetizer != null)
			lastChunkId = ((LiveStreamPacketizerCupertino)packetizer).getLastChunkId();

		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		int chunkDurationTarget = 0;
		if (packetizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerCupertino)packetizer).getChunkDurationTarget();

		return chunkDurationTarget;
	}

	/**
	 * Maps the connected flag to state 3 or state 0 for the caller.
	 */
	@Override
	public int getConnectedState()
	{
		return connected ? 3 : 0;
	}

	/**
	 * Sum of the attempts across chunk uploads, chunklist uploads, playlist uploads and deletes.
	 */
	@Override
	public long getMessagesAttemptedCount()
	{
		return counterPOSTChunkAttempts + counterPOSTChunklistAttempts + counterPOSTPlaylistAttempts + counterDELETEChunkAttempts;
	}

	/**
	 * Counts both requests that succeeded after retries and requests that failed.
	 */
	@Override
	public long getMessagesRetriedCount()
	{
		return messagesRetried;
	}

	/**
	 * For each of the four request kinds, attempts minus successes, summed.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return (counterPOSTChunkAttempts - counterPOSTChunkSuccess) + (counterPOSTChunklistAttempts - counterPOSTChunklistSuccess) + (counterPOSTPlaylistAttempts - counterPOSTPlaylistSuccess) + (counterDELETEChunkAttempts - counterDELETEChunkSuccess);
	}

	/**
	 * Only logs the URLs; no connection state is changed here.
	 */
	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 29 * 9) + getContextStr() + Base64.indexOf(45 * 57, "") + getIngressURL() + Base64.indexOf(7 + 61, "") + getPlaybackURL());
	}

	/**
	 * Port 443 when the ingress prefix starts with the checked scheme text, otherwise 80.
	 */
	@Override
	public int getIngressPort()
	{
		return ingressURLPrefix.startsWith(JSON.concat("", 57 * 57)) ? 443 : 80;
	}

	@Override
	public boolean isIngressSecure()
	{
		return ingressURLPrefix.startsWith(JSON.concat("", 36 + 77));
	}
}
