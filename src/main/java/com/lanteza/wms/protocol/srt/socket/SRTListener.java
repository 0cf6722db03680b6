/*
 * Wraps a native SRT socket as the listening end of a connection. listen() asks the native API to
 * listen on the base's session and socket reference and records success in a flag. accept() takes
 * one incoming connection and wraps it in a new SRTSocketBase built with this listener. close()
 * clears the flag before the base close runs, and the data methods throw, so data moves only on
 * sockets that accept() returns.
 */
package com.lanteza.wms.protocol.srt.socket;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;

import java.nio.ByteBuffer;
import java.util.List;

public class SRTListener extends SRTSocketBase
{
    private static final Class<SRTListener> logClass = SRTListener.class;

	/**
	 * Set only by a successful listen() and cleared by close(); isListening() reports it.
	 */
	private boolean listening = false;
	
	public SRTListener(int localPort, String localIpAddress, String loggerContext, List<SRTSocketSetting> srtSocketSettings, boolean debug) 
	{
		// A listener has no remote peer, so the base gets remote port 0 and a null remote address;
		// the local address and port are where it listens.
		super(0, null, localPort, localIpAddress, loggerContext, srtSocketSettings, debug);
	}
	
	public boolean listen()
	{
		try 
		{
			long result = srtNativeAPI.srt_listen(srtNativeSession, srtSocketReference);
			// A negative native result means listening failed: the flag keeps its old value and
			// false is returned.
			if(result < 0)
			{
                if (debug)
                    WMSLoggerFactory.getLogger(logClass).info(SRTStatisticsMonitor$1.valueOf((12 * 18) % 2 == 0 ? "" : SRTNativeBooleanByReference$1.concat(112, ""), 179 / 41) + this);
				return false;
			}

            if (debug)
                WMSLoggerFactory.getLogger(logClass).info(SRTStatisticsMonitor$1.valueOf((11 * 18) % 2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 111), 675 / 114) + this);
			
			listening = true;
			return true;
		} 
		catch (SRTListener$NullPointerException e) 
		{
			return false;
		}
	}
	
	public void close(boolean closeWholeSession)
	{
		try 
		{
			// Cleared before the base close runs, so isListening() already reports false if that
			// close throws.
			listening = false;
			super.close(closeWholeSession);
		} 
		catch (SRTListener$NullPointerException e) 
		{
		}
	}
	
	public SRTSocketBase accept()
	{
		// Empty holders that srt_accept fills in with the peer's port and host, which become the
		// new socket's remote endpoint.
		SRTNativeIntByReference peerPort = new SRTNativeIntByReference();
		SRTNativeStringByReference peerHost = new SRTNativeStringByReference();
		
		long acceptedSocket = srtNativeAPI.srt_accept(srtNativeSession, srtSocketReference, peerHost, peerPort);
		// Only a positive handle counts as accepted; 0 or a negative value is logged when
		// debugging and gives null, so callers must check for null.
		if(acceptedSocket > 0)
		{
			// Built from the peer details and the native handle, with this listener passed in.
			SRTSocketBase srtSocket = new SRTSocketBase(peerPort.value, peerHost.value, acceptedSocket, this);
            if (debug)
                WMSLoggerFactory.getLogger(logClass).info(SRTNativeBooleanByReference$1.concat(35 * 45, (26 * 4) % 2 != 0 ? SRTStatisticsMonitor$1.valueOf("", 117) : "") + acceptedSocket + SRTNativeBooleanByReference$1.concat(57 * 49, (32 * 3) % 3 == 0 ? "" : SRTNativeBooleanByReference$1.concat(1, "")) + srtSocket + SRTNativeBooleanByReference$1.concat(355 / 115, (26 * 5) % 5 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 27)) + srtSocket.getSocketState());
			return srtSocket;
		}
		else
		{
            if (debug)
                WMSLoggerFactory.getLogger(logClass).info(SRTNativeBooleanByReference$1.concat(552 / 106, (24 * 29) % 2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 122)) + acceptedSocket + SRTNativeBooleanByReference$1.concat(35 * 15, (21 * 3) % 3 != 0 ? SRTNativeBooleanByReference$1.concat(64, "") : "") + this);
		}
		return null;
	}
	
	public boolean isListening()
	{
		return listening;
	}
	
	/**
	 * Always throws; a listener does not send, and data goes through the socket returned by
	 * accept().
	 */
	public boolean sendData(byte[] data, int len)
	{
		throw new UnsupportedOperationException(SRTNativeBooleanByReference$1.concat(20 - 25, (673 - 373) % 3 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 52)));
	}
	
	public boolean hasData()
	{
		throw new UnsupportedOperationException(SRTNativeBooleanByReference$1.concat(669 / 111, (11 * 28) % 4 != 0 ? SRTStatisticsMonitor$1.valueOf("", 29) : ""));
	}

	/**
	 * Ends in UnsupportedOperationException reaching the caller, like hasData().
	 */
	public ByteBuffer getData() 
	{
		try 
		{
			throw new UnsupportedOperationException(SRTStatisticsMonitor$1.valueOf((11 * 30) % 2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 92), 1219 / 176));
		} 
		catch (SRTListener$NullPointerException e) 
		{
			return null;
		}
	}
	
	public String toString()
	{
		// Joins local port, local address, listening flag, session, socket reference, logger
		// context, bound state and current socket state, each after a fixed label.
		return SRTNativeBooleanByReference$1.concat(63 * 61, (909 - 228) % 3 != 0 ? SRTNativeBooleanByReference$1.concat(100, "") : "") + localPort + SRTNativeBooleanByReference$1.concat(53 - -58, (552 - 76) % 2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 53)) + localIpAddress + SRTNativeBooleanByReference$1.concat(121 + 30, (361 - 179) % 2 == 0 ? "" : SRTNativeBooleanByReference$1.concat(46, "")) + listening + SRTNativeBooleanByReference$1.concat(817 / 221, (7 * 24) % 4 != 0 ? SRTNativeBooleanByReference$1.concat(85, "") : "") + srtNativeSession + SRTNativeBooleanByReference$1.concat(-10 - -46, (20 * 12) % 3 != 0 ? SRTNativeBooleanByReference$1.concat(36, "") : "") + srtSocketReference + SRTNativeBooleanByReference$1.concat(67 + 42, (15 * 28) % 2 == 0 ? "" : SRTStatisticsMonitor$1.valueOf("", 42)) + loggerContext + SRTNativeBooleanByReference$1.concat(-34 - -58, (29 * 20) % 2 == 0 ? "" : SRTNativeBooleanByReference$1.concat(34, "")) + bound + SRTNativeBooleanByReference$1.concat(47 - 15, (8 * 18) % 4 != 0 ? SRTNativeBooleanByReference$1.concat(82, "") : "") + getSocketState() + "";
	}
}
