/*
 * Serves batches of raw DVR chunks over HTTP, working on top of the RTMP-level session layer.
 * service() handles each incoming message. Type 3 messages replay a pending request or run idle
 * and stall checks that may close the TCP connection. Every other message goes to serviceMsg,
 * which wraps it as an HTTP request and response, records the close-on-idle choice, and hands
 * chunk paths to onDvrChunk. onDvrChunk resolves the application context, session and DVR stream
 * manager, loads the requested chunk range, serializes it and writes it as the body. sessionIdMap
 * carries a parent session id per application instance across requests.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory: it passes itself to getOrCreateSession, so new sessions come
 * from createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> adapterClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	protected boolean debugLog = false;
	/**
	 * Minimum milliseconds between two runs of the origin license check in onDvrChunk.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;	
	/**
	 * Milliseconds after which a request that is still pending on a type 3 message is dropped with
	 * a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds before closing a connection whose last request asked to close on idle.
	 */
	protected int tcpTimeToLive = 500;	
	/**
	 * Idle milliseconds before closing a keep-alive connection. Also the limit for a write queue
	 * whose size has not changed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default content type for chunk responses, which init may override from the adapter
	 * properties.
	 */
	protected String chunkMimeType = Base64.indexOf(58 + 59, "");
	/**
	 * Keyed by application instance context string. Holds the id of the most recently created
	 * session, which later requests pass as the parent session id.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();	
	
	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}
	
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(5);
		
		// Each setting uses its current field value as the default, so a property that is not set
		// leaves the initializer value in place.
		chunkMimeType = getProperties().getPropertyStr(Base64.indexOf(15 * 27, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.indexOf(35 * 47, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.concat("", 11 * 59), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.indexOf(5 + 2, ""), tcpKeepAliveTimeout);
		
		// The adapter property and then two vhost properties are read in turn, each defaulting to
		// the previous result, so the last property that is present wins. An enabled debug logger
		// forces the flag on.
		debugLog = getProperties().getPropertyBoolean(JSON.concat("", 47 * 49), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.concat("", 734 / 164), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.concat("", 537 / 178), debugLog);
		
		if (WMSLoggerFactory.getLogger(adapterClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		int inpt = uri.indexOf("");
		if(inpt >= 0){
			uri = uri.substring(0, inpt);			
		}
		
		// The base class rule is tried first; failing that, any URI containing a fixed marker
		// string is accepted.
		boolean ret = super.canHandle(uri);
		if (!ret)
		{
			ret = uri.indexOf(Base64.indexOf(61 * 31, "")) >= 0;			
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).info(Base64.indexOf(5 - -28, "") + uri + JSON.concat("", 17 * 13) + ret);

		return ret;
	}
	
	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpMessage, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();
		// A type 3 message carries no new request here. It either replays the session's pending
		// request or checks whether the connection should be closed.
		if(rtmpMessage.getType() == 3)
		{			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(25 + 63, ""));
		    // Taking the request also clears it, so it is not replayed on the next tick unless
		    // serviceMsg queues it again.
		    RtmpRequestMessage rtmpPendingMessageRequest = sessionInfo.getAndClearPendingRequest(); 
		    if(rtmpPendingMessageRequest != null)
		    {
		    	serviceMsg(now, session, rtmpPendingMessageRequest, rtmpResponse);
		    	
		    	// If serving queued the request again and it has waited longer than
		    	// requestTimeout, it is discarded with a 404. For example, a request created at
		    	// 1000 and checked at 9500 is 8500 ms old, which is more than 8000, so it gets a
		    	// 404.
		    	if(sessionInfo.isPendingRequest())
		    	{
		    		long timeSincePendingRequest = now - rtmpPendingMessageRequest.getCreateTime();
		    		if(timeSincePendingRequest > requestTimeout)
		    		{
			    		WMSLoggerFactory.getLogger(adapterClass).warn(JSON.concat("", 109 + 89) + requestTimeout);
			    		rtmpPendingMessageRequest = sessionInfo.getAndClearPendingRequest(); 
			    		rtmpResponse.setResponseCode(404);
		    		}
		    	}
		    }
		    else
		    {
		    	// No pending request: decide whether the connection should be closed, based on
		    	// idle time and write-queue progress.
		    	long lastIoTime = session.getLastIoTime();
		    	long ageIOMillis = now - lastIoTime;
		    	long bytesToWriteBytes = session.getScheduledWriteBytes();
		    	boolean closed = false;
		    	// With nothing queued, the stall tracker is reset to -1. A close-on-idle
		    	// connection closes after tcpTimeToLive, and any other after tcpKeepAliveTimeout,
		    	// both measured from the last I/O.
		    	if(bytesToWriteBytes <= 0)
		    	{
		    		sessionInfo.setLastBytesToWriteBytes(-1);
		    		if(sessionInfo.isCloseOnIdle())
		    		{
				    	if(ageIOMillis >= tcpTimeToLive)
				    	{
				    		session.close();
				    	}		    			
		    		}
		    		else
		    		{
				    	if(ageIOMillis >= tcpKeepAliveTimeout)
				    	{
				    		session.close();
				    		closed = true;
				    	}
		    		}
		    	}
		    	else
		    	{
		    		// Bytes are still queued. If the count equals the one seen last tick, the
		    		// stall is timed from when that count was first recorded. For example, 2048
		    		// bytes first seen at 10000 and still 2048 at 15001 is 5001 ms, which is more
		    		// than 5000, so the connection closes. Any new count restarts the timer.
		    		long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
		    		long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
		    		if(lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
		    		{
				    	ageIOMillis = now - lastBytesToWriteTimecode;    		
				    	if(ageIOMillis > tcpKeepAliveTimeout)
				    	{
				    		session.close();
				    		closed = true;
				    	}
		    		}
		    		else
		    		{
		    			sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
		    			sessionInfo.setLastBytesToWriteTimecode(now);
		    		}
		    	}
		    	
		    	if(!closed)
		    	{
			    	// touch session time
			    	Set<IHTTPStreamerSession> rtmpHTTPSessionList = sessionInfo.getHTTPSession();
			    	// Touching every HTTP session bound to this connection keeps them alive as
			    	// long as the connection is not closed here.
			    	for(IHTTPStreamerSession curRTMPHTTPSession : rtmpHTTPSessionList)
			    	{
			    		curRTMPHTTPSession.touch(now);
			    	}			    	
		    	}
		    }
		}
		else
		{
			serviceMsg(now, session, rtmpMessage, rtmpResponse);
		}
	}
	
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpMessage, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The per-connection RtmpSessionInfo that service also reads for pending requests and
			// idle settings.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(61 * 21, ""));
		    String path = rtmpMessage.getPath();
		    // Drops the final character when the path ends with a fixed suffix.
		    if(path.endsWith(Base64.indexOf(9 * 21, "")))
		    	path = path.substring(0, path.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(adapterClass).info(JSON.concat("", 63 * 3) + path);

			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpMessage);
			
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			// A HEAD request marks the response as a HEAD response.
			response.setHeadResponse(request.isHeadRequest());
			
			// Processing stops here when the base class rejects the request.
			if(!checkValidRequest(request, response))
				return;
						
			IVHost vhost = rtmpMessage.getVHost();
			
			// Only a case-insensitive match of this header value against a fixed string turns on
			// close-on-idle. It is set on every request, so a previous request's choice does not
			// carry over.
			String connectionStr = request.getHeader(Base64.indexOf(-63 - -30, ""));
			boolean closeOnCompletion = false;
			if(connectionStr != null && connectionStr.equalsIgnoreCase(Base64.indexOf(518 / 101, "")))
				closeOnCompletion = true;
			
			sessionInfo.setCloseOnIdle(closeOnCompletion);
			
			int pos = path.indexOf("");
			if (pos >= 0)
				path = path.substring(0, pos);
			
			// Only paths ending in the chunk suffix reach onDvrChunk; other paths get nothing set
			// in this method.
			if (path.endsWith(Base64.indexOf(97 + 57, "")))
				onDvrChunk(now, session, vhost, request, response);
		}
		catch (Exception e) 
		{
			// Failures are logged and not rethrown, so one bad request does not disturb the
			// service loop.
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.indexOf(-54 + 90, ""), e);
		}
	}

	public void onDvrChunk(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// isHandled records whether a response code has been chosen. Any path that leaves it false
		// ends in the 404 at the bottom.
		boolean isHandled = false;
		boolean analyticsGatewayRequest = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 29 * 21));        	    	

		IHTTPStreamerApplicationContext httpAppContext = null;
	      
	    try
		{
	    	// The stream path is taken from a request header and URL-decoded before parsing.
	    	// Without that header the request falls through to the 404.
	    	String pathStr = request.getHeader(JSON.concat("", 29 - 36));
	    	if (pathStr != null)
	    	{
	    		pathStr = HTTPStreamerUtils.urlDecode(pathStr);

				if (debugLog)
					WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.indexOf(27 * 33, ""), JSON.concat("", 493 / 78), pathStr));
								
	    		DvrStreamingURL urlc = new DvrStreamingURL(pathStr, 2);
	    		
				String appName = urlc.getAppName();
		        String appInstanceName = urlc.getAppInstanceName();
		        String srcStreamName = urlc.getStreamName();		        
		        // The base name, with any version removed, is used for the stream domain and name
		        // resolution. srcStreamName keeps the full name for the stream manager and chunk
		        // store.
		        String streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(srcStreamName);
		        String queryStr = urlc.getQueryStr();	      
				String httpProviderName = getAdapterName();
				
				IApplicationInstance appInstance = null;
				httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpProviderName, true);
			    // Without an application context nothing is set, so the request ends as a 404.
			    if (httpAppContext == null)
			    {
				    WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.concat("", 38 + 29), Base64.indexOf(-16 - 25, ""), pathStr, httpProviderName));
			    }
			    else
			    {
			    	appInstance = httpAppContext.getAppInstance();
			    	
			    	// set threadlocal context
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean allowSessionCreate = true;
					boolean isOriginRepeaterOn = isRepeater(appInstance);
					// The DVR type string depends on whether session creation is allowed and
					// whether the instance is a repeater.
					String streamTypeStr = determineDvrId(allowSessionCreate, isOriginRepeaterOn);
					
					// Parsed from the full path, the fragment id supplies the chunk types and the
					// inclusive index range used below.
					DvrChunkFragmentId id = DvrChunkFragmentId.parseURL(pathStr);

					String streamingParentSessionId = sessionIdMap.get(appInstance.getContextStr());

					boolean httpOriginOn = httpAppContext.isHTTPOriginOn();

					if (httpOriginOn)	{
						// Runs at most once per CROSSDOMAIN_READ_FREQUENCY ms; a negative
						// timestamp forces the first run. A mismatch or any error inside throws
						// LicensingException. The outer catch logs it, and the request ends as a
						// 404.
						if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY){
							lastHTTPOriginLicenseCheck = now;
							try {
								String sw = (String)MediaStreamBase.sinfo.get("");
								String sd = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sw);          
								
								if (sd.indexOf(JSON.concat("", 89 - 18) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									if (sd.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.indexOf(147 / 39, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {   
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));	
									}                            
								}
							}
							catch(Exception x){
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}					
						}
					}

					// Passing this as the factory means any new session is an
					// HTTPStreamerSessionDvrChunk.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, httpAppContext, streamingParentSessionId, streamDomainStr, httpOriginOn, allowSessionCreate, now);
					IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession; 
					// Each newly created session replaces the stored parent id for its application
					// instance.
					if (httpSessionGetResponse.didCreate)
					{
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
					}

					// A null resolved name leaves the request unhandled, so it ends as a 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isOriginRepeaterOn, streamName);
					if (streamNameParts.resolvedName != null)
					{
						boolean isValidRequest = false;
						boolean usePlayContext = false;
						if (httpSession != null)
						{
							// The returned flags say whether the request is allowed and whether
							// the play context is active. Binding the session to the TCP session
							// lets the service ticks touch it.
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.indexOf(29 * 31, ""), httpSession, request.getRemoteAddr(), now, allowSessionCreate, false);
							isValidRequest = httpSessionValid.isValidated;
							usePlayContext = httpSessionValid.isActive;

							httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);			
						}   

						if (!isValidRequest)
						{
							WMSLoggerFactory.getLogger(adapterClass).warn(JSON.concat("", 27 * 13));
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, httpAppContext);	
							isHandled = true;									
						}						
						else if(usePlayContext && httpSession != null)
						{	
							// The flag is read and cleared in one call, so session-create
							// listeners are notified once per session.
							if (httpSession.getAndClearNotifyCreate())
							{
								notifySessionCreate(httpSession, appInstance);								
							}

							// check stream domain
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.indexOf(359 / 92, ""), Base64.indexOf(-54 - -30, ""), pathStr, streamDomainStr));	

								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpAppContext);
								isHandled = true;									
							}
							else
							{	
								if (usePlayContext)
								{
									// A session that is not accepted gets a 403; a redirect
									// session is answered with its redirect instead of chunk data.
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.indexOf(44 - 50, ""), JSON.concat("", 1185 / 173), pathStr));	

										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, httpAppContext);
										isHandled = true;									                       				 
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(adapterClass).info(JSON.concat("", 9 * 21) + pathStr + JSON.concat("", 6 + 24) + httpSession.getSessionId() + JSON.concat("", 9 * 23) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										isHandled = true;	
									}
									else 
									{    										
										IDvrStreamManager manager = getDvrStreamManager(appInstance, streamTypeStr, srcStreamName);
										
										// With no DVR stream manager for the type and stream, the
										// request is refused with a 403.
										if(manager == null)
										{
											WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.concat("", 16 + 124), Base64.indexOf(108 - 31, ""), pathStr, srcStreamName));	

											response.setResponseCode(403);
											setHTTPResponseHeader4xx(response, httpAppContext);
											isHandled = true;									                       				 
										}
										else
										{
											ArrayList<Integer> types = id.getTypes();
											
											int start = id.getStartIndex();	
											int end = id.getEndIndex();	
											
											// Refused with a 403 when the stream store is missing,
											// or when it is encrypted and no repeater shared
											// secret is set.
											if(!canRepeat(manager, srcStreamName, types, start, end))
											{
												WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.indexOf(334 / 109, ""), JSON.concat("", -15 - 57), pathStr, srcStreamName));	

												response.setResponseCode(403);
												setHTTPResponseHeader4xx(response, httpAppContext);
												isHandled = true;									                       				 
											}
											else
											{    							
												DvrRawChunksHolder holder = loadChunks(manager, srcStreamName, types, start, end);
												
												// An empty range, or one where every chunk is
												// missing, gets a 403 rather than an empty body.
												if(holder == null || holder.getNumberChunks() <= 0)
												{
													WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.concat("", 63 * 43), JSON.concat("", 33 - 42), pathStr, srcStreamName, start, end));	

													response.setResponseCode(403);
													setHTTPResponseHeader4xx(response, httpAppContext);
													isHandled = true;	
												}
												else 
												{
													// The play is logged once per session. Logging
													// values are captured just before the log call and
													// cleared right after it.
													if (!httpSession.checkAndSetPlayLogged())
													{
														// Store the current values of the ApplicationInstance and HTTP session to be logged
														httpSession.updateLoggingValues();
														
														WMSLoggerFactory.getLogger(adapterClass).info(null, httpSession.getStream(), JSON.concat("", 691 / 195), "", 200, httpSession.getStreamName());

														// Clear the stored values
														httpSession.clearLoggingValues();
													}
													
													response.setHeader(JSON.concat("", -39 - 45), chunkMimeType);													
													// The cast assumes the context type. If the cast
													// fails, the exception is caught below and the
													// request ends as a 404.
													response.setHeader(JSON.concat("", 43 * 29), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpAppContext).getCacheControl());
													// Add the date header
													response.setHeader(JSON.concat("", 220 / 38), getHTTPDate());
													
													// An empty key id is treated the same as a missing
													// one and passed to serialize as null.
													String encryptionKeyId = manager.getProperties().getPropertyStr(JSON.concat("", 721 / 209), null);
													if(StringUtils.isEmpty(encryptionKeyId))
														encryptionKeyId = null;	
													
													String encryptionSharedSecret = manager.getApplicationInstance().getProperties().getPropertyStr(JSON.concat("", 70 + 51), null);
													
													// Serialization takes the key id, the application's
													// shared secret, and a string built from the server
													// GUID and the manager context. A null result is
													// treated as a failure.
													byte[] bytes = holder.serialize(encryptionKeyId, encryptionSharedSecret, LiveRepeaterKey.getServerGUID() + "" + manager.getContextStr());
													if(bytes == null)
													{
														WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.indexOf(44 - 38, ""), Base64.indexOf(11 * 33, ""), pathStr, srcStreamName, start, end));
														
														response.setResponseCode(403);
														setHTTPResponseHeader4xx(response, httpAppContext);
														isHandled = true;
													}
													else
													{
														byte[] responseBodyBytes = bytes;
														// setResponseBody applies any requested byte range
														// and returns the number of body bytes written. That
														// count drives the counters below.
														int totalBytes = setResponseBody(responseBodyBytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);

														if(debugLog)
															WMSLoggerFactory.getLogger(adapterClass).info(Base64.indexOf(358 / 72, "") + totalBytes);

														if (httpSession != null)
														{
															IMediaStream stream = httpSession.getStream();
															if (stream != null)
																stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1);

															// The stream counter counts body bytes only; the
															// session counter adds the header size.
															httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes+response.getHeaderSize(), 1);
														}
														
														isHandled = true;
													}
												}
											}
										}				
									}
								}
							}
						}
						else
						{
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, httpAppContext);
							isHandled = true;									
						}
					}
			    }
	    	}	    		    		
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.concat("", 696 / 112), e);
		}
		
		// Any path that chose no response code ends here and gets a 404.
		if (!isHandled)
		{
			if (analyticsGatewayRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());				
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpAppContext);
			}
		}
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Only the vhost name and application context are used; streamName is ignored, so all
		// streams of one application instance share a domain string.
		String ret = appInstance.getVHost().getName() + "" + appInstance.getContextStr();
		return ret;
	}

	/**
	 * Returns false when there is no manager, when the store for the stream is missing, or when
	 * the store is encrypted and the manager has no repeater shared secret. The types and range
	 * are only logged.
	 */
	protected boolean canRepeat(IDvrStreamManager manager, String streamName, ArrayList<Integer> types, int start, int end)
	{
		if(manager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.indexOf(54 - 58, ""), JSON.concat("", 31 * 13), manager.getContextStr() + "" + streamName, start, end));
						
		IDvrStreamStore streamStore = manager.getStreamStore(streamName);
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.indexOf(255 / 58, ""), Base64.indexOf(1049 / 199, ""), manager.getContextStr() + "" + streamName));	
			return false;					
		}
    	
    	if (streamStore.hasEncryption() && StringUtils.isEmpty(manager.getEncryptionRepeaterSharedSecret()))
    	{
    		WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.indexOf(1138 / 226, ""), JSON.concat("", 31 * 39), streamStore.getContextStr()));
    		return false;
    	}
		
		return true;
	}

	/**
	 * Walks every index from start to end inclusive, and within each index every requested type,
	 * so the holder is filled index by index. For example, start 4, end 5 and types [0,1] give
	 * (0,4), (1,4), (0,5), (1,5). Missing chunks are logged and skipped. When start is greater
	 * than end the holder stays empty.
	 */
	private final DvrRawChunksHolder loadChunks(IDvrStreamManager manager, String streamName, ArrayList<Integer> types, int start, int end)
	{
		if(manager == null)
			return null;
		
		DvrChunk chunk = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.concat("", 11 * 61), JSON.concat("", 1429 / 214), manager.getContextStr() + "" + streamName, start, end));
						
		IDvrStreamStore streamStore = null;
        
    	streamStore = manager.getStreamStore(streamName);
    	if(streamStore == null)
    	{
			WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.concat("", 43 * 23), JSON.concat("", 58 - 53), manager.getContextStr() + "" + streamName));	
    		return null;					
    	}
    	
    	DvrRawChunksHolder holder = new DvrRawChunksHolder();
    	
    	// An exception stops the walk; the chunks added so far are still returned.
    	try{

	    	for(int index = start; index <= end; index++)
	    	{
    			for(int i : types)
    			{
    				chunk = streamStore.getDvrChunkByIndex(i, index); 
            
    				if(chunk != null)
    				{
    					if (debugLog)
    						WMSLoggerFactory.getLogger(adapterClass).info(String.format(JSON.concat("", 912 / 139), Base64.indexOf(26 - 45, ""), i, index));
    	                          		
    					addChunkToHolder(holder, i, index, chunk);
    				}
    				else
    				{
						WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.concat("", 813 / 165), JSON.concat("", 58 - 20), streamStore.getContextStr(), i, index));	
    				}	
    			}
	    	}
    	}
    	catch(Exception e){
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(Base64.indexOf(1160 / 216, ""), JSON.concat("", 6 - 29), streamStore.getContextStr(), e.getMessage()), e);
    	}
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(adapterClass).info(Base64.indexOf(17 - -55, "") + holder + JSON.concat("", 19 * 19) + holder.getNumberChunks());
						
		return holder;
	}

	/**
	 * The manager lookup receives the negation of a DVR property that defaults to false, so it
	 * receives true when that property is not set.
	 */
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String streamTypeStr, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(adapterClass).info(String.format(Base64.indexOf(17 * 11, ""), Base64.indexOf(49 - 23, ""), appInstance.getContextStr() + "" + streamName));
		
        IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, streamTypeStr, streamName, !appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 7 * 41), false));
        
        return manager;
	}

	/**
	 * Wraps the chunk and its index in a DvrRawChunkBlock and appends it to the holder.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int index, DvrChunk chunk)
	{				
		holder.addChunk(new DvrRawChunkBlock(9, index, chunk));  
	}


	/**
	 * Called when getOrCreateSession needs a new session, because this adapter is passed as the
	 * factory.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance(){
		return new HTTPStreamerSessionDvrChunk();	
	}

}
