package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class CommandInterfaceTest
{
	static void write(File file, String text) throws Exception
	{
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void bootstrapStopReachesTheCommandInterfaceWhichRefusesTheRequestBeforeAnyCommand() throws Exception
	{
		// Binding port 0 picks a free loopback port, which is closed at once so the acceptor below
		// can take it.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		File home = Files.createTempDirectory("home").toFile();
		new File(home, "conf").mkdirs();
		// Server.xml names the address and port that Bootstrap's stop connects to.
		write(new File(home, "conf/Server.xml"), "<Root><Server><CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>"
				+ port + "</Port></HostPort></CommandInterface></Server></Root>");
		write(new File(home, "conf/VHosts.xml"), "<Root><VHosts/></Root>");
		write(new File(home, "conf/Admin.guid"), "admin-guid-1\n");
		// Both properties point at the temporary home and are cleared in finally, so later tests
		// do not read this configuration.
		System.setProperty("com.lanteza.wms.AppHome", home.getPath());
		System.setProperty("com.lanteza.wms.ConfigHome", home.getPath());

		// the server's command interface as Server.startCommandInterface binds it (without the
		// licence check of Server.start, so without its transport pool); a watch filter after the
		// codec sees the decoded request and the response the handler writes
		Server server = new Server();
		// One-element arrays let the anonymous classes record results that the test thread reads
		// afterwards.
		final boolean[] commandRan = new boolean[1];
		server.getCommandInterfaceCommandHandler().addCommand("serverstop", new ICommandInterfaceCommand()
		{
			public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
			{
				commandRan[0] = true;
			}

			public boolean canHandle(CommandInterfaceRequestMessage request)
			{
				return true;
			}
		}, 0);
		final Object[] seen = new Object[2];
		// Counted down when the handler writes its response, so the test waits for the answer
		// rather than for the connection.
		final CountDownLatch answered = new CountDownLatch(1);
		ExecutorService pool = Executors.newCachedThreadPool();
		SocketAcceptor acceptor = new SocketAcceptor(1, pool);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// MANUAL adds no executor filter, so the filters and the handler run on the acceptor's I/O
		// threads.
		config.setThreadModel(ThreadModel.MANUAL);
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));
		// Added after the codec, this filter receives messages already decoded. A written response
		// passes it before the codec encodes it.
		config.getFilterChain().addLast("watch", new IoFilterAdapter()
		{
			@Override
			public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception
			{
				seen[0] = message;
				// Passing the message on is required; otherwise the handler never sees the request
				// and no response is written.
				next.messageReceived(session, message);
			}

			@Override
			public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception
			{
				seen[1] = request.getMessage();
				answered.countDown();
				next.filterWrite(session, request);
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new CommandInterface(server), config);
		try
		{
			Bootstrap.main(new String[] { "stop" });
			// Fails rather than hangs if no response is written within 10 seconds.
			assertTrue(answered.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Unbinding frees the port and stops the I/O thread even when the wait fails.
			acceptor.unbindAll();
			pool.shutdown();
			System.clearProperty("com.lanteza.wms.AppHome");
			System.clearProperty("com.lanteza.wms.ConfigHome");
		}

		// The signed "GET /ws-admin/current/server?action=serverstop" arrives and is decoded, but the
		// decoder's line-break string is hidden (empty): every character becomes a line of its own,
		// so no request line, query or header (Date, Authorization) is taken from it.
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)seen[0];
		assertNotNull(request);
		assertEquals("", request.getMethod());
		assertEquals("", request.getPath());
		assertTrue(request.getHeaderNames().isEmpty());
		// authorisation, looking for the Date header under a hidden name, refuses the request: the
		// handler answers 404 and no command (serverstop included) is looked up or run
		assertEquals(404, ((CommandInterfaceResponseMessage)seen[1]).getResponseCode());
		assertTrue(!commandRan[0]);
	}
}
