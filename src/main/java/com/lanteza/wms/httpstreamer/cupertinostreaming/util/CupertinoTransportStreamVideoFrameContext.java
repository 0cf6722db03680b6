package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What CupertinoTransportStreamUtils.prepareVideoFrame needs to turn a video packet into Annex B
 * NAL units: the stream's codec config (parameter sets and NAL length size), whether to rewrite
 * the SPS as baseline profile, and the sample encryptor, if any.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	/**
	 * Codec config of the stream; prepareVideoFrame takes the parameter sets and the NAL length
	 * size from it.
	 */
	public ICodecConfigInfoVideo h26xCodecConfigInfo = null;
	public boolean forceH264BaselineProfile = false;
	/**
	 * Null means the frame's NAL units are not sample-encrypted.
	 */
	public ICupertinoEncryptor encryptor = null;
}
