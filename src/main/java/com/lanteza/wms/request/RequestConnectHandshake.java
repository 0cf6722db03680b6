package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake, both as server (answering a player's C0/C1) and as client (an outgoing net
 * connection).
 *
 * Each side sends a 1536 byte packet (C1, S1): time (4 bytes), version (4 bytes; a first version byte
 * of 0 means the plain handshake), then random bytes. In the digest handshake the packet carries an
 * HMAC-SHA256 digest (32 bytes) of the rest of the packet, keyed with the first 30 bytes of the
 * player key (C1) or the first 36 bytes of the server key (S1). The digest sits at one of two
 * locations: 1: offset (sum of bytes 8..11) % 728 + 12; 2: offset (sum of bytes 772..775) % 728 + 776.
 * The answer to the peer's packet (S2, C2) is 1504 random bytes followed by their HMAC-SHA256 keyed with
 * the HMAC-SHA256 of the peer's digest under the full key of the answering side. In the plain handshake
 * the answer is the peer's packet echoed.
 *
 * Between two of these servers the packets may carry the WOWZ stamp instead: time field "WOWZ" and
 * version field the WOWZ protocol version (big-endian int, here 1); the answer then is the echo.
 *
 * An encrypted handshake (type 6) needs a secure handshake provider; without one it is refused.
 */
public class RequestConnectHandshake
{
	/**
	 * Every handshake packet has this size. The digest offsets stay inside it: location 1 ends by
	 * 727 + 12 + 32 = 771, before the bytes 772..775 read for location 2, and location 2 ends by
	 * 727 + 776 + 32 = 1535.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int WOWZ_VERSION = 1;

	/**
	 * Makes the server's packet (S1) of an encrypted (type 6) handshake and sets the client's ciphers.
	 */
	public interface ISecureHandshakeProvider
	{
		public byte[] generateServerHandshake(Client client, byte[] data, int offset, int location);
	}

