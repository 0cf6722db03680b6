/*
 * Keeps the per-destination state of a transcoder session: a Publisher that republishes transcoded
 * output under a destination stream name, the latest encoder codec info for video and audio, and
 * the raw source onMetaData bytes. Codec-info and metadata updates all feed
 * updateWaitingOnMetadata, which rebuilds an AMF metadata list. It strips source entries for
 * tracks that are not passed through, adds values derived from the encoder codec configuration,
 * and marks the result pending when it differs from what was last sent. sendOnMetadataUpdate later
 * serializes the pending list and hands it as a data packet to the session's data encoder worker
 * for this destination name. Every mutable field is guarded by the one lock object that getLock
 * exposes; init creates the publisher, and shutdown drops it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards every mutable field of this object; callers may also synchronize on it through
	 * getLock to group several calls.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest source onMetaData packet; updateWaitingOnMetadata parses them afresh
	 * on every call, so edits made during a rebuild never build up in this array.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized list as recorded by sendOnMetadataUpdate before any leading name item is added;
	 * new builds are compared against it to suppress duplicates. It starts null, so the first
	 * build always counts as changed.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Built list waiting for sendOnMetadataUpdate; null when nothing is pending. It is always set
	 * together with absTimecode.
	 */
	private AMFDataList pendingMetadata = null;
	private long absTimecode = -1;
	/**
	 * When false, sendOnMetadataUpdate prepends a leading string item to the list before
	 * serializing it; when true, the list goes out as built.
	 */
	private boolean insertMetadataName = false;
	
	/**
	 * reset and close set both flags back to true; only the setters clear them.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * One-shot flags, consumed by the getAndClear methods.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		// Splits the configured stream name into a name (index 0) and an extension (index 1),
		// passing a fixed default as the second argument.
		String[] streamInfo = ModuleUtils.decodeStreamExtension(destination.getStreamName(), JSON.concat("", 11 * 27));
		dstStreamName = streamInfo[0];
		dstStreamExt = streamInfo[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			// The name is expanded with the source stream name bound under a fixed variable key,
			// so a destination template can include the source name. The result overwrites
			// dstStreamName, so a second init expands the already expanded name.
			srcStreamName = stream.getName();
			Map<String, String> envParams = new HashMap<String, String>();
			envParams.put(JSON.concat("", 121 - 84), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envParams );
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.indexOf(35 - -1, "") + appInstance.getContextStr() + "" + stream.getName() + Base64.indexOf(116 + 49, "") + dstStreamName);
		
		// The new publisher is built in a local variable outside the lock, so the current
		// publisher stays in place while the new one is set up.
		Publisher _publisher = null;

		try
		{
			_publisher = Publisher.createInstance(appInstance);
			_publisher.setFileExtension(dstStreamExt);
			_publisher.setStreamType(appInstance.getStreamType());
			_publisher.createStream();
			IMediaStream _stream = _publisher.getStream();
			
			_stream.setTranscodeResult(true);
			byte b[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String sinfo = dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(b) + JSON.concat("", 13 * 5);
			// Folds the extension, the name, the hex form of a shared BigInteger and a fixed
			// suffix into an int hash. The sum of the shifted terms equals h * 16777619, and each
			// byte is XORed in after that multiply, with overflow wrapping. The seed is
			// Integer.MAX_VALUE, the bytes use the platform charset, and the final mask clears the
			// sign bit so setTss gets a non-negative value.
			int h = Integer.MAX_VALUE;
		    for (byte v : sinfo.getBytes()) 
	            h = (h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24))) ^ v;
		    
			((MediaStream)_stream).setTss(h & Integer.MAX_VALUE);
			// Publishes under the expanded destination name, then registers the stream with the
			// application's stream list using a count of 2.
			_publisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(_stream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(31 * 7, "") + appInstance.getContextStr() + "" + stream.getName() + JSON.concat("", 4 - -24) + dstStreamName + JSON.concat("", 13 * 17), e);
		}

		// Swaps publishers under the lock. The old one is unpublished and closed first; if that
		// throws, the error is logged and the replacement still happens.
		synchronized (lock)
		{
			if (_publisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 13 * 37) + dstStreamName + Base64.indexOf(26 + 60, ""), e);
					}
				}
				publisher = _publisher;
			}
		}
	}

	/**
	 * Keeps the publisher but raises both codec-config flags again, and resets timecodes on the
	 * published stream when that stream implements IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(35 * 43, "") + dstStreamName + Base64.indexOf(-20 + 66, ""), e);
				}
			}
		}
	}

	/**
	 * Closes the published stream and raises both codec-config flags, but keeps the publisher
	 * reference. Unlike shutdown, later calls such as unregisterStreamFromStreamMap still reach
	 * this publisher.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 40 - -38) + dstStreamName + Base64.indexOf(23 * 15, ""), e);
				}
			}
		}
	}

	/**
	 * Unpublishes and closes the publisher, then clears it even if those calls threw, so later
	 * publisher-dependent calls do nothing.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(851 / 155, "") + dstStreamName + JSON.concat("", 828 / 128), e);
				}
			}
			publisher = null;
		}
	}

	/**
	 * Takes the published stream out of the application instance's stream name map; the stream
	 * itself stays open.
	 */
	public void unregisterStreamFromStreamMap()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				IMediaStream stream = publisher.getStream();
				// A stream with no streams collection is left alone.
				if (stream != null && stream.getStreams() != null)
					stream.getStreams().clearStreamName(stream.getName(), stream);
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return destinationName;
		}
	}

	/**
	 * The name also selects which data encoder worker sendOnMetadataUpdate delivers to, so
	 * renaming redirects later metadata updates.
	 */
	public void setName(String destinationName)
	{
		synchronized (lock)
		{
			this.destinationName = destinationName;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	/**
	 * The next updateWaitingOnMetadata reads pass-through flags, bitrates and settings from the
	 * new destination.
	 */
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the codec info, then rebuilds outside this block with sendMetadata false, so the
	 * rebuild is queued only when its bytes differ from the last sent metadata.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}

		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}

		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * With skipName false the stored bytes are used as sent and the rebuild is queued even if
	 * unchanged. With skipName true a leading name item is added at send time, and the rebuild is
	 * queued only when it changed.
	 */
	public void updateOnMetadata(AMFPacket packet, long absTimecode, boolean skipName)
	{
		boolean resendMetadata = false;
		synchronized (lock)
		{
			onMetadataData = packet.getData();
			insertMetadataName = !skipName;
			resendMetadata = !skipName;
		}

		updateWaitingOnMetadata(absTimecode, resendMetadata);
	}
	
	/**
	 * Rebuilds the whole outgoing metadata list under the lock from onMetadataData, the
	 * destination settings and both codec infos. When sendMetadata is true, or the serialized
	 * result differs from lastSentMetadata, it stores the list and timecode as pending.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean sendMetadata)
	{
		synchronized (lock)
		{
			AMFDataList srcOnMetadataPacketData = null;
			IAMFDataObj metaObj = null;
			AMFDataArray metaArray = null;
			
			try
			{
				if (onMetadataData != null && onMetadataData.length > 0)
				{
					int i = 0;
					// A leading zero byte is skipped. For example, a 20-byte array starting with
					// 0x00 is parsed from offset 1 with length 19.
					if (onMetadataData[0] == 0x00)
						i++;

					AMFDataList dataList = new AMFDataList(onMetadataData, i, onMetadataData.length - i);
					
					// The list is used only when it has at least two items and item 0 has type
					// code 2. The name is checked at index 0, or at index 1 when item 0 equals a
					// fixed string.
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						String name = dataList.getString(0);
						int nameIdx = 0;
						
						if (name.equals(JSON.concat("", 27 - -28)))
							nameIdx = 1;
						
						if (dataList.size() > nameIdx + 1)
						{
							if (dataList.get(nameIdx).getType() == 2 && dataList.getString(nameIdx).equalsIgnoreCase(JSON.concat("", 349 / 53)))
							{
								srcOnMetadataPacketData = dataList;
								
								if (srcOnMetadataPacketData.size() > 1)
									metaObj	= (IAMFDataObj) srcOnMetadataPacketData.get(1);
							}
						}
					}
				}
			}	
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 47 * 11)+destinationName+Base64.indexOf(83 + 110, ""), e);
			}

			// If no source object was found, an empty mixed array is used. If no source list was
			// found, a new list of a fixed string item followed by that object is built.
			if (metaObj == null)
				metaObj = new AMFDataMixedArray();
			
			if (srcOnMetadataPacketData == null)
			{
				srcOnMetadataPacketData	= new AMFDataList();
				srcOnMetadataPacketData.add(new AMFDataItem(Base64.indexOf(947 / 203, "")));
				srcOnMetadataPacketData.add((AMFData) metaObj);
			}
			
			if (metaObj != null)
			{
				try
				{
					// A part list stored as a mixed array is replaced by a strict AMFDataArray
					// holding the same items in index order, so the code below can remove and
					// append by position. An existing strict array is edited in place.
					AMFData dataParts	= metaObj.get(JSON.concat("", 958 / 156));
					if (dataParts instanceof AMFDataMixedArray)
					{
						metaArray = new AMFDataArray();
						metaObj.put(JSON.concat("", 49 * 35), metaArray);
						AMFDataMixedArray tmpArray = (AMFDataMixedArray)dataParts;
						int partCount = tmpArray.size();
						for (int i = 0; i < partCount; i++)
							metaArray.add(tmpArray.get(i));
					}
					else if (dataParts instanceof AMFDataArray)
						metaArray = (AMFDataArray)dataParts;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(1246 / 219, "")+destinationName+"", e);
				}
			}

			// With no part list at all, an empty array is attached so the video and audio entries
			// below always have somewhere to go.
			if (metaArray == null)
			{
				metaArray = new AMFDataArray();
				metaObj.put(JSON.concat("", 33 * 59), metaArray);
			}

			// When video is re-encoded, the source video fields are removed. The array is then
			// scanned from the end, and at most one part entry whose codec string matches a fixed
			// value is dropped before the encoder's entry is added.
			if (!destination.isVideoPassThru())
			{
				metaObj.remove(Base64.indexOf(37 * 63, ""));
				metaObj.remove(Base64.indexOf(3 - -10, ""));
				metaObj.remove(Base64.indexOf(-53 - 9, ""));
				metaObj.remove(JSON.concat("", 41 * 11));
				metaObj.remove(JSON.concat("", 120 + 13));
				metaObj.remove(JSON.concat("", -27 - 35));
				metaObj.remove(JSON.concat("", 731 / 187));
				metaObj.remove(JSON.concat("", 84 - 17));
				metaObj.remove(JSON.concat("", 29 - 21));
				metaObj.remove(JSON.concat("", 40 - 3));
				metaObj.remove(JSON.concat("", 990 / 238));
				
				if (metaArray != null)
				{
					for(int i = metaArray.size()-1; i >= 0; i--)
					{
						AMFDataObj obj = (AMFDataObj) metaArray.get(i);
						String codec = obj.getString(Base64.indexOf(25 * 5, ""));
						if (codec != null && codec.equalsIgnoreCase(JSON.concat("", 59 * 17)))
						{
							metaArray.remove(i);
							break;
						}
					}
				}
				
				// A video entry is built only when encoder codec info exists. Dimensions start
				// from the codec info and may be replaced from the parsed codec configuration.
				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0.0;
					
					AMFDataObj avcMetaData = new AMFDataObj();
					avcMetaData.put(JSON.concat("", 240 / 66), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// Codec id 7 is parsed as H.264 AVCC and id 12 as H.265 HVCC; any other id
						// skips the parsing and adds only the codec string, sizes, rate and
						// bitrate.
						switch (videoCodecInfo.getCodecId())
						{
							default:
								break;
							case 7:
							{
								try
								{
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (configParts != null)
									{
										String profileLevelIdStr = configParts.getProfileLevelIdStr();
										String spropParameterSetsStr = configParts.getSpropParameterSetsStr();							

										avcMetaData.put(JSON.concat("", 45 - -17), profileLevelIdStr);
										avcMetaData.put(Base64.indexOf(1098 / 214, ""), spropParameterSetsStr);
									}
									
									H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
									
									if (codecConfigInfo != null)
									{
										avcMetaData.put(JSON.concat("", 2 + 2), codecConfigInfo.toStringMetadata());
										AMFDataArray aspectRatio = new AMFDataArray();
										
										AMFDataObj avcMetaDataAspecRatio = new AMFDataObj();
										avcMetaDataAspecRatio.put(Base64.indexOf(51 + 56, ""), "");
										aspectRatio.add(avcMetaDataAspecRatio);
										avcMetaData.put(JSON.concat("", 61 * 27), aspectRatio);
										
										int profile = codecConfigInfo.getProfile();
										// Profile and level are written only when positive, so an
										// unset 0 never replaces a missing field.
										if (profile > 0)
											metaObj.put(Base64.indexOf(-9 - -19, ""), new AMFDataItem(profile));

										int level = codecConfigInfo.getLevel();
										if (level > 0)
											metaObj.put(JSON.concat("", 649 / 200), new AMFDataItem(level));

										// The parsed sizes are used only when both codec-info
										// sizes are at most 0. A 1280×0 input keeps its values,
										// then fails the width and height check below, so no
										// dimensions are written.
										if (width <= 0 && height <= 0)
										{
											width = codecConfigInfo.displayWidth;
											height = codecConfigInfo.displayHeight;
											frameWidth = codecConfigInfo.width;
											frameHeight = codecConfigInfo.height;
											displayWidth = codecConfigInfo.displayWidth;
											displayHeight = codecConfigInfo.displayHeight;
										}
										
										frameRate = codecConfigInfo.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 49 + 6)+destinationName+JSON.concat("", 71 - 59), e);
								}
								break;
							}
							case 12:
							{
								try
								{
									H265CodecConfigParts configParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
									if (configParts != null)
									{
										avcMetaData.put(Base64.indexOf(93 - 91, ""), configParts.getSpropVPS());
										avcMetaData.put(Base64.indexOf(31 * 3, ""), configParts.getSpropSPS());
										avcMetaData.put(Base64.indexOf(729 / 196, ""), configParts.getSpropPPS());
									}
									
									H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig);
									
									if (codecConfigInfo != null)
									{
										avcMetaData.put(JSON.concat("", 21 + 18), codecConfigInfo.toStringMetadata());
										AMFDataArray aspectRatio = new AMFDataArray();
										
										AMFDataObj avcMetaDataAspecRatio = new AMFDataObj();
										avcMetaDataAspecRatio.put(JSON.concat("", -57 - -19), "");
										aspectRatio.add(avcMetaDataAspecRatio);
										avcMetaData.put(JSON.concat("", -40 - -5), aspectRatio);

										if (width <= 0 && height <= 0)
										{
											width = codecConfigInfo.getDisplayWidth();
											height = codecConfigInfo.getDisplayHeight();
											frameWidth = codecConfigInfo.getFrameWidth();
											frameHeight = codecConfigInfo.getFrameHeight();
											displayWidth = codecConfigInfo.getDisplayWidth();
											displayHeight = codecConfigInfo.getDisplayHeight();
										}
										
										frameRate = codecConfigInfo.getFrameRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(-5 - 46, "")+destinationName+JSON.concat("", 154 / 35), e);
								}
								break;
							}
						}
					}

					// The codec string is always written, whatever the codec id.
					metaObj.put(JSON.concat("", 704 / 139), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					if (width > 0 && height > 0)
					{
						metaObj.put(Base64.indexOf(-21 - 58, ""), new AMFDataItem(width));
						metaObj.put(JSON.concat("", -40 - -25), new AMFDataItem(height));
						
						metaObj.put(Base64.indexOf(753 / 185, ""), new AMFDataItem(frameWidth));
						metaObj.put(JSON.concat("", 271 / 43), new AMFDataItem(frameHeight));
						
						metaObj.put(Base64.indexOf(857 / 245, ""), new AMFDataItem(displayWidth));
						metaObj.put(Base64.indexOf(599 / 182, ""), new AMFDataItem(displayHeight));
					}

					if (frameRate > 0.0)
						metaObj.put(Base64.indexOf(397 / 59, ""), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo videoDst = destination.getVideo();
					if (videoDst != null)
					{
						// The bitrate is written as an integer divided by 1024; for example,
						// 2,000,000 becomes 1953.
						int bitrate = videoDst.getBitrate();
						if (bitrate > 0)
							metaObj.put(Base64.indexOf(418 / 77, ""), new AMFDataItem(bitrate / 1024));
					}

					metaArray.add(avcMetaData);
				}
			}
			
			// The audio path mirrors the video path: source audio fields are stripped, at most one
			// matching part entry is removed, and an entry is added only when encoder audio info
			// exists.
			if (!destination.isAudioPassThru())
			{
				metaObj.remove(Base64.indexOf(23 * 21, ""));
				metaObj.remove(JSON.concat("", 9 * 21));
				metaObj.remove(Base64.indexOf(30 + 124, ""));
				metaObj.remove(Base64.indexOf(47 * 25, ""));
				
				if (metaArray != null)
				{
					for(int i = metaArray.size()-1; i >= 0; i--)
					{
						AMFDataObj obj = (AMFDataObj) metaArray.get(i);
						String codec = obj.getString(Base64.indexOf(51 + 100, ""));
						if (codec != null && codec.equalsIgnoreCase(Base64.indexOf(-43 - -26, "")))
						{
							metaArray.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					int channels = audioCodecInfo.getAudioChannels();
					int rate = audioCodecInfo.getAudioSampleFrequency();
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					AMFDataObj aacProfile = new AMFDataObj();
					aacProfile.put(JSON.concat("", 331 / 108), "");
					aacProfile.put(JSON.concat("", 102 - 1), new AMFDataItem(rate));
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The raw codec config is stored as hex. For codec id 10 it is also
						// decoded as an AAC config, and the decoded channels and sample rate
						// replace those from the codec info.
						aacProfile.put(JSON.concat("", 30 - -48), BufferUtils.encodeHexString(codecConfig));
						
						switch (audioCodecInfo.getCodecId())
						{
							default:
								break;
							case 10:
							{
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (frame != null)
									{
										aacProfile.put(JSON.concat("", 918 / 169), frame.toString());
										
										channels = frame.getChannels();
										rate = frame.getSampleRate();
										
										AMFDataArray aspectRatio = new AMFDataArray();
										AMFDataObj amfdata = new AMFDataObj();
										amfdata.put(JSON.concat("", 38 + 66), "");
										aspectRatio.add(amfdata);
										aacProfile.put(JSON.concat("", 1219 / 235), aspectRatio);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 456 / 86)+destinationName+Base64.indexOf(19 * 23, ""), e);
								}
								
								break;
							}
						}
					}
					metaObj.put(Base64.indexOf(7 * 43, ""), new AMFDataItem(channels));
					metaObj.put(JSON.concat("", 33 - -18), new AMFDataItem(rate));
					metaObj.put(Base64.indexOf(49 * 47, ""), new AMFDataItem(audioCodec));
					
					TranscoderStreamDestinationAudio audioDst = destination.getAudio();
					if (audioDst != null)
					{
						int bitrate = audioDst.getBitrate();
						if (bitrate > 0)
							metaObj.put(JSON.concat("", -63 - 42), new AMFDataItem(bitrate/1024));
					}

					metaArray.add(aacProfile);
				}
			}
			
			// Adds a summary of the configured transcoding when the live stream transcoder asks
			// for it. A bitrate string is preferred over the numeric bitrate, and the key frame
			// interval is written only when it does not follow the source.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderMetaObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audioDst = destination.getAudio();
				if (audioDst != null)
				{
					if (audioDst.isPassThrough())
						transcoderMetaObj.put(Base64.indexOf(13 + 69, ""), "");
					else
						transcoderMetaObj.put(JSON.concat("", 6 - -43), FLVUtils.audioCodecToString(audioDst.getCodec()));
					
					if (audioDst.getBitrateStr() != null)
						transcoderMetaObj.put(JSON.concat("", 10 - -29), audioDst.getBitrateStr());
					else
						transcoderMetaObj.put(JSON.concat("", 63 * 45), audioDst.getBitrate());

					if (!audioDst.isPassThrough())
						transcoderMetaObj.put(Base64.indexOf(827 / 169, ""), audioDst.getEncodingParameters().size() > 0);
				}

				TranscoderStreamDestinationVideo videoDst = destination.getVideo();
				if (videoDst != null)
				{
					if (videoDst.isPassThrough())
						transcoderMetaObj.put(Base64.indexOf(125 - 44, ""), "");
					else
						transcoderMetaObj.put(JSON.concat("", 29 + 105), FLVUtils.videoCodecToString(videoDst.getCodec()));
					
					if (videoDst.getBitrateStr() != null)
						transcoderMetaObj.put(Base64.indexOf(94 - 84, ""), videoDst.getBitrateStr());
					else
						transcoderMetaObj.put(JSON.concat("", 35 + 1), videoDst.getBitrate());

					if (!videoDst.isPassThrough())
					{
						transcoderMetaObj.put(JSON.concat("", 3 * 59), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoDst.getCodec(), videoDst.getImplementation()));
						transcoderMetaObj.put(Base64.indexOf(1324 / 224, ""), videoDst.getProfile().toUpperCase());
						transcoderMetaObj.put(JSON.concat("", 51 * 63), TranscoderStreamUtils.frameSizeFitModeToString(videoDst.getFrameSizeFitMode()));
						transcoderMetaObj.put(JSON.concat("", 492 / 97), videoDst.getFrameSizeWidth());
						transcoderMetaObj.put(JSON.concat("", -63 - -33), videoDst.getFrameSizeHeight());
						transcoderMetaObj.put(JSON.concat("", 68 + 75), videoDst.isKeyFrameIntervalFollowSource());
						if (!videoDst.isKeyFrameIntervalFollowSource())
							transcoderMetaObj.put(JSON.concat("", 15 * 19), videoDst.getKeyFrameIntervalInterval());
						transcoderMetaObj.put(JSON.concat("", 29 - 20), videoDst.getEncodingParameters().size() > 0);
					}
				}

				// The summary is attached only if it has any entries, that is, when at least one
				// audio or video destination exists.
				if (transcoderMetaObj.size() > 0)
					metaObj.put(JSON.concat("", 866 / 129), transcoderMetaObj);
			}
						
			// If serialization fails, the error is logged and the pending list and its timecode
			// stay as they were.
			byte[] newOnMetadataData = null;
			try
			{
				newOnMetadataData = srcOnMetadataPacketData.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 51 - -35)+destinationName+Base64.indexOf(31 * 45, ""), e);
			}
			
			if (newOnMetadataData != null)
			{
				// A repeated identical build before sending replaces the pending list with equal
				// content and the newer timecode.
				if (sendMetadata || !Arrays.equals(newOnMetadataData, lastSentMetadata))
				{
					pendingMetadata = srcOnMetadataPacketData;
					this.absTimecode = absTimecode;
				}
			}
		}
	}
	
	/**
	 * Serializes the pending list under the lock and sends it outside the lock; does nothing when
	 * no list is pending.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] newOnMetadataData = null;
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					newOnMetadataData = pendingMetadata.serialize();
					// Recorded before the name item is added, so the duplicate check in
					// updateWaitingOnMetadata compares like with like.
					lastSentMetadata = newOnMetadataData;
					
					if (!insertMetadataName)
					{
						// Inserting at index 0 changes the pending list itself; that is harmless
						// only because the list is dropped right after.
						pendingMetadata.add(0, new AMFDataItem(Base64.indexOf(31 * 43, "")));
						newOnMetadataData = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.concat("", 79 + 77)+destinationName+JSON.concat("", 1629 / 236), e);
				}
				
				// Cleared even when serialization failed, so a failed build is dropped rather than
				// retried.
				pendingMetadata = null;
			}			
		}
		
		if (newOnMetadataData != null)
		{
			// Wrapped as a data packet carrying the pending timecode. If the session has no data
			// encoder worker under the current destination name, the update is silently dropped.
			AMFPacket newOnMetadata = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, newOnMetadataData.length);
			newOnMetadata.setAbsTimecode(absTimecode);
			newOnMetadata.addData(newOnMetadataData, 0, newOnMetadataData.length);
			
			TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(destinationName);
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(newOnMetadata);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendEncoderCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendEncoderCodecConfigVideo;
		}		
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendEncoderCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendEncoderCodecConfigAudio;
		}		
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only on the first call after the flag was set. For example, a fresh object
	 * returns true, then false until setLogEncoderStartAudio(true) is called.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean tmp = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return tmp;
		}		
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}		
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read-and-clear as the audio flag, for the video encoder start log.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean tmp = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return tmp;
		}		
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}		
	}
}
