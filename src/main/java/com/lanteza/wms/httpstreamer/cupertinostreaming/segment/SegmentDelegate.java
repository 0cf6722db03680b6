/*
 * Serves CMAF live media segments, partial segments and init segments, and answers each request at
 * once when the packetizer already holds the data. Otherwise it parks the request until a later
 * playlist update can answer it. getSegment builds the current playlist model, picks a branch by
 * the decoded URL kind, and then writes data, sends an error status, or calls enqueueRequest.
 * Waiting requests sit in two static maps, one keyed by playlist and one by network session, and
 * compound changes to both happen under the shared lock. Manifest updates pass through
 * onManifestUpdate into a blocking queue that one daemon thread drains via dispatchPlaylistUpdate
 * and tryServeRequest, removing every answered entry from both maps. destroyPendingSession drops
 * the waiting requests of a session that goes away.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafSegment;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.RequestInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver$1;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorSamplePlayReady$1;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.builder.ManifestUpdate;
import com.lanteza.wms.manifest.model.ManifestModel;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.SegmentPartId;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintMap;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.apache.mina.common.IoSession;

/**
 * All state is static; the single instance created in startService exists only to be the service
 * thread's Runnable body.
 */
public class SegmentDelegate implements Runnable
{
	private static final Class<SegmentDelegate> logClass = SegmentDelegate.class;
	private static final String EMPTY = "";

	public static final String SESSION_USES_SEGMENT_DELEGATE_FLAG = EMPTY;
	/**
	 * -1 is the value the code tests for an absent segment or part index, both in the init-segment
	 * branches and in RequestCriteria.toString.
	 */
	public static final long NULL_VALUE    = -1L;
	public static final int ERROR_404_BAD_REQUEST = 404;
	public static final int ERROR_410_GONE = 410;
	public static final int ERROR_INTERNAL_SERVICE_ERROR = 500;

	/**
	 * Each getSegment call overwrites this from its own request, so the most recent request
	 * decides trace logging for everyone, including the service thread.
	 */
	public static boolean trace = false;    // trace logging

	/**
	 * Waiting requests per playlist. A key exists only while its queue holds entries, because
	 * removeRequest drops empty queues, and the manifest listener is registered exactly for the
	 * keys present here.
	 */
	private static final ConcurrentHashMap<PlaylistKey,BlockingQueue<RequestEntry>> queuesByPlaylist = new ConcurrentHashMap<>();
	/**
	 * Unbounded hand-off from manifest callbacks to the service thread, so callbacks never do the
	 * serving work themselves.
	 */
	private static final LinkedBlockingQueue<PlaylistUpdateEntry> playlistUpdates = new LinkedBlockingQueue<>();
	/**
	 * The same waiting entries indexed by client session, so a closing session can find and cancel
	 * its requests; while a session has a queue here its TCP keep-alive timeout stays disabled.
	 */
	private static final ConcurrentHashMap<IoSession,BlockingQueue<RequestEntry>> queuesBySession = new ConcurrentHashMap<>();
	/**
	 * Null whenever no service thread is running; startService and shutdown, both synchronized on
	 * the class, are the only writers.
	 */
	private static Thread                     serviceThread         = null;
	/**
	 * Volatile so the run loop sees a shutdown request made from another thread.
	 */
	private static volatile boolean           stopped               = false;
	/**
	 * One shared listener instance, so unRegisterManifestRequest receives the same reference that
	 * registerManifestRequest was given.
	 */
	private static final Consumer<ManifestUpdate> manifestUpdateListener = update -> onManifestUpdate(update);
	/**
	 * Guards changes that must cover both maps and the listener registration together: enqueue,
	 * dispatch and session teardown.
	 */
	private static final Object               lock                = new Object();

	/**
	 * Starting the thread when the class loads guarantees a consumer for playlistUpdates exists
	 * before the first request can be enqueued.
	 */
	static
	{
		startService();		
	}

