/*
 * Client-side connection that opens a MINA IoSession through the virtual host's connector and
 * queues every outbound message as a ResponseFunction in respFunctions. It also keeps receive-side
 * decoding state between reads: left-over bytes, partial request functions and per-channel request
 * objects. call and callConnect register a result handler in callResults and carry the returned
 * numeric id in the message. Incoming callbacks are sent by function name to handlers added with
 * registerCallback. Response encoder objects sit in responseAMFObjs, where slots 3 and 4 are fixed
 * and each publish stream gets its own triple from slot 5 on, found through respIndexByStream.
 * Ping ids, idle-ping checks and two IO counters track liveness and traffic.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{
	/**
	 * Step added to nextConfirmBytesReceived on each increment, so the threshold goes 625500,
	 * 1251000, 1876500 and so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	
	/**
	 * Keeps pending call-result handlers; add returns the double id that is written into the
	 * outgoing message.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);

	/**
	 * Outbound queue; call, callConnect, ping and sendMediaStreamBufferTime all append to it, and
	 * nothing in this class drains it.
	 */
	private ResponseFunctions	respFunctions = new ResponseFunctions();
	
	private MediaStreamMap	streams = null;

	private IApplicationInstance appInstance 	= null;
	
	/**
	 * Handshake state; starts at 0 and resetConnection sets it back to 0.
	 */
	private int handshake 						= 0;
	private INetConnectionCallResult handshakeResult 	= null;
	
	private INetConnectionIdle idleHandler		= null;
	
	/**
	 * Bytes of an incomplete message kept between reads, with the chunk id they belong to; -1
	 * means no chunk id is recorded.
	 */
	private byte[] leftOverData					= null;
	private int leftOverCID 					= -1;
	
	/**
	 * Request functions whose body is still incomplete, keyed by stream index, one per index.
	 */
	private Map partialFunctions 				= new HashMap();
	/**
	 * Both lists are indexed by channel id: slots 0 to 4 always exist, and the response list grows
	 * in triples for publish streams.
	 */
	private List reqAMFObjs						= new ArrayList();
	private List responseAMFObjs				= new ArrayList();
	
	private int receiveChunkSize 				= 128;
	private int sendChunkSize					= 512;
	private String streamType					= JSON.concat("", 9 * 15);
	
	/**
	 * Guarded by its own monitor in register, unregister and packetComplete, so iteration never
	 * overlaps those changes.
	 */
	private List registeredStreams				= new ArrayList();
	
	/**
	 * Maps an incoming function name to the handler that handleCallback invokes.
	 */
	private Map callbacks						= new HashMap();
	
	private IoSession session					= null;
	
	private int netConnectionId					= 0;
	private int clientId 						= 0;
	
	private IMediaStream targetStream			= null;
	
	/**
	 * Default only; the constructor replaces it with the virtual host's setting.
	 */
	private int idleFrequency					= 3000;
	
	/**
	 * Pending pings keyed by ping id, each with its send time and result handler.
	 */
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private long lastRoundTripTime 				= 0;
	
	/**
	 * Base for all ping times, so ping ids and send times are milliseconds since construction.
	 */
	private long startTime;
	
	private long lastIdlePingTime				= 0;
	/**
	 * Both this flag and lastIdlePingTime are changed only while holding lock, which is shared
	 * with the ping result callback.
	 */
	private boolean idlePingPending				= false;
	private Object lock							= new Object(); 
	
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Copy of the totals taken at the previous addIOPerformance call, used to compute deltas.
	 */
	private IOPerformanceCounter lastIOSnapshot = null;
    private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
   
	private long nextConfirmBytesReceived 		= CONFIRM_BYTESRECEIVED;
	
	/**
	 * 0 selects AMF0; any other value is treated as AMF3.
	 */
	private int objectEncoding					= 0;
	
	/**
	 * Maps a publish stream to the first index of its three response slots.
	 */
	private Map respIndexByStream				= new HashMap();
	private List publishStreams					= new ArrayList();
	private INetConnectionPublisher publishHandler	= null;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	
	private long lastPingWriteId = -1;
	
	private int liveRepeaterCapabilities = 0;
	
	private int protocol = 1;
	
	private boolean ssl = false;
	private WOWZSession wowzSession = null;
	
	/**
	 * Fills slots 0 to 4 with null in both lists so direct indexing works at once, then builds the
	 * response objects for slots 3 and 4 with the current encoding (0 at this point). The idle
	 * frequency is taken from the virtual host, and the time base for pings starts here.
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;	
		this.netConnectionId = netConnectionId;
		this.streams = new MediaStreamMap(this.appInstance);
		
		for(int index=0; index<=4; index++)
		{
			responseAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		responseAMFObjs.set(3, new AMFObj(3, objectEncoding));
		responseAMFObjs.set(4, new AMFObj(4, objectEncoding));
	
		VHost vhost = (VHost)this.appInstance.getVHost();
		idleFrequency = vhost.getNetConnectionIdleFrequency();
		startTime = System.currentTimeMillis();

	}
	
	@Override
	public ResponseFunctions getRespFunctions() 
	{
		return respFunctions;
	}

	@Override
	public void connect(String uri, int protocol, int handshake, INetConnectionCallResult handshakeResult)
	{
		// Plain connection: no SSL and no SSL config.
		connect(uri, protocol, false, null, handshake, handshakeResult);
	}
	
	public void connect(String uri, int protocol, boolean ssl, HostPortSSLConfig ssltls, int handshake, INetConnectionCallResult handshakeResult)
	{
		connect(uri, protocol, ssl, ssltls, handshake, handshakeResult, null);
	}
	
	/**
	 * The result handler is stored before the connector is called, because the connector receives
	 * this object and may need getHandshakeResult during the handshake.
	 */
	public void connect(String uri, int protocol, boolean ssl, HostPortSSLConfig ssltls, int handshake, INetConnectionCallResult handshakeResult, String optimalEdge)
	{
		this.handshakeResult = handshakeResult;
		session = ((VHost)getAppInstance().getVHost()).getNetConnectionConnection().connect(this, uri, protocol, ssl, ssltls, handshake, null, optimalEdge);
	}
	
	/**
	 * Registers the result handler first so its id can go into the connect message. Two entries
	 * are queued in order: a raw-bytes entry built from an empty array, then the connect command
	 * on response slot 3 with source 0 and timecode 0. The body holds obj first and then each
	 * converted parameter.
	 */
	@Override
	public void callConnect(INetConnectionCallResult result, AMFDataObj obj, Object...params)
	{
		double callId = this.callResults.add(result);

		int chunkSize = getSendChunkSize();
		byte[] pad = {};

		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(pad);
		respFunctions.add(respFunc);
	
		ResponseFunction respFunc2 = new ResponseFunction(this, this.getResponseAMFObj(3));
		respFunc2.createConnectMessage(Base64.indexOf(43 - 63, ""), callId);
		respFunc2.setSrc(0);
		respFunc2.setTimecode(0);
		respFunc2.addBody(obj);

		AMFData[] paramArray = AMFUtils.convertParams(params);
		
		if (paramArray != null)
		{
			for (int i = 0;i<paramArray.length;i++)
			{
				respFunc2.addBody(paramArray[i]);
			}
		}
		respFunctions.add(respFunc2);
	}
	
	/**
	 * With no result handler the call id stays 0.0 and nothing is added to callResults. The
	 * message uses response slot 3 with source 0, so it is addressed to the connection rather than
	 * a stream. A null converted parameter array adds no extra bodies.
	 */
	@Override
	public void call(String cmdObj, INetConnectionCallResult result, Object...params)
	{
		double callId = 0.0;

		if (result != null)
		{
			callId = this.callResults.add(result);
		}
		ResponseFunction respFunc = new ResponseFunction(this, this.getResponseAMFObj(3));
		respFunc.createDefaultMessage(cmdObj, callId);
		
		respFunc.setSrc(0);
		
		respFunc.setTimecode(0);
		
		AMFData[] paramArray = AMFUtils.convertParams(params);
		
		if (paramArray != null)
		{
			for (int i = 0;i<paramArray.length;i++)
			{
				respFunc.addBody(paramArray[i]);
			}
		}
		
		// Debug log with the connection id and client id joined together, followed by the command
		// name.
		WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.indexOf(1477 / 253, "") + netConnectionId + "" + clientId + JSON.concat("", 52 + 20) + cmdObj);
		respFunctions.add(respFunc);
	}


	/**
	 * Same as the connection-level call, but the source is the target stream's id; targetStream is
	 * dereferenced, so it must not be null.
	 */
	@Override
	public void call(String cmdObj, IMediaStream targetStream, INetConnectionCallResult result, Object...params)
	{
		double callId = 0.0;

		if (result != null)
		{
			callId = this.callResults.add(result);
		}

		ResponseFunction respFunc = new ResponseFunction(this, this.getResponseAMFObj(3));
		respFunc.createDefaultMessage(cmdObj, callId);
		respFunc.setSrc(targetStream.getSrc());
		respFunc.setTimecode(0);
		
		AMFData[] paramArray = AMFUtils.convertParams(params);
		if (paramArray != null)
		{
			for (int i = 0;i<paramArray.length;i++)
			{
				respFunc.addBody(paramArray[i]);
			}
		}
		respFunctions.add(respFunc);
	}
	
	@Override
	public MediaStreamMap getStreams() 
	{
		return streams;
	}

	@Override
	public void setStreams(MediaStreamMap streams) 
	{
		this.streams = streams;
	}

	@Override
	public int getHandshake() 
	{
		return handshake;
	}

	@Override
	public void setHandshake(int handshake) 
	{
		this.handshake = handshake;
	}
	
	@Override
	public INetConnectionCallResult getHandshakeResult() 
	{
		return handshakeResult;
	}

	@Override
	public void setHandshakeResult(INetConnectionCallResult handshakeResult) 
	{
		this.handshakeResult = handshakeResult;
	}

	@Override
	public byte[] getLeftOverData() 
	{
		return leftOverData;
	}

	@Override
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	/**
	 * Copies size bytes starting at offset so the caller may reuse its buffer. Null data leaves
	 * any earlier left-over bytes in place, and this overload never changes the chunk id.
	 */
	@Override
	public void setLeftOverData(byte[] data, int offset, int size) 
	{
		if (data != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(data, offset, this.leftOverData, 0, size);
		}
	}

	/**
	 * The chunk id is set even when data is null, so a pending chunk can be recorded without
	 * bytes.
	 */
	@Override
	public void setLeftOverData(byte[] data, int offset, int size, int cid) 
	{
		if (data != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(data, offset, this.leftOverData, 0, size);
		}
		this.leftOverCID = cid;
	}

	@Override
	public void clearLeftOverData() 
	{
		this.leftOverData = null;
		this.leftOverCID = -1;
	}

	@Override
	public boolean isLeftOverData() 
	{
		// True if either part is set; for example, chunk id 3 with null data still counts as left
		// over.
		return leftOverData != null || leftOverCID >= 0;
	}

	@Override
	public Map getPartialFunctions() 
	{
		return partialFunctions;
	}

	/**
	 * Merges into the existing map rather than replacing it, so entries with the same key are
	 * overwritten and all others are kept.
	 */
	@Override
	public void setPartialFunctions(Map partialFunctions) 
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@Override
	public void clearPartialFunctions() 
	{
		partialFunctions.clear();
	}

	@Override
	public void addPartialFunction(Integer streamIndex, RequestFunction reqFunction) 
	{
		// A later function for the same stream index replaces the earlier one.
		partialFunctions.put(streamIndex, reqFunction);
	}

	@Override
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	
	@Override
	public int getReceiveChunkSize() 
	{
		return receiveChunkSize;
	}

	@Override
	public void setReceiveChunkSize(int receiveChunkSize) 
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	@Override
	public int getSendChunkSize() 
	{
		return sendChunkSize;
	}

	@Override
	public void setSendChunkSize(int sendChunkSize) 
	{
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	public String getStreamType() 
	{
		return streamType;
	}

	@Override
	public void setStreamType(String streamType) 
	{
		this.streamType = streamType;
	}
	
	@Override
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	@Override
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
		
	/**
	 * Tells every registered stream that a packet ended, holding the same lock as register and
	 * unregister.
	 */
	@Override
	public void packetComplete()
	{
		synchronized(registeredStreams)
		{
			Iterator<IMediaStream> registeredStreamsIter = registeredStreams.iterator();
			
			while(registeredStreamsIter.hasNext())
			{
				IMediaStream stream = registeredStreamsIter.next();
				stream.packetComplete();
			}
		}
	}

	@Override
	public NetConnectionCallResults getCallResults() 
	{
		return this.callResults;
	}

	/**
	 * Reads the first element of the message. Only a string is used as a function name, and a
	 * matching handler receives this connection, the request and the whole list. An unknown name
	 * is logged at debug, and a first element that is not a string is ignored.
	 */
	@Override
	public void handleCallback(RequestFunction reqFunction)
	{
		AMFDataList list = reqFunction.getMessage();
		
		AMFData functionData = list.get(0);
		
		// type 2: string
		if (functionData.getType() == 2)
		{
			String functionName = (String)functionData.getValue();
			
			INetConnectionCallback callback = (INetConnectionCallback)callbacks.get(functionName);
			
			if (callback != null)
			{
				callback.onCallback(this, reqFunction, list);
				return;			
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.indexOf(384 / 75, "") + netConnectionId + "" + clientId + Base64.indexOf(39 * 55, "") + functionName);
			}
		}
	}

	@Override
	public void unregisterCallback(String name)
	{
		callbacks.remove(name);	
	}
	
	@Override
	public void registerCallback(String name, INetConnectionCallback callback) 
	{
		callbacks.put(name, callback);	
	}

	/**
	 * Clears the reference after closing, so a second call does nothing and doIdle stops acting.
	 */
	@Override
	public void close()
	{
		if (session != null)
		{
			session.close();
		}
		session = null;
	}

	public IoSession getSession()
	{
		return session;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	@Override
	public int getClientId()
	{
		return clientId;
	}

	@Override
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Indexes the list directly: slots with nothing allocated return null, and an index past the
	 * end throws.
	 */
	@Override
	public AMFObj getResponseAMFObj(int id)
	{
		return (AMFObj)responseAMFObjs.get(id);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	@Override
	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	@Override
	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * The ping id is the elapsed milliseconds reduced mod 2^32 and cast to int, so after 2^31 ms
	 * ids become negative. If the id is still pending, the time is bumped by 1 ms until the id is
	 * free; two pings at elapsed 5000 get ids 5000 and 5001. The bumped time is what gets recorded
	 * as the send time.
	 */
	@Override
	public int ping(INetConnectionPingResult pingResult)
	{
		long currentTime = System.currentTimeMillis() - startTime;

		int pingId = (int)((currentTime % 4294967296L) & 0xFFFFFFFF);
		
		while(pingResults.exists(pingId))
		{
			currentTime ++;
			pingId = (int)((currentTime % 4294967296L) & 0xFFFFFFFF);
		}
		
		byte[] pad = {};
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(pad);
		getRespFunctions().add(respFunc);
		
		pingResults.add(currentTime, pingId, pingResult);

		return pingId;
	}

	/**
	 * handleResult returns the recorded send time for the id. The round trip is updated only when
	 * that time is positive; a ping sent at 1200 and answered at 1450 gives 250.
	 */
	@Override
	public void handlePingResult(int pingId, boolean isPong)
	{
		long pingTime = System.currentTimeMillis() - startTime;
		long t = pingResults.handleResult(this, pingId, isPong);
		if (t > 0)
		{
			lastRoundTripTime = pingTime - t;
		}
	}
	
	@Override
	public void checkPingTimeout()
	{
		// Uses the same elapsed-time base as ping, so timeouts compare like values.
		long pingTime = System.currentTimeMillis() - startTime;
		pingResults.checkPingTimeout(this, pingTime);
	}
	
	/**
	 * Rebuilds slots 0 to 4 with fresh objects in the current encoding, which drops any per-stream
	 * slots beyond them. It then resets the handshake and clears left-over and partial data; call
	 * results, callbacks and streams are kept.
	 */
	public void resetConnection()
	{
		responseAMFObjs.clear();
		reqAMFObjs.clear();
		
		for(int index=0; index<=4; index++)
		{
			responseAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		responseAMFObjs.set(3, new AMFObj(3, objectEncoding));
		responseAMFObjs.set(4, new AMFObj(4, objectEncoding));
		
		handshake = 0;
		clearLeftOverData();
		clearPartialFunctions();
	}
	
	/**
	 * If the session carries an RtmpSessionInfo whose in-handler count is above 0, a null entry is
	 * queued on it instead of firing the idle event. That check runs under the session monitor. In
	 * all other cases sessionIdle is fired through the filter chain with BOTH_IDLE.
	 */
	@Override
	@NoMBean
	public void doIdle()
	{
		if (session != null)
		{
			boolean sendIdleNotification = true;
			
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(36 + 75, ""));
            if (rtmpSessionInfo != null)
            {
            	synchronized(session)
            	{
	            	if (rtmpSessionInfo.getInHandler() > 0)
	        		{
	            		rtmpSessionInfo.addMessageQueue(null);
	            		sendIdleNotification = false;
	        		}
            	}
            }
			
       		if (sendIdleNotification)
       		{
       			session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
       		}
			
			// record the idle event on the session
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}
	}

	@Override
	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	@Override
	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}
	
	/**
	 * The first call only records the current time, since 0 means not yet set. Later calls send a
	 * ping when none is outstanding and more than 30000 ms have passed; for example, recorded at
	 * 10000 and checked at 41000 gives 31000, so a ping is sent. The ping's result clears the
	 * pending flag and refreshes the time under the same lock.
	 */
	@Override
	public void checkLastIdlePing()
	{
		synchronized (lock)
		{
			if (lastIdlePingTime == 0)
			{
				lastIdlePingTime = System.currentTimeMillis();
			}
			else
			{
				if (idlePingPending == false && System.currentTimeMillis() - lastIdlePingTime > 30 * 1000)
				{
					idlePingPending = true;
					class _1LastIdlePingResult implements INetConnectionPingResult
					{
						@Override
						public void onResult(INetConnection ipConnection, long msgData, int dataId, boolean isPong)
						{
							synchronized(lock)
							{
								idlePingPending = false;
								lastIdlePingTime = System.currentTimeMillis();
							}
						}
					}
					ping(new _1LastIdlePingResult());
				}
			}
		}
	}

	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	/**
	 * Clones the running totals and adds the difference from the previous snapshot into the
	 * caller's counter, then keeps the clone as the new snapshot. Each call therefore adds only
	 * the traffic since the previous call. It returns the live total counter, not the clone.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		IOPerformanceCounter ioPerformanceCounter = totalIOPerformanceCounter.clone();
		ioPerformance.addDifference(ioPerformanceCounter, lastIOSnapshot);
		lastIOSnapshot = ioPerformanceCounter;
		return totalIOPerformanceCounter;
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() 
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long messagesInBytes) 
	{
		return totalIOPerformanceCounter.incrementMessagesIn(messagesInBytes);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long messagesOutBytes) 
	{
		return totalIOPerformanceCounter.incrementMessagesOut(messagesOutBytes);
	}

	@NoMBean
	public long incrementTotalLossBytes(long messagesLostBytes, long totalBytes) 
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(messagesLostBytes, totalBytes);
	}

	@Override
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@Override
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@Override
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != 0);
	}
	
	@Override
	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}

	/**
	 * Updates the field and every non-null response object; null slots are skipped, and slots
	 * allocated later take the new value from the field.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		Iterator<AMFObj> amfObjIter = responseAMFObjs.iterator();
		while(amfObjIter.hasNext())
		{
			AMFObj amfObj = amfObjIter.next();
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}
	
	/**
	 * Returns the first slot of the stream's triple, or -1 when the stream has no slots; any
	 * exception is logged and also yields -1.
	 */
	@Override
	@NoMBean
	public int getRespAFMIndex(IMediaStream targetStream)
	{
		int outIndex = -1;
		try
		{
			Integer indexObj = (Integer)respIndexByStream.get(targetStream);
			if (indexObj != null)
				outIndex = indexObj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.concat("", 57 * 15), e);
		}
		return outIndex;
	}
	
	/**
	 * Audio is at base plus 1, video at base plus 2 and data at the base; for the first stream at
	 * base 5 that is data 5, audio 6 and video 7.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream targetStream)
	{
		AMFObj amfObj = null;
		try
		{
			int outIndex = getRespAFMIndex(targetStream);
			if (outIndex >= 0)
				amfObj = (AMFObj)responseAMFObjs.get(outIndex+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.concat("", 416 / 70), e);
		}
		return amfObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream targetStream)
	{
		AMFObj amfObj = null;
		try
		{
			int outIndex = getRespAFMIndex(targetStream);
			if (outIndex >= 0)
				amfObj = (AMFObj)responseAMFObjs.get(outIndex+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.concat("", 19 - 36), e);
		}
		return amfObj;
	}

	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream targetStream)
	{
		AMFObj amfObj = null;
		try
		{
			int outIndex = getRespAFMIndex(targetStream);
			if (outIndex >= 0)
				amfObj = (AMFObj)responseAMFObjs.get(outIndex+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.indexOf(67 + 94, ""), e);
		}
		return amfObj;
	}

	/**
	 * Does nothing for a stream that already has slots. It scans triple bases from 5 for a freed
	 * slot; with size 5 the loop never runs. If no base is free, the loop ends at the old size and
	 * three null slots are appended there. For example, with streams at 5 and 8 the size is 11, so
	 * a new stream gets 11 to 13 and the size becomes 14; if the stream at 5 was released, 5 is
	 * reused instead.
	 */
	private final void allocateRespObjs(IMediaStream targetStream)
	{
		if (respIndexByStream.containsKey(targetStream))
			return;
		
		boolean foundEmpty = false;
		
		// per-stream slots (data, audio, video) start after the command slots
		int streamIndex = 5;
		for(; streamIndex <= responseAMFObjs.size()-3; streamIndex+=3)
		{
			if (responseAMFObjs.get(streamIndex) == null)
			{
				foundEmpty = true;
				break;
			}
		}
		
		if (!foundEmpty)
		{
			responseAMFObjs.add(null);
			responseAMFObjs.add(null);
			responseAMFObjs.add(null);
		}
		
		respIndexByStream.put(targetStream, new Integer(streamIndex));
		
		responseAMFObjs.set(streamIndex, new AMFObj(streamIndex, objectEncoding));
		responseAMFObjs.set(streamIndex+1, new AMFObj(streamIndex+1, objectEncoding));
		responseAMFObjs.set(streamIndex+2, new AMFObj(streamIndex+2, objectEncoding));
	}
	
	/**
	 * Sets the triple to null but keeps the list size, so allocateRespObjs can reuse the gap; the
	 * mapping is always removed.
	 */
	private final void releaseRespObjs(IMediaStream targetStream)
	{
		try
		{
			int outIndex = getRespAFMIndex(targetStream);
			
			if (outIndex >= 0)
			{
				responseAMFObjs.set(outIndex, null);
				responseAMFObjs.set(outIndex+1, null);
				responseAMFObjs.set(outIndex+2, null);
			}
			respIndexByStream.remove(targetStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.concat("", 9 * 29), e);
		}		
	}
	
	/**
	 * The slots are released under the publishStreams lock even when the stream was not in the
	 * list.
	 */
	@Override
	@NoMBean
	public void removePublishStreams(IMediaStream targetStream) 
	{
		try
		{
			synchronized(publishStreams)
			{
				int index = publishStreams.indexOf(targetStream);
				if (index >= 0)
				{
					publishStreams.remove(index);
				}
				releaseRespObjs(targetStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.indexOf(792 / 151, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams() 
	{
		return publishStreams;
	}

	/**
	 * Adding the same stream twice puts it in the list twice, but it gets only one triple because
	 * allocateRespObjs returns early.
	 */
	@Override
	@NoMBean
	public void addPublishStreams(IMediaStream targetStream) 
	{
		publishStreams.add(targetStream);
		allocateRespObjs(targetStream);
	}

	@Override
	@NoMBean
	public INetConnectionPublisher getPublishHandler() 
	{
		return publishHandler;
	}

	@Override
	@NoMBean
	public void setPublishHandler(INetConnectionPublisher publishHandler) 
	{
		this.publishHandler = publishHandler;
	}

	@Override
	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	@Override
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}

	@Override
	public long getLastValidateTime() {
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return mediaIOPerformanceCounter;
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long messagesOutBytes, long sendTotalMillis) 
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(messagesOutBytes, sendTotalMillis);
	}

	@NoMBean
	public long incrementMediaLossBytes(long messagesLostBytes, long totalBytes) 
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(messagesLostBytes, totalBytes);
	}

	@NoMBean
	public long incrementMediaInBytes(long messagesInBytes) 
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(messagesInBytes);
	}


	/**
	 * Queues one raw-bytes entry built from an empty array; a null targetStream is accepted, and
	 * the stream id then stays 0.
	 */
	@Override
	public void sendMediaStreamBufferTime(IMediaStream targetStream, int time)
	{
		int streamId = 0;
		if (targetStream != null)
			streamId = targetStream.getSrc();
		byte[] data = {};
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(data);
		respFunctions.add(respFunc);
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@Override
	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return this.wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSSL() {
		return ssl;
	}

	@Override
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

}
