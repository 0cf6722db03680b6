package com.lanteza.wms.transcoder.model;

/**
 * One compressed frame passed to or handed back by the native transcoder: the FLV packet type
 * (8 audio, 9 video, 18 data), the frame bytes, its decode timecode and composition offset, and for
 * video the FLV frame type. The vod fields tie a VOD packet back to its place in the source packet
 * list (vodPacketsIndex -1: a packet the encoder made).
 */
public class TranscoderPacket
{
	public int type = 0;
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * len is a long while offset is an int.
	 */
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
	/**
	 * Stays -1 unless it is set. Per the class note, -1 marks a packet the encoder made.
	 */
	public int vodPacketsIndex = -1;
	public boolean vodIsEncode = false;
	public boolean vodIsCodecConfig = false;
}
