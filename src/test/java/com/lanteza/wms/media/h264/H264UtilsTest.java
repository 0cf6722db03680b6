package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class H264UtilsTest
{
	// writes bits MSB first, with Exp-Golomb codes (ITU-T H.264 9.1)
	private static class BitWriter
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * cur holds the bits of the byte being built, and count how many it has, 0 to 7 between
		 * calls.
		 */
		private int cur = 0;
		private int count = 0;

		BitWriter u(int numBits, long value)
		{
			for (int i = numBits - 1; i >= 0; i--)
			{
				// Takes bit i of value from the top down, so the low numBits bits go out most
				// significant first.
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++count == 8)
				{
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
			return this;
		}

		BitWriter ue(int value)
		{
			// Exp-Golomb writes value + 1 after as many zeros as its bit length minus one. For
			// example, ue(4) gives 5 = 101, written as 00101.
			int codeNum = value + 1;
			int bits = 32 - Integer.numberOfLeadingZeros(codeNum);
			u(bits - 1, 0);
			return u(bits, codeNum);
		}

		byte[] rbspTrailing()
		{
			// Stop bit, then zeros up to a byte boundary. Without them a partial last byte would
			// never reach out.
			u(1, 1);
			while (count != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	// High profile 1920x1088 coded, cropped to 1080 lines, 1:1 SAR, 29.97 fps
	private static byte[] highProfile1080pSPS()
	{
		BitWriter w = new BitWriter();
		w.u(8, 0x67);				// NAL header: nal_ref_idc 3, type 7
		w.u(8, 100).u(8, 0).u(8, 40);	// profile_idc High, constraint flags, level 4.0
		w.ue(0);					// seq_parameter_set_id
		w.ue(1).ue(0).ue(0);		// chroma_format_idc 4:2:0, bit depths 8
		w.u(1, 0).u(1, 0);			// qpprime_y_zero_transform_bypass, no scaling matrix
		w.ue(0);					// log2_max_frame_num_minus4
		w.ue(0).ue(2);				// pic_order_cnt_type 0, log2_max_pic_order_cnt_lsb_minus4
		w.ue(4).u(1, 0);			// max_num_ref_frames, gaps_in_frame_num_allowed
		// Sizes are stored minus one: 120 × 16 = 1920 wide, 68 × 16 = 1088 coded lines.
		w.ue(119).ue(67);			// 120 x 68 macroblocks
		w.u(1, 1).u(1, 1);			// frame_mbs_only, direct_8x8_inference
		w.u(1, 1).ue(0).ue(0).ue(0).ue(4);	// cropping: bottom 4 chroma rows = 8 luma rows
		w.u(1, 1);					// vui_parameters_present
		w.u(1, 1).u(8, 1);			// aspect_ratio_idc 1 (1:1)
		w.u(1, 0).u(1, 0).u(1, 0);	// no overscan, video signal or chroma location info
		w.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);	// timing: 60000/(2*1001) fps
		w.u(1, 0).u(1, 0).u(1, 0).u(1, 0);	// no hrd, pic_struct or restriction info
		return w.rbspTrailing();
	}

	// Baseline 320x240, anamorphic 4:3 sample aspect ratio, no VUI timing
	private static byte[] baseline240pSPS()
	{
		BitWriter w = new BitWriter();
		// Profile 66, constraint flags 0xC0, level 13. The test reads 66 and 13 back.
		w.u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 13);
		w.ue(0).ue(0);				// sps id, log2_max_frame_num_minus4
		w.ue(2);					// pic_order_cnt_type 2
		// max_num_ref_frames 1, then the gaps_in_frame_num_allowed flag.
		w.ue(1).u(1, 0);
		w.ue(19).ue(14);			// 20 x 15 macroblocks
		w.u(1, 1).u(1, 1).u(1, 0);	// frame_mbs_only, direct_8x8, no cropping
		w.u(1, 1).u(1, 1).u(8, 14);	// vui, aspect_ratio_idc 14 (4:3)
		// Eight absent flags: overscan, video signal, chroma location, timing, NAL HRD, VCL HRD,
		// pic_struct and bitstream restriction.
		w.u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		return w.rbspTrailing();
	}

	private static byte[] avcc(byte[] sps, byte[] pps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(pps);
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	private static final byte[] PPS = {0x68, (byte)0xEE, 0x3C, (byte)0x80};

	@Test
	public void decodesHighProfileAVCCWithCroppingAndTiming()
	{
		byte[] sps = highProfile1080pSPS();
		byte[] avcc = avcc(sps, PPS);

		// avcC header: version 1, profile/compatibility/level from the SPS, 4 byte NAL lengths, high profile trailer
		assertEquals(1, avcc[0]);
		assertEquals(100, avcc[1] & 0xFF);
		assertEquals(40, avcc[3] & 0xFF);
		// The low two bits give lengthSizeMinusOne 3, hence 4 byte NAL lengths.
		assertEquals(0xFF, avcc[4] & 0xFF);
		assertEquals(0xFD, avcc[avcc.length - 4] & 0xFF);	// chroma_format 1

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc);
		assertNotNull(info);
		assertEquals(100, info.getProfile());
		assertEquals(40, info.getLevel());
		assertEquals(1920, info.getFrameWidth());
		// 1088 coded lines minus the 8 cropped ones.
		assertEquals(1080, info.getFrameHeight());
		assertEquals(1920, info.getDisplayWidth());
		assertEquals(29.97, info.getFrameRate(), 0.001);
		assertEquals(4, info.getNALUnitLen());

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
		// Hex of profile 100 (0x64), constraint flags 0 and level 40 (0x28).
		assertEquals("640028", parts.getProfileLevelIdStr());
	}

	@Test
	public void decodesBaselineSPSWithSampleAspectRatioBehindFlvHeader()
	{
		byte[] avcc = avcc(baseline240pSPS(), PPS);
		// Five bytes of FLV video tag header come before the avcC, hence the offset 5 given to
		// decodeAVCC.
		byte[] packet = new byte[5 + avcc.length];
		packet[0] = 0x17;
		System.arraycopy(avcc, 0, packet, 5, avcc.length);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(66, info.profileIDC);
		assertEquals(13, info.levelIDC);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		// 320 × 4 / 3 = 426.67, cut to 426. The height stays 240.
		assertEquals(426, info.displayWidth);
		assertEquals(240, info.displayHeight);
		// Without VUI timing the frame rate comes back as 0.
		assertEquals(0.0, info.frameRate, 0.0);

		// 0xE0 announces zero SPS units, and such a header decodes to null.
		assertNull(H264Utils.decodeAVCC(new byte[] {1, 66, 0, 13, (byte)0xFF, (byte)0xE0}));
	}

	@Test
	public void nalEscapeRoundTripsEmulationPrevention()
	{
		byte[] raw = {0x65, 0x00, 0x00, 0x01, 0x22, 0x00, 0x00, 0x00, 0x00, 0x03};
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// An inserted 03 follows every 00 00 that is followed by a byte of 03 or less. In 22 00 00
		// 00 00 03 that happens twice.
		assertArrayEquals(new byte[] {0x65, 0x00, 0x00, 0x03, 0x01, 0x22, 0x00, 0x00, 0x03, 0x00, 0x00, 0x03, 0x03}, escaped);
		assertArrayEquals(raw, H264Utils.nalUnescape(escaped, 0, escaped.length));
	}

	@Test
	public void splitsStartCodeDelimitedUnitsInsideLengthPrefixedFrame()
	{
		// FLV header, then one 4 byte length unit holding an AUD and, after a start code, an IDR slice
		byte[] frame = {0x17, 1, 0, 0, 0, 0, 0, 0, 9, 0x09, (byte)0xF0, 0, 0, 0, 1, 0x65, (byte)0x88, (byte)0x84};
		// The 9 byte unit holds a 2 byte AUD and, after a 4 byte start code, a 3 byte slice. The
		// start code is rewritten in place as a length of 3 and the first length becomes 2, so the
		// size is unchanged.
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(frame, 5, frame.length - 5, 4);
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, (byte)0xF0, 0, 0, 0, 3, 0x65, (byte)0x88, (byte)0x84}, fixed);
		// Type 1 is the key frame from the IDR slice.
		assertEquals(1, H264Utils.extractFrameType(fixed, 5, fixed.length - 5, 4));

		// a non-reference slice is disposable
		byte[] bFrame = {0, 0, 0, 3, 0x01, (byte)0x9E, 0x11};
		// NAL header 0x01 has nal_ref_idc 0, a slice no other frame refers to, reported as type 3.
		assertEquals(3, H264Utils.extractFrameType(bFrame, 0, bFrame.length, 4));
	}
}
