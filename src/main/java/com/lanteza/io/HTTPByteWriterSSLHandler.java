/*
 * Runs TLS as a client over a SocketChannel, using an SSLEngine to encrypt outgoing bytes and
 * decrypt incoming ones. The expected order is: setters, then init() to build the SSLContext,
 * connect() to create the engine and the shared buffers, beginHandshake() and
 * doHandshake(channel), then write/read, and finally closeConnection(). Outgoing records pass
 * through sslNetData; incoming records collect in sslPeerNetData and are decrypted into
 * sslPeerAppData before being copied to the caller. init, connect and beginHandshake log failures
 * instead of throwing, so a failed step shows up only when a later call fails.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HTTPByteWriterSSLHandler
{

	private static final Class<HTTPByteWriterSSLHandler> logClass = HTTPByteWriterSSLHandler.class;

	public static final String PROTOCOL="";	
	/**
	 * 20 * 1024 = 20480 bytes; the default for initialBufferSize, which sets the first capacity of
	 * sslPeerAppData.
	 */
	public final static int BUFFER_SIZE = 20*1024;
	
	protected String host = null;
	protected int port = -1;	
	/**
	 * Protocol name passed to SSLContext.getInstance in init; setSSLProtocol only has an effect if
	 * it is called before init.
	 */
	protected String sslProtocol=Base64.indexOf(1025 / 149, "");
	protected SSLEngine sslEngine = null;
	protected SSLContext sslContext = null;
	
	/**
	 * Encrypted outgoing records; it is cleared before every wrap, so it holds one record at a
	 * time.
	 */
	protected ByteBuffer sslNetData = null;
	/**
	 * Decrypted peer data, held here before it is copied into the caller's buffer in read.
	 */
	protected ByteBuffer sslPeerAppData = null;
	/**
	 * Encrypted bytes read from the socket; left-over bytes of a partial record stay here between
	 * unwrap passes.
	 */
	protected ByteBuffer sslPeerNetData = null;
	/**
	 * Runs the engine's delegated handshake tasks; it is created on the first NEED_TASK and
	 * dropped by close.
	 */
	protected ExecutorService sslExecutor = null;
	
	/**
	 * Milliseconds; a write gives up after this long without progress, and read stops polling
	 * after this long.
	 */
	protected int readWriteTimeout = 3000;
	protected boolean trustAllCertificates = false;
	protected int initialBufferSize = BUFFER_SIZE;
	
	public HTTPByteWriterSSLHandler(String host, int port)
	{
		this.host = host;
		this.port = port;
		
	}
	
	public void init()
	{
		try
	    {
			sslContext = SSLContext.getInstance(sslProtocol);
			// Left null unless trust-all is set; sslContext.init then uses the installed default
			// trust managers.
			TrustManager[] tma = null;
			if (trustAllCertificates)
			{
				// accepts every certificate chain without validation
				tma = new TrustManager[] {new X509TrustManager()
				{
					@Override
					public X509Certificate[] getAcceptedIssuers()
					{
						return null;
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certificates, String authType)
					{
						
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certificates, String authType)
					{
						
					}
				}};
			}
	
			// Null key managers: no client certificate is offered.
			sslContext.init(null, tma, new SecureRandom());

	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(725 / 147, ""), e);
	    }
	}
	
	/**
	 * Shuts the executor down without waiting for it; the network buffers are kept, so a later
	 * connect reuses them.
	 */
	public void close()
	{
		try
		{
			if (sslExecutor != null)
				sslExecutor.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(326 / 97, ""), e);
		}
		
		sslExecutor = null; 
		sslEngine = null;
	}
	
	public void connect()
	{
		try
		{
			// Host and port are the peer hints the engine uses for session reuse and for the name
			// check below.
			sslEngine = sslContext.createSSLEngine(host, port);
			sslEngine.setUseClientMode(true);
			if (!trustAllCertificates)
			{
				SSLParameters sslParameters = sslEngine.getSSLParameters();
				// Makes the engine check the server certificate against host; it is skipped when
				// every certificate is trusted.
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslEngine.setSSLParameters(sslParameters);
			}
			
			// Buffers are allocated only on the first connect, sized from the new session; later
			// connects keep the existing ones.
			if (sslNetData == null)
			{
				SSLSession session = sslEngine.getSession();
				
				sslPeerAppData = ByteBuffer.allocate(initialBufferSize);
				sslNetData = ByteBuffer.allocate(session.getPacketBufferSize());
				sslPeerNetData = ByteBuffer.allocate(session.getPacketBufferSize());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(305 / 94, ""), e);
		}
	}

	public void beginHandshake()
	{
		try
		{
			// Only moves the engine into handshaking; the messages themselves are exchanged by
			// doHandshake.
			sslEngine.beginHandshake();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 520 / 141), e);
		}
		
	}

	protected ByteBuffer enlargePacketBuffer(ByteBuffer buffer)
	{
	    return enlargeBuffer(buffer, sslEngine.getSession().getPacketBufferSize());
	}

	protected ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer)
	{
	    return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}

	/**
	 * Returns a new, empty buffer; the contents are not copied. Example: with capacity 16709 and a
	 * proposed 16709, the size is not larger, so the result has capacity 33418.
	 */
	protected ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity)
	{
		try
		{
		    if (sessionProposedCapacity > buffer.capacity())
		    {
		        buffer = ByteBuffer.allocate(sessionProposedCapacity);
		    }
		    else
		    {
		        buffer = ByteBuffer.allocate(buffer.capacity() * 2);
		    }
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(378 / 69, ""), e);
		}
		
	    return buffer;
	}

	/**
	 * Expects the buffer in fill mode. If it still has room (position < limit), the same buffer is
	 * returned so the next socket read appends. Otherwise the bytes are copied into a larger
	 * buffer. Returns null if that step throws.
	 */
	protected ByteBuffer handleBufferUnderflow(ByteBuffer buffer)
	{
		ByteBuffer retb = null;
		try
		{
		    if (buffer.position() < buffer.limit())
		    {
		    	retb = buffer;
		    }
		    else
		    {
		        ByteBuffer replaceBuffer = enlargePacketBuffer(buffer);
		        buffer.flip();
		        replaceBuffer.put(buffer);
		        retb = replaceBuffer;
		    }
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(66 + 26, ""), e);
		}
		
	    return retb;
	}
	
	/**
	 * Loops on the engine's handshake status until FINISHED or NOT_HANDSHAKING, reading, writing
	 * or running tasks as asked. It returns false when both sides are already closed at end of
	 * stream, when CLOSED arrives with the outbound side done, or when a write stalled; in the
	 * stalled case the loop still runs on.
	 */
	protected boolean doHandshake(SocketChannel socketChannel) throws IOException
	{
	    SSLEngineResult result;
	    SSLEngineResult.HandshakeStatus handshakeStatus;

	    // myAppData stays empty because handshake wraps carry no application data.
	    int appBufferSize = sslEngine.getSession().getApplicationBufferSize();
	    ByteBuffer myAppData = ByteBuffer.allocate(appBufferSize);
	    ByteBuffer peerAppData = ByteBuffer.allocate(appBufferSize);
	    // Clears stale bytes in the shared buffers so they are not fed into this handshake.
	    sslNetData.clear();
	    sslPeerNetData.clear();
	    boolean retb = true;

	    handshakeStatus = sslEngine.getHandshakeStatus();
	    while (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
	            && handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
	    {
	        switch (handshakeStatus)
	        {
	            case NEED_UNWRAP:
	                // read appends to sslPeerNetData, and a negative count means the peer ended
	                // the stream.
	                if (socketChannel.read(sslPeerNetData) < 0)
	                {
	                    if (sslEngine.isInboundDone() && sslEngine.isOutboundDone())
	                    {
	                        return false;
	                    }
	                    try
	                    {
	                        // closeInbound can throw when the peer closed without a close_notify;
	                        // that is logged as a warning and closing continues.
	                        sslEngine.closeInbound();
	                    }
	                    catch (SSLException e)
	                    {
	                    	WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 825 / 195));
	                    }
	                    sslEngine.closeOutbound();
	                    handshakeStatus = sslEngine.getHandshakeStatus();
	                    break;
	                }
	                // Flip for unwrap; the compact after it keeps any unconsumed partial record
	                // and returns the buffer to fill mode.
	                sslPeerNetData.flip();
	                try
	                {
	                    result = sslEngine.unwrap(sslPeerNetData, peerAppData);
	                    sslPeerNetData.compact();
	                    handshakeStatus = result.getHandshakeStatus();
	                }
	                catch (SSLException sslException)
	                {
	                	WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(63 * 17, ""), sslException);
	                    sslEngine.closeOutbound();
	                    handshakeStatus = sslEngine.getHandshakeStatus();
	                    break;
	                }
	                switch (result.getStatus())
	                {
	                    case OK:
	                        break;
	                    case BUFFER_OVERFLOW:
	                        peerAppData = enlargeApplicationBuffer(sslEngine, peerAppData);
	                        break;
	                    case BUFFER_UNDERFLOW:
	                        // The status stays NEED_UNWRAP, so the next pass reads more bytes into
	                        // the returned buffer.
	                        sslPeerNetData = handleBufferUnderflow(sslPeerNetData);
	                        break;
	                    case CLOSED:
	                        if (sslEngine.isOutboundDone())
	                        {
	                        	return false;
	                        }
	                        sslEngine.closeOutbound();
	                        handshakeStatus = sslEngine.getHandshakeStatus();
	                        break;
	                    default:
	                        throw new IllegalStateException(JSON.concat("", 5 * 47) + result.getStatus());
	                }
	                break;
	            case NEED_WRAP:
	                // Each wrap starts from an empty buffer, so one handshake record is produced
	                // and flushed per pass.
	                sslNetData.clear();
	                try
	                {
	                    result = sslEngine.wrap(myAppData, sslNetData);
	                    handshakeStatus = result.getHandshakeStatus();
	                }
	                catch (SSLException sslException)
	                {
	                	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 808 / 253), sslException);
	                    sslEngine.closeOutbound();
	                    handshakeStatus = sslEngine.getHandshakeStatus();
	                    break;
	                }
	                switch (result.getStatus())
	                {
	                    case OK:
	                        sslNetData.flip();
	                        // Stall guard: each write that moves bytes resets the clock. With the
	                        // default 3000 ms, more than 3 s of zero-byte writes stops the flush
	                        // and marks the result false.
	                        long lastWriteTime = System.currentTimeMillis();
	                        while (sslNetData.hasRemaining())
	                        {
	                        	int written = socketChannel.write(sslNetData);
	                        	long curTime = System.currentTimeMillis();
	                        	
	                        	if (written > 0)
	                        		lastWriteTime = curTime;
	                        	if (curTime - lastWriteTime > readWriteTimeout)
	                        	{
	                        		retb = false;
	                        		break;
	                        	}
	                        }
	                        break;
	                    case BUFFER_OVERFLOW:
	                        sslNetData = enlargePacketBuffer(sslNetData);
	                        break;
	                    case BUFFER_UNDERFLOW:
	                        throw new SSLException(Base64.indexOf(-5 - -47, ""));
	                    case CLOSED:
	                        // The engine has produced its close message; it is flushed with the
	                        // same stall guard and peer input is discarded.
	                        try
	                        {
	                            sslNetData.flip();
	                            lastWriteTime = System.currentTimeMillis();
		                        while (sslNetData.hasRemaining())
		                        {
		                        	int written = socketChannel.write(sslNetData);
		                        	long curTime = System.currentTimeMillis();
		                        	
		                        	if (written > 0)
		                        		lastWriteTime = curTime;
		                        	if (curTime - lastWriteTime > readWriteTimeout)
		                        	{
		                        		retb = false;
		                        		break;
		                        	}
		                        }
	                            sslPeerNetData.clear();
	                        }
	                        catch (Exception e)
	                        {
	                        	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 112 + 3), e);
	                            handshakeStatus = sslEngine.getHandshakeStatus();
	                        }
	                        break;
	                    default:
	                        throw new IllegalStateException(Base64.indexOf(-8 - 44, "") + result.getStatus());
	                }
	                break;
	            case NEED_TASK:
	            	// A single-thread executor, created on first use. Tasks are only submitted
	            	// here, and the status is read again right after.
	            	if (sslExecutor == null)
	            		sslExecutor = Executors.newSingleThreadExecutor();
	                Runnable task;
	                while ((task = sslEngine.getDelegatedTask()) != null)
	                {
	                    sslExecutor.execute(task);
	                }
	                handshakeStatus = sslEngine.getHandshakeStatus();
	                break;
	            case FINISHED:
	                break;
	            case NOT_HANDSHAKING:
	                break;
	            default:
	                throw new IllegalStateException(Base64.indexOf(468 / 141, "") + handshakeStatus);
	        }
	    }
	    return retb;
	}	
		
	/**
	 * Encrypts the caller's remaining bytes record by record and writes each one to the channel.
	 * It returns the count that was remaining on entry (5000 in gives 5000 out), 0 if a flush
	 * stalled past readWriteTimeout, and 0 if the engine reports CLOSED.
	 */
	protected int write(SocketChannel socketChannel,  ByteBuffer byteBuffer) throws IOException
	{
		int bytesWritten = 0;
		
		bytesWritten = byteBuffer.remaining();
		
	    while (byteBuffer.hasRemaining())
	    {
	        sslNetData.clear();
	        SSLEngineResult result = sslEngine.wrap(byteBuffer, sslNetData);
	        switch (result.getStatus())
	        {
	            case OK:
	                sslNetData.flip();
	                long lastWriteTime = System.currentTimeMillis();
	                while (sslNetData.hasRemaining())
	                {
	                	int written = socketChannel.write(sslNetData);
	                	long curTime = System.currentTimeMillis();
	                	
	                	if (written > 0)
	                		lastWriteTime = curTime;
	                	if (curTime - lastWriteTime > readWriteTimeout)
	                	{
	                		bytesWritten = 0;
	                		break;
	                	}
	                }
	                break;
	            case BUFFER_OVERFLOW:
	                // The buffer is replaced empty; this is fine because nothing was written into
	                // it on overflow, and the loop wraps the same input again.
	                sslNetData = enlargePacketBuffer(sslNetData);
	                break;
	            case BUFFER_UNDERFLOW:
	                throw new SSLException(JSON.concat("", -50 - -55));
	            case CLOSED:
	                // After CLOSED, the close message is sent and the engine is dropped, so no
	                // further writes are possible.
	                closeConnection(socketChannel);
	                return 0;
	            default: 
	                throw new IllegalStateException(JSON.concat("", 9 * 23) + result.getStatus());
	        }
	    }
	    return bytesWritten;
	}

	/**
	 * Called when read sees end of stream; closeInbound may throw if no close_notify arrived, and
	 * the connection is closed anyway.
	 */
	protected void handleEndOfStream(SocketChannel socketChannel) throws IOException
	{
	    try
	    {
	        sslEngine.closeInbound();
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 25 - 50), e);            
	    }
	    closeConnection(socketChannel);
	}

	/**
	 * Polls the channel, sleeping 50 ms after each pass, until some data is decrypted or
	 * readWriteTimeout elapses. The return value is how far byteBuffer's position moved: starting
	 * at 10 and adding 300 decrypted bytes gives 300. byteBuffer must have room for what is
	 * decrypted, or put throws. End of stream closes the connection and returns 0.
	 */
	protected int read(SocketChannel socketChannel, ByteBuffer byteBuffer) throws Exception
	{
	    int bytesRead = 0;
	    boolean gotAppData = false;
	    int timeoutInterval = 50;
	    int start = byteBuffer.position();
	    
	    long timeStarted = System.currentTimeMillis();
	    while (!gotAppData && (System.currentTimeMillis()-timeStarted) <= readWriteTimeout)
	    {
	        bytesRead = socketChannel.read(sslPeerNetData);
            
	        if (bytesRead > 0)
	        {
	            sslPeerNetData.flip();
	            boolean underflow = false;
	            while (!underflow && sslPeerNetData.hasRemaining())
	            {
	                // Each unwrap refills the app buffer from empty, so every record is copied out
	                // at once.
	                sslPeerAppData.clear();
	                SSLEngineResult result = sslEngine.unwrap(sslPeerNetData, sslPeerAppData);
	                switch (result.getStatus())
	                {
	                    case OK:
	                    // CLOSED is handled like OK so that data decrypted alongside the close is
	                    // still delivered.
	                    case CLOSED:
	                        sslPeerAppData.flip();
	                        byteBuffer.put(sslPeerAppData);
	                        gotAppData = true;
	                        break;
	                    case BUFFER_OVERFLOW:
	                        sslPeerAppData = enlargeApplicationBuffer(sslEngine, sslPeerAppData);
	                        break;
	                    case BUFFER_UNDERFLOW:
	                        // Compact moves the partial record to the front, and underflow ends
	                        // the inner loop so the next socket read can complete it.
	                        sslPeerNetData.compact();
	                        sslPeerNetData = handleBufferUnderflow(sslPeerNetData);
	                        underflow = true;
	                        break;
	                    default:
	                        throw new IllegalStateException(Base64.indexOf(92 - 11, "") + result.getStatus());
	                }
	            }
	            // The buffer is reset only when every byte was consumed; after an underflow the
	            // partial record must stay.
	            if (!underflow)
	                sslPeerNetData.clear();
	        }
	        else if (bytesRead < 0)
	        {
	            handleEndOfStream(socketChannel);
	            return 0;
	        }
	        // The sleep also runs on the pass that got data, so each call takes at least 50 ms.
	        Thread.sleep(timeoutInterval);
	    }
	    return byteBuffer.position() - start;
	}
	
	/**
	 * closeOutbound makes the engine produce a close message, which doHandshake wraps and flushes.
	 * Then close drops the engine and the executor.
	 */
	protected void closeConnection(SocketChannel socketChannel) throws IOException
	{
	    try
	    {
	        sslEngine.closeOutbound();
	        doHandshake(socketChannel);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(19 * 25, ""), e);
	    }
	    close();
	}
	
	public String getSSLProtocol() {
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public int getReadWriteTimeout() {
		return readWriteTimeout;
	}

	public void setReadWriteTimeout(int readWriteTimeout) {
		this.readWriteTimeout = readWriteTimeout;
	}

	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	/**
	 * Read by init, which chooses the trust managers, and by connect, which decides the name
	 * check, so it must be set before both.
	 */
	public void setTrustAllCertificates(boolean trustAllCertificates) {
		this.trustAllCertificates = trustAllCertificates;
	}

	public int getInitialBufferSize() 
	{
		return initialBufferSize;
	}

	/**
	 * Only the first connect uses this value to allocate sslPeerAppData; later changes have no
	 * effect once the buffers exist.
	 */
	public void setInitialBufferSize(int initialBufferSize) 
	{
		this.initialBufferSize = initialBufferSize;
	}

}
