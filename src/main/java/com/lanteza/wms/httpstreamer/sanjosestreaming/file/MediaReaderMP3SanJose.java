/*
 * Splits an MP3 file into fixed-length time chunks and later fills each chunk with framed audio
 * data, building on the base MP3 reader. indexFile first calls loadProperties, which reads the
 * seek tolerance and chunk length once per reader. It then records codec details, bitrate and
 * duration on the index item and cuts the play window into chunks. fillChunk seeks when the read
 * position is out of range, then reads frames until the chunk's stop timecode. Both methods hold
 * the inherited lock, so they never run at the same time on the shared read position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	private int seekTolerance = 500;

	private int indexChunkDuration = 10000;	// 10s of data per chunk
	
	/**
	 * Starts true and is cleared after the first call, so properties are read only once per
	 * reader, even when the application context was null.
	 */
	private boolean propertiesLoaded = true;

	public MediaReaderMP3SanJose()
	{
		super();
	}
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerAppContext = indexItem.getIndex().getApplicationContext();
			if(httpStreamerAppContext!=null)
			{
				WMSProperties httpStreamerProperties = httpStreamerAppContext.getProperties();
				WMSProperties appProperties = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				// The streamer-level value is read first and then used as the default for the
				// application-level read, so the application setting wins when both are set.
				seekTolerance = httpStreamerProperties.getPropertyInt(JSON.concat("", -70 + 71), seekTolerance);
				seekTolerance = appProperties.getPropertyInt(Base64.indexOf(28 + 7, ""), seekTolerance);

				indexChunkDuration = httpStreamerProperties.getPropertyInt(JSON.concat("", 47 * 51), indexChunkDuration);
				indexChunkDuration = appProperties.getPropertyInt(JSON.concat("", 944 / 205), indexChunkDuration);
			}
			propertiesLoaded = false;		
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);

		int indexPos = 0;

		synchronized (lock)
		{			
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = JSON.concat("", 23 * 9);
				
				if(metaDataStr!=null)
					indexItem.setMetaData(metaDataStr);
				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mimeType);
				
				MediaCodecInfoAudio ci = indexItem.getCodecInfoAudio();
				ci.setAudioChannels(channels);
				ci.setAudioSampleFrequency(frequency);
				ci.setAudioSamplesPerFrame(samplesPerFrame);
				ci.setCodecId(2);
				ci.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				// Needs a positive duration to avoid dividing by zero. For example, 1,250,000
				// bytes over 100,000 ms gives 1,250,000 * 8 * 1000 / 100,000 = 100,000 bits per
				// second.
				if(streamSize > 0 && duration > 0)
				{
					int bitrate = (int)(streamSize * 8 * 1000 / duration);
					indexItem.setAudioBitrate(bitrate);	
					indexItem.setCalculatedBitrate(bitrate);
				}
				
				long playstart = indexItem.getPlayStart();
				long playduration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				
				long startPos = 0;
				if(playstart > 0)
					startPos = playstart;

				// The window ends at the file duration, or earlier when a positive play duration
				// is given. For example, a start of 5000 and a play duration of 60000 on a 30000
				// file gives 30000.
				long endPos = duration;
				if (playduration > 0)
					endPos = Math.min(duration, playstart + playduration);

				// Chunks are full length except the last. For example, with 0 to 25000 and a chunk
				// length of 10000, this gives [0,10000), [10000,20000) and [20000,25000). A start
				// at or beyond the end gives a non-positive first length, so the loop breaks with
				// no chunks.
				do
				{
					long chunkDuration = indexChunkDuration;					
					if(startPos+chunkDuration > endPos)
						chunkDuration = endPos-startPos;
					
					if(chunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexChunk = new HTTPStreamerSanJoseIndexItemH264();

					indexPos++;
					indexChunk.setIndex(indexPos);

					indexChunk.setStartTimecode(startPos);
					indexChunk.setStopTimecode(startPos+chunkDuration);

					// Audio-only chunks carry no video sample range, which is marked here with -1.
					indexChunk.setStartVideoSample(-1);
					indexChunk.setLastVideoSample(-1);

					indexItem.addIndexItem(indexChunk);
					
					startPos += chunkDuration;
				} while(startPos < endPos);
				
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if(httpStreamerSession!=null)
				{
					// The duration is passed in seconds, for example 25000 becomes 25.0.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration/1000d);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}


			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.indexOf(692 / 102, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexChunk, LiveStreamPacketizerSanJoseChunk chunk, int retryCnt)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = indexChunk.getStartTimecode();
				long stopTC = indexChunk.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(2);

				long sampleTC = this.sample2TC(currentSample);
				// Seeks only when the current position is before the chunk or at least half a
				// chunk length past its start. For example, with a start of 10000 and a chunk
				// length of 10000, a position of 12000 reads on, but 15000 seeks. If the seek
				// returns null, reading continues from the current position.
				if(sampleTC < startTC || sampleTC >= (startTC + indexChunkDuration/2))
				{
					PlaylistSeekResult seekResult = this.seek(startTC, 3);
					if(seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());

						sampleTC = this.sample2TC(currentSample);
					}
				}

				do
				{
					// Reading stops at the end of the stream (null header) or once the next
					// frame's timecode reaches the stop timecode. At least one frame is read even
					// if the position is already past the stop.
					h = bitstream.readFrame();
					if (h == null)
						break;

					// A frame size of zero or less ends this chunk. The error is logged only once
					// per reader, because of the bitrateErrorSent flag.
					if (bitstream.framesize <= 0)
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(123 + 29, "") + bitstream.framesize + Base64.indexOf(120 - 47, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize + 5 > 0)
					{
						// Each packet is laid out as one byte from packetHeader, then the sync
						// header, then the frame payload, and is sized exactly to hold them.
						byte[] data = new byte[1 + syncHeader.length + bitstream.framesize];
						h.getSyncHeader(syncHeader);
						int offset = 0;
						data[offset] = packetHeader[0];
						offset++;
						System.arraycopy(syncHeader, 0, data, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, offset, bitstream.framesize);
						offset += bitstream.framesize;
						
						// Message type 8 is the RTMP audio message type. The packet is stamped
						// with the timecode of the frame's first sample.
						chunk.addRTMPHeader(8, data.length, sampleTC);
						chunk.addBlock(data, 0, data.length);
						chunk.addRTMPFooter(data.length);
					}

					bitstream.closeFrame();
					// Advances by one frame's worth of samples, so the next timecode follows from
					// the sample count.
					currentSample += samplesPerFrame;

					sampleTC = this.sample2TC(currentSample);
				} while(sampleTC < stopTC);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.indexOf(59 * 39, ""), e);
			}
		}
	}
}
