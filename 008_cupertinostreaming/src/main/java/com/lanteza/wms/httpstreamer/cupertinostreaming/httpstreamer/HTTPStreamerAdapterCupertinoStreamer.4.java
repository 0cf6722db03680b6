package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	private boolean corsEnabled = false;

	protected String keyMimeType = Base64.indexOf(-18 - -43, ""); 
	
	protected String playStartQueryParameter = JSON.concat("", 544 / 121);
	protected String dvrPlaylistStartQueryParameter = JSON.concat("", 3 + 17);
	
	protected String playDurationQueryParameter = JSON.concat("", 104 + 79);
	protected String playSeekQueryParameter = JSON.concat("", 70 + 67);
	protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 528 / 102);
	protected String ngrpQueryParameter = Base64.indexOf(870 / 185, "");

	public String getCaptionFileName(IHTTPStreamerCupertinoIndex indexFile)
	{
		if (indexFile instanceof HTTPStreamerCupertinoIndexPlaylist)
		{
			HTTPStreamerCupertinoIndexPlaylist playlist = (HTTPStreamerCupertinoIndexPlaylist)indexFile;
			List nodes = playlist.getCaptionNodes().values();
			if (!nodes.isEmpty())
			{
				HTTPStreamerCupertinoIndexPlaylist.CaptionNode node = (HTTPStreamerCupertinoIndexPlaylist.CaptionNode)nodes.get(0);
				return node.getStreamName();
			}	
		}
		return null;
	}
	
	public void onEncKey(long startTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", 58 + 36));

		IHTTPStreamerSession httpSession = null;

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		CupertinoEncInfo encInfo = null;
		
		// leaving this block without a response falls through to the pending/404 handling below
		keyRequest:
		try
		{
			if (!requestInfo.parseRequest(req, JSON.concat("", 872 / 197)))
				break keyRequest;

			setThreadContext(requestInfo.appInstance);

			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 10 - -52)+requestInfo.requestUrl+JSON.concat("", 55 * 9));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.ready = true;
				return;
			}

			String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			boolean isLive = this.isLive(requestInfo.appInstance); 
			boolean isRepeater = this.isRepeater(requestInfo.appInstance);

			boolean isDvr = updateDvrPlaylistParameters(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

			String dvrId = determineDvrId(isDvr, isRepeater);
			
			TimedTextRequest captionRequest = buildCaptionRequest(requestInfo);
			
			String id = parseSessionId(requestInfo.requestUrl);			
			
			boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
			
			if (isHTTPOriginOn)
			{
				if (lastHTTPOriginLicenseCheck < 0 || startTime - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = startTime;
					
					try
					{
						String ipname = (String)MediaStreamBase.sinfo.get("");
						String processedLicenseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ipname);
						if (processedLicenseKey.indexOf(Base64.indexOf(108 + 109, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && processedLicenseKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(41 * 59, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}

					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			HTTPSessionGetResponse ret = getOrCreateSession(req, this, requestInfo.appContext, id, streamDomainStr, isHTTPOriginOn, isDvr, startTime);			
			httpSession = ret.httpStreamerSession;
			boolean bCreated = ret.didCreate;

			httpSession.getCORSHeaders().setEnabled(corsEnabled);
			httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);
			
			HTTPStreamerStreamNameParts streamNameParts = null;
			IHTTPStreamerCupertinoIndex indexFile = null;
			String streamName = requestInfo.streamName;
			
			streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			
			if (streamNameParts.resolvedName != null)
			{
				if (bCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}

				
				boolean validated = false;
				boolean activeuser = false;
				if (httpSession != null)
				{
					// check to see if this is still a valid user.
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.indexOf(45 * 63, ""), httpSession, req.getRemoteAddr(), startTime, isDvr, isLive);
					validated = sessionValid.isValidated;
					activeuser = sessionValid.isActive;
					
					httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}

				if (httpSession != null)
				{
					if (!validated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", -101 + 108)+requestInfo.requestUrl+Base64.indexOf(21 * 35, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.ready = true;
						return;						
					}
					if (!activeuser)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.ready = true;
						return;
					}
				}

				long playStart = httpSession == null?0L:httpSession.getPlayStart();
				long playDuration = httpSession == null?-1L:httpSession.getPlayDuration();
				long playSeek = httpSession == null?0L:httpSession.getPlaySeek();
				String ngrp = httpSession == null?null:httpSession.getVODTranscodeNGRP();
				
				String ngrpVal = requestInfo.queryParams.get(ngrpQueryParameter); 
				if (ngrpVal != null)
					ngrp = ngrpVal;
				
				String playstart_s = requestInfo.queryParams.get(playStartQueryParameter);
				if (playstart_s == null && isDvr)
					playstart_s = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
					
				if (playstart_s != null)
				{
					try
					{
						playStart = Long.parseLong(playstart_s);
					}
					catch(Exception e)
					{
					}
				}
				
				String playduration_s = requestInfo.queryParams.get(playDurationQueryParameter);
				if (playduration_s == null && isDvr)
					playduration_s = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
					
				if (playduration_s != null)
				{
					try
					{
						playDuration = Long.parseLong(playduration_s);
					}
					catch(Exception e)
					{
					}
				}
				
				String playseek_s = requestInfo.queryParams.get(playSeekQueryParameter);
				if (playseek_s != null)
				{
					try
					{
						playSeek = Long.parseLong(playseek_s);
					}
					catch(Exception e)
					{
					}
				}

				if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					indexFile = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
					if (indexFile != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(indexFile.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(indexFile.getStreamNames(), liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(indexFile.getStreamNames(), dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
						}
						
						String multiStreamName = indexFile.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
						if (multiStreamName != null)
						{
							streamName = multiStreamName;
							streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
						}
					}
				}

				encInfo = null;

				if (isDvr)
				{
					boolean dvrProperty = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 1142 / 213), false);

					String dvrStreamName = streamNameParts.resolvedName;

					IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, !dvrProperty);

					if (sm == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(49 * 63, "")+requestInfo.requestUrl+Base64.indexOf(23 * 35, "")+dvrStreamName);
						break keyRequest;
					}					

					String dvrStreamVersion = getOrDetermineDvrStreamVersion(sm, httpSession, dvrStreamName);

					if (sm.getStreamStore(dvrStreamVersion) == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 10 - 28)+requestInfo.requestUrl+JSON.concat("", 27 - -51)+dvrStreamName+""+dvrStreamVersion);
						break keyRequest;
					}

					if (sm instanceof DvrStreamManagerBase)
					{
						List<IDvrEncryptionInfo> encList = ((DvrStreamManagerBase)sm).getCurrentEncryptions();
						
						if (encList.isEmpty())
							break keyRequest;
						
						Iterator<IDvrEncryptionInfo> itrList = encList.iterator();
						while(itrList.hasNext())
						{
							IDvrEncryptionInfo encInfoTest = itrList.next();
							if (encInfoTest instanceof CupertinoEncInfo)
							{
								encInfo = (CupertinoEncInfo)encInfoTest;
								break;
							}
						}						
					}
					
					if (encInfo == null)
						break keyRequest;
				}
				else if (isLive)
				{
					ILiveStreamPacketizer lsp = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
					if (lsp == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1436 / 233, "")+requestInfo.requestUrl+JSON.concat("", -3 - -53)+liveStreamPacketizer);
						break keyRequest;
					}					

					encInfo = ((LiveStreamPacketizerCupertino)lsp).getEncryptionInfo();
				}
				else
				{
					indexFile = httpSession == null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
					if (indexFile == null)
						break keyRequest;
										
					encInfo = indexFile.getEncInfo();
				}

				if (encInfo == null || !encInfo.isInternal())
					break keyRequest;
				
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);

				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 102 + 3)+requestInfo.requestUrl+Base64.indexOf(783 / 140, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				else if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 304 / 76)+requestInfo.requestUrl+Base64.indexOf(-25 - -50, "")+httpSession.getSessionId()+JSON.concat("", 9 * 3)+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					requestInfo.ready = true;
					return;
				}

				byte[] keyBytes = encInfo.getEncKeyBytes();
				if (keyBytes != null)
				{
					requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, keyBytes);
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);

					resp.setHeader(Base64.indexOf(-44 - 13, ""), keyMimeType);
					resp.setHeader(Base64.indexOf(21 + 12, ""), requestInfo.appContext.getCacheControlEncKey());
					resp.setHeader(JSON.concat("", 55 * 57), getHTTPDate());
					
					resp.getOutputStream().write(keyBytes);

					if (keyBytes != null && httpSession != null)
						httpSession.getIOPerformanceCounter().incrementMessagesOut(keyBytes.length+resp.getHeaderSize(), 1L);
					requestInfo.ready = true;
					return;
					
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 764 / 139), e);
		}
		
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
			{
				// add pending request
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}
}
