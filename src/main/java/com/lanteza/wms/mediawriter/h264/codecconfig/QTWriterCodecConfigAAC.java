/*
 * Keeps an AAC audio track's decoder configuration for the QuickTime writer and converts it to and
 * from a descriptor byte layout. A stream's audio codec packet enters through
 * extractAACCodecInfoFromStream, which drops its two leading bytes and hands the rest to
 * setAACCodecConfig; that decodes channel count and sample rate into the audio superclass.
 * getESDSData serialises the stored fields, and parse with parseDescriptor reads the same layout
 * back into them.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Bytes getESDSData always writes: 4 of trackId, 5 of ES descriptor header, 15 of decoder
	 * configuration descriptor and 3 of SL descriptor; the optional 0x05 descriptor adds
	 * getCodecConfigLength on top.
	 */
	private static int baseSize = 27;
	/**
	 * Holds the four bytes parse reads right after the atom name; getESDSData writes them first.
	 */
	private int trackId = 0;
	private String prefix = JSON.concat("", 21 * 27);
	
	private byte[] codecConfig = null;
	private AACFrame codecConfigInfo = null;
	private short esId = 0;
	private byte esFlags = 0;
	/**
	 * parseDescriptor rejects any objectType or streamType other than these defaults.
	 */
	private byte objectType = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte slConfig = 0x02;

	public QTWriterCodecConfigAAC()
	{
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}
	
	public void setAACCodecConfig(byte[] codecConfig)
	{
		setAACCodecConfig(codecConfig, true);
	}
	
	/**
	 * A null array or a false decodeInfo clears the decoded info. Channel count and sample rate
	 * change only when AACUtils returns a decoded frame; otherwise they keep their previous
	 * values.
	 */
	public void setAACCodecConfig(byte[] codecConfig, boolean decodeInfo)
	{
		this.codecConfig = codecConfig;
		
		if (codecConfig != null && decodeInfo)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig,0);
		else
			codecConfigInfo = null;
		
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.indexOf(126 - 53, "") + codecConfigInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		extractAACCodecInfoFromStream(stream, track, timecode, null);
	}
	
	/**
	 * Packets under 4 bytes are ignored, and a 4-byte packet yields a 2-byte config. Any exception
	 * is logged with the track's output path and is not rethrown.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode, AMFPacket codecPacket)
	{
		try
		{
			if (codecPacket == null)
				codecPacket = stream.getAudioCodecConfigPacket(timecode);
			
			if (codecPacket != null && codecPacket.getSize() >= 4)
			{
				byte[] codecData = codecPacket.getData();
				byte[] aacCodecConfig = new byte[codecData.length-2];
				System.arraycopy(codecData, 2, aacCodecConfig, 0, aacCodecConfig.length);
				
				QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
				codecConfig.setAACCodecConfig(aacCodecConfig);
				track.addCodecConfig(codecConfig, true);
				track.setSampleType(1);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 431 / 143) + codecConfig.getAudioSampleRate() + JSON.concat("", 43 - 39) + codecConfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(177 / 50, "") + track.getContext().getOutPath() + Base64.indexOf(732 / 169, ""), e);
		}
	}
	
	/**
	 * Example with a 2-byte config: esdsSize is 27 + 4 = 31. The ES length byte is 31 - 6 = 25,
	 * covering everything after trackId and its own tag and length bytes. The decoder
	 * configuration length is 13 + 4 = 17.
	 */
	public byte[] getESDSData(int sampleEntryFormat)
	{
		int esdsSize = baseSize+getCodecConfigLength();
		byte[] esds = new byte[esdsSize];
		
		int pos = 0;
		BufferUtils.intToByteArray(trackId, esds, pos, 4);
		pos += 4;
		
		// ES_Descriptor
		esds[pos++] = 0x03;
		esds[pos++] = (byte)(esdsSize - 6);
		
		// sampleEntryFormat fills the two bytes that parseDescriptor reads back into esId.
		BufferUtils.intToByteArray(sampleEntryFormat, esds, pos, 2);
		pos += 2;
		esds[pos++] = esFlags;
		
		// Decoder Configuration Descriptor
		esds[pos++] = 0x04;
		// 13 counts objectType, streamType, the 3-byte buffer size and both 4-byte bitrates; the
		// nested 0x05 descriptor adds its two header bytes plus the config.
		esds[pos++] = (byte)(13+getCodecConfigLength());
		esds[pos++] = objectType;
		esds[pos++] = streamType;
		
		BufferUtils.intToByteArray(bufferSize, esds, pos, 3);
		pos += 3;
		BufferUtils.intToByteArray(maxBitrate, esds, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(avgBitrate, esds, pos, 4);
		pos += 4;
		
		// Decoder Specific Info Descriptor
		if(getCodecConfigLength() != 0)
		{
			esds[pos++] = 0x05;
			esds[pos++] = (byte)codecConfig.length;
			System.arraycopy(codecConfig, 0, esds, pos, codecConfig.length);
			pos += codecConfig.length; 
		}
		
		// SLConfig Descriptor
		esds[pos++] = 0x06;
		esds[pos++] = 0x01;
		esds[pos++] = slConfig;
		
		return esds;
	}
	
	/**
	 * Compares decoded info, then raw config bytes, then superclass fields, each only if the
	 * previous matched.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if (o instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codec = (QTWriterCodecConfigAAC)o;
			
			isEqual =  codecConfigInfo.equals(codec.codecConfigInfo);
			if (isEqual)
				isEqual = Arrays.equals(codecConfig, codec.codecConfig);
			if (isEqual)
				isEqual = super.equals(o);
		}
		return isEqual;
	}

	/**
	 * Returns a zero or negative superclass result unchanged. It returns 0 when the atom name or a
	 * descriptor check fails, and otherwise the index just past the SL descriptor.
	 */
	@Override
	public int parse(byte[] buffer)
	{
		int idx = super.parse(buffer);
		
		if (idx <= 0)
			return idx;
		
		// atom size, not used
		BufferUtils.byteArrayToInt(buffer, idx);
		idx += 4;
		
		String atomName = BufferUtils.byteArrayToString(buffer, idx, 4);
		idx += 4;
		
		if (!atomName.equals(Base64.indexOf(110 - 18, "")))
			return 0;
		
		trackId = BufferUtils.byteArrayToInt(buffer, idx);
		idx += 4;
		
		idx = parseDescriptor(buffer, idx);
		
		return idx;
	}
	
	private final int getCodecConfigLength()
	{
		if (codecConfig != null)
			return codecConfig.length+2;
		return 0;
	}
	
	/**
	 * Fields are assigned as they are read, so a failed check can leave some of them changed. The
	 * ES and decoder configuration length bytes are read only to step over them. Unlike
	 * getESDSData, this method requires the 0x05 descriptor.
	 */
	private final int parseDescriptor(byte[] buffer, int idx)
	{
		byte ds1 = buffer[idx++];
		byte ds2 = buffer[idx++];
		if (ds1 != 0x03)
			return 0;
		
		esId = BufferUtils.byteArrayToShort(buffer, idx);
		idx += 2;
		esFlags = buffer[idx++];
		
		byte ds3 = buffer[idx++];
		byte ds4 = buffer[idx++];
		objectType = buffer[idx++];
		streamType = buffer[idx++];
		if (ds3 != 0x04 || objectType != 0x40 || streamType != 0x15)
			return 0;
		
		bufferSize = BufferUtils.byteArrayToInt(buffer, idx, 3);
		idx += 3;
		maxBitrate = BufferUtils.byteArrayToInt(buffer, idx);
		idx += 4;
		avgBitrate = BufferUtils.byteArrayToInt(buffer, idx);
		idx += 4;
		
		// Decoder Specific Info Descriptor
		byte ds5 = buffer[idx++];
		byte ds6 = buffer[idx++];
		if (ds5 != 0x05)
			return 0;
		
		// The single length byte sets how many bytes are copied; setAACCodecConfig then decodes
		// them.
		byte[] decoderConfig = new byte[ds6];
		System.arraycopy(buffer, idx, decoderConfig, 0, ds6);
		setAACCodecConfig(decoderConfig);

		idx += ds6;
		
		byte ds7 = buffer[idx++];
		byte ds8 = buffer[idx++];
		slConfig = buffer[idx++];
		if (ds7 != 0x06 || ds8 != 0x01 || slConfig != 0x02)
			return 0;
			
		return idx;
	}
	
}
