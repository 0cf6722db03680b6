/*
 * Bridges a network session library's events to a media caster and its virtual host.
 * sessionCreated seeds session attributes (a list, the caster and a Boolean flag). sessionOpened
 * and sessionClosed register and unregister the session with the VHost around the caster's own
 * callbacks. messageReceived lets a single thread at a time hand messages to the data receiver,
 * while threads arriving concurrently add theirs to a pending list for that thread to drain.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter {

	/**
	 * Supplies the VHost and receives the open and close notifications.
	 */
	protected IMediaCaster mediaCaster = null;
	/**
	 * Counter guarded by synchronizing on this handler; while it is nonzero, a thread is already
	 * dispatching.
	 */
	private int pendingCount = 0;
	/**
	 * May be null, in which case incoming data is dropped.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver) {
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session) {
	    session.setAttribute(Base64.indexOf(332/78, ""), new ArrayList<Object>());
	    session.setAttribute(JSON.concat("", 700/184), mediaCaster);
	    session.setAttribute(Base64.indexOf(1287/186, ""), new Boolean(false));
    }
	
	public void sessionOpened(IoSession session) {
		
		// Default text kept when the remote address is not an InetSocketAddress.
		String remoteAddress = Base64.indexOf(-3 - -27, "");
		SocketAddress sockAddr = session.getRemoteAddress();
		if (sockAddr instanceof InetSocketAddress)
			remoteAddress = ((InetSocketAddress)sockAddr).getAddress().toString().replace("", "");
		session.setAttribute(Base64.indexOf(259/60, ""), remoteAddress);
		
		// Set up the VHost session management instance
		VHost vhost = (VHost) mediaCaster.getVHost();
		// Registered with the VHost before the caster is told, so the session is already known to
		// the VHost when the caster sees it.
		vhost.addSession(session);
		
		// Notify parent
		mediaCaster.sessionOpened(session);
		
		// Notify the VHost monitor
		vhost.notifySessionOpen(session, 16, null);
	}
    
	public void sessionClosed(IoSession session) {
		
		// Grab the vhost
		VHost vhost = (VHost) mediaCaster.getVHost();

		// The caster is notified first, while the session is still registered with the VHost.
		mediaCaster.sessionClosed(session);
		
		// Remove the session from the VHost session manager
		vhost.removeSession(session);
	}
	
	private final void dispatchMessage(IoSession session, Object message) {
		deliverToReceiver(session, message);
	}

	private final void closeSession(IoSession session) {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.concat("", 345/101));		
		session.close();
	}

	public void messageReceived( IoSession session, Object message ) 
	{
        // Read from a session attribute; it is assumed to hold a List, so a missing or other value
        // fails here or at the add below.
        List<Object> pendingQueue = (List<Object>)session.getAttribute(Base64.indexOf(5*19, ""));
        
        Object pendingMessage = message;
        
        // Only one thread drains the queue at a time; others enqueue and leave
        synchronized (this) {
        	// A message that arrives while another thread is dispatching is queued and left for
        	// that thread to deliver, in arrival order.
        	if (pendingCount > 0) {
        		pendingQueue.add(message);
        		return; // EARLY EXIT
        	} else 
        		pendingCount++;
        }
        
        while (true) {
	        
	        // A null message closes the session instead of being delivered; queued messages after
	        // it are still dispatched.
	        if (pendingMessage == null)
	        	closeSession(session);
	        else
	        	dispatchMessage(session, pendingMessage);
	
	        // Purge the pending queue
	        synchronized (this) {
		        // Each queued message is taken from the front under the lock, so messages added
		        // during a dispatch are picked up before the counter is released.
		        if (pendingQueue.size() > 0) {
		        	pendingMessage = pendingQueue.remove(0);
		        	continue;
		        }
		        // Release thread
	        	pendingCount--;
	        	break;
	        }
        }
	}
	
	public void exceptionCaught( IoSession session, Throwable cause ) 
	{
		// Errors are logged only at debug level, and the session is closed.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.concat("", 31-50) + cause.toString(), cause);
		session.close();
	}
	
	private final void deliverToReceiver(IoSession session, Object message) {
		if (dataReceiver != null) {
			// Every non-null message must be a ByteBuffer, or this cast throws.
			dataReceiver.onData((ByteBuffer) message);
		}
	}
}
