/*
 * Builds a C0+C1 handshake that carries a valid client digest and feeds it through the decoder,
 * which must emit it whole as an RTMP request. The test then checks that the server's S1 constant
 * carries its own digest and that the generated S2 is signed with a key derived from the client's
 * digest. The hmac and key helpers reproduce the handshake's digest scheme: HMAC-SHA256 over the
 * data with a 32-byte digest slot left out. Two further tests drive the chunked-body parser across
 * buffer boundaries and with a bad size line.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.request.RequestConnectHandshake;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

public class RtmpRequestDecoderTest
{
	/**
	 * The 32 bytes that key(text, true) appends to the key text.
	 */
	static final byte[] KEY_SUFFIX = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};

	/**
	 * Hashes the bytes before from and the bytes after to, skipping the slot between them; with
	 * from = to = 0 the whole array is hashed.
	 */
	static byte[] hmac(byte[] key, byte[] data, int from, int to) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, 0, from);
		mac.update(data, to, data.length - to);
		return mac.doFinal();
	}

	/**
	 * Without full, the key is the text bytes alone; with full, the 32-byte suffix follows, so a
	 * 30-character text gives a 62-byte key.
	 */
	static byte[] key(String text, boolean full)
	{
		byte[] t = text.getBytes();
		if (!full)
			return t;
		byte[] k = Arrays.copyOf(t, t.length + 32);
		System.arraycopy(KEY_SUFFIX, 0, k, t.length, 32);
		return k;
	}

	/** The server's I/O session as ServerHandler.sessionCreated leaves it (its RtmpSessionInfo stored under its attribute name). */
	static IoSession newSession()
	{
		// Only getAttribute is answered, from this map; every other proxied method returns null,
		// and one with a primitive return type would throw if called.
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		attributes.put("", new RtmpSessionInfo(false, "127.0.0.1"));
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				return null;
			}
		});
	}

	@Test
	public void c0c1IsDecodedAsRtmpAndAnsweredWithS1AndAnS2SignedOverThePlayersDigest() throws Exception
	{
		// C0 (version 3) + C1: time, player version, random, the player's digest at location 2
		byte[] c0c1 = new byte[1537];
		// A fixed seed makes the random handshake bytes the same on every run.
		new Random(7).nextBytes(c0c1);
		c0c1[0] = 3;
		// The four time bytes of C1 are zeroed.
		Arrays.fill(c0c1, 1, 5, (byte)0);
		c0c1[5] = 10;
		// Location-2 digest offset within C1: the bytes at array indexes 773 to 776 are C1 offsets
		// 772 to 775; their sum mod 728, plus 776. For example, a sum of 1000 gives 272 + 776 =
		// 1048.
		int digestAt = ((c0c1[773] & 0xff) + (c0c1[774] & 0xff) + (c0c1[775] & 0xff) + (c0c1[776] & 0xff)) % 728 + 776;
		byte[] c1 = Arrays.copyOfRange(c0c1, 1, 1537);
		// The client digest covers C1 without its own 32-byte slot and is keyed with the player
		// text alone.
		byte[] digest = hmac(key("Genuine Adobe Flash Player 001", false), c1, digestAt, digestAt + 32);
		// One is added to the offset because C0 sits in front of C1 in the array.
		System.arraycopy(digest, 0, c0c1, 1 + digestAt, 32);

		IoSession session = newSession();
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap(c0c1);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		final List<Object> out = new ArrayList<Object>();
		assertEquals(MessageDecoderResult.OK, decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				out.add(message);
			}

			public void flush()
			{
			}
		}));
		RtmpRequestMessage request = (RtmpRequestMessage)out.get(0);
		assertEquals(RtmpSessionInfo.PROTOCOL_RTMP, request.getProtocol());
		assertEquals(1537, request.getContentLength());
		byte[] data = new byte[request.getContentLength()];
		// Moving past the header length makes the read return exactly the 1537 handshake bytes.
		request.getBody().position(request.getHeaderLength());
		request.getBody().get(data);
		assertArrayEquals(c0c1, data);

		// the server's answer as RTMPRequestAdapter writes it: S0, S1, S2
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType(data[0]));
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		// S1 uses the location-1 scheme: the sum of bytes 8 to 11 mod 728, plus 12. For example, a
		// sum of 800 gives 72 + 12 = 84.
		int s1DigestAt = ((s1[8] & 0xff) + (s1[9] & 0xff) + (s1[10] & 0xff) + (s1[11] & 0xff)) % 728 + 12;
		// The S1 digest is checked with the server text alone, not the full key.
		assertArrayEquals(hmac(key("Genuine Adobe Flash Media Server 001", false), s1, s1DigestAt, s1DigestAt + 32),
				Arrays.copyOfRange(s1, s1DigestAt, s1DigestAt + 32));
		int location = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
		// Detection must find location 2, the scheme used to place the digest above.
		assertEquals(2, location);
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(data, 1, location, false);
		assertEquals(1536, s2.length);
		// The S2 key is the HMAC of the client's digest under the full server key (text plus
		// suffix); 0, 0 skips nothing.
		byte[] s2Key = hmac(key("Genuine Adobe Flash Media Server 001", true), digest, 0, 0);
		// The last 32 bytes of the 1536-byte S2 (1504 to 1535) must equal the HMAC of its first
		// 1504 bytes under that key.
		assertArrayEquals(hmac(s2Key, s2, 1504, 1536), Arrays.copyOfRange(s2, 1504, 1536));
	}

	@Test
	public void aChunkedBodyCutInsideAChunkIsFinishedByTheNextBuffer()
	{
		RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
		// Size 5 with only "hel" present: three of five bytes arrive, so skipBytes 4 counts the
		// two missing bytes plus the chunk's closing CRLF.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_CONTINUE, chunkedInfo.processBytes(ByteBuffer.wrap("5\r\nhel".getBytes()), 0));
		assertEquals(4, chunkedInfo.skipBytes);
		// The parser keeps its state between calls; a buffer that ends on the zero-size line
		// without its CRLFs still needs data.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_NEEDDATA, chunkedInfo.processBytes(ByteBuffer.wrap("lo\r\n0".getBytes()), 0));
		// The next buffer again starts with the rest of the cut chunk and now ends with the
		// zero-size chunk and the final CRLF, so the body completes.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, chunkedInfo.processBytes(ByteBuffer.wrap("lo\r\n0\r\n\r\n".getBytes()), 0));
	}

	@Test
	public void aChunkSizeLineThatIsNotHexOrIsEmptyEndsTheMessageAsAProblem()
	{
		// "zz" is not a hex chunk size.
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(ByteBuffer.wrap("zz\r\nhello\r\n0\r\n\r\n".getBytes()), 0));
	}
}
