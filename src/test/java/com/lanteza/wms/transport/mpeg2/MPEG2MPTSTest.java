/*
 * Builds a small MPEG-2 transport stream byte by byte and passes it to MPEG2MPTS in one
 * processNewBuffer call. The listener then drives the reader. On the PAT it opens each program's
 * PMT PID, and on the PMT it opens each video stream's PID, so the packets must come in the order
 * PAT, PMT, video. Video payload bytes are appended in arrival order and log errors are collected,
 * so the tests can compare the bytes and count the errors.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A transport stream the test builds (PAT, PMT, video PES in 188-byte packets) read by MPEG2MPTS,
 * with a listener that follows the tables the way a reader of the stream does.
 */
public class MPEG2MPTSTest
{
	static class Listener implements IMPEG2StreamListener
	{
		/**
		 * Set by read before any data is processed, because both table callbacks call back into it
		 * to open further PIDs.
		 */
		MPEG2MPTS ts;
		ProgramAssociationTable pat;
		ProgramMapTable pmt;
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		List<MPEG2PESPacket.PESHeader> pesHeaders = new ArrayList<MPEG2PESPacket.PESHeader>();
		List<String> errors = new ArrayList<String>();

		public void patAvailable(ProgramAssociationTable pat)
		{
			this.pat = pat;
			for (ProgramAssociationTable.ProgramEntry pe : pat.programs.values())
				ts.startStreamPMT(pe);
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
			this.pmt = pmt;
			for (ProgramMapTable.StreamInfo si : pmt.streams.values())
				if (si.isVideoStreamType())
					ts.startStreamVideo(si.PID, si.getVideoCodec());
		}

		public void sitAvailable(SpliceInformationTable sit) {}
		public void adaptationFieldAvailable(AdaptationField adaptationField) {}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
		{
			// Copies exactly payloadLen bytes out of the packet. A header is recorded only when
			// one is passed, so pesHeaders counts the PES starts the reader reported, not the
			// packets.
			byte[] b = new byte[payloadLen];
			packet.payloadRead(b, 0, payloadLen);
			video.write(b, 0, payloadLen);
			if (pesHeader != null)
				pesHeaders.add(pesHeader);
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) {}

		public boolean logThrottleDoLog() { return true; }
		public void logFatal(String msg) { errors.add(msg); }
		public void logError(String msg) { errors.add(msg); }
		public void logError(String msg, Exception e) { errors.add(msg + e); }
		public void logWarn(String msg) {}
		public void logInfo(String msg) {}
		public void logDebug(String msg) {}
	}

