package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a DVR HTTP response whole into memory, sizing the buffer from its content length, and
 * keeps the socket only while responses allow keep-alive.
 */
public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> delegateClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String urlStr, int connectTimeout)
	{
		super (urlStr, connectTimeout);
	}
		
	/**
	 * Builds the GET request for the given path into msgBuf.
	 */
	protected void getGetCommand(String reqPath)
	{
		// msgBuf is reused for every request, so it is emptied first.
		msgBuf.setLength(0);
		msgBuf.append(JSON.concat("", 43 * 35) + getRequestPath(reqPath, host, port) + JSON.concat("",
				76 - 5) + Base64.indexOf(1043 / 160, ""));
		
		msgBuf.append(Base64.indexOf(15 + 109, "") + host + "" + port + JSON.concat("", 18 - 31));
	
		if (userAgent != null)
			msgBuf.append(JSON.concat("", -31 - -13) + userAgent + Base64.indexOf(362 / 66, ""));

		msgBuf.append(Base64.indexOf(619 / 164, ""));
			
		msgBuf.append(Base64.indexOf(51 * 3, ""));
		
		msgBuf.append(Base64.indexOf(53 - -38, ""));
	}	
	

	/**
	 * Sends the request and reads the response into the result buffer. The socket is closed
	 * on failure or when the response does not allow keep-alive.
	 */
	@Override
	public SendResult sendRequest(byte [] sendBuffer, int headerSize, boolean dropBuffer)
	{
		// Null means failure to callers; nothing is sent without a socket.
		if (socket == null)
			return null;
		
		OutputStream os = null;
		InputStream is = null;
		
		// A failure to get either stream is handled by the null checks below.
		try {
			os = socket.getOutputStream();
			is = socket.getInputStream();
		} catch(Exception eIO) {
		}
		
		if (os == null)
			return null;

		if (is == null)
			return null;

		SendResult sendResult = new SendResult();
		// The buffer starts at 4096 plus headerSize bytes and grows by 1024 whenever it fills
		// before the header is parsed.
		sendResult.buffer = new byte[4096 + headerSize];
		
		try {
			// Send the request and read the response

			os.write(sendBuffer);
			
			int readCount = 0;
			do
			{
				int maxReadSize = sendResult.buffer.length - readCount;
				if (maxReadSize <= 0)
				{
					byte[] tmpBuffer = new byte[sendResult.buffer.length + 1024];
					System.arraycopy(sendResult.buffer, 0, tmpBuffer, 0, sendResult.buffer.length);
					sendResult.buffer = tmpBuffer;
					maxReadSize = sendResult.buffer.length - readCount;
				}

				int recvBytes = is.read(sendResult.buffer, readCount, maxReadSize);
				
				// The socket was closed by the other side.
				if (recvBytes == -1)
				{
					// A close before the whole response arrives is a failure, even after the
					// header was parsed.
					sendResult = null;
					break;
				}

				readCount += recvBytes;
				
				if (sendResult.gotHeader == false)
				{
					// Try to parse the response header from the bytes read so far
					parseHeader(sendResult, sendResult.buffer, 0, readCount, dropBuffer);
					
					if (sendResult.gotHeader)
					{
						// A negative length, or one that would overflow int when added to
						// recvBytes, fails the request. Example: recvBytes 700 allows at most
						// 2,147,482,947.
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long)Integer.MAX_VALUE - recvBytes)
						{
							sendResult = null;
							break;
						}

						byte[] tmpBuffer = new byte[recvBytes + (int)sendResult.contentLength];
						System.arraycopy(sendResult.buffer, 0, tmpBuffer, 0, recvBytes);
						sendResult.buffer = tmpBuffer;

						maxReadSize = sendResult.buffer.length - readCount;
					}				
				}

				/**
				 * Once the header is parsed, stop when the whole response has been read,
				 * or right away if dropBuffer is true
				 **/
				if (sendResult.gotHeader)	
				{
					// With dropBuffer, the body stays unread on the socket.
					if (readCount >= sendResult.size() || dropBuffer)
						break;
				}
			} while(true);
		} catch(Exception eIO) {
			WMSLoggerFactory.getLogger(delegateClass).error(Base64.indexOf(-2 - -9, "") + getConextPath() + Base64.indexOf(15 * 61, ""), eIO);
			sendResult = null;
		}
		
			
		if (sendResult == null)
		{
			// If sendResult is null then an error occurred. Close the
			// socket so the next connect will be a fresh socket.
			// This also releases the connected socket.
			close();
		}
		else
		{
			// Keep the socket open if the response header indicated it is OK.
			if (sendResult.keepAlive == false)
				close();
		}

		return sendResult;
	}	
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult httpResult = null;
		
		this.reqPath = reqPath;
		
		getGetCommand(reqPath);
		
		byte [] getMsg = msgBuf.toString().getBytes();
		// Each attempt reconnects if the socket is closed; a failed send closes it, so the next
		// try gets a fresh connection.
		for(int retryIdx = 0; retryIdx < maxRetries; retryIdx++)
		{
		
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				// headerSize 0 and dropBuffer false, so the whole body is read.
				SendResult sendResult = sendRequest(getMsg, 0, false);		
					
				if (sendResult != null && sendResult.buffer != null)
				{
					// A response with a status code outside 2xx is treated as a failure.
					if ((sendResult.status <  200) || (sendResult.status > 299))
						sendResult = null;
					else
					{
						httpResult = new HTTPByteReaderResult();
						httpResult.buffer = sendResult.buffer;
						httpResult.contentLength = sendResult.contentLength;
						httpResult.headerLength = sendResult.headerLength;
					}
				}
				
				if (httpResult != null)
					break;
			}
		}
		
		// Closed on success as well, so every readDirect call uses its own connection.
		close();
		return httpResult;
	}
	
}
