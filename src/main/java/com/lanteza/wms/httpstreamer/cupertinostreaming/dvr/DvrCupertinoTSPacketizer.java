/*
 * Turns the audio, video and data packets of one DVR chunk into transport stream or raw audio
 * blocks and appends them to a LiveStreamPacketizerCupertinoChunk. init stores the chunk and
 * stream settings, then pushes a header block chosen by stream type. addToChunk converts each
 * packet holder through a CupertinoPacketizerLive and passes the result to pushHolder. pushHolder
 * holds one block back and writes the previous one, so chunk encryption can be told which block is
 * last. setEncryptor has to run before init for the header to be built with that encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Static, so the limit of eight logged encryption failures is shared by all instances rather
	 * than kept per chunk.
	 */
	private static int errorCount = 0;
	/**
	 * Holds the conversion state across calls; createHeader may clear its counters with
	 * resetCounters.
	 */
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	private int streamType;
	private int trackId;
	private MediaCodecInfoVideo videoCodecInfo;
	private int audioCodecType;
	private MediaCodecInfoAudio audioCodecInfo;
	private DvrPlayerAdapterContextCupertino adapterContext;
	private ICupertinoEncryptor encryptor;
	private boolean enableDataEvents = true;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler;
	/**
	 * The block held back one step by pushHolder; null when nothing is waiting.
	 */
	private CupertinoTSHolder pendingHolder = null;
	private LiveStreamPacketizerCupertinoChunk chunk;

	private static final Object errorLogArg = JSON.concat("", 855 / 167);

	public DvrCupertinoTSPacketizer()
	{
	}

	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterContext, int streamType, int trackId, MediaCodecInfoVideo videoCodecInfo, int audioCodecType, MediaCodecInfoAudio audioCodecInfo, long tc)
	{
		this.chunk = chunk;
		this.adapterContext = adapterContext;
		this.streamType = streamType;
		this.trackId = trackId;
		this.videoCodecInfo = videoCodecInfo;
		this.audioCodecType = audioCodecType;
		this.audioCodecInfo = audioCodecInfo;
		packetizer.setEnableDataEvents(enableDataEvents);

		// write the header packet
		byte[] block = createHeader(adapterContext, streamType, trackId, videoCodecInfo, audioCodecType, audioCodecInfo, tc);
		if (block != null)
		{
			// The header is timed at tc and at tc * 90 on the 90 kHz clock, so tc 1000 gives
			// 90000.
			CupertinoTSHolder tsHolder = (block == null) ? null : new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, block, 0, block.length, tc, tc * 90L);
			pushHolder(tsHolder, false);
		}

	}

	/**
	 * A sample encryptor goes to the packetizer, which encrypts per packet; any other encryptor is
	 * kept only for the whole-block encryption in pushHolder, and the packetizer gets null.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		if (encryptor.isSampleEncryptor() == true)
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);

	}

	/**
	 * The audioCodecType argument, not the field stored by init, chooses the audio and data
	 * wrapping.
	 */
	public void addToChunk(CupertinoPacketHolder pktHolder, int audioCodecType)
	{
		if (pktHolder == null)
			return;

		if (packetizer == null)
			return;

		CupertinoTSHolder tsHolder = null;

		if (pktHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] block = null;
			// Code 2 uses the MP3 wrapping, 3 AAC and 4 AC3; any other value packs the packets
			// into transport stream.
			if (audioCodecType == 2)
				block = packetizer.audioPacketsToMP3(pktHolder.getHolders());
			else if (audioCodecType == 3)
				block = packetizer.audioPacketsToAAC(pktHolder.getHolders());
			else if (audioCodecType == 4)
				block = packetizer.audioPacketsToAC3(pktHolder.getHolders());
			else
			{
				List holders = pktHolder.getHolders();
				block = packetizer.audioPacketsToTS(holders);
			}

			if (block != null)
			{
				tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
				tsHolder.setDataLen(pktHolder.getDataLen());
			}

			// A null result is still pushed, which writes the pending block and leaves nothing
			// pending.
			pushHolder(tsHolder, false);
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			// Codec config packets only update the packetizer's state and add no block to the
			// chunk.
			if (pktHolder.isCodecConfig())
				packetizer.videoCodecConfigIngest(pktHolder.getPacket());
			else
			{
				byte[] block = null;
				block = packetizer.videoPacketToTS(pktHolder);

				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
					tsHolder.setDataLen(pktHolder.getDataLen());
					// The key flag lets writeHolderToChunk count key frames.
					tsHolder.setKey(pktHolder.isKey());
				}
				pushHolder(tsHolder, false);
			}
		}
		else if (pktHolder.getType() == IVHost.CONTENTTYPE_DATA && enableDataEvents == true)
		{
			ID3Frames id3Frames = null;
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(pktHolder, pktHolder.getPacket(), id3Frames);
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			if (id3Frames != null)
			{
				byte[] block = null;
				// Unlike audio, code 4 has no separate data wrapping and falls through to
				// transport stream with the 90 kHz timecode.
				if (audioCodecType == 2)
					block = packetizer.dataPacketsToMP3(id3Frames);
				else if (audioCodecType == 3)
					block = packetizer.dataPacketsToAAC(id3Frames);
				else
					block = packetizer.dataPacketsToTS(id3Frames, pktHolder.getTimecode90());

				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, pktHolder.getCodec(), block, 0, block.length, pktHolder.getTimecode(), pktHolder.getTimecode90());
					tsHolder.setDataLen(pktHolder.getDataLen());
				}
				pushHolder(tsHolder, false);
			}
		}

	}

	private final byte[] createHeader(DvrPlayerAdapterContextCupertino adapterContext, int streamType, int trackId, MediaCodecInfoVideo videoCodecInfo, int audioCodecType, MediaCodecInfoAudio audioCodecInfo, long tc)
	{
		byte[] block = null;
		boolean bEncryptionTag = this.encryptor != null && this.encryptor.isSampleEncryptor();

		// Type 1 gets a full transport stream header, with counters reset first when the adapter
		// context asks; types 2, 3 and 4 get an ID3 tag header timed at tc * 90; any other type
		// gets null, so init pushes no header.
		if (streamType == 1)
		{
			if (adapterContext != null && adapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			block = packetizer.getTSHeader(trackId, videoCodecInfo, audioCodecType, audioCodecInfo, encryptor);
		}
		else if (streamType == 3 || streamType == 2 || streamType == 4)
		{
			block = CupertinoPacketizerLive.getAudioID3TagHeader(tc * 90L, audioCodecType, audioCodecInfo, encryptor);
		}
		return block;
	}

	/**
	 * Writes the pending holder and makes holder the new pending one. With a chunk encryptor the
	 * pending block is encrypted first, and the final flag is true only when holder is null, so
	 * pushing null both marks the last block and flushes it.
	 */
	final void pushHolder(CupertinoTSHolder holder, boolean isLast)
	{
		if (this.pendingHolder != null)
		{
			if (this.encryptor != null && this.encryptor.isChunkEncryptor())
			{
				byte[] block = this.pendingHolder.getBlock();
				int offset = this.pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				byte[] encBlock = null;
				try
				{
					encBlock = this.encryptor.encryptChunk(block, offset, len, holder == null);
				}
				catch (Exception e)
				{
					// On failure the block keeps its original bytes and is still written below.
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 399 / 88), errorLogArg, offset, len, e.getMessage()), e);
						errorCount++;
					}
				}

				if (encBlock != null)
				{
					this.pendingHolder.setBlock(encBlock);
					this.pendingHolder.setOffset(0);
					this.pendingHolder.setLen(encBlock.length);
				}

			}
			// Written before being replaced, so blocks reach the chunk in push order.
			writeHolderToChunk(this.pendingHolder);
			this.pendingHolder = null;
		}
		this.pendingHolder = holder;
	}

	/**
	 * Video and audio holders raise their counters; data holders, such as the header, are added
	 * without counting. The data size grows by the holder's data length, not by its block length.
	 */
	private final void writeHolderToChunk(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;

		byte[] block = holder.getBlock();
		switch (holder.getType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				chunk.incAudioCount();
				break;
		}
		chunk.addBlock(block, holder.getOffset(), holder.getLen());
		chunk.incDataSize(holder.getDataLen());

	}

	/**
	 * These PID setters pass straight to the packetizer; calling them after init does not change
	 * the header init already built.
	 */
	public void setVideoPID(int PID)
	{
		if (packetizer != null)
			packetizer.setVideoPID(PID);
	}

	public void setAudioPID(int PID)
	{
		if (packetizer != null)
			packetizer.setAudioPID(PID);
	}

	public void setDataPID(int PID)
	{
		if (packetizer != null)
			packetizer.setDataPID(PID);
	}

	public void setECMPID(int PID)
	{
		if (packetizer != null)
			packetizer.setECMPID(PID);
	}
	
	/**
	 * Also sets the flag addToChunk checks, so turning it off drops data packets here as well as
	 * in the packetizer.
	 */
	public void setEnableDataEvents(boolean enable)
	{
		this.enableDataEvents = enable;
		if (packetizer != null)
			packetizer.setEnableDataEvents(enable);
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}

}
