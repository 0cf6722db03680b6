package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Parameter set NAL units (without start code or length field) gathered from a stream for building
 * an H.264 avcC or H.265 hvcC codec config.
 */
public class RTPPacketCodecConfigInfo
{
	// H.265 video parameter set
	public byte[] vps = null;
	// first sequence parameter set
	public byte[] sps = null;
	// all sequence parameter sets, in order
	public List<byte[]> psps = null;
	// picture parameter sets, in order
	public List<byte[]> ppss = null;
}
