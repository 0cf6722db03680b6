/*
 * Tracks how the bytes of one response reach the network for a single client. getPendingTracker
 * opens a tracker, onQueWriteRequest charges each queued write's size and packet count to it and
 * records it by write id, onWriteWriteRequest lowers its remaining size as bytes go out, and
 * onCompleteWriteRequest closes it when its last packet completes. onResponseWriteStop detaches
 * the pending tracker, so writes queued afterwards are not counted until a new one is requested.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	
	/**
	 * Keeps the client-id mismatch message to at most one log entry per listener.
	 */
	private boolean mismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		super();
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Without an open tracker, queued writes are not counted.
		if (pendingTracker == null)
			return;
			
		Object obj = null;
		boolean isSendForClient = true;
		
		obj = writeRequest.getMessage();

		int messageSize = 0;
		if (obj instanceof FastMinaMessage)
		{
			FastMinaMessage fastMinaMessage = (FastMinaMessage) obj;
			messageSize = fastMinaMessage.getSize();
		}
		else if (obj instanceof ByteBuffer)
		{
			ByteBuffer byteBuf = (ByteBuffer) obj;
			messageSize = byteBuf.limit();
		}
		else if (obj instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage) obj;
			// The size of an RTMP message is its encoded header length plus its body length.
			messageSize = RtmpResponseEncoder.outputHeader(rtmpResponseMessage, null) + rtmpResponseMessage.getBodyLength();

			// Only messages whose client id matches are tagged with it, which lets the write and
			// complete callbacks filter by client; mismatched ones are neither tagged nor counted.
			if (rtmpResponseMessage.getClientId() == client.getClientId())
				WriteListenerFilter.setClientId(writeRequest, client.getClientId());
			else
			{
				isSendForClient = false;
				if (!mismatchLogged)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.indexOf(161,"") + rtmpResponseMessage.getClientId() + Base64.indexOf(-35,"")+ client.getClientId() + JSON.concat("",34) + client.getProtocol());
					mismatchLogged = true;
				}
			}
		}
		else
		{
			// Unknown message types are logged and charged with size zero while still counting as
			// a packet.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.indexOf(0x79,""));
		}
		
		if (isSendForClient)
		{
			long remainingSize = pendingTracker.incTotalSize(messageSize);
			pendingTracker.incPacketCount();
	
			if (remainingSize == messageSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
	
			trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long messageSize)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		// Writes tagged for another client are skipped; untagged ones, with a negative id, still
		// pass.
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(messageSize);
			// The tracker last seen sending bytes is kept for getLastTracker.
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		// Removing the mapping means each write id is completed at most once.
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet finishes, any leftover remaining size is cleared before the
			// completion time is set; e.g. three queued writes complete the tracker on the third
			// call.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Created lazily, so repeated calls before onResponseWriteStop return the same tracker.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
