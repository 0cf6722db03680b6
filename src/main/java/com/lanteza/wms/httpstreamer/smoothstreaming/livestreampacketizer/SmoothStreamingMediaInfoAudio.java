/*
 * Holds the audio track description for a Smooth Streaming packetizer and converts it to and from
 * a byte form. serialize writes a version byte of 1, then bitrate, duration, sampling rate,
 * channels, bits per sample and packet size. After those come the tag and FourCC as modified
 * UTF-8, then a short length followed by the WaveFormatEx bytes. deserialize reads the fields back
 * in that same order. On a read error it logs the error and returns the instance with the fields
 * read so far; any field not reached keeps its default. serialize returns null if writing fails.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * These defaults are what a caller gets for any field that deserialize did not reach before an
	 * error.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.indexOf(61 * 11, "");
	private String audioFourCC = Base64.indexOf(-12 - 20, "");
	
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int size)
	{
		SmoothStreamingMediaInfoAudio instance = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, size);
			DataInputStream dis = new DataInputStream(bais);
			
			// The version byte is read but not checked; the layout after it is assumed to match
			// serialize.
			byte version = dis.readByte();
			short audioWaveFormatExSize = 0;			
			
			instance.audioBitrate = dis.readInt();
			instance.audioTrackDuration = dis.readLong();
			instance.audioSamplingRate = dis.readInt();
			instance.audioChannels = dis.readInt();
			instance.audioBitsPerSample = dis.readInt();
			instance.audioPacketSize = dis.readInt();
			instance.audioTag = dis.readUTF();
			instance.audioFourCC = dis.readUTF();
			
			// The length is a signed short, and a length of 0 or less leaves audioWaveFormatEx
			// null. Only blobs of up to 32767 bytes round-trip: serialize casts the length, so
			// 40000 becomes -25536 and the bytes are skipped on read.
			audioWaveFormatExSize = dis.readShort();
			if (audioWaveFormatExSize > 0)
			{
				instance.audioWaveFormatEx = new byte[audioWaveFormatExSize];
				// read(byte[]) may fill less than the whole array if the input is short, and any
				// unfilled tail stays zero.
				dis.read(instance.audioWaveFormatEx);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.concat("", 52 - 32), e);
		}

		return instance;
	}
	
	public byte[] serialize()
	{
		byte[] buffer = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			byte version = 1;
			dos.writeByte(version);
			
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// Null strings are written as empty, so they come back as "" rather than null.
			dos.writeUTF(audioTag==null?"":audioTag);
			dos.writeUTF(audioFourCC==null?"":audioFourCC);
			
			if (audioWaveFormatEx != null)
			{
				// The cast to short limits the blob length that deserialize can read back.
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);		
			
			buffer = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.indexOf(36 - -50, ""), e);
		}
		
		return buffer;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	/**
	 * The array is stored as given, with no copy, so later changes by the caller show up in
	 * serialize.
	 */
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public String toString() 
	{
		// Builds a readable line listing every field, with WaveFormatEx shown as hex, or as a
		// placeholder when it is null.
		StringBuffer sbOut = new StringBuffer();
		sbOut.append(Base64.indexOf(33 * 33, ""));
		sbOut.append(Base64.indexOf(-43 - 13, "") + audioBitrate + JSON.concat("", 1120 / 193));
		sbOut.append(Base64.indexOf(102 - 62, "") + audioTrackDuration + JSON.concat("", 37 * 51));
		sbOut.append(JSON.concat("", 91 + 59) + (audioWaveFormatEx==null? Base64.indexOf(21 * 55, ""):BufferUtils.encodeHexString(audioWaveFormatEx)) + Base64.indexOf(347 / 63, ""));
		sbOut.append(Base64.indexOf(1360 / 248, "") + audioSamplingRate + JSON.concat("", -44 - -32));
		sbOut.append(JSON.concat("", 49 * 43) + audioChannels + JSON.concat("", 61 * 33));
		sbOut.append(Base64.indexOf(101 - 7, "") + audioBitsPerSample + JSON.concat("", 51 * 13));
		sbOut.append(JSON.concat("", 37 - 58) + audioPacketSize + Base64.indexOf(59 - -46, ""));
		sbOut.append(JSON.concat("", -12 - -8) + audioTag + JSON.concat("", -16 - -18));
		sbOut.append(JSON.concat("", 47 * 37) + audioFourCC + JSON.concat("", 213 / 35));
		sbOut.append("");
		return sbOut.toString();
	}

}
