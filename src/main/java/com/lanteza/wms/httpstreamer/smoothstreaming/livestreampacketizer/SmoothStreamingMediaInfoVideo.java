/*
 * Holds the video track description for a Smooth Streaming packetizer and converts it to and from
 * a byte form. serialize writes version 2: bitrate, coded width and height, duration, the FourCC
 * as modified UTF-8, a short length with the codec private data, then display width and height.
 * deserialize reads the display size only when the version byte is above 1. Otherwise the display
 * size copies the coded size, so a version 1 buffer with 1280x720 gives a display size of
 * 1280x720. A read error is logged and the partly filled instance is returned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	/**
	 * Defaults to an empty string, so serialize writes "" and toString-style callers never see
	 * null unless a setter stores it.
	 */
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int size)
	{
		SmoothStreamingMediaInfoVideo instance = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, size);
			DataInputStream dis = new DataInputStream(bais);
			
			byte version = dis.readByte();
			
			instance.videoBitrate = dis.readInt();
			instance.videoWidth = dis.readInt();
			// The coded size is the display size unless a version 2 or later buffer overrides it
			// below.
			instance.displayWidth = instance.videoWidth;
			instance.videoHeight= dis.readInt();
			instance.displayHeight = instance.videoHeight;
			instance.videoTrackDuration = dis.readLong();
			instance.videoFourCC = dis.readUTF();

			// A signed length: a length of 0 or less leaves the codec data null, and only data of
			// up to 32767 bytes round-trips through the cast in serialize.
			short videoCodecPrivateDataSize = dis.readShort();
			if (videoCodecPrivateDataSize > 0)
			{
				instance.videoCodecPrivateData = new byte[videoCodecPrivateDataSize];
				// read(byte[]) may fill less than the array if the input ends early.
				dis.read(instance.videoCodecPrivateData);
			}
		
			if (version > 1)
			{
				instance.displayWidth = dis.readInt();
				instance.displayHeight= dis.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.concat("", 53 - 51), e);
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
			
			byte version = 2;
			dos.writeByte(version);
			
			dos.writeInt(videoBitrate);
			dos.writeInt(videoWidth);
			dos.writeInt(videoHeight);
			dos.writeLong(videoTrackDuration);
			dos.writeUTF(videoFourCC==null?"":videoFourCC);
			

			if (videoCodecPrivateData != null)
			{
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
			
			// The display size is written after the codec data, which matches the version > 1
			// branch of deserialize.
			dos.writeInt(displayWidth);
			dos.writeInt(displayHeight);
			buffer = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.concat("", 81 - 58), e);
		}

		return buffer;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	
	/**
	 * The array is stored as given, with no copy, and serialize writes its contents at call time.
	 */
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
