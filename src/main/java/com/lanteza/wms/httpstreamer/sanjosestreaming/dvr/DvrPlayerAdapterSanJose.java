/*
 * Turns recorded DVR content into the San Jose delivery form: a binary bootstrap box describing
 * the fragment timeline, fragment payloads built from a stream's audio, video and data chunks, and
 * XML manifests for one stream or for several bitrates. Playlist requests are first mapped onto
 * the DVR time scale and manifest entries are pulled through the base class's getEntries; the
 * bootstrap and multi-bitrate manifest paths then align them with dvrEntriesToShiftedEntries
 * before serializing. Fragment assembly runs packets through toPacketHolder, addPacketHolder,
 * encryptAndAddHolder and addHolderBlock in that order. The encryptor and the sequence counter are
 * instance state shared by every call on one adapter. A new context built from the DVR properties
 * supplies time scale, paths and tolerances on each call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	/**
	 * When non-null, every block passed through encryptAndAddHolder is replaced by its ciphertext;
	 * while null, blocks are stored as they are.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Bootstrap sequence counter, post-incremented each time buildMbrAbst writes a box, whether
	 * for a single stream or a multi-bitrate one.
	 */
	private int sequence = 0;
	
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(Base64.indexOf(50 - 33, ""), debug);
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.indexOf(346 / 74, ""), debug);
		}
		return debug;
	}

	/**
	 * Converts one holder into a framed block and appends it. Audio and video holders flagged as
	 * codec config are dropped. The config holders built by generateVideoConfigHolder and
	 * generateAudioConfigHolder pass false for that flag, so they get through. Holders of any
	 * other type are converted unconditionally. The original payload length is copied onto the
	 * wrapper so the chunk's data size counts media bytes, not framing. A null block from
	 * holderToRTMPBlock skips the packet without error.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk curPacketizerChunk, SanJosePacketHolder pktHolder)
	{
		byte[] rtmpBlock = null;
		if (pktHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!pktHolder.isCodecConfig())
			{
				rtmpBlock = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if (rtmpBlock != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, pktHolder.getTimecode());
					tsHolder.setDataLen(pktHolder.getDataLen());
					encryptAndAddHolder(curPacketizerChunk,tsHolder);
				}
			}
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!pktHolder.isCodecConfig())
			{
				rtmpBlock = SanJoseUtilities.holderToRTMPBlock(pktHolder);
				if (rtmpBlock != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, pktHolder.getTimecode());
					tsHolder.setDataLen(pktHolder.getDataLen());

					// Video wrappers carry the key-frame flag so addHolderBlock can count key
					// frames in the chunk.
					if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
						tsHolder.setKey(pktHolder.isKey());
					
					encryptAndAddHolder(curPacketizerChunk,tsHolder);
				}
			}
		}
		else
		{
			rtmpBlock = SanJoseUtilities.holderToRTMPBlock(pktHolder);
			if (rtmpBlock != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(pktHolder.getType(), pktHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, pktHolder.getTimecode());
				tsHolder.setDataLen(pktHolder.getDataLen());
				encryptAndAddHolder(curPacketizerChunk,tsHolder);
			}
		}
	}
	/**
	 * With an encryptor set, the holder's range (offset, length) is replaced by the ciphertext
	 * starting at offset 0. If encryption returns null, the plaintext is kept and still appended.
	 * A null holder adds nothing.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk curPacketizerChunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = tsHolder.getBlock();
				int offset = tsHolder.getOffset();
				int len = tsHolder.getLen();
				byte[] ciphertext = encryptor.encryptChunk(block, offset, len, true);
				if (ciphertext != null)
				{
					tsHolder.setBlock(ciphertext);
					tsHolder.setOffset(0);
					tsHolder.setLen(ciphertext.length);
				}
			}
			addHolderBlock(curPacketizerChunk, tsHolder);
		}
	}
	/**
	 * Updates the chunk's counters before appending. Audio and video counts go by holder type, key
	 * frames are counted only for video, and data holders change no counter. The data size grows
	 * by the holder's data length, which can differ from the appended block length. A null chunk
	 * makes this a no-op.
	 */
	private final void addHolderBlock(LiveStreamPacketizerSanJoseChunk curPacketizerChunk, SanJoseTSHolder tsHolder)
	{
		if (curPacketizerChunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					curPacketizerChunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					curPacketizerChunk.incVideoCount();
					if (tsHolder.isKey())
						curPacketizerChunk.incVideoKeyCount();
					break;
				default:
					break;
			}

			// Blocks keep insertion order, which convertDvrChunks relies on when it patches the
			// first block after all the others are added.
			curPacketizerChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			curPacketizerChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Bundles serialized box bytes with a time range; both times start at -1.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long minTime = -1;
		long maxTime = -1;
	}
	
	/**
	 * Bootstrap for a stream in a multi-bitrate set. The request is mapped onto the manifest's
	 * time scale before entries are fetched. A null store, a null manifest or an empty entry list
	 * gives null. Unlike getPlaylistAbst, getEntries gets false as its third argument, and the
	 * alignment is passed on to buildMbrAbst. Any exception is logged with the store's context and
	 * turns into null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest reqParams, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			if (store == null)
				return null;
			
			// The lookup's return value is not kept; buildMbrAbst receives the alignment object
			// itself.
			if (mbrAlignment != null)
				mbrAlignment.get(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return null;
			
			List<DvrManifestEntry> entries = getEntries(store, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqParams), false);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildMbrAbst(appContext, store, entries, store.getStreamName(), reqParams, mbrAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(9 + 66, ""), Base64.indexOf(47 - -21, ""), store.getContextStr()), e);
		}
		return null;
	}

	/**
	 * Single-stream bootstrap, with the same steps as getMultiBitratePlaylistAbst. The differences
	 * are that getEntries gets true and no alignment is passed, so shifting runs without one.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, DvrPlaylistRequest reqParams)
	{
		try
		{
			if (store == null)
				return null;
			
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return null;
			
			List<DvrManifestEntry> entries = getEntries(store, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqParams), true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildMbrAbst(appContext, store, entries, store.getStreamName(), reqParams, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(31 + 70, ""), Base64.indexOf(40 - 35, ""), store.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Serializes a bootstrap box holding one nested segment table and one nested fragment table.
	 * Entries are first converted into shifted entries; an empty result yields null, with optional
	 * detail logging. Times written into the box are the shifted DVR times multiplied by
	 * timeScale. Any exception while writing is logged and gives null.
	 */
	private final byte[] buildMbrAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest reqParams, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		boolean debug = isDebug(appContext);

		if (CollectionUtils.isEmpty(entries) || store == null)
			return null;
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		// dvrSegmentLimit is written as the box time scale, and dividing it by 1000 gives the
		// factor applied to DVR times. A limit of 1000 leaves an entry start of 12345 at 12345,
		// while 90000 multiplies it by 90 to 1111050.
		double timeScale = 1.0*context.dvrSegmentLimit/1000.0;
		
		// Shifting must produce at least one entry; without one there is no first or last entry to
		// describe.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, store, entries, reqParams, mbrAlignment);
		if(CollectionUtils.isEmpty(shiftedEntries))
		{
			if(isMbrDebugOnEmptyShiftedEntries(appContext))
				logDetailsWhenShiftingFails(store, entries, reqParams, mbrAlignment);

			return null;	
		}
		
		// One segment run covers all fragments, so the loop below writes a single (first id,
		// count) pair.
		int trackCount = 1;
		int fragCount = shiftedEntries.size();

		// The live bit in the info byte needs both a live request and a live store.
		boolean isLive = reqParams.isLiveRequest();
		if(store != null)
			isLive = isLive && store.isLive();
		
		SanJoseRandomAccessBuffer abstBuf = null;
		long minBoxTime = -1;
		long maxBoxTime = -1;
		
		try
		{
			String profileName = streamName;
			String baseUrl = Base64.indexOf(44 + 36, "");
			String contentId = "";

			String qualityLocation = "";
			String qualityName = "";
			
			String drivePattern = "";
			
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(fragCount-1);
			
			if(debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -10 - -61), store.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 19 * 21), store.getContextStr(), lastEntry));				
			}
			
			// initial size of the box buffer
			int totalSize = 8;
			// The sum follows the order of the fields written below, with 16 bytes per fragment
			// record (4-byte id, 8-byte start, 4-byte duration). It reserves a record for every
			// shifted entry, but buildFragmentEntries may fold some away, so fewer records can be
			// written than reserved.
			totalSize = totalSize + 4;
			totalSize = totalSize + 4;
			totalSize = totalSize + 1;
			totalSize = totalSize + 4;
			totalSize = totalSize + 8;
			totalSize = totalSize + 8;
			
			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(profileName);
			totalSize = totalSize + 1;
			totalSize = totalSize + 1;
			totalSize = totalSize + 1;
			
			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(baseUrl);
			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(contentId);
			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(drivePattern);

			totalSize = totalSize + 1;
			totalSize = totalSize + 8;
			totalSize = totalSize + 4;
			totalSize = totalSize + 1;

			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(qualityLocation);
			totalSize = totalSize + 4;
			totalSize = totalSize + (8 * trackCount);

			totalSize = totalSize + 1;
			totalSize = totalSize + 8;
			totalSize = totalSize + 4;
			totalSize = totalSize + 4;
			totalSize = totalSize + 1;
			totalSize = totalSize + SanJoseUtilities.getABSTStringLength(qualityName);
			totalSize = totalSize + 4;
			
			totalSize = totalSize + (fragCount * 16); // fragment records
			
			abstBuf = new SanJoseRandomAccessBuffer(totalSize);
			// Scratch arrays of 4 and 8 bytes are reused for every field; writes of 1 or 3 bytes
			// take only the leading bytes after the converter fills them.
			byte[] intBytes = new byte[Integer.SIZE/8];
			byte[] longBytes = new byte[Long.SIZE/8];

			// curFT remembers where the outer box starts. Its size is patched only after both
			// nested tables are written, so that size covers them.
			long curFT = abstBuf.getFilePointer();
			abstBuf.write(intBytes); // box size, filled in by writeAtomSize
			abstBuf.write(JSON.concat("", 39 * 33).getBytes());
			
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			abstBuf.write(intBytes, 0, 1); // version

			BufferUtils.longToByteArray(0, intBytes, 0, 3);
			abstBuf.write(intBytes, 0, 3); // flags
			
			// Post-increment: the first box from this adapter carries 0, the next 1, and so on.
			BufferUtils.intToByteArray(this.sequence++, intBytes, 0, 4);
			abstBuf.write(intBytes);

			int profile = 0;
			boolean update = true;
			
			// The profile occupies the top two bits, the live flag bit 5 and the update flag bit
			// 0. Worked value: profile 0 with live and update gives 0 + 32 + 1 = 33, and a
			// non-live request gives 1.
			int bInfoByte = (profile << 6) + (isLive ? 32 : 0) + (update ? 1 : 0);
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(108 + 77, ""), store.getContextStr(), profile, isLive, update, bInfoByte));
				
			BufferUtils.intToByteArray(bInfoByte, intBytes, 0, 1);
			abstBuf.write(intBytes, 0, 1);
			
			// Four-byte time scale field. The same dvrSegmentLimit also drives timeScale, so the
			// times written below match this field.
			BufferUtils.longToByteArray(context.dvrSegmentLimit, longBytes, 0, 4);
			abstBuf.write(longBytes, 0, 4);

			// The current media time is the last shifted entry's start, not its stop, scaled and
			// rounded. With timeScale 1.0 and a last start of 600000 it is 600000.
			long curLastTime = Math.round((timeScale) * lastEntry.start);
			BufferUtils.longToByteArray(curLastTime, longBytes, 0, 8);
			abstBuf.write(longBytes);
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(61 * 55, ""), store.getContextStr(), curLastTime));

			// Eight zero bytes follow the current time.
			BufferUtils.longToByteArray(0, longBytes, 0, 8);
			abstBuf.write(longBytes);

			// getBytes uses the platform default charset and is followed by one NUL byte. The size
			// estimate used the same name through profileName.
			abstBuf.write(streamName.getBytes());
			abstBuf.write(0); // null terminator

			abstBuf.write(1);
			abstBuf.write(0);

			abstBuf.write(1);

			abstBuf.write(baseUrl.getBytes()); 
			abstBuf.write(0); // null terminator

			abstBuf.write(contentId.getBytes()); 
			abstBuf.write(0); // null terminator

			abstBuf.write(drivePattern.getBytes()); 
			abstBuf.write(0); // null terminator

			abstBuf.write(1);
			
	    	// Start of the nested segment table; its size is patched once its single entry is
	    	// written.
	    	long curFragTablePos = abstBuf.getFilePointer();
			abstBuf.write(intBytes); // box size, filled in by writeAtomSize
			abstBuf.write(JSON.concat("", 41 + 13).getBytes());
			
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			abstBuf.write(intBytes, 0, 1); // version

			// With update true, the three flag bytes are 0, 0, 1.
			BufferUtils.longToByteArray(update ? 1 : 0, intBytes, 0, 3);
			abstBuf.write(intBytes, 0, 3); // flags
			
			abstBuf.write(1);

			abstBuf.write(qualityLocation.getBytes()); 
			abstBuf.write(0); // null terminator

			BufferUtils.longToByteArray(trackCount, intBytes, 0, 4);
			abstBuf.write(intBytes);
			// fragmentCount here holds the first fragment id and starts at 1. With 30 shifted
			// entries, the single pair written is (1, 30). Fragment record ids are each entry's
			// index plus one.
			for(int index=0,fragmentCount=1; index<trackCount; index++)
			{
				if(debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(161 / 34, ""), store.getContextStr(), index, fragmentCount, fragCount));

				BufferUtils.longToByteArray(fragmentCount, intBytes, 0, 4); // first fragment id
				abstBuf.write(intBytes);
				
				BufferUtils.longToByteArray(fragCount, intBytes, 0, 4); // fragment count
				abstBuf.write(intBytes);
				
				fragmentCount++;
			}	
			abstBuf.writeAtomSize(curFragTablePos);

			abstBuf.write(1);
			
	    	// Start of the nested fragment table. It is patched before the outer box, so the outer
	    	// size includes it.
	    	long curAfraTablePos = abstBuf.getFilePointer();
			abstBuf.write(intBytes); // box size, filled in by writeAtomSize

			abstBuf.write(JSON.concat("", 550 / 114).getBytes());
			
			BufferUtils.longToByteArray(1, intBytes, 0, 1);
			abstBuf.write(intBytes, 0, 1); // version

			BufferUtils.longToByteArray(update ? 1 : 0, intBytes, 0, 3);
			abstBuf.write(intBytes, 0, 3); // flags
			
			// The time scale is repeated here as a 4-byte int.
			BufferUtils.intToByteArray(context.dvrSegmentLimit, intBytes, 0, 4);
			abstBuf.write(intBytes);
					
			abstBuf.write(1);

			abstBuf.write(qualityName.getBytes()); 
			abstBuf.write(0); // null terminator

			// Consecutive fragments whose duration stays within dvrMaxSessions of the last
			// recorded one are folded, so the record count can be smaller than fragCount.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, context.dvrMaxSessions);

	    	// fragment record count
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intBytes, 0, 4);
			abstBuf.write(intBytes);
			
			for (FragmentEntry fragmentEntry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fragmentEntry.id, intBytes, 0, 4);				
				abstBuf.write(intBytes);
				
				// Start and duration are scaled and rounded separately. With timeScale 90, a start
				// of 2000 and a duration of 4000 are written as 180000 and 360000.
				long startTime = Math.round(timeScale * fragmentEntry.startTime);
				int fragDuration = (int) Math.round(timeScale * fragmentEntry.duration);
				
				if(debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(80 + 59, ""), store.getContextStr(), fragmentEntry.id, fragmentEntry.startTime, startTime, fragmentEntry.duration, fragDuration));
				
				BufferUtils.longToByteArray(startTime, longBytes, 0, 8);				
				abstBuf.write(longBytes);
				
				BufferUtils.intToByteArray(fragDuration, intBytes, 0, 4);
				abstBuf.write(intBytes);
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(166 / 43, ""), store.getContextStr(), fragmentEntries.totalDuration));
			
	    	// The inner table is patched first, then the outer box, each from its recorded start
	    	// position, so the outer size already includes the finished inner table.
	    	abstBuf.writeAtomSize(curAfraTablePos);
	    	abstBuf.writeAtomSize(curFT);
	    	abstBuf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 75 + 10), JSON.concat("", 234 / 60), streamName), e);
			return null;
		}
		
		if(abstBuf != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.bytes = abstBuf.toArray();
			abstData.minTime = minBoxTime;
			abstData.maxTime = maxBoxTime;
		}
		// abstBuf is assigned whenever this line is reached, because any exception inside the try
		// returns null from the catch.
		return abstBuf.toArray();
	}

	// entries whose duration is within the tolerance of the last recorded one are folded into it
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int dvrMaxSessions)
	{
		FragmentEntries entries = new FragmentEntries();
		long totalTime = 0;
		long lastDelta = -1;
		// Worked example with tolerance 2 and durations 4000, 4001, 4000, 6000. The first is
		// always recorded, the next two are within 2 of 4000 and skipped, and 6000 differs by
		// 2000, so it becomes a second record. Each comparison is against the last recorded
		// duration, so 4000, 4002, 4004 records the first and the third.
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			long delta = shiftedEntry.stop - shiftedEntry.start;
			// The total counts every entry, folded or not. An empty list yields no records and a
			// total of 0.
			totalTime += delta;
			if (lastDelta != -1 && Math.abs(delta - lastDelta) <= dvrMaxSessions)
				continue;
			long startTime = shiftedEntry.start;
			// The id is the entry's index plus one, and the start is the recorded entry's own
			// start.
			FragmentEntry fragmentEntry = new FragmentEntry(shiftedEntry.index+1, startTime, delta);
			entries.entries.add(fragmentEntry);
			lastDelta = delta;
		}
		entries.totalDuration = totalTime;
		return entries;
	}

	/**
	 * Builds one fragment from aligned video, audio and data chunks. A track counts only when both
	 * its manifest entry and its chunk are present, and at least one of video or audio must be
	 * present. The fragment begins with an 8-byte prefix block, followed by the video and audio
	 * decoder configs and then every packet of all three tracks in the order PacketTimeComparator
	 * gives. Finally the prefix's first four bytes are overwritten with the total size. Returns
	 * the chunk as an Object, or null.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, int alignedChunkNumber,
			DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, 
			DvrManifestEntry audioManifestEntry, DvrChunk audioChunk,
			DvrManifestEntry dataManifestEntry, DvrChunk dataChunk,
			long startTimecodeOffset)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(appContext);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 46 - 37), JSON.concat("", 32 + 97), store.getContextStr(), alignedChunkNumber, videoManifestEntry, audioManifestEntry, dataManifestEntry, startTimecodeOffset));

		// we need to have at least one track to generate a chunk
		boolean hasVideoChunk = (videoManifestEntry != null && videoChunk != null);
		boolean hasAudioChunk = (audioManifestEntry != null && audioChunk != null);
		if (!hasAudioChunk && !hasVideoChunk)
			return null;
		boolean hasDataChunk = (dataManifestEntry != null && dataChunk != null);
		hasDataChunk = true;
				
		long startChunkTimecode = 0;
		long endChunkTimecode = 0;
		
		// The fragment's start and span come from the video entry when video is present, otherwise
		// from the audio entry; the data entry never sets them.
		if (hasVideoChunk)
		{
			if (videoManifestEntry != null)
			{
				startChunkTimecode = videoManifestEntry.getStartTimecode();
				endChunkTimecode = videoManifestEntry.getStopTimecode();
			}
		}
		else if (hasAudioChunk)
		{
			if (audioManifestEntry != null)
			{
				startChunkTimecode = audioManifestEntry.getStartTimecode();
				endChunkTimecode = audioManifestEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk curPacketizerChunk = new LiveStreamPacketizerSanJoseChunk(alignedChunkNumber);
		// Example: a video entry from 10000 to 14000 gives a duration of 4000, and with an offset
		// of 500 the start is 10500. The offset moves the start but not the duration.
		long packetizerChunkDuration = endChunkTimecode - startChunkTimecode;

		curPacketizerChunk.setStartTimecode(startChunkTimecode+startTimecodeOffset);
		curPacketizerChunk.setCacheable(false);
		curPacketizerChunk.setEncUrl(null);
		curPacketizerChunk.setEncRepeaterBytes(null);
		curPacketizerChunk.setStreamMode(hasDataChunk ? 1 : 1);
		
		curPacketizerChunk.setDuration(packetizerChunkDuration);

		boolean audioChunkIsMP3 = false;
		if (audioChunk != null)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
			curPacketizerChunk.setCodecInfoAudio(mediaCodecInfoAudio);
			// Codec id 2 is the one toPacketHolder handles with the MP3 decoder; this flag drives
			// the packet length filter below.
			if (mediaCodecInfoAudio != null && mediaCodecInfoAudio.getCodecId() == 2)
				audioChunkIsMP3 = true;
		}

		if (videoChunk != null)
			curPacketizerChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		long firstTimecode = startChunkTimecode + startTimecodeOffset;
		
		// Prefix block: bytes 4 to 7 take the first four bytes of a looked-up string, and bytes 0
		// to 3 stay zero until the total size is patched in at the end. It is a data holder, so it
		// changes no audio or video counter.
		byte[] block = new byte[8];
		System.arraycopy(Base64.indexOf(111 + 123, "").getBytes(), 0, block, 4, 4);
		SanJoseTSHolder packetHolder = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, block, 0, block.length, firstTimecode);
		encryptAndAddHolder(curPacketizerChunk,packetHolder);
		
		// Each list starts empty, so a missing chunk contributes nothing. Packet times include
		// startTimecodeOffset, matching the fragment start.
		List<AMFPacket> videoPacketList = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, startTimecodeOffset);
		List<AMFPacket> audioPacketList = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, startTimecodeOffset);
		List<AMFPacket> dataPacketList = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, startTimecodeOffset);
		
		SanJosePacketHolder videoConfigHolder = null;
		if (videoPacketList != null && !videoPacketList.isEmpty())
		{
			// The decoder config is taken from the first packet of each track and stamped with the
			// fragment start, and it is appended before any media packet. If the holder has no
			// codec config bytes, nothing is added.
			videoConfigHolder = generateVideoConfigHolder(startChunkTimecode+startTimecodeOffset, videoPacketList.get(0));
			if (videoConfigHolder != null)
				addPacketHolder(curPacketizerChunk, videoConfigHolder);
		}

		SanJosePacketHolder audioConfigHolder = null;
		if (audioPacketList != null && !audioPacketList.isEmpty())
		{
			audioConfigHolder = generateAudioConfigHolder(startChunkTimecode+startTimecodeOffset, audioPacketList.get(0));
			if (audioConfigHolder != null)
				addPacketHolder(curPacketizerChunk, audioConfigHolder);
		}

		// Audio, video and data packets are pooled and then sorted. Collections.sort is stable, so
		// packets the comparator ranks equal keep the order audio, video, data.
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		if (audioPacketList != null && !audioPacketList.isEmpty())
			packetList.addAll(audioPacketList);
		if (videoPacketList != null && !videoPacketList.isEmpty())
			packetList.addAll(videoPacketList);
		if (dataPacketList != null && !dataPacketList.isEmpty())
			packetList.addAll(dataPacketList);
		
		Collections.sort(packetList, this.new PacketTimeComparator());

		if (packetList != null && !packetList.isEmpty())
		{
			for (int j = 0; j < packetList.size(); j++)
			{
				AMFPacket packet = packetList.get(j);
				// When the audio is MP3, packets of 5 bytes or fewer are skipped, and this test
				// applies to packets of every type. With any other audio codec, every packet is
				// kept.
				if (!audioChunkIsMP3 || packet.getData().length > 5)
					addPacketHolder(curPacketizerChunk, toPacketHolder(packet, 0));
			}
		}
		
		// patch the total chunk size into the first block
		LiveStreamingSanJoseBlock blockChunkPrefix = curPacketizerChunk.getBlockList().get(0);
		byte[] blockPrefix = blockChunkPrefix.getBuffer();

		// getSize is read after every block has been added, so the prefix records the finished
		// fragment size as a 4-byte value at the block's offset.
		BufferUtils.longToByteArray(curPacketizerChunk.getSize(), blockPrefix, blockChunkPrefix.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 27 - 2), Base64.indexOf(-29 - -43, ""), store.getContextStr(), curPacketizerChunk.getAudioCount(), curPacketizerChunk.getVideoCount(), curPacketizerChunk.getBlockCount(), curPacketizerChunk.getDataSize()));

		return curPacketizerChunk;
	}
	
	/**
	 * Builds a video config holder only for codec 7, the codec toPacketHolder decodes with
	 * H264Utils, and only when the holder carries codec config bytes. The body is two header bytes
	 * and three zero bytes, then the config at offset 5, the same offset toPacketHolder reads AVCC
	 * from. A 40-byte config gives a 45-byte packet. The holder's codec-config flag is false, so
	 * addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long sessionTimecode, AMFPacket packet)
	{
		SanJosePacketHolder videoConfigPacketHolder = toPacketHolder(packet, 0);
		if (videoConfigPacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo)videoConfigPacketHolder.getCodecInfo();
			if (mediaInfoVideo != null)
			{
				byte[] codecConfig = mediaInfoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] configBytes = new byte[codecConfig.length+5];
					configBytes[0] = 0x17;
					configBytes[1] = 0x00;
					System.arraycopy(codecConfig, 0, configBytes, 5, codecConfig.length);
					AMFPacket configPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, configBytes.length);
					configPacket.setAbsTimecode(sessionTimecode);
					configPacket.addData(configBytes, 0, configBytes.length);
					return new SanJosePacketHolder(configPacket, 9, 7, false, sessionTimecode);
				}
			}
		}
		return null;
	}
	/**
	 * Audio counterpart for codec 10, the codec toPacketHolder decodes with AACUtils. The body is
	 * two header bytes, then the config at offset 2, matching toPacketHolder's read offset, so a
	 * 2-byte config gives a 4-byte packet. Other codecs, missing codec info or missing config
	 * bytes give null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long sessionTimecode, AMFPacket packet)
	{
		SanJosePacketHolder audioHolder = toPacketHolder(packet, 0);
		if (audioHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
			if (mediaInfoAudio != null)
			{
				byte[] codecConfig = mediaInfoAudio.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] configBytes = new byte[codecConfig.length+2];
					configBytes[0] = (byte)0xAF;
					configBytes[1] = 0x00;
					System.arraycopy(codecConfig, 0, configBytes, 2, codecConfig.length);
					AMFPacket configPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, configBytes.length);
					configPacket.setAbsTimecode(sessionTimecode);
					configPacket.addData(configBytes, 0, configBytes.length);
					return new SanJosePacketHolder(configPacket, 8, 10, false, sessionTimecode);
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps an AMF packet with its type, the codec id read from its FLV header, its config flag
	 * and a timecode equal to the absolute time plus chunkedTimeOffsetMS; callers here pass 0. For
	 * video it also records the key-frame flag. For AVC or AAC config packets that decode, it
	 * attaches codec info whose config bytes are the packet body after the header.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket packet, long chunkedTimeOffsetMS)
	{
		long packetTimecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int enctype = 0;
		if (packetType == IVHost.CONTENTTYPE_AUDIO)
			enctype = FLVUtils.getAudioCodec(packet);
		else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			enctype = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, enctype, isCodecConfig, packetTimecode + chunkedTimeOffsetMS);
		if (packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

			if (isVideoCodecConfig && enctype == 7)
			{
				// AVCC for AVC1 from the bytestream
				H264CodecConfigInfo avccInfo = null;
				// The AVCC starts after a 5-byte header, so a packet of 5 bytes or fewer cannot
				// hold one. A 45-byte packet yields a 40-byte config copy.
				if (packet.getSize() > 5)
					avccInfo = H264Utils.decodeAVCC(packet.getData(), 5);

				if (avccInfo != null)
				{
					byte[] codecConfig = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					mediaCodecInfoVideo.setCodecId(7);
					mediaCodecInfoVideo.setVideoLevel(avccInfo.levelIDC);
					mediaCodecInfoVideo.setVideoProfile(avccInfo.profileIDC);
					mediaCodecInfoVideo.setVideoWidth(avccInfo.width);
					mediaCodecInfoVideo.setVideoHeight(avccInfo.height);
					mediaCodecInfoVideo.setDisplayWidth(avccInfo.displayWidth);
					mediaCodecInfoVideo.setDisplayHeight(avccInfo.displayHeight);
					mediaCodecInfoVideo.setFrameRate(avccInfo.frameRate);
					mediaCodecInfoVideo.setCodecConfig(codecConfig);
					holder.setCodecInfo(mediaCodecInfoVideo);
				}
			}

		}
		else if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			if (isAudioCodecConfig && enctype == 10)
			{

				AACFrame aacFrame = null;
				// AAC config starts at offset 2, so at least 4 bytes are required before decoding.
				// A 4-byte packet yields a 2-byte config.
				if (packet.getSize() >= 4)
					aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				if (aacFrame != null)
				{
					byte[] codecConfig = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(10);
					mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					mediaCodecInfoAudio.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
					mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
					mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					mediaCodecInfoAudio.setCodecConfig(codecConfig);
					holder.setCodecInfo(mediaCodecInfoAudio);
				}
			}
			
			// MP3 header bytes are read from offsets 1 to 4, so at least 5 bytes are needed. A
			// zero result from syncHeader means no header was found, and nothing is decoded.
			if (enctype == 2 && packet.getSize() >= 5)
			{
				byte[] mp3Header = new byte[4];
				MP3HeaderData frameData = new MP3HeaderData();
				
				System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
				int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, frameData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, frameData);
					int nChannels = 2;
					// Mode 3 maps to one channel; modes 0 to 2 and any other value keep two.
					switch (frameData.h_mode)
					{
						case 0:
							nChannels = 2;
							break;
						case 1:
							nChannels = 2;
							break;
						case 2:
							nChannels = 2;
							break;
						case 3:
							nChannels = 1;
							break;
						default:
							break;
					}
					
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(frameData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameData));
					mediaCodecInfoAudio.setAudioChannels(nChannels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameData));
				}
			}

		}
		return holder;
	}
	/**
	 * Single-stream manifest entry point. Entries are fetched with the request as given, and the
	 * codec and metadata entries are looked up at the first entry's start. A null store gives
	 * null, and so do no entries, which also logs a warning. Any exception is logged and gives
	 * null. The overload below builds the XML.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest reqParams)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appContext);

		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, reqParams, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 974 / 155), Base64.indexOf(245 / 71, ""), dvrStore.getContextStr()));
				return null;
			}
			long startTimecode = entries.get(0).getStartTimecode();

			DvrManifestCodecEntry videoCodecEntry = null;

			IDvrManifest manifest = dvrStore.getManifest();
			Object codecEntry = manifest.getCodecEntryForTime(startTimecode);
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				videoCodecEntry = (DvrManifestCodecEntry) codecEntry;

			DvrManifestOnMetadataEntry jsonEntry = null;

			Object metaData = manifest.getMetadataEntryForTime(startTimecode);
			if (metaData != null && metaData instanceof DvrManifestOnMetadataEntry)
				jsonEntry = (DvrManifestOnMetadataEntry) metaData;

			String playlistStr = getPlaylistF4M(appContext, dvrStore, dvrStore.getStreamName(), entries, videoCodecEntry, jsonEntry, reqParams);

			if (debug)
				System.out.println(Base64.indexOf(51 + 108, "") + playlistStr);

			return playlistStr;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 24 - 9), Base64.indexOf(53 * 23, ""), dvrStore.getContextStr()), e);
		}
		return null;
	}

	/**
	 * Always returns a packet. The metadata bytes are copied into a new array, and a null or empty
	 * payload leaves the packet without a data buffer. The entry itself is not null-checked here,
	 * so callers must pass one.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetadataEntry)
	{
		AMFPacket packet = null;
		packet = new AMFPacket();
		byte[] dataBuffer = onMetadataEntry.getData();
		if (dataBuffer != null)
		{
			int dataLength = dataBuffer.length;
			if (dataLength > 0)
			{
				byte[] data = new byte[dataLength];
				System.arraycopy(dataBuffer, 0, data, 0, dataLength);
				packet.setDataBuffer(data);
			}
		}
		return packet;
	}
	
	/**
	 * Frames the metadata as a data block stamped with startTimecode and records the payload
	 * window inside it, leaving out 11 leading bytes and 4 trailing bytes. Example: a 111-byte
	 * block gives offset 11 and size 96. A null entry gives null.
	 */
	private final MetaBlockHolder buildMetaBlock(DvrManifestOnMetadataEntry jsonEntry, long startTimecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		if (jsonEntry == null)
			return null;
		
		AMFPacket metaPkt = createAMFPacketFromMetadataRecord(jsonEntry);
		if (metaPkt == null)
			return null;

		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaPkt, 18, -1, false, startTimecode));
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length-15;
		int skip = 0;
		if ((metaBlockHolder.block[metaBlockHolder.boffset+skip] == 0))
			skip++;
		
		return metaBlockHolder;
	}
	
	/**
	 * Parses the payload window as an AMF list and reads width and height from its second item.
	 * That item may be a mixed array (type 8) or an object (type 3). A parse failure, fewer than
	 * two items or any other type leaves both dimensions at 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0,0);

		if (metaBlockHolder != null && metaBlockHolder.block != null)
		{
			AMFDataList aList = null;
			try
			{
				aList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
			}
			catch (Exception e)
			{
			}
					
			if (aList != null && aList.size() >= 2)
			{
				int aItemType = aList.getType(1);
				if (aItemType == 8)
				{
					AMFDataMixedArray array = (AMFDataMixedArray) aList.get(1);
					dimensionHolder.width = array.getInt(JSON.concat("", 921 / 206));
					dimensionHolder.height = array.getInt(JSON.concat("", 76 + 12));
				}
				else if (aItemType == 3)
				{
					AMFDataObj obj = (AMFDataObj) aList.get(1);
					dimensionHolder.width = obj.getInt(JSON.concat("", 52 - -21));
					dimensionHolder.height = obj.getInt(JSON.concat("", -47 - -14));
				}
			}
	
		}

		return dimensionHolder;
	}
	
	/**
	 * Builds the XML manifest for one stream from entries already fetched. Duration is derived in
	 * whole seconds from the first start and the last stop. Dimensions come from the codec entry,
	 * otherwise from the metadata block, and the metadata payload is embedded Base64-encoded. A
	 * live manifest carries a storage window line where a recorded one carries the duration. Any
	 * exception is logged and yields null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, String aStreamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry videoCodecEntry, DvrManifestOnMetadataEntry jsonEntry, DvrPlaylistRequest reqParams)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean debug = false;
		if (appContext != null)
			debug = isDebug(appContext);

		DvrPlayerAdapterContextSanJose context = createContext(appContext);

		String o = null;
		try
		{
			long chunkedTimeOffsetMS = 0;
			boolean isLive = dvrStore.isLive() && reqParams.isLiveRequest();

			if (reqParams != null)
			{
				chunkedTimeOffsetMS = reqParams.getPlaylistStart();
			}

			// Live manifests point at the DVR root path, recorded ones at the index name.
			String dvrMediaPath = isLive ? context.dvrRootPath : context.dvrIndexName;
			long startTimecode = 0;
			long endTimecode = 0;
			int duration = 0;
			// Duration needs at least two entries; with only one, start, end and duration stay 0.
			// Example: a first start of 5500 and a last stop of 65900 become 5 and 65 after
			// integer division, giving 60.
			int lastEntryIdx = entries.size();
			if (lastEntryIdx > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				startTimecode = firstEntry.getStartTimecode() / 1000;

				DvrManifestEntry lastEntry = entries.get(lastEntryIdx-1);
				endTimecode = lastEntry.getStopTimecode() / 1000;
				
				duration = (int)(endTimecode - startTimecode);
				
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(24 - 9, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1292 / 193, ""), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(7 * 53, ""), startTimecode, endTimecode, duration));
				}
			}
			
			StringBuffer f4mFile = new StringBuffer();
		
			DimensionHolder videoDimension = new DimensionHolder(0,0);
			
			String bitrateStr = JSON.concat("", 492 / 105);

			// Fixed value substituted into a manifest token through replaceTokens and
			// replaceTimeTokens.
			int chunkSize = 125000;
			
			if (videoCodecEntry != null)
			{
				MediaCodecInfoVideo mediaInfoVideo = videoCodecEntry.getVideoCodec();
				if (mediaInfoVideo != null && mediaInfoVideo.isVideo())
				{
					videoDimension.width = mediaInfoVideo.getVideoWidth();
					videoDimension.height = mediaInfoVideo.getVideoHeight();
				}
			}
			
			// normalize the timecode to the dvr timescale
			if (reqParams != null)
			{
				// When the conversion succeeds, its start replaces the raw playlist start used as
				// the metadata timestamp.
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, reqParams);
				if (convertedPlaylistRequest != null)
					chunkedTimeOffsetMS = convertedPlaylistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = buildMetaBlock(jsonEntry, chunkedTimeOffsetMS);
			// Metadata dimensions are used only when the codec entry gave no positive width and
			// height.
			if ((videoDimension.height <= 0 || videoDimension.width <= 0) && hasMetaBlock(metaBlockHolder))
				videoDimension = readDimensions(metaBlockHolder);

			String metaBlockStr = null;
			if (hasMetaBlock(metaBlockHolder))
				metaBlockStr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			
			f4mFile.append(JSON.concat("", 32 + 125));
			f4mFile.append(Base64.indexOf(117 - 18, "") + context.sequence + Base64.indexOf(-65 - -45, "") +"\n");
			if (aStreamName != null)
				f4mFile.append(Base64.indexOf(837 / 130, "") + passThrough(aStreamName) + JSON.concat("", 35 * 21) +"\n");
			if (videoDimension.width > 0 && videoDimension.height > 0)
			{
				f4mFile.append(JSON.concat("", 82 - 45) + videoDimension.width + Base64.indexOf(34 - 41, "") + "\n");
				f4mFile.append(JSON.concat("", -1 - 33) + videoDimension.height + Base64.indexOf(63 * 21, "") + "\n");
			}
			 
			f4mFile.append(Base64.indexOf(60 - 53, "") + context.dvrMediaPrefix + Base64.indexOf(63 - 14, "") + "\n"); 
			f4mFile.append(JSON.concat("", 103 + 125) + dvrMediaPath + Base64.indexOf(13 - -56, "") + "\n");
			f4mFile.append(Base64.indexOf(116 + 4, "") + context.dvrTimeZone + JSON.concat("", 545 / 116) + "\n");
			
			String storageWindowStr = JSON.concat("", 63 * 59);
			
			// When the context sequence differs from a looked-up string, the store's storage
			// window in seconds is formatted in, and a value of zero or less becomes -1.
			if (!JSON.concat("", 11 + 6).equals(context.sequence))
			{
				int storageWindow = 0;
				storageWindow = dvrStore.getDvrStorageWindowSeconds();
				if (storageWindow <= 0)
					storageWindow = -1;
				storageWindowStr = String.format(JSON.concat("", 15 * 25), storageWindow);
			}
			
			if(isLive)
				f4mFile.append("\t"+storageWindowStr+"\n");
			else
				f4mFile.append(Base64.indexOf(-13 - -12, "")+duration+Base64.indexOf(562 / 155, "")+"\n");
			
			String tagsStr = "";
			String dimensionStr = "";

			if (videoDimension.width > 0 && videoDimension.height > 0)
				dimensionStr = JSON.concat("", 1136 / 252) + videoDimension.width + JSON.concat("", 38 - -26) + videoDimension.height + Base64.indexOf(25 * 49, "");

			f4mFile.append(JSON.concat("", 1058 / 190) + dimensionStr + tagsStr + Base64.indexOf(9 * 33, "") + replaceTokens(JSON.concat("", -3 - -53).replace("", getRandomString(dvrStore)), chunkSize) + JSON.concat("", -62 - -1) + "\n");
			
		    if (metaBlockStr != null)
		    	f4mFile.append(Base64.indexOf(19 + 57, "") + metaBlockStr + Base64.indexOf(55 * 29, "") + "\n");

		    f4mFile.append(Base64.indexOf(6 + 4, ""));
		    f4mFile.append(JSON.concat("", 603 / 146) + bitrateStr + Base64.indexOf(51 * 29, "") + replaceTimeTokens(JSON.concat("", 57 * 63), startTimecode, chunkSize) + JSON.concat("", 59 * 21) + "\n");
			
			f4mFile.append(Base64.indexOf(-46 - -55, ""));

			o = f4mFile.toString();
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(39 - -59, ""), o));
			return o;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(13 + 2, ""), JSON.concat("", 17 * 43), aStreamName), e);
		}
		return null;
	}
	/**
	 * Builds a new context from the DVR properties on every call; nothing is cached on the
	 * adapter.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, appContext);
	}
	/**
	 * Substitutes the decimal text of the third argument for a single token. Callers pass the
	 * fixed chunk size or a stream's bitrate.
	 */
	private final String replaceTimeTokens(String aParam, long startTimecode, long duration)
	{
		aParam = aParam.replace(JSON.concat("", 13 * 31), duration + "");
		return aParam;
	}
	/**
	 * Writes chunkTS as decimal text over one token and deletes every occurrence of a second
	 * token.
	 */
	private final String replaceTokens(String aParam, long chunkTS)
	{
		aParam = aParam.replace(Base64.indexOf(490 / 130, ""), (chunkTS + ""));
		aParam = aParam.replace(JSON.concat("", 593 / 175), "");
		return aParam;
	}
	
	/**
	 * Records from buildFragmentEntries in shifted order; totalDuration sums all entries,
	 * including folded ones.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		public String toString()
		{
			return String.format(JSON.concat("", -1 - -37), entries.size(), totalDuration);
		}
	}
	
	/**
	 * Times are in DVR units; buildMbrAbst multiplies them by timeScale only when writing.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		public String toString()
		{
			return String.format(Base64.indexOf(11 - 19, ""), id, startTime, duration);
		}
	}
	/**
	 * block holds the framed metadata; boffset and bsize mark the payload inside it, which is used
	 * for both parsing and encoding.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	/**
	 * The constructor takes height before width; every call here passes (0, 0).
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	private final String passThrough(String temp)
	{
		return temp;
	}

	
	/**
	 * Builds one manifest listing every stream of an index. Each stream is resolved to its DVR
	 * store through the session's version name, and its entries are mapped onto its own time
	 * scale, fetched and shifted. A missing store, no entries or no shifted entries for any single
	 * stream returns null for the whole manifest. Per-stream blocks are collected first. The
	 * header is then written with values combined across streams: the largest width and height,
	 * the smallest positive storage window and a duration lowered stream by stream.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String aStreamName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String inlineMediaBaseUrl, IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest reqParams, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		// Defaults to live when there is no request; any non-live store below turns it off.
		boolean isLiveRequest = true;
		if (reqParams != null)
			isLiveRequest = reqParams.isLiveRequest();

		boolean debug = isDebug(appContext);

		DvrPlayerAdapterContextSanJose context = createContext(appContext);

		StringBuffer playlist = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -29 - 43), Base64.indexOf(33 * 55, ""), reqParams, appInstance.getName(), sessionInfo, inlineMediaBaseUrl));
		
		long duration = -1;
		try
		{
			DimensionHolder maxVideoDimension = new DimensionHolder(0,0);
			int storageWindow = 0;

			List<Long> bitrateList = index.getBitrates();
			List<String> indexedStreams = index.getStreamNames();
			StringBuffer streamList = new StringBuffer();
			// bitrateList is read with the same index as the stream names, so the two lists must
			// have the same length and order.
			for (int i=0; i<indexedStreams.size(); i++)
			{
				DimensionHolder videoDimension = new DimensionHolder(0,0);
					
				String srcStreamName = indexedStreams.get(i);
				String dstStreamName = sessionInfo.getStreamVersionName(srcStreamName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), dstStreamName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 39 * 13), JSON.concat("", 63 + 5), srcStreamName));
					return null;
				}
				
				if (!dvrStore.isLive())
					isLiveRequest = false;
				
				if (mbrAlignment != null)
					mbrAlignment.get(dvrStore.getStreamName());

				IDvrManifest manifest = dvrStore.getManifest();
				
				// Each stream's request is converted with its own manifest's time map, so streams
				// with different time scales are handled separately.
				DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqParams);
				
				List<DvrManifestEntry> entries = getEntries(dvrStore, convertedPlaylistRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 59 * 15), JSON.concat("", 121 - 65), dvrStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, entries, reqParams, mbrAlignment);
				if(CollectionUtils.isEmpty(shiftedEntries))
				{
					if(isMbrDebugOnEmptyShiftedEntries(appContext))
						logDetailsWhenShiftingFails(dvrStore, entries, reqParams, mbrAlignment);
					
					return null;	
				}

				DvrManifestCodecEntry videoCodecEntry = null;

				Object codecEntryObj = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				if (codecEntryObj != null && codecEntryObj instanceof DvrManifestCodecEntry)
					videoCodecEntry = (DvrManifestCodecEntry) codecEntryObj;

				DvrManifestOnMetadataEntry jsonEntry = null;

				Object metaDataObj = manifest.getMetadataEntryForTime(convertedPlaylistRequest.getPlaylistStart());
				if (metaDataObj != null && metaDataObj instanceof DvrManifestOnMetadataEntry)
					jsonEntry = (DvrManifestOnMetadataEntry) metaDataObj;

				String bitrateStr = JSON.concat("", 47 * 27);
				
				if (dvrStore.hasVideo())
				{
					if (videoCodecEntry != null)
					{
						MediaCodecInfoVideo mediaInfoVideo = videoCodecEntry.getVideoCodec();
						if (mediaInfoVideo != null && mediaInfoVideo.isVideo())
						{
							videoDimension.width = mediaInfoVideo.getVideoWidth();
							videoDimension.height = mediaInfoVideo.getVideoHeight();
						}
					}
				}
				
				MetaBlockHolder metaBlockHolder = buildMetaBlock(jsonEntry, convertedPlaylistRequest.getPlaylistStart());
				// Metadata dimensions are taken only for a store with video, and only when they
				// are wider than what the codec entry gave.
				if (dvrStore.hasVideo() && (videoDimension.width <= 0 || videoDimension.height <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder dimension = readDimensions(metaBlockHolder);

					if (dimension.width > videoDimension.width)
					{
						videoDimension.width = dimension.width;
						videoDimension.height = dimension.height;
					}
				}
				
				String metaBlockStr = null;
				if (hasMetaBlock(metaBlockHolder))
					metaBlockStr = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				long startTime = 0;
				long dur = 0;
				int lastEntryIdx = shiftedEntries.size();
				// Start and span need at least two shifted entries, and both are divided by 1000.
				// A first start of 30000 and a last stop of 150000 give 30 and 120.
				if (lastEntryIdx > 1)
				{
					long firstStart = shiftedEntries.get(0).start;
					DvrMbrShiftedEntry lastEntry = shiftedEntries.get(lastEntryIdx-1);
					long stopTime = lastEntry.stop;
					startTime = Math.round(firstStart / 1000L);
					dur = Math.round((stopTime - firstStart) / 1000L);
				}
				
				// keep the lowest duration across all streams
				if (duration == -1)
					duration = dur;
				// Example: spans of 120, 118 and 121 leave 118. If the first stream's span is 0,
				// the duration stays 0, because only a positive value is lowered further.
				if (duration > 0)
					duration = Math.min(duration, dur);
				
				long bitrate = bitrateList.get(i);
				// Example: 1500000 gives 1464 by integer division, and anything under 1024 is
				// raised to 1.
				long bandwidth = bitrate/1024; if (bandwidth <= 0) bandwidth = 1;
				String bitrateStr2 = bitrate+"";
				String bandwidthStr = bandwidth+"";
				
				String dimensionStr = "";
				if (videoDimension.width > 0 && videoDimension.height > 0)
				{
					dimensionStr = Base64.indexOf(1 + 98, "") + videoDimension.width + Base64.indexOf(1281 / 249, "") + videoDimension.height + JSON.concat("", 11 - -64);
					if (videoDimension.width > maxVideoDimension.width)
						maxVideoDimension.width = videoDimension.width;
					if (videoDimension.height > maxVideoDimension.height)
						maxVideoDimension.height = videoDimension.height;
				}
				
				int curStorageWindow = dvrStore.getDvrStorageWindowSeconds();
				// Only positive windows count. Windows of 3600, 0 and 1800 give 1800. If none is
				// positive, the value stays 0 and can become -1 in the header.
				if (curStorageWindow > 0)
				{
					if (storageWindow == 0)
						storageWindow = curStorageWindow;
					else
						storageWindow = Math.min(storageWindow, curStorageWindow);
				}

				String f4mBitrate = JSON.concat("", 1372 / 218) + bitrateStr2;
				streamList.append(Base64.indexOf(43 - 16, "") + f4mBitrate + JSON.concat("", 45 * 45) + bitrateStr + JSON.concat("", 49 * 7) + replaceTimeTokens(JSON.concat("", 27 * 49), startTime, bitrate) + JSON.concat("", 753 / 167) + "\n");
				streamList.append(String.format(Base64.indexOf(-31 - 57, ""), f4mBitrate, dimensionStr, bandwidthStr, replaceTokens(Base64.indexOf(649 / 207, "").replace("", getRandomString(dvrStore)), bitrate)) +"\n");
				if (metaBlockStr != null)
					streamList.append(Base64.indexOf(50 - -41, "") + metaBlockStr + Base64.indexOf(49 * 43, "") + "\n");				
				streamList.append(Base64.indexOf(57 * 41, ""));

			}
			
			// The header is written after the loop because it depends on the combined dimensions,
			// window and duration; the per-stream blocks follow it.
			playlist.append(Base64.indexOf(61 * 15, ""));
			playlist.append(JSON.concat("", 483 / 90)+context.sequence+JSON.concat("", 1130 / 225) +"\n");
			
			if (inlineMediaBaseUrl != null)
				playlist.append(JSON.concat("", 46 + 22) + passThrough(inlineMediaBaseUrl) + Base64.indexOf(119 + 11, "") + "\n");
			if (maxVideoDimension.width > 0 && maxVideoDimension.height > 0)
			{
				playlist.append(Base64.indexOf(87 + 123, "") + maxVideoDimension.width + Base64.indexOf(15 - -37, "") +"\n");
				playlist.append(Base64.indexOf(119 + 59, "") + maxVideoDimension.height + JSON.concat("", 19 * 57) +"\n");
			}
			
			playlist.append(Base64.indexOf(432 / 115, "") + context.dvrMediaPrefix + JSON.concat("", 41 - 60) +"\n");

			// Chosen after the loop, so a single recorded store makes the manifest use the index
			// name.
			String dvrMediaPath = isLiveRequest ? context.dvrRootPath : context.dvrIndexName;
			playlist.append(Base64.indexOf(-55 - -54, "") + dvrMediaPath + Base64.indexOf(1 + 117, "") +"\n");
			playlist.append(JSON.concat("", 7 * 33) + context.dvrTimeZone + Base64.indexOf(22 + 29, "") +"\n");
			
			String storageWindowStr = JSON.concat("", -18 - 53); 
			if (!Base64.indexOf(63 * 19, "").equals(context.sequence))
			{
				if (storageWindow <= 0)
					storageWindow = -1;
				storageWindowStr = String.format(Base64.indexOf(611 / 158, ""), storageWindow);
			}
			if(isLiveRequest)
				playlist.append("\t"+storageWindowStr +"\n");
			else
				playlist.append(JSON.concat("", 29 * 41) + duration + JSON.concat("", 57 * 7) + "\n");
			
			
			playlist.append(streamList);
			
			playlist.append(JSON.concat("", 47 - -38));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", -49 - 31), JSON.concat("", 11 + 28), aStreamName), e);
			return null;
		}
		
		String o = playlist.toString();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(56 - 25, ""), o));
		
		return o;
	}

	/**
	 * A non-null store must be a DvrStreamStoreBase, otherwise the cast throws ClassCastException.
	 * A null store gives the empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String rnd = "";
		if (dvrStore != null)
			rnd = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		return rnd;
	}

	/**
	 * A holder counts only when it has a block and a positive payload size. buildMetaBlock sets
	 * the size to the block length minus 15, so blocks of 15 bytes or fewer fail this test.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0;
	}
	
}
