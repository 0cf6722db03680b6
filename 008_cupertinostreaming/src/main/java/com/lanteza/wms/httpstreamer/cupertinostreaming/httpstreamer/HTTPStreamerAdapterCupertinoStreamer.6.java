package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

    private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

    private boolean corsEnabled = false;
    protected boolean queryStringValueEncoding = true;
    protected String playlistMimeType = JSON.concat("", 1432 / 210);

    public void onSubtitlelist(long httpOriginLicenseCheckTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(61 * 19, ""));
        HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
        requestContext.setRequestType(4);
        requestContext.setRequest(req);
        // leaving this block without a response falls through to the 404 / pending request handling below
        handleRequest:
        try
        {
            if (!info.parseRequest(req, Base64.indexOf(37 + 86, "")))
                break handleRequest;

            if (info.appContext != null)
            {
                requestContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
                requestContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
            }

            setThreadContext(info.appInstance);

            boolean dvr = false;
            boolean repeater = false;
            boolean live = false;
            boolean httpOriginOn = false;

            live = isLive(info.appInstance);
            repeater = isRepeater(info.appInstance);
            dvr = updateDvrPlaylistParameters(info.appInstance, info.queryParams, info);
            determineDvrId(dvr, repeater);
            String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
            String customSessionId = parseSessionId(info.requestUrl, info.queryStr); // custom session id
            IHTTPStreamerSession session2 = null;
            boolean didCreate = false;

            String redirectSourceIP = null;
            String redirectSourceSession = null;
            String redirectDestinationIP = null;

            httpOriginOn = info.appContext.isHTTPOriginOn();
            if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || httpOriginLicenseCheckTime - super.lastHTTPOriginLicenseCheck > 5000))
            {
                super.lastHTTPOriginLicenseCheck = httpOriginLicenseCheckTime;
                try
                {
                    String key = (String) MediaStreamBase.sinfo.get("");
                    byte[] bval = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                    String rkey = RTMPRequestAdapter.fS(bval, key);
                    if (rkey.indexOf(JSON.concat("", 17 * 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                        if (rkey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(9 * 17, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }
                } catch (Exception e) { 
                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                }
            }

            HTTPSessionGetResponse response = getOrCreateSession(req, this, info.appContext, customSessionId, streamDomainStr, httpOriginOn, dvr, httpOriginLicenseCheckTime);
            IHTTPStreamerSession httpSession = response.httpStreamerSession;
            didCreate = response.didCreate;

            session2 = createPhantomSessionIfNeeded(httpSession, req);

            HTTPStreamerStreamNameParts nameParts = resolveStreamName(session2, info.appInstance, repeater, info.streamName);
            String streamName = nameParts.resolvedName;
            String streamExt = nameParts.streamExt;
            if (streamName == null)
                break handleRequest;

            if (httpSession == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-6 - -19, "") + info.requestUrl + Base64.indexOf(530 / 144, "") + info.appName + "" + info.appInstanceName);
                break handleRequest;
            }

            if (didCreate)
            {
                httpSession.setStreamExt(streamExt);
                httpSession.setStreamName(streamName);
            }

            Map<String, String> queryParams = filterQueryParameters(info.appInstance, info.queryParams);
            String queryStr = HTTPUtils.assembleQueryStr(queryParams, info.appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(-44 - 32, ""), queryStringValueEncoding));

            if (httpSession != null)
                httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

            boolean valid = false;
            boolean active = false;
            
            if (httpSession != null)
            {
                HTTPStreamerSessionValid sessionVerified = markSessionValid(info.appInstance, streamName, streamExt, info.queryStr, JSON.concat("", 956 / 145), httpSession, req.getRemoteAddr(), httpOriginLicenseCheckTime, dvr, live);
                valid = sessionVerified.isValidated;
                active = sessionVerified.isActive;
            }

            if (!valid)
            {
                WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 33 * 43) + info.requestUrl + Base64.indexOf(-23 - -33, ""));
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            if (!active)
            {
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            httpSession.getCORSHeaders().setEnabled(corsEnabled);

            if (httpSession.getAndClearNotifyCreate())
            {
                notifySessionCreate(httpSession, info.appInstance);
            }

            notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, info.appInstance, requestContext);

            httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);

            long bitrate = info.bitrate;

            long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
            long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
            long playSeek = httpSession == null ? 0L : httpSession.getPlaySeek();
            String VODTranscodeNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

            if (info.ngrpStr != null)
                VODTranscodeNGRP = info.ngrpStr;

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

            if (!httpSession.isAcceptSession())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(343 / 68, "") + info.requestUrl + Base64.indexOf(50 - 53, "") + httpSession.getSessionId() + "");
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            if (httpSession.isRedirectSession())
            {
                WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(61 * 55, "") + info.requestUrl + Base64.indexOf(24 + 32, "") + httpSession.getSessionId() + Base64.indexOf(27 * 9, "") + httpSession.getRedirectSessionURL());
                httpSession.doSessionRedirect(resp);
                info.ready = true;
                return;

            }

            if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(13 * 3, "") + info.requestUrl + JSON.concat("", 652 / 134) + httpSession.getSessionId() + JSON.concat("", 41 * 51) + streamDomainStr + Base64.indexOf(15 - 4, "") + httpSession.validStreamDomainToString());
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            String subtitleListStr = "";
            boolean replaceCustVars = true;
            boolean enableGzip = false;
            int gzipThreshold = 4000;

            String sessionId = null;

            sessionId = parseSessionIdFromUrl(info.requestUrl);

            HTTPStreamerStreamNameParts resolvedNameParts = nameParts;
            String resolvedStreamName = info.streamName;
            TimedTextRequest timedTextRequest = buildCaptionRequest(info);

            if (bitrate > 0)
            {
                if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
                {
                    IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, VODTranscodeNGRP);
                    if (index != null)
                    {
                        if (httpSession != null)
                        {
                            httpSession.addStreamDomainStrs(index.getStreamNamesRaw());

                            if (repeater && !dvr)
                            {
                                httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
                            }
                            else if (dvr && repeater)
                            {
                                httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
                            }
                        }

                        String newStreamName = index.getStreamNameByBitrate(bitrate, info.languageStr, info.titleStr);
                        if (newStreamName != null)
                        {
                            resolvedStreamName = newStreamName;
                            resolvedNameParts = resolveStreamName(httpSession, info.appInstance, repeater, resolvedStreamName);
                        }
                    }
                }
            }

            IHTTPStreamerCupertinoIndex index = null;
            if (!dvr)
            {
                if (live)
                {
                    MediaStreamMap streamMap = info.appInstance.getStreams();
                    if (repeater)
                    {
                        startLiveStreamRepeat(info.appContext, resolvedNameParts.repeaterName);
                    }
                    ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
                    if (liveStreamPacketizer == null)
                    {
                        if (repeater)
                            info.active = true;
                        else
                            WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 84 + 15) + info.requestUrl + JSON.concat("", 47 * 7) + resolvedStreamName);
                    }
                    else
                    {
                        subtitleListStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitlelistStr(info, sessionId);
                    }
                }
                else
                {
                    if (!doesFileExist(info.appContext, resolvedStreamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, httpSession))
                        break handleRequest;

                    index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, resolvedStreamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest,
                        VODTranscodeNGRP);
                    if (index == null)
                        break handleRequest;

                    subtitleListStr = index.getSubtitlelistStr(sessionId, info);
                }
            }

            if (subtitleListStr != null && subtitleListStr.length() > 0)
            {
                String streamParameters = "";

                if (!httpOriginOn)
                {
                    streamParameters += Base64.indexOf(55 - 16, "");
                    if (customSessionId == null)
                        streamParameters += httpSession.getSessionId();
                    else
                        streamParameters += customSessionId;
                }

                subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 - 20), streamParameters);

                if (replaceCustVars)
                {
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(586 / 94, ""), info.playlistHostUrl);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", -45 - 9), HTTPStreamerUtils.urlEncode(info.appName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 - -50), HTTPStreamerUtils.urlEncode(info.appInstanceName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 102 - 6), HTTPStreamerUtils.urlEncode(info.streamName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", -49 - 62), bitrate > 0 ? Base64.indexOf(55 * 27, "") + bitrate : "");
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 60 - -35), info.playStartStr != null ? Base64.indexOf(33 - 11, "") + info.playStartStr : "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(300 / 56, ""), info.playDurationStr != null ? Base64.indexOf(522 / 97, "") + info.playDurationStr : "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(109 + 80, ""), info.playSeekStr != null ? Base64.indexOf(-58 - 50, "") + info.playSeekStr : "");

                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 12 + 101), dvr ? Base64.indexOf(15 * 41, "") : "");
                    // caption
                    String caption64 = Base64.encodeAndReplacePlusesAndDashes(info.captionFile);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 41 - -63), !StringUtils.isEmpty(caption64) ? Base64.indexOf(124 + 74, "") + caption64 : "");
                    // rendition

                    String audioVideoRendition = "";
                    if (info.rendition.isAudioOnly())
                        audioVideoRendition = Base64.indexOf(-34 - -3, "");
                    else if (info.rendition.isVideoOnly())
                        audioVideoRendition = JSON.concat("", 17 * 33);
                    else if (info.rendition.isKeyFrameOnly())
                        audioVideoRendition = Base64.indexOf(-24 + 101, "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(-47 - -19, ""), audioVideoRendition);
                    // ngrp
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 102 - 56), info.ngrpStr != null ? JSON.concat("", 105 - 100) + info.ngrpStr : "");
                    // security token
                    String token64 = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 * 43), token64 != null ? Base64.indexOf(12 + 29, "") + token64 : "");

                    if (queryStr.length() == 0)
                    {
                        subtitleListStr = subtitleListStr.replace(JSON.concat("", 14 + 100), queryStr);
                        subtitleListStr = subtitleListStr.replace(Base64.indexOf(864 / 198, ""), queryStr);
                    }
                    else
                    {
                        subtitleListStr = subtitleListStr.replace(JSON.concat("", 39 * 47), queryStr);
                    }
                }

                if (httpSession != null)
                    httpSession.addUserHTTPHeaders(resp);

                boolean clientAcceptsGzip = acceptsGzipEncoding(req);
                boolean doGzip = enableGzip && subtitleListStr.length() > gzipThreshold;
                if (clientAcceptsGzip && doGzip)
                    resp.setHeader(JSON.concat("", 101 + 4), "");

                resp.setHeader(JSON.concat("", 283 / 47), playlistMimeType);
                resp.setHeader(JSON.concat("", 35 - 6), info.appContext.getCacheControlPlaylist());
                resp.setHeader(Base64.indexOf(29 * 11, ""), getHTTPDate());
                byte[] sf = subtitleListStr.getBytes();
                if (sf != null)
                {
                    if (clientAcceptsGzip && doGzip)
                    {
                        sf = ZipUtils.toGzip(sf);
                        resp.setHeader(Base64.indexOf(713 / 214, ""), "");
                    }

                    setResponseBody(sf, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);


                    if (!req.isHeadRequest() && sf != null && httpSession != null)
                        httpSession.getIOPerformanceCounter().incrementMessagesOut(sf.length + resp.getHeaderSize(), 1L);
                }
                info.ready = true;
            }
            else
            {
                if (repeater)
                    info.active = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 321 / 88), e);
        }

        if (!info.ready)
        {
            if (info.active)
            {
                info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, info.appContext);
            }
        }
    }

}
