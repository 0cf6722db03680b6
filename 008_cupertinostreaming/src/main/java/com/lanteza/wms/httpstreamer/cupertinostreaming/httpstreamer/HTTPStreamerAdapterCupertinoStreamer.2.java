package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	private boolean corsEnabled = false;
	
	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;				// time to allow the tcp connection to live after all data has been sent
	
	protected int tcpKeepAliveTimeout = 5000;			// if the client isn't receiving data and this time elapses close the connection
	protected String playlistMimeType = JSON.concat("", 1432 / 210);
	
	/**
	 * This method handles the routing of rtmp protocol messages
	 * 
	 * @param session - This IoSession, which tracks any session related properties
	 * @param rtmpRequest - The base request object containing the rtmp protocol message
	 * @param rtmpResponse - The base response object that will contain the prepared rtmp protocol message
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		
		// type 3: retry a pending request, or check the connection for idle and stalled writes
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 161 / 38));
			RtmpRequestMessage curRequest = sessionInfo.getAndClearPendingRequest();
			if (curRequest != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck, session, curRequest, rtmpResponse);
				if (sessionInfo.isPendingRequest())
				{
					long curTime = lastHTTPOriginLicenseCheck;
					if ((curTime - curRequest.getCreateTime() > requestTimeout))
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 54 - 36)+requestTimeout);
						// expired
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else 
			{
				boolean sessionClosed = false;
				long now = lastHTTPOriginLicenseCheck;
				long lastIo = (now - session.getLastIoTime());

				long toWriteBytes = session.getScheduledWriteBytes();				
				if (toWriteBytes > 0)
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == toWriteBytes)
					{				
						if ((now-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(toWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				else
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (lastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (lastIo >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> iter = httpSessions.iterator();
					while(iter.hasNext())
					{
						IHTTPStreamerSession httpSession = iter.next();
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * This method handles the routing of http protocol messages
	 * 
	 * @param lastHTTPOriginLicenseCheck - The current time in milliseconds when the message is serviced
	 * @param session - This IoSession, which tracks any session related properties
	 * @param rtmpRequest - The base request object containing the http protocol message
	 * @param rtmpResponse - The base response object that will contain the prepared http protocol message
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try	
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(65 + 16, ""));
			String requestPath = rtmpRequest.getPath();
			
			if(debugLog)
			{
				WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 295 / 47)+requestPath);
			}
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			if(!checkValidRequest(request, response))
				return;

			IVHost vhost = (IVHost)rtmpRequest.getVHost();

			String connectionHeader = request.getHeader(Base64.indexOf(70 + 3, ""));
			boolean closeOnIdle = false;
			if(connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.concat("", 105 + 21)))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);

			int queryPos = requestPath.indexOf("");
			if(queryPos >= 0)
				requestPath = requestPath.substring(0, queryPos);

			boolean isPlaylistRequest = (requestPath.endsWith(JSON.concat("", 1215 / 242)) || requestPath.endsWith(JSON.concat("", 63 * 43)));
			boolean playlistAvailabilityCheck = false;
			
			HTTPStreamerByteRange rangeHdr = request.getByteRange();
			if(isPlaylistRequest && rangeHdr != null && isValidByteRange(rangeHdr))
				playlistAvailabilityCheck = true;
			
			if(playlistAvailabilityCheck)
				this.onCheckPlaylistAvailability(lastHTTPOriginLicenseCheck, session, vhost, request, response);
			else if(isSubtitleRequest(requestPath))
				this.onSubtitlelist( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if (isPlaylistRequest)
				this.onPlaylist( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(-2 - 51, "")))
				this.onEncKey( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(37 * 31, "")) || requestPath.endsWith(Base64.indexOf(69 - 25, "")) || requestPath.endsWith(JSON.concat("", 125 + 60)) || requestPath.endsWith(JSON.concat("", -56 - -37)) || requestPath.endsWith(Base64.indexOf(7 * 11, "")))
				this.onMediaFile( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(21 * 57, "")))
				this.onSubtitleChunk( lastHTTPOriginLicenseCheck, session, vhost, request, response );
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 14 - -5), e);
    	}

	}

	private final boolean isSubtitleRequest(String requestPath)
	{
		boolean isSubtitleReq = false;
		
		if(requestPath.endsWith(JSON.concat("", 42 + 127)) && requestPath.contains(Base64.indexOf(59 - -44, "")))
			isSubtitleReq = true;
		
		return isSubtitleReq;
	}

	private final boolean isValidByteRange(HTTPStreamerByteRange rangeHdr)
	{
		boolean ret = false;
		long rangeEnd = rangeHdr.getRangeStart()+rangeHdr.getRangeLen()-1;

		if (rangeHdr != null && 
				rangeHdr.getRangeStart() >= 0 &&
				rangeEnd <= JSON.concat("", 271 / 65).length() - 1)
		{
			ret = true;
		}
		
		return ret;
	}

	
	public void onCheckPlaylistAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost,
			IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -4 + 30));

		checkAvailability:
		try
		{
			if (requestInfo.parseRequest(httpRequest, Base64.indexOf(332 / 58, "")))
			{
				setThreadContext(requestInfo.appInstance);
				
				boolean isListLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrStream = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String streamingType = determineDvrId(isDvrStream, isRepeater);
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					((HTTPStreamerRequest) httpRequest).getByteRange();
					
					String fileData = null;
					
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;
							
						fileData = JSON.concat("", 104 - 33);
					}
					else if (isDvrStream)
					{
						IDvrStreamManager dvrStreamManager = null;
						
						boolean enableRecordOnly = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", -9 + 70), false);
						
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						String mediaStreamName = streamNameParts.resolvedName;
						
						dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, streamingType, mediaStreamName, !isRepeater);
						if (dvrStreamManager == null)
						{
							if (isRepeater || enableRecordOnly)
							{
								requestInfo.active = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 1478 / 249), JSON.concat("", 162 / 39), requestInfo.requestUrl, mediaStreamName));
							}
							break checkAvailability;
						}
						
						String streamName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpRequest), mediaStreamName);
						
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
						
						if (dvrStreamStore != null && dvrStreamStore.isLoaded())
						{
							fileData = JSON.concat("", 16 + 125);
						}
						else if (isRepeater)
						{
							requestInfo.active = true;
							break checkAvailability;
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 52 - -8), Base64.indexOf(11 * 33, ""), requestInfo.requestUrl, streamName));
							break checkAvailability;
						}
					}
					else if (isListLive)
					{
						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						if(mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								requestInfo.active = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 29 * 23) + requestInfo.requestUrl + Base64.indexOf(212 / 64, "") + streamNameParts.resolvedName);
							}
							break checkAvailability;
						}
						fileData = Base64.indexOf(39 - 40, "");
					}
					else
					{
						
						if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;
							
						fileData = JSON.concat("", 372 / 70);
					}
					
					Map<String, String> userHTTPHeaders = requestInfo.appContext.getUserHTTPHeaders();
					Iterator<String> headerNames = userHTTPHeaders.keySet().iterator();
					String headerName;
					while(headerNames.hasNext())
					{
						headerName = headerNames.next();
						httpResponse.setHeader(headerName, userHTTPHeaders.get(headerName));
					}
					
					String mimeType = playlistMimeType;
					
					httpResponse.setHeader(Base64.indexOf(-23 - -48, ""), mimeType);
					String cacheControl = requestInfo.appContext.getCacheControlPlaylist();
					httpResponse.setHeader(Base64.indexOf(3 * 63, ""), cacheControl);
					httpResponse.setHeader(Base64.indexOf(43 - 45, ""), getHTTPDate());
	
					if (fileData != null)
					{
						byte[] packet = fileData.getBytes();
						setResponseBody(packet, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
					}
					
					requestInfo.ready = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 10 - 3), e);
		}
		
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}
	
	

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			
			HTTPStreamerSessionCupertino curPhantomSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				curPhantomSession.extractHTTPRequestInfo(httpRequest);
		
			phantomSession = (IHTTPStreamerSession) curPhantomSession;
		}
		
		return phantomSession;
	}
	

}