	/**
	 * Fills a template map with the application, application instance, stream name and content
	 * type from the key, plus two fixed entries, and asks ManifestService for the model. The
	 * result may be null or a type other than MediaPlaylist, and getSegment handles both cases.
	 */
	private static ManifestModel buildManifestModel(PlaylistKey playlistKey,
													IHTTPStreamerSession httpStreamerSession,
													RequestInfo requestInfo)
	{

		Map<String,String>   templateValues = new HashMap<String,String>();

		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, ""), playlistKey.getAppName());
		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, ""), playlistKey.getAppInstanceName());
		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, ""), playlistKey.getStreamName());
		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(165, ""),
				CupertinoStreamerLiveRepeaterReceiver$1.subSequence(130, ""));
		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(261, ""),
				CupertinoStreamerLiveRepeaterReceiver$1.subSequence(14, ""));
		templateValues.put(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(2, ""), playlistKey.getContentType());

		return ManifestService.getManifestModel(templateValues,httpStreamerSession,requestInfo);
	}

	/**
	 * Adds one entry to both indexes under the lock. The first waiting entry for a playlist
	 * creates its queue and registers for manifest updates, so updates are delivered only while
	 * somebody waits.
	 */
	private static void enqueueRequest(PlaylistKey playlistKey,IoSession session,RequestEntry entry)
	{
		if ( trace )
		{
			WMSLoggerFactory.getLogger(logClass).info
				(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, "") +
				playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(29, "") + entry.requestInfo.url);
		}

		synchronized(lock)
		{
			try
			{
				BlockingQueue<RequestEntry> queue = queuesByPlaylist.get(playlistKey);

				if ( queue == null )
				{
					// The deque's default capacity is effectively unbounded, so put does not wait
					// for space here.
					queue = new LinkedBlockingDeque<RequestEntry>();

					queuesByPlaylist.put(playlistKey,queue);

					// Registration happens under the lock, and dispatchPlaylistUpdate takes the
					// same lock, so any update dispatched after registration finds this entry
					// already queued.
					ManifestService.registerManifestRequest(playlistKey, manifestUpdateListener);
				}

				queue.put(entry);

			}
			catch (InterruptedException exception)
			{
				WMSLoggerFactory.getLogger(logClass).error
					(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(67, "") +
					playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(5, "") +  exception);
			}



			// also track the pending request by session

			try
			{
				// createSessionQueue also disables the session's keep-alive timeout, so a
				// connection parked on a future part is not closed while it waits.
				BlockingQueue<RequestEntry> queue = queuesBySession.get(session);

				if ( queue == null )
					queue = createSessionQueue(session);

				queue.put(entry);

			}
			catch (InterruptedException exception)
			{
				WMSLoggerFactory.getLogger(logClass).error
					(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(1551, "") +
							playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, "") +  exception);
			}
		}
	}



	/**
	 * Returns SUCCESS or an error outcome once the reply has been handled here, or
	 * RESPONSE_PENDING_NEXT_PART when the request was queued and will be answered later from the
	 * service thread. The packetizer must be a LiveStreamPacketizerCmaf for the casts below.
	 */
	public static SegmentDelegateResponse getSegment
		(
		PlaylistKey                          playlistKey,
		IoSession                            session,
		IHTTPRequest                         request,
		HTTPResponse                         httpResponse,
		IHTTPStreamerSession                 httpStreamerSession,
		RequestInfo                          requestInfo,
		ILiveStreamPacketizer                livePacketizer,
		ISegmentHandler                      segmentHandler
		)
	{
		SegmentDelegateResponse response = null;

		trace = requestInfo.segmentDelegateTrace;

		// Both indexes come from the decoded URL; the init-segment branches treat -1 as "no
		// segment given".
		long segmentNumber = requestInfo.getUrlDecoded().getSegmentIndex();
		long partialSegmentNumber = requestInfo.getUrlDecoded().getSegmentPartIndex();

		// Built before branching because every outcome uses it: writeResponse and sendStatus take
		// it directly, and enqueueRequest stores it for later.
		RequestEntry entry = new RequestEntry(playlistKey,
														    new ClientInfo(session,request,httpResponse),
														    httpStreamerSession,
														    livePacketizer,
														    requestInfo,
														    new RequestCriteria(segmentNumber,partialSegmentNumber),
														    segmentHandler);

		// A fresh model is built per request, so the decisions below reflect the playlist as it
		// stands right now.
		ManifestModel mediaPlaylist = buildManifestModel(playlistKey,httpStreamerSession,requestInfo);

		if ( mediaPlaylist != null )
		{
			if (mediaPlaylist instanceof MediaPlaylist)
			{

				MediaPlaylist mediaListList = (MediaPlaylist) mediaPlaylist;

				CmafSegment cmafSegment = null;

				if ( requestInfo.getUrlDecoded().isMediaSegment() )
				{
					// Rendition 1 selects the audio track and 2 the video track; any other value
					// only logs a warning, leaves cmafSegment null and ends in a 404.
					switch (requestInfo.getRendition().getRendition())
					{
						case 1:
							cmafSegment = ((LiveStreamPacketizerCmaf) livePacketizer).getAudioSegment(SegmentFormat.CMAF_AUDIO,requestInfo.getUrlDecoded().getSegmentIndex());
							break;
						case 2:
							cmafSegment = ((LiveStreamPacketizerCmaf) livePacketizer).getVideoSegment(SegmentFormat.CMAF_VIDEO,requestInfo.getUrlDecoded().getSegmentIndex());
							break;
						default:

							WMSLoggerFactory.getLogger(logClass).warn
											(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 6) + playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1323) +
													requestInfo.url + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1375)
													+ requestInfo.getRendition().toString());
					}


					if (cmafSegment != null)
					{
						response = SegmentDelegateResponse.SUCCESS;

						// Passing false means writeResponse does not write the response message to
						// the session on this path; only the queued path passes true.
						writeResponse(entry, false, cmafSegment);
						if ( trace )
						{
							WMSLoggerFactory.getLogger(logClass).info
											(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +
													playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 3477) +  requestInfo.url);
						}

					}
					else
					{
						response = SegmentDelegateResponse.NO_SEGMENT;

						sendStatus(entry, ERROR_404_BAD_REQUEST);

						if ( trace )
						{
							WMSLoggerFactory.getLogger(logClass).warn
											(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1887) +
													playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", -71) +  requestInfo.url);
						}

					}
				}
				else if ( requestInfo.getUrlDecoded().isMediaSegmentPart() )
				{
					// A part is served directly when the packetizer already has the chunk;
					// otherwise the preload hint decides between waiting and refusing.
					CmafSegment cmafSegmentPart = getChunk((LiveStreamPacketizerCmaf) livePacketizer,
															requestInfo.getRendition().getRendition() ,
															segmentNumber,partialSegmentNumber,
															playlistKey,requestInfo);
					if (cmafSegmentPart != null)
					{
						response = SegmentDelegateResponse.SUCCESS;

						writeResponse(entry, false, cmafSegmentPart);
						if ( trace )
						{
							WMSLoggerFactory.getLogger(logClass).info
											(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +
													playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", -24) +  requestInfo.url);
						}
					}
					else
					{
						TagModelPreloadHintPart preloadPart = mediaListList.findTag(TagModelPreloadHintPart.class);
						// Without a preload hint both stay -1, so only a request whose own indexes
						// are also -1 and -1 would match below.
						long nextSegmentNumber = -1;
						long nextPartIndex = -1;
						if (preloadPart != null)
						{
							CupertinoStreamingURL cmafURL = new CupertinoStreamingURL(preloadPart.getURI(), true);
							nextSegmentNumber = cmafURL.getSegmentIndex();
							nextPartIndex = cmafURL.getSegmentPartIndex();
						}

						// Only the exact part the playlist hints as next is worth waiting for.
						// Example: with a hint of segment 12 part 3, a request for 12/3 is queued,
						// 12/4 gets a 404, and 11/5 gets a 410.
						if (segmentNumber == nextSegmentNumber && partialSegmentNumber == nextPartIndex)
						{
							response = SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART;

							enqueueRequest(playlistKey, session, entry);


							if (trace)
							{
								WMSLoggerFactory.getLogger(logClass).info
												(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 17) +
														playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 101) + requestInfo.url);
							}
						}
						else
						{

							response = SegmentDelegateResponse.NO_SEGMENT;
							// Only segment numbers are compared here, so with a hint of 12/3 a
							// request for 12/1 receives 404 on this path. tryServeRequest also
							// compares part indexes.
							if ( segmentNumber < nextSegmentNumber )
							{
								sendStatus(entry, ERROR_410_GONE);
							}
							else
							{
								sendStatus(entry, ERROR_404_BAD_REQUEST);
							}


							if ( trace )
							{
								// The trace text differs depending on whether the playlist still
								// lists the requested part.
								if ( mediaListList.getPartTag(segmentNumber,partialSegmentNumber) != null )
									WMSLoggerFactory.getLogger(logClass).warn
													(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +
															playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 203) +  requestInfo.url);
								else
									WMSLoggerFactory.getLogger(logClass).warn
													(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 319) +
																	playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", -21) +
																	(segmentNumber < nextSegmentNumber ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", 5) : CupertinoEncryptorSamplePlayReady$1.regionMatches("", 36)) +
																	CupertinoEncryptorSamplePlayReady$1.regionMatches("", 99) + requestInfo.url +
																	CupertinoEncryptorSamplePlayReady$1.regionMatches("", 671)+ nextSegmentNumber + EMPTY + nextPartIndex);
							}

						}
					}
				}

				else if ( requestInfo.getUrlDecoded().isInitSegment() )
				{
					// A map tag for the requested position means an init segment is advertised and
					// can be served now.
					if (mediaListList.getMapTag(segmentNumber, partialSegmentNumber) != null)
					{

						SegmentPartId lastSegmentPartId = mediaListList.getLastSegmentPart();

						// A specific segment number must name the media segment of the playlist's
						// last part. Example: if the last part belongs to segment 20, an init
						// request for 18 gets a 404, while -1 is served the current init.
						if (segmentNumber != -1 && segmentNumber != lastSegmentPartId.getMediaSegmentNumber())
						{
							response = SegmentDelegateResponse.NO_SEGMENT;
							sendStatus(entry, ERROR_404_BAD_REQUEST);

							if ( trace )
							{
								WMSLoggerFactory.getLogger(logClass).warn
												(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 2079) +
														playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 3) +  requestInfo.url);
							}
						}
						else
						{
							switch (requestInfo.getRendition().getRendition())
							{
								case 1:
									cmafSegment = ((LiveStreamPacketizerCmaf) livePacketizer).getAudioInit(SegmentFormat.CMAF_AUDIO);
									break;
								case 2:
									cmafSegment = ((LiveStreamPacketizerCmaf) livePacketizer).getVideoInit(SegmentFormat.CMAF_VIDEO);
									break;
								default:

									WMSLoggerFactory.getLogger(logClass).warn
													(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 3) + playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 5) +
															requestInfo.url + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 549)
															+ requestInfo.getRendition().toString());
							}

							// The playlist advertises a map tag but the packetizer returned
							// nothing, so this is answered with a server error rather than a
							// missing-resource status.
							if (cmafSegment == null)
							{
								response = SegmentDelegateResponse.INTERNAL_ERROR;
								sendStatus(entry, ERROR_INTERNAL_SERVICE_ERROR);

								WMSLoggerFactory.getLogger(logClass).error
											 (CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +
													playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 168)+  requestInfo.url);

							}
							else
							{
								response = SegmentDelegateResponse.SUCCESS;

								writeResponse(entry, false, cmafSegment);
								if ( trace )
								{
									WMSLoggerFactory.getLogger(logClass).info
											(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 77) +
													playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1029)+  requestInfo.url);
								}
							}
						}
					}
					else
					{
						// With no map tag for the request, the preload map hint tells which init
						// segment comes next.
						TagModelPreloadHintMap nextTagModelHintMap = mediaListList.findTag(TagModelPreloadHintMap.class);
						CupertinoStreamingURL cmafURL = new CupertinoStreamingURL(nextTagModelHintMap.getURI(),true);
						long nextSegmentNumber = cmafURL.getSegmentIndex();
						long nextPartIndex = cmafURL.getSegmentPartIndex();

						// Waits when no segment was given or when the request names exactly the
						// hinted position. Example: with a hint of 30/0, a request for -1 or for
						// 30/0 is queued, and 29/0 gets a 404.
						if (segmentNumber == -1 || (segmentNumber == nextSegmentNumber && partialSegmentNumber == nextPartIndex))
						{
								response = SegmentDelegateResponse.RESPONSE_PENDING_NEXT_PART;

								enqueueRequest(playlistKey,session,entry);

								if ( trace )
								{
									WMSLoggerFactory.getLogger(logClass).info
												 (CupertinoEncryptorSamplePlayReady$1.regionMatches("", 153) +
														playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 66)+  requestInfo.url);
								}
						}
						else
						{
							response = SegmentDelegateResponse.NO_SEGMENT;
							sendStatus(entry, ERROR_404_BAD_REQUEST);

							if ( trace )
							{
								WMSLoggerFactory.getLogger(logClass).warn
												 (CupertinoEncryptorSamplePlayReady$1.regionMatches("", 166) +
														playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1275)+  requestInfo.url);
							}
						}
					}
				}
				else
				{
					// The URL is none of media segment, part or init segment, so no branch can
					// answer it.
					response = SegmentDelegateResponse.INTERNAL_ERROR;
					sendStatus(entry, ERROR_INTERNAL_SERVICE_ERROR);

					WMSLoggerFactory.getLogger(logClass).error
									(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 83) +
											playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 203)+  requestInfo.url);

				}
			}
			else
			{
				// A model that is not a MediaPlaylist cannot be searched for tags, so a server
				// error is sent and both class names are logged.
				response = SegmentDelegateResponse.INTERNAL_ERROR;
				sendStatus(entry, ERROR_INTERNAL_SERVICE_ERROR);

				WMSLoggerFactory.getLogger(logClass).error
						(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 3) +
								playlistKey + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 3) +
								MediaPlaylist.class.getName() + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1395)+
								mediaPlaylist.getClass().getName());
			}
		}
		else
		{
			// No model means the playlist is not available, so a 404 is sent.
			response = SegmentDelegateResponse.NO_SEGMENT;
			sendStatus(entry, ERROR_404_BAD_REQUEST);

			if ( trace )
				WMSLoggerFactory.getLogger(logClass).warn
							(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +
									playlistKey  + CupertinoEncryptorSamplePlayReady$1.regionMatches("", -3) +  requestInfo.url);
		}

		return response;
	}

	/**
	 * Maps rendition 1 to the audio chunk and 2 to the video chunk; any other value logs a warning
	 * and returns null, which both callers treat as "not available yet".
	 */
	private static CmafSegment getChunk(LiveStreamPacketizerCmaf cmafPacketizer,
										int trackToServe,
										long segmentNumber,
										long partialIndex, PlaylistKey playlistKey,RequestInfo requestInfo)
	{

		CmafSegment cmafSegmentPart =null;

		switch (trackToServe)
		{
			case 1:
				cmafSegmentPart = cmafPacketizer.getAudioChunk(SegmentFormat.CMAF_AUDIO, segmentNumber, partialIndex);
				break;

			case 2:
				cmafSegmentPart = cmafPacketizer.getVideoChunk(SegmentFormat.CMAF_VIDEO,segmentNumber, partialIndex);
				break;

			default:
				WMSLoggerFactory.getLogger(logClass).warn
						(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(-42, "") +
								playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(2079, "")+  requestInfo.url + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(4, "")
								+ requestInfo.getRendition().toString());
		}

		return cmafSegmentPart;

	}


	/**
	 * Cancels every waiting request of a session. Each removeRequest can unregister a playlist's
	 * listener and, once the session queue empties, calls releaseSession, which both removes the
	 * map entry and re-enables keep-alive.
	 */
	public static void destroyPendingSession(IoSession session)
	{
		synchronized(lock)
		{
			BlockingQueue<RequestEntry> queue = queuesBySession.get(session);

			if ( queue != null )
			{
				queue.forEach((entry) ->
				{
					removeRequest(entry);

					if ( trace )
					{
						WMSLoggerFactory.getLogger(logClass).info
								(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(1537, "") +  entry.playlistKey +
										CupertinoStreamerLiveRepeaterReceiver$1.subSequence(6, "") +  (System.currentTimeMillis() - entry.requestTime) +
										CupertinoStreamerLiveRepeaterReceiver$1.subSequence(4, "") +  entry.criteria);
					}
				});
			}

			// releaseSession normally removes the key already, so this remove returns non-null,
			// and logs an error, only when a session queue was still mapped after the loop.
			if ( queuesBySession.remove(session) != null )
			{
				WMSLoggerFactory.getLogger(logClass).error
						(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 44));
			}
		}
	}

	/**
	 * Does no serving itself; it only queues the key and playlist for the service thread. The
	 * manifest must be a MediaPlaylist for the cast to succeed.
	 */
	private static void onManifestUpdate(ManifestUpdate manifestUpdate)
	{
		try
		{
			playlistUpdates.put(new PlaylistUpdateEntry(manifestUpdate.getPlaylistKey(),(MediaPlaylist)manifestUpdate.getManifest()));
		}
		catch (InterruptedException exception)
		{
			WMSLoggerFactory.getLogger(logClass).error(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 1311) + exception.toString());
		}
	}


	/**
	 * Starts a thread only when none exists, so repeated calls are harmless. The daemon flag keeps
	 * the thread from holding the JVM open.
	 */
	public static synchronized void startService()
	{
		if (serviceThread == null)
		{
			stopped = false;
			serviceThread = new Thread(new SegmentDelegate());
			serviceThread.setName(CupertinoEncryptorSamplePlayReady$1.regionMatches("", -76));
			serviceThread.setDaemon(true);
			serviceThread.start();
		}
	}

	/**
	 * stopped is set before the interrupt, so when the interrupted take returns, the loop sees the
	 * flag and exits. Updates still queued stay in playlistUpdates for a thread started later.
	 */
	public static synchronized void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(-44, ""));

		stopped = true;
		if (serviceThread != null)
		{
			serviceThread.interrupt();
			serviceThread = null;
		}

	}

	@Override
	public void run()
	{
		while(!stopped)
		{
			try
			{
				dispatchPlaylistUpdate(playlistUpdates.take());
			}
			catch (InterruptedException interruptedException){}
			catch (java.lang.Exception exception)
			{
				WMSLoggerFactory.getLogger(logClass).error(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(185, ""), exception);
			}
		}
	}

	/**
	 * Called only while the lock is held, from destroyPendingSession and dispatchPlaylistUpdate.
	 * Removal relies on identity equality, since RequestEntry does not override equals.
	 */
	private static void removeRequest(RequestEntry entry)
	{
		BlockingQueue<RequestEntry> queue = queuesByPlaylist.get(entry.playlistKey);

		queue.remove(entry);

		// Keeps the rule that a playlist key exists only while requests wait on it, and stops
		// update delivery for that playlist.
		if (queue.isEmpty())
		{
			ManifestService.unRegisterManifestRequest(entry.playlistKey,manifestUpdateListener);
			queuesByPlaylist.remove(entry.playlistKey);
		}

		queue = queuesBySession.get(entry.client.session);

		if (queue != null)
		{
			queue.remove(entry);

			if ( queue.isEmpty() )
			{
				releaseSession(entry.client.session);

			}
		}
	}

	/**
	 * Counterpart of createSessionQueue: it restores the keep-alive timeout once the session has
	 * nothing pending. The session attribute must hold an RtmpSessionInfo.
	 */
	private static void releaseSession(IoSession session)
	{
		queuesBySession.remove(session);
		((RtmpSessionInfo)session.getAttribute(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 99))).setTcpKeepAliveTimeoutEnabled(true);
	}

	/**
	 * Callers hold the lock, so the check for an existing queue and this put cannot race with
	 * another enqueue for the same session.
	 */
	private static BlockingQueue<RequestEntry> createSessionQueue(IoSession session)
	{
		BlockingQueue<RequestEntry> queue = new LinkedBlockingDeque<RequestEntry>();

		queuesBySession.put(session,queue);

		((RtmpSessionInfo)session.getAttribute(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(63, ""))).setTcpKeepAliveTimeoutEnabled(false);

		return queue;
	}

	/**
	 * Tries every waiting entry of the updated playlist against the new playlist and removes those
	 * that got an answer. The deque's iteration is weakly consistent, so removing entries during
	 * this loop does not throw.
	 */
	private static void dispatchPlaylistUpdate(PlaylistUpdateEntry updateEntry)
	{
		synchronized(lock)
		{
			BlockingQueue<RequestEntry> queue = queuesByPlaylist.get(updateEntry.playlistKey);

			if ( queue != null )
			{

				queue.forEach((entry) ->
				{
					if ( tryServeRequest(entry, updateEntry.mediaPlaylist) )
					{
						removeRequest(entry);
					}
				});
			}
		}
	}


	/**
	 * Returns true when the request was answered with data or an error status and must leave the
	 * queues; false keeps it waiting for a later update.
	 */
	private static boolean tryServeRequest(RequestEntry entry, MediaPlaylist mediaPlaylist)
	{
		boolean segmentServed = false;

		PlaylistKey playlistKey = entry.playlistKey;
		long segmentNumber = entry.criteria.mediaSequenceNumber;
		long partialNumber = entry.criteria.partialSegmentNumber;
		RequestInfo requestInfo = entry.requestInfo;
		ILiveStreamPacketizer livePacketizer= entry.livePacketizer;

		// firstKey and lastKey throw NoSuchElementException on an empty map, so the playlist must
		// hold at least one segment.
		TreeMap<Long, Segment> segmentTreeMap = mediaPlaylist.getSegments();
		Segment oldestSegment = segmentTreeMap.get(segmentTreeMap.firstKey());
		Segment newestSegment = segmentTreeMap.get(segmentTreeMap.lastKey());
		newestSegment.getPartialSegments();

		CmafSegment response=null;

		if ( requestInfo.getUrlDecoded().isMediaSegmentPart() )
		{
			CmafSegment partialSegmentFile = getChunk((LiveStreamPacketizerCmaf) livePacketizer,
									requestInfo.getRendition().getRendition() ,
									segmentNumber,partialNumber,playlistKey,requestInfo);
			if (partialSegmentFile != null)
			{
				// True makes writeResponse send the response message on the session itself,
				// because this runs on the service thread.
				writeResponse(entry,true,partialSegmentFile);

				segmentServed = true;

				if ( trace )
				{
					WMSLoggerFactory.getLogger(logClass).info
									(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(-13, "") +  playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(765, "") +  requestInfo.url);
				}
			}
			else
			{
				TagModelPreloadHintPart preloadPart = mediaPlaylist.findTag(TagModelPreloadHintPart.class);
				CupertinoStreamingURL cmafURL = new CupertinoStreamingURL(preloadPart.getURI(), true);
				long nextSegmentNumber = cmafURL.getSegmentIndex();
				long nextPartIndex = cmafURL.getSegmentPartIndex();

				// A request that now lies behind the hinted next part can no longer appear, so it
				// gets a 410. Example: with a hint of 12/3, requests for 12/2 or 11/7 get 410,
				// while 12/3 stays queued.
				if (segmentNumber < nextSegmentNumber || (segmentNumber == nextSegmentNumber && partialNumber < nextPartIndex) )
				{
					sendStatus(entry,ERROR_410_GONE);

					segmentServed = true;

					if ( trace )
					{

						WMSLoggerFactory.getLogger(logClass).warn
												(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, "") +  entry.playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(-66, "") + ERROR_410_GONE +
												CupertinoStreamerLiveRepeaterReceiver$1.subSequence(143, "") + segmentNumber + EMPTY +  partialNumber);

					}
				}
			}
		}
		else if ( requestInfo.getUrlDecoded().isInitSegment() )
		{
			// Used only in log text: empty when no segment was given, otherwise the segment number
			// followed directly by the part index.
			String segmentName = segmentNumber == -1 ? EMPTY : segmentNumber + EMPTY + partialNumber;

			// Once the map tag appears the request is always answered, with data or with a 500 if
			// the packetizer has no init.
			if (mediaPlaylist.getMapTag(segmentNumber, partialNumber) != null)
			{

				switch (requestInfo.getRendition().getRendition())
				{
					case 1 :
						response = ((LiveStreamPacketizerCmaf) livePacketizer).getAudioInit(SegmentFormat.CMAF_AUDIO);
						break;
					case 2:
						response = ((LiveStreamPacketizerCmaf) livePacketizer).getVideoInit(SegmentFormat.CMAF_VIDEO);
						break;
					default :
						WMSLoggerFactory.getLogger(logClass).warn
											(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(3, "") +
													playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(2193, "")+ requestInfo.url + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(118, "")
													+ requestInfo.getRendition().toString());
				}

				if (response == null)
				{
					sendStatus(entry, ERROR_INTERNAL_SERVICE_ERROR);
					WMSLoggerFactory.getLogger(logClass).error
									(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(4, "") +  entry.playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(30, "") +ERROR_INTERNAL_SERVICE_ERROR +
													CupertinoStreamerLiveRepeaterReceiver$1.subSequence(1683, "") + segmentName);
				}
				else
				{
					writeResponse(entry, true, response);
					if ( trace )
					{
						WMSLoggerFactory.getLogger(logClass).info
								(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(-9, "") +  playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(5, "")+  requestInfo.url);
					}
				}

				segmentServed = true;
			}
			else
			{
				TagModelPreloadHintMap tagModelMap1 = mediaPlaylist.findTag(TagModelPreloadHintMap.class);
				CupertinoStreamingURL cmafURL = new CupertinoStreamingURL(tagModelMap1.getURI(), true);
				long nextSegmentNumber = cmafURL.getSegmentIndex();
				long nextPartIndex = cmafURL.getSegmentPartIndex();
				
				// No segment number, or a position behind the hint, is refused with 410. Example:
				// with a hint of 30/0, requests for -1 or 29/4 get 410, and 30/0 keeps waiting.
				if (segmentNumber == -1 || segmentNumber < nextSegmentNumber || (segmentNumber == nextSegmentNumber && partialNumber < nextPartIndex))
				{
					sendStatus(entry,ERROR_410_GONE);

					segmentServed = true;

					WMSLoggerFactory.getLogger(logClass).error
									(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(1085, "") +  playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(6, "") +
											ERROR_410_GONE + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(63, "") + segmentName);
				}
			}

		}
		else
		{
			// Entries of any other URL kind can never be served by an update, so they get a 500
			// and are removed.
			sendStatus(entry, ERROR_INTERNAL_SERVICE_ERROR);

			segmentServed = true;

			WMSLoggerFactory.getLogger(logClass).error
								(CupertinoStreamerLiveRepeaterReceiver$1.subSequence(32, "") +  playlistKey + CupertinoStreamerLiveRepeaterReceiver$1.subSequence(219, "") +  ERROR_INTERNAL_SERVICE_ERROR
												+ CupertinoStreamerLiveRepeaterReceiver$1.subSequence(5, "")+  requestInfo.url);
		}


		return segmentServed;
	}

	/**
	 * Records the object for the session's live statistics, as a segment when it is a CmafSegment
	 * and otherwise as a LiveStreamPacketizerCupertinoChunk, then lets the segment handler write
	 * it into the HTTP response. Send failures are logged and not thrown, so a dispatch loop goes
	 * on with its other entries.
	 */
	private static void writeResponse(RequestEntry entry, boolean rtmpResponse,Object response)
	{

		if (response instanceof CmafSegment)
			((HTTPStreamerSessionCupertino)entry.httpStreamerSession).logLiveSegment((CmafSegment) response);
		else ((HTTPStreamerSessionCupertino)entry.httpStreamerSession).logLiveChunk((LiveStreamPacketizerCupertinoChunk) response);

		entry.segmentHandler.writeSegment(entry.requestInfo,entry.httpStreamerSession,entry.client.request,response,entry.client.httpResponse);

		try
		{
			if ( rtmpResponse )
			{
				RtmpResponseMessage rtmpResponseMessage = entry.client.httpResponse.getRTMPResponse();

				entry.client.session.write(rtmpResponseMessage);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(logClass).error
							(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 4) +  entry.playlistKey +  CupertinoEncryptorSamplePlayReady$1.regionMatches("", 25)+
											entry.criteria + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 999)+  exception.toString());
		}
	}

	/**
	 * Sets the status code, adds the application's configured 4xx cache header when there is one
	 * (a 500 gets it too), and writes the response to the session. With no HTTP response nothing
	 * is sent, and errors are logged rather than thrown.
	 */
	private static void sendStatus(RequestEntry entry,int statusCode)
	{
		try
		{
			HTTPResponse httpResponse = entry.client.httpResponse;
			HTTPStreamerApplicationContextCupertinoStreamer appContextStreamer = entry.requestInfo.getAppContext();


			if ( httpResponse != null )
			{
				httpResponse.setResponseCode(statusCode);

				String cache = null;
				if ( appContextStreamer != null )
				{
					cache = appContextStreamer.getCacheControlStatus4xx();
					if ( cache != null )
						httpResponse.setHeader(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 153), cache);
				}

				RtmpResponseMessage rtmpResponseMessage = httpResponse.getRTMPResponse();

				entry.client.session.write(rtmpResponseMessage);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(logClass).error
									(CupertinoEncryptorSamplePlayReady$1.regionMatches("", 5) +  entry.playlistKey +  CupertinoEncryptorSamplePlayReady$1.regionMatches("", -63)+
											entry.criteria + CupertinoEncryptorSamplePlayReady$1.regionMatches("", 441)+  exception.toString());
		}
	}

	/**
	 * Reads without the lock, so the count is only a snapshot; a playlist with no key reports
	 * zero.
	 */
	static int waitingRequestCount(PlaylistKey playlistKey)
	{
		int count  = 0;
		Queue<RequestEntry> queue = queuesByPlaylist.get(playlistKey);

		if ( queue != null )
		{
			count = queue.size();
		}

		return count;
	}

	/**
	 * Same snapshot count for one session; zero when the session has nothing waiting.
	 */
	static int waitingRequestCount(IoSession session)
	{
		int count  = 0;

		Queue<RequestEntry> queue = queuesBySession.get(session);

		if ( queue != null )
		{
			count = queue.size();
		}

		return count;
	}



	/**
	 * One manifest update as passed from onManifestUpdate to the service thread.
	 */
	private static class PlaylistUpdateEntry
	{
		final PlaylistKey playlistKey;
		final MediaPlaylist mediaPlaylist;

		public PlaylistUpdateEntry(PlaylistKey newPlaylistKey, MediaPlaylist newMediaPlaylist)
		{
			playlistKey = newPlaylistKey;
			mediaPlaylist = newMediaPlaylist;
		}
	}


	/**
	 * Holds everything needed to answer a request later on another thread, including the client
	 * objects and the handler for writing.
	 */
	private static class RequestEntry
	{
		final PlaylistKey                                   playlistKey;
		final ClientInfo                                    client;
		final IHTTPStreamerSession                          httpStreamerSession;
		final ILiveStreamPacketizer                         livePacketizer;
		final RequestInfo                                   requestInfo;
		final RequestCriteria                               criteria;
		final ISegmentHandler                               segmentHandler;
		/**
		 * Set at construction; destroyPendingSession uses it to log how long a cancelled request
		 * waited.
		 */
		final long                                          requestTime;

		public RequestEntry
			(
			PlaylistKey                          playlistKey,
			ClientInfo                           client,
			IHTTPStreamerSession                 httpStreamerSession,
			ILiveStreamPacketizer                livePacketizer,
			RequestInfo                          requestInfo,
			RequestCriteria                      criteria,
			ISegmentHandler                      segmentHandler
			)
		{
			this.playlistKey = playlistKey;
			this.client = client;
			this.httpStreamerSession = httpStreamerSession;
			this.livePacketizer = livePacketizer;
			this.requestInfo = requestInfo;
			this.criteria = criteria;
			this.segmentHandler = segmentHandler;

			this.requestTime = System.currentTimeMillis();
		}
	}

	/**
	 * The connection, request and response that a queued reply is written through.
	 */
	private static class ClientInfo
	{
		final IoSession      session;
		final IHTTPRequest   request;
		final HTTPResponse   httpResponse;

		public ClientInfo(IoSession session, IHTTPRequest request, HTTPResponse httpResponse)
		{
			this.session = session;
			this.request = request;
			this.httpResponse = httpResponse;
		}
	}

	/**
	 * The segment and part indexes a queued request waits for; tryServeRequest reads them back
	 * from here.
	 */
	private static class RequestCriteria
	{
		final long   mediaSequenceNumber;
		final long   partialSegmentNumber;

		public RequestCriteria
			(
			long   mediaSequenceNumber,
			long   partialSegmentNumber
			)
		{
			this.mediaSequenceNumber = mediaSequenceNumber;
			this.partialSegmentNumber = partialSegmentNumber;
		}

		public String toString()
		{
			// The part index is shown only when it is not -1.
			String sequence = (partialSegmentNumber != -1) ? CupertinoEncryptorSamplePlayReady$1.regionMatches("", -92) + partialSegmentNumber : EMPTY;

			return CupertinoEncryptorSamplePlayReady$1.regionMatches("", 10) +  mediaSequenceNumber + sequence + EMPTY;
		}
	}

}
