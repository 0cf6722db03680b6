/*
 * Pushes a live stream from a Cupertino packetizer to an HTTP ingest server as media chunks,
 * per-rendition chunklists and a master playlist. createOutputItem takes a snapshot of the
 * packetizer: for each enabled rendition it picks the chunks newer than lastMessageId, parses the
 * tag lines that go with each one, and builds a master playlist that is attached only when it has
 * changed. sendOutput writes each chunk, records it through addPlaylistEntry in the shared
 * playlistMap, which renumbers entries, trims them to playlistCount and flags old ones for
 * deletion. It then posts the chunklists rebuilt by buildChunklist and the master playlist, and
 * drains the flagged entries. The lock field guards the sampled bitrate peaks and the last master
 * playlist, playlistMap is guarded by its own monitor, and the adaptive-group methods let several
 * instances add rendition lines to one group playlist.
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
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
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
	 * Indexed by rendition index, so the order must follow RENDITIONINDEX_* (0 to 3); sendOutput
	 * and getAkamaiPlaybackChunklistURL both read CHUNKLISTNAMES[i] with those indexes.
	 */
	public static final String[] CHUNKLISTNAMES = {Base64.indexOf(78 + 18, ""), Base64.indexOf(213 / 62, ""), JSON.concat("", -42 - -64), Base64.indexOf(61 + 96, "")};
	
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;
	
	/**
	 * Bit flags derived from the indexes, for example RENDITION_VIDEOONLY = 1 << 2 = 4; renditions
	 * holds an OR of these flags.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
	public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
	public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
	public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;
	
	private PushPublishHTTPPusher pusher = null;
	/**
	 * Mask of the renditions to publish, audio/video only by default; createOutputItem tests bit
	 * (1 << i) for each index, so a mask of 3 publishes audio/video and audio-only.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	
	/**
	 * Counts chunks written since segmentIndex last advanced. The padded segmentIndex goes into
	 * each chunk path, so every chunksPerSegment chunks move to a new segment name, and both
	 * fields carry over from one sendOutput call to the next.
	 */
	private int chunksInSegment = 0;
	private int segmentIndex = 0;
	/**
	 * When true, entries trimmed from playlistMap are also removed from the ingest server with
	 * HTTP DELETE; when false they are only dropped from the map.
	 */
	private boolean deleteSentChunks = false;
	
	/**
	 * Attempt and success counters are updated without locking from sendOutput; each attempt minus
	 * its success count feeds getMessagesFailedCount.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;
	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;
	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;
	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;
	private long bytesSent = 0;
	
	/**
	 * Guards videoBitratePeak, audioBitratePeak, peakSampleCount and lastPlaylistStr, which
	 * createOutputItem, buildRenditionLine, sendOutput and resetNewPacketizer all touch.
	 */
	private Object lock = new Object();
	/**
	 * -1 means not sampled yet; while a peak stays at or below zero, buildRenditionLine uses the
	 * packetizer's live peak or the configured default instead.
	 */
	private long videoBitratePeak = -1;
	private long audioBitratePeak = -1;
	private int peakSampleCount = 0;
	/**
	 * Cleared by any failed chunk, chunklist, playlist or delete request and set again only by a
	 * successful chunk post. While it is false, sendOutput skips the chunklist, playlist and
	 * delete phase, and getConnectedState reports 0.
	 */
	private boolean connected = true;
	
	/**
	 * Counts writes that succeeded only after retries and also every write that failed.
	 */
	private long messagesRetried = 0;
	/**
	 * The last master playlist handed to an output item, compared with each new one so an
	 * unchanged master is not posted again; a failed playlist post and resetNewPacketizer both
	 * clear it.
	 */
	private String lastPlaylistStr = "";
	
	/**
	 * Throws LicensingException unless a string decoded from two MediaStreamBase.sinfo entries
	 * contains one of two expected values. Any exception during the lookup or decoding is
	 * swallowed and also ends in the exception, so an instance is created only when the check
	 * passes.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String sinfoStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger sinfoKey = (BigInteger) MediaStreamBase.sinfo.get("");
			String decoded = RTMPRequestAdapter.fS(sinfoKey.toByteArray(), sinfoStr);
			if (decoded.indexOf(JSON.concat("", 31 * 61)+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || decoded.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.concat("", 1104 / 245))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				return;			
		}
		catch(Exception e)
		{}
		
		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}
	
	/**
	 * playlistCrossName, playlistName and akamaiProtocolName are set before super.init so the base
	 * class sees them. Afterwards, application properties may override the domains and the
	 * playlist name, and each lookup falls back to the current value.
	 */
	public void init(IApplicationInstance appInstance, String dstStream, IMediaStream srcStream, HashMap<String, String> pushDefaults, HashMap<String, String> params,  boolean dvr)
	{
		playlistCrossName = Base64.indexOf(979 / 167, "")+appInstance.getContextStr() + "" + dstStream;
		playlistName = Base64.indexOf(64 - 45, "");
		akamaiProtocolName = Base64.indexOf(4 - 43, "");
		super.init(appInstance, dstStream, srcStream, pushDefaults, params, dvr);
		
		WMSProperties props = appInstance.getProperties();
		httpIngressDomainSuffix = props.getPropertyStr(Base64.indexOf(96 - 40, ""), httpIngressDomainSuffix);
		// A second property key for the same suffix is read after the first, so it wins when both
		// are set.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.indexOf(50 - -62, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(Base64.indexOf(365 / 66, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(Base64.indexOf(51 * 25, ""), httpPlaybackDomainOverride);
		playlistName = props.getPropertyStr(Base64.indexOf(826 / 242, ""), playlistName);
	}
   
	/**
	 * Returns null when the application has no Cupertino HTTP streamer context or the packetizer
	 * is not a LiveStreamPacketizerCupertino, so callers must handle null.
	 */
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer streamPacketizer, int lastMessageId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 19 * 27), false);
		if (httpStreamerApplicationContext != null)
		{
			if (streamPacketizer instanceof LiveStreamPacketizerCupertino)
			{
				outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
				outputItem.liveStreamPacketizer = streamPacketizer;
				LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
				
				// sample the bitrate peaks once, from the third output item on
				synchronized(lock)
				{
					// Peaks are captured on the third and later calls while videoBitratePeak is
					// still negative. Calls 1 and 2 leave both peaks at -1, and call 3 stores the
					// packetizer's values. If the packetizer still reports a negative video peak,
					// sampling is tried again on the next call.
					peakSampleCount++;
					if (peakSampleCount >= 3)
					{
						if (videoBitratePeak < 0)
						{
							videoBitratePeak = livePacketizer.getCalculatedBitratePeak();
							audioBitratePeak = livePacketizer.getCalculatedAudioBitratePeak();
						}
					}
				}
				
				// build playlist extended header
				StringBuffer mb = new StringBuffer();
				// The master playlist starts with a fixed header, plus a version line only when
				// the streamer context reports a version above zero.
				mb.append(JSON.concat("", 112 + 82));
				
				int extXVersion = httpStreamerApplicationContext.getExtXVersion();
				if (extXVersion > 0)
					mb.append(Base64.indexOf(1236 / 201, "").replace("", extXVersion+"")+"\n");
				
				// build renditions
				for(int i=0; i<RENDITIONINDEX_COUNT; i++)
				{
					if ((this.renditions & (1 << i)) == (1 << i))
					{
						String chunkListStr = null;
						String replaceStr = "";

						if (mb != null)
						{
							// build rendition description
							mb.append(buildRenditionLine(1 << i, httpStreamerApplicationContext, livePacketizer)+"\n");
							// build akamai chunklist url
							mb.append(getAkamaiPlaybackChunklistURL(1 << i)+"\n");
						}
						
						// The keyframe-only index has no case, so its chunkListStr stays null: it
						// can appear in the master playlist but gets no chunks or chunklist here.
						switch(i)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunkListStr = livePacketizer.getPlaylistStr();
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunkListStr = livePacketizer.getPlaylistAudioStr();
								replaceStr = Base64.indexOf(432 / 124, "");
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunkListStr = livePacketizer.getPlaylistVideoStr();
								replaceStr = JSON.concat("", 49 - 21);
								break;
						}
						
						if (chunkListStr != null)
						{
							// Audio-only and video-only substitute their own replacement for the
							// placeholder, while audio/video substitutes an empty string; a second
							// placeholder is then removed.
							chunkListStr = chunkListStr.replace(Base64.indexOf(56 - 12, ""), replaceStr);
							chunkListStr = chunkListStr.replace(Base64.indexOf(775 / 204, ""), "");
							// remove remaining {...} tags from the chunklist
							int braceStart = -1;
							// Each pass cuts from the first "{" through the first "}", so
							// "a{x}b{y}c" becomes "ab{y}c" and then "abc".
							while((braceStart = chunkListStr.indexOf("{")) != -1)
							{
								int braceEnd = chunkListStr.indexOf("}");
								chunkListStr = chunkListStr.substring(0, braceStart) + chunkListStr.substring(braceEnd+1);
							}

							// The cleaned chunklist is stored on the output item; sendOutput
							// splits it again to find each chunk's media line.
							outputItem.chunkLists[i] = chunkListStr;

							String[] chunkListLines = chunkListStr.split("\n");
							int chunkCount = livePacketizer.getChunkCount();
							int firstChunkId = livePacketizer.getFirstChunkId();
							boolean isCustomChunkId = livePacketizer.isCustomChunkId();
							// Only the newest chunks are examined, limited by the packetizer's
							// playlist count, this publisher's playlist count and the total chunk
							// count. With chunkCount 10, firstChunkId 100 and limits 3 and 5,
							// chunkND is 3 and chunkIdStart is 100 + 7 = 107, so ids 107 to 109
							// are checked.
							int chunkND = Math.min(livePacketizer.getPlaylistChunkCount(), getPlaylistCount());
							chunkND = Math.min(chunkND, chunkCount);
							int chunkIdStart = firstChunkId + (chunkCount - chunkND);

							int chunkId = 0;
							for(int n=0;n<chunkND;n++)
							{
								LiveStreamPacketizerCupertinoChunk chunk = null;
								chunkId = chunkIdStart + n;
								
								switch(i)
								{
									case RENDITIONINDEX_AUDIOVIDEO:
										chunk = livePacketizer.getChunkById(chunkId);
										break;
									case RENDITIONINDEX_AUDIOONLY:
										chunk = livePacketizer.getChunkAudioById(chunkId);
										break;
									case RENDITIONINDEX_VIDEOONLY:
										chunk = livePacketizer.getChunkVideoById(chunkId);
										break;
								}
							
								// check to see if chunk is available
								if (chunk != null)
								{
									// A chunk whose own index differs from the requested id is
									// logged and skipped, not published.
									if (chunkId != chunk.getChunkIndex())
									{
										WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(13 * 7, "") + getContextStr() + Base64.indexOf(3 + 72, "") + chunkId + "" + chunk.getChunkIndex() + "");
										continue;
									}
									
									// Ids at or below lastMessageId were handled by an earlier
									// output item and are skipped, so each chunk id is emitted
									// once.
									if (chunkId <= lastMessageId)
										continue;
									
									// The playlistEntry cast below requires the entry carried by
									// this chunk type to be a
									// PushPublishHTTPCupertinoPlaylistEntry.
									PushPublishHTTPOutputItemChunk outputItemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
									String chunkDescription = null;
									String chunkMediaName = null;
									String playlistKey = null;
									String playlistDiscontinuity = null;
									String playlistMap = null;
									String playlistByteRange = null;

									StringBuffer playlistHeader = new StringBuffer();
									boolean firstnonheader = true;
									double playlistDuration = 0;
									long chunkListId = chunk.getChunkIndexForPlaylist();
									
									// One pass over the chunklist. Lines are gathered as the
									// header until the first line for which isHeaderLine returns
									// true, and that line is not included. Key, discontinuity, map
									// and byte-range lines are remembered, and the pass stops at
									// the media line of this chunk.
									for(int ii=0; ii<chunkListLines.length; ii++)
									{
										String line = chunkListLines[ii];
										if (firstnonheader)
										{
											if (isHeaderLine(line))
												firstnonheader = false;
											else
											{
												if (playlistHeader.length() > 0)
													playlistHeader.append("\n");
												playlistHeader.append(line);
											}
										}
										
										if (line.startsWith(Base64.indexOf(43 - -7, "")))
											playlistKey = line;
										
										if (line.startsWith(Base64.indexOf(308 / 79, "")))
											playlistDiscontinuity = line;
										
										if (line.startsWith(JSON.concat("", 27 + 44)))
											playlistMap = line;
												
										if (line.startsWith(JSON.concat("", 21 - 46)))
											playlistByteRange = line;
										
										// The media line must start with the item marker and
										// contain the chunk's playlist id. ii > 0 is required
										// because the description is the line before it; a match
										// on the first line leaves both strings null, and the
										// chunk is logged as missing.
										if (line.startsWith(JSON.concat("", 41 * 55)) && line.indexOf(""+chunkListId+"") >= 0)
										{
											if (ii > 0)
											{
												chunkDescription = chunkListLines[ii-1];
												chunkMediaName = chunkListLines[ii];
												
												// The duration is the text between two delimiters in
												// the description line; if it is missing or fails to
												// parse, playlistDuration stays 0.
												int durationStart = chunkDescription.indexOf("");
												if (durationStart >= 0)
												{
													String durationStr = chunkDescription.substring(durationStart+1);
													int durationEnd = durationStr.indexOf("");
													if (durationEnd >= 0)
														durationStr = durationStr.substring(0, durationEnd);
													try
													{
														playlistDuration = Double.parseDouble(durationStr);
													}
													catch(Exception ex)
													{}
												}
											}
											break;
										}

										// This marker clears the pending tags, so tags seen before
										// an earlier entry are not attached to this chunk.
										if (line.startsWith(Base64.indexOf(28 + 118, "")))
										{
											playlistKey = null;
											playlistDiscontinuity = null;
											playlistMap = null;
											playlistByteRange = null;
										}
									}
									
									// Only chunks with both a description and a media line become
									// output chunks; any other chunk is logged together with the
									// whole chunklist.
									if (chunkDescription != null && chunkMediaName != null)
									{
										outputItemChunk.chunk = chunk;
										outputItemChunk.renditionIndex = i;

										PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry;
										playlistEntry.playlistChunkDescription = chunkDescription;
										playlistEntry.playlistChunkMediaName = chunkMediaName;
										playlistEntry.playlistDuration = playlistDuration;
										playlistEntry.playlistChunkKey = playlistKey;
										playlistEntry.playlistChunkDiscontinuity = playlistDiscontinuity;
										playlistEntry.playlistChunkMap = playlistMap;
										playlistEntry.playlistChunkByteRange = playlistByteRange;
										playlistEntry.playlistHeader = playlistHeader.toString();
										playlistEntry.chunkListId = chunkListId;
										playlistEntry.isCustomChunkId = isCustomChunkId;
										outputItem.chunks.add(outputItemChunk);
									}
									else
										WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -53 - -5) + getContextStr() + Base64.indexOf(-38 - 41, "") + chunkListId + JSON.concat("", 638 / 101) + chunkListStr);
								}
							}
						}
					}
				}
				
				// The comparison is made under lock, and playlistStrA is set only on a change, so
				// sendOutput posts the master only when it differs from the last one or after it
				// was invalidated.
				String master = mb.toString();
				synchronized(lock)
				{
					if (!StringUtils.equals(master, lastPlaylistStr))
					{
						if (pushPublishHTTPPlayListDebug)
						{
							String backupStr = sendToBackupServer ? JSON.concat("", 137 / 34) : JSON.concat("", 101 - 61);
							String m3u8Url = getAkamaiIngressURL() + "" + playlistName;
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 32 + 20) + getContextStr() + JSON.concat("", 574 / 109) + m3u8Url + JSON.concat("", 357 / 106) + getDstStreamName() + JSON.concat("", 15 * 31) + backupStr + Base64.indexOf(143 / 40, "") + master);
						}
						outputItem.playlistStrA = master;
						lastPlaylistStr = master;
					}
				}
			}
		}
		return outputItem;
	}
	
	/**
	 * Posts the chunks in list order. The first failed chunk post breaks the loop and leaves
	 * connected false, which also skips the chunklist, playlist and delete phase for this call.
	 */
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpWriter, int chunksPerSegment)
	{
		// Chunks are only created for renditions whose chunklist was non-null, so
		// playlists[renditionIndex] is set for every chunk in the item.
		String[][] playlists = new String[RENDITIONINDEX_COUNT][];
		for(int i=0; i<RENDITIONINDEX_COUNT; i++)
			if (outputItem.chunkLists[i] != null)
				playlists[i] = outputItem.chunkLists[i].split("\n");
		
		String dirPrefix = getIngressPath();
		int playlistCount = getPlaylistCount();
		String sessionIdStr = ((LiveStreamPacketizerCupertino)outputItem.liveStreamPacketizer).getRandomSessionStr();
		for(PushPublishHTTPOutputItemChunk outputItemChunk : outputItem.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)outputItemChunk.chunk;
			PacketFragmentList chunkData = buildPacketFragmentList(chunk);
			// create file name to look for in playlist
			String chunkMediaName = JSON.concat("", 41 + 94) + chunk.getChunkIndexForPlaylist() + JSON.concat("", -35 - -9);
			// look for playlist entry
			for(int i=0; i<playlists[outputItemChunk.renditionIndex].length; i++)
			{
				String line = playlists[outputItemChunk.renditionIndex][i];
				if (line.indexOf(""+chunk.getChunkIndexForPlaylist()+"") >= 0)
				{
					chunkMediaName = line;
					break;
				}
			}

			// The segment name comes from padInt(segmentIndex, DIRINDEXPADDING), so all chunks in
			// one segment share the same session and segment prefix.
			String segmentName = padInt(segmentIndex, DIRINDEXPADDING);
			String chunkURI = dirPrefix + "" + sessionIdStr + "" + segmentName + "" + chunkMediaName;
			// The entry is added to playlistMap before the write, so its rewritten media name,
			// which already carries the prefix and any renumbered id, becomes the URI used for the
			// post.
			PushPublishHTTPCupertinoPlaylistEntry playlistEntry = addPlaylistEntry(outputItemChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry, sessionIdStr+""+segmentName, playlistCount);
			if (playlistEntry != null)
				chunkURI = dirPrefix + "" + playlistEntry.playlistChunkMediaName;
			
			HTTPByteReaderResult result = null;
			
			// With fakePosts, a status of 200 is made up without any network call, so the counters
			// and playlist bookkeeping run as if the write had succeeded.
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(JSON.concat("", -49 - -16), chunkURI, chunkData);
				// Without socket reuse, the writer is closed after every request.
				if (!reuseSockets)
					httpWriter.close();
			}
			postChunkAttempts++;
			// Only 2xx counts as success; bytesSent adds the payload size, and the messages-out
			// count also adds the response header length.
			if (result != null && result.status >= 200 && result.status < 300)
			{
				postChunkSuccess++;
				int dataLen = chunkData.size();
				bytesSent += dataLen;
				connected = true;
				if (result.retries > 0)
					messagesRetried++;
				incrementMessagesOut(result.headerLength + dataLen);
			}
			else
			{
				connected = false;
				messagesRetried++;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 32 - 45) + getContextStr() + JSON.concat("", -51 - -12) + renditionName(outputItemChunk.renditionIndex) + JSON.concat("", 6 - 45) + chunk.getChunkIndex() + JSON.concat("", 13 * 31) + chunkURI + JSON.concat("", 7 - 53) + (result==null ? Base64.indexOf(35 - 33, "") : result.status));
				break;
			}
				
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 15 * 19) + getContextStr() + Base64.indexOf(60 - -40, "") + renditionName(outputItemChunk.renditionIndex) + JSON.concat("", 64 + 66) + chunk.getChunkIndex() + Base64.indexOf(51 * 43, "") + chunkURI + JSON.concat("", 229 / 35) + (result==null ? JSON.concat("", -32 - -58) : result.status));

			// With chunksPerSegment 3, the first three chunks use segmentIndex 0 and the fourth
			// uses 1. A value of zero or less advances the segment on every chunk, and a failed
			// chunk breaks out before this counter moves.
			chunksInSegment++;
			if (chunksInSegment >= chunksPerSegment)
			{
				chunksInSegment = 0;
				segmentIndex++;
			}
		}
		
		// send chunklists and playlist, delete old chunks
		if (connected)
		{
			// Each flag records one kind of failure; any of them clears connected at the end, so
			// this phase is skipped until a later chunk post succeeds.
			Boolean anyFailed = false;
			Boolean playlistFailed = false;
			Boolean deleteFailed = false;
			for(int i=0; i<RENDITIONINDEX_COUNT; i++)
			{
				// buildChunklist returns null for a rendition that has no list in playlistMap, and
				// such renditions are not posted.
				String chunklist = buildChunklist(i);
				if (chunklist != null)
				{
					// The chunklist goes to the ingest path plus the fixed per-rendition name, the
					// same name getAkamaiPlaybackChunklistURL uses for playback.
					String chunklistURI = dirPrefix + "" + CHUNKLISTNAMES[i];
					
					HTTPByteReaderResult result = null;
					
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = httpWriter.write(JSON.concat("", 698 / 170), chunklistURI, chunklist);
						if (!reuseSockets)
							httpWriter.close();
					}
					postChunklistAttempts++;
				
					if (result != null && result.status >= 200 && result.status < 300)
					{
						postChunklistSuccess++;
						int dataLen = chunklist.length();
						bytesSent += dataLen;
						if (result.retries > 0)
							messagesRetried++;
						incrementMessagesOut(result.headerLength + dataLen);
					}
					else
					{
						anyFailed = true;
						messagesRetried++;
					}
		
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 52 - 7) + getContextStr() + Base64.indexOf(123 + 91, "") + renditionName(i) + Base64.indexOf(375 / 115, "") + chunklistURI + Base64.indexOf(26 + 38, "") + (result==null ? Base64.indexOf(29 - 13, "") : result.status));
				}
			}
			
			// playlistStrA is non-null only when createOutputItem found a changed master playlist.
			if (outputItem.playlistStrA != null)
			{
				String playlistURI = dirPrefix + "" + playlistName;

				HTTPByteReaderResult result = null;

				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpWriter.write(JSON.concat("", -24 - 31), playlistURI, outputItem.playlistStrA);
					if (!reuseSockets)
						httpWriter.close();
				}
				postPlaylistAttempts++;
				
				if (result != null && result.status >= 200 && result.status < 300)
				{
					postPlaylistSuccess++;
					int dataLen = outputItem.playlistStrA.length();
					bytesSent += dataLen;
					if (result.retries > 0)
						messagesRetried++;
					incrementMessagesOut(result.headerLength + dataLen);
				}
				else
				{
					playlistFailed = true;
					messagesRetried++;
					synchronized(lock)
					{
						lastPlaylistStr = "";		// invalidate so next playlist will be sent
					}
				}
								
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(118 + 24, "") + getContextStr() + JSON.concat("", 8 - 28) + playlistURI + JSON.concat("", 68 - 55) + (result==null ? Base64.indexOf(574 / 151, "") : result.status));
			}
			
			// Entries flagged by addPlaylistEntry are always the oldest, so removing from the
			// front until the first unflagged entry drains exactly the trimmed ones.
			synchronized(playlistMap)
			{
				for(int i=0; i<RENDITIONINDEX_COUNT; i++)
				{
					Integer renditionIdx = new Integer(i);
					PushPublishHTTPPlaylistList entries = playlistMap.map.get(renditionIdx);
					if (entries != null)
					{
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;
						while((playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(0)).delete)
						{
							entries.entries.remove(0);

							// A failed delete sets deleteFailed, but the entry is already out of
							// the list and is not retried.
							if (deleteSentChunks)
							{
								String deleteURL = dirPrefix + "" + playlistEntry.playlistChunkMediaName;
								HTTPByteReaderResult result = null;
								
								if (fakePosts)
								{
									result = new HTTPByteReaderResult();
									result.status = 200;
								}
								else
								{
									result = httpWriter.delete(deleteURL);
									if (!reuseSockets)
										httpWriter.close();
								}
								deleteChunkAttempts++;
								if (result != null && result.status >= 200 && result.status < 300)
								{
									deleteChunkSuccess++;
									if (result.retries > 0)
										messagesRetried++;
									incrementMessagesOut(result.contentLength+result.headerLength);
								}
								else
								{
									deleteFailed = true;
									messagesRetried++;
								}
								
								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(168 / 36, "") + getContextStr() + Base64.indexOf(19 - 5, "") + renditionName(i) + Base64.indexOf(344 / 69, "") + deleteURL + Base64.indexOf(4 + 93, "") + (result==null ? JSON.concat("", 51 + 46) : result.status));
							}
						}
					}
				}
			}

			if (anyFailed || playlistFailed || deleteFailed)
				connected = false;
		}
	}
	
	/**
	 * Each block's buffer, offset and length become one fragment in block order; blocks with
	 * length zero or less are left out.
	 */
	private final PacketFragmentList buildPacketFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		for(LiveStreamingCupertinoBlock block : blockList)
		{
			if (block.getLen() <= 0)
				continue;

			PacketFragment packetFragment = new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen());
			packetFragmentList.addPacketFragment(packetFragment);
		}
		return packetFragmentList;
	}
	
	/**
	 * Returns null when the rendition has no list. Otherwise the header comes from the first
	 * unflagged entry, which addPlaylistEntry keeps current, followed by each unflagged entry's
	 * lines. If every entry is flagged, it returns an empty string, which sendOutput still posts.
	 */
	private final String buildChunklist(int renditionIndex)
	{
		String chunkListStr = null;
		Integer renditionIdx = new Integer(renditionIndex);

		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList entries = playlistMap.map.get(renditionIdx);
			if (entries != null)
			{
				chunkListStr = "";
				int entryCount = 0;
				for(PushPublishHTTPCupertinoPlaylistEntry cupertinoPlaylistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)entries.entries)
				{
					if (cupertinoPlaylistEntry.delete)
						continue;

					if (chunkListStr.length() <= 0)
						chunkListStr += cupertinoPlaylistEntry.playlistHeader+"\n";
					
					// A discontinuity line is written only for entries after the first, so the
					// list never opens with one.
					if (entryCount > 0)
					{
						if (cupertinoPlaylistEntry.playlistChunkDiscontinuity != null)
							chunkListStr += cupertinoPlaylistEntry.playlistChunkDiscontinuity+"\n";
					}

					if (cupertinoPlaylistEntry.playlistChunkKey != null)
						chunkListStr += cupertinoPlaylistEntry.playlistChunkKey+"\n";
					
					if (cupertinoPlaylistEntry.playlistChunkMap != null)
						chunkListStr += cupertinoPlaylistEntry.playlistChunkMap+"\n";

					if (cupertinoPlaylistEntry.playlistChunkByteRange != null)
						chunkListStr += cupertinoPlaylistEntry.playlistChunkByteRange+"\n";
					
					if (cupertinoPlaylistEntry.playlistChunkDescription != null)
						chunkListStr += cupertinoPlaylistEntry.playlistChunkDescription+"\n";
					
					if (cupertinoPlaylistEntry.playlistChunkMediaName != null)
						chunkListStr += cupertinoPlaylistEntry.playlistChunkMediaName+"\n";
					
					entryCount++;
				}
			}
		}
		return chunkListStr;
	}
	
	/**
	 * Appends the entry under the playlistMap lock and stamps lastUpdate, which
	 * groupPlaylistNeedsUpdating compares. It then renames the entry, applies any pending
	 * discontinuity, flags old entries beyond playlistCount, and rewrites the header of the first
	 * entry that is kept.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry playlistEntry, String dirIndex, int playlistCount)
	{
		PushPublishHTTPCupertinoPlaylistEntry addedEntry = null;
		
		long currentTime = System.currentTimeMillis();
		Integer renditionIdx = new Integer(renditionIndex);
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList entries = playlistMap.map.get(renditionIdx);
			if (entries == null)
			{
				entries = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(renditionIdx, entries);
			}
			
			entries.entries.add(playlistEntry);
			playlistMap.lastUpdate = currentTime;

			if (playlistEntry.isCustomChunkId)
			{
				// With custom chunk ids, the packetizer's id is kept and only the session and
				// segment prefix is added.
				playlistEntry.playlistChunkMediaName = dirIndex + "" + playlistEntry.playlistChunkMediaName;
			}
			else
			{
				if (pushPublishStreamDebug)
				{
					if (playlistEntry.chunkListId != entries.nextChunkId)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-2 + 110, "") + getContextStr() + Base64.indexOf(81 + 19, "") + playlistEntry.chunkListId + "" + entries.nextChunkId);
					}
				}

				// Otherwise ids are renumbered per rendition from nextChunkId. Packetizer id 57
				// with nextChunkId 3 turns every "57" in the media name into "3" and sets
				// chunkListId to 3, so the published sequence stays continuous.
				playlistEntry.playlistChunkMediaName = dirIndex + "" + playlistEntry.playlistChunkMediaName.replace(""+playlistEntry.chunkListId+"", ""+entries.nextChunkId+"");
				playlistEntry.chunkListId = entries.nextChunkId;
			}
			entries.nextChunkId++;

			// When the list's flag is set, the next added entry gets a discontinuity line and the
			// flag is cleared, so only one entry is marked.
			if (entries.markEntryAsDiscontinuity)
			{
				entries.markEntryAsDiscontinuity = false;
				playlistEntry.playlistChunkDiscontinuity = Base64.indexOf(13 * 3, "");
			}
			
			// Counts start from the total, which includes entries flagged earlier but not yet
			// drained. With 6 entries and playlistCount 5, index 0 is flagged; if a second chunk
			// is added before draining, indexes 0 and 1 are flagged.
			addedEntry = playlistEntry;
			int entryCount = entries.entries.size();
			int entryIndex = 0;
			int removeCount = entryCount;
			while(entryIndex < entryCount && removeCount > playlistCount)
			{
				PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(entryIndex);
				entry.delete = true;
				// A flagged entry's key line is copied to the next entry when that one has none,
				// so the kept list still carries the key it needs.
				if (entry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry nextEntry = (entryIndex + 1 < entryCount) ? (PushPublishHTTPCupertinoPlaylistEntry)entries.entries.get(entryIndex + 1) : null;
					if (nextEntry != null && nextEntry.playlistChunkKey == null)
						nextEntry.playlistChunkKey = entry.playlistChunkKey;
				}
				removeCount--;
				entryIndex++;
			}
			
			// update playlist header to match playlist
			double durationTarget = 0.0;
			PushPublishHTTPCupertinoPlaylistEntry headerEntry = null;
			for(PushPublishHTTPCupertinoPlaylistEntry cupertinoPlaylistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)entries.entries)
			{
				if (!cupertinoPlaylistEntry.delete)
				{
					double duration = Math.ceil(cupertinoPlaylistEntry.playlistDuration);
					if (duration > durationTarget)
						durationTarget = duration;
					
					if (headerEntry == null)
						headerEntry = cupertinoPlaylistEntry;
				}
			}
			
			String[] lines = headerEntry.playlistHeader.split("\n");
			String playlistHeader = "";
			for(int i=0; i<lines.length; i++)
			{
				String line = lines[i];
				
				// The first marker's line is replaced by a marker plus the integer target, and the
				// second by a marker plus the header entry's chunkListId.
				if (line.startsWith(JSON.concat("", 43 * 61)))
					line = Base64.indexOf(51 * 15, "") + ((int)durationTarget);
				
				if (line.startsWith(JSON.concat("", 117 + 67)))
					line = Base64.indexOf(997 / 180, "") + headerEntry.chunkListId;
				
				if (playlistHeader.length() > 0)
					playlistHeader += "\n";
				playlistHeader += line;
			}
			headerEntry.playlistHeader = playlistHeader;
		}

		return addedEntry;
	}
	
	/**
	 * Returns true when the line starts with any of six marker strings; createOutputItem uses this
	 * to end header collection.
	 */
	private final boolean isHeaderLine(String line)
	{
		if (line.startsWith(Base64.indexOf(27 * 63, "")))
			return true;
		
		if (line.startsWith(Base64.indexOf(94 + 103, "")))
			return true;
		
		if (line.startsWith(Base64.indexOf(1020 / 226, "")))
			return true;
		
		if (line.startsWith(Base64.indexOf(17 * 27, "")))
			return true;
		
		if (line.startsWith(Base64.indexOf(104 - 7, "")))
			return true;
		
		if (line.startsWith(JSON.concat("", 19 * 63)))
			return true;
		
		return false;
	}

	/**
	 * Prefix used in every log message of this class: application context, source stream and
	 * destination stream.
	 */
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + JSON.concat("", 626 / 150) + dstStreamName;
	}
	
	/**
	 * Base of every chunk, chunklist, playlist and delete URI; the event-name part is left out
	 * when akamaiEventName is null.
	 */
	public String getIngressPath()
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName==null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}
	
	/**
	 * Same layout as getIngressPath, with the group name in place of the destination stream name.
	 */
	public String getAkamaiIngressAdaptiveGroupPath(String groupName)
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName==null ? "" : "" + akamaiEventName) + "" + groupName;
	}
	
	/**
	 * Maps a single flag to its index and returns -1 for a combined or unknown mask, so
	 * getAkamaiPlaybackChunklistURL is only valid for single flags.
	 */
	private final int renditionIndexOf(int rendition)
	{
		int renditionIndex = -1;
		switch(rendition)
		{
			case RENDITION_AUDIOVIDEO:
				renditionIndex = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				renditionIndex = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				renditionIndex = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				renditionIndex = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
			
		return renditionIndex;
	}
	
	/**
	 * Returns null for a rendition of zero or less; otherwise it builds prefix, playback domain,
	 * stream id, optional event, destination stream and chunklist name.
	 */
	public String getAkamaiPlaybackChunklistURL(int rendition)
	{
		if (rendition > 0)
		{
			int renditionIndex = renditionIndexOf(rendition);
			StringBuffer mb = new StringBuffer();
			mb.append(akamaiPlaybackURLPrefix);
			mb.append(getAkamaiPlaybackDomain() + Base64.indexOf(7 + 70, ""));
			mb.append("" + getResolvedAkamaiStreamId() + (akamaiEventName==null ? "" : "" + akamaiEventName));
			mb.append("" + dstStreamName);
			mb.append("" + CHUNKLISTNAMES[renditionIndex]);
			return mb.toString();
		}
		
		return null;
	}
	
	/**
	 * Clears the sampled peaks and the last master playlist so peaks are sampled again from the
	 * new packetizer and the master is posted again; the playlist count is taken from the new
	 * packetizer.
	 */
	public void resetNewPacketizer(ILiveStreamPacketizer newPacketizer)
	{
		synchronized(lock)
		{
			lastPlaylistStr = "";
			videoBitratePeak = -1;
			audioBitratePeak = -1;
			peakSampleCount = 0;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)newPacketizer).getPlaylistChunkCount());
		}
	}
	
	/**
	 * Concatenates the backup flag, host id, stream id, event name, destination stream and
	 * renditionsStr, so instances with equal values get equal ids.
	 */
	public String getGroupId()
	{
		StringBuffer mb = new StringBuffer();
		String backupStr = sendToBackupServer ? "" : "";

		mb.append(backupStr + "");
		mb.append(getAkamaiHostId()+"");
		mb.append(getAkamaiStreamId()+"");
		mb.append(getAkamaiEventName()+"");
		mb.append(getDstStreamName()+"");
		mb.append(getRenditionsStr());
		return mb.toString();
	}
	
	/**
	 * Uses the same fields as getGroupId but puts the backup flag after the renditions and adds
	 * the redundancy flag.
	 */
	public String getGroupMemberName()
	{
		StringBuffer mb = new StringBuffer();
		String backupStr = sendToBackupServer ? "" : "";
		String renditionsStr = getRenditionsStr() != null ? (""+getRenditionsStr()) : "";
		String redundancyStr = redundant ? "" : "";
		
		mb.append(getAkamaiHostId()+"");
		mb.append(getAkamaiStreamId()+"");
		mb.append(getAkamaiEventName()+"");
		mb.append(getDstStreamName());
		mb.append(renditionsStr);
		mb.append(""+backupStr);
		mb.append(redundancyStr);
		return mb.toString();
	}
	
	/**
	 * Returns null unless isRedundant(); otherwise it combines the backup flag with the source and
	 * destination streams, host, stream id and event.
	 */
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;
		if (isRedundant())
		{
			StringBuffer mb = new StringBuffer();
			String backupStr = sendToBackupServer ? "" : "";
			mb.append(backupStr+"");
			mb.append(getSrcStreamName()+"");
			mb.append(getDstStreamName()+"");
			mb.append(Base64.indexOf(341 / 102, "")+"");
			mb.append(getAkamaiHostId()+"");
			mb.append(getAkamaiStreamId()+"");
			mb.append(getAkamaiEventName());
			redundancyPairId = mb.toString();
		}
		return redundancyPairId;
	}
	
	/**
	 * Opens its own writer configured from the base-class ingest settings, posts the group
	 * playlist once and closes it. Exceptions are logged and swallowed, and the playback URL is
	 * returned whatever the outcome.
	 */
	public String sendAdaptiveGroupPlaylist(String groupName, String playlistStr)
	{
		String groupPlaylistURI = getAkamaiIngressAdaptiveGroupPath(groupName) + "" + playlistName;
		String groupIngressURL = getAkamaiIngressAdaptiveGroupURL(groupName) + "" + playlistName;
		String groupPlaybackURL = getAkamaiPlaybackAdaptiveGroupURL(groupName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String backupStr = sendToBackupServer ? Base64.indexOf(45 * 63, "") : JSON.concat("", 7 * 7);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 278 / 54) + getContextStr() + Base64.indexOf(988 / 242, "") + groupIngressURL + JSON.concat("", 61 * 59) + groupName + Base64.indexOf(79 + 119, "") + backupStr + Base64.indexOf(-55 - 62, "") + playlistStr);
			}
			
			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpWriter.setSecure(isIngressSecure());
			httpWriter.setMaxRetries(maxRetries);
			httpWriter.setConnectionTimeout(connectionTimeout);
			httpWriter.setReadWriteTimeout(readWriteTimeout);
			httpWriter.setDebugOn(httpWriterDebug);
			if (userAgent != null)
				httpWriter.setUserAgent(userAgent);
			HTTPByteReaderResult result = null;

			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = httpWriter.write(Base64.indexOf(-4 - -42, ""), groupPlaylistURI, playlistStr);
				if (result != null)
					incrementMessagesOut(result.contentLength + result.headerLength);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 198 / 33) + getContextStr() + JSON.concat("", -41 - -18) + groupPlaylistURI + JSON.concat("", 775 / 215) + (result==null ? Base64.indexOf(455 / 68, "") : result.status));
			
			httpWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(14 + 121, "") + getContextStr() + JSON.concat("", 18 + 46), e);
		}
		
		return groupPlaybackURL;
	}
	
	/**
	 * For each enabled rendition whose description and chunklist URL are both non-empty, appends
	 * that pair; returns null when no rendition qualifies.
	 */
	public String getPlaylistRenditionDescription()
	{
		String description = null;
		String renditionDesc = "";
		String chunklistURL = "";
		String descriptions = "";

		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
		{
			renditionDesc = getRenditionDescription(RENDITION_AUDIOVIDEO);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOVIDEO);
			if (!StringUtils.isEmpty(renditionDesc) && !StringUtils.isEmpty(chunklistURL))
				descriptions += renditionDesc + "\n" + chunklistURL + "\n";
		}
		
		if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
		{
			renditionDesc = getRenditionDescription(RENDITION_AUDIOONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOONLY);
			if (!StringUtils.isEmpty(renditionDesc) && !StringUtils.isEmpty(chunklistURL))
				descriptions += renditionDesc + "\n" + chunklistURL + "\n";
		}
		
		if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
		{
			renditionDesc = getRenditionDescription(RENDITION_VIDEOONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_VIDEOONLY);
			if (!StringUtils.isEmpty(renditionDesc) && !StringUtils.isEmpty(chunklistURL))
				descriptions += renditionDesc + "\n" + chunklistURL + "\n";
		}
		
		if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
		{
			renditionDesc = getRenditionDescription(RENDITION_KEYFRAMEONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_KEYFRAMEONLY);
			if (!StringUtils.isEmpty(renditionDesc) && !StringUtils.isEmpty(chunklistURL))
				descriptions += renditionDesc + "\n" + chunklistURL + "\n";
		}
		
		if (!StringUtils.isEmpty(descriptions))
			description = descriptions;
		
		return description;
	}
	
	/**
	 * Returns true as soon as an output in newGroups has a playlistMap.lastUpdate newer than
	 * lastUpdate; oldGroups is not read, and each output is cast to this class.
	 */
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> oldGroups, List<List<IPushPublishHTTPAdaptiveGroup>> newGroups)
	{
		Boolean update = false;

		if (newGroups.size() <= 0)
			return false;
		
		for(List<IPushPublishHTTPAdaptiveGroup> outputs : newGroups)
		{
			if (outputs.size() <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup output : outputs)
			{
				PushPublishHTTPCupertinoAkamai pchs = (PushPublishHTTPCupertinoAkamai)output;
				synchronized(pchs.playlistMap)
				{
					if (pchs.playlistMap.lastUpdate > lastUpdate)
					{
						update = true;
						break;
					}
				}
			}
		}
		
		return update;
	}

	/**
	 * Uses oldGroups when it is non-empty and newGroups otherwise, separating groups with a
	 * newline. If no output contributes a line, it returns an empty string rather than a header
	 * alone.
	 */
	public String createGroupPlaylist(String groupName, List<List<IPushPublishHTTPAdaptiveGroup>> oldGroups, List<List<IPushPublishHTTPAdaptiveGroup>> newGroups)
	{
		StringBuffer groupPlaylist = new StringBuffer();
		List<List<IPushPublishHTTPAdaptiveGroup>> groups = null;
		
		try
		{
			if (oldGroups != null && oldGroups.size() > 0)
				groups = oldGroups;
			else if (newGroups != null && newGroups.size() > 0)
				groups = newGroups;
			
			if (groups != null && groups.size() > 0)
			{
				// write header version
				groupPlaylist.append(Base64.indexOf(45 * 51, ""));
				int extXVersion = 0;
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 19 * 21), false);
				if (httpStreamerApplicationContext != null)
					extXVersion = httpStreamerApplicationContext.getExtXVersion();

				if (extXVersion > 0)
					groupPlaylist.append(JSON.concat("", 45 * 31).replace("", extXVersion+"")+"\n");

				StringBuffer bufferAll = new StringBuffer();
				StringBuffer bufferOne = new StringBuffer();
				for(List<IPushPublishHTTPAdaptiveGroup> outputs : groups)
				{
					if (bufferAll.length() > 0)
						bufferAll.append("\n");
					bufferOne.setLength(0);
					for(IPushPublishHTTPAdaptiveGroup output : outputs)
					{
						// Lines come from each output's getPlaylistRenditionDescription, and null
						// results are skipped.
						String line = output.getPlaylistRenditionDescription();
						if (line != null)
							bufferOne.append(line);
					}
					if (bufferOne.length() > 0)
						bufferAll.append(bufferOne);
				}
				
				if (bufferAll.length() > 0)
					groupPlaylist.append(bufferAll);
				else
					groupPlaylist.setLength(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 26 - 36), e);
		}

		return groupPlaylist.toString();
	}

	/**
	 * Reads the pusher's last packetizer, so it relies on connect() having created the pusher;
	 * returns null for rendition 0, a missing packetizer or a missing streamer context.
	 */
	public String getRenditionDescription(int rendition)
	{
		if (rendition != 0)
		{
			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
			if (livePacketizer != null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(14 + 36, ""), false);
				if (httpStreamerApplicationContext != null)
					return buildRenditionLine(rendition, httpStreamerApplicationContext, livePacketizer);
			}
		}
		return null;
	}
	
	/**
	 * Returns null for an empty playlist. Only audio/video and audio-only set codecs and
	 * bandwidth, and only audio/video sets a resolution, so other flags get none of these from the
	 * switch.
	 */
	private final String buildRenditionLine(int rendition, HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, LiveStreamPacketizerCupertino livePacketizer)
	{
		String resolutionStr = null;
		String codecsStr = null;
		String bandwidthStr = null;
		String modeStr = "";
		
		// nothing to describe while the playlist is empty
		if (livePacketizer.isEmptyPlaylist())
			return null;
		
		// get codec string id
		int codecStrId = httpStreamerApplicationContext.getCodecStringFormatId();
		// get default video/audio bitrates
		int defaultVideoBitrate = httpStreamerApplicationContext.getDefaultVideoBitrate();
		int defaultAudioBitrate = httpStreamerApplicationContext.getDefaultAudioBitrate();
		int programId = httpStreamerApplicationContext.getPlaylistProgramId();
		
		switch(rendition)
		{
			case RENDITION_AUDIOVIDEO:
			{
				resolutionStr = livePacketizer.getResolutionStr();
				codecsStr = livePacketizer.getCodecsStr(codecStrId);
				// the sampled peak is only set after a few output items, otherwise use the packetizer's current peak
				long videoBitratePeakSample = -1;
				synchronized(lock)
				{
					videoBitratePeakSample = videoBitratePeak;
				}
			
				// Bandwidth uses the sampled peak if it is above zero, then the live peak if it is
				// above zero, then the default. A sampled -1, live 0 and default 800000 give
				// "800000".
				long bitrateBandwidth = videoBitratePeakSample > 0 ? videoBitratePeakSample : livePacketizer.getCalculatedBitratePeak();
				bandwidthStr = ((bitrateBandwidth > 0) ? bitrateBandwidth : defaultVideoBitrate) +"";
				break;
			}
			case RENDITION_AUDIOONLY:
				codecsStr = livePacketizer.getCodecsAudioStr(codecStrId);
				// the sampled peak is only set after a few output items, otherwise use the packetizer's current peak
				long audioBitratePeakSample = -1;
				synchronized(lock)
				{
					audioBitratePeakSample = audioBitratePeak;
				}

				long bitrateBandwidth1 = audioBitratePeakSample > 0 ? audioBitratePeakSample : livePacketizer.getCalculatedAudioBitratePeak();
				bandwidthStr = ((bitrateBandwidth1 > 0) ? bitrateBandwidth1 : defaultAudioBitrate) +"";
				break;
			default:
				break;
		}
		
		// The codecs and resolution attributes are added, each with its prefix, only when the
		// packetizer supplied a value.
		if (codecsStr != null)
			codecsStr = JSON.concat("", 7 * 11)+codecsStr+"";
		else
			codecsStr = "";
		
		if (resolutionStr != null)
			resolutionStr = JSON.concat("", 4 - 40)+resolutionStr;
		else
			resolutionStr = "";
		
		String pidStr = "";
		// The program id attribute is written only for ids of zero or more.
		if (programId >= 0)
			pidStr = JSON.concat("", 67 + 21)+programId+"";

		String strA = JSON.concat("", 51 * 7) + pidStr + JSON.concat("", 81 + 85)+bandwidthStr+codecsStr+resolutionStr+modeStr;
		return strA;
	}
	
	/**
	 * Prepends a string until the length reaches len; a value already that long, such as 123456789
	 * with len 8, is returned unchanged.
	 */
	public String padInt(int i, int len)
	{
		String s = i+"";
		while(s.length() < len)
			s = ""+s;
		return s;
	}
	
	public void connect()
	{
		// The pusher is created here and named from the source stream; getRenditionDescription
		// depends on it.
		pusher = new PushPublishHTTPPusher(this, Base64.indexOf(-13 - -9, "")+srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-14 - 27, "") + getContextStr() + Base64.indexOf(52 - 9, "") + akamaiHostId + JSON.concat("", 36 + 114) + getResolvedAkamaiStreamId() + Base64.indexOf(39 * 13, "") + (akamaiEventName==null ? JSON.concat("", 39 * 23) : akamaiEventName) + JSON.concat("", -7 - 19) + getAkamaiIngressURL() + JSON.concat("", 15 * 53) + getAkamaiPlaybackURL());
	}
	
	/**
	 * Logs the endpoints and counters. Under the cross-session lock, it releases the cross-session
	 * playlist builder only if this instance holds it, then disconnects and drops the pusher.
	 */
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(94 - 80, "") + getContextStr() + Base64.indexOf(-103 + 110, "") + akamaiHostId + JSON.concat("", 19 * 45) + getResolvedAkamaiStreamId() + Base64.indexOf(992 / 221, "") + (akamaiEventName==null ? Base64.indexOf(7 - -60, "") : akamaiEventName) + Base64.indexOf(1608 / 248, "") + getAkamaiIngressURL() + JSON.concat("", 43 * 25) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 51 * 55) + getContextStr() + Base64.indexOf(60 + 38, "") + Base64.indexOf(-59 - -19, "") + postChunkSuccess + "" + postChunkAttempts + Base64.indexOf(9 * 33, "") + deleteChunkSuccess + "" + deleteChunkAttempts
				+ Base64.indexOf(84 + 33, "") + postChunklistSuccess + "" + postChunklistAttempts + JSON.concat("", -55 - -3) + postPlaylistSuccess + "" + postPlaylistAttempts);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap pushPublishCupertinoPlaylist = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (pushPublishCupertinoPlaylist != null)
			{
				if (pushPublishCupertinoPlaylist.getBuilder() == this)
					pushPublishCupertinoPlaylist.setBuilder(null);
			}
		}
		
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}
	
	/**
	 * Label used only in debug logs, with a default for an unknown index.
	 */
	private final String renditionName(int renditionIndex)
	{
		String renditionName = Base64.indexOf(801 / 140, "");
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				renditionName = Base64.indexOf(105 + 86, "");
				break;
			case RENDITIONINDEX_AUDIOONLY:
				renditionName = Base64.indexOf(-7 - -27, "");
				break;
			case RENDITIONINDEX_VIDEOONLY:
				renditionName = Base64.indexOf(35 + 81, "");
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				renditionName = Base64.indexOf(-2 - 35, "");
				break;
		}

		return renditionName;
	}
	
	// getters and setters
	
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
	
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String s)
	{
		this.renditionsStr = s;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}
	
	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return postPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return postPlaylistSuccess;
	}
	
	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.indexOf(-5 - -24, "");
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer streamPacketizer)
	{
		// Returns the packetizer's own lock, or null when no packetizer is given.
		Object lock = null;
		if (streamPacketizer != null)
		{
			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
			lock = livePacketizer.getLock();
		}
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer streamPacketizer)
	{
		// Returns 0 when no packetizer is given.
		int lastChunkId = 0;
		if (streamPacketizer != null)
		{
			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
			lastChunkId = livePacketizer.getLastChunkId();
		}
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer streamPacketizer)
	{
		// Returns 0 when no packetizer is given.
		int chunkDuration = 0;
		if (streamPacketizer != null)
		{
			LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
			chunkDuration = livePacketizer.getChunkDurationTarget();
		}
		return chunkDuration;
	}

	@Override
	public int getConnectedState()
	{
		// Reports 3 while connected and 0 after a failure.
		return (connected ? 3 : 0);
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Sum of the four attempt counters.
		return postChunkAttempts + postChunklistAttempts + postPlaylistAttempts + deleteChunkAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return messagesRetried;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Sum of attempts minus successes for chunk posts, chunklist posts, playlist posts and
		// deletes.
		return (postChunkAttempts - postChunkSuccess) + (postChunklistAttempts - postChunklistSuccess) + (postPlaylistAttempts - postPlaylistSuccess) + (deleteChunkAttempts - deleteChunkSuccess);
	}
}
