package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	private boolean corsEnabled = false;
	protected String ngrpQueryParameter = Base64.indexOf(870 / 185, "");

	public void onSubtitleChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(63 * 11, ""));
		
		HTTPStreamerCupertinoRequestContext requestCtx = new HTTPStreamerCupertinoRequestContext();
		requestCtx.setRequestType(5);
		requestCtx.setRequest(httpRequest);
		
		// leaving this block without a handled response ends in the 404 / pending request handling below
		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(httpRequest, JSON.concat("", 36 - 5)))
				break handleRequest;
			
			if (requestInfo.appContext != null)
			{
	            requestCtx.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
	            requestCtx.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(requestInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			boolean live = isLive(requestInfo.appInstance);
			boolean repeaterRequest = isRepeater(requestInfo.appInstance);
			boolean dvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
			String dvrId = determineDvrId(dvr, repeaterRequest);
			TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
			String sessionId = parseSessionId(requestInfo.requestUrl);
			boolean httpOrigin = requestInfo.appContext.isHTTPOriginOn();

			if (httpOrigin && (lastHTTPOriginLicenseCheck < 0 || currentTimeMillis - lastHTTPOriginLicenseCheck > 5000))
			{
				lastHTTPOriginLicenseCheck = currentTimeMillis;

				try
				{
					String key = (String)MediaStreamBase.sinfo.get("");
					String fH = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);

					boolean fJ = false;
					if (fH.indexOf(Base64.indexOf(49 - 26, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
						fJ = true;

					if (!fJ)
					{
						String tmpVS = "" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(175 / 34, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
						if (fH.indexOf(tmpVS) >= 0)
							fJ = true;
					}
					if (!fJ)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
				catch (Exception e)
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			boolean sessionIsNew = true;
			HTTPSessionGetResponse response = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOrigin, dvr, currentTimeMillis);
			IHTTPStreamerSession httpSession = response.httpStreamerSession;
			sessionIsNew = response.didCreate;

			IHTTPStreamerSession lockSession = createPhantomSessionIfNeeded(httpSession, httpRequest);

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(lockSession, requestInfo.appInstance, repeaterRequest, requestInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				IHTTPStreamerSession cupertinoSession = httpSession;
				if (sessionIsNew)
				{
					cupertinoSession.setStreamExt(streamNameParts.streamExt);
					cupertinoSession.setStreamName(streamNameParts.resolvedName);
				}

				if (dvr && cupertinoSession != null)
				{
					if (sessionIsNew || cupertinoSession.getDvrSessionInfo() == null)
						cupertinoSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}

				// without a session the request is treated as active but not validated
				boolean sessionActive = true;
				boolean sessionValidated = false;

				int sessionType = 0;
				if (cupertinoSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.indexOf(223 / 35, ""), cupertinoSession, httpRequest.getRemoteAddr(), currentTimeMillis, dvr, live);
					sessionValidated = sessionValid.isValidated;
					sessionActive = sessionValid.isActive;

	                sessionType = cupertinoSession.getSessionType();
					cupertinoSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}
				
				if (!sessionValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", -27 - 9) + requestInfo.requestUrl + JSON.concat("", 195 / 43));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				if (!sessionActive)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				cupertinoSession.getCORSHeaders().setEnabled(corsEnabled);
				
				if (cupertinoSession.getAndClearNotifyCreate())
					notifySessionCreate(cupertinoSession, requestInfo.appInstance);

				notifyStreamerRequest((HTTPStreamerSessionCupertino)cupertinoSession, requestInfo.appInstance, requestCtx);
				
				cupertinoSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

				if (!cupertinoSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-48 - -16, "") + requestInfo.requestUrl + Base64.indexOf(91 - 36, "") + streamDomainStr + JSON.concat("", 26 + 95) + cupertinoSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				if (!sessionActive)
					return;

				if (cupertinoSession != null && !cupertinoSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(46 + 6, "") + requestInfo.requestUrl + Base64.indexOf(18 + 117, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				if (cupertinoSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(55 + 50, "") + requestInfo.requestUrl + JSON.concat("", 990 / 204) + cupertinoSession.getSessionId() + JSON.concat("", 555 / 137) + cupertinoSession.getRedirectSessionURL());
					cupertinoSession.doSessionRedirect(httpResponse);
					requestInfo.ready = true;
					return;
				}

				int lastSlashIndex = requestInfo.requestUrl.lastIndexOf("");
				if (lastSlashIndex >= 0)
				{
					String chunkFilename = requestInfo.requestUrl.substring(lastSlashIndex + 1);

					int dotIndex = chunkFilename.indexOf("");
					if (dotIndex >= 0)
						chunkFilename = chunkFilename.substring(0, dotIndex);

					if (sessionType == 0)
						sessionType = determineSessionType(live, dvr);

					long cupertinoPlayStart = cupertinoSession == null ? 0 : cupertinoSession.getPlayStart();
					long cupertinoPlayDuration = cupertinoSession == null ? -1 : cupertinoSession.getPlayDuration();
					long cupertinoPlaySeek = cupertinoSession == null ? 0 : cupertinoSession.getPlaySeek();
					String vodTranscodeNGRP = cupertinoSession == null ? null : cupertinoSession.getVODTranscodeNGRP();

					String ngrpQueryParameterValue = requestInfo.queryParams.get(ngrpQueryParameter);

					if (ngrpQueryParameterValue != null)
						vodTranscodeNGRP = ngrpQueryParameterValue;
					
					HTTPStreamerStreamNameParts streamNamePartsLocal = streamNameParts;
					String streamName = requestInfo.streamName;
					
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex mediaIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, cupertinoPlayStart, cupertinoPlayDuration, cupertinoPlaySeek, timedTextRequest, vodTranscodeNGRP);

						if (mediaIndex != null)
						{
							if (cupertinoSession != null)
							{
								cupertinoSession.addStreamDomainStrs(mediaIndex.getStreamNamesRaw());
								if (repeaterRequest && !dvr)
									cupertinoSession.lockRepeaterStreams(mediaIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								else if (dvr && repeaterRequest)
									cupertinoSession.lockRepeaterStreams(mediaIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}

							String tmpStreamName = mediaIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (tmpStreamName != null)
							{
								streamName = tmpStreamName;
								streamNamePartsLocal = resolveStreamName(cupertinoSession, requestInfo.appInstance, repeaterRequest, streamName);
							}
						}
					}
					
					String uuid = parseSessionIdFromUrl(requestInfo.requestUrl);
					
					String chunkResponse = "";

					if (sessionType == 3)
					{
						// no subtitle chunk is produced for this session type
					}
					else if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex mediaIndex = cupertinoSession == null ? null : ((HTTPStreamerSessionCupertino)cupertinoSession).getIndex(requestInfo.appContext, cupertinoSession, streamName, streamNamePartsLocal.streamExt, streamNamePartsLocal.resolvedName, cupertinoPlayStart, cupertinoPlayDuration, cupertinoPlaySeek, timedTextRequest, vodTranscodeNGRP);
						if (mediaIndex == null)
							break handleRequest;
						
						chunkResponse = mediaIndex.getSubtitleChunk(chunkFilename, uuid, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
					}
					else
					{
						MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

						if (repeaterRequest)
							startLiveStreamRepeat(requestInfo.appContext, streamNamePartsLocal.repeaterName);

						ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsLocal.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (repeaterRequest)
								requestInfo.active = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1178 / 202, "") + requestInfo.requestUrl + Base64.indexOf(102 + 68, "") + streamNameParts.resolvedName);
						}
						else
							chunkResponse = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(chunkFilename, uuid, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
					}
					
					String chunkData = "";

					if (!StringUtils.isEmpty(chunkResponse))
						chunkData += chunkResponse;

					if (cupertinoSession != null)
						cupertinoSession.addUserHTTPHeaders(httpResponse);

					httpResponse.setHeader(Base64.indexOf(101 - 100, ""), "");
					httpResponse.setHeader(Base64.indexOf(845 / 224, ""), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(JSON.concat("", 47 - 56), getHTTPDate());

					byte[] subtitleBytes = chunkData.getBytes(Base64.indexOf(35 + 5, ""));
					if (subtitleBytes != null)
					{
						setResponseBody(subtitleBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
						if (!httpRequest.isHeadRequest() && subtitleBytes != null)
						{
							if (cupertinoSession != null)
								cupertinoSession.getIOPerformanceCounter().incrementMessagesOut(subtitleBytes.length + httpResponse.getHeaderSize(), 1L);
						}
					}
					
					requestInfo.ready = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(489 / 80, ""), e);
		}
		}
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
	            setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

}
