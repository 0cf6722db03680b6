/*
 * Checks that HTTPByteWriterSSLHandler.read decodes a TLS record that arrives in pieces and that
 * its return value counts only the plaintext bytes it appends. Before each test, a self-signed RSA
 * certificate is generated and a loopback channel pair is opened. A client handler that trusts all
 * certificates then completes a handshake against a second handler running in server mode on
 * another thread. The tests build ciphertext with the server's SSLEngine through record and write
 * it raw to the server channel, so only the client handler's read is exercised.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class HTTPByteWriterSSLHandlerTest
{
	private SocketChannel client;
	private SocketChannel server;
	private HTTPByteWriterSSLHandler clientSSL = new HTTPByteWriterSSLHandler("localhost", 0);
	private HTTPByteWriterSSLHandler serverSSL = new HTTPByteWriterSSLHandler("localhost", 0);

	// a TLS 1.2 connection over loopback, the other end being a second handler in server mode
	@Before
	public void handshake() throws Exception
	{
		// A 2048-bit RSA key with a self-signed certificate for CN=localhost, valid for 3600
		// seconds; setKeyEntry and kmf.init must be given the same key password.
		CertAndKeyGen keys = new CertAndKeyGen("RSA", "SHA256withRSA");
		keys.generate(2048);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with null arguments creates an empty key store to hold the single entry.
		keyStore.load(null, null);
		keyStore.setKeyEntry("k", keys.getPrivateKey(), "pw".toCharArray(), new Certificate[] {keys.getSelfCertificate(new X500Name("CN=localhost"), 3600)});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "pw".toCharArray());

		// Port 0 picks a free port, and the listener is closed once its one connection has been
		// accepted.
		ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
		client = SocketChannel.open(listener.getLocalAddress());
		server = listener.accept();
		listener.close();
		// Both ends switch to non-blocking mode only after connecting, so the blocking connect and
		// accept above complete first.
		client.configureBlocking(false);
		server.configureBlocking(false);

		clientSSL.setSSLProtocol("TLSv1.2");
		clientSSL.setTrustAllCertificates(true);
		clientSSL.init();
		clientSSL.connect();
		// The server handler gets its SSLContext directly, built from the generated key managers,
		// instead of through init. Its engine is put in server mode before beginHandshake, because
		// SSLEngine rejects a mode change once handshaking has begun.
		serverSSL.sslContext = SSLContext.getInstance("TLSv1.2");
		serverSSL.sslContext.init(kmf.getKeyManagers(), null, null);
		serverSSL.connect();
		serverSSL.sslEngine.setUseClientMode(false);

		// The server handshakes on its own thread because both engines must exchange messages at
		// the same time. Its exceptions are dropped, so a failure shows up only through the
		// client's doHandshake result.
		Thread serverSide = new Thread(() -> {
			try
			{
				serverSSL.beginHandshake();
				serverSSL.doHandshake(server);
			}
			catch (Exception e)
			{
			}
		});
		serverSide.start();
		clientSSL.beginHandshake();
		assertTrue(clientSSL.doHandshake(client));
		// Joining makes sure the server engine has finished its handshake before the tests wrap
		// records with it.
		serverSide.join();
	}

	@After
	public void closeChannels() throws Exception
	{
		client.close();
		server.close();
	}

	private byte[] record(String text) throws Exception
	{
		// One wrap of the text yields one TLS record; the buffer is sized to the session's packet
		// buffer size so the record fits.
		ByteBuffer net = ByteBuffer.allocate(serverSSL.sslEngine.getSession().getPacketBufferSize());
		serverSSL.sslEngine.wrap(ByteBuffer.wrap(text.getBytes("UTF-8")), net);
		byte[] bytes = new byte[net.flip().remaining()];
		net.get(bytes);
		return bytes;
	}

	// writes bytes from..end of the records a little later, while the client reads
	private void sendLater(final byte[] bytes, final int from)
	{
		// The 300 ms delay lets the client's read start before the remainder arrives, so read has
		// to wait for it.
		new Thread(() -> {
			try
			{
				Thread.sleep(300);
				server.write(ByteBuffer.wrap(bytes, from, bytes.length - from));
			}
			catch (Exception e)
			{
			}
		}).start();
	}

	@Test(timeout = 10000)
	public void readWaitsForTheRestOfARecordSplitAcrossSocketReads() throws Exception
	{
		// Two records are concatenated so that the second can be cut after its first 10 bytes.
		byte[] first = record("a<b & c");
		byte[] second = record("second");
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		// the first record and a part of the second arrive, then the rest of the second
		server.write(ByteBuffer.wrap(both, 0, first.length + 10));
		sendLater(both, first.length + 10);
		ByteBuffer appData = ByteBuffer.allocate(64);
		// This read must return the first record's plaintext while keeping the 10 partial bytes
		// for the next read.
		clientSSL.read(client, appData);
		assertEquals("a<b & c", new String(appData.array(), 0, 7, "UTF-8"));
		appData = ByteBuffer.allocate(64);
		clientSSL.read(client, appData);
		assertEquals("second", new String(appData.array(), 0, 6, "UTF-8"));
	}

	@Test(timeout = 10000)
	public void readCountsOnlyTheBytesItAdds() throws Exception
	{
		server.write(ByteBuffer.wrap(record("a<b & c")));
		ByteBuffer appData = ByteBuffer.allocate(64);
		// The count is the 7 plaintext bytes of the first record.
		assertEquals(7, clientSSL.read(client, appData));
		// as HTTPByteWriter does, the next read goes on after the bytes read so far
		appData.position(7);
		server.write(ByteBuffer.wrap(record("second")));
		// With position 7 the read returns 6, not 13, and the buffer then holds both texts in its
		// first 13 bytes.
		assertEquals(6, clientSSL.read(client, appData));
		assertEquals("a<b & csecond", new String(appData.array(), 0, 13, "UTF-8"));
	}
}
