/*
 * Turns buffered DVR packets into DvrChunk objects whose bytes are a moof-style header followed by
 * the media payload. Each create method collects the holder's packets (one packet, or the children
 * of a group) as SmoothStreamingMediaPacket wrappers around the AMF packet bytes. It then fills in
 * timing, codec, bitrate and encryption fields, asks buildMediaChunkHeader for the header, and
 * lets buildChunkPayload append every packet's fragments after it. On-metadata chunks consist only
 * of a header written by DvrOnMetadataChunkWriter. The class keeps no state between calls; each
 * chunk is built from its arguments alone.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so the result of each call depends only on the holder and numbers passed in.
 */
public class DvrPacketConverter implements IDvrPacketConverter {

	public DvrPacketConverter() {
	}

	/**
	 * Create an audio chunk through transmuxing
	 * @return {@link DvrChunk}
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder) {
		DvrChunk out = new DvrChunk();
		// The packets collected here feed the bitrate and the payload; buildMediaChunkHeader
		// collects them again from the same holder, so header and payload follow the same
		// conversion rules.
		List<DvrMediaPacket> mediaPackets = collectMediaPackets(encodingHolder);
		
		// The holder's timestamps are copied onto the chunk as they are: the millisecond offset,
		// the same offset in 90 kHz ticks, and the UTC start.
		long packetTimecodeMS = encodingHolder.getPacketTimecode();
		long packetTimecode90 = encodingHolder.getPacketTimecode90();
		long utcStart = encodingHolder.getUtcTimecode();
		
		out.setDvrStart(dvrStartMS);
		out.setDuration(durationMS);
		out.setUtcStart(utcStart);
		out.setPacketStart(packetTimecodeMS);
		out.setPacketStart90(packetTimecode90);	
		// The cast requires an audio holder to carry MediaCodecInfoAudio; any other codec info
		// type throws ClassCastException.
		out.setMediaInfoAudio((MediaCodecInfoAudio) encodingHolder.getCodecInfo());
		// For example, 250,000 bytes of packets over 2000 ms gives 250000 * 8 * 1000 / 2000 =
		// 1,000,000 bits per second.
		int bitrate = calculateBitrate(durationMS, mediaPackets);
		out.setBitrate(bitrate);
		
		//Add any encryption information
		DvrEncryptionInfoHolder infoHolders = new DvrEncryptionInfoHolder();
		// The chunk gets its own holder containing the same encryption info objects; a null or
		// empty source leaves the chunk with an empty holder.
		DvrEncryptionInfoHolder holder = encodingHolder.getEncryptions();
		
		if (holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for (IDvrEncryptionInfo encryptionInfo : holder.getEncrypts()) {
				infoHolders.addEncryption(encryptionInfo);
			}
		}		
		out.setEncrypts(infoHolders);
		
		// The bitrate must be computed before this call because it is passed into the DVR chunk
		// header atom.
		DvrChunkHeader headerData = buildMediaChunkHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, encodingHolder);
		
		out.setBytes(buildChunkPayload(mediaPackets, headerData));
		
		return out;
	}
	
	/**
	 * Take media packets and chunk header and marry the two together into a single byte[] arrays
	 */
	private final byte[] buildChunkPayload(List<DvrMediaPacket> mediaPackets, DvrChunkHeader headerData) {
		byte[] out;
		
		PacketFragmentList chunkFragments = new PacketFragmentList();
		// The header goes first because it ends with the mdat box header that describes the media
		// bytes added after it.
		chunkFragments.addPacketFragment(headerData.getHeaderData());
		
		for (DvrMediaPacket mediaPacket : mediaPackets) {
			SmoothStreamingMediaPacket smoothMediaPacket = mediaPacket.getSmoothMediaPacket();
			PacketFragmentList fragments = smoothMediaPacket.getFragmentList(); 
			// Fragments are appended in packet order, the same order as the packet list given to
			// the header writers.
			for (IPacketFragment fragment: fragments.getFragments()) {
				chunkFragments.addPacketFragment(fragment);
			}
		}
		
        // Joins the header fragment and every media fragment into one contiguous array.
        out = chunkFragments.toByteArray();		
        
        return out;
        
	}

