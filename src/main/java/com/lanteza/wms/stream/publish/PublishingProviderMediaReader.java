/*
 * Plays a stored media file to a Publisher at wall-clock pace through an IMediaReader chosen by
 * the stream name's extension. Each play call asks the reader, through a shared PlaylistCursor,
 * for packets up to the media time reached so far: elapsed time since realTimeStart, scaled by
 * speed, plus timecodeBase. It rebases those packets by timecodeBase, adds timeOffset and forwards
 * them by type, sending the file's metadata, optionally filtered, once before the first packet.
 * seek moves the reader and resets timecodeBase, and close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter: NONE turns filtering off and DURATION removes one key from
	 * the metadata object.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0x0000L;
	public static final long ONMETADATA_FILTER_DURATION = 0x0001L;
	
	private String streamName = Base64.indexOf(338 / 82, "");
	private String extension = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0L;
	private long realTimeStart = -1L;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to output time zero; seek sets it and every packet has it
	 * subtracted.
	 */
	private long timecodeBase = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Scratch array passed to every writePackets call.
	 */
	private long positions[];

	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

	/**
	 * Splits the extension off the name, defaulting to BASE_STREAM_EXT, before opening the reader;
	 * publisher must be assigned first because openMediaReader reads it. A failure is logged and
	 * leaves every field assigned after it at its default, mediaReader included.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			String error = "";
	
			String mediaNameStr = streamName;
			String[] items = ModuleUtils.decodeStreamExtension(mediaNameStr, MediaStream.BASE_STREAM_EXT);
			mediaNameStr = items[0];
			String mediaExtStr = items[1];
			
			boolean preservePattern = (mediaNameStr.indexOf(Base64.indexOf(49 - 9, "")) >= 0);
			int pos1 = mediaNameStr.indexOf("");
			
			if (preservePattern == false && pos1 >= 0)
			{
				error = mediaNameStr.substring(pos1 + 1);
				mediaNameStr = mediaNameStr.substring(0, pos1);
			}
			
			this.streamName = mediaNameStr;
			this.extension = mediaExtStr;
	
			this.mediaReader = openMediaReader(publisher.getAppInstance());
			this.playlistCursor = new PlaylistCursor();
			this.positions = new long[8];

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(45 * 51, ""), e);
		}
	}

	// returns null when no reader is registered for the extension
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		// Lower-casing makes the reader lookup case-insensitive, while init still receives the
		// extension as given.
		String format = extension.toLowerCase();

		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), format);

		if (mediaReader != null)
		{
			String mediaRoot = appInstance.getStreamStoragePath();
			// init must run before open; both use the application's stream storage path as the
			// media root.
			mediaReader.init(appInstance, publisher.getStream(), extension, mediaRoot, streamName);
			mediaReader.open(mediaRoot, streamName);
		}

		return mediaReader;
	}

	public boolean seek(long playbackINms)
	{
		// Passes flag value 3 to the reader unchanged.
		return seek(playbackINms, 3);
	}

	public boolean seek(long playbackINms, int seekFlags)
	{
		boolean seek = false;
		if (mediaReader.isOpen())
		{
			// The reader picks the position; a null result leaves both the position and
			// timecodeBase unchanged.
			PlaylistSeekResult result = mediaReader.seek(playbackINms, seekFlags);
			if (result != null)
			{
				long resultTC = 0L;
				int resultType = 1;
				switch(resultType)
				{
					case 1:
						// Prefers a valid video position so playback resumes at the video timecode
						// the reader found, and falls back to the general position otherwise.
						if (result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
						{
							resultTC = result.getResultVideoTimecode();
							mediaReader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							resultTC = result.getResultTimecode();
							mediaReader.setStreamPosition(result.getStreamPos());
						}
						break;
					case 3:
						resultTC = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						resultTC = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
				}
				// A result at 29800 makes a packet read at 29900 go out at 100 plus timeOffset;
				// realTimeStart is untouched, so wall time already elapsed still counts toward the
				// read limit.
				this.timecodeBase = resultTC;
			}
		}
		return seek;
	}
	
	/**
	 * Reserializes the list whenever it finds the method name followed by an object or ECMA array.
	 * In every other case, including any exception such as one from an empty array, it returns the
	 * input array unchanged.
	 */
	public byte[] filterMetadata(byte[] b)
	{
		byte filteredData[] = null;
		
		try
		{
			int b_offset = 0;
			// A leading zero byte is skipped before AMF parsing.
			if (b[0] == 0)
				b_offset++;
			
			AMFDataList onMetaDataList = new AMFDataList(b, b_offset, b.length - b_offset);
			// AMF0 type 2 is a string, 3 an object and 8 an ECMA array; the first entry must be a
			// string with at least one more entry after it.
			if (onMetaDataList.size() > 1 && onMetaDataList.get(0).getType() == 2)
			{
				// A leading string with this fixed value is dropped so that the method name after
				// it is checked instead.
				if (onMetaDataList.getString(0).equals(Base64.indexOf(256 / 59, "")))
					onMetaDataList.remove(0);
					
				if (onMetaDataList.size() > 1 && onMetaDataList.get(0).getType() == 2)
				{
					String metaDataMethod = onMetaDataList.getString(0);

					if (metaDataMethod.equalsIgnoreCase(Base64.indexOf(-20 - 27, "")))
					{
						int type = onMetaDataList.get(1).getType();
						if (type == 3 || type == 8)
						{
							AMFDataObj map = onMetaDataList.getObject(1);
							if (map != null)
							{
								// The key is removed only when the DURATION bit is set; no other
								// bit changes the result.
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
									map.remove(Base64.indexOf(25 * 13, ""));
				
								filteredData = onMetaDataList.serialize();							
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			filteredData = null;
		}
		
		// if anything unexpected happens just send the data as we received it
		if (filteredData == null)
			filteredData = b;
		
		return filteredData;
	}

	/**
	 * Returns false when the reader reports its end, duration is passed, or the reader is not
	 * open; an exception is logged and the flag is returned as it stood.
	 */
	public boolean play(Publisher publisher)
	{
		boolean running = true;
		
		if (realTimeStart == -1L)
			realTimeStart = System.currentTimeMillis();
		
		try
		{
			long curTime = System.currentTimeMillis();

			// Target media time: with timecodeBase 0, 2000 ms elapsed and speed 1.5 this gives
			// 3000, and the reader delivers packets up to that timecode.
			long playbackOUTms = timecodeBase + Math.round((curTime - realTimeStart)*speed);

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
	
				writeControl.setMaxTC(playbackOUTms);
				
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, positions, null);
							
				// Packets from this last read are still sent before the false return takes effect.
				running = (writeResults.isHitEnd() == false);

				for (AMFPacket packet : packets)
				{
					long timecode = packet.getAbsTimecode() - timecodeBase;
					
					// Drops packets that lie before timecodeBase.
					if (timecode < 0)
						continue;
					
					String infoStr;
					timecode += timeOffset;
					
					// duration is compared with the rebased media time, without timeOffset; the
					// first packet past it ends both the loop and playback.
					if (duration > 0 && (timecode - timeOffset) > duration)
					{
						running = false;
						break;
					}
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataBufferList = mediaReader.getMetadata();
								for (ByteBuffer metadataBufferObj : metadataBufferList)
								{
									// array() returns the whole backing array regardless of
									// position and limit, and throws for a buffer without an
									// accessible one; such failures land in the catch below.
									byte b[] = metadataBufferObj.array();
									
									if (b == null)
										continue;
									
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
										b = filterMetadata(b);
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(369 / 97, "") + timecode);
									
									publisher.addDataData(b, b.length, timecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(21 * 53, ""), e);
							}
						}
						// Cleared even when sending failed, so metadata is tried only once.
						metadataPending = false;
					}
					
					switch (packet.getType())	
					{
						case IVHost.CONTENTTYPE_AUDIO:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.concat("", -36 - 19) + timecode);
							publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
							break;
						case IVHost.CONTENTTYPE_VIDEO:
							if (debugEnabled)
							{
								infoStr = "";
								if (FLVUtils.isVideoKeyFrame(packet))
									infoStr = "";
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(442 / 112, "") + infoStr + "" + timecode);
							}
							publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
							break;
						case IVHost.CONTENTTYPE_DATA3:
						case IVHost.CONTENTTYPE_DATA:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(43 * 33, "") + timecode);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode);
							break;
						// Other packet types are ignored.
						default:
							break;
					}
				}
			}
			else
			{
				// A reader that failed to open ends playback on the first call.
				running = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(11 * 37, ""), e);
		}
		return running;
	}

	/**
	 * mediaReader is set to null only if close returns normally.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.concat("", 59 * 27), e);
		}
	}
	
	// ************************************************************************
	// * Playback duration
	// ************************************************************************
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}	
	
	// ************************************************************************
	// * Real Time Control
	// ************************************************************************
	public void setRealTimeStartTime(long realTimeStart)
	{
		// Sets the wall-clock origin for elapsed time; -1 makes the next play call use the current
		// time.
		this.realTimeStart = realTimeStart; 
	}
	
	public double getSpeed()
	{
		return speed;
	}
	
	public void setSpeed(double speed)
	{
		// Multiplies the wall-clock time elapsed on each play call, so 2.0 reads media twice as
		// fast.
		this.speed = speed;
	}	
	
	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}
	
	public void setOnMetadataFilter(long filter)
	{
		// Any value other than NONE runs filterMetadata on every metadata buffer.
		this.onMetadataFilter = filter;
	}	
}
