package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	private boolean corsEnabled = false;
	
	protected boolean debugLog = false;

	protected String videoMimeType = Base64.indexOf(105, "");
	protected String audioAACMimeType = Base64.indexOf(56, "");
	protected String audioMP3MimeType = Base64.indexOf(67, "");
	protected String audioAC3MimeType = Base64.indexOf(741, "");
	protected String audioEC3MimeType = Base64.indexOf(76, "");

	public void onMediaFile(long httpOriginPrevTime, IoSession session, IVHost host, IHTTPRequest httpReq, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(1401 / 229, ""));

		HTTPStreamerCupertinoRequestContext reqContext = new HTTPStreamerCupertinoRequestContext();
		reqContext.setRequestType(3);
		reqContext.setRequest(httpReq);
		
		// leaving this block falls through to the 404 / pending request handling below
		requestHandling:
		try
		{
			if (info.parseRequest(httpReq, Base64.indexOf(25 * 25, "")))
			{
				if (info.appContext != null)
				{
					reqContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					reqContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}

				setThreadContext(info.appInstance);

				String userAgent = getStreamDomainStr(info.appInstance, info.streamName);

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);

				boolean isDvr = updateDvrPlaylistParameters(info.appInstance, info.queryParams, info);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest captionRequest = buildCaptionRequest(info);

				String sessionId = parseSessionId(info.requestUrl);

				boolean hasHTTPOrigin = info.appContext.isHTTPOriginOn();

				if (hasHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || ((httpOriginPrevTime - super.lastHTTPOriginLicenseCheck) > 5000L)))
				{
					super.lastHTTPOriginLicenseCheck = httpOriginPrevTime;

					try
					{
						String releaseDate = (String)MediaStreamBase.sinfo.get("");
						byte[] omd12 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						
						String st1 = RTMPRequestAdapter.fS(omd12, releaseDate);
						
						if (st1.indexOf(Base64.indexOf(13 - -54, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& st1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(-42 - 28, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpReq, this, info.appContext, sessionId, userAgent, hasHTTPOrigin, isDvr, httpOriginPrevTime);
				
				IHTTPStreamerSession session1 = sessionGetResponse.httpStreamerSession;
				boolean didCreate = sessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session1, httpReq), info.appInstance, isRepeater, info.streamName);

				if(streamNameParts.resolvedName != null)
				{
					if(didCreate)
					{
						session1.setStreamExt(streamNameParts.streamExt);
						session1.setStreamName(streamNameParts.resolvedName);		
					}

					if (isDvr && session1 != null && (didCreate || session1.getDvrSessionInfo() == null))
						session1.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));

					boolean isActive = true;
					boolean isValid = false;
					int sessionType = 0;

					if (session1 != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.indexOf(49 * 33, ""), session1, httpReq.getRemoteAddr(), httpOriginPrevTime, isDvr, isLive);
						
						isValid = sessionValid.isValidated;
						isActive = sessionValid.isActive;
						sessionType = session1.getSessionType();
						
						session1.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(59 * 19, "") + info.requestUrl + JSON.concat("", 25 - -46));

						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);

						info.ready = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);

						info.ready = true;
					}
					else
					{
						session1.getCORSHeaders().setEnabled(corsEnabled);

						if (session1.getAndClearNotifyCreate())
							notifySessionCreate(session1, info.appInstance);

						notifyStreamerRequest((HTTPStreamerSessionCupertino)session1, info.appInstance, reqContext);

						session1.getCORSHeaders().addCORSHTTPHeaders(resp);

						if (!session1.isValidStreamDomainStr(userAgent) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 613 / 165) + info.requestUrl + JSON.concat("", 40 - 11) + userAgent + JSON.concat("", 49 - -40) + session1.validStreamDomainToString());

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							
							info.ready = true;
						}
						else if(session1 != null && !session1.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 29 * 51) + info.requestUrl + JSON.concat("", 506 / 98));

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);

							info.ready = true;
						}
						else if (session1.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 53 * 31) + info.requestUrl + JSON.concat("", 1412 / 238) + session1.getSessionId() + Base64.indexOf(16 - 30, "") + session1.getRedirectSessionURL());
							session1.doSessionRedirect(resp);

							info.ready = true;
						}
						else
						{
							int chunkOffset = info.requestUrl.lastIndexOf("");
							if (chunkOffset >= 0)
							{
								String chunkFileName = info.requestUrl.substring(chunkOffset + 1);
								
								int ixIndexingFile = chunkFileName.indexOf("");
								if(ixIndexingFile >= 0)
									chunkFileName = chunkFileName.substring(0, ixIndexingFile);

								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvr);

								long playStart = session1 == null ? 0 : session1.getPlayStart();
								long playDuration = session1 == null ? -1 : session1.getPlayDuration();
								long playSeek = session1 == null ? 0 : session1.getPlaySeek();
								String vodNgrp = session1 == null ? null : session1.getVODTranscodeNGRP();

								if (info.ngrpStr != null)
									vodNgrp = info.ngrpStr;

								if (info.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(info.playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								if (info.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(info.playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								if (info.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(info.playSeekStr);
									}
									catch (Exception e)
									{
									}
								}

								HTTPStreamerStreamNameParts streamNamePartsChunk = streamNameParts;
								String streamName = info.streamName;

								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)session1).getIndex(info.appContext, session1, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, vodNgrp);

									if (index != null)
									{
										if (session1 != null)
										{
											session1.addStreamDomainStrs(index.getStreamNamesRaw());

											if(isRepeater && !isDvr)
											{
												session1.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeater)
											{
												session1.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
											}
										}

										String bitrateStream = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										if (bitrateStream != null)
										{
											streamName = bitrateStream;
											streamNamePartsChunk = resolveStreamName(session1, info.appInstance, isRepeater, streamName);
										}
									}
								}

								LiveStreamPacketizerCupertinoChunk chunkData = null;

								if (sessionType == 3)
								{
									if (isRepeater)
									{
										startDvrRepeat(info.appContext, streamNamePartsChunk.repeaterName);
									}
									
									boolean optimizedDvr = info.appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(294 / 59, ""), false);
									
									String dvrStreamName = streamNamePartsChunk.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, dvrStreamName, !optimizedDvr);
									if (streamManager == null)
									{
										if(!optimizedDvr)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(67 + 21, ""), Base64.indexOf(646 / 131, ""), info.requestUrl, dvrStreamName));
										}

										break requestHandling;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, session1, dvrStreamName);
									
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(54 - -31, ""), Base64.indexOf(229 / 46, ""), info.requestUrl, dvrStreamName, dvrStreamVersion));
										break requestHandling;
									}
									
									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (session1 != null)
									{
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(session1);
										
										DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											if (dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams));
										}
									}

									chunkData = getDvrCupertinoFragments(info.appContext, dvrStreamStore, chunkFileName, playlistAlignment);
								}
								else if (sessionType == 2)
								{									
									IHTTPStreamerCupertinoIndex index = session1 == null ? null : ((HTTPStreamerSessionCupertino)session1).getIndex(info.appContext, session1, streamName, streamNamePartsChunk.streamExt, streamNamePartsChunk.resolvedName, playStart, playDuration, playSeek, captionRequest, vodNgrp);

									if (index == null)
									{
										break requestHandling;
									}

									boolean isPartialRequest = ((HTTPStreamerRequest)httpReq).isByteRangeRequest();
									
									chunkData = index.getChunk(chunkFileName, info.rendition, info.bitrate, isPartialRequest);
									
									if (!info.rendition.isKeyFrameOnly())
										((HTTPStreamerSessionCupertino)session1).logVODChunk(chunkData);
								}
								else
								{
									MediaStreamMap streamList = info.appInstance.getStreams();
		
									if(isRepeater)
										startLiveStreamRepeat(info.appContext, streamNamePartsChunk.repeaterName);
		
									ILiveStreamPacketizer liveStreamPacketizer = streamList.getLiveStreamPacketizer(streamNamePartsChunk.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 55 * 33) + info.requestUrl + Base64.indexOf(975 / 225, "") + streamNamePartsChunk.resolvedName);
										break requestHandling;
									}

									switch (info.rendition.getRendition())
									{
									case 1:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkFileName);
										break;
									case 2:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkVideoByFilename(chunkFileName);
										break;
									case 3:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkFileName);
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(87 + 72, "") + info.requestUrl + JSON.concat("", 369 / 122) + info.rendition.toString());
										break;
									}

									if (chunkData != null)
										((HTTPStreamerSessionCupertino)session1).logLiveChunk(chunkData);
								}

								if (chunkData != null)
								{
									int onIncompleteChunk = -1;
									
									if (!chunkData.isFillSuccessful() && (onIncompleteChunk = info.appContext.getResponseOnIncompleteChunk()) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(33 * 37, "") + info.requestUrl + Base64.indexOf(-37 + 57, "") + onIncompleteChunk);

										resp.setResponseCode(onIncompleteChunk);
										setHTTPResponseHeader4xx(resp, info.appContext);

										info.ready = true;
									}									
									else
									{
										int firstChunkDelay = info.appContext.getFirstChunkRequestDelay();
										if (firstChunkDelay > 0)
										{
											RtmpSessionInfo sessionInfo = info.sessionInfo;
											
											AtomicLong firstChunkRequestTime = sessionInfo.getCupertinoFirstRequestDelay();
											long firstRequestDelay = firstChunkRequestTime.get();

											if (((HTTPStreamerSessionCupertino)session1).getIsFirstChunk().getAndSet(false))
											{
												firstChunkRequestTime.set(httpOriginPrevTime);

												info.active = true;
												
												break requestHandling;
											}
											else if (firstRequestDelay >= 0)
											{
												if ((httpOriginPrevTime - firstRequestDelay) < firstChunkDelay)
												{
													info.active = true;
													
													break requestHandling;
												}
												else
												{
													firstChunkRequestTime.set(-1);
												}
											}
										}
										
										if (!session1.checkAndSetPlayLogged())
										{
											session1.updateLoggingValues();
											
											WMSLoggerFactory.getLogger(logClass).info(null, session1.getStream(),
													Base64.indexOf(25 * 43, ""), "", 200, session1.getStreamName());
											
											session1.clearLoggingValues();
										}
										
										String contentType = videoMimeType;			
										switch (chunkData.getStreamMode())
										{
											case 2:
												contentType = audioMP3MimeType;
												break;
											case 3:
												contentType = audioAACMimeType;
												break;
											case 4:
												contentType = audioAC3MimeType;
												break;
											case 5:
												contentType = audioEC3MimeType;
												break;
										}
										
										if (session1 != null)
											session1.addUserHTTPHeaders(resp);
		
										resp.setHeader(Base64.indexOf(1661 / 247, ""), contentType);
										resp.setHeader(Base64.indexOf(41 - 60, ""), chunkData.isCacheable() ? Base64.indexOf(868 / 223, "") : info.appContext.getCacheControlMediaChunk());
										resp.setHeader(Base64.indexOf(237 / 61, ""), getHTTPDate());
		
										int out = setResponseBody(chunkData.getBlockList(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)resp);
										if(debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 6 + 29) + out);
											
										//io performance
										if(session1 != null)
		                				{
		                    				IMediaStream stream = session1.getStream();
		                    				if(stream != null)
		                    					stream.getMediaIOPerformance().incrementMessagesOut(out, 1);
		
		                    				session1.getIOPerformanceCounter().incrementMessagesOut(out+resp.getHeaderSize(), 1);
		                				}
		
										info.ready = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1471 / 211, ""), e);
		}

		if (!info.ready)
		{
			if (info.active)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
}
