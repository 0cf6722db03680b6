/*
 * Runs the server side of one WebRTC session's DTLS handshake on a daemon thread, serving as the
 * DatagramTransport that BouncyCastle reads and writes. Other threads queue the browser's
 * datagrams through addTransportPacket. The DTLS thread takes them in receive, and send passes
 * outgoing records back to the session. The inner WebRTCTlsServer picks cipher suites from the
 * certificate key type, chooses an SRTP profile, checks the browser certificate and derives both
 * SRTP key contexts. The session is then notified, and the thread keeps reading until close sets
 * the shared closed flag. Calling init first is optional, because run creates the crypto if
 * needed.
 */
package com.lanteza.wms.webrtc.dtls;

import com.lanteza.wms.certificate.CertificateHolderX509;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.rtp.model.SRTPMasterKey;
import com.lanteza.wms.util.SRTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.model.WebRTCSession;
import com.lanteza.wms.webrtc.model.WebRTCTransportPacket;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPInfo;

import java.io.IOException;
import java.net.SocketAddress;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECKey;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * The DTLS-SRTP handshake of a WebRTC session (RFC 5763, RFC 5764), with the server in the DTLS
 * server role. The browser's DTLS records come in through addTransportPacket; the server's go
 * out as transport packets of the session. The server presents the session's certificate, asks
 * for the browser's and checks it against the a=fingerprint of the remote description. Once the
 * handshake is done the SRTP master keys and salts are taken from the exporter (client write
 * key, server write key, client salt, server salt) and the session is told.
 */
public class WebRTCDTLSSession implements DatagramTransport, Runnable
{
	private static final Class<WebRTCDTLSSession> logClass = WebRTCDTLSSession.class;

	/**
	 * SRTP_KEY_LENGTH and SRTP_SALT_LENGTH are the per-direction master key and salt sizes in
	 * bytes for the AES-128 profiles. They set how much keying material is exported and where each
	 * piece starts.
	 */
	public static final int SRTP_KEY_LENGTH = 16;
	public static final int SRTP_SALT_LENGTH = 14;
	// offered protection profiles in order of preference (the ids are those of SRTPUtils)
	public static final int[] SRTP_PROFILES = {SRTPUtils.SRTP_AES128_CM_HMAC_SHA1_80_ID, SRTPUtils.SRTP_AES128_CM_HMAC_SHA1_32_ID};

	private IVHost vhost = null;
	private WebRTCSession webRTCSession = null;
	private long handlerId = 0;
	private SocketAddress socketAddr = null;
	/**
	 * sendLimit and receiveLimit are the largest datagram sizes reported to the DTLS library.
	 * receiveLimit also sizes the read buffer used after the handshake.
	 */
	private int sendLimit = 1440;
	private int receiveLimit = 1440;

	private JcaTlsCrypto crypto = null;
	/**
	 * This unbounded queue hands each datagram from the thread calling addTransportPacket to the
	 * DTLS thread. Each entry holds exactly one datagram.
	 */
	private LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	/**
	 * closed is volatile because it is set by close on one thread and polled by the DTLS thread
	 * and the packet callers.
	 */
	private volatile boolean closed = false;
	private boolean threadStarted = false;
	private DTLSTransport dtlsTransport = null;

	private int srtpProfile = 0;
	private SRTPKeyContext srtpKeyContextIn = null;
	private SRTPKeyContext srtpKeyContextOut = null;

	public WebRTCDTLSSession(IVHost vhost, WebRTCSession webRTCSession, long handlerId)
	{
		this.vhost = vhost;
		this.webRTCSession = webRTCSession;
		this.handlerId = handlerId;
	}

	public void init()
	{
		crypto = new JcaTlsCryptoProvider().create(new SecureRandom());
	}

	public WebRTCSession getWebRTCSession()
	{
		return webRTCSession;
	}

	public void setSocketAddr(SocketAddress socketAddr)
	{
		this.socketAddr = socketAddr;
	}

