/*
 * Passes Apache MINA session events to the worker given at construction: open, close, received
 * data and idle events each call the matching worker method. Exceptions are logged at debug level
 * and the session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker) {
		this.worker = worker;
	}
	
	/**
	 * Nothing is done at creation; the worker first hears of a session in onOpen.
	 */
	public void sessionCreated(IoSession session) {
	}

	public void sessionOpened(IoSession session) {
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

    public void messageReceived(IoSession session, Object message) {
    		// Received messages must be MINA ByteBuffer objects; any other type throws
    		// ClassCastException from this cast.
    		worker.onMessage(session, (ByteBuffer)message);
    }

    public void sessionIdle(IoSession session, IdleStatus status) {
   		worker.onIdle(session);
    }
    
    public void exceptionCaught(IoSession session, Throwable cause) {
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.concat("", 48 + 86)+cause.toString());
        // Closing makes MINA fire sessionClosed, so the worker still gets onClose after an error.
        session.close();
    }
}
