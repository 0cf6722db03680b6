/*
 * Builds an SEI cc_data payload of five triplets, the first marked not valid, followed by a pop-on
 * caption sequence: resume caption loading, a position code, "HI", and end of caption. The payload
 * is decoded through onVideoH264Packet, and exactly one caption reading "HI" must come out.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CEA608LiveSEIMessageDecoderTest
{
	/**
	 * Writes the triplet header and then both data bytes with parity applied by calcParity.
	 */
	private static void triplet(ByteArrayOutputStream out, int header, int hb, int lb)
	{
		out.write(header);
		out.write(ClosedCaptionCEA608Utils.calcParity((byte)hb));
		out.write(ClosedCaptionCEA608Utils.calcParity((byte)lb));
	}

	@Test
	public void tripletsAfterOneThatIsNotValidAreStillDecoded()
	{
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		sei.write(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		sei.write(0x03);		// cc_data
		// The flags are in the top bits and the triplet count of 5 is in the low five bits.
		sei.write(0xC0 | 5);	// process_cc_data, 5 triplets
		// The em_data byte that precedes the triplets.
		sei.write(0xFF);
		// The header's valid bit is cleared, so this triplet and its zero data bytes must be
		// skipped without ending the loop.
		sei.write(0xFA);		// cc_valid cleared
		sei.write(0x00);
		sei.write(0x00);
		triplet(sei, 0xFC, 0x14, 0x20);	// RCL
		triplet(sei, 0xFC, 0x14, 0x70);	// PAC row 15, indent 0
		triplet(sei, 0xFC, 'H', 'I');
		triplet(sei, 0xFC, 0x14, 0x2F);	// EOC
		byte[] payload = sei.toByteArray();

		List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(TestStubs.stub(null, IMediaStream.class));
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> added)
			{
				captions.addAll(added);
			}

			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands)
			{
			}
		});

		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
		AMFPacket packet = new AMFPacket(9, 0, new byte[] {0x17, 1, 0, 0, 0});
		packet.setAbsTimecode(1000L);
		decoder.onVideoH264Packet(null, packet, messages);

		// One caption with the text "HI" means the triplets after the invalid one were still
		// decoded.
		assertEquals(1, captions.size());
		assertEquals("HI", captions.get(0).getText());
	}
}
