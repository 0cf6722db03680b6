package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;

import org.junit.Test;

public class RTPPacketizerMPEG4AACTest
{
	@Test
	public void rtpmapGivesClockRateSlashChannels()
	{
		// FLV AAC sequence header: AAC LC, 44100 Hz, 2 channels; the track's clock rate passed in
		AMFPacket aacHeader = new AMFPacket(8, 0, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		RTPDescribeInfo info = new RTPPacketizerMPEG4AAC().getDescribeInfo(new RTPPacketizerRFC3984H264Test.CapturingTrack(), null, null, aacHeader, 0, 44100);

		assertTrue(info.getSDPStr().contains("44100/2"));
	}
}
