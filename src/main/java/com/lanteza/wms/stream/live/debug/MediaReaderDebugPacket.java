/*
 * Replays packets that were earlier saved to disk as numbered files, serving them through the
 * media reader interface. init fixes the per-media directory path and may split an encryption key
 * off the media name. open reads the manifest there and builds a cipher when a key is known. It
 * also loads the first packet to capture its real-time timecode and scans for the first audio and
 * video packets to pick a timecode offset. writePackets then walks packet indexes from that first
 * index up to the manifest's last index, rebasing timecodes and inserting codec config packets,
 * and close resets the cursor so a later open starts again from the first packet.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayerText;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class MediaReaderDebugPacket implements IMediaReader
{
	private final static String KEY_SEPARATOR = "";
	
	private static final Class<MediaReaderDebugPacket> logClass = MediaReaderDebugPacket.class;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected boolean isOpen = false;
	protected WMSProperties properties = new WMSProperties();
	protected LiveReceiverDebugPacketManifest manifest = null;
	protected String debugBasePath = null;
	/**
	 * Real-time timecode of the first packet; writePackets measures each packet's distance from it
	 * to decide when to stop a batch.
	 */
	protected long firstRealTimecode = 0;
	/**
	 * firstIndex and currIndex use -1 for "not set"; currIndex is the replay cursor that persists
	 * between writePackets calls.
	 */
	protected long firstIndex = -1;
	protected long currIndex = -1;
	/**
	 * Smallest absolute timecode among the first audio and first video packet, subtracted from
	 * every replayed packet; stays -1 if neither is found.
	 */
	protected long timecodeOffset = -1;
	/**
	 * Index of the last codec config emitted per track, so a config packet is sent only when a
	 * packet refers to a different one.
	 */
	protected int lastAudioCodecConfig = -1;
	protected int lastVideoCodecConfig = -1;
	protected IMediaReaderStreamPosition pos = null;
	protected String mediaExtension = null;
	protected LiveReceiverDebugPacketCipher debugPacketCipher = null;
	protected String encryptionKey = null;
	
	/**
	 * Any text after the separator becomes the encryption key and is removed from the media name;
	 * debugBasePath built here is the prefix for the manifest and every packet file, so init must
	 * run before open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		int keyOffsetPos = mediaName.indexOf(KEY_SEPARATOR)	;
		if (keyOffsetPos >= 0)
		{
			encryptionKey = mediaName.substring(keyOffsetPos+1);
			mediaName = mediaName.substring(0, keyOffsetPos);
		}
		
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaReadType = mediaReadType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		this.debugBasePath = this.basePath+""+this.mediaName+"";
		int seed = LivePlayerText.seed();
		WMSLoggerFactory.getLogger(logClass).warn(LivePlayerText.decode(seed * 2 % seed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(64, ""), 520 / 94)+this.mediaName);
	}	
	
	/**
	 * A null item clears the item but leaves any extension taken earlier.
	 */
	public void setMediaReaderItem(MediaReaderItem item)
	{
		if(item != null)
			mediaExtension = item.getFileExtension();
		mediaReaderItem = item;
	}

	public void open(String id, String options)
	{
		int pathSeed = LivePlayerText.seed();
		String manifestPath = this.debugBasePath+LivePlayerText.decode(pathSeed * 5 % pathSeed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(85, ""), 14 - 52);
		File manifestFile = new File(manifestPath);
		if (manifestFile.exists())
		{
			manifest = new LiveReceiverDebugPacketManifest();
			manifest.readProperties(manifestFile);
			// A manifest with a negative first index is dropped, which leaves the reader closed.
			if (manifest.firstPacketIndex < 0)
			{
				int seed = LivePlayerText.seed();
				WMSLoggerFactory.getLogger(logClass).warn(LivePlayerText.decode(seed * 4 % seed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(21, ""), 11 - -54)+manifest.firstPacketIndex);
				manifest = null;
			}
		}
		else
		{
			int seed = LivePlayerText.seed();
			WMSLoggerFactory.getLogger(logClass).warn(LivePlayerText.decode(seed * 3 % seed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(31, ""), 45 * 11)+manifestPath);
		}
		
		if (manifest != null)
		{
			// A key taken from the media name in init wins over the one stored in the manifest.
			if (encryptionKey == null)
			{
				encryptionKey = manifest.getEncryptionKey();
			}
			
			if (encryptionKey != null)
			{
				debugPacketCipher = LiveReceiverDebugPacketCipher.createCipher(encryptionKey);
			}
			
			// read first packet and set timecode
			String packetPath = debugBasePath+LiveReceiverDebugPacketSession.getPacketFilename(manifest.firstPacketIndex);
			// The header-only load is enough here, since only the timecodes and type are needed.
			LiveReceiverDebugPacket packet = loadPacket(packetPath, debugPacketCipher, manifest.firstPacketIndex, false);
			if (packet != null)
			{
				this.firstRealTimecode = packet.realTimecode;
				this.firstIndex = manifest.firstPacketIndex;
				int seed = LivePlayerText.seed();
				WMSLoggerFactory.getLogger(logClass).info(LivePlayerText.decode(seed * 4 % seed == 0 ? "" : LivePlayerText.decode("", 118), -39 - -16)+packet.realTimecode);
				
				// read first audio and video packets and set offset timecode
				long vtc=-1, atc=-1;
				// Stops once both an audio and a video timecode are found, so normally only the
				// first few packets are read.
				for(long i=manifest.firstPacketIndex;i<=manifest.lastPacketIndex;i++)
				{
					packet = loadPacket(debugBasePath+LiveReceiverDebugPacketSession.getPacketFilename(i), debugPacketCipher, i, false);
					if (packet != null && packet.packet != null)
					{
						switch (packet.packet.getType())
						{
							case IVHost.CONTENTTYPE_AUDIO:
							{
								if (atc < 0)
									atc = packet.packet.getAbsTimecode();
								break;
							}
							case IVHost.CONTENTTYPE_VIDEO:
							{
								if (vtc < 0)
									vtc = packet.packet.getAbsTimecode();
								break;
							}
						}							
					}
					if (vtc >= 0 && atc >= 0)
						break;
				}
				if (vtc >= 0)
					this.timecodeOffset = vtc;
				// Takes the earlier of the two starts so no rebased timecode goes negative for
				// either track; for example, video first at 1200 and audio first at 1180 gives an
				// offset of 1180.
				if (atc >= 0 && (this.timecodeOffset < 0 || atc < this.timecodeOffset))
					this.timecodeOffset = atc;
				int offsetSeed = LivePlayerText.seed();
				WMSLoggerFactory.getLogger(logClass).info(LivePlayerText.decode(offsetSeed * 4 % offsetSeed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(43, ""), 335 / 93)+this.timecodeOffset);
			}
			else
			{
				int seed = LivePlayerText.seed();
				WMSLoggerFactory.getLogger(logClass).warn(LivePlayerText.decode(seed * 5 % seed != 0 ? LiveReceiverDebugPacketIOText.decode(108, "") : "", 668 / 154)+packetPath);
			}
		}
		
		// The reader counts as open whenever a valid manifest exists, even if the first packet
		// failed to load; firstIndex then stays -1 and writePackets reports the end at once.
		if (manifest != null)
		{
			this.isOpen = true;
		}
	}

	/**
	 * Clears the replay state but keeps the cipher and key, so reopening the same media reuses
	 * them.
	 */
	public void close()
	{
		try
		{
			this.isOpen = false;
			manifest = null;
			firstRealTimecode = 0;
			firstIndex = -1;
			currIndex = -1;
			timecodeOffset = -1;
			lastAudioCodecConfig = -1;
			lastVideoCodecConfig = -1;
		}
		catch (MediaReaderDebugPacketException e)
		{
		}
	}

	public boolean isOpen()
	{
		return this.isOpen;
	}

	public List getMetadata()
	{
		List list = new ArrayList();
		
		LiveReceiverDebugPacket packet = null;
		// Needs a successful open (firstIndex set) and a manifest that records metadata; it reads
		// metadata file 0 with cipher index 0, so the list holds at most one buffer and is empty
		// otherwise.
		if (manifest != null && firstIndex >= 0 && manifest.onMetaDataIndex >=0)
		{
			String packetPath = debugBasePath+LiveReceiverDebugPacketSession.getOnMetadataFilename(0);
			packet = loadPacket(packetPath, debugPacketCipher, 0, true);
			if (packet != null)
			{
				int seed = LiveReceiverDebugPacketIOText.seed();
				WMSLoggerFactory.getLogger(logClass).info(LiveReceiverDebugPacketIOText.decode(360 / 56, seed * 4 % seed == 0 ? "" : LivePlayerText.decode("", 63))+packetPath);
				list.add(ByteBuffer.wrap(packet.packet.getData()));
			}		
		}
		
		return list;
	}

	public void rewind()
	{
	}

	public PlaylistSeekResult seek(long seekPosMillis, int statusType)
	{
		return null;
	}
	
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj cupAMFXCrypt, AMFObj cupAMFXSign, AMFObj cupAMFProps, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] aggCupTC, FastPlaySettings fastPlaySettings, boolean isAFrameNextForced)
	{
		return 0;
	}
	
	/**
	 * The cipher is reset with the file's own index before each read, so files decrypt correctly
	 * in any order; a missing file is logged and yields null, as does a
	 * MediaReaderDebugPacketException.
	 */
	private final LiveReceiverDebugPacket loadPacket(String packetPath, LiveReceiverDebugPacketCipher debugPacketCipher, long index, boolean includeData)
	{
		try
		{
			LiveReceiverDebugPacket packet = null;
			File packetFile = new File(packetPath);
			
			if (packetFile.exists())
			{
				Cipher cipher = null;
				if (debugPacketCipher != null)
				{
					cipher = debugPacketCipher.resetCipher(index);
				}
				packet = LiveReceiverDebugPacketIO.readPacket(packetFile, cipher, includeData);
			}
			else
			{
				int seed = LiveReceiverDebugPacketIOText.seed();
				WMSLoggerFactory.getLogger(logClass).warn(LiveReceiverDebugPacketIOText.decode(50 - -25, seed * 2 % seed != 0 ? LiveReceiverDebugPacketIOText.decode(78, "") : "")+packetPath);
			}
			
			return packet;
		}
		catch (MediaReaderDebugPacketException e)
		{
			return null;
		}
	}
	

	/**
	 * Appends packets to result starting at the saved cursor and returns the sum of their sizes;
	 * hitEnd is cleared first and set only when the cursor passes the manifest's last index or
	 * nothing is open.
	 */
	public int writePackets(List<AMFPacket> result, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] aggCupTC, FastPlaySettings fastPlaySettings)
	{
		try
		{
			int totalSize = 0;
			LiveReceiverDebugPacket packet = null;
			
			writeResults.setHitEnd(false);
			
			if (manifest != null && firstIndex >= 0)
			{
				boolean capData = false;

				// The loop runs until a packet's real-time distance from the first reaches the
				// write control's max, and that packet is still added. For example, with a first
				// real timecode of 10000 and a max of 2000, a packet at 12000 gives dt 2000, so it
				// ends the batch and the next call resumes at the following index.
				do
				{
					if (currIndex < 0)
						currIndex = firstIndex;
					
					if (currIndex > manifest.lastPacketIndex)
					{
						writeResults.setHitEnd(true);
						break;
					}
					
					capData = false;
					packet = loadPacket(debugBasePath+LiveReceiverDebugPacketSession.getPacketFilename(currIndex), debugPacketCipher, currIndex, true);

					// A missing or unreadable packet is skipped without ending the batch, so the
					// loop moves on to the next index.
					if(packet != null && packet.packet != null)
					{
						// check duration
						long dt = packet.realTimecode - this.firstRealTimecode;
						if(dt >= writeControl.getMaxTC())
							capData = true;

						// Rebases to the stream start: an absolute timecode of 1500 with an offset
						// of 1180 becomes 320, and anything below the offset is clamped to 0.
						long pktTC = packet.packet.getAbsTimecode()-this.timecodeOffset;
						if (pktTC < 0)
							pktTC = 0;
						
						switch (packet.packet.getType())
						{
							case IVHost.CONTENTTYPE_AUDIO:
							{
								// The config packet is placed ahead of the media packet and given
								// the same timecode, so the decoder has it before the data that
								// depends on it.
								if (packet.audioCodecConfigIndex >= 0 && lastAudioCodecConfig != packet.audioCodecConfigIndex)
								{
									lastAudioCodecConfig = packet.audioCodecConfigIndex;
									String cfgPackettPath = debugBasePath+LiveReceiverDebugPacketSession.getCodecConfigAudioFilename(packet.audioCodecConfigIndex);
									LiveReceiverDebugPacket cfgPacket = loadPacket(cfgPackettPath, debugPacketCipher, packet.audioCodecConfigIndex, true);
									if (cfgPacket != null)
									{
										int seed = LivePlayerText.seed();
										WMSLoggerFactory.getLogger(logClass).info(LivePlayerText.decode(seed * 5 % seed == 0 ? "" : LiveReceiverDebugPacketIOText.decode(10, ""), 37 * 23)+cfgPackettPath);
										cfgPacket.packet.setAbsTimecode(pktTC);
										totalSize += cfgPacket.packet.getSize();
										result.add(cfgPacket.packet);
									}
								}
								break;
							}
							case IVHost.CONTENTTYPE_VIDEO:
							{
								if (packet.videoCodecConfigIndex >= 0 && lastVideoCodecConfig != packet.videoCodecConfigIndex)
								{
									lastVideoCodecConfig = packet.videoCodecConfigIndex;
									String cfgPackettPath = debugBasePath+LiveReceiverDebugPacketSession.getCodecConfigVideoFilename(packet.videoCodecConfigIndex);
									LiveReceiverDebugPacket cfgPacket = loadPacket(cfgPackettPath, debugPacketCipher, packet.videoCodecConfigIndex, true);
									if (cfgPacket != null)
									{
										int seed = LivePlayerText.seed();
										WMSLoggerFactory.getLogger(logClass).info(LivePlayerText.decode(seed * 3 % seed != 0 ? LivePlayerText.decode("", 101) : "", 29 + 83)+cfgPackettPath);
										cfgPacket.packet.setAbsTimecode(pktTC);
										totalSize += cfgPacket.packet.getSize();
										result.add(cfgPacket.packet);
									}
								}
								break;
							}
						}
						
						packet.packet.setAbsTimecode(pktTC);
						totalSize += packet.packet.getSize();
						result.add(packet.packet);
					}

					// Advances even past skipped packets, so a gap never stalls the replay.
					currIndex++;
				}
				while(capData == false);
			
			}
			else
			{
				// Without a manifest or a loaded first packet, the caller is told the stream has
				// ended at once.
				writeResults.setHitEnd(true);
			}
			
			return totalSize;
		}
		catch (MediaReaderDebugPacketException e)
		{
			return 0;
		}

	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj cupAMFXCrypt, AMFObj cupAMFXSign, AMFObj cupAMFProps, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] aggCupTC, FastPlaySettings fastPlaySettings, boolean sendPacketHeader)
	{
		return 0;
	}
	
	public int sendZeroLengthPacket(int packetType, int bufferSize, boolean isAfterPause, IMediaStream stream, OutputStream outputStream, AMFObj cupAMFXCrypt, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] aggCupTC, boolean sendPacketHeader)
	{
		return 0;
	}
	
	public void startPlayback()
	{
	}

	public long getDuration()
	{
		return 0;
	}

	public long getLength()
	{
		return 0;
	}

	public String getPath()
	{
		return this.basePath;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		return this.pos;
	}

	/**
	 * Only stores the position object; replay itself is driven by currIndex, not by this value.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		try
		{
			this.pos = pos;
		}
		catch (MediaReaderDebugPacketException e)
		{
		}

	}

	/**
	 * Merges the new entries into the existing properties instead of replacing them.
	 */
	public void setProperties(WMSProperties newProperties)
	{
		try
		{
			properties.putAll(newProperties);
		}
		catch (MediaReaderDebugPacketException e)
		{
		}
	}
}
