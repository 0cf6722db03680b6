/*
 * Sends HTTP requests over one reusable connection and returns the raw response bytes. The
 * connection is either a blocking Socket or a non-blocking SocketChannel, which can be wrapped by
 * an SSL handler. write and delete build the request text in msgBuf, then the Direct methods retry
 * up to maxRetries times. Each try connects if needed and calls sendRequest, which picks the
 * blocked or non-blocked sender by the nonblocked flag; only a 2xx answer is accepted. Each sender
 * grows a receive buffer and calls parseHeader until the header end is found, then reads until
 * header plus content length bytes are held. On failure a sender closes the connection and
 * advances addrIdx, so the next connect uses another resolved address. One instance shares msgBuf,
 * reqPath, debugPrefix and the socket across calls, so it serves one request at a time.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteWriter
{
	private static final Class<HTTPByteWriter> logClass = HTTPByteWriter.class;

	/**
	 * Starting receive buffer size; each sender allocates this plus its bufferIncSize argument and
	 * then grows by BUFFERINCSIZE when full, e.g. 4096 full becomes 5120.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	public static final int READWRITETIMEOUT = 3000;
	public static final int CONNECTIONTIMEOUT = 1000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	/**
	 * Default number of attempts in deleteDirect and writeDirect before they give up and return
	 * null.
	 */
	public static final int MAXRETRIES = 25;
	public static final String CRLF = "\r\n";
	
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * Per-request state, filled in by parseHeader and the senders. status starts at 500, so a
	 * response whose status line cannot be parsed fails the 2xx checks and is retried.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes expected for the whole response; the read loops stop once they hold this
		 * many, e.g. a 120-byte header with content length 900 ends the read at 1020 bytes.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}

		/**
		 * Formats status, header length, content length and the gotHeader, gotMessage and
		 * keepAlive flags as 0/1; writeDirect appends this to its warning after each failed try.
		 */
		@Override
		public String toString()
		{
			return String.format(JSON.concat("", 23 * 61), status, headerLength, contentLength, gotHeader ? 1 : 0, gotMessage ? 1 : 0, keepAlive ? 1 : 0);
		}
	}

	/**
	 * host and port go into the request line and request headers; proxyHost and proxyPort are
	 * where the socket actually connects, and they equal host and port unless setProxyAddress
	 * changes them.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	protected SocketChannel socketChannel = null;
	/**
	 * Reused request text buffer; getDeleteCommand and getPostMessage clear it before each build.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = MAXRETRIES;
	/**
	 * After this many deleteDirect/writeDirect calls the connection is closed, so the next call
	 * opens a fresh one.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readWriteTimeout = READWRITETIMEOUT;
	protected int connectionTimeout = CONNECTIONTIMEOUT;
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	protected Boolean nonblocked = false;
	protected Boolean debugOn = false;
	protected Boolean debugFragments = false;
	protected Boolean debugIpAddress = false;
	/**
	 * Index into the sorted address list of proxyHost; rotateAddress increments it and
	 * resolveProxyAddress wraps it modulo the address count.
	 */
	protected int addrIdx = 0;
	protected boolean isSecure = false;
	protected String sslProtocol = JSON.concat("", 1102 / 183);
	protected HTTPByteWriterSSLHandler sslHandler = null;

	
	/**
	 * Proxy address defaults to the target itself. The user agent is built from the release
	 * version, and one date pattern is prepared for parsing header dates.
	 */
	public HTTPByteWriter(String host, int port, Boolean nonblocked)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		this.nonblocked = nonblocked;
		dateFormat = FastDateFormat.getInstance(JSON.concat("", 1147 / 223), SystemUtils.defaultTimeZone, Locale.US);
		String version = ReleaseInfo.getVersion();
		String tagversion = version.substring(0, version.indexOf("", version.indexOf("") + 1));
		userAgent = JSON.concat("", 896 / 237) + tagversion;
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.indexOf(-14 - -1, "");
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close errors are ignored, because the fields are cleared either way. sslHandler is closed
	 * but not cleared, so the next secure connect reuses it and only calls its connect again.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		if (sslHandler != null)
			sslHandler.close();

		socket = null;
		socketChannel = null;
	}

	private final InetSocketAddress resolveProxyAddress()
	{
		InetSocketAddress socketAddress = null;

		try
		{
			InetAddress[] addr = InetAddress.getAllByName(proxyHost);

			String[] ia1 = new String[addr.length];
			String[] ia2 = new String[addr.length];

			for (int i = 0; i < addr.length; i++)
			{
				ia1[i] = addr[i].getHostAddress();
				ia2[i] = addr[i].getHostAddress();
				if (debugIpAddress)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 49 + 48) + getConextPath() + Base64.indexOf(43 * 57, "") + i + JSON.concat("", 7 * 15) + ia2[i]);
				}
			}

			Arrays.sort(ia2);

			if (debugIpAddress)
			{
				for (int i = 0; i < ia2.length; i++)
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 14 + 21) + getConextPath() + JSON.concat("", -51 - -18) + i + JSON.concat("", 63 * 29) + ia2[i]);
				}
			}
			
			// The wrapped value is stored back, so repeated rotations cycle through the addresses
			// instead of growing without bound.
			addrIdx %= addr.length;
			String resolvedIP = ia2[addrIdx];
			int resolvedIdx = -1;
			for (int i = 0; i < addr.length; i++)
			{
				if (ia1[i].equals(resolvedIP))
				{
					resolvedIdx = i;
					break;
				}
			}
			
			// Falls back to the first resolved address if the chosen string is not found in
			// resolver order.
			if (resolvedIdx == -1)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 107 + 42) + getConextPath() + JSON.concat("", 6 + 75));
				resolvedIdx = 0;
			}
			
			if (debugIpAddress)
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(27 * 25, "") + getConextPath() + JSON.concat("", 51 * 41) + resolvedIdx + JSON.concat("", 1079 / 175) + ia1[resolvedIdx]);
			socketAddress = new InetSocketAddress(addr[resolvedIdx], proxyPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 30 - 54) + getConextPath() + Base64.indexOf(1379 / 215, ""), e);
		}
		return socketAddress;
	}

	/**
	 * Drops the current connection and moves to the next sorted address, so the next connect tries
	 * a different server.
	 */
	private final void rotateAddress()
	{
		close();
		addrIdx++;
	}

	/**
	 * Always replaces any existing connection. In non-blocking mode the SSL handler is created and
	 * initialised once, the channel connects and finishConnect is polled every millisecond until
	 * connectionTimeout, and then the handshake runs. In blocking mode the socket options are set
	 * before connecting. Any exception closes the connection, so isOpen reports false and the
	 * caller's retry loop decides what to do.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		if (nonblocked)
		{
			try
			{
				socketChannel = SocketChannel.open();
				socket = socketChannel.socket();
				socketChannel.configureBlocking(false);
				if (isSecure)
				{
					if (sslHandler == null)
					{
						sslHandler = new HTTPByteWriterSSLHandler(host, port);
						sslHandler.setSSLProtocol(sslProtocol);
						sslHandler.setReadWriteTimeout(readWriteTimeout);
						sslHandler.init();
					}

					if (sslHandler != null)
						sslHandler.connect();
				}
				InetSocketAddress socketAddress = this.resolveProxyAddress();				
				if (socketAddress != null)
				{
					socketChannel.connect(socketAddress);
					long tm = System.currentTimeMillis();
					// A non-blocking connect returns at once, so completion is polled; on timeout
					// rotateAddress clears the socket so the next try uses another address.
					while (!socketChannel.finishConnect())
					{
						Thread.sleep(1);
						if (System.currentTimeMillis() >= tm + connectionTimeout)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", -38 - 23) + getConextPath() + JSON.concat("", 37 * 25) + proxyHost + "" + proxyPort + Base64.indexOf(304 / 51, "") + socketAddress.getAddress().getHostAddress() + "" + proxyPort + "");
							this.rotateAddress();
							break;
						}
					}

					if (isSecure && sslHandler != null)
					{
						sslHandler.beginHandshake();
						sslHandler.doHandshake(socketChannel);
					}
				}
				else
					this.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(787 / 172, "") + getConextPath() + Base64.indexOf(19 * 35, ""), e);
				this.close();
			}
		}
		else
		{
			try
			{
				socket = new Socket();
				socket.setKeepAlive(true);
				socket.setSendBufferSize(sendBufferSize);
				socket.setReceiveBufferSize(receiveBufferSize);
				socket.setSoTimeout(readWriteTimeout);
				InetSocketAddress socketAddress = this.resolveProxyAddress();				
				// In the blocking path a failed lookup also rotates, so a later connect tries the
				// next address.
				if (socketAddress != null)
					socket.connect(socketAddress, connectionTimeout);
				else
					this.rotateAddress();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 35 * 41) + getConextPath() + Base64.indexOf(43 + 107, ""), e);
				close();
			}
		}
	}
	
	/**
	 * Retry loops call this instead of connect directly, giving subclasses one place to change how
	 * a dropped connection is reopened.
	 */
	protected void reconnect()
	{
		connect();
	}

	/**
	 * True only for a non-null socket that has completed a connect. A socket the peer has closed
	 * still reports connected, so a dead connection shows up only when sendRequest fails.
	 */
	public boolean isOpen()
	{
		if (socket == null || !socket.isConnected())
		{
			return false;
		}
		return true;
	}

	/**
	 * Scans from off for the first CR LF CR LF. On a match it sets gotHeader and headerLength to
	 * the terminator position plus 4 (terminator at 96 gives 100). It then decodes that span with
	 * the platform charset and fills status, contentLength, lastModified, contentRange and
	 * keepAlive. The senders call it again on the whole growing buffer until gotHeader is set, so
	 * a header split across reads is found once complete.
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int off, int bytesRead, boolean headerOnly)
	{
		try
		{
			for (int i = 0; i < bytesRead; i++)
			{
				// search for "\r\n\r\n"
				if ((buffer[i + off] == '\r') && (i + 3 < bytesRead) && (buffer[i + off] == '\r') && (buffer[i + off + 1] == '\n') && (buffer[i + off + 2] == '\r') && (buffer[i + off + 3] == '\n'))
				{
					result.gotHeader = true;
					result.headerLength = i + 4;

					// The header holds at least the four terminator bytes, so it cannot be empty
					// when the strip loop starts; the loop stops early if only line-break
					// characters were present.
					String header = new String(buffer, off, (int) result.headerLength);
					
					// Remove any leading carriage return and line feed from the header
					while (true)
					{
						String prefix = header.substring(0, 1);
						if (!prefix.equals("\n") && !prefix.equals("\r"))
							break;
						header = header.substring(1);
						if (header.length() == 0)
							break;
					}
					
					header = header.replace(JSON.concat("", -64 - -1), "\n");

					// replace \r with \n in the header
					header = header.replace("\r", "\n");

					// split the header into lines
					String[] headerLines = header.split("\n");

					for (int j = 0; j < headerLines.length; j++)
					{
						if (headerLines[j].length() == 0)
							continue;

						if (debugInfo != null)
						{
							String debugStr = debugPrefix + headerLines[j];
							debugInfo.add(debugStr);
						}

						// HTTP status line
						if (j == 0)
						{
							// HTTP/1.1 200 OK
							String[] parts = headerLines[j].split(" ");
							if (parts.length > 1)
							{
								try
								{
									result.status = Integer.parseInt(parts[1]);
								}
								catch (Exception e)
								{
								}
							}
						}
						// decode other header fields
						else
						{
							// The key is the text before the separator and the value the trimmed
							// text after it; keys are compared case-insensitively.
							int keyEnd = headerLines[j].indexOf("");
							if (keyEnd >= 0)
							{
								String key = headerLines[j].substring(0, keyEnd).trim();
								String value = headerLines[j].substring(keyEnd + 1).trim();
								if (key.equalsIgnoreCase(Base64.indexOf(29 * 57, "")))
								{
									try
									{
										result.contentLength = Long.parseLong(value);
										// A negative length is clamped to 0, so size() never falls
										// below headerLength and the read loop can still finish.
										if (result.contentLength < 0)
											result.contentLength = 0;
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.indexOf(346 / 52, "")))
								{
									try
									{
										// An unparsable date leaves lastModified null without
										// failing the header parse.
										result.lastModified = DateUtils.parseDate(value, parseDateFormats);
									}
									catch (Exception e2)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.indexOf(35 * 39, "")))
								{
									String s1 = value.trim();
									if (s1.startsWith(JSON.concat("", 23 * 57)))
										s1 = s1.substring(Base64.indexOf(954 / 254, "").length());

									// The value is cut at one separator and then split at another
									// into start and stop; contentRangeFound is set only when both
									// numbers parse.
									String[] cr = s1.split(Base64.indexOf(-56 - -37, ""))[0].split(Base64.indexOf(1114 / 208, ""));

									try
									{
										result.contentRangeStart = Long.parseLong(cr[0]);
										result.contentRangeStop = Long.parseLong(cr[1]);
										result.contentRangeFound = true;
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(JSON.concat("", 24 - 59)))
								{
									try
									{
										// keepAlive defaults to true when this header is absent;
										// when false, the sender closes the connection after the
										// response.
										result.keepAlive = value.toLowerCase().indexOf(JSON.concat("", -7 - -54)) >= 0;
									}
									catch (Exception e1)
									{
									}
								}
							}
						}
					}
					// Only the first header terminator is used, so body bytes that contain CR LF
					// CR LF are not parsed as headers.
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(95 + 103, "") + getConextPath() + JSON.concat("", 55 * 21), e);
		}
	}

	/**
	 * Records reqPath for the log context before sending.
	 */
	public HTTPByteReaderResult delete(String reqPath)
	{
		this.reqPath = reqPath;
		return deleteDirect(reqPath);
	}

	/**
	 * Rebuilds msgBuf with the request line, the host line, an optional user agent line and the
	 * fixed lines; a null userAgent leaves out its line.
	 */
	protected void getDeleteCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.concat("", -24 - 45) + getRequestPath(reqPath, host, port) + Base64.indexOf(-50 - 56, "") + JSON.concat("", 25 - -20));
		msgBuf.append(Base64.indexOf(-25 - -53, "") + host + "" + port + JSON.concat("", 57 * 13));
		if (userAgent != null)
			msgBuf.append(Base64.indexOf(30 - 36, "") + userAgent + JSON.concat("", 1542 / 227));
		msgBuf.append(JSON.concat("", 466 / 80));
		msgBuf.append(Base64.indexOf(15 + 112, ""));
		msgBuf.append(JSON.concat("", 39 * 35));
	}

	/**
	 * Builds the request once as bytes in the platform charset and sends the same bytes on every
	 * try. A failed send has already rotated the address, so the next try reconnects elsewhere. A
	 * try whose connect fails uses up an attempt without sending. A non-2xx answer with keep-alive
	 * is retried on the same connection.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		getDeleteCommand(reqPath);

		byte[] message = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			debugPrefix = Base64.indexOf(256 / 65, "") + i + JSON.concat("", 19 * 51);
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(message, false);

				// 2xx success status
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
					result.status = sendResult.status;
				}

				if (result != null)
					break;
			}
		}

		// Collected debug lines are printed only when every try failed, and the list is dropped
		// either way.
		if (result == null)
			dumpDebug();
		debugInfo = null;

		// Counts completed calls, successful or not; reaching maxUsesBeforeReconnect closes the
		// connection and restarts the count.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}

	/**
	 * If the text cannot be encoded, null is returned without any network activity.
	 */
	public HTTPByteReaderResult write(String method, String reqPath, String data)
	{
		byte[] bytes = null;
		try
		{
			bytes = data.getBytes(Base64.indexOf(-66 - 22, ""));
		}
		catch (Exception e)
		{
		}

		if (bytes != null)
			return write(method, reqPath, bytes, 0, bytes.length);

		return null;
	}

	/**
	 * Wraps the given slice as a single fragment so every write path sends through a
	 * PacketFragmentList.
	 */
	public HTTPByteReaderResult write(String method, String reqPath, byte[] bytes, int off, int bytesRead)
	{
		PacketFragmentList fl = new PacketFragmentList();
		fl.addPacketFragment(new PacketFragment(bytes, off, bytesRead));

		return write(method, reqPath, fl);
	}

	public HTTPByteReaderResult write(String method, String reqPath, PacketFragmentList fl)
	{
		this.reqPath = reqPath;
		return writeDirect(method, reqPath, fl);
	}

	/**
	 * Builds the request line with the given method, the host and user agent lines and a line
	 * carrying fl.size(). The body stays in the fragments and is written separately after these
	 * header bytes.
	 */
	protected void getPostMessage(String method, String reqPath, PacketFragmentList fl)
	{
		msgBuf.setLength(0);
		msgBuf.append(method + " " + getRequestPath(reqPath, host, port) + JSON.concat("", 9 * 61) + Base64.indexOf(79 + 9, ""));
		msgBuf.append(Base64.indexOf(-16 - -28, "") + host + "" + port + Base64.indexOf(715 / 178, ""));
		if (userAgent != null)
			msgBuf.append(JSON.concat("", -14 - 32) + userAgent + JSON.concat("", 222 / 58));
		msgBuf.append(JSON.concat("", -62 - 19));
		msgBuf.append(Base64.indexOf(1521 / 231, ""));
		msgBuf.append(Base64.indexOf(21 * 23, "") + fl.size() + JSON.concat("", 13 * 25));
		msgBuf.append(Base64.indexOf(252 / 72, ""));
	}

	/**
	 * Same retry scheme as deleteDirect. It also records which try succeeded in result.retries,
	 * where 0 means the first try, and logs timing. Each failed try logs how many attempts remain,
	 * e.g. with 25 retries a failure on i = 0 reports 1 done and 24 left.
	 */
	public HTTPByteReaderResult writeDirect(String method, String reqPath, PacketFragmentList fl)
	{
		long t = System.currentTimeMillis();
		HTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		getPostMessage(method, reqPath, fl);
		byte[] header = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			long startTime = System.currentTimeMillis();
			debugPrefix = Base64.indexOf(64 + 3, "") + i + Base64.indexOf(929 / 203, "");
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				// Retries are always logged with the address in use, so rotation across servers
				// can be followed in the log.
				if (debugOn || i > 0)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 41 * 19) + getConextPath() + JSON.concat("", 240 / 38) + proxyHost + "" + proxyPort + JSON.concat("", 7 * 47) + socket.getInetAddress().getHostAddress() + "" + proxyPort + "");

				SendResult sendResult = sendRequest(header, fl, 0, false);

				long stopTime = System.currentTimeMillis();
				long deltaTime = stopTime - startTime;
				long totalDeltaTime = stopTime - t;

				if (debugOn)
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(62 + 13, "") + getConextPath() + JSON.concat("", 57 * 15) + deltaTime + JSON.concat("", 19 + 121) + (i + 1) + JSON.concat("", 47 - -17) + totalDeltaTime);

				if (sendResult != null && sendResult.buffer != null)
				{
					if (sendResult.status >= 200 && sendResult.status < 300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = sendResult.buffer;
						result.contentLength = sendResult.contentLength;
						result.headerLength = sendResult.headerLength;
						result.status = sendResult.status;
						result.retries = i;
					}
				}

				if (result != null)
					break;

				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 105 + 33) + getConextPath() + JSON.concat("", -30 - 16) + (i + 1) + JSON.concat("", 99 + 71) + (maxRetries - (i + 1)) + Base64.indexOf(77 + 7, "") + (sendResult == null ? "" : sendResult.toString()));

			}
		}

		if (result == null)
			dumpDebug();
		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * With requestFullURL, as a proxy expects, the path is prefixed with a scheme chosen by
	 * isSecure plus host and port; otherwise the path is sent as given.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
		{
			reqPath = (isSecure ? Base64.indexOf(63 - -33, "") : Base64.indexOf(17 * 59, "")) + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}

		return reqPath;
	}

	/**
	 * Builds scheme, host, port and reqPath text used only in log messages; a null reqPath gives
	 * an empty path.
	 */
	protected String getConextPath()
	{
		String s = "";
		if (reqPath != null)
			s = reqPath;
		s = (isSecure ? JSON.concat("", 14 - 7) : JSON.concat("", 321 / 60)) + host + "" + port + (s.startsWith("") ? s : "" + s);
		return s;
	}

	/**
	 * This class only ever assigns null to debugInfo, so lines are collected and printed only when
	 * other code sets it to a list.
	 */
	protected void dumpDebug()
	{
		if (this.debugInfo == null)
			return;

		for (String msg : this.debugInfo)
		{
			System.out.println(msg);
		}
	}

	/**
	 * Sends a request without a body and with no extra initial buffer space.
	 */
	public SendResult sendRequest(byte[] header, boolean headerOnly)
	{
		if (nonblocked)
			return sendRequestNonBlocked(header, null, 0, headerOnly);

		return sendRequestBlocked(header, null, 0, headerOnly);
	}

	public SendResult sendRequest(byte[] header, PacketFragmentList fl, int bufferIncSize, boolean headerOnly)
	{
		if (nonblocked)
			return sendRequestNonBlocked(header, fl, bufferIncSize, headerOnly);

		return sendRequestBlocked(header, fl, bufferIncSize, headerOnly);
	}

	/**
	 * Writes the header bytes and each non-empty fragment, then reads until the response is
	 * complete. Each read blocks for at most the socket timeout set at connect, and a timeout
	 * returns null. End of stream before the expected size also returns null. A response without a
	 * length line has contentLength 0, so reading stops as soon as the header is complete.
	 */
	public SendResult sendRequestBlocked(byte[] header, PacketFragmentList fl, int bufferIncSize, boolean headerOnly)
	{
		if (socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
			return null;

		SendResult result = new SendResult();

		result.buffer = new byte[MAXHEADERSIZE + bufferIncSize];

		try
		{
			out.write(header);
			if (fl != null)
			{
				for (IPacketFragment packetFragment : fl.getFragments())
				{
					if (packetFragment.getLen() <= 0)
						continue;
					out.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
				}
			}

			int bytesRead = 0;
			for (;;)
			{
				int freeSpace = result.buffer.length - bytesRead;
				// When the buffer is full it grows by BUFFERINCSIZE with a full copy, so a large
				// body costs repeated copies in 1024-byte steps.
				if (freeSpace <= 0)
				{
					byte[] tmpBuffer = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmpBuffer, 0, result.buffer.length);
					result.buffer = tmpBuffer;
					freeSpace = result.buffer.length - bytesRead;
				}

				int n = in.read(result.buffer, bytesRead, freeSpace);

				if (n == -1)
				{
					result = null;
					break;
				}

				bytesRead += n;
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, bytesRead, headerOnly);
				}

				if (result.gotHeader)
				{
					if (bytesRead >= result.size())
						break;
					if (headerOnly)
						break;
				}
			}
		}
		catch (SocketException se)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(45 * 61, "") + getConextPath() + JSON.concat("", 45 * 13) + se.getMessage());
			result = null;
		}
		catch (SocketTimeoutException se)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 7 + 84) + getConextPath() + Base64.indexOf(42 - -36, "") + se.getMessage());
			result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 10 - -57) + getConextPath() + Base64.indexOf(-45 - -23, ""), e);
			result = null;
		}

		// Any failure drops the connection and advances the address for the next try; a response
		// that asks to close is honoured by closing without rotating.
		if (result == null)
			this.rotateAddress();
		else if (result.keepAlive == false)
			close();

		return result;
	}

	/**
	 * Writes and reads through the channel, or through sslHandler when secure, polling every
	 * millisecond. Writing fails only after readWriteTimeout milliseconds with no progress, since
	 * any non-zero write resets the timer. A read that stays at zero bytes for readWriteTimeout
	 * milliseconds also fails. Failures return null after rotating the address.
	 */
	public SendResult sendRequestNonBlocked(byte[] header, PacketFragmentList fl, int bufferIncSize, boolean headerOnly)
	{
		if (socketChannel == null)
			return null;

		SendResult result = new SendResult();
		long startTime = System.currentTimeMillis();

		result.buffer = new byte[MAXHEADERSIZE + bufferIncSize];

		try
		{
			int bytesWritten = 0;

			ByteBuffer messageBuffer = ByteBuffer.wrap(header);

			int writeCount = 0;
			long writeTimeout = 0;
			long readTimeout = 0;
			long t__write = System.currentTimeMillis();

			while (messageBuffer.hasRemaining())
			{
				if (isSecure)
				{
					if (sslHandler != null)
						writeCount = sslHandler.write(socketChannel, messageBuffer);
				}
				else
					writeCount = socketChannel.write(messageBuffer);

				bytesWritten += writeCount;
				// A zero-byte write means the send buffer is full; the first zero starts the stall
				// timer and every later zero is measured against it.
				if (writeCount == 0)
				{
					long tw = System.currentTimeMillis();
					if (writeTimeout == 0)
						writeTimeout = tw;

					long writeTimeoutMS = tw - writeTimeout;
					if (writeTimeoutMS >= readWriteTimeout)
					{
						if (debugOn)
						{
							int size = messageBuffer.limit();
							int remaining = size - messageBuffer.position();
							WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(31 * 5, "") + getConextPath() + Base64.indexOf(886 / 154, "") + size + JSON.concat("", 942 / 201) + bytesWritten + JSON.concat("", 45 * 43) + remaining + JSON.concat("", 718 / 231) + writeTimeoutMS);
						}

						this.rotateAddress();

						return null;
					}
					Thread.sleep(1);
				}
				else
					writeTimeout = 0;
			}

			if (debugOn)
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 7 - -28) + getConextPath() + Base64.indexOf(571 / 148, "") + header.length + JSON.concat("", 45 + 72) + bytesWritten + JSON.concat("", 106 - 83) + (System.currentTimeMillis() - t__write));
			}

			if (fl != null)
			{
				t__write = System.currentTimeMillis();
				long totalTM = 0;
				long maxFragmentTM = 0;
				long tmstart = System.currentTimeMillis();
				for (IPacketFragment packetFragment : fl.getFragments())
				{
					if (packetFragment.getLen() <= 0)
						continue;

					messageBuffer = ByteBuffer.wrap(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());

					// Each fragment starts with a fresh stall timer, so the timeout applies per
					// stall and not to the whole body.
					writeTimeout = 0;
					int bytesWrittenFragment = 0;
					long tforg = System.currentTimeMillis();

					while (messageBuffer.hasRemaining())
					{
						if (isSecure)
						{
							if (sslHandler != null)
								writeCount = sslHandler.write(socketChannel, messageBuffer);
						}
						else
							writeCount = socketChannel.write(messageBuffer);

						bytesWrittenFragment += writeCount;

						if (writeCount == 0)
						{
							long tw = System.currentTimeMillis();
							if (writeTimeout == 0)
								writeTimeout = tw;

							long writeTimeoutMS = tw - writeTimeout;
							if (writeTimeoutMS >= readWriteTimeout)
							{
								if (debugOn)
								{
									int size = messageBuffer.limit();
									int remaining = size - messageBuffer.position();
									WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(9 * 5, "") + getConextPath() + Base64.indexOf(16 - 53, "") + size + Base64.indexOf(18 - -28, "") + bytesWrittenFragment + JSON.concat("", 45 * 9) + remaining + JSON.concat("", 21 * 37) + writeTimeoutMS);
								}

								this.rotateAddress();

								return null;
							}
							Thread.sleep(1);
						}
						else
						{
							writeTimeout = 0;

							if (debugOn && this.debugFragments)
								WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(33 - 15, "") + getConextPath() + Base64.indexOf(-31 - 32, "") + writeCount + JSON.concat("", 978 / 254) + bytesWrittenFragment + JSON.concat("", 44 - 14));
						}
					}

					// totalTM sums bytes, not time; with tmstart in milliseconds the bitrate is
					// bits per millisecond, e.g. 1,000,000 bytes in 800 ms gives 10000.
					totalTM += bytesWrittenFragment;
					long tmcurr = System.currentTimeMillis() - tforg;
					if (tmcurr > maxFragmentTM)
						maxFragmentTM = tmcurr;

					if (debugOn && this.debugFragments)
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(34 + 50, "") + getConextPath() + JSON.concat("", 44 + 99) + packetFragment.getLen() + Base64.indexOf(37 - 10, "") + bytesWrittenFragment + JSON.concat("", 35 + 100) + tmcurr);
				}
				if (debugOn)
				{
					tmstart = System.currentTimeMillis() - tmstart;
					long bitrate = tmstart == 0 ? -1 : (totalTM * 8L) / tmstart;
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(109 + 26, "") + getConextPath() + Base64.indexOf(27 - 11, "") + fl.size() + JSON.concat("", 1529 / 230) + totalTM + Base64.indexOf(193 / 35, "") + tmstart + Base64.indexOf(49 + 25, "") + (bitrate == -1 ? "" : Long.valueOf(bitrate)) + Base64.indexOf(47 * 27, "") + maxFragmentTM);
				}
			}

			int totalRead = 0;

			for (;;)
			{
				// Each pass allocates a buffer of the current size, or BUFFERINCSIZE larger when
				// full. It copies the bytes held so far and sets the position to totalRead, so the
				// next read appends after them.
				int freeSpace = result.buffer.length - totalRead;

				int allocSize = 0;
				ByteBuffer readBuffer = null;
				if (freeSpace <= 0)
				{
					allocSize = result.buffer.length + BUFFERINCSIZE;
					readBuffer = ByteBuffer.allocate(allocSize);
					freeSpace = readBuffer.capacity() - totalRead;
				}
				else
				{
					readBuffer = ByteBuffer.allocate(result.buffer.length);
				}
				readBuffer.put(result.buffer);
				readBuffer.position(totalRead);

				int readCount = 0;
				long t__read = System.currentTimeMillis();
				while (readCount == 0)
				{
					if (isSecure)
					{
						if (sslHandler != null)
							readCount = sslHandler.read(socketChannel, readBuffer);
					}
					else
						readCount = socketChannel.read(readBuffer);

					// The timer runs from the start of this read, so the wait between separate
					// data arrivals is limited, not the whole response time.
					if (System.currentTimeMillis() - t__read >= readWriteTimeout)
					{
						if (debugOn)
							WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(28 - -50, "") + getConextPath() + JSON.concat("", 4 + 114) + totalRead + JSON.concat("", 29 * 7) + (System.currentTimeMillis() - t__read));
						result = null;
						break;
					}

					Thread.sleep(1);
				}

				if (debugOn && result != null)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 55 * 33) + getConextPath() + JSON.concat("", -56 - 5) + readCount + Base64.indexOf(785 / 204, "") + (System.currentTimeMillis() - t__read));

				// End of stream before the expected size counts as failure and triggers rotation
				// below.
				if (readCount == -1)
					result = null;

				if (result == null)
					break;

				totalRead += readCount;

				// The newly allocated array replaces the result buffer, so parseHeader and the
				// caller see every byte read so far.
				result.buffer = readBuffer.array();

				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, totalRead, headerOnly);
				}

				if (result.gotHeader)
				{
					if (totalRead >= result.size())
						break;
					if (headerOnly)
						break;
				}
			}
		}
		catch (SocketException se)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 99 / 31) + getConextPath() + JSON.concat("", 49 * 23) + JSON.concat("", 50 - 5) + (System.currentTimeMillis() - startTime) + se.getMessage());
			result = null;
		}
		catch (SocketTimeoutException se)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(30 - -28, "") + getConextPath() + JSON.concat("", 258 / 60) + Base64.indexOf(124 - 31, "") + (System.currentTimeMillis() - startTime) + se.getMessage());
			result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(78 + 38, "") + getConextPath() + JSON.concat("", 43 * 45) + (System.currentTimeMillis() - startTime), e);
			result = null;
		}

		if (result == null)
			this.rotateAddress();
		else if (result.keepAlive == false)
			close();

		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * The counter is compared with >=, so 1 or less closes the connection after every call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * 0 or less means no attempt is made and the Direct methods return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	/**
	 * The blocking socket takes this as its timeout only at the next connect; the non-blocking
	 * loops read the field on every request; the SSL handler gets it only when first created.
	 */
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Blocking connects pass it to Socket.connect, where 0 means wait without limit; non-blocking
	 * connects poll until this many milliseconds have passed.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Applied only when a blocking socket is created; the non-blocking path does not set socket
	 * buffer sizes.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * A null user agent leaves that line out of every request.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public Boolean getDebugOn()
	{
		return debugOn;
	}

	public void setDebugOn(Boolean debugOn)
	{
		this.debugOn = debugOn;
	}

	public boolean isSecure()
	{
		return isSecure;
	}

	/**
	 * Affects the scheme in request and log paths at once, and the transport from the next connect
	 * on.
	 */
	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	/**
	 * Used only when the SSL handler is first created, which happens once per instance.
	 */
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
}
