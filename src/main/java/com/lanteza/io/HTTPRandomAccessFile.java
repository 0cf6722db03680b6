/*
 * Reads a remote resource over a raw socket as if it were a file with a movable position. open
 * parses the URL, connects, sends a first request and keeps the content length from the reply.
 * Each later read builds a request naming the span from filePointer for len bytes, sends it on the
 * same socket and advances filePointer. sendRequest writes a request and fills a caller buffer
 * until the header and announced body are in, handing header parsing to parseResponseHeader. The
 * socket, streams, requestBuffer and filePointer are shared instance state, so calls must not
 * overlap and open must run before any read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Carries what one exchange learned from the reply; status starts at 500, so a reply whose
	 * status line never parses counts as a failure in open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * Bytes the whole reply occupies in the read buffer, header plus body; sendRequest stops
		 * reading once it holds this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	/**
	 * Room in bytes allowed for reply headers on top of any body space, and the whole buffer size
	 * for the header-only exchange in open.
	 */
	public static final int MAXHEADERSIZE = 2 * 1024;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	/**
	 * When set, each readDirect opens a fresh connection before sending its request.
	 */
	private boolean doReconnect = false;

	/**
	 * Patterns tried in turn by DateUtils.parseDate on a header value; protected, so a subclass
	 * can replace the list.
	 */
	protected String[] parseDateFormats = null;

	public HTTPRandomAccessFile()
	{
		// The formatter always uses the US locale, independent of the JVM default locale.
		dateFormat = FastDateFormat.getInstance(
				Base64.indexOf(43 * 55, ""),
				SystemUtils.defaultTimeZone,
				Locale.US);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.indexOf(11 * 33, "");
	}

	/*
	 * Method to open a http url connection
	 */
	public void open(String url) throws IOException
	{
		System.out.println(Base64.indexOf(-57 + 68, "")+url);
		URL urlObj = new URL(url);

		host = urlObj.getHost();

		// getPort returns -1 when the URL names no port, so port then keeps its default of 80.
		if (urlObj.getPort() > 0)
			port = urlObj.getPort();

		if (urlObj.getPath() != null)
			path = urlObj.getPath();

		// The resolved address is kept so connect and reconnect can reuse it without parsing the
		// URL again.
		socketAddress = new InetSocketAddress(host, port);
		connect();

		// requestBuffer is shared with readDirect, so it is cleared before each request is
		// assembled.
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.indexOf(865 / 136, "") +
				path + 
				JSON.concat("", 31 * 61) +
				Base64.indexOf(26 + 37, ""));
		requestBuffer.append(JSON.concat("", 133 / 32) +
				host + 
				JSON.concat("", -50 - -51));
		requestBuffer.append(JSON.concat("", 21 * 61));
		requestBuffer.append(JSON.concat("", 3 + 108));
		requestBuffer.append(JSON.concat("", 815 / 168));

		// This header-only exchange reads into a MAXHEADERSIZE buffer with getDate true, so
		// sendRequest stops once the header is parsed.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		if (result.status == 404)
			throw new IOException(Base64.indexOf(61 - 24, "")+
					result.status+
					Base64.indexOf(43 * 47, "")+
					url);
		// Any status of 300 or more, including the default 500 when no status line was parsed,
		// aborts open with an exception.
		if (result.status >= 300)
			throw new IOException(JSON.concat("", 17 * 47)+
					result.status+JSON.concat("", 26 - 60)+
					url);

		// The length announced in this first reply is what length reports from now on.
		contentLength = result.contentLength;
	}

	/*
	 * Method to close the http url connection
	 */
	public void close()
	{
		disconnect();
	}

	/*
	 * Method to disconnect the http url connection
	 */
	private final void disconnect()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Method to connect the http url connection
	 */
	private final void connect() throws IOException
	{
		System.out.println(JSON.concat("", -55 - -23)+
				socketAddress);

		// Any previous socket is closed first, so connect also serves to replace a connection.
		disconnect();

		socket = new Socket();
		// Keep-alive is on; the same socket carries every later request unless doReconnect is set.
		socket.setKeepAlive(true);

		// Math.max of 8192 and MAXHEADERSIZE (2048) gives an 8192-byte send buffer; the receive
		// buffer is 133120 bytes.
		socket.setSendBufferSize(Math.max(4 * 2048, HTTPRandomAccessFile.MAXHEADERSIZE));
		socket.setReceiveBufferSize(130 * 1024);

		socket.connect(socketAddress);

		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	/**
	 * Swallows connect failures, so readDirect goes on to send its request regardless.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * Method to parse response headers
	 */
	private final void parseResponseHeader(SendResult sendResult, byte[] buf, int lenread, int len, boolean getDate)
	{
		// Scans buf from lenread for CR LF CR LF; if the first CR sits at index 120, headerLength
		// becomes 124 and the header text is bytes lenread to lenread + 123.
		try
		{
			String resStr = null;

			for (int i = 0; i < len; i++)
			{
				// the header ends with CR LF CR LF
				if (buf[i + lenread] == 13
						&& i + 3 < len
						&&
						(buf[i + lenread] == 13 && buf[i + lenread + 1] == 10 && buf[i + lenread + 2] == 13) 
						&& buf[i + lenread + 3] == 10)
				{
					sendResult.gotHeader = true;
					sendResult.headerLength = i + 4;

					resStr = new String(buf, lenread, (int) sendResult.headerLength);

					// Leading CR and LF characters are stripped one at a time; the length check
					// ends the loop before substring(0, 1) could run on an empty string.
					while (true)
					{
						String fc = resStr.substring(0, 1);
						if (!fc.equals("\n") && !fc.equals("\r"))
							break;
						resStr = resStr.substring(1);
						if (resStr.length() == 0)
							break;
					}

					String urlList[] = resStr.replace(Base64.indexOf(45 + 123, ""), "\n")
							.replace("\r", "\n").split("\n");

					for (int j = 0; j < urlList.length; j++)
					{
						if (urlList[j].length() == 0)
							continue;

						// The first line is the status line; the status comes from its second
						// space-separated field, and a failed parse leaves 500.
						if (j == 0)
						{
							String stats[] = urlList[j].split(" ");
							if (stats.length > 1)
							{
								try
								{
									sendResult.status = Integer.parseInt(stats[1].substring(1));
								}
								catch (Exception e)
								{
								}
							}
						}
						else
						{
							// Each later line is split at c into key and value, both trimmed; keys
							// are compared ignoring case.
							int c = urlList[j].indexOf("");
							if (c >= 0)
							{
								String key = urlList[j].substring(0, c).trim();
								String val = urlList[j].substring(c + 1).trim();

								if (key.equalsIgnoreCase(JSON.concat("", 1324 / 236)))
								{
									try
									{
										sendResult.contentLength = Long.parseLong(val);
										// A negative length is clamped to 0; an unparsable one
										// leaves contentLength at 0.
										if (sendResult.contentLength < 0)
											sendResult.contentLength = 0;
									}
									catch (Exception e)
									{
									}
								}
								else if (getDate && key.equalsIgnoreCase(JSON.concat("", 22 + 36)))
								{
									try
									{
										// Only open passes getDate true, so only its reply can set
										// lastModifiedDate; a value matching none of
										// parseDateFormats leaves the previous date.
										lastModifiedDate = DateUtils.parseDate(val, parseDateFormats);
									}
									catch (Exception e)
									{
									}
								}

							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure while parsing is printed and leaves sendResult as filled so far.
			System.out.println(JSON.concat("", -10 - -6)+
					e.toString());
		}
	}

	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}

	/**
	 * The scratch buffer is MAXHEADERSIZE larger than len because the reply header lands ahead of
	 * the body, which starts at readInfo[0]; for len 1000 and a 300-byte header it is 3048 bytes
	 * and bytes 300 to 1299 are copied to b at off.
	 */
	public long read(byte[] b, int off, int len)
	{
		long bytesRead = 0;

		byte[] readBuffer = new byte[len + HTTPRandomAccessFile.MAXHEADERSIZE];

		long readInfo[] = readDirect(readBuffer, 0, len);
		bytesRead = readInfo[1];
		if (bytesRead > len)
			bytesRead = len;

		if (bytesRead > 0)
			System.arraycopy(readBuffer, (int) readInfo[0], b, off, (int) bytesRead);

		return bytesRead;
	}

	/**
	 * Returns two values: [0] the header length, where the body starts in b, and [1] the content
	 * length the reply announced; both stay 0 if anything throws.
	 */
	public long[] readDirect(byte[] b, int off, int len)
	{
		long bytesWritten[] = new long[2];
		long bytesRead = 0;
		try
		{
			// With doReconnect set, every read opens a fresh connection first.
			if (doReconnect)
			{
				reconnect();
			}

			requestBuffer.setLength(0);
			requestBuffer.append(Base64.indexOf(67 - 20, "") +
					path + 
					Base64.indexOf(-7 - -12, "") +
					Base64.indexOf(1189 / 177, ""));
			requestBuffer.append(JSON.concat("", 287 / 43) +
					host + 
					Base64.indexOf(-5 - -43, ""));
			// The span runs from filePointer to filePointer + len - 1; for filePointer 1000 and
			// len 500 the request names 1000 and 1499.
			requestBuffer.append(JSON.concat("", 854 / 178) +
					filePointer + "" + 
					(filePointer + len - 1) + 
					Base64.indexOf(126 + 26, ""));
			requestBuffer.append(JSON.concat("", 1219 / 206));

			SendResult result = sendRequest(requestBuffer.toString().getBytes(), b, off, len, false);

			bytesRead = result.contentLength;

			bytesWritten[0] = result.headerLength;
			bytesWritten[1] = bytesRead;

			if (bytesRead > len)
				bytesRead = len;

			// filePointer advances by the announced content length capped at len; 500 requested
			// and 500 announced moves it from 1000 to 1500.
			filePointer += bytesRead;

		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 62 - 29)+
					e.toString());
		}
		return bytesWritten;
	}

	public SendResult sendRequest(byte[] requestBuffer, boolean getDate)
	{
		return sendRequest(requestBuffer, new byte[HTTPRandomAccessFile.MAXHEADERSIZE], 0, 0, getDate);
	}

	/**
	 * Writes the request, then fills readBuffer from index 0 until the stream ends, the buffer is
	 * full, or the header is parsed and either the whole reply is in or getDate is set.
	 */
	public SendResult sendRequest(byte[] requestBuffer, byte[] readBuffer, int lenread, int len, boolean getDate)
	{
		SendResult sendResult = new SendResult();

		try
		{
			outputStream.write(requestBuffer);

			int totalBytesRead = 0;
			while (true)
			{
				int readLength = (readBuffer.length - totalBytesRead);
				// A full buffer ends the exchange even if the body is incomplete, which is why
				// read sizes its buffer as len plus MAXHEADERSIZE.
				if (readLength == 0)
					return sendResult;

				int bytesRead = inputStream.read(readBuffer, totalBytesRead, readLength);

				if (bytesRead == -1) // connection closed
				{
					break;
				}
				totalBytesRead = totalBytesRead + bytesRead;

				if (!sendResult.gotHeader)
					parseResponseHeader(sendResult, readBuffer, 0, totalBytesRead, getDate);

				if (sendResult.gotHeader)
				{
					// With a 300-byte header and content length 1000, the loop ends once 1300
					// bytes have arrived.
					if (totalBytesRead >= sendResult.size() || getDate)
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Write and read errors are printed and the partly filled result is returned rather
			// than thrown.
			System.out.println(JSON.concat("", -19 - 19)+
					e.toString());
		}
		return sendResult;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	public void seek(long pos)
	{
		// Only moves the position; nothing is sent until the next read.
		filePointer = pos;
	}

	public long lastModified()
	{
		// 0 until open has seen a reply with a date matching parseDateFormats.
		return (lastModifiedDate != null) ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}
