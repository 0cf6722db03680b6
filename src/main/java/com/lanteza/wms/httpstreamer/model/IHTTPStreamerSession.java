/*
 * Declares what the HTTP streaming code reads or sets on one viewer session. This covers identity
 * and timing, request details such as IP, user agent, URI, referrer, query and cookie, and
 * per-stream-name caches of name parts and file info. It also covers stream domain strings, the
 * playback window and DVR info, redirect settings, and the VOD transcoder session with its
 * rendition indexes and listeners. MediaReaderH264HTTPBase.transcodeChunk calls
 * getTranscoderVODSession and getTranscoderVODIndex to swap a chunk's frames for transcoded ones.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One HTTP streaming viewer session (HLS, DASH, Smooth, San Jose, ...): identity, the original
 * request info, stream domain protection, playback window and VOD transcoder hooks.
 */
public interface IHTTPStreamerSession
{
	public void lockRepeaterStreams(List<String> streamNameList, String packetizer, String baseName, String d);

	public ConnectionHolder getConnectionHolder();

	public Object getLock();

	public String getSessionId();

	public void setSessionId(String sessionId);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	/**
	 * touch and isTimeout take the current time from the caller instead of reading a clock, so
	 * callers must pass values from one time base for the comparison to mean anything.
	 */
	public void touch(long curTime);

	public long getLastRequest();

	public boolean isTimeout(long curTime);

	public void setActive(boolean flag);

	public boolean isActive();

	public void shutdown();

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public boolean isPlayLogged();

	public void setPlayLogged(boolean isPlayLogged);

	public void addIOPerformance(IOPerformanceCounter perf);

	public void addIOPerformance2(IOPerformanceCounter perf);

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInst);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public String getLiveStreamingPacketizer();

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	public String getServerIp();

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public void rejectSession();

	public void acceptSession();

	public boolean isAcceptSession();

	public void setAcceptSession(boolean acceptSession);

	public String getCookieStr();

	public void setCookieStr(String cookieStr);

	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);

	public HTTPCORSHeaders getCORSHeaders();

	/**
	 * User headers can be set one name at a time and read back as a map. The request's own headers
	 * are reached separately through the header map, the single-name lookups and the set of names.
	 */
	public void setUserHTTPHeader(String name, String value);

	public Map<String,String> getUserHTTPHeaders();

	public Map<String,String> getHTTPHeaderMap();

	public String getHTTPHeader(String name);

	public int getHTTPIntHeader(String name);

	public Set<String> getHTTPHeaderNames();

	/**
	 * Stream name parts are keyed by stream name, with get, contains and put declared separately.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public boolean containsStreamNameParts(String streamName);

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);

	public long getStreamPosition();

	public void setStreamPosition(long pos);

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * File info is stored under positionStreamName, while isFileInfo takes a stream name.
	 */
	public HTTPStreamerFileInfo getFileInfo(String positionStreamName);

	public void putFileInfo(String positionStreamName, HTTPStreamerFileInfo fileInfo);

	public boolean isFileInfo(String streamName);

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	/**
	 * Stream domain strings can be added one at a time or from a list of stream names, removed,
	 * and checked. validStreamDomainToString renders them as a single string.
	 */
	public boolean isValidStreamDomainStr(String domainStr);

	public String validStreamDomainToString();

	public boolean containsStreamDomainStr(String domainStr);

	public void removeStreamDomainStr(String domainStr);

	public void addStreamDomainStrs(List<String> streamNameList);

	public void addStreamDomainStr(String domainStr);

	public ElapsedTimer getElapsedTime();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	/**
	 * The playback window is held as three independent longs for start, duration and seek.
	 */
	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public long getPlaySeek();

	public void setPlaySeek(long playSeek);

	/**
	 * Redirect state is kept as a flag, code, URL, body and content type. The two redirectSession
	 * forms take the URL with or without a code. The four-argument doSessionRedirect takes URL,
	 * content type and code directly.
	 */
	public boolean isRedirectSession();

	public void setRedirectSession(boolean redirectSession);

	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int redirectSessionCode);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String redirectSessionURL);

	public void redirectSession(String redirectSessionURL);

	public void redirectSession(String redirectSessionURL, int redirectSessionCode);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionContentType);

	public void doSessionRedirect(IHTTPResponse httpResp);

	public void doSessionRedirect(IHTTPResponse httpResp, String redirectUrl, String redirectContentType, int redirectCode);

	public boolean isHTTPOrigin();

	public void setHTTPOrigin(boolean isHTTPOrigin);

	/**
	 * transcodeChunk in MediaReaderH264HTTPBase keeps the untranscoded frames when this returns
	 * null. It does the same when getTranscoderVODIndex(String) has no entry for the chunk's
	 * bitrate written as a decimal string, e.g. "800000".
	 */
	public TranscoderVODSession getTranscoderVODSession();

	public boolean getAndClearNotifyCreate();

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession);

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex();

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex vodIndex);

	public List<String> getTranscoderVODIndexDestinationsOrder();

	public Map getTranscoderVODIndexDestinationsMap();

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String baseFileName);

	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String name);

	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSession, IHTTPStreamerApplicationContext appContext);

	public boolean isSecure();

	public void setSecure(boolean isSecure);

	/**
	 * Listeners are IHTTPStreamerTranscoderVODActionNotify objects, whose three callbacks take the
	 * same argument types as the three notify methods below. removeTranscoderVODListener reports
	 * the outcome as a boolean.
	 */
	public void addTranscoderVODListener(IHTTPStreamerTranscoderVODActionNotify notify);

	public boolean removeTranscoderVODListener(IHTTPStreamerTranscoderVODActionNotify notify);

	/**
	 * The start, transcode and stop notifications mirror the VOD session steps that transcodeChunk
	 * calls in that order: fillChunkStart, fillChunkTranscode and, in a finally block,
	 * fillChunkStop.
	 */
	public void notifyTranscoderVODFillChunkStart(TranscoderVODSession vodSession, TranscoderVODDestination vodDst, MediaReaderH264Chunk chunk, TranscoderVODChunkContext context);

	public void notifyTranscoderVODFillChunkTranscode(TranscoderVODSession vodSession, TranscoderVODChunkContext context, List<MediaReaderH264Packet> hlsPacketList);

	public void notifyTranscoderVODFillChunkStop(TranscoderVODSession vodSession, TranscoderVODChunkContext context);

}