	// CRC-32/MPEG-2 of a PSI section
	private static long crc32(byte[] b, int off, int len)
	{
		// Register starts at all ones. Each byte is XORed into the top eight bits and shifted out
		// MSB first with polynomial 0x04c11db7, with no final inversion. The int is masked into a
		// long so the value stays unsigned.
		int crc = 0xffffffff;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (b[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc & 0xffffffffL;
	}

	// one packet: header, then an optional adaptation field of stuffing filling what the payload leaves
	private static byte[] packet(int pid, boolean pusi, int cc, byte[] payload)
	{
		// The payload is right-aligned to the end of the packet, and the gap before it becomes an
		// adaptation field. A 184-byte payload leaves room 0, so control is payload-only (0x10). A
		// 40-byte payload leaves room 144, so control 0x30, adaptation length 143, a zero flags
		// byte, then 0xff stuffing. Room 1 gives length 0 and no flags byte.
		byte[] p = new byte[188];
		Arrays.fill(p, (byte)0xff);
		p[0] = 0x47;
		p[1] = (byte)((pusi ? 0x40 : 0) | (pid >> 8));
		p[2] = (byte)pid;
		int room = 184 - payload.length;
		if (room == 0)
			p[3] = (byte)(0x10 | cc);
		else
		{
			p[3] = (byte)(0x30 | cc);
			p[4] = (byte)(room - 1);
			if (room > 1)
				p[5] = 0;
		}
		System.arraycopy(payload, 0, p, 188 - payload.length, payload.length);
		return p;
	}

	// pointer field, section, CRC, then stuffing bytes to the end of the packet
	private static byte[] psiPacket(int pid, byte[] sectionNoCrc)
	{
		// The payload is always the full 184 bytes, so packet adds no adaptation field. Pointer
		// field 0 puts the section right after it. The 4-byte CRC follows big-endian, and 0xff
		// fills the rest. PUSI is set and the continuity counter is 0.
		byte[] payload = new byte[184];
		Arrays.fill(payload, (byte)0xff);
		payload[0] = 0;
		System.arraycopy(sectionNoCrc, 0, payload, 1, sectionNoCrc.length);
		long crc = crc32(sectionNoCrc, 0, sectionNoCrc.length);
		for (int i = 0; i < 4; i++)
			payload[1 + sectionNoCrc.length + i] = (byte)(crc >> (24 - 8 * i));
		return packet(pid, true, 0, payload);
	}

	private static final int PMT_PID = 0x1000;
	private static final int VIDEO_PID = 0x100;
	private static final long PTS = 0x123456789L; // 33 bits, top bit set

	private static byte[] pat()
	{
		// table 0, length 13, ts id 1, version 3 current, section 0 of 0, program 1 -> PMT PID
		return psiPacket(0, new byte[] { 0x00, (byte)0xb0, 13, 0x00, 0x01, (byte)(0xc1 | (3 << 1)), 0, 0,
			0x00, 0x01, (byte)(0xe0 | (PMT_PID >> 8)), (byte)PMT_PID });
	}

	private static byte[] pmt()
	{
		// table 2, length 18, program 1, PCR on the video PID, no program info, one H.264 stream
		return psiPacket(PMT_PID, new byte[] { 0x02, (byte)0xb0, 18, 0x00, 0x01, (byte)0xc1, 0, 0,
			(byte)(0xe0 | (VIDEO_PID >> 8)), (byte)VIDEO_PID, (byte)0xf0, 0x00,
			0x1b, (byte)(0xe0 | (VIDEO_PID >> 8)), (byte)VIDEO_PID, (byte)0xf0, 0x00 });
	}

	private static byte[] pesHeader()
	{
		// Layout: start code, stream id 0xe0, PES length 0, flags 0x80, PTS-only flag 0x80, header
		// data length 5, then five PTS bytes. 0x21 is the 0010 prefix with a marker bit. Each PTS
		// slice is shifted past the marker bits, so bits 32..30 land in bits 3..1 of the first
		// byte.
		byte[] h = new byte[] { 0, 0, 1, (byte)0xe0, 0, 0, (byte)0x80, (byte)0x80, 5, 0, 0, 0, 0, 0 };
		h[9] = (byte)(0x21 | ((PTS >> 29) & 0x0e));
		h[10] = (byte)(PTS >> 22);
		h[11] = (byte)(((PTS >> 14) & 0xfe) | 1);
		h[12] = (byte)(PTS >> 7);
		h[13] = (byte)(((PTS << 1) & 0xfe) | 1);
		return h;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] es(int len, int seed)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(seed + i * 13);
		return b;
	}

	/**
	 * The whole stream goes in one call. The PAT and PMT opened during this call must take effect
	 * for later packets in the same buffer.
	 */
	private static Listener read(byte[] stream)
		throws Exception
	{
		Listener listener = new Listener();
		MPEG2MPTS ts = new MPEG2MPTS();
		listener.ts = ts;
		ts.listen(listener);
		ts.startStreamPAT();
		ts.processNewBuffer(stream, 0, stream.length);
		return listener;
	}

	@Test
	public void patLeadsToPmtLeadsToVideoWithItsPts()
		throws Exception
	{
		// access unit delimiter then slice bytes, in a PES packet short enough for stuffing
		byte[] esData = concat(new byte[] { 0, 0, 0, 1, 0x09, (byte)0xf0 }, es(20, 3));
		// 6 + 20 elementary bytes plus the 14-byte PES header is 40, so this packet carries a
		// 144-byte adaptation field.
		Listener l = read(concat(pat(), pmt(), packet(VIDEO_PID, true, 0, concat(pesHeader(), esData))));

		assertTrue(l.errors.toString(), l.errors.isEmpty());
		assertEquals(3, l.pat.version);
		assertEquals(1, l.pat.programs.size());
		assertEquals(PMT_PID, l.pat.programs.get(1).pmtPID);
		assertEquals(1, l.pmt.programNo);
		assertEquals(VIDEO_PID, l.pmt.PCR_PID);
		assertEquals(7, l.pmt.streams.get(VIDEO_PID).getVideoCodec());
		assertEquals(1, l.pesHeaders.size());
		assertEquals(0xe0, l.pesHeaders.get(0).streamId);
		assertEquals(PTS, l.pesHeaders.get(0).PTS);
		assertArrayEquals(esData, l.video.toByteArray());
	}

	@Test
	public void pesContinuesInTheNextPacketAndABadSyncByteStopsTheBuffer()
		throws Exception
	{
		// 170 bytes plus the 14-byte header fill the 184-byte payload exactly, so the first packet
		// has no adaptation field and second is a full continuation.
		byte[] first = es(184 - 14, 1);
		byte[] second = es(184, 2);
		byte[] lost = packet(VIDEO_PID, false, 2, es(184, 5));
		// A wrong sync byte. The assertions expect one logged error and no bytes from it or from
		// the valid packet after it.
		lost[0] = 0x46;
		byte[] after = packet(VIDEO_PID, false, 3, es(184, 7));
		Listener l = read(concat(pat(), pmt(), packet(VIDEO_PID, true, 0, concat(pesHeader(), first)),
			packet(VIDEO_PID, false, 1, second), lost, after));

		assertEquals(1, l.pesHeaders.size());
		assertArrayEquals(concat(first, second), l.video.toByteArray());
		assertEquals(1, l.errors.size());
	}
}