	/**
	 * Static and shared by every connection. While it is null, a request for type 6 is answered as
	 * type 3.
	 */
	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	private static final byte[] KEY_SUFFIX = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};

	/**
	 * The full keys (text plus the 32 byte suffix) key the answers; the digests in C1 and S1 use
	 * only the text prefix of 30 or 36 bytes.
	 */
	private static final byte[] PLAYER_KEY = concat(bytes("Genuine Adobe Flash Player 001"), KEY_SUFFIX);
	private static final byte[] SERVER_KEY = concat(bytes("Genuine Adobe Flash Media Server 001"), KEY_SUFFIX);
	private static final int PLAYER_KEY_SHORT = 30;
	private static final int SERVER_KEY_SHORT = 36;

	private static final byte[] PLAYER_VERSION = {(byte)10, (byte)0, (byte)32, (byte)18};
	private static final byte[] SERVER_VERSION = {(byte)3, (byte)5, (byte)7, (byte)7};

	private static final SecureRandom random = new SecureRandom();

	// the server's packet (S1) and the outgoing connections' packet (C1), plain and WOWZ stamped
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(SERVER_VERSION, Arrays.copyOf(SERVER_KEY, SERVER_KEY_SHORT));
	/**
	 * Static initializers run in declaration order, so these packets must stay below random and
	 * the keys, which would still be null above them. Each packet is built once and sent unchanged
	 * on every connection.
	 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createWOWZHandshake();
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(PLAYER_VERSION, Arrays.copyOf(PLAYER_KEY, PLAYER_KEY_SHORT));
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createWOWZHandshake();

	/**
	 * Handshake type the server answers with: 6 (encrypted) when asked for and a secure handshake
	 * provider is installed, else 3.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType == 6 && rtmpTransportSecureHandshakeProvider != null ? (byte)6 : (byte)3;
	}

	/**
	 * Location (1 or 2) of the player's digest in its packet (C1 at offset), 0 when it has none.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Also 0 when data is null, holds less than a full packet from offset, or has a version
		// byte of 0.
		return findDigestLocation(data, offset, Arrays.copyOf(PLAYER_KEY, PLAYER_KEY_SHORT));
	}

	/**
	 * The server's answer (S2) to the player's packet (C1 at offset) whose digest is at location.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int location, boolean encrypted)
	{
		return generateAnswer(data, offset, location, SERVER_KEY);
	}

	/**
	 * The server's packet (S1): for an encrypted handshake made by the secure handshake provider.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int location, boolean encrypted)
	{
		// Without a provider an encrypted request gets the same type 3 packet, matching
		// getServerHandshakeType.
		if (encrypted && rtmpTransportSecureHandshakeProvider != null)
			return rtmpTransportSecureHandshakeProvider.generateServerHandshake(client, data, offset, location);
		return clientHandshakeRTMPFMS3;
	}

	/**
	 * The outgoing connection's answer (C2) to the server's packet (S1 at offset).
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		// When the server's packet has no valid digest, location is 0 and the answer is the echo.
		int location = findDigestLocation(data, offset, Arrays.copyOf(SERVER_KEY, SERVER_KEY_SHORT));
		return generateAnswer(data, offset, location, PLAYER_KEY);
	}

	/**
	 * The outgoing connection's answer (C2) to a WOWZ stamped server packet (S1 at offset): the echo.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		// Expects a full packet from offset; Arrays.copyOfRange pads with zeros past the end of
		// data.
		return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);
	}

	private static byte[] createHandshake(byte[] version, byte[] digestKey)
	{
		byte[] packet = new byte[HANDSHAKE_SIZE];
		random.nextBytes(packet);
		// Time and version are written before the digest because it covers them; changing them
		// afterwards would invalidate it.
		Arrays.fill(packet, 0, 4, (byte)0);
		System.arraycopy(version, 0, packet, 4, 4);
		// The offset comes from random bytes 8..11: for example 10, 20, 30 and 40 sum to 100,
		// giving offset 112.
		int digestOffset = getDigestOffset(packet, 0, 1);
		byte[] digest = hmac(digestKey, withoutDigest(packet, 0, digestOffset));
		System.arraycopy(digest, 0, packet, digestOffset, 32);
		return packet;
	}

	private static byte[] createWOWZHandshake()
	{
		byte[] packet = new byte[HANDSHAKE_SIZE];
		random.nextBytes(packet);
		System.arraycopy(bytes("WOWZ"), 0, packet, 0, 4);
		packet[4] = (byte)((WOWZ_VERSION >> 24) & 0xff);
		packet[5] = (byte)((WOWZ_VERSION >> 16) & 0xff);
		packet[6] = (byte)((WOWZ_VERSION >> 8) & 0xff);
		packet[7] = (byte)(WOWZ_VERSION & 0xff);
		return packet;
	}

	private static byte[] generateAnswer(byte[] data, int offset, int location, byte[] fullKey)
	{
		if (location != 1 && location != 2)
			return Arrays.copyOfRange(data, offset, offset + HANDSHAKE_SIZE);

		int digestOffset = getDigestOffset(data, offset, location);
		byte[] peerDigest = Arrays.copyOfRange(data, offset + digestOffset, offset + digestOffset + 32);
		byte[] answerKey = hmac(fullKey, peerDigest);

		byte[] answer = new byte[HANDSHAKE_SIZE];
		random.nextBytes(answer);
		// Signs the first 1504 bytes and stores the 32 byte signature in the last 32 bytes.
		byte[] signature = hmac(answerKey, Arrays.copyOf(answer, HANDSHAKE_SIZE - 32));
		System.arraycopy(signature, 0, answer, HANDSHAKE_SIZE - 32, 32);
		return answer;
	}

	private static int findDigestLocation(byte[] data, int offset, byte[] digestKey)
	{
		// The bounds check keeps every read inside data. A version byte of 0 marks the plain
		// handshake, so no digest is searched for.
		if (data == null || data.length < offset + HANDSHAKE_SIZE || data[offset + 4] == 0)
			return 0;

		// Location 1 is tried first, so a packet that matches at both counts as 1.
		for (int location = 1; location <= 2; location++)
		{
			int digestOffset = getDigestOffset(data, offset, location);
			byte[] expected = hmac(digestKey, withoutDigest(data, offset, digestOffset));
			boolean match = true;
			for (int i = 0; i < 32 && match; i++)
				match = expected[i] == data[offset + digestOffset + i];
			if (match)
				return location;
		}
		return 0;
	}

	private static int getDigestOffset(byte[] data, int offset, int location)
	{
		int base = location == 2 ? 772 : 8;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += data[offset + base + i] & 0xff;
		// The byte sum is 0..1020; % 728 keeps the 32 byte digest inside its half of the packet.
		return (sum % 728) + base + 4;
	}

	private static byte[] withoutDigest(byte[] data, int offset, int digestOffset)
	{
		// 1504 bytes: the packet with the 32 digest bytes cut out and the bytes before and after
		// them joined.
		byte[] message = new byte[HANDSHAKE_SIZE - 32];
		System.arraycopy(data, offset, message, 0, digestOffset);
		System.arraycopy(data, offset + digestOffset + 32, message, digestOffset, HANDSHAKE_SIZE - digestOffset - 32);
		return message;
	}

	private static byte[] hmac(byte[] key, byte[] message)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(message);
		}
		catch (Exception e)
		{
			// Checked exceptions become unchecked so the static initializers above can call this.
			throw new IllegalStateException("HmacSHA256 not available", e);
		}
	}

	private static byte[] bytes(String str)
	{
		try
		{
			return str.getBytes("US-ASCII");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
