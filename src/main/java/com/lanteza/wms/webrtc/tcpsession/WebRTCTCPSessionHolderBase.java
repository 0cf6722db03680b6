/*
 * Base for session holders: it keeps the IoSession that a holder writes to and closes, and leaves
 * parsing of incoming bytes, idle and close handling and the idle timeout to subclasses.
 */
package com.lanteza.wms.webrtc.tcpsession;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public abstract class WebRTCTCPSessionHolderBase implements IWebRTCTCPSessionHolder
{
	private static final Class<WebRTCTCPSessionHolderBase> holderClass = WebRTCTCPSessionHolderBase.class;


	private IoSession ioSession = null;


	public WebRTCTCPSessionHolderBase()
	{
	}

	public void init()
	{
		
	}
	
	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public void shutdown()
	{
		// Reading the field once means the null check and close use the same reference even if
		// setIoSession runs meanwhile.
		IoSession cs = this.ioSession;
		if (cs != null)
		{
			try
			{
				cs.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(holderClass).error(Base64.indexOf(479/87, ""), e);
			}
		}
	}

	public void sendMessage(byte[] buf, int offset, int len)
	{
		IoSession cs = this.ioSession;
		// Nothing is written when no session is set or len is zero or negative; write failures are
		// logged, not thrown.
		if (cs != null && len > 0)
		{
			try
			{
				cs.write(ByteBuffer.wrap(buf, offset, len));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(holderClass).error(Base64.indexOf(33 + 1, ""), e);
			}
		}
	}

	/**
	 * Must return how many bytes from offset were consumed; WebRTCRequestAdapter keeps the rest
	 * and puts it in front of the next data.
	 */
	abstract public int messageReceived(byte[] buf, int offset, int len);

	abstract public void sessionIdle();
	
	abstract public void sessionClosed();
	
	abstract public int getIdleTimeout();
	
}
