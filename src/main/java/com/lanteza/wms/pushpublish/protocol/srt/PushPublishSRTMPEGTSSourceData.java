/*
 * Binds a UDP socket on a loopback port the system picks and asks RTPUtils to pull the named
 * stream to that port. A daemon thread then reads each datagram and passes a copy to
 * callerSession.sendData. destroyInputStream stops the pull and closes the socket, and the closed
 * socket ends the reader thread. Create and destroy both run under lock, so a restart never
 * overlaps a teardown.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTCallerSession;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.util.RTPUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * MPEG-TS of a live stream for an SRT caller session: the stream is pulled as MPEG-TS over UDP (not RTP wrapped) to a
 * loopback port, and each datagram read there (7 TS packets) is sent over SRT.
 */
public class PushPublishSRTMPEGTSSourceData implements SRTDataSource
{
	public static final Class<PushPublishSRTMPEGTSSourceData> CLASS = PushPublishSRTMPEGTSSourceData.class;

	private static final String LOOPBACK_ADDRESS = "127.0.0.1";
	/**
	 * This is at least as large as any UDP datagram, so a receive never truncates one.
	 */
	private static final int MAX_DATAGRAM_SIZE = 65536;

	private final String srcStreamName;
	private final IApplicationInstance appInstance;
	private final SRTCallerSession callerSession;

	private final Object lock = new Object();
	private DatagramSocket socket = null;
	private RTPPushPublishSession rtpPushPublishSession = null;
	private Thread reader = null;

	public PushPublishSRTMPEGTSSourceData(String srcStreamName, IApplicationInstance appInstance, SRTCallerSession callerSession)
	{
		this.srcStreamName = srcStreamName;
		this.appInstance = appInstance;
		this.callerSession = callerSession;
	}

	@Override
	public boolean createInputStream()
	{
		synchronized(lock)
		{
			// Any earlier pull and socket are torn down first, so calling this again restarts the
			// source instead of leaking it; the monitor is reentrant, so the nested lock is fine.
			destroyInputStream();
			try
			{
				// Port 0 lets the system choose a free port; the pull below is aimed at whatever
				// port was bound.
				socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK_ADDRESS));
				rtpPushPublishSession = RTPUtils.startRTPPull(appInstance, srcStreamName, true, LOOPBACK_ADDRESS, socket.getLocalPort(), false);
				if (rtpPushPublishSession == null)
				{
					destroyInputStream();
					return false;
				}
				// The reader keeps its own socket reference, so a later create that replaces the
				// field leaves the old reader tied to its old, closed socket.
				final DatagramSocket readSocket = socket;
				reader = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						readDatagrams(readSocket);
					}
				}, CLASS.getSimpleName() + "[" + srcStreamName + "]");
				// As a daemon thread, the reader does not keep the JVM running.
				reader.setDaemon(true);
				reader.start();
				return true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + ".createInputStream[" + srcStreamName + "]: " + e, e);
				destroyInputStream();
				return false;
			}
		}
	}

	@Override
	public void destroyInputStream()
	{
		synchronized(lock)
		{
			if (rtpPushPublishSession != null)
				RTPUtils.stopRTPPull(rtpPushPublishSession);
			rtpPushPublishSession = null;
			if (socket != null)
				socket.close();
			socket = null;
			// The reader is not joined; it ends on its own once receive fails on the closed
			// socket.
			reader = null;
		}
	}

	private void readDatagrams(DatagramSocket readSocket)
	{
		byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!readSocket.isClosed())
		{
			try
			{
				// receive shrinks the packet length to the datagram it got, so the length is reset
				// to the full buffer before each read.
				packet.setLength(buffer.length);
				readSocket.receive(packet);
				int length = packet.getLength();
				if (length <= 0)
					continue;
				// The data is copied because the buffer is reused by the next receive.
				byte[] data = new byte[length];
				System.arraycopy(buffer, packet.getOffset(), data, 0, length);
				callerSession.sendData(data, length);
			}
			catch (SocketException e)
			{
				// Closing the socket makes receive throw SocketException, which ends the loop;
				// other errors are logged and reading goes on.
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(CLASS.getSimpleName() + ".readDatagrams[" + srcStreamName + "]: " + e);
			}
		}
	}
}
