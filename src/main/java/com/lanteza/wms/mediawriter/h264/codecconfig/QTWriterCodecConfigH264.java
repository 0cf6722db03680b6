/*
 * Holds the codec configuration of an H.264 or H.265 video track for the QuickTime writer, keeping
 * raw bytes and decoded info separately for each codec. The static extract methods take a stream's
 * video codec packet, drop its first five bytes and pass the rest to the matching setter. Each
 * setter decodes the bytes and sets video width and height on the superclass. parse reads a
 * configuration back from a buffer and picks the codec by a four-character type.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	
	/**
	 * Only the setter that matches the codec fills its pair of fields; equals compares both raw
	 * arrays, where two nulls count as equal.
	 */
	private byte[] h264Config = null;
	private byte[] h265Config = null;
	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;
	
	public QTWriterCodecConfigH264()
	{
	}
	
	private final H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264Info;
	}
	
	private final H265CodecConfigInfo getH265CodecConfigInfo()
	{
		return h265Info;
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}
	
	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}
	
	public void setH264CodecConfig(byte[] codecConfig)
	{
		setH264CodecConfig(codecConfig, true);
	}
	
	public void setH265CodecConfig(byte[] codecConfig)
	{
		setH265CodecConfig(codecConfig, true);
	}

	/**
	 * A null array or a false decodeInfo clears the decoded info. Width and height change only
	 * when decodeAVCC returns info.
	 */
	public void setH264CodecConfig(byte[] codecConfig, boolean decodeInfo)
	{
		this.h264Config = codecConfig;
		
		if (codecConfig != null && decodeInfo)
			h264Info = H264Utils.decodeAVCC(codecConfig);
		else
			h264Info = null;
		
		if (h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.indexOf(6 - 5, "") + h264Info.toString());
		}
	}
	
	/**
	 * Works like the H.264 setter but decodes with decodeHVCC and takes the frame width and height
	 * from the result.
	 */
	public void setH265CodecConfig(byte[] codecConfig, boolean decodeInfo)
	{
		this.h265Config = codecConfig;
		
		if (codecConfig != null && decodeInfo)
			h265Info = H265Utils.decodeHVCC(codecConfig);
		else
			h265Info = null;
		
		if (h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.indexOf(-27 - -16, "") + h265Info.toString());
		}
	}
	
	/**
	 * Reports 0 rather than failing when no config is stored.
	 */
	public int getH264CodecConfigLength()
	{
		if (h264Config != null)
			return h264Config.length;
		return 0;
	}
	
	public int getH265CodecConfigLength()
	{
		if (h265Config != null)
			return h265Config.length;
		return 0;
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH264CodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Packets under 5 bytes are ignored, and a 5-byte packet yields an empty config. The track
	 * gets the config and sample type 0 even when decoding returns no info; only the debug log
	 * depends on it. Exceptions are logged with the output path and not rethrown.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket codecPacket)
	{
		try
		{
			if (codecPacket == null)
				codecPacket = stream.getVideoCodecConfigPacket(timecode);
			
			if (codecPacket != null && codecPacket.getSize() >= 5)
			{
				byte[] codecData = codecPacket.getData();
				byte[] h264Config = new byte[codecData.length-5];
				System.arraycopy(codecData, 5, h264Config, 0, h264Config.length);
				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH264CodecConfig(h264Config);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(0);
			
				H264CodecConfigInfo h264Info = codecConfig.getH264CodecConfigInfo();
				if (h264Info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(689 / 150, "") + h264Info.toString());
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.concat("", 25 - 62) + track.getContext().getOutPath() + Base64.indexOf(449 / 120, ""), e);
		}
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractH265CodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Same path as the H.264 extraction but through setH265CodecConfig, with sample type 6.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket codecPacket)
	{
		try
		{
			if (codecPacket == null)
				codecPacket = stream.getVideoCodecConfigPacket(timecode);
			
			if (codecPacket != null && codecPacket.getSize() >= 5)
			{
				byte[] codecData = codecPacket.getData();
				byte[] h265Config = new byte[codecData.length-5];
				System.arraycopy(codecData, 5, h265Config, 0, h265Config.length);
				QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
				codecConfig.setH265CodecConfig(h265Config);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(6);
			
				H265CodecConfigInfo h265Info = codecConfig.getH265CodecConfigInfo();
				if (h265Info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(21 + 123, "") + h265Info.toString());
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(98 - 4, "") + track.getContext().getOutPath() + Base64.indexOf(440 / 70, ""), e);
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if (o instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codec = (QTWriterCodecConfigH264)o;
			
			isEqual =  Arrays.equals(h264Config, codec.h264Config);
			if (isEqual)
				isEqual =  Arrays.equals(h265Config, codec.h265Config);
			if (isEqual)
				isEqual = super.equals(o);
		}
		return isEqual;
	}

	@Override
	public int parse(byte[] buffer)
	{
		int len = 0;
		// The type is read before super.parse runs, at offset 20 plus the superclass size. If it
		// matches neither expected name, nothing is parsed and 0 is returned.
		String type = BufferUtils.byteArrayToString(buffer, 20+super.getSize(), 4);
		
		if (type.equals(Base64.indexOf(20 - 34, "")))
		{
			len = super.parse(buffer);
			if (len > 0)
			{
				// configLen counts the whole config atom, including its 4-byte size and 4-byte
				// name, which are skipped. For example, a configLen of 40 copies 32 bytes and
				// leaves len 40 bytes further on.
				int configLen = BufferUtils.byteArrayToInt(buffer, len);
				len += 8;
				
				byte[] config = new byte[configLen-8];
				System.arraycopy(buffer, len, config, 0, config.length);
				setH264CodecConfig(config);
				len += configLen-8;
			}
		}
		else if (type.equals(Base64.indexOf(19 + 32, "")))
		{
			len = super.parse(buffer);
			if (len > 0)
			{
				int configLen = BufferUtils.byteArrayToInt(buffer, len);
				len += 8;
				
				byte[] config = new byte[configLen-8];
				System.arraycopy(buffer, len, config, 0, config.length);
				setH265CodecConfig(config);
				len += configLen-8;
			}
		}
		
		return len;
	}
	
}
