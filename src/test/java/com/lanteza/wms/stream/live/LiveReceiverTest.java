/*
 * Feeds a LiveReceiver, built by class name, an AAC config, an AVC key frame and an AAC frame.
 * After a flush it checks the play list: packet types and order, the later timecode, the audio
 * codec id, and that the cached config and key-frame packets are the same objects as the play
 * packets. The stubs log every call so the live-packet notification can be checked.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReceiverTest
{
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void liveAudioAndVideoPacketsReachThePlayListAfterAFlush() throws Exception
	{
		// The application instance returns a stub virtual host, so the receiver can look it up
		// without a running server.
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", TestStubs.stub(calls, IVHost.class));
		// the stream is not registered in the map, so no licence holder is made for it
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "getName", "myStream");

		// made by class name as MediaStreamHTTPStreamerRepeaterBuffer does
		ILiveReceiver receiver = (ILiveReceiver)Class.forName("com.lanteza.wms.stream.live.LiveReceiver").newInstance();
		receiver.init(stream);

		// An FLV audio tag byte of 0xaf is sound format 10 (AAC) in the high nibble. A second byte
		// of 0 marks the AAC sequence header and 1 marks a raw frame.
		byte[] aacConfig = {(byte)0xaf, 0, 0x12, 0x10};
		byte[] aacFrame = {(byte)0xaf, 1, 0x21, 0x22};
		// 0x17 is an AVC key frame. Then come the NALU packet type 1, a three-byte composition
		// time of 0, and one NAL unit with a 4-byte length of 2 whose type byte 0x65 is an IDR
		// slice.
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		receiver.startAudioPacket();
		receiver.addAudioData(aacConfig, 0, aacConfig.length, aacConfig.length, 0);
		receiver.startVideoPacket();
		receiver.addVideoData(keyFrame, 0, keyFrame.length, keyFrame.length, 0);
		receiver.startAudioPacket();
		receiver.addAudioData(aacFrame, 0, aacFrame.length, aacFrame.length, 23);
		// Packets reach the play list only after the flush.
		receiver.flush();

		List<AMFPacket> packets = receiver.getPlayPackets();
		assertEquals(3, packets.size());
		assertEquals(8, packets.get(0).getType());
		assertEquals(9, packets.get(1).getType());
		assertEquals(23, packets.get(2).getAbsTimecode());
		// The codec id 10 is the format read from the high nibble of 0xaf.
		assertEquals(10, receiver.getAudioCodecId());
		// The cached config packet is the same object as the first play packet, not a copy.
		assertTrue(receiver.getAudioCodecConfigPacket(23) == packets.get(0));
		assertTrue(receiver.getLastKeyFrame() == packets.get(1));
		assertTrue(calls.contains("notifyLivePacket"));
	}
}
