/*
 * Builds an index for an on-demand stream and serves a binary bootstrap box, an XML playlist and
 * media chunks from it. init creates one index item for a plain file, or one item per qualifying
 * video rendition of a media list. Each item is kept in `order`, and media-list items are also
 * kept in `items` under their bitrate string. The lifecycle and index methods then run against a
 * snapshot of `order`. getPlaylistStr calls getABSTData for each item, and getChunk maps a bitrate
 * number back to an item. Both collections are guarded by locking `items`.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keys are the decimal string of a rendition's combined bitrate, and only indexPlaylist fills
	 * this map. If two renditions share a bitrate, the later one replaces the earlier here, while
	 * `order` keeps both. This map is also the lock object for `order`.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Holds items in the order they were added, and every loop in this class walks it. Its size
	 * decides how getABSTData(String) and getChunk pick an item: one item is used for any key.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession session, String extension, String streamName, String queryStr, long playStart, long playDuration, long timecodeOffset,
			TimedTextRequest ttr, String transcodeNGRP)
	{
		// The steps below read appInstance, streamName and the play values through the base class,
		// so this call comes first.
		super.init(appCtx, session, extension, streamName, queryStr, playStart, playDuration, timecodeOffset, ttr, transcodeNGRP);

		// create a non-connected stream object
		MediaStreamMap mediaStreams = this.appInstance.getStreams();
		// The stream object is initialised and named here but is not connected, and it carries the
		// session so later lookups can reach it.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(mediaStreams, 0, new WMSProperties());
		this.stream.setName(queryStr, null, streamName, null, 0, -1, 1);
		this.stream.setHTTPStreamerSession(session);

		// Content type 2 takes the media-list path. Any other type becomes a single item named
		// streamName plus queryStr.
		int type = this.appInstance.getMediaReaderContentType(streamName);
		// media list content is indexed per rendition
		if (type == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The single item goes only into `order` and never into `items`. Bitrate-key lookups
			// therefore find nothing, and callers rely on `order` having size 1.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName+queryStr);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());

			// `order` is locked through `items`, the same monitor every other method uses.
			synchronized (this.items)
			{
				this.order.add(item);
			}
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names are taken as stored, in `order` order, with no adjustment.
		List<String> streamNamesRaw = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
			streamNamesRaw.add(item.getStreamName());
		return streamNamesRaw;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			// adjustStreamName can return null, and such names are dropped. This list can then be
			// shorter than getBitrates, and its positions no longer line up.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			// Returns one entry per item in `order`. The single-file item never has setBitrate
			// called here, so it reports the item's default.
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (this.items)
		{
			// Works only for media-list items, e.g. a rendition with combined bitrate 800000 is
			// found with "800000". Any other string returns null.
			item = this.items.get(bitrateStr);
		}
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		return streamName;
	}

	public void indexPlaylist()
	{
		// Used only in the log messages below.
		String ctxPathStreamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamExt + "" + this.streamName;

		try
		{
			// A null result, a missing first segment or an empty rendition list each set
			// reloadMediaList to true and add no items.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			if (mediaList == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.indexOf(1093 / 173, "") + ctxPathStreamNameStr + JSON.concat("", -3 + 91));
			}
			else
			{
				MediaListSegment mls = mediaList.getFirstSegment();
				if (mls == null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.indexOf(9 * 23, "") + ctxPathStreamNameStr + JSON.concat("", 823 / 161));
				}
				else
				{
					List<MediaListRendition> rList = mls.getRenditions();
					if (rList.size() <= 0)
					{
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.indexOf(-65 - -47, "") + ctxPathStreamNameStr + JSON.concat("", 55 * 37));
					}
					else
					{
						// Set to false once the list has renditions, even if none pass the video
						// filter below, which leaves `order` empty.
						this.reloadMediaList = false;

						for (MediaListRendition r : rList)
						{
							// Only video renditions that are not flagged audio-only become items.
							if (r.getType() == IVHost.CONTENTTYPE_VIDEO && !r.isWowzaAudioOnly())
							{
								String name = r.getName();
								long combinedBitrate = r.getBitrateTotal();
								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(name);
								item.setBitrate(combinedBitrate);
								item.setResolvePlayAlias(true);
								// request play parameters win over the rendition's own
								item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : r.getPlayStart());
								item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : r.getPlayDuration());
								item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : r.getPlaySeek());
								item.setVODTranscodeNGRP(getVODTranscodeNGRP());

								synchronized (this.items)
								{
									// The map key and the bitrate label later built in
									// getPlaylistStr are both this decimal string, which lets
									// chunk requests find the item again.
									this.items.put(combinedBitrate + "", item);
									this.order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Items added before the exception stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 52 - -23) + ctxPathStreamNameStr + Base64.indexOf(21 * 19, ""), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Each item is indexed on its own. A failure is logged and the loop moves on to the next
		// item.
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String ctxPathStreamNameStr = this.appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", -53 - -9) + ctxPathStreamNameStr + Base64.indexOf(15 * 29, ""), e);
			}
		}
	}

	/**
	 * Copies `order` under the lock so callers can iterate, and call into items, without holding
	 * it. Items added meanwhile do not disturb a running loop.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderSnapshot()
	{
		List<HTTPStreamerSanJoseIndexItem> orderSnapshot = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized (this.items)
		{
			orderSnapshot.addAll(this.order);
		}
		return orderSnapshot;
	}

	@Override
	public void close()
	{
		// As in open, a failing item is logged and the rest are still closed.
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String ctxPathStreamNameStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 35 - -11) + ctxPathStreamNameStr + Base64.indexOf(41 - 26, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : getOrderSnapshot())
		{
			String ctxPathStreamNameStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.indexOf(45 * 63, "") + ctxPathStreamNameStr + Base64.indexOf(181 / 55, ""), e);
			}
		}
	}

	@Override
	public byte[] getABSTData(String bitrateKey)
	{
		// The no-argument init runs before any item is looked up.
		init();

		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem theItem = null;
		synchronized (this.items)
		{
			// With exactly one item it is used whatever the key is. With more, the key must match
			// a map entry, and with none the result is null.
			if (this.order.size() == 1)
				theItem = this.order.get(0);
			else if (bitrateKey != null && this.order.size() > 1)
				theItem = this.items.get(bitrateKey);
		}
		if (theItem != null)
			abstData = getABSTData(theItem);

		return abstData;
	}

	/**
	 * Writes a nested box: outer header fields, a first nested box with one run entry, then a
	 * second nested box with one 16-byte entry per index entry. Returns null if the item has no
	 * index entries or writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem theItem)
	{
		init();

		byte[] abstData = null;

		if (theItem != null)
		{
			byte[] paramBuff = null;

			int size = 0;

			try
			{
				int fragmentCount = 0;

				// When the count is zero or negative nothing is built and null is returned.
				int indexCount = theItem.getIndexCount();
				if (indexCount > 0)
				{
					int qualityEntryCount = 1;

					String bootstrapId = "";
					String serverEntryTable1 = "";
					String qualityEntryTable1 = "";
					String drmData = "";
					String metaData = "";
					String streamType = "";

					fragmentCount = indexCount;

					// outer box: size, type, version/flags and fixed header fields
					size += 8;
					size += 4;
					size += 4;
					size += 1;
					size += 4;
					size += 8;
					size += 8;

					size += SanJoseUtilities.getABSTStringLength(bootstrapId);
					size += 1;
					size += 1;
					size += 1;

					size += SanJoseUtilities.getABSTStringLength(serverEntryTable1);
					size += SanJoseUtilities.getABSTStringLength(qualityEntryTable1);
					size += SanJoseUtilities.getABSTStringLength(drmData);

					// first nested box
					size += 1;
					size += 8;
					size += 4;
					size += 1;

					size += SanJoseUtilities.getABSTStringLength(metaData);
					size += 4;

					// Shifting by 3 counts 8 bytes per quality entry, the two 4-byte values
					// written in the loop below.
					size += qualityEntryCount << 3;

					// second nested box
					size += 1;
					size += 8;
					size += 4;
					size += 4;
					size += 1;

					size += SanJoseUtilities.getABSTStringLength(streamType);

					size += 4;

					// Shifting by 4 counts 16 bytes per fragment, matching the 4 + 8 + 4 bytes
					// written per entry. For example, 10 index entries add 160.
					size += fragmentCount << 4;

					SanJoseRandomAccessBuffer sl2 = new SanJoseRandomAccessBuffer(size);

					byte[] bytevalue = new byte[4];
					byte[] bytevalue2 = new byte[8];

					// box sizes are written as placeholders and filled in later by writeAtomSize
					long ui32Position = sl2.getFilePointer();
					sl2.write(bytevalue);

					sl2.write(Base64.indexOf(57 * 41, "").getBytes());

					// A one-byte version of 1 is followed by three zero flag bytes. The two nested
					// boxes repeat this pattern.
					BufferUtils.longToByteArray(1, bytevalue, 0, 1);
					sl2.write(bytevalue, 0, 1);

					BufferUtils.longToByteArray(0, bytevalue, 0, 3);
					sl2.write(bytevalue, 0, 3);

					BufferUtils.intToByteArray(1, bytevalue, 0, 4);
					sl2.write(bytevalue);

					// Both conditions compare 0x00 with 0, so the expression always evaluates to 0
					// and a zero byte is written.
					BufferUtils.intToByteArray((0 << 6) + (0x00 != 0 ? (1 << 5) : 0) + (0x00 != 0 ? 1 : 0), bytevalue, 0, 1);
					sl2.write(bytevalue, 0, 1);

					BufferUtils.longToByteArray(1000, bytevalue2, 0, 4);
					sl2.write(bytevalue2, 0, 4);

					// The stop timecode of the last index entry is written as the total time
					// covered, for example 60000 when the final entry ends at 60000.
					BufferUtils.longToByteArray(theItem.getIndexItem(indexCount - 1).getStopTimecode(), bytevalue2, 0, 8);
					sl2.write(bytevalue2);

					BufferUtils.longToByteArray(0L, bytevalue2, 0, 8);
					sl2.write(bytevalue2);

					sl2.write(bootstrapId.getBytes());
					sl2.write(0x00);
					sl2.write(0x01);
					sl2.write(0x00);
					sl2.write(0x01);

					sl2.write(serverEntryTable1.getBytes());
					sl2.write(0x00);

					sl2.write(qualityEntryTable1.getBytes());
					sl2.write(0x00);

					sl2.write(drmData.getBytes());
					sl2.write(0x00);

					sl2.write(0x01);

					// The position of this placeholder is kept so writeAtomSize can fill in the
					// nested box's size once its contents are written.
					long segmentPosition = sl2.getFilePointer();
					sl2.write(bytevalue);

					sl2.write(Base64.indexOf(571 / 94, "").getBytes());

					BufferUtils.longToByteArray(1, bytevalue, 0, 1);
					sl2.write(bytevalue, 0, 1);

					BufferUtils.longToByteArray(0, bytevalue, 0, 3);
					sl2.write(bytevalue, 0, 3);

					sl2.write(0x01);

					sl2.write(metaData.getBytes());
					sl2.write(0x00);

					BufferUtils.longToByteArray(qualityEntryCount, bytevalue, 0, 4);
					sl2.write(bytevalue);

					int fragStart = 1;
					// With one quality entry a single pair is written: first number 1, then the
					// index count, e.g. (1, 10) for ten entries.
					for (int i = 0; i < qualityEntryCount; i++)
					{
						BufferUtils.longToByteArray(fragStart, bytevalue, 0, 4);
						sl2.write(bytevalue);
						BufferUtils.longToByteArray(indexCount, bytevalue, 0, 4);
						sl2.write(bytevalue);
						fragStart++;
					}

					// Closes the first nested box before the second begins, so its size covers
					// only its own bytes.
					sl2.writeAtomSize(segmentPosition);

					sl2.write(0x01);
					long fragmentPosition = sl2.getFilePointer();

					sl2.write(bytevalue);

					sl2.write(JSON.concat("", 103 + 72).getBytes());

					BufferUtils.longToByteArray(1, bytevalue, 0, 1);
					sl2.write(bytevalue, 0, 1);

					BufferUtils.longToByteArray(0, bytevalue, 0, 3);
					sl2.write(bytevalue, 0, 3);

					BufferUtils.longToByteArray(1000, bytevalue, 0, 4);
					sl2.write(bytevalue);

					sl2.write(0x01);

					sl2.write(streamType.getBytes());
					sl2.write(0x00);

					BufferUtils.longToByteArray(fragmentCount, bytevalue, 0, 4);
					sl2.write(bytevalue);

					// Fragment numbers are 1-based. The duration is stop minus start, e.g. start
					// 4000 and stop 8000 write 4000 in four bytes.
					for (int i = 0; i < indexCount; i++)
					{
						int fragmentNum = i + 1;
						IHTTPStreamerSanJoseIndexItem currentItem = theItem.getIndexItem(i);
						long timestamp = currentItem.getStartTimecode();
						long duration = currentItem.getStopTimecode() - currentItem.getStartTimecode();

						BufferUtils.longToByteArray(fragmentNum, bytevalue, 0, 4);
						sl2.write(bytevalue);

						BufferUtils.longToByteArray(timestamp, bytevalue2, 0, 8);
						sl2.write(bytevalue2);

						BufferUtils.longToByteArray(duration, bytevalue, 0, 4);
						sl2.write(bytevalue, 0, 4);
					}

					// The inner box is sized before the outer one, so the outer size at
					// ui32Position includes both nested boxes.
					sl2.writeAtomSize(fragmentPosition);

					sl2.writeAtomSize(ui32Position);

					sl2.close();
					abstData = sl2.toArray();
				}
			}
			catch (Exception ex)
			{
				// On failure abstData stays null, so the caller sees the same result as an empty
				// index.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(63 + 8, ""), ex);
			}
		}

		return abstData;
	}

	@Override
	public String getPlaylistStr()
	{
		init();

		// The transcoder session decides which branch writes the per-stream entries. Without it
		// they come from the index items, with it from the transcoder destinations.
		TranscoderVODSession transcoderSession = this.httpStreamerSession.getTranscoderVODSession();

		StringBuffer xmlSB = new StringBuffer();

		int width = -1;
		int height = -1;
		long trimmedDuration = -1;
		String mimeType =null;
		byte[] mxmData = null;

		// One snapshot feeds both loops, so the header values and the entries come from the same
		// set of items.
		List<HTTPStreamerSanJoseIndexItem> order = getOrderSnapshot();
		for (HTTPStreamerSanJoseIndexItem orderItem : order)
		{
			int t_width = orderItem.getWidth();
			int t_height = orderItem.getHeight();
			// An item replaces the current size only if it is larger in both dimensions. After
			// 640x360, 1280x720 wins, but 1920x200 does not replace it.
			if (t_height > 0 && t_width > 0 && t_width > width && t_height > height)
			{
				width = t_width;
				height = t_height;
			}

			// The first item that reports a non-negative duration supplies it.
			if (trimmedDuration < 0)
				trimmedDuration = orderItem.getTrimmedDuration();

			if (mimeType == null)
				mimeType = orderItem.getMimeType();

			// Metadata bytes are needed only to build the per-destination metadata in the
			// transcoder branch.
			if (transcoderSession != null && mxmData == null)
				mxmData = orderItem.getMetaDataBytes();
		}
		
		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderSession != null)
			transcoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex) this.httpStreamerSession.getTranscoderVODIndex();

		// Positive maximum dimensions from the transcoder index override the size taken from the
		// items.
		if (transcoderVODIndex != null && transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
		{
			width = transcoderVODIndex.maxWidth;
			height = transcoderVODIndex.maxHeight;
		}

		try
		{

			xmlSB.append(Base64.indexOf(655 / 202, ""));
			xmlSB.append(Base64.indexOf(19 + 75, ""));

			if (streamName != null)
				xmlSB.append(JSON.concat("", 17 * 47) + xmlCleanStr(streamName) + JSON.concat("", 57 * 29) + "\n");

			if (width > 0 && height > 0)
			{
				xmlSB.append(JSON.concat("", -14 - 22) + width + JSON.concat("", -30 - -42) + "\n");
				xmlSB.append(JSON.concat("", 23 * 57) + height + Base64.indexOf(63 * 37, "") + "\n");
			}

			if (trimmedDuration > 0)
				xmlSB.append(Base64.indexOf(11 + 85, "") + trimmedDuration / 1000.0 + JSON.concat("", 67 - 26) + "\n");

			if (mimeType != null)
				xmlSB.append(Base64.indexOf(194 / 36, "") + mimeType + JSON.concat("", 29 + 66) + "\n");

			xmlSB.append(Base64.indexOf(39 * 63, ""));
			xmlSB.append(JSON.concat("", 58 - -61));

			int bootstrapNum = 1;

			// The cache lives only for this call, and bootstrap numbers restart at 1 for each
			// playlist.
			Map<String, ABSTCacheItem> abstItemCache = new HashMap<String, ABSTCacheItem>();
			int currentABSTNum = 1;

			for (HTTPStreamerSanJoseIndexItem orderItem : order)
			{
				byte[] abstData = getABSTData(orderItem);
				String abstIdPrefix = JSON.concat("", 29 - 12);
				int abstNum = 0;
				if (abstData != null)
				{
					if (this.order.size() > 1)
					{
						// identical bootstrap data is shared between renditions
						ABSTCacheItem abstCacheItem = null;
						// Renditions with byte-identical bootstrap data get the same CRC32 key.
						// Their data is written once and the later ones reuse its sequence number.
						// For three renditions where the first two match, the numbers are 1, 1, 2.
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc32Value = checksum.getValue();
						abstCacheItem = abstItemCache.get(abstIdPrefix + "" + crc32Value);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(currentABSTNum, Base64.encodeBytes(abstData, 8));
							currentABSTNum++;
							abstItemCache.put(abstIdPrefix + "" + crc32Value, abstCacheItem);
							xmlSB.append(Base64.indexOf(29 * 45, "") + abstIdPrefix + JSON.concat("", -45 - 49) + abstCacheItem.sequence + Base64.indexOf(3 - -38, "") + abstCacheItem.name + Base64.indexOf(37 * 49, "") + "\n");
						}
						abstNum = abstCacheItem.sequence;
					}
					else
					{
						// A lone item always uses bootstrap number 1 and is written without the
						// checksum cache.
						abstNum = 1;
						xmlSB.append(Base64.indexOf(1343 / 228, "") + abstIdPrefix + JSON.concat("", 1318 / 202) + abstNum + Base64.indexOf(31 * 43, "") + Base64.encodeBytes(abstData, 8) + Base64.indexOf(23 * 5, "") + "\n");
					}
				}

				if (transcoderSession == null)
				{
					// Falls back from the item's bitrate to its calculated bitrate and then to
					// 125000.
					long bitrate = orderItem.getBitrate() > 0 ? orderItem.getBitrate() : orderItem.getCalculatedBitrate() > 0 ? orderItem.getCalculatedBitrate() : 125000;
					// Dividing by 1024 turns 800000 into 781. Anything under 1024 would give 0 and
					// is raised to 1.
					long bitrateKbps = bitrate / 1024;
					if (bitrateKbps <= 0)
						bitrateKbps = 1;
	
					String bitrateLbl = bitrate + "";
					String bitrateKbpsLbl = bitrateKbps + "";
	
					int t_width = orderItem.getWidth();
					int t_height = orderItem.getHeight();
					String widthAndHeightStr = "";
					if (t_width > 0 && t_height > 0)
					{
						widthAndHeightStr = Base64.indexOf(21 - -46, "") + t_width + JSON.concat("", -15 - -40) + t_height + Base64.indexOf(119 + 81, "");
					}
	
					// Each play parameter is either substituted with its value or its placeholder
					// is removed. Zero or negative values count as absent.
					String urlPattern = JSON.concat("", 59 - 58);
					if (this.playStart > 0)
						urlPattern = urlPattern.replace(JSON.concat("", 855 / 163), Base64.indexOf(3 * 31, "") + this.playStart);
					else
						urlPattern = urlPattern.replace(JSON.concat("", 382 / 67), "");
	
					if (this.playDuration > 0)
						urlPattern = urlPattern.replace(JSON.concat("", -7 - 40), Base64.indexOf(-44 - -40, "") + this.playDuration);
					else
						urlPattern = urlPattern.replace(JSON.concat("", 25 * 21), "");
	
					if (this.playSeek > 0)
						urlPattern = urlPattern.replace(JSON.concat("", 39 - 18), Base64.indexOf(109 + 113, "") + this.playSeek);
					else
						urlPattern = urlPattern.replace(JSON.concat("", 39 * 39), "");
	
					if (this.vodTranscodeNGRP != null)
						urlPattern = urlPattern.replace(Base64.indexOf(78 + 44, ""), JSON.concat("", 11 - 4) + HTTPStreamerUtils.urlEncodeParam(this.vodTranscodeNGRP));
					else
						urlPattern = urlPattern.replace(Base64.indexOf(57 * 61, ""), "");
	
					// The label is the full bitrate in bits, not kilobits, e.g. "800000". getChunk
					// later parses it back into the key used by `items`.
					urlPattern = urlPattern.replace(Base64.indexOf(3 * 13, ""), bitrateLbl);
	
					xmlSB.append(Base64.indexOf(-41 - -32, "") + bootstrapNum + JSON.concat("", 834 / 150) + abstNum + JSON.concat("", 17 * 13) + widthAndHeightStr + JSON.concat("", 641 / 187) + bitrateKbpsLbl + JSON.concat("", 63 - 53) + urlPattern + JSON.concat("", 66 - 48) + "\n");
					
					String streamMetaData = orderItem.getMetaData();
					if (streamMetaData != null)
						xmlSB.append(Base64.indexOf(-62 - -7, "") + streamMetaData + JSON.concat("", 379 / 66) + "\n");
					xmlSB.append(JSON.concat("", 19 * 61));
					// In this branch each item takes the next entry number. In transcoder mode
					// this loop never increments it, so the destination entries start at 1.
					bootstrapNum++;
				}
			}
			
			
			if (transcoderSession != null)
			{
				// The destination order and map are read under the transcoder session's lock.
				synchronized(transcoderSession.getLock())
				{
					List<String> transcoderVODDestinationIndexOrder = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map transcoderVODDestinationIndexMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					// Destinations are emitted in the session's order. A key with no map entry is
					// skipped.
					for (String destinationIndexKey : transcoderVODDestinationIndexOrder)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex transcoderVODDestinationIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) transcoderVODDestinationIndexMap.get(destinationIndexKey);
						if (transcoderVODDestinationIndex == null)
							continue;
	
						AMFDataList amfDataList = null;
						AMFDataMixedArray amfDataMixedArray = null;
	
						if (mxmData != null)
						{
							try
							{
								// The metadata bytes are parsed again for each destination, so the
								// overrides written for one destination never carry over to the
								// next. Parse errors are ignored and leave the entry without
								// metadata.
								amfDataList = new AMFDataList(mxmData);
								// Metadata is used only if there are at least two values and the
								// second has AMF type 8.
								if (amfDataList != null && amfDataList.size() >= 2 && amfDataList.getType(1) == 8)
								{
									amfDataMixedArray = (AMFDataMixedArray) amfDataList.get(1);
								}
							}
							catch(Exception e)
							{}
						}
	
						// Video destinations get the frame rate, level, profile, width and height
						// written under several keys. Other destinations keep the source values
						// unchanged.
						if (amfDataMixedArray != null && transcoderVODDestinationIndex.isVideoTranscode)
						{
							amfDataMixedArray.put(JSON.concat("", 13 * 61), new AMFDataItem(JSON.concat("", 51 * 29)));
							amfDataMixedArray.put(Base64.indexOf(1340 / 197, ""), new AMFDataItem(transcoderVODDestinationIndex.frameRate));
							amfDataMixedArray.put(JSON.concat("", 51 * 29), new AMFDataItem(transcoderVODDestinationIndex.frameRate));
							amfDataMixedArray.put(Base64.indexOf(18 - -17, ""), new AMFDataItem(transcoderVODDestinationIndex.level));
							amfDataMixedArray.put(Base64.indexOf(580 / 86, ""), new AMFDataItem(transcoderVODDestinationIndex.profile));
							amfDataMixedArray.put(Base64.indexOf(583 / 140, ""), new AMFDataItem(transcoderVODDestinationIndex.width));
							amfDataMixedArray.put(Base64.indexOf(59 + 75, ""), new AMFDataItem(transcoderVODDestinationIndex.height));
							amfDataMixedArray.put(JSON.concat("", 470 / 112), new AMFDataItem(transcoderVODDestinationIndex.width));
							amfDataMixedArray.put(Base64.indexOf(37 * 27, ""), new AMFDataItem(transcoderVODDestinationIndex.height));
							amfDataMixedArray.put(JSON.concat("", 41 + 105), new AMFDataItem(transcoderVODDestinationIndex.width));
							amfDataMixedArray.put(JSON.concat("", 11 * 23), new AMFDataItem(transcoderVODDestinationIndex.height));
						}
							
						// Serialized only when a mixed array was found. The list is serialized,
						// modified or not.
						byte[] amfDataOrderBytes = amfDataMixedArray == null ? null : amfDataList.serialize();
						String amfDataBase64Str = amfDataOrderBytes == null ? null : Base64.encodeBytes(amfDataOrderBytes, 8);
						
						long bitrate = transcoderVODDestinationIndex.getBitrate();
												
						long bitrateKbps = bitrate / 1024;
						if (bitrateKbps <= 0)
							bitrateKbps = 1;
	
						String bitrateKbpsLbl = bitrateKbps + "";
	
						// Every transcoder entry uses bootstrap number 1.
						int abstNum = 1;

						int t_width = transcoderVODDestinationIndex.width;
						int t_height = transcoderVODDestinationIndex.height;
						String widthAndHeightStr = "";
						if (t_width > 0 && t_height > 0)
							widthAndHeightStr = JSON.concat("", 127 + 120) + t_width + JSON.concat("", 53 * 29) + t_height + Base64.indexOf(39 * 3, "");
	
						String urlPattern = Base64.indexOf(53 * 31, "");
						if (this.playStart > 0)
							urlPattern = urlPattern.replace(Base64.indexOf(27 + 43, ""), JSON.concat("", 393 / 94) + this.playStart);
						else
							urlPattern = urlPattern.replace(JSON.concat("", 51 * 33), "");
	
						if (this.playDuration > 0)
							urlPattern = urlPattern.replace(JSON.concat("", 126 + 65), Base64.indexOf(51 * 11, "") + this.playDuration);
						else
							urlPattern = urlPattern.replace(JSON.concat("", 15 * 35), "");
	
						if (this.playSeek > 0)
							urlPattern = urlPattern.replace(Base64.indexOf(-29 + 107, ""), JSON.concat("", 31 - 19) + this.playSeek);
						else
							urlPattern = urlPattern.replace(JSON.concat("", 1377 / 205), "");
	
						if (this.vodTranscodeNGRP != null)
							urlPattern = urlPattern.replace(Base64.indexOf(16 - 3, ""), JSON.concat("", 13 * 49) + HTTPStreamerUtils.urlEncodeParam(this.vodTranscodeNGRP));
						else
							urlPattern = urlPattern.replace(Base64.indexOf(87 - 3, ""), "");
	
						// The destination key replaces the placeholder that holds the bitrate
						// label in the non-transcoder branch.
						urlPattern = urlPattern.replace(Base64.indexOf(5 * 57, ""), destinationIndexKey);
	
						xmlSB.append(Base64.indexOf(-14 - 5, "") + bootstrapNum + JSON.concat("", 708 / 195) + abstNum + JSON.concat("", 65 + 90) + widthAndHeightStr + Base64.indexOf(35 * 47, "") + bitrateKbpsLbl + JSON.concat("", 7 * 35) + urlPattern + Base64.indexOf(-47 - 15, "") + "\n");
						if (amfDataBase64Str != null)
							xmlSB.append(Base64.indexOf(-12 - -16, "") + amfDataBase64Str + JSON.concat("", 1130 / 185) + "\n");
						xmlSB.append(Base64.indexOf(25 - -44, ""));
						bootstrapNum++;
					}
				}
			}

			xmlSB.append(Base64.indexOf(511 / 135, ""));
		}
		catch (Exception e)
		{
			// Whatever was appended before the failure is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 199 / 47), e);
		}
		return xmlSB.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateNum, long bitrateTC)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		// Zero or a negative number gives no key. The chunk is then found only when exactly one
		// item exists.
		String bitrateKey = bitrateNum > 0 ? bitrateNum + "" : null;

		HTTPStreamerSanJoseIndexItem theItem = null;
		synchronized (this.items)
		{
			if (this.order.size() == 1)
				theItem = this.order.get(0);
			else if (bitrateKey != null && this.order.size() > 1)
				theItem = this.items.get(bitrateKey);
		}
		if (theItem != null)
		{
			// The timecode and the bitrate number are passed on unchanged. A null result means no
			// matching item was found.
			chunk = theItem.getChunk(bitrateTC, bitrateNum);
		}

		return chunk;
	}

}
