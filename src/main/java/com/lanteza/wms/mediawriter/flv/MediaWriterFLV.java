/*
 * Writes batches of stream packets into one FLV file. It is called once per batch, and the fields
 * carry state from one call to the next. On a new recording it either resumes after the last
 * timecode of an existing file or replaces that file, then writes a header with metadata and an
 * empty audio chunk. Each batch is either handed to FLVUtils.writePackets, or, in
 * wait-for-key-frame mode, interleaved and written here with rebased timecodes. On the final batch
 * it patches the header flags and duration, then notifies the application once per recording.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;

	/**
	 * Running timecodes, one per stream kind. They are seeded on each new recording and passed to
	 * FLVUtils so they advance across calls. In the default path the largest of the three becomes
	 * the duration.
	 */
	protected long currentTCs[] = new long[] { 0, 0, 0 };
	protected long duration = 0;

	/**
	 * Name/value pairs merged into the metadata array or header. The application may add to this
	 * map through its metadata hook before each new file is written.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();

	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean dataWaitForVideoKeyFrame = false;

	/**
	 * Key-frame gating state for wait-for-key-frame mode. It is kept across calls and is not reset
	 * when a new recording starts.
	 */
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec configuration packets held back while frames are being dropped. Each is written once,
	 * just before the next written frame of its kind, then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;

	protected boolean notifyWriteComplete = true;
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from an existing file in append mode. They are ORed with this run's flags
	 * so the final header keeps the old file's audio and video bits.
	 */
	protected byte audioVideoFlags = (byte)0x0;

	private boolean useCalculatedAudioTimecodes = true;
	/**
	 * Absolute timecode of the first frame written in wait mode. Later packets are written
	 * relative to it.
	 */
	private long firstRealFrameTC = 0;
	
	public MediaWriterFLV()
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setMediaWriterItem(com.lanteza.wms.stream.MediaWriterItem)
	 */
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#setParent(com.lanteza.wms.stream.IMediaStream)
	 */
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaWriter#writePackets(java.util.List, java.util.List, java.util.List, java.util.List, java.util.List, java.util.List, java.util.List, boolean, boolean)
	 */
	public void writePackets(List audioPackets,
			List videoPackets,
			List dataPackets,
			List audioTimecodes,
			List videoTimecodes,
			List dataTimecodes,
			List packetFlags,
			boolean newRecording,boolean finalFile)
	{

		// The target file and the append setting come from the parent stream on every call, so
		// setParent must be called before any write.
		File flvFile = parent.getStreamFileForWrite();
		boolean appendFile = parent.isAppend();
				
		if (newRecording)
		{
			long startOffsetTC = 0;
			if (flvFile.exists())
			{
				// Appending resumes timecodes at the file's last tag and keeps its header flags.
				// Otherwise the old file is versioned or deleted, so a fresh file is written.
				if (appendFile)
				{
					startOffsetTC = FLVUtils.getLastTC(flvFile);
					audioVideoFlags = FLVUtils.getHeaderFlags(flvFile);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(flvFile);
					else
						try{flvFile.delete();}catch(Exception e){}
				}
			} else {
				// With no file on disk there is nothing to append to, so a new file with a header
				// is written even if append was requested.
				appendFile = false;
			}
			
			// Example: appending to a file whose last tag is at 9000 ms starts all three counters
			// and the wait-mode base at 9000, so the first new packet at 0 is written at 9000.
			currentTCs[0] = startOffsetTC;
			currentTCs[1] = startOffsetTC;
			currentTCs[2] = startOffsetTC;	
			waitForKeyStartTC = startOffsetTC;
			notifyWriteComplete = true;
		}
		else
		{
			// Batches after the first one of a recording always extend the file written earlier.
			appendFile = true;
		}
		
		try
		{
			// These checks only log a warning. Opening the stream is still attempted, and if it
			// fails the exception is logged by the outer catch.
			if(flvFile.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.indexOf(45 - 15, "")+flvFile.getPath());
			else if(!flvFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.indexOf(5 * 21, "")+flvFile.getParentFile().getPath());
			else if(flvFile.exists() && !flvFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.concat("", 23 + 34)+flvFile.getPath());

			FileOutputStream outFile = new FileOutputStream(flvFile, appendFile);

			// write flv header and metadata
			if (newRecording)
			{
				// enhanced metadata with client data
		        String strClientVersion = null;
		        int nVideoWidth = -1;
		        int nVideoHeight = -1;
	
				// Header and metadata are written only for a fresh file; appended data follows the
				// existing header.
				if (!appendFile)
				{
			        boolean writeHeader = true;
					// If the first data packet is a metadata event, it becomes the file's metadata
					// tag instead of the generic header. Any exception, such as a failed cast,
					// abandons this attempt and falls back to the generic header.
					if (dataPackets.size() > 0)
					{
						try
						{
							ByteBuffer buff = (ByteBuffer) dataPackets.get(0);
							if (buff != null)
							{
								AMFDataList packet = new AMFDataList(buff);
								if (packet != null && packet.size() >= 2)
								{
									String eventName = packet.getString(0);
									if (eventName != null)
									{
										// A leading marker string is dropped so the event name
										// that follows it can be tested.
										if (eventName.equalsIgnoreCase(JSON.concat("", 82 + 60)))
										{
								        	packet.remove(0);
								            eventName = packet.getString(0);
										}
										
										if (eventName.equalsIgnoreCase(JSON.concat("", 368 / 109)))
										{
											AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray) packet.get(1);
											if (amfDataMixedArray != null)
											{
												// Each default key is filled in only when the
												// incoming metadata lacks it. Width, height and
												// client version are added only when they hold a
												// value.
												if (!amfDataMixedArray.containsKey(Base64.indexOf(55 * 45, "")))
													amfDataMixedArray.put(Base64.indexOf(151 / 33, ""), new AMFDataItem(0.0));
												if (!amfDataMixedArray.containsKey(Base64.indexOf(37 * 35, "")))
												{
													Date createDate = new Date();
													FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(22 - -10, ""), SystemUtils.defaultTimeZone, Locale.US);
													String dateString = dateFormat.format(createDate);
													amfDataMixedArray.put(JSON.concat("", 990 / 203),new AMFDataItem(dateString));
												}
												if (!amfDataMixedArray.containsKey(Base64.indexOf(418 / 69, "")) && nVideoWidth >= 0)
												{
													amfDataMixedArray.put(Base64.indexOf(35 * 45, ""), new AMFDataItem(nVideoWidth));
												}
												if (!amfDataMixedArray.containsKey(JSON.concat("", 8 - 19)) && nVideoHeight >= 0)
												{
													amfDataMixedArray.put(JSON.concat("", 102 - 33), new AMFDataItem(nVideoHeight));
												}
												if (!amfDataMixedArray.containsKey(Base64.indexOf(41 * 3, "")) && strClientVersion != null)
												{
													amfDataMixedArray.put(Base64.indexOf(19 * 43, ""), new AMFDataItem(strClientVersion));
												}
												
												// let the application add its own metadata
												if(parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												
												// add extra meta data to the metadata array
												if(extraMetadata != null)
												{
													// Each extra value is converted to AMF on its own. A
													// value that converts to null is skipped, and an
													// existing key with the same name is overwritten.
													Object[] objArray = new Object[1];																
													for(String name : extraMetadata.keySet())
													{
														objArray[0] = extraMetadata.get(name);
														AMFData[] newObj = AMFUtils.convertParams(objArray);
														if(newObj != null)
														{
															amfDataMixedArray.put(name, newObj[0]);
														}
													}
												}
												
												// Type 18 is the FLV script-data tag. The serialized
												// packet is written as one tag at timecode 0, right
												// after the short file header.
												int EVENTS = 18;
									            byte[] dataBytes = packet.serialize();
									            int length = dataBytes.length;
												
												FLVUtils.writeShortHeader(outFile);
												FLVUtils.writeChunk(outFile, ByteBuffer.wrap(dataBytes), length, 0, (byte)EVENTS);
												
												// bypass flv header and metadata code below
												writeHeader = false;
												
												// The consumed metadata packet is removed from all
												// three parallel lists so they stay aligned and it
												// is not written twice.
												dataPackets.remove(0);
												dataTimecodes.remove(0);
												if(packetFlags != null)
													packetFlags.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					
					if (writeHeader)
						FLVUtils.writeHeader(outFile, 0, nVideoHeight, nVideoWidth, strClientVersion, extraMetadata);
					
					// write an empty audio chunk unless the first audio packet is empty at timecode 0
					boolean addAudioChunk = true;
					// Example: a first audio packet with timecode 0 and limit 0 suppresses the
					// empty chunk. Any other first audio packet, or no audio at all, still gets an
					// empty audio tag at currentTCs[0], and hasAudio is set.
					if (audioPackets.size() != 0)
					{
						ByteBuffer buff = (ByteBuffer) audioPackets.get(0);
						long timecode = ((Long) audioTimecodes.get(0)).longValue();
						if (timecode == 0 && buff.limit() == 0)
							addAudioChunk = false;
					}

					if (addAudioChunk)
					{
						int EVENT_TYPE_AUDIO = 0x08;
						hasAudio = true;
						FLVUtils.writeChunk(outFile, null, 0, currentTCs[0], (byte)EVENT_TYPE_AUDIO);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				// write audio, video and data
				List mediaPacketList = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetFlags, currentTCs);
				audioPackets.clear();
				videoPackets.clear();
				dataPackets.clear();

				audioTimecodes.clear();
				videoTimecodes.clear();
				dataTimecodes.clear();
				if(packetFlags != null)
					packetFlags.clear();

				Iterator<AMFPacket> mediaPackets = mediaPacketList.iterator();
				while (mediaPackets.hasNext())
				{
					AMFPacket mediaPacket = mediaPackets.next();
					// Example: with no frame yet written, a first audio packet at 5000 sets
					// firstRealFrameTC to 5000 and is written at waitForKeyStartTC. A later packet
					// at 5040 is then written at 40 plus that base. Packets earlier than the first
					// frame are clamped to 0.
					long timecode = mediaPacket.getAbsTimecode()-firstRealFrameTC;
					if(timecode < 0) timecode = 0;
					int packetSize = mediaPacket.getSize();
	            	int packetType = mediaPacket.getType();

	            	int firstByte = 0;
		            if (packetSize > 0)
		            	firstByte = mediaPacket.getFirstByte();

		            switch (packetType)
					{
						case IVHost.CONTENTTYPE_AUDIO:
							// While audio waits for video, only the latest audio codec config is
							// kept and other audio is dropped.
							if (audioWaitForVideoKeyFrame)
							{
								if(FLVUtils.isAudioCodecConfig(mediaPacket))
									audioCodecConfig = mediaPacket;
							}
							else
							{
								if(!hitFirstRealFrame)
								{
									firstRealFrameTC = timecode;
									timecode = 0;
									hitFirstRealFrame = true;
								}
								if(audioCodecConfig != null)
								{
									writePacket(outFile, audioCodecConfig, timecode+waitForKeyStartTC);
									audioCodecConfig = null;
								}
				            	writePacket(outFile, mediaPacket, timecode+waitForKeyStartTC);
				            	waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);				            	
				            	hasAudio = true;
							}
			            	break;
						case IVHost.CONTENTTYPE_VIDEO:
			            	if (packetSize >= 2)
			            	{
			            		// A two-byte video packet whose first byte has both 0x50 bits set
			            		// and whose second byte is 0 or 1 is skipped before any gating.
			            		int avcPktType = mediaPacket.getSecondByte();
			            		if 	(
			            				(packetSize == 2) && 
			            				((firstByte &0x50) == 0x50) && 
			            				((avcPktType == 0x00) || (avcPktType== 0x01))
			            			)
			            		{
			            			// skip two-byte video packets that carry no payload
			            			continue;
			            		}
			            	}

			            	// Until the first key frame, video frames are dropped except for the
			            	// latest codec config. The key frame ends the wait for audio and data
			            	// as well.
			            	if(waitForVideoKeyFrame && !hitVideoKeyFrame)
			            	{
			            		if(FLVUtils.isVideoKeyFrame(mediaPacket))
			            		{
			            			hitVideoKeyFrame = true;
									audioWaitForVideoKeyFrame = false;
									dataWaitForVideoKeyFrame = false;
			            		}
			            		else
			            		{
			    	            	if(FLVUtils.isVideoCodecConfig(mediaPacket))
			    	            		videoCodecConfig = mediaPacket;
			    	            	continue;
			            		}
			            	}
			            	
			            	// The first real frame may be audio, video or data, whichever is
			            	// written first, and it becomes the zero point for the rest of the
			            	// recording.
			            	if(!hitFirstRealFrame)
							{
			            		firstRealFrameTC = timecode;
								timecode = 0;
								hitFirstRealFrame = true;
							}
			            	if(videoCodecConfig != null)
			            	{
								writePacket(outFile, videoCodecConfig, timecode+waitForKeyStartTC);
								videoCodecConfig = null;
			            	}
		            		writePacket(outFile, mediaPacket, timecode+waitForKeyStartTC);
			            	waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
			            	hasVideo = true;
			            	break;
						// Type 0x0f is written through the same path as data packets.
						case 0x0f:
						case IVHost.CONTENTTYPE_DATA:
							if (!dataWaitForVideoKeyFrame)
							{
								AMFPacket dataPacket = mediaPacket;

								if(!hitFirstRealFrame)
								{
									firstRealFrameTC = timecode;
									timecode = 0;
									hitFirstRealFrame = true;
								}

								// update any timecodes in data packet
								AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(dataPacket, timecode+waitForKeyStartTC);
								if(newPacket != null)
									dataPacket = newPacket;

								writePacket(outFile, dataPacket, timecode+waitForKeyStartTC);
								waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
							}
							break;
						default:
							break;
					}
				}
			}
			else
			{
				// set flags
				hasAudio |= (audioPackets != null && !audioPackets.isEmpty());
				hasVideo |= (videoPackets != null && !videoPackets.isEmpty());
				
				
				// Adapter that lets FLVUtils.writePackets rewrite cue-point timecodes inside data
				// buffers as it writes them.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode {
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int offset, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, offset, timecode);
					}
				}

				FLVUtils.writePackets(outFile, audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetFlags, currentTCs, new MyTimecodeFixer());
			}

			outFile.flush();
			outFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.indexOf(241 / 63, "") + flvFile.getPath(), e);
		}
		
		// The header flags and duration in the finished file are patched only after the final
		// batch.
		if(finalFile)
		{
			// FLV header flags: 0x4 marks audio and 0x1 marks video. Example: audio only gives
			// 0x4, and with both plus old flags 0x1 the result is 0x5.
			byte flags = 0;
	        if (hasAudio)
	            flags |= 0x4;
	        if (hasVideo)
	            flags |= 0x1;
			
	        FLVUtils.writeHeaderFlags(flvFile, (byte)(audioVideoFlags | flags));
	        
			if (waitForKeyFrameMode)
			{
		        // Duration is in milliseconds, and it is written to the file in seconds. Example:
		        // 12500 ms becomes 12.5.
		        duration = waitForKeyDuration;
			}
			else
			{
		        duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}
			FLVUtils.writeDuration(flvFile, duration/1000.0);
			
			// Sends only one completion notice per recording; the flag is re-armed when a new
			// recording starts.
			if(parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, flvFile);
				notifyWriteComplete = false;
			}						
		}
	}
		
	/**
	 * Writes one packet as a single FLV tag, using its buffer limit as the length and its type as
	 * the tag type.
	 */
	private final void writePacket(OutputStream flvWriter,
							AMFPacket packet,
							long timecode)
	{
		ByteBuffer buffer = packet.getDataBuffer();
		FLVUtils.writeChunk(flvWriter, buffer, buffer.limit(), timecode, (byte)packet.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * With null, the metadata merge is skipped, and putMetaData throws NullPointerException.
	 */
	public void setExtraMetadata(Map metadata)
	{
		this.extraMetadata = metadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Entries take effect when the next new file's metadata or header is written.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Gating applies only in the wait-for-key-frame write path.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Set only when a final batch is written; until then it holds the previous value, initially 0.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public boolean isDataWaitForVideoKeyFrame()
	{
		return dataWaitForVideoKeyFrame;
	}

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

}