	/**
	 * Creates a video chunk through transmuxing
	 * @return {@link DvrChunk}
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder) {
		
		// Same sequence as the audio chunk, except that the codec info is stored as video.
		List<DvrMediaPacket> mediaPackets = collectMediaPackets(encodingHolder);
		
		DvrChunk out = new DvrChunk();
		
		long packetTimecodeMS = encodingHolder.getPacketTimecode();				// This is the offset in milliseconds
		long packetTimecode90 = encodingHolder.getPacketTimecode90();			// This is the offset in 90kHz
		long utcStart = encodingHolder.getUtcTimecode();		// UTC Start 
		
		out.setDvrStart(dvrStartMS);
		out.setDuration(durationMS);
		out.setUtcStart(utcStart);
		out.setPacketStart(packetTimecodeMS);
		out.setPacketStart90(packetTimecode90);
		
		// The cast requires a video holder to carry MediaCodecInfoVideo; any other type throws
		// ClassCastException.
		out.setMediaInfoVideo((MediaCodecInfoVideo)encodingHolder.getCodecInfo());
		int bitrate = calculateBitrate(durationMS, mediaPackets);
		out.setBitrate(bitrate);		
		
		//Add any encryption information
		DvrEncryptionInfoHolder infoHolders = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = encodingHolder.getEncryptions();
		
		if (holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for (IDvrEncryptionInfo encryptionInfo : holder.getEncrypts()) {
				infoHolders.addEncryption(encryptionInfo);
			}
		}		
		out.setEncrypts(infoHolders);
		
		
		byte[] value = null;
		
		// The header uses the same holder, so its sample table is built from the same packets as
		// the payload below.
		DvrChunkHeader headerData = buildMediaChunkHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, encodingHolder);
		

		value = buildChunkPayload(mediaPackets, headerData);
		
		out.setBytes(value);
		
		return out;
		
	}
	
	/**
	 * Builds the moof header plus the mdat box header for one chunk, using times converted from
	 * milliseconds to 100-nanosecond units. Any exception is logged and null is returned.
	 */
	private final DvrChunkHeader buildMediaChunkHeader(long dvrStartMS, int sequenceNumber, int durationMS, int bitrate, DvrPacketHolder holder) {
		
		DvrChunkHeader out = null;
		
		try {
			List<DvrMediaPacket> mediaPackets = collectMediaPackets(holder);
			
			// Only the SmoothStreamingMediaPacket inside each wrapper is handed to the MP4
			// fragment writers.
			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());
			
			// extract
			for (DvrMediaPacket mediaPacket: mediaPackets) {
				packets.add(mediaPacket.getSmoothMediaPacket());
			}
			
			MP4FragmentWriterContext moofWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mminfo = new MP4FragmentWriterMedia();
			mminfo.packets = packets;
			// lastTimecode is the first packet's timecode plus the chunk duration, both in
			// 100-nanosecond units; a 2000 ms chunk adds 20,000,000. packets.get(0) throws on an
			// empty list, and that exception ends in the catch below.
			mminfo.lastTimecode = packets.get(0).getTimecode() + (long)(durationMS * 10000);
			mminfo.timescaleAdjust = 1;
			mminfo.sequenceNumber = sequenceNumber;
			// Milliseconds to 100-nanosecond units: 1 ms is 10,000 units, so 1500 ms becomes
			// 15,000,000.
			mminfo.startTimecode = dvrStartMS * 10000;
			mminfo.duration = durationMS * 10000;
			mminfo.tfhdFlags = 0x20;
			mminfo.tfhdDefaultSampleFlags = 0;
			
			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			
			// Sizes are computed first so that the buffer can be allocated exactly. headerSize
			// covers every atom written below, and mdatLength is the size of the sample bytes that
			// buildChunkPayload appends later.
			int headerSize = DvrChunkCreator.getFragmentSize(mminfo, holder, false);
			int mdatLength = DvrChunkCreator.getMediaSize(mminfo);
			byte[] moofBuffer = new byte[headerSize];
			
			int offset = 0;
			// Each writer puts its atom at offset and returns the offset just past it, so the
			// calls must stay in this order; the start/stop pairs bracket the nested moof and traf
			// boxes and share the context.
			offset = DvrChunkCreator.writeStartMOOF(moofBuffer, offset, moofWriterContext);
			int codec = holder.getCodec();
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(moofBuffer, offset, moofWriterContext, holder, dvrStartMS, durationMS, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(moofBuffer, offset, moofWriterContext, codecInfo, holder.getType(), codec);
			offset = DvrChunkCreator.writeAtomMFHD(moofBuffer, offset, moofWriterContext, mminfo);
			offset = DvrChunkCreator.writeStartTRAF(moofBuffer, offset, moofWriterContext);
			offset = DvrChunkCreator.writeAtomTFHD(moofBuffer, offset, moofWriterContext, mminfo);
			offset = DvrChunkCreator.writeAtomTRUN(moofBuffer, offset, moofWriterContext, mminfo);
			offset = DvrChunkCreator.writeAtomSDTP(moofBuffer, offset, moofWriterContext, mminfo);
			offset = DvrChunkCreator.writeAtomUUID(moofBuffer, offset, moofWriterContext, mminfo);
			offset = DvrChunkCreator.writeStopTRAF(moofBuffer, offset, moofWriterContext);
			offset = DvrChunkCreator.writeStopMOOF(moofBuffer, offset, moofWriterContext);
			// Only the mdat box header is written into this buffer; writeStopMDAT receives
			// mdatLength so that the box size also counts the sample bytes that follow it in the
			// payload.
			offset = DvrChunkCreator.writeStartMDAT(moofBuffer, offset, moofWriterContext);
			offset = DvrChunkCreator.writeStopMDAT(moofBuffer, offset, moofWriterContext, mdatLength);
			
			out = new DvrChunkHeader();
			// The fragment spans the whole buffer, from 0 to headerSize.
			out.setHeaderData(new PacketFragment(moofBuffer, 0, headerSize));
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.indexOf(-7 + 19, ""), e);
		}
		
