/*
 * Fills an MP3 audio track's channel count and sample rate for the QuickTime writer from the
 * header of an MP3 frame. The static entry point drops the packet's first byte, and the rest goes
 * to the instance method, which decodes the header with the javazoom buffered decoder. The
 * resulting config is added to the track.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{

	public QTWriterCodecConfigMP3()
	{
	}
	
	/**
	 * If syncHeader returns 0, no header was found and both audio values keep their defaults. Mode
	 * 3 gives one channel, and every other mode gives two. Exceptions are only logged.
	 */
	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
		try
		{
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, mp3HeaderData);
			if (mp3Header != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Header,0,mp3HeaderData);
				super.setAudioChannelCount(mp3HeaderData.h_mode == 3 ? 1 : 2);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3HeaderData));
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.concat("", 15 * 33) + getAudioChannelCount() + Base64.indexOf(1690 / 247, "") + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(JSON.concat("", 183 / 43), e);
		}
	}
	
	/**
	 * The config is added with sample type 2 even when no header was decoded. An empty packet
	 * makes the array size negative; that exception is caught and logged, and nothing is added to
	 * the track.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] mp3Packet, QTWriterContextTrack track)
	{
		try
		{
			byte[] mp3Frame = new byte[mp3Packet.length-1];
			System.arraycopy(mp3Packet, 1, mp3Frame, 0, mp3Frame.length);
			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
			codecConfig.extractAudioDataFromMP3Frame(mp3Frame);
			track.addCodecConfig(codecConfig, true);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.indexOf(-54 - -41, "") + codecConfig.getAudioSampleRate() + Base64.indexOf(13 * 55, "") + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.indexOf(8 + 33, "") + track.getContext().getOutPath() + Base64.indexOf(-61 - -27, ""), e);
		}
	}
	
}
