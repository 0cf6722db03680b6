package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec config of a video codec (7 H.264 avcC, 12 H.265 hvcC, 10 MPEG-4 Part 2 headers,
	 * 11 MPEG-2 sequence header); null for other codecs or undecodable configs.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// Null and empty configs return null here, so no decoder below is ever handed an empty
		// array.
		if (codecConfig == null || codecConfig.length == 0)
			return null;
		switch (codecId)
		{
			case 7:
				return H264Utils.decodeAVCC(codecConfig);
			case 12:
				return H265Utils.decodeHVCC(codecConfig);
			case 10:
				// Both header decoders take the full array, starting at offset zero.
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			default:
				return null;
		}
	}
}