		return out;
		
	}
	
	/**
	 * Builds a header-only moof for an on-metadata packet: the buffer is sized by getFragmentSize
	 * and filled with start moof, the metadata info atom and stop moof, in that order. Any
	 * exception is logged and null is returned.
	 */
	private final DvrChunkHeader buildMetadataChunkHeader(long dvrTimecodeMS, long packetTimecodeMS, AMFPacket packet) {
		
		DvrChunkHeader out = null;
		
		try {
			MP4FragmentWriterContext moofWriterContext = new MP4FragmentWriterContext();
            
            int nHeaderSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);
            byte[] moofBuffer = new byte[nHeaderSize];

            // write start moof
            int offset = 0;
            offset = DvrOnMetadataChunkWriter.writeStartMOOF(moofBuffer, offset, moofWriterContext);

            // write metadata info
            offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(moofBuffer, offset, moofWriterContext, packet);

            // write stop moof
            offset = DvrOnMetadataChunkWriter.writeStopMOOF(moofBuffer, offset, moofWriterContext);
            
            out = new DvrChunkHeader();
			out.setHeaderData(new PacketFragment(moofBuffer, 0, nHeaderSize));
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.indexOf(908 / 187, ""), e);
		}
		
		return out;
		
	}

	/**
	 * Takes a packet holder (possibly a group) and create a list of {@link DvrMediaPacket} instances
	 */
	private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder holder) {
		
		// A group holder yields its children's packets, and a single holder yields just its own; a
		// group with null or empty children gives an empty list.
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		
		if (holder.isGroup()) {
			List<DvrPacketHolder> holders = holder.getHolders();
			
			if (holders == null || holders.isEmpty()) {
				return mediaPackets;
			}
			
			for (DvrPacketHolder childHolder : holders) {
				// Each child goes through toMediaPacket separately, so the list keeps the
				// children's order.
				mediaPackets.add(toMediaPacket(childHolder));
			}
		} else {
			mediaPackets.add(toMediaPacket(holder));
		}
		
		return mediaPackets;
	}
	
	/**
	 * Convert a packet holder into a {@link DvrMediaPacket}
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		
		DvrMediaPacket out = null;
		
		// Only a non-group holder is converted; a group holder gives null.
		if (!holder.isGroup()) {
			
			SmoothStreamingMediaPacket packet = convertPacket(holder.getPacket());
			long packetTimecode90 = holder.getPacketTimecode90();
			
			if (packet != null) {
				out = new DvrMediaPacket(packet);
				// The 90 kHz timecode comes from the holder, not from the packet, because
				// convertPacket only sets the 100-nanosecond timecode.
				out.setTimecode90(packetTimecode90);
			}
		}
		
		return out;
	}

	/**
	 * Take an {@link AMFPacket} and convert it to a {@link SmoothStreamingMediaPacket}
	 */
	private final SmoothStreamingMediaPacket convertPacket(AMFPacket amfPacket) {
		
		SmoothStreamingMediaPacket out = null;
		
		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		// Absolute milliseconds times 10,000; for example, 1500 ms becomes 15,000,000.
		long timecodeNano = amfPacket.getAbsTimecode() * 10000;		// 100-nanosecond units
		byte[] data = amfPacket.getData();
		// The first payload byte carries the values that FLVUtils reads for the frame type and the
		// codec.
		int firstByte = data[0] & 0xff;
		
		
		if (packetType == IVHost.CONTENTTYPE_VIDEO) {		// video
			
			int videoFrameType = FLVUtils.getFrameType(firstByte);
	        int tagCodecId = FLVUtils.getVideoCodec(firstByte);
	        int cts = 0;															// composition time offset unit = 100 nanoseconds
	        
	        // The composition offset is read only for codec ids 7 or 12 when the packet has at
	        // least five bytes; otherwise it stays 0. It is converted from milliseconds to
	        // 100-nanosecond units like the timecode.
	        if ((tagCodecId == 7 || tagCodecId == 12) && packetSize >= 5) {
	            cts = FLVUtils.getVideoTimecodeOffset(data) * 10000;
	        }

			// remove the flv package header
			int offset = 5;
			byte[] packetPayload = data;
			PacketFragmentList nalPackets = new PacketFragmentList();
			nalPackets.addPacketFragment(new PacketFragment(packetPayload, offset, packetSize - offset));
			
			out = new SmoothStreamingMediaPacket();
			out.setType(IVHost.CONTENTTYPE_VIDEO);
			out.getFragmentList().addPacketFragments(nalPackets);
			out.setTimecode(timecodeNano);
			out.setCTTS(cts);
			out.setFrameType(videoFrameType);
			
		} else if (packetType == IVHost.CONTENTTYPE_AUDIO) {			// audio
			
			// One header byte is skipped by default and two when the audio codec id is 10.
			int packetOffset = 1;
			int spBytes;
			
			if (FLVUtils.getAudioCodec(firstByte) == 10)
				packetOffset = 2;
			
			out = new SmoothStreamingMediaPacket();
			out.setType(IVHost.CONTENTTYPE_AUDIO);
			out.setTimecode(timecodeNano);
			
			spBytes = packetOffset;		// AAC uses two bytes of "parameters" 
			PacketFragment fragment = new PacketFragment(data, spBytes, packetSize - spBytes);
			out.getFragmentList().addPacketFragment(fragment);
			
		} else if (packetType == IVHost.CONTENTTYPE_DATA) {			// data
			
			out = new SmoothStreamingMediaPacket();
			out.setType(IVHost.CONTENTTYPE_DATA);
			out.setTimecode(timecodeNano);
			
			
			// Data packets keep all of their bytes, from offset 0.
			PacketFragment fragment = new PacketFragment(data, 0, packetSize);
			out.getFragmentList().addPacketFragment(fragment);
			
		}
		
		// Any packet type other than video, audio or data returns null.
		return out;
		
	}

	
	/**
	 * Same sequence as the audio and video chunks, but no codec info is set on the chunk.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder encodingHolder) {
		
		long packetTimecodeMS = encodingHolder.getPacketTimecode();				// This is the offset in milliseconds
		long packetTimecode90 = encodingHolder.getPacketTimecode90();			// This is the offset in 90kHz
		long utcStart = encodingHolder.getUtcTimecode();						// UTC Start
		
		List<DvrMediaPacket> mediaPackets = collectMediaPackets(encodingHolder);
		
		DvrChunk out = new DvrChunk();
		
		out.setDvrStart(dvrStartMS);
		out.setDuration(durationMS);
		out.setUtcStart(utcStart);
		out.setPacketStart(packetTimecodeMS);
		out.setPacketStart90(packetTimecode90);
		int bitrate = calculateBitrate(durationMS, mediaPackets);
		out.setBitrate(bitrate);
		
		//Add any encryption information
		DvrEncryptionInfoHolder infoHolders = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = encodingHolder.getEncryptions();
		
		if (holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())) {
			for (IDvrEncryptionInfo encryptionInfo : holder.getEncrypts()) {
				infoHolders.addEncryption(encryptionInfo);
			}
		}		
		out.setEncrypts(infoHolders);
		
		DvrChunkHeader headerData = buildMediaChunkHeader(dvrStartMS, sequenceNumber, durationMS, bitrate, encodingHolder);
		
		out.setBytes(buildChunkPayload(mediaPackets, headerData));
		
		return out;
	}

	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecodeMS, long packetTimecodeMS, AMFPacket packet) {
		
		DvrChunk out = new DvrChunk();
		
		out.setPacketStart(packetTimecodeMS);
		// Milliseconds to 90 kHz ticks: 1 ms is 90 ticks, so 2000 ms becomes 180,000.
		out.setPacketStart90(packetTimecodeMS * 90);
		out.setDvrStart(dvrTimecodeMS);
		// A metadata chunk has zero duration and no bitrate, UTC start or encryption info.
		out.setDuration(0);
		
		DvrChunkHeader headerData = buildMetadataChunkHeader(dvrTimecodeMS, packetTimecodeMS, packet);
		// The chunk bytes are the whole header buffer; no media payload follows it.
		out.setBytes(headerData.getHeaderData().getBuffer());
		
		return out;
	}
	
	/**
	 * Calculate the bit rate.
	 */
	private final int calculateBitrate(long durationMS, List<DvrMediaPacket> mediaPackets) {
		
		// Sums the wrapped packets' sizes and converts bytes per duration into bits per second.
		int bitrate = 0;
		
		long length = 0;
		for (DvrMediaPacket mediaPacket : mediaPackets) {
			length += mediaPacket.getSmoothMediaPacket().getSize();
		}
		
		// A zero or negative duration leaves the bitrate at 0 instead of dividing by it.
		if (durationMS > 0) {
			bitrate = (int) ((length * 8 * 1000) / durationMS);		// bits per second
		}
		
		return bitrate;
		
	}
	
	
}
