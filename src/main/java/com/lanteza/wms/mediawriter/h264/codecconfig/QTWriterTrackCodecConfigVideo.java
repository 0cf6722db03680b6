/*
 * Builds and reads the 70 bytes of a VisualSampleEntry after the 16 byte common head; parse takes
 * back only width and height, and the fixed fields are written the same every time.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Sample description of a video track: the VisualSampleEntry fields (width, height, 72 dpi
 * resolution, one frame per sample, empty compressor name, depth 24).
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	/**
	 * Pre-defined and reserved 16, width 2, height 2, two resolutions 4 each, reserved 4, frame
	 * count 2, name 32, depth 2, pre-defined 2: 70 in all.
	 */
	public static final int VIDEOENTRY_SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public QTWriterTrackCodecConfigVideo()
	{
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

	@Override
	public byte[] getBytes()
	{
		byte[] entry = new byte[VIDEOENTRY_SIZE];
		// 16 bytes pre-defined and reserved
		BufferUtils.intToByteArray(videoWidth, entry, 16, 2);
		BufferUtils.intToByteArray(videoHeight, entry, 18, 2);
		// 0x00480000 is 72.0 in 16.16 fixed point, horizontal then vertical.
		BufferUtils.intToByteArray(0x00480000, entry, 20, 4);
		BufferUtils.intToByteArray(0x00480000, entry, 24, 4);
		// 4 reserved bytes
		BufferUtils.intToByteArray(1, entry, 32, 2);
		// 32 bytes compressor name
		BufferUtils.intToByteArray(0x0018, entry, 66, 2);
		// The last pre-defined field is -1 in 16 bits.
		BufferUtils.intToByteArray(0xFFFF, entry, 68, 2);
		return entry;
	}

	@Override
	public int parse(byte[] buffer)
	{
		int idx = super.parse(buffer);
		if (idx <= 0 || buffer.length < idx + VIDEOENTRY_SIZE)
			return 0;

		videoWidth = BufferUtils.byteArrayToInt(buffer, idx + 16, 2);
		videoHeight = BufferUtils.byteArrayToInt(buffer, idx + 18, 2);
		// After a full box this is 16 + 70 = 86.
		return idx + VIDEOENTRY_SIZE;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof QTWriterTrackCodecConfigVideo))
			return false;
		QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)o;
		return videoWidth == video.videoWidth && videoHeight == video.videoHeight && super.equals(o);
	}
}
