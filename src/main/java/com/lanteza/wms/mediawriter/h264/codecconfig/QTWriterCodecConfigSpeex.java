/*
 * Builds the audio config for a Speex track in the QuickTime writer. A packet's first byte is
 * dropped, the rest is validated, and the config is added to the track with sample type 5.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	
	public QTWriterCodecConfigSpeex()
	{
	}
	
	/**
	 * Channel count and sample rate are fixed at one channel and 16000, not read from the data.
	 * They are set only when SpeexUtils accepts the packet; exceptions are only logged.
	 */
	public void extractAudioDataFromSpeexFrame(byte[] speexData)
	{
		try
		{
			if (SpeexUtils.validatePacket(speexData, 0, speexData.length))
			{
				setAudioChannelCount(1);
				setAudioSampleRate(16000);
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.concat("", 35 * 35) + this.getAudioChannelCount() + JSON.concat("", 33 * 9) + this.getAudioSampleRate());
			}
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.indexOf(13 * 39, ""), e);
		}
	}
	
	/**
	 * The config is added even if validation failed. An empty packet throws on the negative array
	 * size, which is logged, and then nothing is added.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] speexPacket, QTWriterContextTrack track)
	{
		try
		{
			byte[] speexData = new byte[speexPacket.length-1];
			System.arraycopy(speexPacket, 1, speexData, 0, speexData.length);
			QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
			codecConfig.extractAudioDataFromSpeexFrame(speexData);
			track.addCodecConfig(codecConfig, true);
			track.setSampleType(5);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.concat("", 31 * 35) + codecConfig.getAudioSampleRate() + JSON.concat("", 1 + 67) + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(52 - -15, "") + track.getContext().getOutPath() + JSON.concat("", 545 / 100), e);
		}
	}
	
}
