/*
 * Streams live packetized TS data to HTTP clients over a long-lived connection. `service` splits
 * connection events in two: request type 3 checks the write backlog and stall timers, then
 * `onTSIdle` pushes further fragments; every other request goes to `onTSRequest`. `onTSRequest`
 * parses a byte range, resolves the application and stream, and finds or creates the HTTP streamer
 * session attached to the connection's `RtmpSessionInfo`. It then validates that session and
 * writes the response headers plus the first fragments. The session's `TSPacketizerSessionTracker`
 * is the shared state, holding range, byte location and last write time; `onTSIdle` writes nothing
 * until `onTSRequest` has given the tracker a range.
 */
package com.lanteza.wms.httpstreamer.tsstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer.LiveStreamPacketizerTS;
import com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer.TSPacketizerSessionTracker;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterTSStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterTSStreamer> LOG_CLASS = HTTPStreamerAdapterTSStreamer.class;
	
	/**
	 * Starting value of `corsEnabled`, which `onTSRequest` applies to each session's CORS headers
	 * before adding them to a response.
	 */
	static public final boolean DEFAULT_CORS_ENABLED = true;
	/**
	 * When true, `canHandle` logs each path decision; `init` can set it from properties or from
	 * the logger's debug level.
	 */
	protected boolean debugLog = false;
	/**
	 * Default passed to the property lookup that decides whether query string values are encoded
	 * when the query string is reassembled.
	 */
	protected boolean queryStringValueEncoding = true;
	/**
	 * Stall limit in milliseconds (8 * 1000 = 8000), compared with the time since the connection
	 * or the session tracker last made write progress.
	 */
	protected int maxWrittenIdleTimeout = 8 * 1000;
	/**
	 * Backlog limit in bytes (2 * 1024 * 1024 = 2,097,152); above it the tracker is reset, and
	 * below it idle ticks may queue more data.
	 */
	protected int maxPendingWriteBytes = 2 * 1024 * 1024;
	
	private boolean corsEnabled = DEFAULT_CORS_ENABLED;
	
	public HTTPStreamerAdapterTSStreamer()
	{
	}

	/**
	 * Reads tuning values from properties, passing each current value as the default so absent
	 * properties leave the field defaults in place.
	 */
	public void init()
	{
    	// Runs first so the base adapter's properties and `vhost` are ready before the lookups
    	// below.
    	super.init();
    	// Session protocol value used by the base adapter for sessions this adapter creates.
    	setSessionProtocol(7);
    	maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.indexOf(7 - -36, ""),maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.indexOf(1414 / 216, ""),maxPendingWriteBytes);
		// `debugLog` is looked up three times, first in adapter properties and then twice in vhost
		// properties; each lookup keeps the previous value when its property is absent, so the
		// last property present wins.
		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(46 - 30, ""),debugLog);
    	debugLog = vhost.getProperties().getPropertyBoolean(JSON.concat("", 33 * 41),debugLog);
    	debugLog = vhost.getProperties().getPropertyBoolean(Base64.indexOf(45 * 49, ""),debugLog);

		// A logger at debug level forces `debugLog` on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
			debugLog = true;
    }

	/**
	 * Trims the path, delegates the decision to the base adapter, and logs the result when
	 * `debugLog` is set.
	 */
	public boolean canHandle(String uriPath)
	{	
    	int pos = uriPath.indexOf("");
    	if (pos >= 0)
    		uriPath = uriPath.substring(0,pos);
    	
        boolean permit=super.canHandle(uriPath);
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.indexOf(35 * 39, "")+uriPath+Base64.indexOf(124 + 107, "")+permit);

        return permit;
	}

	public void service(IoSession session,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		// Captured once, so every timeout comparison and write timestamp in this call uses the
		// same instant.
		long timeNow = System.currentTimeMillis();
		

		try
		{
			// The connection attribute must hold an `RtmpSessionInfo`; the idle branch
			// dereferences it, and any resulting exception ends up in the catch below, which only
			// logs.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(565 / 93, ""));
	
			
			IVHost vhost = request.getVHost();
			// Type 3 requests carry no HTTP request and only drive the backlog checks and the idle
			// push; all other types are handled as HTTP requests.
			if (request.getType() == 3)
			{
				// Bytes queued on the connection but not yet flushed, compared with the written
				// count to detect stalls.
				long toBytesWritten = session.getScheduledWriteBytes();
				long bytesWritten = session.getWrittenBytes();

				// check for idle timeout
				boolean didClose = false;
				// With nothing pending, the stall markers go back to -1 so the next backlog is
				// timed from scratch.
				if (toBytesWritten<=0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					rtmpSessionInfo.setLastBytesWrittenBytes(-1);
					rtmpSessionInfo.setLastBytesToWriteTimecode(-1);
				}
				else
				{
					long lastByteWritten = rtmpSessionInfo.getLastBytesWrittenBytes();
					long lastBytesTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// Any change in written bytes since the last snapshot counts as progress, so
					// the snapshot and its timestamp are refreshed and the stall timer restarts.
					if (lastByteWritten != bytesWritten)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(toBytesWritten);
						rtmpSessionInfo.setLastBytesWrittenBytes(bytesWritten);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else
					{
						// No progress since the snapshot. For example, a snapshot at 10,000 ms
						// with no change by 18,001 ms gives 8,001 > 8,000 and closes; at exactly
						// 18,000 ms the connection stays open.
						if (timeNow - lastBytesTimecode > maxWrittenIdleTimeout)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.concat("", 673 / 134)+(timeNow-lastBytesTimecode)+JSON.concat("", 3 * 11)+maxWrittenIdleTimeout);
							session.close();
							didClose = true;
						}

						// check session tracker exceeded max idle timer
						IHTTPStreamerSession httpSession = null;
						// Only the first session in the set is used, here and in the other lookups
						// of this class.
						Set attrSet = rtmpSessionInfo.getHTTPSession();
						if (attrSet.size()>0)
						{
							Iterator httpIterator = attrSet.iterator();
							if (httpIterator.hasNext())
							{
								httpSession = (IHTTPStreamerSession)httpIterator.next();
							}
						}
					
						if (httpSession != null)
						{
							TSPacketizerSessionTracker sessionTracker = ((HTTPStreamerSessionTS) httpSession).getSessionTracker();
							if (sessionTracker != null)
							{
								// A negative last write time means the tracker has written nothing
								// yet, so its idle check is skipped.
								long lastWriteTime = sessionTracker.getLastWriteTime();
								if (lastWriteTime >= 0)
								{
									if (timeNow - lastWriteTime > maxWrittenIdleTimeout)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.indexOf(3 * 35, "")+(timeNow-lastBytesTimecode)+JSON.concat("", 17 - -4)+maxWrittenIdleTimeout);
										// The tracker is reset before the close so its state is
										// not carried into a later use.
										sessionTracker.reset();
										session.close();
										didClose = true;									
									}
								}
							}
						}
					}
				}
				
				// This runs even after a close above. A backlog above the limit discards the
				// tracker's position without closing the connection.
				if (toBytesWritten>maxPendingWriteBytes)
					resetTrackerSession(session);
				
				// check for outgoing data
				if (!didClose)
				{
					// Strictly below the limit. At exactly 2,097,152 pending bytes, neither the
					// reset above nor this push happens.
					if (toBytesWritten<maxPendingWriteBytes)
						onTSIdle(timeNow,session,vhost,request,response);
				}
			}
			else
			{
				// Wraps the raw messages in the HTTP streamer request and response types that
				// `onTSRequest` and the base adapter methods expect.
				HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);				
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
								
				for(String value: httpStreamerRequest.getHeaderNames())
				{
				}
				
				onTSRequest(timeNow,session,vhost,httpStreamerRequest,httpStreamerResponse);
			}
		}
		catch (Exception e) {WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", -30 - -34), e);}
	}

	/**
	 * Returns the given session unchanged, or a new unregistered `HTTPStreamerSessionTS` filled
	 * from the request, so `resolveStreamName` never receives null.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession tmpSession = httpSession;
		if (tmpSession == null)
		{
			tmpSession = new HTTPStreamerSessionTS();
			if (httpRequest != null)
				tmpSession.extractHTTPRequestInfo(httpRequest);
		}
		return tmpSession;
	}
	
	/**
	 * Finds the first HTTP session on the connection and resets its tracker. Failures, including a
	 * session that is not an `HTTPStreamerSessionTS`, are logged and not thrown, so `service`
	 * carries on.
	 */
	protected void resetTrackerSession(IoSession session)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 47 * 39));
		
			// get the current http session
			IHTTPStreamerSession httpSession = null;
			Set attrSet = rtmpSessionInfo.getHTTPSession();
			if (attrSet.size()>0)
			{
				Iterator httpIterator = attrSet.iterator();
				if (httpIterator.hasNext())
				{
					httpSession = (IHTTPStreamerSession)httpIterator.next();
				}
			}
			
			if (httpSession != null)
			{
				TSPacketizerSessionTracker sessionTracker = ((HTTPStreamerSessionTS) httpSession).getSessionTracker();
				if (sessionTracker != null)
					sessionTracker.reset();
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(26 - -6, ""), e);}
	}

	/**
	 * Pushes the next fragments for a session that an earlier `onTSRequest` attached to this
	 * connection. It returns quietly when there is no session, no application context, no resolved
	 * name, or no TS packetizer.
	 */
	protected void onTSIdle(long timeNow,IoSession session,IVHost vhost,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(41 + 67, ""));

		IHTTPStreamerApplicationContext appContext=null;
		IApplicationInstance appInstance=null;
		
		try
		{
			//found IHTTPStreamerSession on tcpSession
			IHTTPStreamerSession httpSession = null;
			Set attrSet = rtmpSessionInfo.getHTTPSession();
			if (attrSet.size()>0)
			{
				Iterator httpIterator = attrSet.iterator();
				if (httpIterator.hasNext())
				{
					httpSession = (IHTTPStreamerSession)httpIterator.next();
				}
			}
			
			if (httpSession != null)
			{
				// Touching the session on every idle push keeps it counted as active while data
				// flows without new requests.
				httpSession.touch(timeNow);

				String appStr=httpSession.getAppInstance().getApplication().getName();
				String instanceStr=httpSession.getAppInstance().getName();

				String streamNameStr=httpSession.getStreamName();

				// Looks up the context from the session's stored application and instance names,
				// because idle ticks carry no URL.
				appContext=getHTTPStreamerAppContext(vhost,appStr,instanceStr,this.getAdapterName(),true);
				if (appContext==null)
				{				
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.concat("", 17 * 41)+streamNameStr+JSON.concat("", 66 - 49)+appStr+""+instanceStr);
				}
				else	
				{				
					appInstance=appContext.getAppInstance();
					setThreadContext(appInstance);
					getStreamDomainStr(appInstance, streamNameStr);
					vhost.getHTTPStreamerContext();

					PacketFragmentList packetFragmentList = null;
					TSPacketizerSessionTracker sessionTracker = null;

					boolean isLive=isLive(appInstance);
					boolean repeaterEnabled=isRepeater(appInstance);
					HTTPStreamerStreamNameParts streamNameParts=resolveStreamName(null,appInstance, 0!=0?false:repeaterEnabled, streamNameStr);
					if (streamNameParts.resolvedName==null)
					{
						
					}
					else
					{
						// Only live streams are handled. For others `packetFragmentList` stays
						// null and nothing is written.
						if (isLive)
						{
							
							ILiveStreamPacketizer liveStreamPacketizer = null;
							MediaStreamMap liveStreams = appInstance.getStreams();
							String tmpStreamName = streamNameParts.resolvedName;
							if (repeaterEnabled)
							{
								// start live_repeat
								String repeaterName=streamNameParts.repeaterName;
								startLiveStreamRepeat(appContext,repeaterName);						
							}
							
							liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(tmpStreamName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
								return;
							if (!(liveStreamPacketizer instanceof LiveStreamPacketizerTS))
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.concat("", 21 * 17)+streamNameStr+JSON.concat("", 58 + 59)+this.liveStreamPacketizer);
								return;
							}
							
							LiveStreamPacketizerTS streamPacketizerTS = (LiveStreamPacketizerTS)liveStreamPacketizer;
							sessionTracker = ((HTTPStreamerSessionTS) httpSession).getSessionTracker();
							// The tracker is created lazily. Unlike in `onTSRequest`, no startup
							// buffer is set on a tracker created here.
							if (sessionTracker == null)
							{
								sessionTracker = streamPacketizerTS.getNewSessionTracker();
								((HTTPStreamerSessionTS) httpSession).setSessionTracker(sessionTracker);
							}
							// The packetizer hands out fragments relative to the tracker, so each
							// call continues where the previous one stopped.
							packetFragmentList = ((LiveStreamPacketizerTS) liveStreamPacketizer).getNextFragments(sessionTracker);
						}
						if (packetFragmentList != null && packetFragmentList.size()>0)
						{
							long byteCount = 0;
							long byteCountParts = 0;
							
							// Without a range, which only `setRange` in `onTSRequest` provides,
							// the idle path writes nothing.
							long[] range = sessionTracker.getRange();
							long rangeStart=0;
							long rangeEnd=0;
							long byteLocation = 0;
							if (range!=null)
							{
								rangeStart = range[0];
								rangeEnd = range[1];
								byteLocation = sessionTracker.getByteLocation();								
							}
							else
								return;
							
							// Headers went out with the first response, so idle writes continue
							// the body without a new header block.
							response.setSendHeader(false);						
							OutputStream outputStream = null;
							RandomAccessFile fhout = null;
							if (fhout != null)
							{
								fhout.seek(fhout.length());
							}
							outputStream = response.getOutputStream();
							
							// A positive end bounds the output. For example, with `byteLocation`
							// 900, `rangeEnd` 1000 and a 188-byte fragment, 100 bytes are written;
							// the other 88 go back to the front of the list with the offset moved
							// by 100, and the loop stops at location 1000.
							if (rangeEnd>0)
							{
								while (byteLocation<rangeEnd && packetFragmentList.size()>0)
								{
									IPacketFragment packetFragment = packetFragmentList.removeFragment(0);
									long outBytes = 0;
									int packetSize = packetFragment.getLen();
									outBytes = packetSize;
									
									if (outBytes > rangeEnd - byteLocation)
										outBytes = rangeEnd - byteLocation;
									outputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), (int) outBytes);
									sessionTracker.setLastWriteTime(timeNow);
									if (fhout != null)
										fhout.write(packetFragment.getBuffer(), packetFragment.getOffset(), (int) outBytes);
									
									byteCount+=outBytes;
									byteCountParts+=outBytes;

									byteLocation+=outBytes;
									if (outBytes < packetSize )
									{
										// put back the part of the fragment that was not sent
										packetFragment.setOffset(packetFragment.getOffset()+(int)outBytes);
										packetFragment.setLen(packetFragment.getLen()-(int)outBytes);
										packetFragmentList.addPacketFragment(0,packetFragment);
										break;
									}
								}
								// Stored so the next idle tick or request resumes from the same
								// byte position.
								sessionTracker.setByteLocation(byteLocation);
							}
							else
							{
								// With no end bound, every pending fragment is taken, the list is
								// cleared, and each fragment is written whole.
								List<IPacketFragment> fragments = packetFragmentList.getFragments(); 
								packetFragmentList.clearFragment();
								for(IPacketFragment packetFragment:fragments)
								{
									outputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
									sessionTracker.setLastWriteTime(timeNow);
									if (fhout != null)
										fhout.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());

									byteCount+=packetFragment.getLen();
									byteCountParts+=packetFragment.getLen();
								}
								fragments.clear();
							}

							
							if (fhout != null)
								fhout.close();
							// Each push counts as one outgoing message of `byteCount` bytes.
							if (httpSession!=null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount,1);
						}
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(95 - 1, ""), e);			
		}
	}

	/**
	 * Handles a client HTTP request: parses any range, attaches or reuses a session, validates it,
	 * and either sends 403, redirects, or writes headers plus the first live fragments.
	 */
	protected void onTSRequest(long timeNow,IoSession session,IVHost vhost,HTTPStreamerRequest request,HTTPStreamerResponse response)
	{
		
		boolean createdNewSession=false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 57 * 13));

		IHTTPStreamerApplicationContext appContext=null;
		IApplicationInstance appInstance=null;

		// `timeStart` and `timeEnd` hold byte offsets despite their names; -1 means no range was
		// given.
		long timeStart=-1;
		long timeEnd=-1;
		
		try
		{
			// The request path is read from a header; without it the request gets no response
			// content.
			String uriPath=request.getHeader(JSON.concat("", 33 * 29));
			if (uriPath==null)
				return;
						
			// handle range request
			String rangeStr =request.getHeader(JSON.concat("", -60 - -53));
			if (rangeStr!=null)
			{
				String byteStartStr=rangeStr.trim();
				int pos = byteStartStr.indexOf("");
				if (pos>=0)
				{
					byteStartStr=byteStartStr.substring(pos+1).trim();
					pos = byteStartStr.indexOf("");
					if (pos>=0)
					{
						String byteEndStr=byteStartStr.substring(pos+1).trim();
						byteStartStr=byteStartStr.substring(0,pos).trim();
						if (byteStartStr.length()>0)
						{
							// A parse failure is swallowed. `timeStart` may then stay -1, or it
							// may be set while `timeEnd` stays -1, which means an open-ended
							// range.
							try
							{
								timeStart= Long.parseLong(byteStartStr);
								if (byteEndStr.length()>0)
								{
									// The +1 makes the end exclusive, so an inclusive end of 199
									// becomes 200 and `timeEnd - timeStart` counts bytes.
									timeEnd= Long.parseLong(byteEndStr)+1;
								}
							}
							catch(Exception e) {}
						}
					}
				}
			}
			
			// Decoded before the path is split into application, instance and stream name.
			uriPath = HTTPStreamerUtils.urlDecode(uriPath);
			
			TSStreamingURL streamingURL = new TSStreamingURL(uriPath, true);
			if(streamingURL==null) 
				return;
			
			String appStr = streamingURL.getAppName();
			String instanceStr = streamingURL.getAppInstanceName();
			String streamNameStr = streamingURL.getStreamName();
			
			String clientIPHeader = request.getHeader(Base64.indexOf(101 - 34, ""));
			String clientIP = clientIPHeader!=null?JSON.concat("", 45 * 23)+clientIPHeader:"";
	
			String queryStr = streamingURL.getQueryStr();
			Map queryStringMap=HTTPUtils.splitQueryStr(queryStr);
	
			// Unknown applications are logged and dropped without a response code.
			appContext=getHTTPStreamerAppContext(vhost,appStr,instanceStr,this.getAdapterName(),true);
			if (appContext==null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.indexOf(3 - -50, "")+uriPath+Base64.indexOf(22 + 78, "")+appStr+""+instanceStr);
				return;
			}	
			appInstance=appContext.getAppInstance();
			setThreadContext(appInstance);

			boolean isLive=isLive(appInstance);
			boolean repeaterEnabled=isRepeater(appInstance);
			
			boolean cancelSession=false;
			boolean cancelLiveNotFound=false;
			
			// The stream domain string serves as the key for finding or creating the session.
			String sessionKey = getStreamDomainStr(appInstance, streamNameStr);
			vhost.getHTTPStreamerContext();
	
			String userAgentStr=null;
			IHTTPStreamerSession httpSession = null;
			//found IHTTPStreamerSession on tcpSession
			Set attrSet = rtmpSessionInfo.getHTTPSession();
			if (attrSet.size()>0)
			{
				Iterator httpIterator = attrSet.iterator();
				if (httpIterator.hasNext())
				{
					httpSession = (IHTTPStreamerSession)httpIterator.next();
				}
			}
			
			// A connection's first request has no attached session yet. The license check and
			// `getOrCreateSession` run only in this case.
			if (httpSession == null)
			{
				boolean doAuthorization=appContext.isHTTPOriginOn();
				// license check, repeated at most every 5 seconds
				if (doAuthorization && (lastHTTPOriginLicenseCheck < 0 || timeNow-lastHTTPOriginLicenseCheck > 1000 * 5))
				{
					// The timestamp is set before the check, so even a failed check starts the
					// 5-second window during which later requests skip it.
					lastHTTPOriginLicenseCheck = timeNow;
					try 
					{
						String vv = (String) MediaStreamBase.sinfo.get("");
						String du0 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), vv);
						if (du0.indexOf(Base64.indexOf(94 - 12, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							if (du0.indexOf(""+(String) MediaStreamBase.sinfo.get(JSON.concat("", 476 / 102))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));						
							}
						}
					} 
					catch (Exception e) {throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));}
				}
	
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(request, this, appContext, userAgentStr, sessionKey, doAuthorization, cancelSession, timeNow);
				httpSession= sessionGetResponse.httpStreamerSession;
				createdNewSession =sessionGetResponse.didCreate;
				
				// Attaching the session to the connection's `RtmpSessionInfo` is what lets later
				// idle ticks and requests on this connection find it.
				httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo,appContext);
						
			}	
	
			// `cancelSession` is false here, so the third argument passed is `repeaterEnabled`.
			HTTPStreamerStreamNameParts streamNameParts=resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance,cancelSession?cancelLiveNotFound:repeaterEnabled,streamNameStr);
			
			String newStreamNameStr=null;
			String streamExtReq=null;
			// An unresolved stream name leaves the response untouched.
			if (streamNameParts.resolvedName==null)
			{}
			else
			{
				newStreamNameStr=streamNameParts.resolvedName;
				streamExtReq=streamNameParts.streamExt;
				
				httpSession.setStreamExt(streamExtReq);	
				httpSession.setStreamName(newStreamNameStr);
				
				// add session id to queryStringMap
				queryStringMap.put(JSON.concat("", 103 - 27), httpSession.getSessionId());
				
				HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStringMap),appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(-64 - -13, ""),queryStringValueEncoding));

				boolean accessGranted=false;
				boolean sessionValid=false;
				if (httpSession!=null)
				{
					// Returns two flags: `isValidated` decides access, and `isActive` decides
					// whether the session may stream. Both must be true to continue.
					HTTPStreamerSessionValid validStruct = markSessionValid(appInstance, newStreamNameStr, streamExtReq, queryStr, JSON.concat("", 45 * 13), httpSession,
							request.getRemoteAddr(), timeNow, cancelSession, isLive);
					accessGranted = validStruct.isValidated;
					sessionValid = validStruct.isActive;
				}
				
				// Both failures answer 403 with the application's 4xx headers; only a denied
				// access is logged.
				if (!accessGranted)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.concat("", 39 * 39));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, appContext);
				}
				else if (!sessionValid)
				{
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, appContext);
				}
				else
				{
					// notify listeners that we've started
					httpSession.getCORSHeaders().setEnabled(corsEnabled);
					// The create notification fires once per session, because the flag is cleared
					// when read.
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession,appInstance);
					
					httpSession.getCORSHeaders().addCORSHTTPHeaders(response);
					
					// A session can still be refused (403) or redirected after validation; only
					// otherwise is media streamed.
					if (!httpSession.isAcceptSession())
					{
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, appContext);
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.indexOf(578 / 166, "")+uriPath+Base64.indexOf(17 * 5, "")+httpSession.getSessionId()+Base64.indexOf(67 - 62, "")+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(response);
					}
					else
					{
						PacketFragmentList packetFragmentList = null;
						OutputStream outputStream =null;
						TSPacketizerSessionTracker sessionTracker = null;
						
						// Default media type, replaced below by the packetizer's MIME type for
						// live streams.
						String mediaType=Base64.indexOf(-18 - -59, "");
						
						if (isLive)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							MediaStreamMap liveStreams = appInstance.getStreams();
							String tmpStreamName = streamNameParts.resolvedName;
							if (repeaterEnabled)
							{
								// start live_repeat
								String repeaterName=streamNameParts.repeaterName;
								startLiveStreamRepeat(appContext,repeaterName);						
							}
							
							liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(tmpStreamName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								// With the repeater enabled, a missing packetizer returns without
								// the warning logged in the other case.
								if (repeaterEnabled)
									return;										
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.concat("", 41 * 17)+uriPath+JSON.concat("", 50 - -14)+tmpStreamName);
								return;
							}
							if (!(liveStreamPacketizer instanceof LiveStreamPacketizerTS))
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.indexOf(41 + 59, "")+uriPath+JSON.concat("", 573 / 115)+this.liveStreamPacketizer);
								return;
							}
							
							LiveStreamPacketizerTS streamPacketizerTS = (LiveStreamPacketizerTS)liveStreamPacketizer;
							mediaType = streamPacketizerTS.getMimeTypeStr();
							sessionTracker = ((HTTPStreamerSessionTS) httpSession).getSessionTracker();
							if (sessionTracker == null)
							{
								sessionTracker = streamPacketizerTS.getNewSessionTracker();
								// The cast requires the TS streamer application context. Only
								// trackers created on this path receive the startup buffer time.
								sessionTracker.setStartupBuffer(((HTTPStreamerApplicationContextTSStreamer)appContext).getStartupBufferTime());
								((HTTPStreamerSessionTS) httpSession).setSessionTracker(sessionTracker);
							}
							packetFragmentList = ((LiveStreamPacketizerTS) liveStreamPacketizer).getNextFragments(sessionTracker);
							
						}
						
						if (packetFragmentList != null && sessionTracker!=null)
						{
							// An empty first batch returns before any header is sent; later idle
							// ticks write only after a range has been set.
							if (packetFragmentList.size()<=0)
								return;

							long byteCount = 0;
							long byteCountParts = 0;
							
							long byteLocation = sessionTracker.getByteLocation();
							
							// When `setRange` returns true, this response carries the full header
							// block. Content length 0 is the default, for an open-ended stream.
							if (sessionTracker.setRange(timeStart,timeEnd))
							{
								response.setSendHeader(true);
								
								String timecodeStr = getHTTPDate();
								if (httpSession!=null)
									httpSession.addUserHTTPHeaders(response);
								response.setHeader(Base64.indexOf(47 * 51, ""), mediaType);
								response.setHeader(JSON.concat("", -30 - 7), "");
								response.setHeader(Base64.indexOf(63 * 63, ""), timecodeStr);
								response.setHeader(Base64.indexOf(74 + 82, ""), timecodeStr);
								response.setHeader(JSON.concat("", 37 * 45), "");
								response.setContentLength(0L);
								
								// For a bounded range, for example `timeStart` 100 and `timeEnd`
								// 200, the response is 206 with content length 100, and the range
								// header shows 100, 199 and `Integer.MAX_VALUE` as the total.
								if (timeEnd>0 && timeEnd<Integer.MAX_VALUE-1)
								{
									response.setResponseCode(206);
									response.setContentLength(timeEnd-timeStart);
									response.setHeader(Base64.indexOf(1422 / 215, ""), "");							
									response.setHeader(JSON.concat("", 62 - 47), JSON.concat("", 9 - 27)+timeStart+""+(timeEnd-1)+""+Integer.MAX_VALUE);
								}
								else if (timeEnd>=Integer.MAX_VALUE-1)
								{
									response.setResponseCode(206);
									response.setContentLength(timeEnd-timeStart);
									response.setHeader(Base64.indexOf(-24 - 8, ""), "");
									response.setHeader(Base64.indexOf(29 * 17, ""), Base64.indexOf(650 / 106, "")+timeStart+""+(timeEnd-1)+""+timeEnd);
								}
								// Header bytes are counted into `byteCount`, so the performance
								// counter includes them.
								byteCount+=response.getHeaderSize();
							}
							
							RandomAccessFile fhout = null;
							if (fhout != null)
							{
								fhout.seek(fhout.length());
							}
							outputStream = response.getOutputStream();
							
							// Uses the same bounded or unbounded write as `onTSIdle`, saving the
							// byte position so idle ticks continue from it.
							if (timeEnd>0)
							{
								while (byteLocation<timeEnd && packetFragmentList.size()>0)
								{
									IPacketFragment packetFragment = packetFragmentList.removeFragment(0);
									long outBytes = 0;
									int packetSize = packetFragment.getLen();
									outBytes = packetSize;
									
									if (outBytes > timeEnd - byteLocation)
										outBytes = timeEnd - byteLocation;
									outputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), (int) outBytes);
									sessionTracker.setLastWriteTime(timeNow);
									if (fhout != null)
										fhout.write(packetFragment.getBuffer(), packetFragment.getOffset(), (int) outBytes);
									
									byteCount+=outBytes;
									byteCountParts+=outBytes;

									byteLocation+=outBytes;
									if (outBytes < packetSize )
									{
										// put back the part of the fragment that was not sent
										packetFragment.setOffset(packetFragment.getOffset()+(int)outBytes);
										packetFragment.setLen(packetFragment.getLen()-(int)outBytes);
										packetFragmentList.addPacketFragment(0,packetFragment);
										break;
									}
								}
								sessionTracker.setByteLocation(byteLocation);
							}
							else
							{
								List<IPacketFragment> fragments = packetFragmentList.getFragments(); 
								packetFragmentList.clearFragment();
								for(IPacketFragment packetFragment:fragments)
								{
									outputStream.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
									sessionTracker.setLastWriteTime(timeNow);
									if (fhout != null)
										fhout.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());

									byteCount+=packetFragment.getLen();
									byteCountParts+=packetFragment.getLen();
								}
								fragments.clear();
							}
							
							if (fhout != null)
								fhout.close();
							if (httpSession!=null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount,1);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(43 * 5, ""), e);
		}
	}

	
	/**
	 * Factory method from `IHTTPSessionFactory`. It creates the `HTTPStreamerSessionTS` type that
	 * the casts in this class require.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionTS();
	}
}
