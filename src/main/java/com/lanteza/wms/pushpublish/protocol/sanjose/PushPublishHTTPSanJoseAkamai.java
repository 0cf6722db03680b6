/*
 * Pushes a live stream to an Akamai HTTP ingest by turning packetizer chunks into HTTP posts of
 * media fragments, two text playlists and a binary bootstrap (abst) atom. createOutputItem takes a
 * snapshot of the packetizer: it fixes the bitrate, renders the set-level and stream-level
 * playlists and picks the newest chunks above a resume index. sendOutput later posts that item
 * through an HTTPByteWriter. Each chunk first gets an entry in the shared playlistMap, which marks
 * older entries for deletion; the abst atom is then built from that map and posted, and deleted
 * entries are dropped and optionally removed from the server. stateLock guards the last-sent
 * playlist texts, playlistMap is locked whenever its entries are read or changed, and per-kind
 * counters feed the message statistics methods and the connected flag.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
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

/**
	 * Push publishing component for Akamai HTTP streaming.
	 */
	public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
	{
		/**
		 * Logger key for nearly every log call in this class; buildAbst logs under the packetizer
		 * class instead.
		 */
		public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
		public static final String CLASSNAME = "";
		public static final String LIVESTREAMPACKETIZER_NAME = "";
		public static final String HTTPADAPTER_NAME = "";
		public static final String BITRATEKBPSPLACHOLDER = "";
		public static final String STREAMNAMEPLACHOLDER = "";
		public static final String SETLEVELPLAYLISTNAME = "";
		public static final String REPRESENTATIONID = "";
		public static final String STREAMLEVELPLAYLISTNAME = "";
		public static final String BOOTSTRAPURL = "";
		public static final String BOOTSTRAPINFOID = "";
		public static final String MEDIAURLFILENAME = "";
		public static final String CHUNKLISTNAME = "";
		public static final String CHUNKIDPLACEHOLDER = "";
		public static final String CHUNKMEDIANAME = "";
		/**
		 * Indentation strings of four and eight spaces.
		 */
		public static final String TAB1 = "    ";
		public static final String TAB2 = "        ";
		/**
		 * Expected chunk duration target in milliseconds, matching the 1000 timescale used in the
		 * abst atom; createOutputItem only logs a warning when the packetizer's target differs,
		 * and pushing continues either way.
		 */
		public static final int AKAMAISANJOSECHUNKDURATION = 6000;

		/**
		 * Created in connect with a user agent built from the source stream name, and disconnected
		 * and cleared in disconnect.
		 */
		private PushPublishHTTPPusher pusher = null;
		/**
		 * When true, sendOutput issues an HTTP DELETE for each chunk entry that has been pruned
		 * from the playlist; it is false unless setDeleteSentChunks is called.
		 */
		private boolean deleteSentChunks = false;

		/**
*			Count of chunks attempted.
*/
		private int chunkAttempts = 0;
		
		/**
*			Count of chunks successfully pushed.
*/
		private int chunksSent = 0;
		
		/**
*			Count of chunks attempted to be deleted.
*/
		private int deleteAttempts = 0;
		
		/**
*			Count of chunks successfully deleted.
*/
		private int deletesOk = 0;
		
		/**
*			Count of main playlist pushes attempted.
*/
		private int mainPlaylistAttempts = 0;
		
		/**
*			Count of main playlist pushes successfully sent.
*/
		private int mainPlaylistOk = 0;
		
		/**
*			Count of playlist a pushes attempted.
*/
		private int playlistAAttempts = 0;
		
		/**
*			Count of playlist a pushes successfully sent.
*/
		private int playlistAOk = 0;
		
		/**
*			Count of playlist b pushes attempted.
*/
		private int playlistBAttempts = 0;

		/**
*			Count of playlist b pushes successfully sent.
*/
		private int playlistBOk = 0;

		/**
*			Count of all bytes sent.
*/
		private long bytesOut = 0;

		/**
*			Global lock for update state in push worker threads.
*/
		private Object stateLock = new Object(); // global lock

		/**
*			Sequence number in main playlist.
*/
		private int abstSequence = 0;
		
		/**
*			Bitrate of packetizer.
*/
		private int bitrate = 0;

		/**
*			Bitrate as string.
*/
		private String bitrateStr = null;

		/**
*			Bitrate divided by 1024 as string, used for playlist and chunk naming.
*/
		private String bitrateKbpsStr = null;

		/**
*			Stores the last playlist A data in order to detect changes between runs.
*/
		private String lastPlaylistA = "";

		/**
*			Stores the last playlist B data in order to detect changes between runs.
*/
		private String lastPlaylistB = "";

		/**
		 * When non-empty, playlist, bootstrap and chunk names are built from this id; when null or
		 * empty, they are built from bitrateKbpsStr.
		 */
		private String representationId = null;
		/**
		 * Starts true. A failed chunk post or a failed abst, playlist or delete request clears it,
		 * and a successful chunk post sets it again; getConnectedState reports it as 3 or 0.
		 */
		private boolean connected = true;
		/**
		 * Incremented once for every failed request and once for every successful request whose
		 * result reports retries above zero, so it counts requests, not individual retry attempts.
		 */
		private long retries = 0;

		/**
		 * Holds the bytes of one built abst atom together with the first and last chunk ids that
		 * were written into its fragment run table.
		 */
		class ABSTData
		{
			byte bytes[] = null;
			long firstChunkId = -1;
			long lastChunkId = -1;
		}

		/**
		 * Construction fails with LicensingException unless a license check on the shared
		 * MediaStreamBase.sinfo values passes.
		 */
		public PushPublishHTTPSanJoseAkamai() throws LicensingException
		{
			try
			{
				String key = (String) MediaStreamBase.sinfo.get("");
				String licenseInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
				if (licenseInfo.indexOf(Base64.indexOf(471 / 73, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 && licenseInfo.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.indexOf(1683 / 247, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			catch (Exception e)
			{
				// Every failure inside the check lands here, including a missing entry, a failed
				// cast and the LicensingException thrown just above, so callers see a single
				// exception type.
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		
		@Override
		public void init(IApplicationInstance appInstance,String srcStreamName,IMediaStream stream,HashMap<String, String> formatProperties,HashMap<String, String> properties,boolean singleThreadMode)
		{
			// The cross-session playlist name combines the application context with the source
			// stream name, so publishers of the same source in the same application share one
			// name; these fields are set before super.init runs.
			this.playlistCrossName = JSON.concat("", 31 * 21) + appInstance.getContextStr() + "" + srcStreamName;
			this.playlistName = Base64.indexOf(545 / 103, "");
			this.akamaiProtocolName = JSON.concat("", 11 * 5);
			
			super.init(appInstance, srcStreamName, stream, formatProperties, properties, singleThreadMode);
			
			WMSProperties pushPublishProperties = appInstance.getProperties();
			// Each lookup passes the current value as its default, so the second suffix property
			// wins when both are present, and absent properties leave the values set by super.init
			// unchanged.
			this.httpIngressDomainSuffix = pushPublishProperties.getPropertyStr(JSON.concat("", -34 - -21),httpIngressDomainSuffix);
			this.httpIngressDomainSuffix = pushPublishProperties.getPropertyStr(JSON.concat("", 23 * 63),httpIngressDomainSuffix);
			this.httpIngressDomainOverride=pushPublishProperties.getPropertyStr(Base64.indexOf(7 * 5, ""),httpIngressDomainOverride);
			this.httpPlaybackDomainOverride=pushPublishProperties.getPropertyStr(JSON.concat("", -28 - 9),httpPlaybackDomainOverride);
		}

		/**
*			For use in setlevel.
*/
		public String getSetLevelMediaElements()
		{
			// Stays empty until updateBitrate has filled bitrateKbpsStr, so a set-level playlist
			// rendered before the first output item carries no media element.
			String streamBlock = "";

			if (bitrateKbpsStr != null)
			{
				StringBuffer sb = new StringBuffer();
				try
				{
					// The chunklist name comes from representationId when it is set, otherwise
					// from the kbps bitrate, and is then resolved to a full playback URL by
					// getAkamaiPlaybackChunklistURL.
					String bootstrapUrl = getAkamaiPlaybackChunklistURL((StringUtils.isEmpty(representationId) ? Base64.indexOf(315 / 56, "").replace("", bitrateKbpsStr) : Base64.indexOf(49 - -3, "").replace("", representationId)));
					String bootstrapItem = Base64.indexOf(192 / 44, "") + bootstrapUrl + "";
					String bitrateItem = Base64.indexOf(-26 - 56, "") + bitrateKbpsStr + "";
					sb.append(JSON.concat("", 9 - -64) + bootstrapItem + bitrateItem + JSON.concat("", 1127 / 247) + "\n");
				}
				catch (Exception e)
				{
					// The single append is the last step of the try block, so any exception leaves
					// sb empty and the method returns an empty block.
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 45 - -38), e);
				}

				streamBlock = sb.toString();
			}

			return streamBlock;
		}
		
		/**
		 * Renders the stream-level media block from the packetizer: a bootstrap element, a media
		 * element with dimensions, bitrate, session and media name, optional codec metadata and a
		 * closing element. Exceptions are logged and whatever was appended so far is returned.
		 */
		public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizer)
		{
			StringBuffer sb = new StringBuffer();
			
			byte cpd[] = null;
			int cpdoffset = 0;
			int cpdlen = 0;

			try
			{
			
				// The metadata chunk supplies codec private data; when it is null, no metadata
				// element is written.
				SanJoseTSHolder cpdHolder = liveStreamPacketizer.getMetaDataChunk();

				if (cpdHolder != null)
				{
					cpd = cpdHolder.getBlock();
					// The encoded span starts 11 bytes into the holder's block and is 15 bytes
					// shorter than the holder's length; for example, offset 100 and length 60 give
					// bytes 111 through 155.
					cpdoffset = cpdHolder.getOffset() + 11;
					cpdlen = cpdHolder.getLen() - 15;

					// check for start of CPD
					int cpdpos = 0;
					if (cpd[cpdoffset + cpdpos] == 0)
					{
						cpdpos++;
					}

				}
				
				String CPDStr = null;
				if (cpd != null)
				{
					// Base64-encodes only the span computed above.
					CPDStr = Base64.encodeBytes(cpd, cpdoffset, cpdlen, 8);
				}
				
				int width = 0;
				int height = 0;

				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;

				// Display size is taken from the chunk at the packetizer's last chunk id; when
				// that chunk or its video codec info is missing, width and height stay 0.
				int lastChunkId = liveStreamPacketizer.getLastChunkId();
				chunk = liveStreamPacketizer.getChunkByIndex(lastChunkId);
				if (chunk != null)
				{
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
					{
						width = codecInfoVideo.getDisplayWidth();
						height = codecInfoVideo.getDisplayHeight();
					}
				}

				// This is the relative bootstrap name, keyed by representationId or by the kbps
				// bitrate; the set-level playlist uses the full playback URL instead.
				String bootstrapUrl = (StringUtils.isEmpty(representationId) ? Base64.indexOf(17 * 57, "").replace("", bitrateKbpsStr) : Base64.indexOf(610 / 153, "").replace("", representationId));
				String bootstrapItem = Base64.indexOf(-26 - 3, "") + bootstrapUrl + "";
				String bootstrapEnd = JSON.concat("", 46 + 75);

				String givenStreamName = (StringUtils.isEmpty(representationId) ? Base64.indexOf(18 + 106, "").replace("", bitrateKbpsStr) : Base64.indexOf(18 + 94, "").replace("", representationId));
				
				String streamName = JSON.concat("", 400 / 99) + givenStreamName + "";
				sb.append(Base64.indexOf(988 / 172, "") + bootstrapItem + bootstrapEnd + streamName + Base64.indexOf(105 + 104, "") + "\n");

				String params = "";
				// The dimension attribute is added only when both values are positive, so
				// audio-only or unknown-size streams omit it entirely.
				if (width > 0 && height > 0)
				{
					params += Base64.indexOf(-34 - -1, "") + width + JSON.concat("", 1139 / 186) + height + "";
				}

				params += JSON.concat("", 47 * 49) + bitrateKbpsStr + "";

				String mediaName;
				if (!StringUtils.isEmpty(representationId))
				{
					String placeholder = Base64.indexOf(59 * 63, "");
					mediaName = placeholder.replace(placeholder, representationId);
				}
				else
				{
					mediaName = Base64.indexOf(1378 / 218, "").replace("", bitrateKbpsStr);
				}

				// The packetizer's random session string is part of the media attribute here, and
				// sendOutput uses the same string to form each chunk URL, so both refer to the
				// same path.
				String sessID = liveStreamPacketizer.getRandomSessionStr();
				params += JSON.concat("", -53 - -51) + sessID + "" + mediaName + "";
				sb.append(JSON.concat("", 909 / 171) + bootstrapUrl + "" + params + "" + "\n");

				// Without metadata from the packetizer, the CPD element is left out.
				if(CPDStr != null)
				{
					sb.append(Base64.indexOf(106 - 85, "") + CPDStr + JSON.concat("", -4 - 44) + "\n");
				}

				sb.append(JSON.concat("", 89 - 50));
			}
			catch (Exception e)
			{
				// Errors are logged and the partially built block is still returned.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 23 * 31), e);
			}

			return sb.toString();
		}

		/**
		 * Wraps either the set-level or the stream-level media elements in the manifest header,
		 * optional stream name and closing text; isSetLevel selects which element builder runs.
		 */
		public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizer, boolean isSetLevel)
		{
			StringBuffer sb = new StringBuffer();

			try
			{
			
				sb.append(Base64.indexOf(40 - 58, ""));
				sb.append(Base64.indexOf(26 - -19, ""));
				if (dstStreamName != null)
				{
					sb.append(Base64.indexOf(3 + 106, "")+ dstStreamName + JSON.concat("", 43 * 61) + "\n");
				}

				// This extra header element appears only in the stream-level manifest.
				if (!isSetLevel)
				{
					sb.append(Base64.indexOf(61 * 5, ""));
				}
				
				String mediaElements = null;
				
				// Set-level elements depend only on fields, while stream-level elements read the
				// packetizer, so liveStreamPacketizer is used only when isSetLevel is false.
				if(isSetLevel)
				{
					mediaElements = getSetLevelMediaElements();
				}
				else
				{
					mediaElements = getStreamLevelMediaElements(liveStreamPacketizer);
				}
				
				sb.append(mediaElements);

				sb.append(Base64.indexOf(7 * 3, ""));
			}
			catch (Exception e)
			{
				// On failure the partial manifest is returned; createOutputItem still treats it as
				// a playlist to send.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(59 - -1, ""), e);
			}

			return sb.toString();
		}

		/**
 *			Builds the main playlist (abst packet).
 */
		private final byte[] buildAbst()
		{
			ABSTData data = null;

			SanJoseRandomAccessBuffer rab = null;
			
			// return values
			long firstChunkId = -1;
			long lastChunkId = -1;

			try
			{
				// Locks playlistMap so that addPlaylistEntry and the pruning in sendOutput cannot
				// change the entries while they are counted and serialized.
				synchronized (playlistMap)
				{
					// Reads only the playlist stored under rendition key 0.
					PushPublishHTTPPlaylistList playlist = playlistMap.map.get(new Integer(0));
					if (playlist != null)
					{
						int startId = -1;
						int chunkCount = 0;
						// Counts the entries not marked for deletion and records the chunkListId
						// of the first such entry as the base id for the fragment run table.
						for (PushPublishHTTPPlaylistEntry bentry : playlist.entries)
						{
							PushPublishHTTPSanJosePlaylistEntry entry = (PushPublishHTTPSanJosePlaylistEntry) bentry;

							if (!entry.delete)
							{
								chunkCount++;
								if (startId == -1)
									startId = (int) entry.chunkListId;
							}
						}
						
						// When no live entry exists, no buffer is created and nothing is written.
						if (chunkCount > 0 && startId != -1)
						{
							int segmentRunCount = 1;

							String movieId = dstStreamName;
							String qualityName = JSON.concat("", 93 - 64);
							String drmData = "";
							String metaData = "";
							String segmentUrlModifier = "";
							String fragmentUrlModifier = "";

							// The first entry's chunk, deleted or not, supplies currentMediaTime.
							LiveStreamPacketizerSanJoseChunk firstChunk = ((PushPublishHTTPSanJosePlaylistEntry) playlist.entries.get(0)).chunk;

							int playlistCount = chunkCount;

							// abst atom
							int abstSize = 8;
							abstSize += 4; // version/flags
							abstSize += 4; // bootstrap id
							abstSize += 1; // profile/live/update flags

							abstSize += 4; // timescale

							abstSize += 8; // currentmediatime
							abstSize += 8; // timecode

							// string: movie identifier
							abstSize += SanJoseUtilities.getABSTStringLength(movieId);

							abstSize += 1; // serverentrycount
							abstSize += 1; // server entry: empty string
							abstSize += 1; // qualityentrycount

							abstSize += SanJoseUtilities.getABSTStringLength(qualityName) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);

							//
							// asrt atom
							//

							abstSize += 1; // segruntable count
							// The asrt part reserves an 8-byte header, 4 bytes of version and
							// flags, a quality count, the modifier string, a 4-byte run count and
							// 8 bytes per segment run.
							abstSize += 8; // atom size/type
							abstSize += 4; // version/flags
							abstSize += 1; // qualityentrycount
							abstSize += SanJoseUtilities.getABSTStringLength(segmentUrlModifier);
							abstSize += 4; // segmentrunentrycount
							abstSize += segmentRunCount * 8;

							//
							// afrt atom
							//

							abstSize += 1; // fragruntable count
							abstSize += 8; // atom size/type
							abstSize += 4; // version/flags
							abstSize += 4; // timescale
							abstSize += 1; // qualityentrycount
							abstSize += SanJoseUtilities.getABSTStringLength(fragmentUrlModifier);
							abstSize += 4; // fragmentrunentrycount
							// Each fragment run entry takes 16 bytes (4 for the id, 8 for the
							// timestamp, 4 for the duration), so three chunks add 48 bytes.
							abstSize += playlistCount * 16;

							// The buffer is sized from the sum above, so any field added to the
							// writes below must also be added to abstSize.
							rab = new SanJoseRandomAccessBuffer(abstSize);

							byte int32buff[] = new byte[4];
							byte int64buff[] = new byte[8];

							// Remembers where the abst atom starts so its total size can be
							// patched in after all nested atoms are written.
							long abstoffset = rab.getFilePointer();

							// write atom size
							rab.write(int32buff);

							// write fourcc
							rab.write(Base64.indexOf(14 + 42, "").getBytes());

							// write version/flags
							BufferUtils.longToByteArray(1, int32buff, 0, 1);
							// Writes one version byte of 1 followed by three flag bytes of 0.
							rab.write(int32buff, 0, 1);
							BufferUtils.longToByteArray(0, int32buff, 0, 3);
							rab.write(int32buff, 0, 3);

							// write bootstrapid
							abstSequence++;
							BufferUtils.intToByteArray(abstSequence, int32buff, 0, 4);
							rab.write(int32buff);

							int profile = 0;
							boolean isLive = true;
							boolean isUpdate = true;

							// [1] profile/live/update flags
							BufferUtils.intToByteArray(((profile << 6) + (isLive ? 0x20 : 0) + (isUpdate ? 1 : 0)), int32buff, 0, 1);
							rab.write(int32buff, 0, 1);

							// [4] timescale
							BufferUtils.longToByteArray(1000, int32buff, 0, 4);
							rab.write(int32buff, 0, 4);

							// [8] currentMediaTime (start of first fragment in milliseconds)
							long cmtime = 5000;
							// 5000 is used only when the playlist's first entry has no chunk.
							if (firstChunk != null)
								cmtime = firstChunk.getStartTimecode();

							BufferUtils.longToByteArray(cmtime, int64buff, 0, 8);
							rab.write(int64buff);

							// [8] SmpteTimeCodeOffset
							long stimeoffset = 0;
							BufferUtils.longToByteArray(stimeoffset, int64buff, 0, 8);
							rab.write(int64buff);

							// [1+] movieidentifier
							rab.write(movieId.getBytes());
							// Each string field is written as its bytes followed by a zero
							// terminator, which matches the lengths counted by
							// getABSTStringLength.
							rab.write(0);

							// [1] server entry count
							rab.write(1);
							rab.write(0);

							// [1] quality entry count
							rab.write(1);
							rab.write(qualityName.getBytes());
							rab.write(0);

							// [1+] drmdata
							rab.write(drmData.getBytes());
							rab.write(0);

							// [1+] metadata
							rab.write(metaData.getBytes());
							rab.write(0);

							// [1] segruntable count
							rab.write(1);

							//
							// [4] atom size
							// [4] atom type
							//

							long asrtStart = rab.getFilePointer();

							// write atom size
							rab.write(int32buff);

							// write fourcc
							rab.write(JSON.concat("", 53 * 57).getBytes());

							// version/flags
							BufferUtils.longToByteArray(1, int32buff, 0, 1);
							rab.write(int32buff, 0, 1);
							// The asrt flags carry the update bit, unlike the abst version/flags
							// word, which has flags 0.
							BufferUtils.longToByteArray((isUpdate ? 1 : 0), int32buff, 0, 3);
							rab.write(int32buff, 0, 3);

							// [1] qualityentrycount
							rab.write(1);
							rab.write(segmentUrlModifier.getBytes());
							rab.write(0);

							// [4] segmentrunentrycount
							BufferUtils.longToByteArray(segmentRunCount, int32buff, 0, 4);
							rab.write(int32buff);

							// A single segment run starting at segment 1, with a
							// fragments-per-segment value of -1.
							int segCounter = 1;
							for (int d = 0; d < segmentRunCount; d++)
							{
								// [4] first segment
								BufferUtils.longToByteArray(segCounter, int32buff, 0, 4);
								rab.write(int32buff);

								// [4] fragments per segment
								BufferUtils.longToByteArray(-1, int32buff, 0, 4);
								rab.write(int32buff);

								segCounter++;
							}

							// Called once the asrt body is complete; it fills the four bytes
							// reserved at asrtStart.
							rab.writeAtomSize(asrtStart);

							// [1] fragruntable count
							rab.write(1);

							long afrtStart = rab.getFilePointer();

							// write atom size
							rab.write(int32buff);

							// write fourcc
							rab.write(Base64.indexOf(23 - 38, "").getBytes());

							// [4] version/flags
							BufferUtils.longToByteArray(1, int32buff, 0, 1);
							rab.write(int32buff, 0, 1);
							BufferUtils.longToByteArray((isUpdate ? 1 : 0), int32buff, 0, 3);
							rab.write(int32buff, 0, 3);

							// [4] time scale
							BufferUtils.longToByteArray(1000, int32buff, 0, 4);
							rab.write(int32buff);

							// [1] qualityentrycount
							rab.write(1);
							rab.write(fragmentUrlModifier.getBytes());
							rab.write(0);

							// [4] fragmentRunEntryCount
							BufferUtils.longToByteArray(playlistCount, int32buff, 0, 4);
							rab.write(int32buff);

							// In debug mode this logs either the single start id or the id range
							// startId through startId + chunkCount - 1; for example, start 40 with
							// 3 chunks logs 40 through 42.
							if (pushPublishStreamDebug)
							{
								if (chunkCount <= 1)
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(61 - -25, "") + getContextStr() + Base64.indexOf(33 * 51, "") + startId);
								}
								else
									WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 4 + 21) + getContextStr() + Base64.indexOf(7 * 45, "") + chunkCount + Base64.indexOf(1417 / 214, "") + startId + "" + (startId + chunkCount - 1));
							}

							// Fragment ids are numbered consecutively from startId, and
							// firstChunkId and lastChunkId record the range written.
							for (int d = 0; d < chunkCount; d++)
							{
								int chunkId = startId + d;

								if (firstChunkId < 0)
									firstChunkId = chunkId;
								lastChunkId = chunkId;

								PushPublishHTTPSanJosePlaylistEntry entry = (PushPublishHTTPSanJosePlaylistEntry) playlist.entries.get(d);
								LiveStreamPacketizerSanJoseChunk chunk = entry.chunk;
								long chunkDuration = chunk.getDuration();
								long startTimecode = chunk.getStartTimecode();

								// [4] first fragment
								BufferUtils.longToByteArray((entry.chunkListCustomId >= 0 ? entry.chunkListCustomId : chunkId), int32buff, 0, 4);
								rab.write(int32buff);

								// [8] timestamp in milliseconds
								BufferUtils.longToByteArray(startTimecode, int64buff, 0, 8);
								rab.write(int64buff);

								// [4] true duration in milliseconds
								BufferUtils.longToByteArray(chunkDuration, int32buff, 0, 4);
								rab.write(int32buff);
							}

							rab.writeAtomSize(afrtStart);

							// The outer abst size is patched last, after both nested atoms have
							// their own sizes.
							rab.writeAtomSize(abstoffset);

							rab.close();

						}

					}
				}
			}
			catch (Exception e)
			{
				// Build errors are logged under the packetizer class rather than CLASS.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.concat("", 17 * 45), e);
			}

			// ABSTData is filled only when a buffer was created.
			if (rab != null)
			{
				data = new ABSTData();
				data.bytes = rab.toArray();
				data.firstChunkId = firstChunkId;
				data.lastChunkId = lastChunkId;
			}

			return data.bytes;
		}

		/**
*			Creates an output item with the chunks after the resume chunk index and the changed playlists.
*
*			@param liveStreamPacketizer
*
*			@param resumeChunkIndex
*/
		@Override
		public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int resumeChunkIndex)
		{
			// Returns null when the application has no matching HTTP streamer context or when the
			// packetizer is not a LiveStreamPacketizerSanJose.
			PushPublishHTTPOutputItem item = null;

			HTTPStreamerApplicationContextSanJoseStreamer appCtx = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(47 * 17, ""), false);

			if (appCtx != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				item = new PushPublishHTTPOutputItem(null);
				item.liveStreamPacketizer = liveStreamPacketizer;

				LiveStreamPacketizerSanJose mvlsp = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
				int chunkDuration = mvlsp.getChunkDurationTarget();

				// A mismatched chunk duration target only triggers a warning.
				if (chunkDuration != AKAMAISANJOSECHUNKDURATION)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 538 / 93) + getContextStr() + JSON.concat("", 89 - 37) + AKAMAISANJOSECHUNKDURATION + Base64.indexOf(365 / 93, "") + chunkDuration + JSON.concat("", 126 + 75));
				}

				// update bitrate from packetizer
				updateBitrate((LiveStreamPacketizerSanJose) liveStreamPacketizer);

				// build set level playlist
				String smilFile = getPlaylistF4M(mvlsp, true);

				// build stream level playlist
				String customSmilFile = getPlaylistF4M(mvlsp, false);

				// getChunkCount is used as the upper bound, and the window is aligned to the
				// newest chunks.
				int lastChunkId = mvlsp.getChunkCount();
				int startChunkId = mvlsp.getFirstChunkId();
				boolean isCustomChunkId = mvlsp.isCustomChunkId();

				// The window size comes from the playlist count set by
				// setPlaylistCountFromPacketizer in resetNewPacketizer.
				int chunkCount = getPlaylistCount();

				String msg = Base64.indexOf(111 - 71, "") + getContextStr() + Base64.indexOf(15 * 11, "") + lastChunkId + JSON.concat("", -40 - -28) + startChunkId + Base64.indexOf(21 * 57, "") + chunkCount;

				WMSLoggerFactory.getLogger(CLASS).info(msg);

				// build playlistlists
				int chunksToAdd = Math.min(chunkCount, lastChunkId);

				// compute chunk offset
				int offset = lastChunkId - chunksToAdd;

				startChunkId = startChunkId + offset;

				// Chunks already gone from the packetizer are skipped, and so is any chunk whose
				// index is at or below resumeChunkIndex, so a resumed push does not resend chunks.
				for (int d = 0; d < chunksToAdd; d++)
				{
					//
					// add chunk and playlist entries
					//

					int chunkId = startChunkId + d;
					LiveStreamPacketizerSanJoseChunk chunk = mvlsp.getChunkByIndex(chunkId);
					if (chunk == null)
						continue;

					// skip old chunks
					if (chunk.getChunkIndex() <= resumeChunkIndex)
						continue;

					// Entries are not assigned here; sendOutput calls addPlaylistEntry for each
					// chunk when it posts it.
					PushPublishHTTPOutputItemChunk itemChunk = new PushPublishHTTPSanJoseOutputItemChunk();
					itemChunk.chunk = chunk;
					itemChunk.isCustomChunkId = isCustomChunkId;
					item.chunks.add(itemChunk);
				}

				// add set level playlist if it changed
				if (smilFile != null)
				{
					// The set-level playlist is attached only when its text differs from the last
					// one recorded; sendOutput clears that record on a failed post so the next
					// item resends it.
					if (!smilFile.equals(lastPlaylistA))
					{
						item.playlistStrA = smilFile;

						if (pushPublishHTTPPlayListDebug)
						{
							String jtarget = (sendToBackupServer ? JSON.concat("", 807 / 207) : Base64.indexOf(1168 / 184, ""));
							String ingressUrl = getAkamaiIngressURL() + "" + JSON.concat("", 506 / 82);
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1179 / 208) + getContextStr() + Base64.indexOf(51 * 45, "") + ingressUrl + JSON.concat("", 1046 / 221) + getDstStreamName() + JSON.concat("", 119 + 90) + jtarget + JSON.concat("", 20 + 69) + smilFile);
						}

						synchronized (stateLock)
						{
							lastPlaylistA = smilFile;
						}
					}
				}

				// add stream level playlist
				if (customSmilFile != null)
				{
					// The stream-level playlist is attached to every item; the comparison with
					// lastPlaylistB below only chooses which debug message is logged.
					item.playlistStrB = customSmilFile;

					if (pushPublishHTTPPlayListDebug)
					{
						String jtarget = (sendToBackupServer ? Base64.indexOf(3 - 40, "") : Base64.indexOf(60 + 126, ""));
						String ingressUrl = (StringUtils.isEmpty(representationId) ? Base64.indexOf(27 * 57, "").replace("", bitrateKbpsStr) : JSON.concat("", 35 - -23).replace("", representationId));

						ingressUrl = getAkamaiIngressURL() + "" + ingressUrl;
						if (!customSmilFile.equals(lastPlaylistB))
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(96 + 110, "") + getContextStr() + Base64.indexOf(43 * 41, "") + ingressUrl + Base64.indexOf(70 + 40, "") + getDstStreamName() + Base64.indexOf(1027 / 158, "") + jtarget + Base64.indexOf(53 * 17, "") + customSmilFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(61 * 61, "") + getContextStr() + JSON.concat("", 23 * 15) + ingressUrl + JSON.concat("", -19 - -7) + getDstStreamName() + JSON.concat("", 45 * 13) + jtarget + JSON.concat("", 23 * 33));
						}
					}

					// The text is recorded under stateLock because sendOutput clears it from the
					// push worker when a post fails.
					synchronized (stateLock)
					{
						lastPlaylistB = customSmilFile;
					}
				}
			}
			return item;
		}

		/**
		 * Posts in a fixed order: the set-level playlist, each chunk (adding its playlist entry
		 * first), the abst built from the updated entries, the stream-level playlist, and then the
		 * pruning of deleted entries. A failed chunk post stops the call before the abst is sent.
		 */
		@Override
		public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter writer, int index)
		{
			String ingressPath;
			boolean abstFailed;
			boolean playlistFailed;
			boolean deleteFailed;
			String sessionStr;
			byte[] abst;

			// repeat until a bootstrap (abst) packet is available
			do
			{
				// The ingress path is recomputed on each pass of the loop.
				ingressPath = getIngressPath();
				abstFailed = false;
				playlistFailed = false;
				deleteFailed = false;

				if (item.playlistStrA != null)
				{
					String playlistUrl = ingressPath + "" + JSON.concat("", 17 * 61);
					HTTPByteReaderResult result = null;
					// With fakePosts, no request is made; a status of 200 is used so the counters
					// and state change as if the post had succeeded.
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = writer.write(JSON.concat("", 27 - -22), playlistUrl, item.playlistStrA);
						// When sockets are not reused, the writer is closed after every request,
						// so each request opens a new connection.
						if (!reuseSockets)
							writer.close();
					}

					playlistAAttempts++;
					// Only a 2xx status counts as success; a null result counts as a failure.
					if (result != null && result.status >= 200 && result.status < 300)
					{
						playlistAOk++;
						bytesOut += item.playlistStrA.length();
						if (result.retries > 0)
							retries++;
						incrementMessagesOut(result.contentLength + result.headerLength);
					}
					else
					{
						playlistFailed = true;
						retries++;
						// Clearing the recorded text makes the next createOutputItem see a change
						// and attach the set-level playlist again.
						synchronized (stateLock)
						{
							lastPlaylistA = "";
						}
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -61 - 8) + getContextStr() + JSON.concat("", 477 / 114) + playlistUrl + Base64.indexOf(41 * 29, "") + (result == null ? JSON.concat("", 19 * 51) : result.status));
				}

				// The same playlist count caps each entry added in the loop below.
				int playlistCount = getPlaylistCount();
				sessionStr = ((LiveStreamPacketizerSanJose) item.liveStreamPacketizer).getRandomSessionStr();

				for (PushPublishHTTPOutputItemChunk itemChunk : item.chunks)
				{
					PacketFragmentList frags = getChunkFragments((LiveStreamPacketizerSanJoseChunk) itemChunk.chunk);
					// The entry is created and older entries are marked for deletion before the
					// post, so a chunk whose post fails is still in the map.
					PushPublishHTTPSanJosePlaylistEntry entry = addPlaylistEntry(itemChunk, playlistCount);
					if (entry == null)
						continue;

					// The chunk URL joins the ingress path, the packetizer session string and the
					// entry's media name, which carries the sequential or custom chunk id.
					String chunkUrl = ingressPath + "" + sessionStr + "" + entry.playlistChunkMediaName;
					HTTPByteReaderResult result = null;
					if (fakePosts)
					{
						result = new HTTPByteReaderResult();
						result.status = 200;
					}
					else
					{
						result = writer.write(JSON.concat("", 21 * 19), chunkUrl, frags);
						if (!reuseSockets)
							writer.close();
					}

					chunkAttempts++;
					if (result != null && (result.status >= 200 && result.status < 300))
					{
						chunksSent++;
						bytesOut += frags.size();
						// A successful chunk post is the only place that sets connected back to
						// true.
						connected = true;
						if (result.retries > 0)
							retries++;
						incrementMessagesOut(result.contentLength + result.headerLength);

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(13 * 59, "") + getContextStr() + JSON.concat("", 30 + 14) + entry.chunkListId + (entry.chunkListCustomId >= 0 ? "" + entry.chunkListCustomId + "" : "") + JSON.concat("", 71 + 122) + chunkUrl + Base64.indexOf(39 * 17, "") + (result == null ? JSON.concat("", 47 * 13) : result.status));
					}
					else
					{
						connected = false;
						retries++;

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1759 / 254, "") + getContextStr() + JSON.concat("", 6 - -51) + entry.chunkListId + (entry.chunkListCustomId >= 0 ? "" + entry.chunkListCustomId + "" : "") + JSON.concat("", 781 / 161) + chunkUrl + JSON.concat("", 28 + 41) + (result == null ? JSON.concat("", 1298 / 216) : result.status));
						// The first failed chunk ends the loop, so later chunks in the item are
						// not posted in this call.
						break;
					}
				}

				// After a failed chunk post, the abst, the stream-level playlist and the pruning
				// are all skipped.
				if (!connected)
					return;

				// Built after the chunk loop so the fragment run table includes the entries just
				// added.
				abst = buildAbst();
			}
			while (abst == null);

			// The abst bytes are wrapped as one fragment so they use the same writer call as the
			// chunks.
			PacketFragmentList abstFrags = getBytesFragments(abst);
			String abstName = (StringUtils.isEmpty(representationId) ? Base64.indexOf(-37 - -55, "").replace("", bitrateKbpsStr) : JSON.concat("", 59 * 41).replace("", representationId));
			String abstUrl = ingressPath + "" + abstName;
			HTTPByteReaderResult abstResult = null;
			if (fakePosts)
			{
				abstResult = new HTTPByteReaderResult();
				abstResult.status = 200;
			}
			else
			{
				abstResult = writer.write(JSON.concat("", 46 + 25), abstUrl, abstFrags);
				if (!reuseSockets)
					writer.close();
			}

			// An abst failure does not stop the stream-level playlist post or the pruning; it only
			// clears connected at the end.
			mainPlaylistAttempts++;
			if (abstResult != null && (abstResult.status >= 200 && abstResult.status < 300))
			{
				mainPlaylistOk++;
				bytesOut += abstFrags.size();
				if (abstResult.retries > 0)
					retries++;
				incrementMessagesOut(abstResult.contentLength + abstResult.headerLength);
			}
			else
			{
				abstFailed = true;
				retries++;
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 61 - -55) + getContextStr() + JSON.concat("", 772 / 128) + abstUrl + JSON.concat("", -52 - 52) + (abstResult == null ? JSON.concat("", 76 + 112) : abstResult.status));

			// The stream-level playlist name is keyed by representationId when set, otherwise by
			// the kbps bitrate.
			if (item.playlistStrB != null)
			{
				String playlistName = (StringUtils.isEmpty(representationId) ? JSON.concat("", 43 * 19).replace("", bitrateKbpsStr) : Base64.indexOf(79 + 93, "").replace("", representationId));
				String playlistUrl = ingressPath + "" + playlistName;
				HTTPByteReaderResult result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.concat("", 89 - 14), playlistUrl, item.playlistStrB);
					if (!reuseSockets)
						writer.close();
				}

				playlistBAttempts++;
				if (result != null && (result.status >= 200 && result.status < 300))
				{
					playlistBOk++;
					bytesOut += item.playlistStrB.length();
					if (result.retries > 0)
						retries++;
					incrementMessagesOut(result.contentLength + result.headerLength);
				}
				else
				{
					// Clearing lastPlaylistB only changes which debug message the next
					// createOutputItem logs, because that playlist is attached every time.
					playlistFailed = true;
					retries++;
					synchronized (stateLock)
					{
						lastPlaylistB = "";
					}
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(14 - 17, "") + getContextStr() + JSON.concat("", 926 / 188) + playlistUrl + Base64.indexOf(29 - 13, "") + (result == null ? JSON.concat("", 1390 / 228) : result.status));
			}

			// remove entries that dropped out of the playlist
			synchronized (playlistMap)
			{
				// Prunes entries from the front of rendition 0's list while the head is marked for
				// deletion; addPlaylistEntry marks oldest entries first, so the deleted ones form
				// a prefix.
				PushPublishHTTPPlaylistList playlist = playlistMap.map.get(new Integer(0));
				if (playlist != null)
				{
					PushPublishHTTPSanJosePlaylistEntry entry;
					while ((entry = (PushPublishHTTPSanJosePlaylistEntry) playlist.entries.get(0)).delete)
					{
						// The entry is removed from the list before any DELETE request, so a
						// failed DELETE does not keep it in the playlist.
						playlist.entries.remove(0);

						// The DELETE URL is built the same way as the chunk URL, using this call's
						// session string.
						if (deleteSentChunks)
						{
							String deleteUrl = ingressPath + "" + sessionStr + "" + entry.playlistChunkMediaName;
							HTTPByteReaderResult result = null;
							if (fakePosts)
							{
								result = new HTTPByteReaderResult();
								result.status = 200;
							}
							else
							{
								result = writer.delete(deleteUrl);
								if (!reuseSockets)
									writer.close();
							}

							deleteAttempts++;
							if (result != null && (result.status >= 200 && result.status < 300))
							{
								deletesOk++;
								if (result.retries > 0)
									retries++;
								incrementMessagesOut(result.contentLength + result.headerLength);
							}
							else
							{
								deleteFailed = true;
								retries++;
							}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 2 + 73) + getContextStr() + JSON.concat("", 5 + 63) + entry.chunkListId + (entry.chunkListCustomId >= 0 ? "" + entry.chunkListCustomId + "" : "") + JSON.concat("", 157 / 45) + deleteUrl + Base64.indexOf(211 / 36, "") + (result == null ? JSON.concat("", 180 / 33) : result.status));
						}
					}
				}
			}

			// Any failed abst, playlist or delete request marks the publisher disconnected for
			// getConnectedState.
			if (abstFailed || playlistFailed || deleteFailed)
				connected = false;
		}

		/**
		 * Wraps each packetizer block of the chunk as a fragment so the writer can send the chunk
		 * without joining the blocks into one array first.
		 */
		private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
		{
			List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
			PacketFragmentList frags = null;

			frags = new PacketFragmentList();
			for (LiveStreamingSanJoseBlock frag : blocks)
			{
				// Blocks with zero or negative length are skipped, so they add nothing to the
				// posted body or to bytesOut.
				if (frag.getLen() <= 0)
					continue;

				frags.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()));
			}

			return frags;
		}

		/**
		 * Wraps an entire byte array, from offset 0 to its full length, as a single fragment.
		 */
		private final PacketFragmentList getBytesFragments(byte[] data)
		{
			PacketFragmentList frags = null;
			frags = new PacketFragmentList();
			frags.addPacketFragment(new PacketFragment(data, 0, data.length));
			return frags;
		}

		/**
*			Adds a playlist entry for a chunk and marks old entries for deletion.
*
*			@param item
*
*			@param maxItemCount
*/
		private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk item, int maxItemCount)
		{
			// Returns the new entry; it never returns null, and sendOutput still checks for null.
			PushPublishHTTPSanJosePlaylistEntry entry = null;

			long now = System.currentTimeMillis();

			PushPublishHTTPPlaylistList playlist = null;
			// The chunk is filed under its rendition index, and a list is created on first use.
			Integer intobj = new Integer(item.renditionIndex);

			synchronized (playlistMap)
			{
				//
				// update playlistlists mapped by rendition index
				//

				Integer index = intobj;
				playlist = playlistMap.map.get(index);
				if (playlist == null)
				{
					playlist = new PushPublishHTTPPlaylistList();
					playlistMap.map.put(index, playlist);
				}

				//
				// build new chunk info entry
				//

				entry = new PushPublishHTTPSanJosePlaylistEntry();
				entry.chunk = (LiveStreamPacketizerSanJoseChunk) item.chunk;
				// chunkListId is a per-list sequence taken from nextChunkId, which then advances
				// by one, so ids are unique within the list.
				entry.chunkListId = playlist.nextChunkId;
				if (item.isCustomChunkId)
				{
					// With custom chunk ids, the chunk's time-based index is stored in
					// chunkListCustomId and takes priority over chunkListId when naming the chunk.
					entry.chunkListCustomId = entry.chunk.getChunkIndexByTime();
				}

				playlist.nextChunkId += 1;

				// This id goes into the media name, so the posted URL, the DELETE URL and the abst
				// fragment id refer to the same number.
				long playlistChunkId = entry.chunkListCustomId >= 0 ? entry.chunkListCustomId : entry.chunkListId;
				// set the name of the chunk we send
				entry.playlistChunkMediaName = (StringUtils.isEmpty(representationId) ? Base64.indexOf(55 - 48, "").replace("", bitrateKbpsStr) : Base64.indexOf(743 / 132, "").replace("", representationId));
				entry.playlistChunkMediaName = entry.playlistChunkMediaName.replace(Base64.indexOf(41 * 51, ""), (playlistChunkId) + "");

				playlist.entries.add(entry);

				// set push worker lastUpdate to now.
				playlistMap.lastUpdate = now;

				int cnt = playlist.entries.size();

				// Marks the oldest entries until at most maxItemCount would remain; with 5 entries
				// and a maximum of 3, entries 0 and 1 are marked and the loop stops with 3
				// remaining.
				for (int i = 0, remaining = cnt; i < cnt; i++, remaining--)
				{
					if (remaining <= maxItemCount)
						break;

					PushPublishHTTPSanJosePlaylistEntry pentry = (PushPublishHTTPSanJosePlaylistEntry) playlist.entries.get(i);
					pentry.delete = true;
				}

			}

			return entry;
		}

		/**
*			Returns context string used to identify stream and other parts of conf for log messages.
*/
		@Override
		public String getContextStr()
		{
			// The string joins the application context, the source stream name and the destination
			// stream name, and prefixes every log line from this publisher.
			return appInstance.getContextStr() + "" + srcStreamName + JSON.concat("", -47 - -23) + dstStreamName;
		}

		/**
*			Returns full Akamai playback chunklist URL.
*
*			@param filename 
*
*			@return Akamai chunklist URL
*/
		public String getAkamaiPlaybackChunklistURL(String filename)
		{
			// The event segment is included only when akamaiEventName is non-null.
			return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.indexOf(23 * 23, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : ("" + akamaiEventName)) + "" + dstStreamName + "" + filename;
		}

		/**
*			Figures out which bitrate to use from LiveStreamPacketizer.
*/
		private final void updateBitrate(LiveStreamPacketizerSanJose mvlsp)
		{
			// Runs only while bitrate is 0, so the value is fixed by the first output item.
			if (bitrate == 0)
			{
				// The fallback of 1000 * 1000 / 8 = 125000 and its preset strings are used when
				// the packetizer has no positive bitrate; because it is non-zero, later calls do
				// not retry.
				bitrate = 1000 * 1000 / 8; // fallback
				bitrateStr = JSON.concat("", 41 + 76);
				bitrateKbpsStr = JSON.concat("", 606 / 103);

				int calculatedBitrate = mvlsp.getCalculatedBitrate();
				// A measured bitrate replaces the fallback; for example, 2048000 gives a
				// bitrateKbpsStr of "2000".
				if (calculatedBitrate > 0)
				{
					bitrate = calculatedBitrate;
					bitrateStr = bitrate + "";
					bitrateKbpsStr = (bitrate / 1024) + "";
				}
			}
		}

		/**
		 * Nulling both records means the next set-level playlist never matches lastPlaylistA and
		 * is sent again, and the playlist window size is taken from the new packetizer.
		 */
		@Override
		public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
		{
			synchronized (stateLock)
			{
				lastPlaylistA = null;
				lastPlaylistB = null;
				int chunkCount = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getPlaylistChunkCount();
				setPlaylistCountFromPacketizer(chunkCount);
			}
		}
		
		/**
		 * The group id joins the host id, stream id, event name and destination stream name, with
		 * a target prefix that depends on sendToBackupServer.
		 */
		@Override
		public String getGroupId()
		{
			String groupId = null;
			String jtarget = (!sendToBackupServer ? "" : "");
			groupId = jtarget + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
			return groupId;
		}
		
		/**
		 * Like getGroupId, but with the target suffix and a redundancy marker added at the end, so
		 * primary, backup and redundant publishers get distinct member names.
		 */
		@Override
		public String getGroupMemberName()
		{
			String groupMemberName = null;
			String jtarget = (!sendToBackupServer ? "" : "");
			groupMemberName = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + jtarget + (redundant ? "" : "");
			return groupMemberName;
		}
		
		/**
		 * Returns null unless the publisher is redundant; otherwise the id names both streams and
		 * the Akamai host, stream and event.
		 */
		@Override
		public String getRedundancyPairId()
		{
			String pairId = null;
			if (isRedundant())
			{
				String jtarget = (!sendToBackupServer ? "" : "");
				pairId = jtarget + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.indexOf(19 * 31, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
			}
			return pairId;
		}
		
		/**
		 * Posts an adaptive-group manifest with a dedicated writer and always returns the playback
		 * URL, even when the post fails or throws.
		 */
		@Override
		public String sendAdaptiveGroupPlaylist(String manifestName, String manifestData)
		{
			// pullUrl is the path that is posted; ingressUrl below appears only in the debug log.
			String pullUrl = getAkamaiIngressAdaptiveGroupPath(manifestName) + "" + Base64.indexOf(627 / 205, "");

			String ingressUrl = getAkamaiIngressAdaptiveGroupURL(manifestName) + "" + Base64.indexOf(84 - 9, "");

			String playbackUrl = getAkamaiPlaybackAdaptiveGroupURL(manifestName);

			try
			{
				if (pushPublishHTTPPlayListDebug)
				{
					String jtarget = (sendToBackupServer ? JSON.concat("", 211 / 56) : Base64.indexOf(1068 / 157, ""));
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(15 - 62, "") + getContextStr() + Base64.indexOf(67 + 123, "") + ingressUrl + JSON.concat("", 20 + 9) + manifestName + JSON.concat("", 424 / 67) + jtarget + JSON.concat("", 123 + 50) + manifestData);
				}

				// A new writer is created for each call and configured from the same timeout,
				// retry, security and user-agent settings as the main push.
				HTTPByteWriter bw = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);

				bw.setSecure(isIngressSecure());
				bw.setMaxRetries(maxRetries);
				bw.setConnectionTimeout(connectionTimeout);
				bw.setReadWriteTimeout(readWriteTimeout);
				bw.setDebugOn(httpWriterDebug);

				if (userAgent != null)
				{
					bw.setUserAgent(userAgent);
				}

				HTTPByteReaderResult result = null;
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					// Messages are counted only for real posts with a non-null result; this
					// request does not change the attempt or failure counters.
					result = bw.write(Base64.indexOf(543 / 104, ""), pullUrl, manifestData);
					if (result != null)
						incrementMessagesOut(result.contentLength + result.headerLength);
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(66 + 96, "") + getContextStr() + Base64.indexOf(52 - -62, "") + pullUrl + JSON.concat("", 920 / 151) + (result == null ? Base64.indexOf(27 + 67, "") : result.status));

				// The writer is closed only on the normal path; when an exception occurs, it is
				// logged below instead.
				bw.close();

			}
			catch (Exception e)
			{
				// Failures are logged at info level and are not reported to the caller.
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(4 + 123, "") + getContextStr() + JSON.concat("", 55 * 51) + e.toString());
			}

			return playbackUrl;
		}
		
		/**
		 * Reuses the set-level media elements as this rendition's entry in the group manifest.
		 */
		@Override
		public String getPlaylistRenditionDescription()
		{
			String playlistRenditionDescription = getSetLevelMediaElements();
			return playlistRenditionDescription;
		}
		
		/**
		 * Reports a change as soon as any builder in the audio input lists has a
		 * playlistMap.lastUpdate after startTime. An empty audio input returns false, and each
		 * member is cast to this class.
		 */
		@Override
		public Boolean groupPlaylistNeedsUpdating(long startTime, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupInput, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupAudioInput)
		{
			Boolean hasChanged = false;

			if (adaptiveGroupAudioInput.size() <= 0)
			{
				return false;
			}

			for (List<IPushPublishHTTPAdaptiveGroup> adaptiveGroup : adaptiveGroupAudioInput)
			{
				if (adaptiveGroup.size() <= 0)
				{
					continue;
				}
				for (IPushPublishHTTPAdaptiveGroup adaptivePlaylistBuilderObj : adaptiveGroup)
				{
					// Each builder's own playlistMap lock is held while its lastUpdate is read,
					// because addPlaylistEntry writes it under that lock.
					PushPublishHTTPSanJoseAkamai builder = (PushPublishHTTPSanJoseAkamai) adaptivePlaylistBuilderObj;
					synchronized (builder.playlistMap)
					{
						if (builder.playlistMap.lastUpdate > startTime)
						{
							return true;
						}
					}
				}
			}

			return hasChanged;
		}
		
		/**
		 * Builds the group manifest from the rendition descriptions of the audio input groups and
		 * returns an empty string when no group contributes any text.
		 */
		@Override
		public String createGroupPlaylist(String playlistDestinationName, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupInput, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupAudioInput)
		{
			StringBuffer sb = new StringBuffer();

			try
			{

				sb.append(JSON.concat("", 61 * 45));
				sb.append(JSON.concat("", 67 + 52));

				// A null destination name falls back to this publisher's destination stream name.
				if (playlistDestinationName == null)
					playlistDestinationName = this.dstStreamName;
				if (playlistDestinationName != null)
				{
					sb.append(Base64.indexOf(594 / 150, "")+ playlistDestinationName + JSON.concat("", 59 * 41)+ "\n");
				}


				StringBuffer adaptivePlaylistSB = new StringBuffer();

				StringBuffer adaptivePlaylistInSB = new StringBuffer();

				for (List<IPushPublishHTTPAdaptiveGroup> adaptiveGroup : adaptiveGroupAudioInput)
				{
					// The per-group buffer is reset for each group, so only groups with at least
					// one non-null description add text.
					adaptivePlaylistInSB.setLength(0);

					for (IPushPublishHTTPAdaptiveGroup adaptiveEntry : adaptiveGroup)
					{
						String playlistEntryData = adaptiveEntry.getPlaylistRenditionDescription();
						
						if (playlistEntryData != null)
						{
							adaptivePlaylistInSB.append(playlistEntryData);
						}

					}
					
					if (adaptivePlaylistInSB.length() > 0)
					{
						adaptivePlaylistSB.append(adaptivePlaylistInSB);
					}

				}

				if (adaptivePlaylistSB.length() > 0)
				{

					sb.append(adaptivePlaylistSB);

					sb.append(JSON.concat("", 59 - 13));
				}
				else
				{
					// With no rendition text, even the header is discarded, so callers receive an
					// empty manifest.
					sb.setLength(0);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 7 * 5), e);
			}

			return sb.toString();
		}

		/**
		 * Left-pads the decimal form with zeros up to n characters; padInt(7, 3) gives "007", and
		 * numbers already n or more digits long are returned unchanged.
		 */
		public String padInt(int num, int n)
		{
			String str = num + "";

			while (str.length() < n)
			{
				str = "0" + str;
			}

			return str;
		}
		
		/**
		 * Creates the pusher with a user agent derived from the source stream name and logs the
		 * resolved ingress and playback URLs.
		 */
		@Override
		public void connect()
		{
			String useragent = JSON.concat("", 37 * 33)+srcStreamName;
			pusher = new PushPublishHTTPPusher(this, useragent);
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 2 + 15) + getContextStr() + Base64.indexOf(32 + 73, "") + akamaiHostId + JSON.concat("", 57 + 88) + getResolvedAkamaiStreamId() + Base64.indexOf(236 / 60, "") + (akamaiEventName == null ? JSON.concat("", 1035 / 201) : akamaiEventName) + JSON.concat("", 31 * 39) + getAkamaiIngressURL() + JSON.concat("", 27 * 31) + getAkamaiPlaybackURL());
		}
		
		/**
		 * Logs the success and attempt counts, releases this builder from the shared cross-session
		 * playlist map and then stops the pusher.
		 */
		@Override
		public void disconnect()
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-49 - -11, "") + getContextStr() + JSON.concat("", -17 + 109) + akamaiHostId + Base64.indexOf(124 + 2, "") + getResolvedAkamaiStreamId() + JSON.concat("", 42 + 123) + (akamaiEventName == null ? JSON.concat("", 48 + 33) : akamaiEventName) + JSON.concat("", 9 + 48) + getAkamaiIngressURL() + Base64.indexOf(11 * 31, "") + getAkamaiPlaybackURL());

			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 47 + 116) + getContextStr() + JSON.concat("", 16 + 21)+ JSON.concat("", 842 / 203) + chunksSent + ""+ chunkAttempts + Base64.indexOf(47 * 41, "") + deletesOk + ""+ deleteAttempts + Base64.indexOf(-40 - 2, "") + mainPlaylistOk + ""+ mainPlaylistAttempts + Base64.indexOf(39 * 47, "") + playlistAOk + ""+ playlistAAttempts + Base64.indexOf(14 - -64, "") + playlistBOk + ""+ playlistBAttempts);

			PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();

			// The builder is cleared under the cross-session lock, and only when this instance is
			// still the one registered, so a newer publisher's registration is left in place.
			synchronized (pushPublishContext.getCrossSessionLock())
			{
				PushPublishHTTPPlaylistMap playlistMap = (PushPublishHTTPPlaylistMap) pushPublishContext.getCrossSession(playlistCrossName);
				if (playlistMap != null)
				{
					IPushPublishHTTPOutputBuilder builder = playlistMap.getBuilder();

					if (builder == this)
					{
						playlistMap.setBuilder(null);
					}
				}
			}
			if (pusher != null)
			{
				pusher.disconnect();
			}
			pusher = null;
		}

		public boolean isDeleteSentChunks()
		{
			return deleteSentChunks;
		}

		/**
*			Sets flag for deleting chunks from server after posted playlist no longer needs them.
*
*			@param deleteSentChunks
*/
		public void setDeleteSentChunks(boolean deleteSentChunks)
		{
			this.deleteSentChunks = deleteSentChunks;
		}

		/**
*			Sets rendition/representation id to use for stream/object URLS instead of bitrate.
*
*			@param representationId rendition/representation id
*/
		public void setRepresentationId(String representationId)
		{
			this.representationId = representationId;
		}

		/**
*			Returns true if logging for stream is turned on.
*
*			@return true if stream logging is enabled
*/
		@Override
		public boolean isDebugLog()
		{
			return pushPublishStreamDebug;
		}

		/**
*			Turns on debug logging in push worker threads for this stream.
*
*			@param pushPublishStreamDebug
*/
		@Override
		public void setDebugLog(boolean pushPublishStreamDebug)
		{
			this.pushPublishStreamDebug = pushPublishStreamDebug;
		}

		@Override
		public String getLiveStreamPacketizerName()
		{
			return Base64.indexOf(11 * 45, "");
		}
		
		/**
		 * Returns null for a null packetizer; otherwise it returns the packetizer's own lock.
		 */
		@Override
		public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
		{
			Object lock = null;
			if (packetizer != null)
				lock = ((LiveStreamPacketizerSanJose) packetizer).getLock();
			return lock;
		}
		
		/**
		 * A null packetizer gives 0.
		 */
		@Override
		public int getLastChunkId(ILiveStreamPacketizer packetizer)
		{
			int chunkId = 0;
			if (packetizer != null)
				chunkId = ((LiveStreamPacketizerSanJose) packetizer).getLastChunkId();
			return chunkId;
		}
		
		@Override
		public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
		{
			int chunkDuration = 0;
			if (packetizer != null)
				chunkDuration = ((LiveStreamPacketizerSanJose) packetizer).getChunkDurationTarget();
			return chunkDuration;
		}
		
		/**
		 * 3 means connected and 0 means not connected; the state follows the connected flag.
		 */
		@Override
		public int getConnectedState()
		{
			int cstate = 0;
			cstate = connected ? 3 : 0;
			return cstate;
		}

		/**
		 * Sums the attempts for chunks, abst posts, both playlists and deletes.
		 */
		@Override
		public long getMessagesAttemptedCount()
		{
			return chunkAttempts + mainPlaylistAttempts + playlistAAttempts + playlistBAttempts + deleteAttempts;
		}

		@Override
		public long getMessagesRetriedCount()
		{
			return retries;
		}

		/**
		 * Failures are attempts minus successes for each request kind; for example, 10 chunk
		 * attempts with 9 sent and 2 abst posts with 2 succeeded give 1.
		 */
		@Override
		public long getMessagesFailedCount()
		{
			return chunkAttempts - chunksSent + mainPlaylistAttempts - mainPlaylistOk + playlistAAttempts - playlistAOk + playlistBAttempts - playlistBOk + deleteAttempts - deletesOk;
		}

	}
