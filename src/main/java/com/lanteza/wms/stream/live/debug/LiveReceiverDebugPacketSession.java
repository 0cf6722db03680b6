package com.lanteza.wms.stream.live.debug;

/**
 * Names of the files of a live receiver debug capture, relative to the capture folder: one file
 * per packet, per onMetaData packet and per audio and video codec configuration, each numbered by
 * its index (the indexes the manifest and the packets name).
 */
public class LiveReceiverDebugPacketSession
{
	public static final String FILE_EXTENSION = ".pkt";

	/**
	 * For example, index 12 gives "packet-12.pkt". The callers add the capture folder in front.
	 */
	public static String getPacketFilename(long index)
	{
		return "packet-" + index + FILE_EXTENSION;
	}

	public static String getOnMetadataFilename(long index)
	{
		return "onmetadata-" + index + FILE_EXTENSION;
	}

	public static String getCodecConfigAudioFilename(long index)
	{
		return "codecconfig-audio-" + index + FILE_EXTENSION;
	}

	public static String getCodecConfigVideoFilename(long index)
	{
		return "codecconfig-video-" + index + FILE_EXTENSION;
	}
}
