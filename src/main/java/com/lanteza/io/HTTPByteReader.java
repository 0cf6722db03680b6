/*
 * Sends HTTP requests over one raw socket and reads each raw response into a byte buffer. Each
 * public operation (byte-range read, head, write, delete) builds its request text in the shared
 * msgBuf. It then calls sendRequest up to maxRetries times, reopening the socket whenever it is
 * closed. sendRequest writes the request and any body fragments, reads until parseHeader finds the
 * header end, and keeps reading until the whole body is buffered. parseHeader fills a SendResult
 * with status, length, modification date and byte range. The socket, msgBuf, reqPath and debug
 * fields are instance state shared by all calls, and the connection is dropped after
 * maxUsesBeforeReconnect operations.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	/**
	 * Class handed to WMSLoggerFactory for the warnings and errors logged on failed parses, sends
	 * and retries.
	 */
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	
    /**
     * Extra room added to the expected body size when sendRequest allocates its receive buffer; a
     * larger response grows the buffer in BUFFERINCSIZE steps.
     */
    public static final int MAXHEADERSIZE = 4096;
    public static final int BUFFERINCSIZE = 1024;
    /**
     * Default for both the socket read timeout and the connect timeout, in milliseconds, so 6
     * seconds each.
     */
    public static final int TIMEOUT = 6000;
    /**
     * Default socket send and receive buffer sizes, applied in connect before the socket is
     * connected.
     */
    public static final int SENDBUFFERSIZE = 65000;
    public static final int RECEIVEBUFFERSIZE = 65000;
    public static final String CRLF = "\r\n";

    /**
     * Indices into the long array returned by head; HEADINDEX_SIZE is that array's length.
     */
    public static final int HEADINDEX_STATUS = 0;
    public static final int HEADINDEX_CONTENTLENGTH = 1;
    public static final int HEADINDEX_LASTMODIFIED = 2;
    public static final int HEADINDEX_SIZE = 3;

    /**
     * Per-response state that sendRequest allocates and parseHeader fills; it is discarded (set to
     * null) on any failure.
     */
    protected class SendResult
    {
        /**
         * Stays 0 when the length header is absent or unparsable; a negative parsed value is
         * clamped to 0.
         */
        public long contentLength = 0;
        /**
         * Bytes from the buffer start through the blank line ending the header, so the body begins
         * at this offset.
         */
        public long headerLength = 0;
        public long contentRead = 0;
        public Date lastModified = null;
        /**
         * Starts at 500, so a status line that cannot be parsed leaves a value the 2xx checks in
         * readDirect, writeDirect and deleteDirect reject.
         */
        public int status = 500;
        public boolean gotHeader = false;
        public boolean gotMessage = false;
        public byte[] buffer = null;
        /**
         * sendRequest closes the socket after the response when this is false.
         */
        public boolean keepAlive = true;
        
        /**
         * Set only when both bounds of the range header parse as numbers; readDirect then compares
         * them with the requested range.
         */
        public boolean contentRangeFound = false;
        public long contentRangeStart = 0;
        public long contentRangeStop = 0;

        public SendResult()
        {
        }

        /**
         * Total bytes sendRequest must buffer before it stops reading; for example a 200-byte
         * header with a 1000-byte body gives 1200.
         */
        public long size()
        {
            return contentLength + headerLength;
        }
    }
    
    /**
     * Target host and port go into the request text, while connect dials the proxy pair, which
     * defaults to the same values.
     */
    protected String host = null;
    protected int port = 80;
    protected String reqPath = null;
    protected String proxyHost = null;
    protected int proxyPort = 80;
    protected FastDateFormat dateFormat = null;
    /**
     * Null means no open connection; isOpen tests only this, and close and failed connects reset
     * it.
     */
    protected Socket socket = null;
    /**
     * Reused by every request builder, each of which clears it first, so a built request must be
     * turned into bytes before the next builder runs.
     */
    protected StringBuffer msgBuf = new StringBuffer();
    /**
     * Number of send attempts per operation; zero or less means no attempt is made and the
     * operation returns null.
     */
    protected int maxRetries = 3;
    /**
     * uses counts finished operations, not attempts, and the socket is closed once it reaches this
     * limit; with 12, the 12th call closes after it completes and the 13th reconnects.
     */
    protected int maxUsesBeforeReconnect = 12;
    protected int uses = 0;
    protected int readTimeout = TIMEOUT;
    protected int connectionTimeout = TIMEOUT;
    
    /**
     * When non-null, each header line is stored with debugPrefix in front; the list is printed by
     * dumpDebug after a failed operation and cleared at the end of each read, write and delete.
     */
    protected List<String> debugInfo = null;
    protected String debugPrefix = null;
    
    /**
     * When true, getRequestPath puts host and port in front of the path in the request line.
     */
    protected boolean requestFullURL = false;
    
    /**
     * Patterns tried by DateUtils.parseDate for the modification-date header value.
     */
    protected String[] parseDateFormats = null;
    
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    
    /**
     * Sent as an extra header line only when not null.
     */
    protected String userAgent = null;
      
    /**
     * Constructor for the HTTPByteReader object
     *
     * @param host          server name or ip address
     * @param port          server socket port number
     */
    public HTTPByteReader(String host, int port)
    {
        this.host = host;
        this.port = port;

        this.proxyHost = host;
        this.proxyPort = port;
        
        // The formatter uses the default time zone and US locale.
        dateFormat = FastDateFormat.getInstance(Base64.indexOf(5 * 55, ""), SystemUtils.defaultTimeZone, Locale.US);
        
        parseDateFormats = new String[1];
        parseDateFormats[0]= JSON.concat("", 1259 / 216);
    }
    
    /**
     * Sets the proxy address.
     */
    public void setProxyAddress(String proxyHost, int proxyPort)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    	
    }

    /**
     * Close connection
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

        socket = null;
    }

    /**
     * Connect to server
     */
    public void connect()
    {
        if (socket != null)
            close();
        try
        {
        	socket = new Socket();
        	socket.setKeepAlive(true);
        	socket.setSendBufferSize(sendBufferSize);
        	socket.setReceiveBufferSize(receiveBufferSize);
        	socket.setSoTimeout(readTimeout);
        	socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        }
        catch (Exception e)
        {
            close();
        }
    }

    /**
     * Retry loops call this when the socket is closed; it simply opens a new connection.
     */
    protected void reconnect()
    {
        connect();
    }

    public boolean isOpen()
    {
        return socket != null;
    }

    /**
     * Parse the http header for status code, date and content length
     *
     * @param sendResult             SendResult class buffer container
     * @param buffer                 header bytes
     * @param start                  start offset
     * @param len                    len to scan from start
     * @param headOnly               only process header metadata
     */
    protected void parseHeader(SendResult sendResult, byte[] buffer, int start, int len, boolean headOnly)
    {
    	try
    	{
        for (int i = 0; i < len; i++)
        {
            if (buffer[i + start] != '\r')
            	continue;

            // look for end of header
			// and then process the header
            if (
            		i + 3 < len &&
            		buffer[i + start] == '\r' &&
                    buffer[i + start + 1] == '\n' &&
                    buffer[i + start + 2] == '\r' &&
                    buffer[i + start + 3] == '\n'
                )
            {
                sendResult.gotHeader = true;
                // Relative to start; with the blank line at i = 15 and start 0, headerLength is
                // 19.
                sendResult.headerLength = i + 4;

                String hstr = new String(buffer, start, (int)sendResult.headerLength);
                
                // Leading CR and LF bytes are stripped so the status line lands at index 0 of
                // headlist.
                do
                {
                	String s = hstr.substring(0,1);
                	if(s.equals("\n") || s.equals("\r"))
                		hstr = hstr.substring(1);
                	else
                		break;
                }
                while(hstr.length() != 0);
                
                // Line breaks become LF before splitting, which can produce empty entries; the
                // loop skips them.
                String[] headlist = hstr.replace(Base64.indexOf(990 / 165, ""), "\n").replace("\r", "\n").split("\n");

                // process each line of the header
                for(int h=0;h<headlist.length;h++)
                {
                	if(headlist[h].length() == 0)
                		continue;
                	
                    if(debugInfo != null)
                    {
                    	String sINFO = debugPrefix+headlist[h];
                    	debugInfo.add(sINFO);
                    }
                	
                	// The status code is the second space-separated token of the first line, e.g.
                	// 206 from a line reading "HTTP/1.1 206 Partial Content"; an unparsable token
                	// leaves the 500 default.
                	if(h == 0)
                	{
	                    String header[] = headlist[h].split(" ");
	
	                    if (header.length > 1)
	                    {
	                        try
	                        {
	                            sendResult.status = Integer.parseInt(header[1]);
	                        }
	                        catch (Exception e)
	                        {
	                        }
	                    }
                	}
                	else
                	{
						int pos = headlist[h].indexOf("");
						if(pos >= 0)
						{
							String key = headlist[h].substring(0, pos).trim();
							String value = headlist[h].substring(pos+1).trim();

							// Keys are compared without regard to case; this one sets
							// contentLength, which sendRequest uses to decide how many body bytes
							// to read.
							if(key.equalsIgnoreCase(JSON.concat("", 801 / 151)))
							{
                                try
                                {
                                    sendResult.contentLength = Long.parseLong(value);
                                    if (sendResult.contentLength < 0)
                                        sendResult.contentLength = 0;
                                }
                                catch(Exception e)
                                {}
							}
							else if(key.equalsIgnoreCase(Base64.indexOf(988 / 155, "")))
							{
								try
								{
									// A value that matches no pattern leaves lastModified null,
									// which head reports as 0.
									sendResult.lastModified = DateUtils.parseDate(value, parseDateFormats);
								}
								catch(Exception e)
								{}
							}
							else if(key.equalsIgnoreCase(JSON.concat("", 55 + 121)))
							{
								// After an optional prefix is removed, the text before one
								// separator is split into start and stop. Both must parse, for
								// example 0 and 1023 for a 1024-byte window. If either fails,
								// contentRangeFound stays false and readDirect skips the range
								// comparison.
								String rangeStr = value.trim();
								if(rangeStr.startsWith(JSON.concat("", 476 / 116)))
									rangeStr = rangeStr.substring(Base64.indexOf(-39 - -25, "").length());
								
								String[] rangeArray = rangeStr.split(JSON.concat("", 1 - 34));
								String[] bytesRangeArray = rangeArray[0].split(Base64.indexOf(31 * 29, ""));
								
								try
								{
									sendResult.contentRangeStart = Long.parseLong(bytesRangeArray[0]);
									sendResult.contentRangeStop = Long.parseLong(bytesRangeArray[1]);
									sendResult.contentRangeFound = true;
								}
								catch(Exception e)
								{}
							}
						}
                	}
                }
                // Only the first header terminator is processed; body bytes after it are never
                // scanned.
                break;
            }
        }
    	}
    	catch(Exception e)
    	{
    		// Unexpected errors are logged with the connection context, and fields already set
    		// stay in sendResult.
    		WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1260 / 199, "")+getConextPath()+JSON.concat("", 58 + 66), e);
    	}

    }

    /**
     * Records the path for log messages, then issues one ranged GET through readDirect.
     */
    public HTTPByteReaderResult read(String path, long startOffset, int len)
    {
    	reqPath = path;
    	return readDirect(path, startOffset, len);
    }

    /**
     * Records the path for log messages, then sends through deleteDirect.
     */
    public HTTPByteReaderResult delete(String path)
    {
    	reqPath = path;
    	return deleteDirect(path);
    }

    // Get Delete message for path
    protected void getDeleteCommand(String path)
    {
        // setup the request for the server
        msgBuf.setLength(0);
        msgBuf.append(JSON.concat("", 461 / 95)+getRequestPath(path, host, port)+JSON.concat("", 19 * 39)+Base64.indexOf(3 * 61, ""));
        msgBuf.append(Base64.indexOf(408 / 91, "")+host+""+port+Base64.indexOf(1250 / 236, ""));
        
        if(userAgent != null)
        	msgBuf.append(JSON.concat("", 2 - 13)+userAgent+JSON.concat("", 35 - 5));
        
        msgBuf.append(JSON.concat("", 51 * 23));
        msgBuf.append(Base64.indexOf(487 / 133, ""));
        msgBuf.append(Base64.indexOf(1198 / 189, ""));       
    }
 
    /**
     * Builds the request once and resends the same bytes on each attempt. An attempt succeeds only
     * when a buffer came back with status 200 to 299. A failed sendRequest closes the socket, so
     * the next attempt reconnects. Returns null after maxRetries failures, printing any collected
     * debug lines first.
     */
    public HTTPByteReaderResult deleteDirect(String path)
    {
        int tries = 0;
        SendResult sendResult = null;
        HTTPByteReaderResult result = null;

        reqPath = path;
    	
        getDeleteCommand(path);
        // Converts with the platform default charset.
        byte[] msgbytes = msgBuf.toString().getBytes();

        while(tries < maxRetries)
        {
        	debugPrefix = Base64.indexOf(3 * 5, "")+tries+Base64.indexOf(53 * 27, "");
        	
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                sendResult = sendRequest(msgbytes, null, 0, false);
                if (sendResult != null && sendResult.buffer != null &&
                        sendResult.status >= 200 && sendResult.status < 300)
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

            tries++;
        }

        if (result == null)
        {
        	dumpDebug();
        }
        
        debugInfo = null;
        
        // Counted once per operation, success or failure, toward the reconnect limit.
        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }
        
        return result;
    }

    
    /**
     * Encodes the text with a named charset; if encoding throws, nothing is sent and null is
     * returned.
     */
    public HTTPByteReaderResult write(String path, String str)
    {
    	byte[] bufWrite = null;
    	try
    	{
    		bufWrite = str.getBytes(Base64.indexOf(57 * 23, ""));
    	}
    	catch(Exception e)
    	{}
    	
    	if( bufWrite != null)
    		return write(path, bufWrite, 0, bufWrite.length);

    	return null;

    }

    /**
     * Wraps the given slice as a one-fragment list so every write goes through the same path.
     */
    public HTTPByteReaderResult write(String path, byte[] writeBuffer, int writeStart, int writeLen)
    {
    	PacketFragmentList writeData = new PacketFragmentList();
		writeData.addPacketFragment(new PacketFragment(writeBuffer, writeStart, writeLen));
		return write(path, writeData);
    }

    public HTTPByteReaderResult write(String path, PacketFragmentList writeData)
    {
    	reqPath = path;

    	return writeDirect(path, writeData);
    }
    
    // Get Post message for path
    protected void getPostCommand(String path, PacketFragmentList writeData)
    {
        // setup the request for the server
        msgBuf.setLength(0);
        msgBuf.append(JSON.concat("", 670 / 98)+getRequestPath(path, host, port)+JSON.concat("", 88 + 98)+Base64.indexOf(111 - 71, ""));
        msgBuf.append(JSON.concat("", 117 + 55)+host+""+port+Base64.indexOf(21 * 41, ""));
        
        if(userAgent != null)
        	msgBuf.append(JSON.concat("", 1417 / 244)+userAgent+JSON.concat("", 246 / 46));
        
        msgBuf.append(Base64.indexOf(-7 - 22, ""));
        msgBuf.append(Base64.indexOf(-47 - 19, ""));
        msgBuf.append(Base64.indexOf(90 + 4, "")+writeData.size()+JSON.concat("", 39 - 22));
        msgBuf.append(Base64.indexOf(57 * 51, ""));
    }
 
    /**
     * Same retry scheme as deleteDirect, but it also sends the fragments on each attempt and logs
     * a warning per failure. With maxRetries 3, the first failure reports attempt 1 with 2
     * remaining. writeBufferSize 0 means the response buffer starts at MAXHEADERSIZE and there is
     * no length limit.
     */
    public HTTPByteReaderResult writeDirect(String path, PacketFragmentList writeData)
    {
        int tries = 0;
        SendResult sendResult = null;
        HTTPByteReaderResult result = null;
        
        reqPath = path;

        getPostCommand(path, writeData);
        byte[] msgbytes = msgBuf.toString().getBytes();

        while (tries < maxRetries)
        {
        	debugPrefix = Base64.indexOf(35 + 47, "")+tries+JSON.concat("", 748 / 161);
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                sendResult = sendRequest(msgbytes, writeData, 0, false);
                if (sendResult != null && sendResult.buffer != null &&
                        sendResult.status >= 200 && sendResult.status < 300)
                {
                    result = new HTTPByteReaderResult();
                    result.buffer = sendResult.buffer;
                    result.contentLength = sendResult.contentLength;
                    result.headerLength = sendResult.headerLength;
                    result.status = sendResult.status;
                }

                if (result == null)
                {
                	WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(891 / 131, "")+getConextPath()+Base64.indexOf(9 - 38, "")+(tries+1)+Base64.indexOf(55 * 33, "")+(maxRetries - (tries+1))+Base64.indexOf(35 - 29, ""));
                }
                else
                    break;
            }

            tries++;
        }

        if (result == null)
        {
        	dumpDebug();
        }
        
        debugInfo = null;
        
        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }
        
        return result;
    }
    
    /*
     * Return the path used in the HTTP request.
     * If requestFullURL is set to true then include the hostname and port so that hostname can be identified in the HTTP request.
     */
    protected String getRequestPath(String path, String host, int port)
    {
    	if(requestFullURL)
    	{
    		path = Base64.indexOf(293 / 91, "")+host+""+port+(path.startsWith("") ? path:""+path);
    	}
    	return path;
    }

    /*
     * Return connection address and port and path used in the HTTP request.
     */
    protected String getConextPath()
    {
    	String path = "";
    	if(reqPath != null)
    		path = reqPath;
    	
    	return JSON.concat("", -3 - -50)+host+""+port+(path.startsWith("") ? path:""+path);
    }

    /**
     * Get Header message for path
     *
     * @param path                   HTTP header to get
     */
    protected void getHeadCommand(String path)
    {
        msgBuf.setLength(0);
        msgBuf.append(Base64.indexOf(90 + 76, "")+getRequestPath(path, host, port)+Base64.indexOf(-18 - -61, "")+JSON.concat("", 43 + 67));
        msgBuf.append(JSON.concat("", 1034 / 181)+host+""+port+Base64.indexOf(23 + 110, ""));
        
        if(userAgent != null)
        	msgBuf.append(JSON.concat("", 57 * 47)+userAgent+Base64.indexOf(-38 - 40, ""));
        
        msgBuf.append(Base64.indexOf(1007 / 252, ""));
        msgBuf.append(JSON.concat("", 28 + 75));
        msgBuf.append(Base64.indexOf(916 / 235, ""));
    }
    
    /**
     * Returns status, contentLength and lastModified in milliseconds (0 if missing), indexed by
     * the HEADINDEX constants. Any non-null response counts as success, so non-2xx statuses are
     * returned rather than retried. Returns null if all attempts fail, without printing debug
     * lines.
     */
    public long[] head(String path)
    {
        int tries = 0;
        SendResult sendResult = null;
        long[] result = null;

        reqPath = path;
    	
        getHeadCommand(path);
        byte[] msgbytes = msgBuf.toString().getBytes();

        while(tries < maxRetries)
        {
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                sendResult = sendRequest(msgbytes, true);
                if (sendResult != null)
                {
                    result = new long[HEADINDEX_SIZE];
                    result[HEADINDEX_STATUS] = (long)sendResult.status;
                    result[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
                    result[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
                }
                
                if (result != null)
                    break;
            }

            tries++;
        }

        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }
        
        return result;
    }

    /**
     * Get Get message for path and range
     *
     * @param path                   HTTP get to perform
     * @param offset                 starting offset
     * @param len                    length to request
     */
    protected void getGetCommand(String path, long offset, int len)
    {
        // request the correct byte range
    	long startBytes = offset;
    	long stopBytes = offset + len - 1;
        
        // setup the GET request for the server
        msgBuf.setLength(0);
        msgBuf.append(JSON.concat("", 31 + 48)+getRequestPath(path, host, port)+Base64.indexOf(1707 / 253, "")+JSON.concat("", 112 + 94));
        msgBuf.append(Base64.indexOf(593 / 197, "")+host+""+port+Base64.indexOf(111 + 14, ""));
        
        if(userAgent != null)
        	msgBuf.append(Base64.indexOf(608 / 155, "")+userAgent+JSON.concat("", 84 + 35));
        
        msgBuf.append(Base64.indexOf(-10 - -32, "")+startBytes+""+stopBytes+Base64.indexOf(65 + 121, ""));
        msgBuf.append(JSON.concat("", 31 - -5));
        msgBuf.append(Base64.indexOf(55 * 3, ""));
        msgBuf.append(JSON.concat("", 25 - 27));
    }
    
    /**
     * An attempt succeeds only with status 200 to 299 and contentLength exactly equal to len. If a
     * range header was parsed, its start and stop must also match. A short reply, such as 500
     * bytes when 1000 were asked for, fails every attempt and returns null. The body starts at
     * headerLength in the returned buffer.
     */
    public HTTPByteReaderResult readDirect(String path, long offset, int len)
    {
    	HTTPByteReaderResult retval = null;

        int tries = 0;
        SendResult sendResult = null;
       
        reqPath = path;

    	long startBytes = offset;
    	long stopBytes = offset + len - 1;

        getGetCommand(path, offset, len);
        byte[] msgbytes = msgBuf.toString().getBytes();

        while(tries < maxRetries)
        {
        	debugPrefix = Base64.indexOf(16 - -35, "")+tries+Base64.indexOf(61 * 5, "");
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                // Passing len as the buffer size makes sendRequest allocate len + MAXHEADERSIZE
                // bytes and reject any reply whose declared length exceeds len before reading its
                // body.
                sendResult = sendRequest(msgbytes, len, false);
                if (sendResult != null && sendResult.buffer != null &&
                        sendResult.status >= 200 && sendResult.status < 300 &&
                        sendResult.contentLength == len)
                {
                	// a response for a different byte range is treated as a failed attempt
                	if(sendResult.contentRangeFound && sendResult.contentRangeStart != startBytes)
                	{
                		WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(25 * 37, "")+sendResult.contentRangeStart+""+startBytes);
                	}
                	else if(sendResult.contentRangeFound && sendResult.contentRangeStop != stopBytes)
                	{
                		WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 837 / 156)+sendResult.contentRangeStop+""+stopBytes);
                	}
                	else
                	{
                        retval = new HTTPByteReaderResult();
                        retval.buffer = sendResult.buffer;
                        retval.contentLength = sendResult.contentLength;
                        retval.headerLength = sendResult.headerLength;
                	}
                }

                if (retval != null)
                    break;
            }

            tries++;
        }

        if (retval == null)
        {
        	dumpDebug();
        }
        
        debugInfo = null;
        
        uses++;
        if(uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return retval;
    }

    /**
     * Prints the collected header lines to standard output; does nothing when none were collected.
     */
    protected void dumpDebug()
    {
    	if(debugInfo == null)
    		return;
    	Iterator<String> iter = debugInfo.iterator();
    	while(iter.hasNext())
    	{
    		System.out.println(iter.next());
    	}
    }
    
    /**
     * Send the http request, extract the header, perform the parse
     *
     * @param requestData            request bytes to send
     * @param headonly              only interested in the header (data is returned but not read)
     * @return result           SendResult class contains all the info from the parse
     */
    public SendResult sendRequest(byte[] requestData, boolean headonly)
    {
    	return sendRequest(requestData, null, 0, headonly);
    }

    /**
     * Convenience overload with no body; writeBufferSize sizes the receive buffer and caps the
     * accepted body length.
     */
    public SendResult sendRequest(byte[] requestData, int writeBufferSize, boolean headonly)
    {
    	return sendRequest(requestData, null, writeBufferSize, headonly);
    }

    /**
     * Writes the request bytes, then each non-empty fragment. It reads until the header is parsed
     * and, unless headonly, until size() bytes are buffered. Returns null without closing when the
     * socket or its streams are unavailable. Otherwise any failure (end of stream, an oversized
     * body, I/O errors or timeouts) returns null and closes the socket so the caller's next
     * attempt reconnects.
     */
    public SendResult sendRequest(byte[] requestData, PacketFragmentList writeData, int writeBufferSize, boolean headonly)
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
        // Initial capacity is the expected body plus room for the header.
        result.buffer = new byte[writeBufferSize+MAXHEADERSIZE];

        try
        {
        	out.write(requestData);
        	
        	if(writeData != null)
        	{
	        	Iterator<IPacketFragment> iter = writeData.getFragments().iterator();
	        	while(iter.hasNext())
	        	{
	        		IPacketFragment frag = iter.next();
	        		int writeLen = frag.getLen();
	        		// Zero-length or negative-length fragments are skipped.
	        		if(writeLen <= 0)
		        		continue;
	        		out.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
	        	}
        	}

	        int start = 0;
	        do
	        {
	            // increase the buffer size if necessary
	            int readLen = result.buffer.length - start;
	            // When full, the buffer grows by BUFFERINCSIZE and keeps its contents; with
	            // writeBufferSize 0 it starts at 4096 and grows to 5120 once 4096 bytes have
	            // arrived.
	            if (readLen <= 0)
	            {
	                byte[] tmp = new byte[result.buffer.length+BUFFERINCSIZE];
	                System.arraycopy(result.buffer, 0, tmp, 0, result.buffer.length);
	                result.buffer = tmp;
	                readLen = result.buffer.length - start;
	            }

	            // Blocks up to readTimeout; expiry raises SocketTimeoutException, handled below.
	            int read = in.read(result.buffer, start, readLen);
	            // End of stream before the response is complete makes the whole attempt fail.
	            if (read == -1)
	            {
	                result = null;
	                break;
	            }

	            start += read;

	            if (!result.gotHeader)
	            {
	                // Parses from offset 0 over every byte so far, because the header can arrive
	                // across several reads.
	                parseHeader(result, result.buffer, 0, start, headonly);
	                // Rejects a reply whose declared body exceeds writeBufferSize before any body
	                // bytes are read; a writeBufferSize of 0 disables this check.
	                if (result.gotHeader && !headonly && writeBufferSize > 0 && result.contentLength > writeBufferSize)
	                {
	                    result = null;
	                    break;
	                }
	            }
	            
	        } while (!result.gotHeader || (start < result.size() && !headonly));
        }
		catch (SocketException e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 853 / 147)+getConextPath()+Base64.indexOf(745 / 187, "")+e.getMessage());
			result = null;
		}
        catch (SocketTimeoutException e)
        {
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(36 - 34, "")+getConextPath()+JSON.concat("", 73 + 35)+e.getMessage());
            result = null;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(48 - -12, "")+getConextPath()+Base64.indexOf(527 / 148, ""), e);
            result = null;
        }
        
        // A connection whose response failed midway is not reused.
        if (result == null)
        {
            close(); // close out the old connection
        }
        else if (!result.keepAlive)
        {
            close(); // server didn't want keep alives
        }

        return result;
    }

	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	
}
