package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	private boolean corsEnabled = false;
	protected boolean queryStringValueEncoding = true;
	protected String playlistMimeType = JSON.concat("", 1432 / 210);

	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{			
		RequestInfo reqInfo = new RequestInfo();		
	
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 7 * 59));			
				
		HTTPStreamerCupertinoRequestContext reqCntx = new HTTPStreamerCupertinoRequestContext();	
		reqCntx.setRequest(req);
		
		String captionFileName = null;

		// leaving this block without a response falls through to the pending / not-found handling below
		requestBlock:
		{
		try
		{
			if (reqInfo.parseRequest(req, JSON.concat("", 61 - -8)))
			{	
				if (reqInfo.appContext != null)
				{
					reqCntx.setRelativePlaylistItems(reqInfo.appContext.isRelativePlaylistItems());
					reqCntx.setRelativePlaylistPlaylists(reqInfo.appContext.isRelativePlaylistPlaylists());
				}

				if (reqInfo.streamingUrl.isChunkList())
					reqCntx.setRequestType(2);
				else
					reqCntx.setRequestType(1);

				setThreadContext(reqInfo.appInstance);
		
				
				String requestDomain = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				String sessionIdRequest = parseSessionId(reqInfo.requestUrl, reqInfo.queryStr);
		
				boolean isOriginRequest = reqInfo.appContext.isHTTPOriginOn();
				// re-check the HTTP origin license at most every five seconds
				if (isOriginRequest && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;		
					
					try {
						String k = (String)MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k);
						if (sinfo.indexOf(JSON.concat("", 90 + 19) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && sinfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 43 - 15)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));		
						
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}		
		
				boolean isIndexRequest = !reqInfo.streamingUrl.isChunkList();
				
				boolean isLiveRequest = isLive(reqInfo.appInstance);
				boolean repeaterRequest = isRepeater(reqInfo.appInstance);
				boolean dvrRequest = updateDvrPlaylistParameters(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
				String dvrStoreName = determineDvrId(dvrRequest, repeaterRequest);			
				
				boolean isPersistantSession = reqInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(506 / 102, ""), false);
				
				HTTPSessionGetResponse result = getOrCreateSession(req, this, reqInfo.appContext, sessionIdRequest, requestDomain, isOriginRequest, dvrRequest, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = result.httpStreamerSession;
						
				boolean sessionCreated = result.didCreate;
		
				DvrPlaylistRequest playlistItemRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				
				TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);
		
				HTTPStreamerStreamNameParts streamNameOnDisk = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), reqInfo.appInstance, repeaterRequest, reqInfo.streamName);		
				
				if (streamNameOnDisk.resolvedName == null)
					break requestBlock;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(14 + 53, "")
							+ reqInfo.requestUrl + JSON.concat("", -34 - -64)
							+ reqInfo.appName + "" + reqInfo.appInstanceName);

					break requestBlock;
				}
				
				if (dvrRequest && repeaterRequest)
				{
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, 0, 0, 0, captionRequest, null);
						
						if (index != null)
						{
							List<String> streamNames = index.getStreamNames();					
							for (int i = 0; i < streamNames.size(); i++)
							{
								String streamName = streamNames.get(i);
								HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), reqInfo.appInstance, repeaterRequest, streamName);
								if (streamNameParts.resolvedName == null)
									break;

								if (repeaterRequest)
									startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);													
							}						
						}
						
					}
					else
					{
						if (streamNameOnDisk.resolvedName == null)
							break requestBlock;
						
						if (repeaterRequest)
							startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);													
					}									
				}				

				if (dvrRequest)
				{
					if (!sessionCreated)
					{
						if (httpStreamerSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								playlistItemRequest = dvrSessionInfo.getPlaylistRequest();
								playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							}
						}						
					}
					else
					{
						if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
						{
							if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, 0, 0, 0, captionRequest, null);
		
								List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
								List<Long> bitrateSortedList = new ArrayList<Long>();
								if (index != null)
								{
									List<Long> bitrates = index.getStreamBitrates();
									List<String> streamNames = index.getStreamNames();					
									for (int i = 0; i < streamNames.size(); i++)
									{
										long bitrate = bitrates.get(i);
										String streamName = streamNames.get(i);
										IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamName, !isPersistantSession);
										if (manager == null)
										{
											if (repeaterRequest || isPersistantSession)
												reqInfo.active = true;
											else
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 36 + 94), JSON.concat("", 47 * 43), reqInfo.requestUrl, streamName));
											continue;
										}										
										String streamVersion = getOrDetermineDvrStreamVersion(manager, httpStreamerSession, streamName);
										IDvrStreamStore storeObj = manager.getStreamStore(streamVersion);
										if (storeObj == null || !storeObj.isLoaded())
										{										
											if (repeaterRequest)
												reqInfo.active = true;
											else
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 664 / 100), Base64.indexOf(-49 - -63, ""), reqInfo.requestUrl, streamName, streamVersion));
											continue;
										}
										streamStoreList.add(storeObj);
										bitrateSortedList.add(bitrate);
									}

									if (!streamStoreList.isEmpty())
									{
										if (playlistItemRequest == null)
											playlistItemRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, streamStoreList, reqInfo.queryParams);

										if (playlistAlignment == null)
											playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, bitrateSortedList, streamStoreList);										
									}
								}									
							}
						}
						else
						{
							IDvrStreamManager storeMgr = null;
							IDvrStreamStore streamStore = null;
							String streamFileName = streamNameOnDisk.resolvedName;
							storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFileName, !isPersistantSession);
							if (storeMgr == null)
							{
								if (repeaterRequest || isPersistantSession)
									reqInfo.active = true;
								else
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 442 / 118), JSON.concat("", 467 / 94), reqInfo.requestUrl, streamFileName));
								break requestBlock;
							}
							String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFileName);
							streamStore = storeMgr.getStreamStore(streamVersion);									
							if (streamStore == null || !streamStore.isLoaded())
							{										
								if (repeaterRequest)
									reqInfo.active = true;
								else
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 90 + 84), Base64.indexOf(981 / 236, ""), reqInfo.requestUrl, streamFileName, streamVersion));
								break requestBlock;
							}
							if (playlistItemRequest == null)
								playlistItemRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, streamStore, reqInfo.queryParams);										
						}
										
					}

					if (reqInfo.active)
						break requestBlock;
				}


				if (sessionCreated)
				{
					httpStreamerSession.setStreamExt(streamNameOnDisk.streamExt);
					httpStreamerSession.setStreamName(streamNameOnDisk.resolvedName);
				}				
		
				if (dvrRequest && httpStreamerSession != null)
				{
					if (sessionCreated || httpStreamerSession.getDvrSessionInfo() == null)
					{
						String playlistAlignmentId = null;
						if (playlistAlignment != null)
							playlistAlignmentId = playlistAlignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStoreName, null, playlistItemRequest, playlistAlignmentId));			
					}
		
				}
		
				Map<String, String> queryParamMap = filterQueryParameters(reqInfo.appInstance, reqInfo.appContext.filterQueryStr(reqInfo.queryParams));
				String queryStr = HTTPUtils.assembleQueryStr(queryParamMap, reqInfo.appInstance.getHTTPStreamerProperties().getPropertyBoolean(JSON.concat("", 43 - 10), queryStringValueEncoding));
						
				if (httpStreamerSession != null)
					httpStreamerSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);

				if (dvrRequest && repeaterRequest && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) != 2)
				{
					if (repeaterRequest)
						startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);
												
					IDvrStreamManager storeMgr = null;
					IDvrStreamStore streamStore = null;
					String streamFileName = streamNameOnDisk.resolvedName;
					storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFileName, false);
					if (storeMgr == null)
					{
						if (repeaterRequest || isPersistantSession)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(22 - -45, ""), JSON.concat("", 33 * 13), reqInfo.requestUrl, streamFileName));
						break requestBlock;
					}
					String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFileName);	
					streamStore = storeMgr.getStreamStore(streamVersion);
					if (streamStore == null || !streamStore.isLoaded())
					{
						if (repeaterRequest)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(69 - 15, ""), Base64.indexOf(8 - -52, ""), reqInfo.requestUrl, streamFileName, streamVersion));						
						break requestBlock;
					}
				}
				else if (isLiveRequest && (repeaterRequest && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) != 2))
				{
					MediaStreamMap streams = reqInfo.appInstance.getStreams();

					if (repeaterRequest)
						startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
					
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						if (repeaterRequest)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 4 - -54)
									+ reqInfo.requestUrl + Base64.indexOf(53 * 59, "")
									+ streamNameOnDisk.resolvedName);
						break requestBlock;
					}
				}
		
				boolean validSession = false;
				boolean activeSession = false;
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid hssv = markSessionValid(reqInfo.appInstance, streamNameOnDisk.resolvedName, streamNameOnDisk.streamExt, reqInfo.queryStr, Base64.indexOf(556 / 89, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest, isLiveRequest);

					validSession = hssv.isValidated;
					activeSession = hssv.isActive;			
				}
				if (!validSession)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 7 - -57) + reqInfo.requestUrl + Base64.indexOf(-39 + 74, ""));				
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
				if (!activeSession)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
					
				httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, reqInfo.appInstance);		
					
				notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, reqInfo.appInstance, reqCntx);
				
				httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(resp);
		
				long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
				long playSeek = httpStreamerSession==null?0:httpStreamerSession.getPlaySeek();
		
				String ngrpStr = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
				if (reqInfo.ngrpStr != null)
					ngrpStr = reqInfo.ngrpStr;				
		
				if (reqInfo.playStartStr != null)
				{
					try { playStart = Long.parseLong(reqInfo.playStartStr); } catch(Exception e) {}
				}
				if (reqInfo.playDurationStr != null)
				{
					try { playDuration = Long.parseLong(reqInfo.playDurationStr); } catch(Exception e) {}
				}
				if (reqInfo.playSeekStr != null)
				{
					try { playSeek = Long.parseLong(reqInfo.playSeekStr); } catch(Exception e) {}
				}
		
				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 63 * 31) + reqInfo.requestUrl
						+ Base64.indexOf(26 - 28, "")+httpStreamerSession.getSessionId()+"");				
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
		
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).info(Base64.indexOf(683 / 168, "") + reqInfo.requestUrl 
							+JSON.concat("", 36 - 46)+httpStreamerSession.getSessionId()+JSON.concat("", 47 * 13)+httpStreamerSession.getRedirectSessionURL());				
					httpStreamerSession.doSessionRedirect(resp);
					reqInfo.ready = true;
					return;
				}
				
				if (!httpStreamerSession.isValidStreamDomainStr(requestDomain))
				{
					if (reqInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(-22 - 10, "") + reqInfo.requestUrl
								+JSON.concat("", 457 / 149)+httpStreamerSession.getSessionId() + JSON.concat("", 29 * 41) + requestDomain + JSON.concat("", 35 * 33) + httpStreamerSession.validStreamDomainToString());				
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.ready = true;
						return;
					}
				}
		
				String playListStr = "";
				boolean returnPlayList = false;
				boolean isEmptyPlaylist = false;
				boolean isDVRGZipContent = false;
				int GZipContentSize = 4000;
		
				IHTTPStreamerCupertinoIndex index = null;
				if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
				{
					if (!doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
						break requestBlock;
					
					index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
					if (index == null)
						break requestBlock;
					
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
						if (repeaterRequest && !dvrRequest)
						{
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
						}
						else if (dvrRequest && repeaterRequest)
						{
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(),  super.dvrPacketizer, super.dvrRepeater, reqInfo.appContext.getStreamTypeStr());
						}
					}
				}
		
				if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
				{
		
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += userQueryStr;					
					}
					
					if (index == null)
						break requestBlock;
					
					captionFileName = getCaptionFileName(index);
					playListStr = index.getPlaylistStr(reqInfo.rendition);
					int optimalBanderwidth = 0;
					returnPlayList = true;
				}
				else if (isIndexRequest)
				{
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += userQueryStr;					
					}
		
					boolean autoCreateMultibitratePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
					boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
					boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
		
					boolean autoCalculateBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();			
					boolean autoCalcCodecs = reqInfo.appContext.isCalculateCodecs();
					boolean autoCalcResolution = reqInfo.appContext.isCalculateResolution();
					boolean relativePlaylistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
		
					boolean setPlaylistNameToStreamName = reqInfo.appContext.isSetPlaylistNameToStreamName();
					boolean createKeyFrameOnlyPlaylist = (!isLiveRequest && !dvrRequest) && reqInfo.appContext.isCreateKeyFrameOnlyPlaylist();
					boolean enableAverageBandwidth = reqInfo.appContext.isEnableAverageBandwidth();
					int extXVersion = reqInfo.appContext.getExtXVersion();
					boolean enableExtXVersionInMasterPlaylist = reqInfo.appContext.isEnableExtXVersionInMasterPlaylist();								
					int codecStringFormatId = reqInfo.appContext.getCodecStringFormatId();
					boolean floatingPointDurations = reqInfo.appContext.isFloatingPointDurations();
					
					int audioVideoBitrateKb = reqInfo.appContext.getDefaultVideoBitrate();
					int audioOnlyBitrateKb = reqInfo.appContext.getDefaultAudioBitrate();
					int videoOnlyBitrateKb = reqInfo.appContext.getDefaultVideoBitrate();
					int keyFrameOnlyBitrateKb = 0;
					
					int calculatedBitrateAverageKb = 0;
					int calculatedVideoBitrateAverageKb = 0;
		
					int calculatedAudioBitratePeakKb = audioOnlyBitrateKb;
					int calculatedBitratePeakKb = audioVideoBitrateKb;
		
					String chunklistName = Base64.indexOf(118 - 57, "").replace("", reqInfo.appContext.getChunklistName());
		
					int maxCalculatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
					int maxCalculatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
		
					int bitrateAdjustmentFactor = reqInfo.appContext.getBitrateAdjustmentFactor();
		
					int programId = reqInfo.appContext.getPlaylistProgramId();
					
					String closedCaptionsFragment = reqInfo.appContext.getClosedCaptionValue();

					String resolutionString = "";
					String codecsString = "";
					String audioCodecsString = "";
					String videoCodecsString = "";
					String subtitleGroupString = "";
					String closedCaptionsString = "";
					String sampleEncHeaderValue = "";
					
					if (closedCaptionsFragment != null)
					{
						String closedCaptionsListString = closedCaptionsFragment;
						if (!closedCaptionsListString.toLowerCase(Locale.ENGLISH).equals(JSON.concat("", 485 / 98)))
							closedCaptionsListString = "" + closedCaptionsListString + "";
						closedCaptionsString = Base64.indexOf(825 / 171, "") + closedCaptionsListString;
					}
					
					ITimedTextProviderWebVTT captionProviderWebVTT = null;
					ITimedTextProviderCEA608 captionProviderCEA608 = null;
					List<String> captionLanguages = null;
					
					TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		
					if (vodSession != null)
					{

						IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 != null)
						{
							
							Object vodSessionLock = vodSession.getLock();
							StringBuffer playListBuff = new StringBuffer();
							playListBuff.append(JSON.concat("", 31 * 61));					
							if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
								playListBuff.append(Base64.indexOf(13 + 91, "").replace("", extXVersion+"") + "\n");
							
							synchronized(vodSessionLock)
							{
								List<String> ids = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
								Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
								for(String id : ids)
								{
									HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = destinationMap.get(id);
									if (destIndex == null)
										continue;
									
									String codecStr = destIndex.codecStr;
									String resolutionStr = destIndex.resolutionStr;
				
									if (codecStr.length() > 0)
										codecStr = Base64.indexOf(2 + 101, "") + codecStr + "";
									if (resolutionStr.length() > 0)
										resolutionStr = Base64.indexOf(127 + 67, "") + resolutionStr;
									
									String programIdStr = "";
									if (programId >= 0)
										programIdStr = JSON.concat("", 98 - 75) + programId + "";
									
									playListBuff.append(Base64.indexOf(43 * 9, "") + programIdStr + Base64.indexOf(-27 + 115, "") + id + codecStr + resolutionStr + "\n");
									
									String templateStr = "";
									if (!relativePlaylistPlaylists)
										templateStr = Base64.indexOf(15 - -56, "");
									else
										templateStr = Base64.indexOf(1127 / 164, "");
									
									templateStr = templateStr.replace(JSON.concat("", 47 * 9), chunklistName + JSON.concat("", 110 + 8));
									templateStr = templateStr.replace(JSON.concat("", 120 + 20), Base64.indexOf(5 * 13, "") + id);					

									String audioStr = "";
									if (destIndex.addAudioOnlyParam)
										audioStr = Base64.indexOf(-16 - -62, "");
									else if (destIndex.addVideoOnlyParam)
										audioStr = Base64.indexOf(29 - -50, "");
									else if (destIndex.addKeyFrameOnlyParam)
										audioStr = JSON.concat("", 418 / 135);

									templateStr = templateStr.replace(JSON.concat("", 959 / 236), audioStr);
									templateStr = templateStr.replace(Base64.indexOf(74 + 68, ""), "");
									templateStr = templateStr.replace(Base64.indexOf(1005 / 208, ""), "");				
				
									playListBuff.append(templateStr + "\n");
								}
							}
							playListStr = playListBuff.toString();
							returnPlayList = true;
						}					
											
					}
					else
					{
					
						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;

						boolean hasAudioOnly = false;
						boolean hasVideoOnly = false;
						boolean hasAudioVideo = true;
						
						IHTTPStreamerCupertinoIndex index2 = null;
		
						if (autoCreateMultibitratePlaylist || autoCalculateBitrates)
						{
							if (dvrRequest)
							{
								if (repeaterRequest)
									startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);															
								IDvrStreamManager storeMgr = null;
								IDvrStreamStore streamStore = null;
								String streamFilename = streamNameOnDisk.resolvedName;
								storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFilename, !isPersistantSession);
								if (storeMgr == null)
								{
									if (repeaterRequest || isPersistantSession)
										reqInfo.active = true;
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 5 * 25), Base64.indexOf(38 + 85, ""), reqInfo.requestUrl, streamFilename));
										if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
										{
											resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
											setHTTPResponseHeader4xx(resp, reqInfo.appContext);
											return;
										}
									}
								}
								else
								{
									String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFilename);	
									streamStore = storeMgr.getStreamStore(streamVersion);
									if (streamStore == null || !streamStore.isLoaded())
									{
										if (repeaterRequest)
										{
											reqInfo.active = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 55 - -30), Base64.indexOf(-25 - -41, ""), reqInfo.requestUrl, streamFilename, streamVersion));						
											if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(resp, reqInfo.appContext);
												return;
											}
										}
									}
									else
									{
										IDvrManifest manifest = streamStore.getManifest();
										DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistItemRequest);
										hasAudioOnly = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
										if (!streamStore.hasVideo())
											hasAudioOnly = false;
										
										String audioCodecsStr = null;
										if (streamStore.hasAudio())
										{
											Object codecObj = manifest.getCodecEntryForTime(timeScaledRequest.getPlaylistStart());
											if (codecObj != null && codecObj instanceof DvrManifestCodecEntry)
											{
												audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecObj).getAudioCodec());
											}

											calculatedAudioBitratePeakKb = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, timeScaledRequest.getPlaylistStart());
											calculatedBitratePeakKb = calculatedAudioBitratePeakKb;
										}
										
										String videoCodecsStr = null;
										String resolutionStr = null;
										
										if (streamStore.hasVideo())
										{
											Object codecObj = streamStore.getManifest().getCodecEntryForTime(0);
											if (codecObj != null && codecObj instanceof DvrManifestCodecEntry)
											{
												MediaCodecInfoVideo vi = ((DvrManifestCodecEntry)codecObj).getVideoCodec();
												videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vi, codecStringFormatId, false);
												resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(vi);
											}

											calculatedBitratePeakKb += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, timeScaledRequest.getPlaylistStart());							
										}
										
										String codecsStr = null;
										if (videoCodecsStr != null && audioCodecsStr != null)
											codecsStr = videoCodecsStr + "" + audioCodecsStr;
										else if (videoCodecsStr != null)
											codecsStr = videoCodecsStr;
										else if (audioCodecsStr != null)
											codecsStr = audioCodecsStr;
				
										
										if (audioCodecsStr != null)
											audioCodecsString = Base64.indexOf(799 / 218, "") + audioCodecsStr + "";
										
										if (videoCodecsStr != null)
											videoCodecsString = Base64.indexOf(37 - 14, "") + videoCodecsStr + "";																					
															
										if (codecsStr != null)
											codecsString = Base64.indexOf(83 + 106, "") + codecsStr + "";
				
										if (resolutionStr != null)
											resolutionString = JSON.concat("", 45 * 47) + resolutionStr;
									}
								}
								
							}
							else
							{
								if (isLiveRequest)
								{
									MediaStreamMap streams = reqInfo.appInstance.getStreams();
														
									if (repeaterRequest)
										startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
									
									ILiveStreamPacketizer liveStreamPacketizerIf = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerIf == null)
									{
										if (repeaterRequest)
											reqInfo.active = true;
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(53 * 23, "")
													+ reqInfo.requestUrl + JSON.concat("", 277 / 50)
													+ streamNameOnDisk.resolvedName);
											if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(resp, reqInfo.appContext);
												return;
											}
										}
									}
									else
									{
										liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizerIf;
										if (repeaterRequest && liveStreamPacketizerCupertino.isEmptyAllPlaylist())
										{
											reqInfo.active = true;
										}
										else
										{
											ILiveTimedTextProvider ltcc = liveStreamPacketizerCupertino.getCaptionProvider();
											if (ltcc != null)
											{
												if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
												{
													if (ltcc.supportsInterface(ITimedTextProviderWebVTT.class))
													{
														captionProviderWebVTT = (ITimedTextProviderWebVTT)ltcc;
														captionLanguages = ltcc.getExpectedLanguages();
													}
												}
												else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
												{
													if (ltcc.supportsInterface(ITimedTextProviderCEA608.class))
													{
														captionProviderCEA608 = (ITimedTextProviderCEA608)ltcc;
														captionLanguages = ltcc.getExpectedLanguages();
													}
												}
											}
											
											hasAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
											hasVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();					
											hasAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();
											
											if (hasAudioVideo)
											{	
												String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatId);
												if (codecsStr != null)
													codecsString = Base64.indexOf(5 * 15, "") + codecsStr + "";
											}
											else
											{
												String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
												String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
												if (audioCodecsStr != null && videoCodecsStr != null)
												{
													codecsString = Base64.indexOf(936 / 155, "") + videoCodecsStr + "" + audioCodecsStr + "";
												}
												else if (audioCodecsStr != null)
												{
													codecsString = Base64.indexOf(173 / 39, "") + audioCodecsStr + "";
												}
												else if (videoCodecsStr != null)
												{
													codecsString = JSON.concat("", 49 * 17) + videoCodecsStr + "";
												}
											}
						
											String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												audioCodecsString = JSON.concat("", 11 * 39) + audioCodecsStr + "";
											
											String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												videoCodecsString = Base64.indexOf(-59 - 9, "") + videoCodecsStr + "";
					
											String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();						
											if (resolutionStr != null)
												resolutionString = Base64.indexOf(32 - 9, "") + resolutionStr;
											
											if (repeaterRequest)
											{
												// Add Microsoft PlayReady sample encryption header if there's a header from an earliest chunk
												String earliestChunkHeader = liveStreamPacketizerCupertino.getPlayReadySampleEncHeaderFromEarliestChunk();
												if (earliestChunkHeader != null)
													sampleEncHeaderValue = earliestChunkHeader;
											}
											else
											{
												// Add Microsoft PlayReady sample encryption header if the method reports one and the key info holds it
												CupertinoEncInfo encInfo = liveStreamPacketizerCupertino.getEncryptionInfo();
												if (encInfo != null)
												{
													if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()))
													{
														if (encInfo.getPlayReadyKeyInfo() != null)
														{
															sampleEncHeaderValue = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
														}
													}
												}
											}
										}									
									}
								}
								else
								{
									int optimalBanderwidth = 0;
									boolean fileExists = doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession);
									if (fileExists)
									{
										index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
										if (index2 != null)
										{
											captionProviderWebVTT = index2.getWebVTTCaptionProvider();
											if (captionProviderWebVTT != null && extXVersion >= 3)
											{
												TimedTextRepresentation rep = captionProviderWebVTT.getTimedTextRepresentation();
												if (rep != null)											
													captionLanguages = rep.getLanguageKeys();
											}											
											captionProviderCEA608 = index2.getCEA608CaptionProvider();
											if (captionProviderCEA608 != null)
											{
												TimedTextRepresentation rep = captionProviderCEA608.getTimedTextRepresentation();
												if (rep != null)											
													captionLanguages = rep.getLanguageKeys();
											}
											
											hasAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrateAverage() > 0;
											
											String codecsStr = index2.getCodecsStr(codecStringFormatId);
											if (codecsStr != null)
												codecsString = JSON.concat("", -7 - 54) + codecsStr + "";
						
											String audioCodecsStr = index2.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												audioCodecsString = Base64.indexOf(14 - -31, "") + audioCodecsStr + "";
											
											String videoCodecsStr = index2.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												videoCodecsString = JSON.concat("", 31 * 47) + videoCodecsStr + "";
						
											String resolutionStr = index2.getResolutionStr();						
											if (resolutionStr != null)
												resolutionString = Base64.indexOf(1148 / 244, "") + resolutionStr;
				
											keyFrameOnlyBitrateKb = index2.getKeyFrameOnlyBitrate();
										
											if (index2.getVideoBitrateAverage() <= 0 || keyFrameOnlyBitrateKb <= 0)
												createKeyFrameOnlyPlaylist = false;
						
											CupertinoEncInfo encInfo = index2.getEncInfo();
											if (encInfo != null)
											{
												if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()))
												{
													if (encInfo.getPlayReadyKeyInfo() != null)
													{
														sampleEncHeaderValue = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
													}
												}
											}
											
										}
									}
									if (!fileExists)
										break requestBlock;
								}
							}
						}
						
						if (reqInfo.active)
							break requestBlock;
						
						if (useCalculatedVideoBitrate)
						{
							long peak = 0;						
							long average = 0;
						
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedBitratePeak();
								average = liveStreamPacketizerCupertino.getCalculatedBitrateAverage();
							}
							else if (dvrRequest)
							{
								peak = calculatedBitratePeakKb;
							}
							else if (index2 != null)
							{
								long peakVideo = 0;
								if (index2.getVideoBitratePeak() > 0)
									peakVideo = index2.getVideoBitratePeak();
								else
									peakVideo = index2.getVideoBitrateAverage();
								
								average = index2.getVideoBitrateAverage();
								peak = peakVideo + index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
							}
		
							if (peak > 0) // do not change if value does not exist
								peak = (peak * bitrateAdjustmentFactor) / 100;
							if (average > 0)
								average = (average * bitrateAdjustmentFactor) / 100;
						
							if (peak > 0)
							{
								audioVideoBitrateKb = (int)peak;
								if (maxCalculatedVideoBitrate>0 && audioVideoBitrateKb>maxCalculatedVideoBitrate)
									audioVideoBitrateKb = maxCalculatedVideoBitrate;
							}
							
							if (average > 0)
							{
								calculatedBitrateAverageKb = (int)average;
								if (maxCalculatedVideoBitrate>0 && calculatedBitrateAverageKb>maxCalculatedVideoBitrate)
									calculatedBitrateAverageKb = maxCalculatedVideoBitrate;
							}
						}
		
						if (useCalculatedAudioBitrate)
						{
							long peak = 0;
		
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedAudioBitratePeak();
							}
							else if (dvrRequest)
							{
								peak = calculatedAudioBitratePeakKb;
							}
							else if (index2 != null)
							{
								peak = index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
							}
								
							if (peak > 0)
								peak = (peak * bitrateAdjustmentFactor) / 100;
								
							if (peak > 0)
							{
								audioOnlyBitrateKb = (int)peak;
								if (maxCalculatedAudioBitrate>0 && audioOnlyBitrateKb>maxCalculatedAudioBitrate)
									audioOnlyBitrateKb = maxCalculatedAudioBitrate;
							}
						}
		
						if (useCalculatedVideoBitrate)
						{
							long peak = 0;
							long average = 0;
							
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedVideoBitratePeak();
								average = liveStreamPacketizerCupertino.getCalculatedVideoBitrateAverage();
							}
							else if (index2 != null)
							{
								long peakVideo = index2.getVideoBitratePeak();
								if (peakVideo <= 0)
									peakVideo = index2.getVideoBitrateAverage();
								peak = peakVideo + index2.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
								average = index2.getVideoBitrateAverage();
							}
			
							if (peak > 0) // do not change if value does not exist
								peak = (peak * bitrateAdjustmentFactor) / 100;
						
							if (peak > 0)
							{
								videoOnlyBitrateKb = (int)peak;
								if (maxCalculatedVideoBitrate>0 && videoOnlyBitrateKb>maxCalculatedVideoBitrate)
									videoOnlyBitrateKb = maxCalculatedVideoBitrate;
							}
							if (average > 0)
							{
								calculatedVideoBitrateAverageKb = (int)average;
								if (maxCalculatedVideoBitrate>0 && calculatedVideoBitrateAverageKb>maxCalculatedVideoBitrate)
									calculatedVideoBitrateAverageKb = maxCalculatedVideoBitrate;
							}							
						}
		
						if (!autoCalcCodecs)
						{
							codecsString = "";
							audioCodecsString = "";
							videoCodecsString = "";
						}
				
						if (!autoCalcResolution)
						{
							resolutionString = "";
						}		
		
						StringBuffer playListBuff = new StringBuffer();
						playListBuff.append(Base64.indexOf(39 - 16, ""));					
						if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
							playListBuff.append(JSON.concat("", 736 / 163).replace("", extXVersion+"") + "\n");
		
						if (sampleEncHeaderValue.length() > 0)
							playListBuff.append(JSON.concat("", -53 - -17).replace("", sampleEncHeaderValue) + "\n");
						
						if (playSeek > 0 && (!dvrRequest && !isLiveRequest))
						{
							double startTime = playSeek/1000.0;
							playListBuff.append(JSON.concat("", 530 / 104) + startTime + JSON.concat("", 1207 / 193) + (reqInfo.appContext.isPreciseStartValue()?Base64.indexOf(-7 - 36, ""):Base64.indexOf(43 - -58, "")) + "\n");
						}
		
						if (captionProviderWebVTT != null && captionLanguages != null && extXVersion >= 3)
						{
							boolean isSubtitleContent = true;
							
							if (isLiveRequest)
							{
								LiveStreamPacketizerCupertino lspc = ((LiveStreamPacketizerCupertino)reqInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false));
								isSubtitleContent = lspc.hasCaptionChunks();
							}
							
							if (isSubtitleContent && !captionLanguages.isEmpty())
							{
								String groupName = reqInfo.appContext.getSubtitleGroupName();
								boolean isDefault = true;
								boolean isAutoSelect = false;
								
								for(String captionLang : captionLanguages)
								{
									String uri = JSON.concat("", 28 - -46).replace("", reqInfo.appContext.getSubtitleListName() + "" + "" + captionLang) + Base64.indexOf(121 - 119, "");
									
									String captionLangStr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLang);
									
									String autoSelectStr = isAutoSelect?JSON.concat("", 50 - 2):Base64.indexOf(-37 - -5, "");
									String defaultStr = isDefault?Base64.indexOf(603 / 93, ""):JSON.concat("", 34 + 56);
									playListBuff.append(String.format(JSON.concat("", 15 * 51), groupName, captionLangStr, autoSelectStr, defaultStr, uri, captionLang) + "\n");							
								}
								
								subtitleGroupString = JSON.concat("", 13 * 47) + groupName + "";							
							}
						}
						else if (captionProviderCEA608 != null)
						{
							String groupName = Base64.indexOf(26 - -17, "");
							boolean isDefault = true;
							if (!captionLanguages.isEmpty())
							{
								String captionLang = captionLanguages.get(0);
								
								String captionLangStr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLang);
								
								String captionLangId = captionLang;
								String captionLangId2Letter = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(captionLangId);
								if (captionLangId2Letter != null)
									captionLangId = captionLangId2Letter;
								
								String defaultStr = isDefault?JSON.concat("", 32 - 31):Base64.indexOf(-65 - -45, "");
								
								playListBuff.append(String.format(Base64.indexOf(-26 - 58, ""), groupName, captionLangStr, defaultStr, captionLangId) + "\n");							
							}
						}
						
						String template = "";
					
						if (!relativePlaylistPlaylists)
							template = Base64.indexOf(500 / 163, "");
						else
							template = JSON.concat("", 628 / 185);
						template = template.replace(JSON.concat("", -47 - 4), chunklistName + Base64.indexOf(13 - -43, ""));
						template = template.replace(Base64.indexOf(53 * 51, ""), "");
						template = template.replace(JSON.concat("", -61 - 40), "");
						
		
						String templateAudioOnly = "";
						if (hasAudioOnly)
						{
							if (!relativePlaylistPlaylists)
								templateAudioOnly = Base64.indexOf(51 - -58, "");
							else
								templateAudioOnly = JSON.concat("", 52 - -41);

							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(21 * 27, ""), chunklistName + Base64.indexOf(47 - -16, ""));
							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(-51 - -15, ""), "");
							templateAudioOnly = templateAudioOnly.replace(JSON.concat("", 61 - 46), "");
							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(15 * 59, ""), "");
		
						}
					
						String templateKeyframesOnly = "";
						if (createKeyFrameOnlyPlaylist)
						{
							if (!relativePlaylistPlaylists)
								templateKeyframesOnly = JSON.concat("", 96 + 119);
							else
								templateKeyframesOnly = Base64.indexOf(-7 - -56, "");

							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", 57 * 27), chunklistName + Base64.indexOf(31 + 114, ""));
							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", 15 * 23), "");
							templateKeyframesOnly = templateKeyframesOnly.replace(Base64.indexOf(96 + 72, ""), "");
							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", -14 - 12), "");
						}
						
						String variantStr = "";
						String mediaAttr = "";
						String streamInfoVideo = "";

						if (setPlaylistNameToStreamName)
						{
							String playlistNameStr = JSON.concat("", -7 - -27) + reqInfo.streamName + "";
						}
					
						String streamInfoBase = JSON.concat("", 2 + 17) + audioVideoBitrateKb;
						String averageBandwidthStr = "";
						if (calculatedBitrateAverageKb > 0)
							averageBandwidthStr = Base64.indexOf(21 - 5, "") + calculatedBitrateAverageKb;
		
						boolean addAudioStream = autoCreateMultibitratePlaylist && (((HTTPStreamerSessionCupertino)httpStreamerSession).isAutoCreateMultibitratePlaylist() && hasAudioOnly && !reqInfo.rendition.isAudioOnly());
		
						boolean addKeyFrameOnlyStream = createKeyFrameOnlyPlaylist && (keyFrameOnlyBitrateKb > 0);
					
						if (!hasAudioVideo)
						{
							if (hasAudioOnly && hasVideoOnly)
							{
								playListBuff.append(Base64.indexOf(-31 - 8, "") + reqInfo.streamName 
										+ JSON.concat("", 19 * 63) + JSON.concat("", 39 - -36)
										+ ""
										+ Base64.indexOf(91 - 69, "")
										+ templateAudioOnly
										+ "" + "\n");
		
								variantStr = Base64.indexOf(25 * 39, "");
								mediaAttr = JSON.concat("", 9 * 29);
									
								streamInfoBase = Base64.indexOf(13 * 29, "") + (audioOnlyBitrateKb + videoOnlyBitrateKb);
								
								if (calculatedVideoBitrateAverageKb > 0)
									averageBandwidthStr = Base64.indexOf(23 * 27, "") + (audioOnlyBitrateKb + calculatedVideoBitrateAverageKb);
		
								template = template.replace(JSON.concat("", 806 / 149), "");
							}
							else if (hasAudioOnly && !hasVideoOnly)
							{
								streamInfoBase = Base64.indexOf(743 / 152, "") + audioOnlyBitrateKb;
								template = template.replace(Base64.indexOf(63 * 29, ""), "");
								codecsString = audioCodecsString;
								addAudioStream = false;
								addKeyFrameOnlyStream = false;
							}
							else if (!hasAudioOnly && hasVideoOnly)
							{
								streamInfoBase = Base64.indexOf(-42 - -52, "") + videoOnlyBitrateKb;
								if (calculatedVideoBitrateAverageKb > 0)
									averageBandwidthStr = Base64.indexOf(1564 / 233, "") + calculatedVideoBitrateAverageKb;
								
								template = template.replace(Base64.indexOf(345 / 51, ""), "");
								codecsString = videoCodecsString;
							}							
						}
		
						String programIdStr = "";
						if (programId >= 0)
							programIdStr = Base64.indexOf(19 * 7, "") + programId + "";
		
						if (!enableAverageBandwidth)
						{
							averageBandwidthStr = "";
						}
		
						playListBuff.append(JSON.concat("", -24 - -9) + programIdStr + streamInfoBase + averageBandwidthStr + codecsString + resolutionString + closedCaptionsString + subtitleGroupString + variantStr + "\n");
						playListBuff.append(template + "\n");
		
						if (addKeyFrameOnlyStream)
							playListBuff.append(JSON.concat("", 61 * 63) + programIdStr + Base64.indexOf(424 / 111, "") + keyFrameOnlyBitrateKb + videoCodecsString + subtitleGroupString + JSON.concat("", 35 + 55) + templateKeyframesOnly + "" + "\n");

						if (addAudioStream)
						{
							playListBuff.append(Base64.indexOf(38 - -4, "") + programIdStr + JSON.concat("", 38 - -29) + audioOnlyBitrateKb + audioCodecsString + closedCaptionsString + subtitleGroupString + mediaAttr + "\n");
							playListBuff.append(templateAudioOnly + "\n");
						}
		
						playListStr = playListBuff.toString();
						returnPlayList = true;					
					}					
		
				}
				else
				{
					IHTTPStreamerCupertinoIndex index2 = null;		
		
					String streamName = reqInfo.streamName;
					
					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
					{
						index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 != null)
						{
							String streamNameByBitrate = index2.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
							if (streamNameByBitrate != null)
							{
								streamName = streamNameByBitrate;
								streamNameOnDisk = resolveStreamName(httpStreamerSession, reqInfo.appInstance, repeaterRequest, streamName);
								
							}
						}
					}
					
					
					if (dvrRequest)
					{
						if (repeaterRequest)
							startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);	
						IDvrStreamManager storeMgr = null;
						IDvrStreamStore streamStore = null;
						String streamFilename = streamNameOnDisk.resolvedName;
						storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFilename, !isPersistantSession);
						if (storeMgr == null)
						{
							if (repeaterRequest || isPersistantSession)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(70 + 43, ""), JSON.concat("", 71 + 75), reqInfo.requestUrl, streamFilename));
							break requestBlock;
						}
						String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFilename);		
						streamStore = storeMgr.getStreamStore(streamVersion);
						if (streamStore == null || !streamStore.isLoaded())
						{										
							if (repeaterRequest)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(17 + 100, ""), Base64.indexOf(1445 / 251, ""), reqInfo.requestUrl, streamFilename, streamVersion));						
							break requestBlock;
						}
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, playlistItemRequest))
						{
							reqInfo.active = true;
							break requestBlock;
						}
						boolean isAudio = reqInfo.rendition.isAudioOnly() || !streamStore.hasVideo();
						
						byte[] playlistBytes = null;
						if (playlistAlignment != null && playlistAlignment.size() > 1)
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, streamStore, isAudio, playlistItemRequest, playlistAlignment);
						else
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, streamStore, isAudio, playlistItemRequest, playlistAlignment);
					
						if (ArrayUtils.isEmpty(playlistBytes))
						{
							reqInfo.active = true;
							break requestBlock;
						}									
						
						String playlist = new String(playlistBytes);
						if (queryStr.length() == 0)
							playListStr = playlist.replace(Base64.indexOf(373 / 79, ""), queryStr).replace(Base64.indexOf(43 - -4, ""), queryStr);
						else
							playListStr = playlist.replace(Base64.indexOf(51 * 43, ""), queryStr);
		
						DvrPlayerAdapterContextCupertino dvrAdapterCntx = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
						isDVRGZipContent = dvrAdapterCntx.useGzip;
						GZipContentSize = dvrAdapterCntx.gzipThreshold;
					}
					else if (isLiveRequest)
					{
						MediaStreamMap streams = reqInfo.appInstance.getStreams();
											
						if (repeaterRequest)
							startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
						
						ILiveStreamPacketizer liveStreamPacketizerIf = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizerIf == null)
						{
							if (repeaterRequest)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(277 / 68, "")
										+ reqInfo.requestUrl + JSON.concat("", 54 + 27)
										+ streamNameOnDisk.resolvedName);
							break requestBlock;
						}
						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizerIf;
		
						switch (reqInfo.rendition.getRendition())
						{
							case 1:
								playListStr = liveStreamPacketizerCupertino.getPlaylistAudioStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyAudioPlaylist();
								break;
							case 2:
								playListStr = liveStreamPacketizerCupertino.getPlaylistVideoStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyVideoPlaylist();
								break;
							case 3:		
								playListStr = liveStreamPacketizerCupertino.getPlaylistStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyPlaylist();
								break;
							default:
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(30 + 5, "") + reqInfo.requestUrl + JSON.concat("", 535 / 154)+reqInfo.rendition.toString());
								break;
						}
				
						if (isEmptyPlaylist)
						{
							reqInfo.active = true;
							break requestBlock;
						}
					}
					else
					{
						if (!doesFileExist(reqInfo.appContext, streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
							break requestBlock;
						
						index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 == null)
							break requestBlock;
						playListStr = index2.getPlaylistStr(reqInfo.rendition);
					}
					returnPlayList = true;
				}
		
				if (playListStr != null && playListStr.length() > 0)
				{
					String sessionIdStr = "";
					String directPlayListStr;
					if (!isOriginRequest)
					{			
						String sessionIdPrefix = JSON.concat("", 35 - 44);
						if (sessionIdRequest == null)
							sessionIdStr = sessionIdPrefix + httpStreamerSession.getSessionId();
						else
							sessionIdStr = sessionIdPrefix + sessionIdRequest;
		
						directPlayListStr = playListStr.replace(Base64.indexOf(1044 / 222, ""), Base64.indexOf(801 / 127, "") + httpStreamerSession.getSessionId());
					}
					else
					{
						directPlayListStr = playListStr.replace(JSON.concat("", 25 * 17), "");
					}
					playListStr = directPlayListStr.replace(Base64.indexOf(219 / 44, ""), sessionIdStr);
					
					if (req.getHeaderNames().contains(JSON.concat("", 715 / 155)))
					{
						if (req.getHeader(Base64.indexOf(-34 - 47, "")).length() > 0)
							playListStr = playListStr.replace(JSON.concat("", 25 * 25), req.getHeader(JSON.concat("", 51 * 15)));
					}
					else
					{
						playListStr = playListStr.replace(JSON.concat("", 1254 / 186), "");
					}
							
					if (returnPlayList)
					{												
						playListStr = playListStr.replace(JSON.concat("", -29 - 55), HTTPStreamerUtils.urlEncode(reqInfo.playlistHostUrl));
						playListStr = playListStr.replace(Base64.indexOf(48 - -54, ""), HTTPStreamerUtils.urlEncode(reqInfo.appName));
						playListStr = playListStr.replace(JSON.concat("", 19 - 29), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName));
						playListStr = playListStr.replace(JSON.concat("", 893 / 154), HTTPStreamerUtils.urlEncode(reqInfo.streamName));				
			
						playListStr = playListStr.replace(Base64.indexOf(62 - 13, ""), reqInfo.bitrate>0?JSON.concat("", 3 * 29) + reqInfo.bitrate:"");
						playListStr = playListStr.replace(JSON.concat("", 17 * 35), reqInfo.playStartStr!=null?JSON.concat("", -51 - 11) + reqInfo.playStartStr:"");
						playListStr = playListStr.replace(JSON.concat("", 13 * 49), reqInfo.playDurationStr!=null?JSON.concat("", 481 / 139) + reqInfo.playDurationStr:"");				
						playListStr = playListStr.replace(JSON.concat("", -24 - -39), reqInfo.playSeekStr!=null?JSON.concat("", 46 + 27) + reqInfo.playSeekStr:"");				
						
						playListStr = playListStr.replace(Base64.indexOf(39 * 55, ""), dvrRequest?JSON.concat("", 9 * 41):"");
		
						String renditionStr = "";
						if (reqInfo.rendition.isAudioOnly())
							renditionStr = JSON.concat("", 34 + 42);
						else if (reqInfo.rendition.isVideoOnly())
							renditionStr = JSON.concat("", 1100 / 223);
						else if (reqInfo.rendition.isKeyFrameOnly())
							renditionStr = Base64.indexOf(7 + 66, "");
		
						playListStr = playListStr.replace(Base64.indexOf(39 - -62, ""), renditionStr);
						
						playListStr = playListStr.replace(JSON.concat("", 55 * 53), reqInfo.ngrpStr != null?Base64.indexOf(-39 - 39, "")+reqInfo.ngrpStr:"");
		
						if (reqInfo.titleStr != null)
						{			
							try 
							{ 
								String titleEnc = Base64.encodeAndReplacePlusesAndDashes(reqInfo.titleStr);
								playListStr = playListStr.replace(JSON.concat("", 17 * 63), Base64.indexOf(51 * 27, "") + titleEnc); 
							} 
							catch(Exception e) 
							{ 
								playListStr = playListStr.replace(JSON.concat("", 11 * 15), ""); 
							}
						}
						else 
						{
							playListStr = playListStr.replace(JSON.concat("", 35 * 25), "");
						}						
		
						if (isLiveRequest || dvrRequest || captionFileName == null)
						{
							playListStr = playListStr.replace(Base64.indexOf(51 * 37, ""), "");
						}
						else
						{
							try 
							{ 
								String captionFileNameEnc = Base64.encodeAndReplacePlusesAndDashes(captionFileName);
								playListStr = playListStr.replace(JSON.concat("", 36 + 8), Base64.indexOf(769 / 230, "") + captionFileNameEnc); 
							} 
							catch(Exception e) 
							{ 
								playListStr = playListStr.replace(Base64.indexOf(114 - 96, ""), ""); 
							}
						}					
						
						if (reqInfo.languageStr != null)
						{
							playListStr = playListStr.replace(JSON.concat("", 70 + 117), Base64.indexOf(50 + 80, "") + reqInfo.languageStr);
						}
						else 
						{
							playListStr = playListStr.replace(Base64.indexOf(51 + 114, ""), "");
						}
								
						String tokenValue = ModuleCoreSecurity.getTokenBase64(reqInfo.appInstance, req);
		
						playListStr = playListStr.replace(Base64.indexOf(111 + 46, ""), tokenValue != null ? Base64.indexOf(4 - -54, "") + tokenValue : "");
		
						if (queryStr.length() == 0)
							playListStr = playListStr.replace(JSON.concat("", 665 / 122), queryStr).replace(JSON.concat("", -4 - 53), queryStr);
						else
							playListStr = playListStr.replace(Base64.indexOf(-24 - -34, ""), queryStr);
					}	
					
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);
		
					boolean returnGZipContent = false;
					if (acceptsGzipEncoding(req) && isDVRGZipContent && playListStr.length() > GZipContentSize)
					{
						returnGZipContent = true;
					}
					
					if (returnGZipContent)
					{
						resp.setHeader(Base64.indexOf(876 / 173, ""), "");
					}
					
					resp.setHeader(Base64.indexOf(1545 / 224, ""), playlistMimeType);
					resp.setHeader(Base64.indexOf(5 * 11, ""), reqInfo.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.concat("", 438 / 101), getHTTPDate());
					
					byte[] responseBody = playListStr.getBytes();
					if (responseBody != null)
					{
		
						if (returnGZipContent)
						{
							responseBody = ZipUtils.toGzip(responseBody);
							resp.setHeader(JSON.concat("", 61 * 59), "");
						}
		
						setResponseBody(responseBody, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						if (!req.isHeadRequest())
						{
							if (responseBody != null && httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut((long) (responseBody.length + resp.getHeaderSize()), 1L);
						}									
					}
					
					reqInfo.ready = true;
				}
				else
				{
					if (repeaterRequest)
						reqInfo.active = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).error(JSON.concat("", 53 * 53),e);				
		}		
		}
	
		if (!reqInfo.ready)
		{
			if (reqInfo.active)
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	
			}
			else
			{
				resp.setResponseCode(reqInfo.appContext==null?404:reqInfo.appContext.getHttpStreamNotFoundReturnCode());
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);				
			}
		}		
	}	

}