	public void setSendLimit(int sendLimit)
	{
		this.sendLimit = sendLimit;
	}

	public void setReceiveLimit(int receiveLimit)
	{
		this.receiveLimit = receiveLimit;
	}

	// SRTP protection profile agreed on (SRTPUtils ids), 0 before the handshake is done
	public int getSRTPProfile()
	{
		return srtpProfile;
	}

	// keys of the browser's SRTP packets
	public SRTPKeyContext getSRTPKeyContextIn()
	{
		return srtpKeyContextIn;
	}

	// keys of the server's SRTP packets
	public SRTPKeyContext getSRTPKeyContextOut()
	{
		return srtpKeyContextOut;
	}

	public void addTransportPacket(WebRTCTransportPacket packet, boolean copy)
	{
		if (closed)
			return;
		byte[] data = packet.buffer;
		// The bytes are copied when the caller asks for it, or when the packet is only part of its
		// buffer, so that queued arrays have exactly the datagram's length.
		if (copy || packet.offset != 0 || packet.len != data.length)
			data = Arrays.copyOfRange(packet.buffer, packet.offset, packet.offset + packet.len);
		received.offer(data);
	}

	public void startDTLSThreadIfNeeded(IVHost vhost, WebRTCSession session, WebRTCDTLSSession dtlsSession)
	{
		// Locking on the session makes the check and the set happen as one step. Only the first
		// caller starts a thread, and a daemon thread does not keep the JVM running.
		synchronized (dtlsSession)
		{
			if (dtlsSession.threadStarted)
				return;
			dtlsSession.threadStarted = true;
		}
		Thread thread = new Thread(dtlsSession, "WebRTCDTLSSession-" + handlerId);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run()
	{
		try
		{
			if (crypto == null)
				init();
			DTLSServerProtocol protocol = new DTLSServerProtocol();
			// accept blocks this thread until the handshake finishes or fails. The WebRTCTlsServer
			// callbacks run during it and fill srtpProfile and both key contexts before the
			// session is told.
			dtlsTransport = protocol.accept(new WebRTCTlsServer(), this);
			webRTCSession.onDTLSHandshakeComplete(this);

			// keep the record layer running so that retransmitted flights are answered
			byte[] buf = new byte[receiveLimit];
			while (!closed)
				dtlsTransport.receive(buf, 0, buf.length, 1000);
		}
		catch (Exception e)
		{
			// After close, receive throws "closed". That exception is expected and is not logged.
			if (!closed)
				WMSLoggerFactory.getLogger(logClass).warn("WebRTCDTLSSession.run[" + socketAddr + "]: " + e.toString());
		}
	}

	@Override
	public int getReceiveLimit()
	{
		return receiveLimit;
	}

	@Override
	public int getSendLimit()
	{
		return sendLimit;
	}

	@Override
	public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
	{
		if (closed)
			throw new IOException("closed");
		byte[] data = null;
		try
		{
			// A timeout returns -1, which the DTLS library reads as "no datagram yet". An
			// interrupt is passed on as an IOException.
			data = received.poll(waitMillis, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		if (data == null)
			return -1;
		// A datagram longer than len is cut to len bytes. For example a 1500-byte entry read into
		// a 1440-byte buffer loses its last 60 bytes.
		int count = Math.min(len, data.length);
		System.arraycopy(data, 0, buf, off, count);
		return count;
	}

	@Override
	public void send(byte[] buf, int off, int len) throws IOException
	{
		if (closed)
			return;
		// The copy lets the queued packet hold its own bytes, independent of the caller's buffer.
		byte[] data = Arrays.copyOfRange(buf, off, off + len);
		webRTCSession.addTransportPacket(new WebRTCTransportPacket(data, 0, len, socketAddr, handlerId, WebRTCTransportPacket.MESSAGE_TYPE.DTLS));
	}

	@Override
	public void close()
	{
		DTLSTransport transport = null;
		// Only the first call gets past this check. The transport is closed outside the lock, and
		// any error during that close is ignored.
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
			transport = dtlsTransport;
		}
		try
		{
			if (transport != null)
				transport.close();
		}
		catch (Exception e)
		{
		}
	}

	private static SRTPKeyContext createKeyContext(int profile, byte[] keyMaterial, int keyOffset, int saltOffset)
	{
		// The cipher, the authentication method and the tag length all come from the agreed
		// profile. For example the _80 profile gives a longer tag than the _32 one.
		SRTPKeyContext keyContext = new SRTPKeyContext(SRTPUtils.cryptoTypeToEncMethod(profile), SRTPUtils.cryptoTypeToAuthMethod(profile), SRTPUtils.cryptoTypeToAuthLen(profile));
		byte[] key = Arrays.copyOfRange(keyMaterial, keyOffset, keyOffset + SRTP_KEY_LENGTH);
		byte[] salt = Arrays.copyOfRange(keyMaterial, saltOffset, saltOffset + SRTP_SALT_LENGTH);
		// The key is stored under MKI_NONE, matching the empty MKI sent in the server's use_srtp
		// extension.
		keyContext.putMasterKey(SRTPKeyContext.MKI_NONE, new SRTPMasterKey(key, salt));
		return keyContext;
	}

	/**
	 * Whether the DER certificate matches an a=fingerprint value ("sha-256 AB:CD:..").
	 */
	public static boolean matchesFingerprint(byte[] certificate, String fingerprint) throws Exception
	{
		String[] parts = fingerprint.trim().split("\\s+");
		if (parts.length != 2)
			return false;
		// The hash name is upper-cased so that "sha-256" becomes "SHA-256", a name MessageDigest
		// accepts. An unknown name throws.
		MessageDigest digest = MessageDigest.getInstance(parts[0].toUpperCase());
		byte[] hash = digest.digest(certificate);
		StringBuilder sb = new StringBuilder();
		for (byte b : hash)
		{
			if (sb.length() > 0)
				sb.append(':');
			// The digest is written as colon separated upper case hex pairs. For SHA-256 that is
			// 32 pairs, and the comparison ignores case.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString().equalsIgnoreCase(parts[1]);
	}

	class WebRTCTlsServer extends DefaultTlsServer
	{
		private CertificateHolderX509 certificateHolder = null;
		private boolean ecKey = false;

		WebRTCTlsServer()
		{
			super(crypto);
			certificateHolder = webRTCSession.getCertificateHolderX509();
			KeyPair keyPair = certificateHolder == null ? null : certificateHolder.getKeyPair();
			// An EC private key selects the ECDSA cipher suites. Any other key, or no key, selects
			// the RSA ones.
			ecKey = keyPair != null && keyPair.getPrivate() instanceof ECKey;
		}

		@Override
		protected ProtocolVersion[] getSupportedVersions()
		{
			return ProtocolVersion.DTLSv12.downTo(ProtocolVersion.DTLSv10);
		}

		@Override
		protected int[] getSupportedCipherSuites()
		{
			int[] suites = ecKey ?
				new int[] {CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA} :
				new int[] {CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA};
			// The list is trimmed to the suites the crypto provider can actually run.
			return TlsUtils.getSupportedCipherSuites(getCrypto(), suites);
		}

		private TlsCredentialedSigner getSignerCredentials(short signatureAlgorithm) throws IOException
		{
			if (certificateHolder == null || certificateHolder.getCertificate() == null || certificateHolder.getKeyPair() == null)
				throw new TlsFatalAlert(AlertDescription.internal_error);
			try
			{
				TlsCertificate tlsCertificate = crypto.createCertificate(certificateHolder.getCertificate().getEncoded());
				Certificate chain = new Certificate(new TlsCertificate[] {tlsCertificate});
				// Only DTLS 1.2 uses an explicit SHA-256 signature pair. DTLS 1.0 passes null.
				SignatureAndHashAlgorithm sigAndHash = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, signatureAlgorithm) : null;
				return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, certificateHolder.getKeyPair().getPrivate(), chain, sigAndHash);
			}
			catch (java.security.cert.CertificateEncodingException e)
			{
				throw new TlsFatalAlert(AlertDescription.internal_error, e);
			}
		}

		@Override
		protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException
		{
			return getSignerCredentials(SignatureAlgorithm.ecdsa);
		}

		@Override
		protected TlsCredentialedSigner getRSASignerCredentials() throws IOException
		{
			return getSignerCredentials(SignatureAlgorithm.rsa);
		}

		@Override
		public void processClientExtensions(Hashtable clientExtensions) throws IOException
		{
			super.processClientExtensions(clientExtensions);
			UseSRTPData useSRTP = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
			if (useSRTP != null)
			{
				// The outer loop follows this server's preference order, and srtpProfile == 0
				// keeps the first match. For example, if the browser offers only the _32 profile,
				// _80 finds no match and _32 is chosen. If nothing matches, the handshake fails
				// with handshake_failure.
				for (int profile : SRTP_PROFILES)
				{
					for (int offered : useSRTP.getProtectionProfiles())
					{
						if (profile == offered && srtpProfile == 0)
							srtpProfile = profile;
					}
				}
			}
			if (srtpProfile == 0)
				throw new TlsFatalAlert(AlertDescription.handshake_failure);
		}

		@Override
		public Hashtable getServerExtensions() throws IOException
		{
			Hashtable serverExtensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
			// The answer names just the one chosen profile, with an empty MKI.
			TlsSRTPUtils.addUseSRTPExtension(serverExtensions, new UseSRTPData(new int[] {srtpProfile}, TlsUtils.EMPTY_BYTES));
			return serverExtensions;
		}

		@Override
		public CertificateRequest getCertificateRequest() throws IOException
		{
			Vector signatureAlgorithms = TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null;
			// The browser is asked for an ECDSA or RSA certificate. The signature algorithm list
			// is sent only under DTLS 1.2.
			return new CertificateRequest(new short[] {ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign}, signatureAlgorithms, null);
		}

		@Override
		public void notifyClientCertificate(Certificate clientCertificate) throws IOException
		{
			// A missing or empty certificate ends the handshake with certificate_required.
			if (clientCertificate == null || clientCertificate.isEmpty())
				throw new TlsFatalAlert(AlertDescription.certificate_required);
			WebRTCSDPInfo sdpInfo = webRTCSession.getSDPInfo();
			String fingerprint = sdpInfo == null ? null : sdpInfo.sdpHeader.fingerprintRemote;
			// When the remote description has no fingerprint, the certificate is accepted without
			// a comparison.
			if (fingerprint == null)
				return;
			boolean matches = false;
			try
			{
				// Only the first certificate in the chain is hashed. Any exception counts as a
				// mismatch and leads to bad_certificate.
				matches = matchesFingerprint(clientCertificate.getCertificateAt(0).getEncoded(), fingerprint);
			}
			catch (Exception e)
			{
				matches = false;
			}
			if (!matches)
				throw new TlsFatalAlert(AlertDescription.bad_certificate);
		}

		@Override
		public void notifyHandshakeComplete() throws IOException
		{
			super.notifyHandshakeComplete();
			// The export is 60 bytes, laid out as client key 0-15, server key 16-31, client salt
			// 32-45 and server salt 46-59. The browser is the DTLS client, so the incoming context
			// uses offsets 0 and 32, and the outgoing one uses 16 and 46.
			byte[] keyMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (SRTP_KEY_LENGTH + SRTP_SALT_LENGTH));
			srtpKeyContextIn = createKeyContext(srtpProfile, keyMaterial, 0, 2 * SRTP_KEY_LENGTH);
			srtpKeyContextOut = createKeyContext(srtpProfile, keyMaterial, SRTP_KEY_LENGTH, 2 * SRTP_KEY_LENGTH + SRTP_SALT_LENGTH);
		}
	}
}
