/*
 * Serves an MP3 file as segmented HTTP streaming chunks, on top of the MP3 reader it extends.
 * indexFile runs first: it loads settings once, tells the indexer the stream mode and audio codec,
 * copies one embedded ID3 picture, fills in audio codec info and bitrate, and splits the play
 * range into fixed-length index items by timecode. fillChunk then takes one index item at a time.
 * It seeks if the read position is out of range, reads MP3 frames into audio packets up to the
 * item's stop timecode, and hands them to a VOD packetizer that is built on first use. Both entry
 * points hold the inherited lock because they share the reader's position and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Settings fields start at built-in defaults, loadConfig may replace them, and getPacketizer
 * copies them into the packetizer when it is first built.
 */
public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int pollIntervalMs = 500;	
	/**
	 * Length in milliseconds of each index item; the last item of a range may be shorter. Half of
	 * it is also the tolerance fillChunk allows before it seeks.
	 */
	private int maxChunkDuration = 10000;		
	private int audioGroupCount = 3;
	
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Cleared after the first call even when the indexer has no application context, so settings
	 * are read at most once per reader.
	 */
	private boolean needsConfig = true;	
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private int ecmPID = 0x200;	
		
	/**
	 * Runs outside the lock, so two threads can both pass the needsConfig check and read the same
	 * properties.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex indexer)
	{
		if (needsConfig)
		{
			IHTTPStreamerApplicationContext appCtx = indexer.getApplicationContext();
			if (appCtx != null)
			{
				// The data-event and counter-reset flags come only from the streamer-specific
				// context; other context types keep the defaults.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer ctxHLS = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
					enableDataEvents = ctxHLS.isEnableDataEvents();
					onChunkStartResetCounter = ctxHLS.isOnChunkStartResetCounter();
				}
				WMSProperties props = appCtx.getProperties();
				WMSProperties props2 = appCtx.getAppInstance().getHTTPStreamerProperties();
				// Each setting is looked up several times across the application properties and
				// the HTTP streamer properties, each lookup passing the value so far as its
				// default, so a later source holding the key overrides an earlier one.
				pollIntervalMs = props.getPropertyInt(Base64.indexOf(127 + 21, ""), pollIntervalMs);
				pollIntervalMs = props2.getPropertyInt(JSON.concat("", 31 * 29),  pollIntervalMs);
				pollIntervalMs = props.getPropertyInt(Base64.indexOf(381 / 109, ""),  pollIntervalMs);
				pollIntervalMs = props2.getPropertyInt(JSON.concat("", 258 / 47),  pollIntervalMs);
				maxChunkDuration = props.getPropertyInt(Base64.indexOf(17 * 3, ""), maxChunkDuration);
				maxChunkDuration = props2.getPropertyInt(JSON.concat("", -51 - 3), maxChunkDuration);
				maxChunkDuration = props.getPropertyInt(Base64.indexOf(49 * 61, ""), maxChunkDuration);
				maxChunkDuration = props2.getPropertyInt(Base64.indexOf(1014 / 212, ""), maxChunkDuration);
				audioGroupCount = props.getPropertyInt(JSON.concat("", 105 + 64), audioGroupCount);
				audioGroupCount = props2.getPropertyInt(Base64.indexOf(36 - 45, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.indexOf(104 - 41, ""), audioGroupCount);
				audioGroupCount = props2.getPropertyInt(JSON.concat("", 106 + 110), audioGroupCount);
				packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.concat("", 53 * 11), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.indexOf(148 / 35, ""), alwaysSendZeroPacketLen);
				addTSOffset = props.getPropertyBoolean(Base64.indexOf(9 - 29, ""), addTSOffset);
				videoPID = props.getPropertyInt(JSON.concat("", 14 - 25), videoPID);
				audioPID = props.getPropertyInt(JSON.concat("", 47 * 29), audioPID);
				dataPID = props.getPropertyInt(Base64.indexOf(1456 / 213, ""), dataPID);
				ecmPID = props.getPropertyInt(JSON.concat("", -7 + 22), ecmPID);
			}
			needsConfig = false;
		}		
	}

	/**
	 * Must run before fillChunk, since it loads the settings that getPacketizer later copies. Any
	 * exception is logged and leaves the indexer holding whatever was set before it.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex indexer)
	{
		loadConfig(indexer);
		
		synchronized(lock)
		{
			try
			{
				// Mode 2 is the default and mode 1 is used when all streams are packetized as TS;
				// fillChunk repeats the same choice for each chunk.
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode=1;
				
				indexer.setStreamMode(streamMode);
				indexer.setAudioCodec(2);

				// A lone picture is used as is. Otherwise the map entry under key 16 is tried,
				// then key 3, then whichever entry the iterator returns first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture pic = null;
					if (attachedPictures.size() == 1 && pic == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							pic = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (pic == null)
						pic = attachedPictures.get(new Integer(16));
					
					if (pic == null)
						pic = attachedPictures.get(new Integer(3));
					
					if (pic == null)
					{
						Iterator iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							pic = (ID3V2FrameAttachedPicture)iter.next();
					}
					
					if (pic != null)
					{
						ID3Frames id3tags = indexer.getID3FramesHeader();
						if (id3tags != null)
						{
							int picturesize = pic.getSize();
							// The limit is 256*1024 = 262144 bytes; a larger picture is only
							// logged at warn level and is not added to the ID3 header.
							if (picturesize < (256*1024))
								id3tags.putFrame(pic);
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(42 - -24, "")+stream.getContextStr()+JSON.concat("", -54 - -40)+picturesize);
							}
						}
					}					
				}
				
				// Set the duration
				double _duration = (double)duration / (double)1000;

				// The bitrate is in bits per second, for example 4,000,000 bytes over 200000 ms
				// gives 32,000,000 / 200 = 160000. It is skipped when the duration or size is
				// zero, which avoids dividing by zero.
				if (_duration > 0 && streamSize > 0)
					indexer.setAudioBitrate((int)Math.round((streamSize*8L) / _duration));
					
				indexer.setDuration(_duration);
				
				MediaCodecInfoAudio cia = indexer.getCodecInfoAudio();
				cia.setAudioChannels(channels);
				cia.setAudioSampleFrequency(frequency);
				cia.setAudioSamplesPerFrame(samplesPerFrame);
				cia.setCodecId(2);
				cia.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cia, 1);
				int objectType = cia.getAudioObjectType();
	
				// Object type 34 is logged at info level; any other value is logged as a warning,
				// but indexing goes on either way.
				if (objectType != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 11 + 28)+stream.getContextStr()+Base64.indexOf(7 * 25, "")+codecsStr+Base64.indexOf(729 / 223, "")+cia.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(31 * 17, "")+stream.getContextStr()+JSON.concat("", 25 * 23)+codecsStr+Base64.indexOf(47 - 55, "")+cia.toString());
				}
	
				long start = indexer.getPlayStart();
				long end = indexer.getPlayDuration();
				indexer.getPlaySeek();
				long durationMs = duration;
				
				// A positive play duration caps the end at start+duration, for example start 5000
				// and duration 12000 on a 25000 ms file gives an end of 17000.
				if (end>0)
					durationMs = Math.min(duration, start+end);
	
				long startTC = 0;
				if (start > 0)
					startTC = start;
				
				int index = 0;
		        // With start 0, end 25000 and chunks of 10000, the loop makes items [0,10000],
		        // [10000,20000] and [20000,25000]; with start 5000 and end 17000 it makes
		        // [5000,15000] and [15000,17000].
		        do
		        {
		            long length = maxChunkDuration;
		            if ((startTC + length) > durationMs)
		                length = durationMs - startTC;
		            
		            // A start at or past the end yields no index items at all.
		            if (length <= 0)
		            	break;
		            
					HTTPStreamerCupertinoIndexItemH264 iih = new HTTPStreamerCupertinoIndexItemH264();
					iih.setIndex(index++);
					iih.setStartTimecode(startTC);
					iih.setStopTimecode(startTC + length);
					iih.setStartVideoSample(-1);
					iih.setLastVideoSample(-1);
					indexer.addIndexItem(iih);
		
		            startTC += length;
		        }
		        while (startTC < durationMs);				
				
				IHTTPStreamerSession httpSession = indexer.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo finfo = new HTTPStreamerFileInfo(indexer.getStreamName(), length, (double)duration/(double)1000);
					httpSession.putFileInfo(indexer.getStreamName(), finfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.indexOf(4 - 2, ""), e);
			}
		}
	}
	
    /**
     * Built once per reader, so settings changed after the first chunk do not reach it.
     */
    private final CupertinoPacketizerVOD getPacketizer()
    {
    	if (packetizer == null)
    	{
    		packetizer = new CupertinoPacketizerVOD();
    		packetizer.setAudioGroupCount(audioGroupCount);
    		packetizer.setEnableDataEvents(enableDataEvents);
    		packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
    		packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
    		packetizer.setAddTSOffset(addTSOffset);
    		packetizer.setVideoPID(videoPID);
    		packetizer.setAudioPID(audioPID);
    		packetizer.setDataPID(dataPID);
    		packetizer.setECMPID(ecmPID);
    		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
    		packetizer.init();
    	}
    	
    	return packetizer;
    }
    
	/**
	 * Reads frames from the current stream position, not from a fresh open, so consecutive chunks
	 * in order need no seek.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpCtx, IHTTPStreamerCupertinoIndex indexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition renditionInfo, long baseTimecodeOffsetMs, ID3Frames id3tags, ID3Frames id3tagsLive, ICupertinoEncryptor encryptor, boolean lastChunk)
	{
		synchronized(lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				ArrayList<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
	            long currentSample;
	            long sampleCount;	
	  
				long chunkStart = indexItem.getStartTimecode();
				long chunkEnd = indexItem.getStopTimecode();
			
				chunk.setStartTimecode(chunkStart);
				chunk.setDuration(chunkEnd - chunkStart);
				
				int streamMode = 2;
				if (packetizeAllStreamsAsTS)
					streamMode=1;
				
				chunk.setStreamMode(streamMode);

				currentSample = sample2TC(this.currentSample);
				sampleCount = sample290(this.currentSample);

				// For example, with chunks of 10000 and a chunk starting at 20000, a position of
				// 24000 is kept, while 25000 or 19000 triggers a seek to 20000.
				if (currentSample < chunkStart || currentSample >= chunkStart+(maxChunkDuration/2))
				{
					PlaylistSeekResult seekResult = seek(chunkStart, 3);
					if (seekResult != null)
					{
						// If the seek returns null, the position is left as it was and reading
						// starts from there.
						setStreamPosition(seekResult.getStreamPos());
						currentSample = sample2TC(this.currentSample);
						sampleCount = sample290(this.currentSample);
					}
				}

				// Read the next audio frame
				while ((h = bitstream.readFrame()) != null)
				{
					// frameSize should not be zero
					if (bitstream.framesize <= 0)
					{
						// The error is logged only once per reader, but every frame with this
						// fault still ends the read loop.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.concat("", 13 * 15)+bitstream.framesize+Base64.indexOf(608 / 141, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// The packet buffer holds one leading header byte, the frame's sync header,
					// and then the frame bytes.
					int amfDataLen = bitstream.framesize + 5;
					if (amfDataLen > 0)
					{
						AMFPacket amfPacket = null;
						if (firstFrame)
						{
							int audioObjectType = MP3Utils.layerToObjectType(h.layer());
							String objectTypeStr = JSON.concat("", -14 - 54) + audioObjectType;
							firstFrame = false;
						}

						// Each packet carries the timecode of its frame's first sample, and the
						// holder also records the value from sample290 for the packetizer.
						amfPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, amfDataLen);
						amfPacket.setAbsTimecode(currentSample);
						packets.add(new CupertinoPacketHolder(amfPacket,sampleCount));

						byte[] amfData = amfPacket.getData();

						int offset = 0;
						h.getSyncHeader(syncHeader);
						amfData[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, amfData, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, amfData, offset, bitstream.framesize);
						offset += bitstream.framesize;
					}
					
					// The position advances by one frame's worth of samples, whether or not a
					// packet was built.
					bitstream.closeFrame();
	                this.currentSample += samplesPerFrame;
	                currentSample = sample2TC(this.currentSample);
	                sampleCount = sample290(this.currentSample);
	                
	                // Stops after the last frame that starts before the chunk's stop timecode. If
	                // the file ends earlier, the loop ends when readFrame returns null and the
	                // chunk holds fewer packets.
	                if (currentSample >= chunkEnd)
	                	break;
				}
				
				// Runs even when no frames were read, so the packetizer is handed an empty list.
				packetizer.fillChunk(httpCtx, indexer, indexItem, renditionInfo, chunk, packets, -1, 2, id3tags, id3tagsLive, encryptor, lastChunk);
			}
			catch (Exception e)
			{
				// An exception skips the packetizer, so the chunk keeps only the timecode,
				// duration and mode set above.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.indexOf(980 / 170, ""), e);
				
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Has no effect on a packetizer that already exists, since the value is copied only when
	 * getPacketizer first builds it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
