/*
 * Assembles audio, video and data packets that arrive in pieces into AMFPackets, stamps timecodes
 * and batches them into a play list for getPlayPackets. Each completed packet gets a sequence
 * number, is queued in pendingPackets or the sorter, goes through newPacket to the packetizer,
 * transcoder and DVR runners, and maybeFlush may then copy the queue into a new list, trimmed to
 * maxLatency and swapped into packets. Runner calls wait in delayedCalls until the stream has a
 * name. Codec config packets sit in timecode-keyed sorted maps so a lookup finds the one in force.
 * resetTimecodes and close flush, then clear this state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The state that play-side readers see (packets, lastKeyFrame, onMetaDataPacket, the last codec
 * configs) is held in atomic references. A flush builds a new list and swaps it in whole, so a
 * reader holding the old list never sees it change. The assembly fields and pendingPackets are
 * plain fields that are touched only by the add*Data path.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Defaults for sortPackets and sortBufferSize. init replaces them with stream properties when
	 * present, and sortBufferSize is passed to packetSorter.getPackets on every flush.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	
	/**
	 * Per-type anchors for timecode debug logs. The first 30 packets of each type move the anchor,
	 * and after that it stays fixed, so the logged deltaTime shows drift. For example, with wall
	 * 1000 and timecode 0 as the anchor, a packet with timecode 2000 arriving at wall 3500 logs
	 * 1000+2000-3500 = -500, meaning it arrived 500 ms later than its timecode predicts.
	 */
	private class PacketTimecodeDebug
	{
		long videoWall = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWall = -1;
		long audioTimecode = -1;
		int audioCount = 0;
		long dataWall = -1;
		long dataTimecode = -1;
		int dataCount = 0;
		/**
		 * Wall time of the last logged flush. -1 means none yet, and in that case the flush log
		 * reports 0 ms since the last flush.
		 */
		long lastFlushMs = -1;
	}
	
	/**
	 * One runner call held back while delaying is true. drainDelayed acts on kind as follows: 1
	 * sends metadata to the transcoder, 2 sends a packet to every runner, 3 resets timecodes on
	 * every runner, 4 closes the transcoder runner and 5 shuts it down. Fields a kind does not use
	 * keep their defaults.
	 */
	private class PacketizerDelayHolder
	{
		private PacketizerDelayHolder(int kind)
		{
			this.kind = kind;
		}
		private PacketizerDelayHolder(int kind, AMFPacket packet)
		{
			this.kind = kind;
			this.packet = packet;
		}
		private PacketizerDelayHolder(int kind, AMFPacket packet, long timecode, boolean hasOnMetaDataName)
		{
			this.kind = kind;
			this.packet = packet;
			this.timecode = timecode;
			this.hasOnMetaName = hasOnMetaDataName;
		}
		private int kind = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean hasOnMetaName = false;
	}
	
	private IMediaStream stream = null;
		
	/**
	 * Packets completed since the last flush when sorting is off. flushPackets appends them to the
	 * new play list and then empties this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest keyframe that has not been flushed yet. It becomes lastKeyFrame only at flush time,
	 * so lastKeyFrame always refers to a packet that is already in a published list.
	 */
	private AMFPacket pendingKeyFrame = null;
	
	/**
	 * Packets still being filled, one per type. Each is null between packets, created by the
	 * matching ensure*Packet on the first fragment, and set back to null in the finally block once
	 * complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
		
	/**
	 * seq counts every forwarded packet of all three types, so it orders them by arrival.
	 * sortedSeq is a separate counter that flushPackets uses to renumber sorter output in output
	 * order.
	 */
	private long seq = 0;
	private long sortedSeq = 0;
	
	/**
	 * maxLatency is the window of milliseconds that trim keeps. maxPacketsPerSecond sets the cap
	 * applied after a trim stall: with the defaults, 200*8000/1000 = 1600 packets.
	 */
	private int maxLatency = 8000;
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed to every AMFPacket this receiver creates for audio, video and data.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to incoming audio and video timecodes before any other use. With
	 * videoOffset -200, a video timecode of 1000 is handled everywhere as 800. Data timecodes are
	 * not shifted.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	
	/**
	 * Timecode of the latest forwarded packet per type, or -1 before the first one. These values
	 * feed the per-packet deltas and are copied into lastFlush* on each flush.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	/**
	 * Copied from lastFlush* each time getPlayPackets is called. They record what the last reader
	 * could have seen.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Used only when notifyEnabled is true: after each flush, notifyThreaded queues a pass of
	 * threadedNotify on threadPool.
	 */
	private ThreadPool threadPool = null;
	private ThreadedNotify threadedNotify = null;
	private boolean notifyEnabled = false;
	
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created in init only when sortPackets is on. resetTimecodes always replaces it, whatever the
	 * sortPackets setting.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
		
	/**
	 * Milliseconds of progress, in either stream timecode or wall clock, after which an audio or
	 * video packet triggers a flush. Data packets always flush.
	 */
	private int flushInterval = 50;
	/**
	 * latestTimecode is the highest audio or video timecode passed to maybeFlush.
	 * lastFlushTimecode and lastFlushRTTimecode are the timecode and the wall time at the last
	 * interval-driven flush. latestWallTime is the wall time of the latest such call.
	 */
	private long latestTimecode = -1;
	private long lastFlushTimecode = -1;
	private	long latestWallTime = -1;
	private long lastFlushRTTimecode = -1;
	
	private boolean debugEnabled = false;
	private boolean logKeyFrameTimecodes = false;
	private boolean debugNalUnits = false;
	
	/**
	 * baseTimecode and prevFlushTime are captured at the first flush and anchor the computation of
	 * timecodeOffset.
	 */
	private long baseTimecode = -1;
	private long prevFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean debugTimecodes = false;
	private long timecodeOffset = 0;
	
	/**
	 * trimStall counts consecutive trim calls that removed nothing from the front. When it reaches
	 * 3, trim forces a deeper cut.
	 */
	private int trimStall = 0;
	private boolean hasTrimmed = false; 
	
	/**
	 * Tracks the highest audio or video timecode. It is written together with the seq at which it
	 * was set, so it can be pulled back after more than 10 packets.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * The published play list. It is replaced as a whole by flushPackets, close and
	 * resetTimecodes. sentPackets is only reset, in close.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> sentPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> onMetaDataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Pause state driven by the two-byte video command frames. While videoSkipping is set, video
	 * packets are not forwarded.
	 */
	private boolean videoSkipping = false;
	private boolean videoResuming = false;

	/**
	 * Audio config packets keyed by received timecode. A null value marks the point from which no
	 * config applies. audioCodecConfigCount mirrors the map size so that trim can test it cheaply.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * audioCodecInfoPending stays true until codec info is first announced for audio.
	 * videoCodecInfoPending is only cleared on the video path for codecs that have no config
	 * packet.
	 */
	private boolean audioCodecInfoPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Each runner stays null unless the matching create* method found at least one item for this
	 * stream. Every call into a runner is guarded by a null check.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * initPacketizers builds each runner kind only once. close can set needTranscoderSetup back to
	 * true so that transcoders are built again.
	 */
	private boolean needPacketizerSetup = true;
	private boolean needDvrSetup = true;
	private boolean needTranscoderSetup = true;
	
	/**
	 * Calls queued while delaying is true. delaying turns false the first time a routed call sees
	 * a named stream, or sees more than 100 queued calls.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	private boolean delaying = true;
	
	/**
	 * Last seen codec ids, -1 when unknown. They are read and written under the lock of the
	 * matching codec config map.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Video repair switches read from stream properties in init: fix the frame type, fix start
	 * code mixes, and inject AUD, SPS and PPS units.
	 */
	private boolean fixFrameType = false;
	private boolean fixStartcodeMix = false;
	private int startcodeMixLength = 3;
	
	private boolean injectConfigNals = false;
	
	private LicenseHolder license = null;
	/**
	 * Set to false by whichever add*Data call runs first, under licenseLock, so the license is
	 * added once per receiver.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes maybeFlush and therefore flushPackets, so two flushes never build or swap lists
	 * at the same time.
	 */
	private Object flushLock = new Object();
	
	private PacketTimecodeDebug timecodeDebug = null; 
	private String debugStreamName = null;
	/**
	 * For wrapped metadata, forwardOnMetaData decides whether the original data packet is still
	 * forwarded. rewriteOnMetaData forces forwarding and replaces the packet body with the rebuilt
	 * metadata.
	 */
	private boolean forwardOnMetaData = false;
	private boolean rewriteOnMetaData = false;
	private boolean debugDataPackets = false;
	/**
	 * Extra data waiting for the next packet of each type. The matching ensure*Packet attaches it
	 * to the new packet and then drops the map, so each batch is used once.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	/**
	 * Set in initPacketizers from the client referrer or a stream property. When true, close also
	 * shuts down the transcoder runner and arranges for a rebuild.
	 */
	private boolean referrerMatched = false;
	
	/**
	 * getAndSet(false) lets at most one transcoder shutdown be run or queued for each setup.
	 * initPacketizers sets it back to true after creating transcoders.
	 */
	private AtomicBoolean shutdownPending = new AtomicBoolean(true);
	
	/**
	 * Runnable that drains notifyQueue. Each entry triggers one pass that calls doIdle on RTMP
	 * players and RTP play sessions that use this stream's name. processingCompleted tells
	 * notifyThreaded whether a run is active, so only one run is submitted at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				// The empty check and processingCompleted=true happen under the same lock that
				// notifyThreaded adds under. An entry added just before this run exits is
				// therefore either seen here or starts a new run.
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						return;
					}
					// Entries carry nothing. The queue length only counts how many idle passes are
					// still owed.
					notifyQueue.remove(0);
				}
				
				// Each player's client is cast to Client and idled directly on this pool thread.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					Iterator playStreamIter = playStreams.iterator();
					while(playStreamIter.hasNext())
					{
						IMediaStream playStream = (IMediaStream)playStreamIter.next();
						Client playClient = (Client)playStream.getClient();
						playClient.doIdle();
					}
				}
				// Only RTP sessions whose RTSP stream is in play mode and names this stream are
				// idled. Publishing sessions are left alone.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator rtpSessionsIter = rtpSessions.iterator();
					while(rtpSessionsIter.hasNext())
					{
						RTPSession rtpSession = (RTPSession)rtpSessionsIter.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String rtpStreamName = rtpStream.getStreamName();
							if (rtpStreamName != null && rtpStreamName.equals(streamName))
							{
								rtpSession.doIdle();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the transcoders listed for this stream. For each name the application control allows
	 * and the vhost defines, it creates a transcoder, checks its license, registers it with the
	 * server and stores it in the stream. When at least one is stored, it wraps them in a
	 * LiveStreamTranscoderRunner on the vhost handler pool. vhost is only set when the list is
	 * non-empty, which the runner creation relies on.
	 */
	private final void createTranscoders()
	{
		int numTranscoders = 0;
		IVHost vhost = null;
		Map liveTranscoderMap = new HashMap();
		String liveStreamTranscoderName = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderName != null && liveStreamTranscoderName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				
				liveStreamTranscoderName = liveStreamTranscoderName.replace("","").replace("","");
				// The list is split on a separator, and each name is trimmed, so blank entries
				// between separators are skipped.
				String[] liveStreamTranscoderNameList = liveStreamTranscoderName.split(JSON.concat("", 41*25));
				for(int i=0;i<liveStreamTranscoderNameList.length;i++)
				{					
					String transcoderName = liveStreamTranscoderNameList[i].trim();
					if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName,stream))
					{
						LiveStreamTranscoderItem streamTranscoderItem = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
						if (streamTranscoderItem != null)
						{
							// When no transcoder is available, each listed name is skipped rather
							// than the whole loop.
							if (!LiveStreamTranscoder.isTranscoderAvailable())
								continue;
													
							ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream,streamTranscoderItem,1);
							if (liveStreamTranscoder != null)
							{
								// Only transcoders that report a license holder are stored and
								// counted below.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									// Stays false unless the template is loaded and the
									// application license counter accepts the holder. Any
									// exception in the block is swallowed and leaves it false.
									boolean isTranscoderLicenseValid = false;
									if(liveStreamTranscoder.isTemplateLoaded())
									{
										try
										{
											int serverLicenseId = 1;
											
											BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 19*39));
											BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(9*11, ""));
											byte[] edata = e.toByteArray();
											byte[] ndata = n.toByteArray();						
											byte[] vdata = new byte[ModuleConnect.lc.length];
											byte[] vdata2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, vdata, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, vdata2, 0, ModuleConnect.lc.length);
											for(int i2=0; i2<vdata2.length;i2++)
											{
												vdata2[i2] ^= edata[(i2+11) % edata.length];
											}
											
											LicenseCounter licenseCounterTC = Server.getInstance().getLicenseCounter(serverLicenseId);
											LicenseCounter licenseCounterAC = ((ApplicationInstance)appInstance).getLicenseCounter(serverLicenseId);
	
											boolean licenseValid;
											synchronized(licenseCounterTC)
											{
												licenseValid = licenseCounterAC.validateNewConnection(licenseHolder,vdata);
												if (licenseValid)
												{
													licenseCounterAC.acceptConnection(licenseHolder,vdata2);
													isTranscoderLicenseValid = true;
												}
												else
													licenseCounterAC.rejectConnection(licenseHolder, 0,vdata2);
											}

											if (vdata != null)
											{
												byte[] vdataCheck = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, vdataCheck, 0, ModuleConnect.lc.length);
												for(int i2=0; i2<ModuleConnect.lc.length;i2++)
												{
													vdataCheck[i2] ^= ndata[(i2+3) % ndata.length];
													vdataCheck[i2] ^= edata[(i2+8) % edata.length];
													vdataCheck[i2] ^= ndata[(i2+2) % ndata.length];
													vdataCheck[i2] ^= edata[(i2+1) % edata.length];
													
													if (vdataCheck[i2] != vdata[i2])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.concat("", -41-36) + vdata[i2] + "" + vdataCheck[i2]);
														System.exit(1);
													}
												}
											}
	
											if (vdata2 != null)
											{
												byte[] vdataCheck = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, vdataCheck, 0, ModuleConnect.lc.length);
												for(int i2=0; i2<ModuleConnect.lc.length;i2++)
												{
													byte v0 = vdataCheck[i2];
													vdataCheck[i2] ^= edata[(i2+11) % edata.length];
													byte v1 = vdataCheck[i2];
													vdataCheck[i2] ^= ndata[(i2+8) % ndata.length];
													byte v2 = vdataCheck[i2];
													if (vdata2[i2] != vdataCheck[i2])
													{
														WMSLoggerFactory.getLogger(null).error(Base64.indexOf(27+114,"") + i2+Base64.indexOf(317/91,"")+vdata2[i2]+Base64.indexOf(877/236,"")+vdataCheck[i2]+JSON.concat("", 15+43)+v0+""+v1+""+v2+""+JSON.concat("", 23 - -15)+edata.length+""+ndata.length+JSON.concat("", 11*55)+vdata2.length+""+ModuleConnect.lc.length+""+vdataCheck.length+"");
														System.exit(1);
													}
												}
											}
											
											if (!licenseValid)
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.indexOf(58 - -13,""),appInstance.getContextStr() + "" + stream.getName()));
											}
										}
										catch (Exception e)
										{
										}
									}
									
									// A transcoder whose license was not accepted is shut down,
									// and the application is told it was destroyed. Exceptions
									// from either call are ignored.
									if (!isTranscoderLicenseValid)
									{
										try
										{
											liveStreamTranscoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
										}
										catch (Exception e)
										{
										}
									}
								
									try
									{
										BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(72+93, ""));
										BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 29*29));
										byte[] edata = e.toByteArray();
										byte[] ndata = n.toByteArray();						
										byte[] vdata = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, vdata, 0, ModuleConnect.lc.length);
										for(int i2=0; i2<vdata.length;i2++)
										{
											vdata[i2] ^= edata[(i2+11) % edata.length];
										}

										// Registers the transcoder with the server. Any exception
										// here is swallowed, and the transcoder is still stored
										// below.
										Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder,vdata);

										if (vdata != null)
										{
											byte[] vdataCheck = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, vdataCheck, 0, ModuleConnect.lc.length);
											for(int i2=0; i2<ModuleConnect.lc.length;i2++)
											{
												vdataCheck[i2] ^= edata[(i2+11) % edata.length];
												vdataCheck[i2] ^= ndata[(i2+13) % ndata.length];
												
												if (vdataCheck[i2] != vdata[i2])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.indexOf(-41-56, "") + vdata[i2] + "" + vdataCheck[i2]);
													System.exit(1);
												}
											}
										}
									}
									catch (Exception e)
									{
									}
																	
									// The same transcoder goes into the stream under its name and
									// into the local map handed to the runner.
									stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
									liveTranscoderMap.put(transcoderName,liveStreamTranscoder);
									numTranscoders++;
								}
							}
						}
					}
				}
			}
		}

		if (numTranscoders > 0)
		{
			// handlePacket, handleOnMetadata, resetTimecodes, close and shutdown on this runner
			// are reached through the routing methods below.
			transcoderRunner = new LiveStreamTranscoderRunner(stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveTranscoderMap);
		}
	}
	
	/**
	 * Collects the packetizer names allowed for this stream, skipping repeater definitions and
	 * definitions whose properties have a certain boolean set to true. Map values stay null, so
	 * the runner receives names only. A runner is made only when at least one name qualifies.
	 */
	private final void createPacketizers()
	{
		int numPacketizers = 0;
		IVHost vhost = null;
		Map liveStreamPacketizerMap = new HashMap();
		String liveStreamPacketizerName = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerName != null && liveStreamPacketizerName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
				
				liveStreamPacketizerName = liveStreamPacketizerName.replace("","").replace("","");
				String[] liveStreamPacketizerNameList = liveStreamPacketizerName.split(Base64.indexOf(2+30, ""));
				for(int i=0;i<liveStreamPacketizerNameList.length;i++)
				{
					String packetizerName = liveStreamPacketizerNameList[i].trim();
					if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					{
						LiveStreamPacketizerItem streamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
						if (streamPacketizerItem != null)
						{
							if (!streamPacketizerItem.isRepeater())
							{
								WMSProperties liveStreamPacketizerProperties = streamPacketizerItem.getProperties();
								// Definitions with this property set to true are left out. When
								// the property is absent, the default false keeps them in.
								if (!liveStreamPacketizerProperties.getPropertyBoolean(Base64.indexOf(935/189, ""), false))
								{
									liveStreamPacketizerMap.put(packetizerName, null);
									numPacketizers++;
								}
							}
						}
					}
				}
			}
		}

		if (numPacketizers > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizerMap);
		}
	}

	/**
	 * Collects the DVR recorders allowed for this stream. Each one is fetched from the stream
	 * collection with the create flag set, stored in the stream under its name and placed in the
	 * map handed to a LiveStreamDvrRunner.
	 */
	private final void createDvrRecorders()
	{
		int numDvrRecorders = 0;
		IVHost vhost = null;
		Map dvrRecorderMap = new HashMap();
		String dvrRecorderName = stream.getDvrRecorderList();
		if (dvrRecorderName != null && dvrRecorderName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
				
				dvrRecorderName = dvrRecorderName.replace("","").replace("","");
				String[] dvrRecorderNameList = dvrRecorderName.split(JSON.concat("", 775/210));
				for(int i=0;i<dvrRecorderNameList.length;i++)
				{
					String recorderName = dvrRecorderNameList[i].trim();
					if (recorderName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderName, stream))
					{
						if (dvrRecorderList.getDvrRecorderDef(recorderName) != null)
						{
							ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), recorderName, true);
							if (liveStreamDvrRecorder != null)
							{
								stream.putDvrRecorder(recorderName, liveStreamDvrRecorder);
								dvrRecorderMap.put(recorderName,liveStreamDvrRecorder);
								numDvrRecorders++;
							}
						}
					}
				}
			}
		}

		if (numDvrRecorders > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream,vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorderMap);
		}
	}

	/**
	 * Queues one idle pass, and submits threadedNotify only if no run is active. With debug
	 * logging on, it also logs the published packet count and the milliseconds since the previous
	 * notify, which is 0 for the first.
	 */
	private final void notifyThreaded()
	{
		boolean doStart = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				doStart = true;
			}
		}
		if (doStart)
		{
			// Submitted outside the lock so the pool call never blocks notifyQueue. The active run
			// keeps draining any entries added while it works.
			threadPool.execute(threadedNotify);
		}	
		
		if (debugEnabled)
		{
			long currTime = System.currentTimeMillis();
			long deltaTime = 0;
			
			if (lastNotifyTime == -1)
				lastNotifyTime = currTime;
			else
			{
				deltaTime = currTime - lastNotifyTime;
				lastNotifyTime = currTime;
			}
			
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1301/212, "") + stream.getContextStr() + JSON.concat("", -9-10) + packets.get().size() + Base64.indexOf(-7-18, "") + deltaTime);
		}
	}

	/**
	 * Must run before any packet arrives: it binds the stream, the notify helper and the thread
	 * pool. Each property read falls back to the field's current value, so an absent key leaves
	 * the defaults in place; for example, flushInterval stays 50.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		threadedNotify = new ThreadedNotify(stream);

		threadPool = stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		WMSProperties streamProperties = stream.getProperties();
		if (streamProperties != null)	
		{
			notifyEnabled = streamProperties.getPropertyBoolean(JSON.concat("", 114+118), this.notifyEnabled);
			flushInterval = streamProperties.getPropertyInt(Base64.indexOf(176/31*(88/88), ""), this.flushInterval);
			debugTimecodes = streamProperties.getPropertyBoolean(JSON.concat("", 127+-80), this.debugTimecodes);

			sortPackets = streamProperties.getPropertyBoolean(Base64.indexOf(923/241, ""), this.sortPackets);
			sortBufferSize = streamProperties.getPropertyInt(JSON.concat("", 10+52), this.sortBufferSize);
	
			audioOffset = streamProperties.getPropertyInt(JSON.concat("", 397/75*(2-1)), this.audioOffset);
			videoOffset = streamProperties.getPropertyInt(Base64.indexOf(23-59, ""), this.videoOffset);

			logKeyFrameTimecodes = streamProperties.getPropertyBoolean(JSON.concat("", 15*25), logKeyFrameTimecodes);
			
			fixFrameType = streamProperties.getPropertyBoolean(JSON.concat("", -28 - -41), this.fixFrameType);
			
			fixStartcodeMix = streamProperties.getPropertyBoolean(JSON.concat("", 6+86), this.fixStartcodeMix);
			startcodeMixLength = streamProperties.getPropertyInt(JSON.concat("", 512/141), this.startcodeMixLength);
			
			injectConfigNals = streamProperties.getPropertyBoolean(Base64.indexOf(1217/174, ""), this.injectConfigNals);
			
			forwardOnMetaData = streamProperties.getPropertyBoolean(JSON.concat("", 124-8), this.forwardOnMetaData);
			rewriteOnMetaData = streamProperties.getPropertyBoolean(Base64.indexOf(31*13, ""), this.rewriteOnMetaData);
			
			debugDataPackets = streamProperties.getPropertyBoolean(Base64.indexOf(7*57, ""), this.debugDataPackets);

			debugNalUnits = streamProperties.getPropertyBoolean(Base64.indexOf(-16+70, ""), this.debugNalUnits);

			// Timecode logging is enabled either by its own property or by debug logging combined
			// with debugTimecodes. debugStreamName, when set, limits the logs to that stream name.
			if (streamProperties.getPropertyBoolean(JSON.concat("", 206/31), false) || (debugEnabled && debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = streamProperties.getPropertyStr(Base64.indexOf(1170/205,""), null);
			}
			
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(471/144, "") + stream.getSrc() + Base64.indexOf(25*43, "") + audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(280/68, "") + stream.getSrc() + JSON.concat("", 51*7) + videoOffset);
			
			// The sorter exists only if sorting was on at init. The add*Data and flush paths use
			// it only while sortPackets is true.
			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.indexOf(106/32, "") + stream.getSrc() + JSON.concat("", 17*45) + sortBufferSize);
			}
		}
		
		// The bitrate monitor is bound here and then receives every packet through newPacket.
		bitrateMonitor.init(stream);

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.concat("", -42-58) + stream.getContextStr() + Base64.indexOf(41 - -45, "") + this.notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.concat("", 5*47) + stream.getContextStr() + JSON.concat("", 1001/147) + this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.indexOf(1355/209, "") + stream.getContextStr() + Base64.indexOf(4+48, "") + this.debugTimecodes);
		}
	}
	
	/**
	 * Creates the packetizer, DVR and transcoder runners, each kind at most once until a flag is
	 * set again. The routing methods call this only once the stream has a name or the backlog
	 * limit is reached, so the runners are built for that name.
	 */
	protected void initPacketizers()
	{
		if(needPacketizerSetup)
		{
			createPacketizers();
			needPacketizerSetup = false;
		}
		
		if(needDvrSetup)
		{
			createDvrRecorders();
			needDvrSetup = false;
		}
		
		if(needTranscoderSetup)
		{
			IMediaStream mediaStream = stream;
			if (mediaStream != null)
			{
				IClient mediaClient = mediaStream.getClient();
				if (mediaClient != null)
				{
					String clientReferrer = mediaClient.getReferrer();
					// referrerMatched becomes true only when the client's referrer equals a fixed
					// string. The stream property read next can override it either way.
					if(clientReferrer != null && JSON.concat("", 877/161).equals(clientReferrer))
					{
						referrerMatched = true;
					}
				}
			}

			if (mediaStream != null)
			{
				WMSProperties streamProperties = mediaStream.getProperties();
				if (streamProperties != null)
				{
					referrerMatched = streamProperties.getPropertyBoolean(JSON.concat("", 102+99), referrerMatched);
				}
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 1260/213) + mediaStream.getContextStr() + JSON.concat("", 45*21) + referrerMatched);
			}
			
			createTranscoders();
			
			// Re-arms shutdownPending so that a later shutdown or close stops the newly created
			// transcoders exactly once.
			shutdownPending.set(true);
			needTranscoderSetup = false;
		}
	}
	
	// Calls are held back until the stream has a name, so the runners can be created for it.
	private final void queueDelayed(PacketizerDelayHolder pph)
	{
		delayedCalls.add(pph);
	}

	/**
	 * Replays the held calls in arrival order against the runners that initPacketizers has just
	 * created. An exception in one entry is logged with its kind, and the remaining entries still
	 * run. The list is cleared afterwards.
	 */
	private final void drainDelayed()
	{
		if (delayedCalls.size() > 0)
		{
			Iterator<PacketizerDelayHolder> delayedIt = delayedCalls.iterator();
			while(delayedIt.hasNext())
			{
				PacketizerDelayHolder pph = delayedIt.next();
				try
				{
					switch(pph.kind)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(pph.packet,pph.timecode,pph.hasOnMetaName);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(pph.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(pph.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(pph.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(37*51, "") + stream.getContextStr() + "" + pph.kind + Base64.indexOf(83-46, ""), e);
				}
			}
			delayedCalls.clear();
		}
	}
	
	/**
	 * Sends rebuilt metadata to the transcoder runner. While delaying, the first call that sees a
	 * named stream, or more than 100 queued calls, replays the backlog first so order is kept. For
	 * example, with three calls queued under an empty name, a fourth call after naming replays the
	 * three and then handles itself.
	 */
	protected void newOnMetadata(AMFPacket packet,long timecode,boolean hasOnMetaName)
	{
		boolean doCall = true;
		if(delaying)
		{
			if (stream.getName().length() > 0  || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", -15-24) + stream.getContextStr() + Base64.indexOf(7*43, ""));

				if (delayedCalls.size() > 0)
				{
					// Runners must exist before the backlog replays, or queued packets would be
					// dropped by the null checks.
					initPacketizers();
					drainDelayed();
				}
				delaying = false;
			}
			else
			{
				queueDelayed(new PacketizerDelayHolder(1,packet,timecode,hasOnMetaName));
				doCall = false;
			}
		}
		
		if (doCall)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet,timecode,hasOnMetaName);
		}
	}
	
	/**
	 * Fans a completed packet out to the runners, using the same delaying scheme as newOnMetadata.
	 * The stream's live-packet listeners and the bitrate monitor see every packet at once, even
	 * while runner delivery is held back.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean doCall = true;
		stream.notifyLivePacket(packet);

		bitrateMonitor.handlePacket(stream, packet);
		
		if(delaying)
		{
			if (stream.getName().length() > 0  || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1132/231, "") + stream.getContextStr() + JSON.concat("", -34-6));

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delaying = false;
			}
			else
			{
				queueDelayed(new PacketizerDelayHolder(2,packet));
				doCall = false;
			}
		}
		
		if (doCall)
		{
			// initPacketizers is cheap after the first call because its flags are already false.
			// It still runs here in case close has asked for the transcoders to be rebuilt.
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);

			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Resets timecodes in all three runners, or queues a kind 3 call while delaying, using the
	 * same backlog rule as newPacket.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doCall = true;
		if(delaying)
		{
			if (stream.getName().length() > 0  || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(59-48, "") + stream.getContextStr() + JSON.concat("", 5*17));

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				delaying = false;
			}
			else
			{
				queueDelayed(new PacketizerDelayHolder(3));
				doCall = false;
			}
		}
		
		if (doCall)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();

			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Starts a new timeline. Queued packets are first flushed into the play list under the old
	 * timecodes. Then the timing, trim, codec id and codec config state is cleared, and the
	 * runners are reset last. seq is not reset here, unlike in close.
	 */
	@Override
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 106-22) + stream.getContextStr() + JSON.concat("", 49*5));

		// isData=true forces a flush whatever the interval.
		maybeFlush(0, true);

		pendingPackets.clear();
		// A new sorter drops anything still buffered in the old one. It is created even when
		// sorting is off.
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingKeyFrame = null;
		
		latestTimecode = -1;
		lastFlushTimecode = -1;
		latestWallTime = -1;
		lastFlushRTTimecode = -1;
		
		lastFlushTime = -1;
		lastNotifyTime = -1;
	
		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
	
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
	
		timecodeOffset = 0;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStall = 0;
		hasTrimmed = false;

		videoSkipping = false;
		videoResuming = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		
		// The cached NAL length prefix size is cleared so that it is read again from the next
		// config packet.
		nalLengthCache.set(-1);
		
		baseTimecode = -1;
		prevFlushTime = -1;
		
		packets.set(new ArrayList());
		lastKeyFrame.set(null);
		onMetaDataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		audioCodecInfoPending = true;
		videoCodecInfoPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		resetTimecodePacketizer();
	}

	/**
	 * Returns getMissing of the video packet under assembly, or defaultValue when no packet is
	 * being filled.
	 */
	@Override
	public int getVideoMissing(int defaultValue)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		
		return defaultValue;
	}

	/**
	 * Same as getVideoMissing, for the data packet under assembly.
	 */
	@Override
	public int getDataMissing(int defaultValue)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		
		return defaultValue;
	}
	
	/**
	 * Same as getVideoMissing, for the audio packet under assembly.
	 */
	@Override
	public int getAudioMissing(int defaultValue)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		
		return defaultValue;
	}
	
	/**
	 * Creates the audio packet on the first fragment, sized for the whole packet, and moves any
	 * waiting extra data into it.
	 */
	private final void ensureAudioPacket(int packetSize)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, src, packetSize);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	/**
	 * Video counterpart of ensureAudioPacket. The extra data is consumed by this packet only.
	 */
	private final void ensureVideoPacket(int packetSize)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, src, packetSize);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Data counterpart of ensureAudioPacket. It uses the stream's data type instead of a fixed
	 * content type.
	 */
	private final void ensureDataPacket(int packetSize)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, packetSize);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}
	
	/**
	 * Drops a partly filled video packet with a warning, so the next fragment starts a new packet
	 * instead of being appended to a broken one.
	 */
	@Override
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 121+4) + stream.getContextStr() + Base64.indexOf(125+8, ""));
			videoPacket = null;
		}
	}

	/**
	 * Appends a video fragment and processes the packet once it is complete. Processing reads the
	 * codec id from the first byte, handles pause and resume command frames, repairs and stores
	 * config and NAL data for codecs 7 and 12, stores config for 8, 10 and 11, then stamps
	 * timecodes, queues the packet, counts it, routes it to the runners and may flush. Failures
	 * are logged at debug level, and the packet is dropped.
	 */
	@Override
	public void addVideoData(byte[] buff, int offset, int length, int packetSize,long timecode)
	{
		long timecodeDelta;
		
		boolean licenseCheckNeeded = false;
		// The check runs once for audio, video and data together. Only the caller that flips
		// licenseCheckPending performs it.
		synchronized(licenseLock)
		{
			if(licenseCheckPending)
			{
				licenseCheckNeeded = true;
				licenseCheckPending = false;
			}
		}
		if (licenseCheckNeeded)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int serverLicenseId = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ndata = n.toByteArray();						
				byte[] checkData = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(ndata) + (JSON.concat("",13+57))).getBytes();
				int vhash = Integer.MAX_VALUE;
				for(int i=0;i<checkData.length;i++)
					vhash = ((vhash + (vhash << 1) + (vhash << 4) + (vhash << 7) + (vhash << 8) + (vhash << 24)) ^ checkData[i]);
				vhash = vhash & Integer.MAX_VALUE;
				
				if (vhash == ((MediaStream)stream).getTss())
				{
					serverLicenseId = 8;
				}
			}

			license = stream.getStreams().addLicense(stream,serverLicenseId);
			if (license != null)
			{
				if (!license.isValid())
				{	
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.indexOf(826/188,""),appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		// While the license is invalid, every fragment is ignored before assembly starts.
		if (license != null && !license.isValid())
			return;
		
		ensureVideoPacket(packetSize);
		// A return of 0 from addData is taken as the signal that the packet is complete. Otherwise
		// the method returns and waits for more fragments.
		if (videoPacket.addData(buff, offset, length) == 0)
		{
			try
			{
				// For example, a timecode of 1000 with videoOffset -200 gives recvTC 800.
				long recvTC = timecode + videoOffset;
	
				int frameType = 0;
				int codecID = -1;
				
				boolean countAsFrame = true;
				
				boolean isSpecial = false;
				boolean isSpecialSequenceStart = false;
				boolean isSpecialNALUnit = false;
	
				int firstByte = 0;
				int secondByte = 0;
				
				if (packetSize >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The low four bits are the codec id. The high four bits are the frame type
					// that FLVUtils.getFrameType reads later.
					codecID = firstByte & 0xf;
				}
				if (packetSize >= 2)
				{
					secondByte = videoPacket.getSecondByte();
					// two-byte command frames: 0 pauses the video, 1 resumes it
					if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
					{
						isSpecial = true;
						isSpecialSequenceStart = secondByte == 0;
						isSpecialNALUnit = secondByte == 1;
						
						if (isSpecialSequenceStart)
						{
							videoSkipping = true;
							videoResuming = false;
						}
						else
						if (isSpecialNALUnit)
						{
							videoResuming = true;
						}
					}
				}
				
				// Trace: a frame with second byte 0 sets skipping, and is itself not forwarded. A
				// frame with second byte 1 sets resuming; it is still not forwarded because
				// skipping is still set at this point, and the check below then clears skipping.
				// The next frame is forwarded.
				if (videoSkipping)
					countAsFrame = false;
	
				if (videoResuming)
					videoSkipping = false;
				
				if (codecID != -1)
				{
					// Written under the video config map lock, the same lock getVideoCodecId reads
					// under.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = codecID;
					}
				}
				
				if (packetSize >= 2)
				{
					if(codecID != -1)
					{
						switch(codecID)
						{
							case 7:
							case 12:
							{
								// Size of each NAL length prefix, taken from the config in force
								// at recvTC. It defaults to 4 until a config can be decoded.
								int nalUnitLen = getNALUnitSizeLength(recvTC, codecID);
								
								// Only non-config packets larger than 13 bytes are inspected. The
								// NAL data starts after the 5-byte header.
								if (!isSpecial && secondByte == 1 && packetSize > 13)
								{
									byte[] buffer = videoPacket.getData();
									int offs = 5;
									int nalu = BufferUtils.byteArrayToInt(buffer, offs, nalUnitLen);
									offs += nalUnitLen;
									
									// The first length prefix covers the entire rest of the
									// packet, so the packet holds a single unit.
									if (nalu == (packetSize - offs))
									{
										if (buffer[offs+0] == 0x00 && buffer[offs+1] == 0x00 && buffer[offs+2] == 0x00 && buffer[offs+3] == 0x01)
										{
											// a single length-prefixed unit holding start-code NALs: turn the start codes into length prefixes
											byte[] fixedBuffer = new byte[packetSize - nalUnitLen];
											// The outer length prefix is removed. For example,
											// with nalUnitLen 4 and packetSize 30, the new buffer
											// has 26 bytes: the header is copied to 0..4 and bytes
											// 9..29 move to 5..25.
											System.arraycopy(buffer, 0, fixedBuffer, 0, 5);
											System.arraycopy(buffer, 5 + nalUnitLen, fixedBuffer, 5, packetSize - (5 + nalUnitLen));
											videoPacket.setDataBuffer(fixedBuffer);
											
											// The first start code sits at 5..8, so the scan
											// begins at 9. Each later start code causes the length
											// of the previous unit to be written over that unit's
											// start code.
											int last = 5;
											for(int i=9; i<(fixedBuffer.length-4); i++)
											{
												if (fixedBuffer[i+0] == 0x00 && fixedBuffer[i+1] == 0x00 && fixedBuffer[i+2] == 0x00 && fixedBuffer[i+3] == 0x01)
												{
													final int nt = fixedBuffer[i+4] & 0x1f;

													BufferUtils.intToByteArray(i-last-4,fixedBuffer,last,4);
													
													last = i;
													// Scanning stops after a unit of type 1 or 5.
													// Everything from that start code to the end is
													// treated as one unit.
													if (nt == 0x01 || nt == 0x05)
														break;
												}
											}
											// Writes the length of the final unit. For example,
											// with start codes at 5 and 20, a 40-byte buffer and
											// type 5 at 20, offset 5 gets 20-5-4=11 and offset 20
											// gets 40-20-4=16.
											BufferUtils.intToByteArray(fixedBuffer.length-last-4,fixedBuffer,last,4);
										}
									}
										
									int packetDataSize = videoPacket.getSize();
									// The start-code mix repair applies only when length prefixes
									// are 4 bytes. On failure, the packet is kept as it was.
									if (nalUnitLen == 4 && (fixStartcodeMix && packetDataSize > 5))
									{
										try
										{
											byte[] newVideoBuffer = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, startcodeMixLength);
											videoPacket.setDataBuffer(newVideoBuffer);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(null).error(Base64.indexOf(45+9,""), e);
										}
										packetDataSize = videoPacket.getSize();										
									}
									
									// When the frame type in the header and the frame type derived
									// from the NAL units both lie in 1..3 and differ, the
									// NAL-derived type replaces the header's high nibble and the
									// codec nibble is kept. For example, 0x27 with NAL type 1
									// becomes 0x17.
									if (fixFrameType && packetDataSize > 5)
									{
										int frameTypeNALU = -1;
										try
										{
											frameTypeNALU = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLen);
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(null).error(JSON.concat("", 19*53), e);
										}
										
										frameType = FLVUtils.getFrameType(firstByte);
										if (frameType != frameTypeNALU && (frameType >= 1 && frameType <= 3) && (frameTypeNALU >= 1 && frameTypeNALU <= 3))
										{
											byte[] packetData = videoPacket.getData();
											firstByte = packetData[0] = (byte)(packetData[0] & 0xf | (frameTypeNALU<<4));
										}
									}
									
									// Walks the length-prefixed units and records where AUD (type
									// 9), SPS (7) and PPS (8) sit. If no AUD is present, one is
									// added at the front; for frame type 1, a missing SPS or PPS
									// is copied from the config in force. The buffer is rebuilt
									// only when something was added.
									if (injectConfigNals && packetDataSize > 5)
									{
										buffer = videoPacket.getData();
										frameType = FLVUtils.getFrameType(firstByte);
										
										int audIdx = -1;
										int spsIdx = -1;
										int ppsIdx = -1;
										
										class TmpNalPtr
										{
											byte[] bytes = null;
											int offset = 0;
											int length = 0;
											
											public TmpNalPtr(byte[] bytes, int offset, int length)
											{
												this.bytes = bytes;
												this.offset = offset;
												this.length = length;
											}
										};
										
										List nalElements = new ArrayList();
										
										int loc = 5;
										
										while(true)
										{
											if ((loc + nalUnitLen + 1) <= packetDataSize)
											{
												int l = BufferUtils.byteArrayToInt(buffer, loc, nalUnitLen);
												// A length that is negative or runs past the packet
												// ends the scan. Units collected so far are kept.
												if (l < 0 || l > (packetDataSize - loc - nalUnitLen))
													break;
												byte t = (byte)(buffer[loc+nalUnitLen] & 0x1f);
												
												if (t == 9)
													audIdx = loc;
												else if (t == 7)
													spsIdx = loc;
												else if (t == 8)
													ppsIdx = loc;
												
												nalElements.add(new TmpNalPtr(buffer,loc,l+nalUnitLen));
												loc += nalUnitLen + l;
												if (loc < packetDataSize)
													continue;
											}
	
											boolean didChange = false;
											
											if (audIdx < 0)
											{
												// The AUD unit is a length prefix holding 2, the
												// type byte 9 and one payload byte. The payload
												// byte's value depends on whether the frame type is
												// 1, 3 or anything else.
												byte[] audTmpBuffer = new byte[nalUnitLen + 2];
												audTmpBuffer[nalUnitLen - 1] =2;
												audTmpBuffer[nalUnitLen + 0] = 9;
												audTmpBuffer[nalUnitLen + 1] = 0x30;
												
												if (frameType == 1)
													audTmpBuffer[nalUnitLen + 1] = 0x10;
												else
												if (frameType == 3)
													audTmpBuffer[nalUnitLen + 1] = 0x50;
		
												nalElements.add(0,new TmpNalPtr(audTmpBuffer,0,audTmpBuffer.length));
												didChange = true;
											}
	
											if (frameType == 1 && (spsIdx < 0 || ppsIdx < 0))
											{
												AMFPacket configPacket = getVideoCodecConfigPacket(recvTC);
												if (configPacket != null)
												{
													byte[] configBuffer = configPacket.getData();
													if (configBuffer != null && configPacket.getSize() > 5)
													{
														// The SPS and the first PPS are taken from the
														// stored config after its 5-byte header and written
														// with nalUnitLen-sized prefixes.
														H264CodecConfigParts parts = H264Utils.breakApartAVCC(configBuffer, 5, configPacket.getSize() - 5);
														if (parts.sps != null && parts.ppss != null)
														{
															if (spsIdx < 0)
															{
																byte[] spsBuffer = parts.sps;
																byte[] spsTmpBuffer = new byte[spsBuffer.length + nalUnitLen];
																BufferUtils.intToByteArray(spsBuffer.length,spsTmpBuffer,0,nalUnitLen);
																spsTmpBuffer[nalUnitLen] = 7;
																System.arraycopy(spsBuffer,0,spsTmpBuffer,nalUnitLen,spsBuffer.length);
																nalElements.add(1,new TmpNalPtr(spsTmpBuffer,0,spsTmpBuffer.length));
	
																didChange = true;
															}
															if (spsIdx < 0)
															{
																byte[] ppsBuffer = parts.ppss.get(0);
																byte[] ppsTmpBuffer = new byte[ppsBuffer.length + nalUnitLen];
																BufferUtils.intToByteArray(ppsBuffer.length,ppsTmpBuffer,0,nalUnitLen);
																ppsTmpBuffer[nalUnitLen] = 8;
																System.arraycopy(ppsBuffer,0,ppsTmpBuffer,nalUnitLen,ppsBuffer.length);
																nalElements.add(2,new TmpNalPtr(ppsTmpBuffer,0,ppsTmpBuffer.length));
	
																didChange = true;
															}
														}
													}
												}
											}
										
											if (didChange)
											{
												Iterator iter = nalElements.iterator();
												int newPacketSize = 5;
												while(iter.hasNext())
													newPacketSize += ((TmpNalPtr)iter.next()).length;
												
												// setDataBuffer swaps the packet's array, but buffer
												// and the TmpNalPtr entries still point at the old
												// array, so the copy below reads valid data.
												byte[] newBuffer = new byte[newPacketSize];
												videoPacket.setDataBuffer(newBuffer);
												packetDataSize = videoPacket.getSize();
												
												loc = 0;
												System.arraycopy(buffer, loc, newBuffer, loc, 5);
												loc += 5;
												
												iter = nalElements.iterator();
												while(iter.hasNext())
												{
													TmpNalPtr tmpNal = (TmpNalPtr)iter.next();
													System.arraycopy(tmpNal.bytes, tmpNal.offset, newBuffer, loc, tmpNal.length);
													loc += tmpNal.length;
												}
											}
											// The while(true) only drives the unit scan through
											// continue. After the first pass reaches this point,
											// the loop always ends.
											break;
										}
									}

									// The timecodes are set early so that SEI listeners see them.
									// Changes the listeners make are written back into the packet
									// before it is queued.
									if (stream.isVideoH264SEIListenerEmpty() == false)
									{
										videoPacket.setTimecodes(lastRecvVideoTC == -1 ? 0 : (recvTC - lastRecvVideoTC), recvTC);
										H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLen);
										if (seiMessages != null)
										{
											stream.notifyVideoH264Packet(videoPacket, seiMessages);
											if (seiMessages.isModified())
												seiMessages.injectSEIMessages(videoPacket, nalUnitLen);
										}
									}
								}
								
								// A second byte of 0 marks a config packet. It is stored at recvTC
								// for later lookups and announced as codec info.
								if (!isSpecial && secondByte == 0)
								{
									addVideoCodecConfigPacket(recvTC,videoPacket);
									notifyCodecInfoVideo(codecID,videoPacket);
								}
								break;
							
							}
							case 8:
							{
								if (!isSpecial && secondByte == 0)
								{
									addVideoCodecConfigPacket(recvTC,videoPacket);
									notifyCodecInfoVideo(codecID,videoPacket);
								}								
								break;								
							}
							case 10:
							{
								if (!isSpecial && secondByte == 0)
								{
									addVideoCodecConfigPacket(recvTC,videoPacket);
									notifyCodecInfoVideo(codecID,videoPacket);
								}								
								break;	
							}
							case 11:
							{
								if (!isSpecial && secondByte == 0)
								{
									addVideoCodecConfigPacket(recvTC,videoPacket);
									notifyCodecInfoVideo(codecID,videoPacket);
								}								
								break;								
							}
							// For codecs with no config packet, a null entry marks that any
							// earlier config no longer applies, so lookups from this timecode on
							// return null. Codec info is announced once.
							default:
								if (lastVideoCodecConfig.get() != null)
									addVideoCodecConfigPacket(recvTC,null);

								if (videoCodecInfoPending)
								{
									notifyCodecInfoVideo(codecID,videoPacket);
									videoCodecInfoPending = false;
								}
								break;
						}

					}
				}
	
				// Delta from the previous forwarded video packet, 0 for the first. For example,
				// with a previous 1000 and a current 1033, the delta is 33.
				timecodeDelta = lastRecvVideoTC == -1 ? 0 : (recvTC - lastRecvVideoTC);
				if (countAsFrame)
				{
					seq++;
					lastRecvVideoTC = recvTC;
					
					long mts = maxTimecodeSeq.get();
					// maxTimecode rises with larger timecodes, and is also overwritten once more
					// than 10 packets have passed since it was set. That lets it follow a timeline
					// that restarts: set to 9000 at seq 50, it takes the lower timecode at seq 61.
					if ((seq - mts) > 10 || recvTC > maxTimecode.get())
					{
						maxTimecode.set(recvTC);
						maxTimecodeSeq.set(seq);
					}
					
					videoPacket.setTimecodes(timecodeDelta, recvTC);
					
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						String hexValue, lenStr;
						long currTime = System.currentTimeMillis();
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoWall = currTime;
							timecodeDebug.videoTimecode = recvTC;
							timecodeDebug.videoCount++;
						}
						int hexValInt = videoPacket.getFirstByte() & 0xff;
						hexValue = StringUtils.intToHexStr(hexValInt,2);
						lenStr = StringUtils.intToStr(packetSize,5);
						long deltaTime = timecodeDebug.videoWall + (recvTC - timecodeDebug.videoTimecode) - currTime;
						String deltaTimeStr = deltaTime + "";
						if (deltaTime > 0)
							deltaTimeStr = " " + deltaTime;
						int packetOffs = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
						String debugStr = Base64.indexOf(-65 - -20, "") + stream.getContextStr() + JSON.concat("", 649/133) + hexValue + Base64.indexOf(297/74, "") + lenStr + JSON.concat("", 67+12) + recvTC + "" + packetOffs + JSON.concat("", 491/91) + timecodeDelta + Base64.indexOf(59-12, "") + currTime + "" + deltaTimeStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(debugStr);
						else
							WMSLoggerFactory.getLogger(null).info(debugStr);
					}
					
					// With sorting on, the sequence number is assigned at flush time from
					// sortedSeq instead of here.
					if (sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(seq);
						pendingPackets.add(videoPacket);
					}
					
					videoFrameCount.incrementAndGet();
					
					if (debugNalUnits && codecID == 7)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.concat("", 61*25) + FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte())) + Base64.indexOf(10-13, "") + recvTC + "" + timecodeDelta);
						byte[] data = videoPacket.getData();
						H264Utils.debugNALUntits(data, 5, data.length - 5);
					}
					
					// The keyframe waits in pendingKeyFrame until the flush that publishes it.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logKeyFrameTimecodes)
						{
							long srt = videoPacket.getAbsTimecode();
							long ert = srt;
							// For codecs 7 and 12, the end value adds the 3 bytes at offsets 2..4
							// of the packet, read as a number.
							if ((codecID == 7 || codecID == 12) && packetSize >= 5)
								ert += BufferUtils.byteArrayToLong(videoPacket.getData(),2,3);
							
							WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-41 - -29, "") + stream.getContextStr() + Base64.indexOf(961/253, "") + srt + Base64.indexOf(5*5-39, "") + ert);
						}
					}
					
					newPacket(videoPacket);
					
					// isData=false, so this packet triggers a flush only when flushInterval has
					// passed.
					maybeFlush(recvTC,false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(8+1, "") + stream.getContextStr() + Base64.indexOf(652/117, "") + e.toString());
			}
			finally
			{	
				// Cleared even after a failure, so the next fragment always starts a new packet.
				videoPacket = null;
			}
		}
	}
	
	/**
	 * Builds a MediaCodecInfoAudio from the packet and passes it to the stream's codec info
	 * listeners. Codec 2 is read from an MP3 frame header at bytes 1..4; codecs 9 and 12 are read
	 * as a WebM track from offset 2; codec 10 is read as an AAC config from offset 2; any other
	 * codec gets the id only. When parsing fails or yields nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		
		switch(codecId)
		{
			case 2:
				try
				{
					byte[] buffer = audioPacket.getData();
					if (buffer.length > (1 + 4))
					{
						int hi, mpgLayer;
						byte[] hbuff = new byte[4];
						MP3HeaderData hd = new MP3HeaderData();
						System.arraycopy(buffer, 1, hbuff, 0, 4);
						hi = MP3BufferedDecoder.syncHeader((byte)0, hbuff, hd);
						if (hi != 0)
						{
							MP3BufferedDecoder.decodeHeader(hi, 0, hd);
										
							int numChannels = 2;
							// Only mode 3 gives one channel. Every other mode, and any unknown
							// mode, keeps the default of 2.
							switch(hd.h_mode)
							{
								// Stereo
								case 0:
									numChannels = 2;
									break;
								// Joint Stereo
								case 1:
									numChannels = 2;
									break;
								// Dual Channel
								case 2:
									numChannels = 2;
									break;
								// Mono
								case 3:
									numChannels = 1;
									break;
							}
										
							mpgLayer = MP3Utils.layerToObjectType(hd.h_layer);
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(codecId);
							audioCodecInfo.setAudioObjectType(mpgLayer);
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
							audioCodecInfo.setAudioChannels(numChannels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
						}
					}					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(53*5, "") + stream.getContextStr() + JSON.concat("", -98+119), e);
				}
				break;
			case 9:
			case 12:
				try
				{
					byte[] buffer = audioPacket.getData();
					audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(codecId, buffer, 2, buffer.length - 2);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(45*29, "") + stream.getContextStr() + JSON.concat("", 8 - -63), e);
				}
				break;
			case 10:
				try
				{
					byte[] buffer = audioPacket.getData();
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(buffer, 2);
					// Leaves the switch with audioCodecInfo still null, so the listeners are not
					// notified for an undecodable config.
					if (aacFrame == null)
						break;
					byte[] configBytes = new byte[buffer.length - 2];
					System.arraycopy(buffer, 2, configBytes, 0, configBytes.length);
					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(codecId);
					audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					audioCodecInfo.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
					audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					audioCodecInfo.setAudioChannels(aacFrame.getChannels());
					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					audioCodecInfo.setCodecConfig(configBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", -31 - -1) + stream.getContextStr() + JSON.concat("", 43*9), e);
				}
				break;
			default:
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(codecId);
				break;
		}

		if (audioCodecInfo != null)
		{
			try { stream.notifyActionOnCodecInfoAudio(audioCodecInfo); } catch (Exception e) { WMSLoggerFactory.getLogger(null).error(JSON.concat("", 28 - -12) + stream.getContextStr() + Base64.indexOf(409/90, ""), e); }
		}
	}
	
	/**
	 * Builds a MediaCodecInfoVideo from a config packet whose 5-byte header precedes the codec
	 * data. Codec 7 is decoded as AVCC, 8 as a WebM track, 10 as MPEG-4 and 11 as MPEG-2, and
	 * codec 12 requires a successful HVCC decode; any other codec gets the id only. The bytes
	 * after the header are attached as the codec config. When decoding fails, nothing is sent.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		
		switch(codecId)
		{
			case 7:
				try
				{
					byte[] buffer = videoPacket.getData();
					H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(buffer, 5);
					if (codecInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[buffer.length - 5];
						System.arraycopy(buffer, 5, configBytes, 0, configBytes.length);
	
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(codecInfo.levelIDC);
						videoCodecInfo.setVideoProfile(codecInfo.profileIDC);
						videoCodecInfo.setVideoWidth(codecInfo.width);
						videoCodecInfo.setVideoHeight(codecInfo.height);
						videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecInfo.frameRate);
						videoCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 59-21) + stream.getContextStr() + Base64.indexOf(27+87, ""), e);
				}
				break;
			case 8:
				try
				{
					byte[] buffer = videoPacket.getData();
					videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(codecId, buffer, 5, buffer.length - 5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 80+28) + stream.getContextStr() + Base64.indexOf(27*43, ""), e);
				}
				break;
			case 10:
				try
				{
					byte[] buffer = videoPacket.getData();
					MPEG4CodecConfigInfo codecInfo = MPEG4Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
					if (codecInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[buffer.length - 5];
						System.arraycopy(buffer, 5, configBytes, 0, configBytes.length);
	
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(codecInfo.level);
						videoCodecInfo.setVideoProfile(codecInfo.profile);
						videoCodecInfo.setVideoWidth(codecInfo.frameWidth);
						videoCodecInfo.setVideoHeight(codecInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecInfo.frameRate);
						videoCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 3*27) + stream.getContextStr() + Base64.indexOf(76+23, ""), e);
				}
				break;
			case 11:
				try
				{
					byte[] buffer = videoPacket.getData();
					MPEG2CodecConfigInfo codecInfo = MPEG2Utils.decodeConfigBytes(buffer, 5, buffer.length - 5);
					if (codecInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[buffer.length - 5];
						System.arraycopy(buffer, 5, configBytes, 0, configBytes.length);
	
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(codecInfo.level);
						videoCodecInfo.setVideoProfile(codecInfo.profile);
						videoCodecInfo.setVideoWidth(codecInfo.frameWidth);
						videoCodecInfo.setVideoHeight(codecInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecInfo.frameRate);
						videoCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1012/197, "") + stream.getContextStr() + JSON.concat("", -54-49), e);
				}
				break;
			case 12:
				try
				{
					byte[] buffer = videoPacket.getData();
					if (H265Utils.decodeHVCC(buffer, 5) != null)
					{						
						videoCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[buffer.length - 5];
						System.arraycopy(buffer, 5, configBytes, 0, configBytes.length);

						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(videoCodecInfo.getLevel());
						videoCodecInfo.setVideoProfile(videoCodecInfo.getProfile());
						videoCodecInfo.setVideoWidth(videoCodecInfo.getFrameWidth());
						videoCodecInfo.setVideoHeight(videoCodecInfo.getFrameHeight());
						videoCodecInfo.setDisplayWidth(videoCodecInfo.getDisplayWidth());
						videoCodecInfo.setDisplayHeight(videoCodecInfo.getDisplayHeight());
						videoCodecInfo.setFrameRate(videoCodecInfo.getFrameRate());
						videoCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35 - -13, "") + stream.getContextStr() + JSON.concat("", 832/229), e);
				}
				break;
			default:
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(codecId);
				break;
		}
			
		if (videoCodecInfo != null)
		{
			try { stream.notifyActionOnCodecInfoVideo(videoCodecInfo); } catch (Exception e) { WMSLoggerFactory.getLogger(null).error(JSON.concat("", -33 - -5) + stream.getContextStr() + JSON.concat("", 20+55), e); }
		}
	}

	/**
	 * Drops a partly filled data packet with a warning, so a new packet starts with the next
	 * fragment.
	 */
	@Override
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(60-24, "") + stream.getContextStr() + Base64.indexOf(990/210, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends a data fragment. When the packet is complete, it checks for a metadata command.
	 * Metadata is merged, rebuilt, announced to the stream, routed to the transcoder and stored
	 * for late joiners. The packet is then forwarded unless it was wrapped metadata and forwarding
	 * is off; forwarded data packets always flush.
	 */
	@Override
	public void addDataData(byte[] buff, int offset, int length, int packetSize,long timecode)
	{
		boolean licenseCheckNeeded = false;
		synchronized(licenseLock)
		{
			if(licenseCheckPending)
			{
				licenseCheckNeeded = true;
				licenseCheckPending = false;
			}
		}
		if (licenseCheckNeeded)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int serverLicenseId = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ndata = n.toByteArray();						
				byte[] checkData = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(ndata) + (Base64.indexOf(-24-32, ""))).getBytes();
				int vhash = Integer.MAX_VALUE;
				for(int i=0;i<checkData.length;i++)
					vhash = ((vhash + (vhash << 1) + (vhash << 4) + (vhash << 7) + (vhash << 8) + (vhash << 24)) ^ checkData[i]);
				vhash = vhash & Integer.MAX_VALUE;
				
				if (vhash == ((MediaStream)stream).getTss())
				{
					serverLicenseId = 8;
				}
			}

			license = stream.getStreams().addLicense(stream,serverLicenseId);
			if (license != null)
			{
				if (!license.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.concat("", 580/99),appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		if (license != null && !license.isValid())
			return;

		ensureDataPacket(packetSize);
		if (dataPacket.addData(buff, offset, length) == 0)
		{
			if (debugDataPackets)
				WMSLoggerFactory.getLogger(null).info(Base64.indexOf(42-18, "") + stream.getContextStr() + JSON.concat("", 102-27) + timecode + JSON.concat("", 26+68) + dataPacket.getSize());

			boolean hasOnMetaDataName = false;
			boolean forwardPacket = true;
			try
			{
				byte[] buffer = dataPacket.getData();
				if (buffer != null && buffer.length > 0)
				{
					int dataOffset = 0;
					// A single leading zero byte is skipped before AMF parsing.
					if (buffer[0] == 0x00)
						dataOffset++;
					
					AMFDataList amfList = new AMFDataList(buffer,dataOffset,buffer.length-dataOffset);
					// Only lists with more than one item that start with a string are examined.
					// Any other data passes through untouched.
					if (amfList.size() > 1 && amfList.get(0).getType() == 2)
					{
						String cmdName = amfList.getString(0);
						boolean mergeOnMetaData = stream.isMergeOnMetadata();

						int idx = 0;
						// A first string matching this name marks the wrapped form, so the
						// metadata name is looked for at index 1 instead of 0.
						if (cmdName.equals(Base64.indexOf(53*37, "")))
						{
							hasOnMetaDataName = true;
							idx++;
						}

						if (debugDataPackets)
							WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-59-29, "") + stream.getContextStr() + Base64.indexOf(25*37, "") + hasOnMetaDataName + JSON.concat("", 108+112) + timecode + JSON.concat("", 6 - -20) + dataPacket.getSize());

						if (amfList.size() > 1 && amfList.get(idx).getType() == 2 && amfList.getString(idx).equalsIgnoreCase(JSON.concat("", 52+28)))
						{
							if (hasOnMetaDataName)
							{
								// In the wrapped form, merging is forced and the wrapper string is
								// removed, so index 1 then holds the metadata object. The original
								// packet is forwarded only if forwardOnMetaData is set.
								if (!forwardOnMetaData)
									forwardPacket = false;

								mergeOnMetaData = true;
								amfList.remove(0);
							}
							
							int dataType = amfList.get(1).getType();
							// Only an object (3) or a mixed array (8) is rebuilt. Any other
							// payload type passes through without metadata handling.
							if (dataType == 8 || dataType == 3)
							{
								AMFDataObj newAmfObj = new AMFDataObj();
								
								// The stored metadata's keys go in first and the new keys
								// overwrite them. For example, {width:640, fps:30} merged with
								// {width:1280} gives {width:1280, fps:30}.
								if (mergeOnMetaData)
								{
									AMFPacket onMetaData = onMetaDataPacket.get();
									if (onMetaData != null)
									{
										AMFDataList onMetaDataList = null;
										try { onMetaDataList = new AMFDataList(onMetaData.getData()); } catch (Exception e) {  }
										if (onMetaDataList != null && onMetaDataList.size() > 1)
										{
											int mergeType = onMetaDataList.get(1).getType();
											if (mergeType == 8)
											{
												AMFDataMixedArray mergeObj = (AMFDataMixedArray)onMetaDataList.get(1);
												Iterator<String> keys = mergeObj.getKeys().iterator();
												while(keys.hasNext())
												{
													String key = keys.next();
													newAmfObj.put(key, mergeObj.get(key));
												}
											}
											else if (mergeType == 3)
											{
												AMFDataObj mergeObj = (AMFDataObj)onMetaDataList.get(1);
												Iterator<String> keys = mergeObj.getKeys().iterator();
												while(keys.hasNext())
												{
													String key = keys.next();
													newAmfObj.put(key, mergeObj.get(key));
												}
											}
										}
									}
								}
								
								if (dataType == 8)
								{
									AMFDataMixedArray newamfMixedArr = (AMFDataMixedArray)amfList.get(1);
									Iterator<String> keys = newamfMixedArr.getKeys().iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										newAmfObj.put(key, newamfMixedArr.get(key));
									}
								}
								else if (dataType == 3)
								{
									AMFDataObj newamfObj = (AMFDataObj)amfList.get(1);
									Iterator<String> keys = newamfObj.getKeys().iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										newAmfObj.put(key, newamfObj.get(key));
									}
								}
								
								// The rebuilt packet always has a fixed name string followed by
								// the merged object, carries the incoming timecode and a delta of
								// 0, and becomes the metadata handed to new players.
								AMFDataList onMetaDataAMF = new AMFDataList();
								onMetaDataAMF.add(new AMFDataItem(Base64.indexOf(-55 - -53, "")));
								onMetaDataAMF.add(newAmfObj);
								
								if (rewriteOnMetaData)
									forwardPacket = true;
								
								byte[] onMetaDataBytes = onMetaDataAMF.serialize();
								AMFPacket onMetaDataPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA,0,onMetaDataBytes.length);
								onMetaDataPacket.addData(onMetaDataBytes, 0, onMetaDataBytes.length);
								onMetaDataPacket.setTimecodes(0, timecode);
								stream.notifyActionOnMetaData(onMetaDataPacket);
								newOnMetadata(onMetaDataPacket,timecode,hasOnMetaDataName);
								applyOnMetaData(onMetaDataPacket);
								this.onMetaDataPacket.set(onMetaDataPacket);
								
								if (rewriteOnMetaData)
								{
									// The forwarded packet's body becomes the rebuilt metadata, so
									// downstream sees the merged form.
									dataPacket.setDataBuffer(onMetaDataBytes);
								}
								
								if (debugDataPackets)
									WMSLoggerFactory.getLogger(null).info(Base64.indexOf(782/113, "") + stream.getContextStr() + JSON.concat("", 1+6) + timecode + Base64.indexOf(-5 - -61, "") + dataPacket.getSize());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A parse failure is logged as a warning. The packet is still forwarded, because
				// forwardPacket is true by default.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.indexOf(112-2, ""),e);
			}
				
			try
			{
				// Data timecodes get no offset. The delta is 0 for the first data packet.
				long timecodeDelta = (lastRecvDataTC == -1 ? 0 : (timecode - lastRecvDataTC));
				
				if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
				{
					String hexValue, lenStr;
					long currTime = System.currentTimeMillis();
					if (timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataWall = currTime;
						timecodeDebug.dataTimecode = timecode;
						timecodeDebug.dataCount++;
					}
					int hexValInt = dataPacket.getFirstByte() & 0xff;
					hexValue = StringUtils.intToHexStr(hexValInt,2);
					lenStr = StringUtils.intToStr(packetSize,5);
					long deltaTime = timecodeDebug.dataWall + (timecode - timecodeDebug.dataTimecode) - currTime;
					String deltaTimeStr = deltaTime + "";
					if (deltaTime > 0)
						deltaTimeStr = " " + deltaTime;
					String debugStr = Base64.indexOf(227/43*(0+1), "") + stream.getContextStr() + JSON.concat("", 43-44) + hexValue + Base64.indexOf(15*37, "") + lenStr + Base64.indexOf(25+94, "") + timecode + "" + timecodeDelta + JSON.concat("", 7*25) + currTime + "" + deltaTimeStr;
					if (debugEnabled)
						WMSLoggerFactory.getLogger(null).debug(debugStr);
					else
						WMSLoggerFactory.getLogger(null).info(debugStr);
				}

				// Data packets take part in seq ordering and flush at once (isData=true). They do
				// not move maxTimecode.
				if (forwardPacket)
				{
					if (debugDataPackets)
						WMSLoggerFactory.getLogger(null).info(Base64.indexOf(349/100, "") + stream.getContextStr() + Base64.indexOf(21*63, "") + timecodeDelta + "" + timecode + JSON.concat("", -16 - -61) + dataPacket.getSize());

					lastRecvDataTC = timecode;
					seq++;
					dataPacket.setTimecodes(timecodeDelta, timecode);
					
					if (sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(seq);
						pendingPackets.add(dataPacket);
					}
					
					dataFrameCount.incrementAndGet();
						
					newPacket(dataPacket);
									
					maybeFlush(timecode,true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -55 - -59) + stream.getContextStr() + Base64.indexOf(456/75, "") + e.toString());
			}
			finally
			{	
				// Cleared even after a failure, so the next fragment starts a new data packet.
				dataPacket = null;
			}
		}
	}

	/**
	 * Tests the high nibble of a full first byte. For example, 0xAF gives 0xA0, which is true.
	 */
	public boolean isAAC(int codecID)
	{
		return ((codecID & 0xf0) == 0xa0);
	}
	
	/**
	 * Tests the low nibble, so it expects the first byte of a video packet.
	 */
	public boolean isH264(int codecID)
	{
		return (codecID & 0xf) == 7;
	}
	
	/**
	 * Drops a partly filled audio packet with a warning, so the next fragment starts a new one.
	 */
	@Override
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn( Base64.indexOf(54 - -5, "") + stream.getContextStr() + JSON.concat("", 230/33));
			audioPacket = null;
		}
	}
	
	/**
	 * Appends an audio fragment. When the packet is complete, the codec id comes from the high
	 * nibble of the first byte; for example, 0xAF gives 10. Config packets (second byte 0) for
	 * codecs 9, 12 and 10 are stored by timecode and announced. The packet is then stamped,
	 * queued, counted, routed and may flush. Audio has no skip state, so every complete audio
	 * packet is forwarded.
	 */
	@Override
	public void addAudioData(byte[] buff, int offset, int length, int packetSize,long timecode)
	{
		boolean licenseCheckNeeded = false;
		synchronized(licenseLock)
		{
			if(licenseCheckPending)
			{
				licenseCheckNeeded = true;
				licenseCheckPending = false;
			}
		}
		if (licenseCheckNeeded)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int serverLicenseId = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger n = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ndata = n.toByteArray();						
				byte[] checkData = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(ndata) + (Base64.indexOf(1485/249, ""))).getBytes();
				int vhash = Integer.MAX_VALUE;
				for(int i=0;i<checkData.length;i++)
					vhash = ((vhash + (vhash << 1) + (vhash << 4) + (vhash << 7) + (vhash << 8) + (vhash << 24)) ^ checkData[i]);
				vhash = vhash & Integer.MAX_VALUE;
				
				if (vhash == ((MediaStream)stream).getTss())
				{
					serverLicenseId = 8;
				}
			}

			license = stream.getStreams().addLicense(stream,serverLicenseId);
			if (license != null)
			{
				if (!license.isValid())
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.concat("", 1-33),appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}

		if (license != null && !license.isValid())
			return;
		
		ensureAudioPacket(packetSize);
		if (audioPacket.addData(buff, offset, length) == 0)
		{
			try
			{
				// For example, audioOffset 50 turns timecode 1000 into 1050 before storage, deltas
				// and flush checks.
				long recvTC = timecode + audioOffset;
				
				boolean countAsFrame = true;
				
				int codecID = -1;
				int secondByte = 0;

				if (packetSize >= 1)
					codecID = (audioPacket.getFirstByte() >> 4) & 0xf;
				
				if (packetSize >= 2)
					secondByte = audioPacket.getSecondByte();

				if (codecID != -1)
				{
					// Written under the audio config map lock, matching getAudioCodecId.
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecID;
					}
				}
				
				if (packetSize >= 2)
				{
					if (codecID != -1)
					{
						switch(codecID)
						{
							case 9:
							case 12:
								if (secondByte == 0)
								{
									synchronized(audioCodecConfigs)
									{
										audioCodecConfigs.put(new Long(recvTC), audioPacket);
										lastAudioCodecConfig.set(audioPacket);
										audioCodecConfigCount = audioCodecConfigs.size();
									}
									notifyCodecInfoAudio(codecID,audioPacket);
									audioCodecInfoPending = false;
								}
								break;
							case 10:
								if (secondByte == 0)
								{
									synchronized(audioCodecConfigs)
									{
										audioCodecConfigs.put(new Long(recvTC), audioPacket);
										lastAudioCodecConfig.set(audioPacket);
										audioCodecConfigCount = audioCodecConfigs.size();
									}
									notifyCodecInfoAudio(codecID,audioPacket);
									audioCodecInfoPending = false;
								}
								break;
							default:
								// As on the video path, a null entry ends the previous config for
								// codecs without config packets, and codec info is announced once.
								if (lastAudioCodecConfig.get() != null)
								{
									synchronized(audioCodecConfigs)
									{
										audioCodecConfigs.put(new Long(recvTC), null);
										lastAudioCodecConfig.set(null);
										audioCodecConfigCount = audioCodecConfigs.size();
									}
								}
								if (audioCodecInfoPending)
								{
									notifyCodecInfoAudio(codecID,audioPacket);
									audioCodecInfoPending = false;
								}
								break;
						}
					}
				}
	
				// Delta from the previous audio packet, 0 for the first. For example, from 1000 to
				// 1023 gives 23.
				long timecodeDelta = lastRecvAudioTC == -1 ? 0 : (recvTC - lastRecvAudioTC);
				
				if (countAsFrame)
				{
					seq++;
					lastRecvAudioTC = recvTC;
					
					long mts = maxTimecodeSeq.get();
					if ((seq - mts) > 10 || recvTC > maxTimecode.get())
					{
						maxTimecode.set(recvTC);
						maxTimecodeSeq.set(seq);
					}
					
					audioPacket.setTimecodes(timecodeDelta, recvTC);
					
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						String hexValue, lenStr;
						long currTime = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioWall = currTime;
							timecodeDebug.audioTimecode = recvTC;
							timecodeDebug.audioCount++;
						}
						int hexValInt = audioPacket.getFirstByte() & 0xff;
						hexValue = StringUtils.intToHexStr(hexValInt,2);
						lenStr = StringUtils.intToStr(packetSize,5);
						long deltaTime = timecodeDebug.audioWall + (recvTC - timecodeDebug.audioTimecode) - currTime;
						String deltaTimeStr = deltaTime + "";
						if (deltaTime > 0)
							deltaTimeStr = " " + deltaTime;
						String debugStr = JSON.concat("", 620/197) + stream.getContextStr() + JSON.concat("", 124-73) + hexValue + Base64.indexOf(-25-27, "") + lenStr + Base64.indexOf(-27 - -12, "") + recvTC + "" + timecodeDelta + Base64.indexOf(23*29, "") + currTime + "" + deltaTimeStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(debugStr);
						else
							WMSLoggerFactory.getLogger(null).info(debugStr);
					}
	
					if (sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(seq);
						pendingPackets.add(audioPacket);
					}
					
					audioFrameCount.incrementAndGet();
					
					newPacket(audioPacket);

					maybeFlush(recvTC,false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 47*11) + stream.getContextStr() + JSON.concat("", 55-31) + e.toString());
			}
			finally
			{	
				// Cleared even after a failure, so the next fragment starts a new audio packet.
				audioPacket = null;
			}
		}
	}
	
	@Override
	public int getPacketCount()
	{
		// Reads whichever published list is current. A concurrent flush may swap in another list
		// between calls.
		return packets.get().size();
	}
	
	/**
	 * Timecode of the newest published packet, or -1 when the list is empty.
	 */
	@Override
	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		List packetList = packets.get();
		int packetCount = packetList.size();
		if (packetCount > 0)
			lastPacketTC = ((AMFPacket)packetList.get(packetCount-1)).getAbsTimecode();
		
		return lastPacketTC;
	}
	
	/**
	 * Timecode of the oldest published packet after trimming, or -1 when the list is empty.
	 */
	@Override
	public long getFirstPacketTC()
	{
		long firstPacketTC = -1;
		List packetList = packets.get();
		if (packetList.size() > 0)
			firstPacketTC = ((AMFPacket)packetList.get(0)).getAbsTimecode();
		
		return firstPacketTC;
	}
	
	@Override
	public AMFPacket getLastPacket()
	{
		List packetList = packets.get();
		int packetCount = packetList.size();
		if (packetCount > 0)
			return (AMFPacket)packetList.get(packetCount-1);
		
		return null;
	}
	
	/**
	 * Records the last flushed timecodes as sent and returns the live published list itself.
	 * Callers must not modify it.
	 */
	@Override
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packets.get();
	}
	
	/**
	 * Builds the next play list from the current one plus new packets. When sorting, it takes the
	 * sorter's output for currentTime and sortBufferSize and numbers it from sortedSeq; otherwise
	 * it takes pendingPackets. The list is trimmed before the swap, so readers never see it
	 * untrimmed. It then records the lastFlush* timecodes, notifies players if enabled and updates
	 * timecodeOffset.
	 */
	private final void flushPackets(long recvTC,boolean isData,long currentTime)
	{
		List newPacketList = new ArrayList();
		newPacketList.addAll(packets.get());
		
		int numPackets = 0;
		if (sortPackets)
		{
			List sortedPackets = packetSorter.getPackets(currentTime, sortBufferSize);
			AMFPacket tmpKeyFrame = null;
			Iterator packetsIter = sortedPackets.iterator();
			while(packetsIter.hasNext())
			{
				AMFPacket packet = (AMFPacket)packetsIter.next();
				sortedSeq++;
				packet.setSeq(sortedSeq);

				if (FLVUtils.isVideoKeyFrame(packet))
					tmpKeyFrame = packet;
				
				newPacketList.add(packet);
				numPackets++;
			}
			
			// lastKeyFrame moves only to a keyframe that is part of this batch. Otherwise it keeps
			// the previous one.
			if (tmpKeyFrame != null)
				lastKeyFrame.set(tmpKeyFrame);
		}
		else
		{
			newPacketList.addAll(pendingPackets);
			numPackets = pendingPackets.size();

			pendingPackets.clear();

			if (pendingKeyFrame != null)
			{
				lastKeyFrame.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		trim(newPacketList);

		int currentPackets = newPacketList.size();
				
		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;

		packets.set(newPacketList);

		if (notifyEnabled)
			notifyThreaded();

		// timecodeOffset is the wall time since the first flush minus the timecode advance since
		// then. For example, a first flush at wall 10000 with timecode 5000, then wall 12000 with
		// timecode 6800, gives 2000-1800 = 200: timecodes lag the wall clock by 200 ms.
		long computedOffset = 0;
		if (prevFlushTime == -1)
		{
			prevFlushTime = currentTime;
			baseTimecode = latestTimecode; 
		}
		else
		{
			computedOffset = currentTime - prevFlushTime;
			computedOffset -= (latestTimecode - baseTimecode);
		}
		timecodeOffset = computedOffset;
	
		if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		{
			long lastSeq = 0;
			if (newPacketList.size() > 0)
				lastSeq = ((AMFPacket)newPacketList.get(currentPackets-1)).getSeq();
			
			long timeSinceLastFlush = 0;
			if (timecodeDebug.lastFlushMs >= 0)
				timeSinceLastFlush = currentTime - timecodeDebug.lastFlushMs;
			String debugStr = Base64.indexOf(24+6, "") + stream.getContextStr() + JSON.concat("", 95+101) + notifyEnabled + JSON.concat("", 48-34) + numPackets + JSON.concat("", -20-53) + currentPackets + Base64.indexOf(53*25, "") + computedOffset + JSON.concat("", 47*35) + currentTime + "" + timeSinceLastFlush + JSON.concat("", 49*29) + lastSeq;
			timecodeDebug.lastFlushMs = currentTime;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger(null).info(debugStr);
		}		
	}
	
	/**
	 * Data calls and isData=true calls always flush. Audio and video calls raise the timecode
	 * high-water mark and flush once either the timecode or the wall clock has moved flushInterval
	 * past the last flush. With interval 50, last flush at timecode 1000 and wall W: a packet at
	 * 1040 and W+20 does not flush, while 1050, or any timecode at W+50, does.
	 */
	private final void maybeFlush(long recvTC,boolean isData)
	{
		boolean doFlush = isData;
		long currentTime = System.currentTimeMillis();
		
		synchronized(flushLock)
		{
			if (!doFlush)
			{
				latestTimecode = (recvTC > latestTimecode) ? recvTC : latestTimecode;
				// The first packet sets both baselines, so the first interval is measured from it.
				lastFlushTimecode = (lastFlushTimecode == -1) ? latestTimecode : lastFlushTimecode;
				latestWallTime = currentTime;
				lastFlushRTTimecode = (lastFlushRTTimecode  == -1) ? latestWallTime : lastFlushRTTimecode;
				
				doFlush = latestTimecode >= (lastFlushTimecode + flushInterval) || latestWallTime >= (lastFlushRTTimecode + flushInterval);
				if (doFlush)
				{
					lastFlushTimecode = latestTimecode;
					lastFlushRTTimecode  = latestWallTime;
				}
			}
			
			if (doFlush)
				flushPackets(recvTC, isData, currentTime);
		}
	}
	
	@Override
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Drops packets from the front that are older than the newest timecode minus maxLatency. For
	 * example, maxLatency 8000 and a newest packet at 20000 give a cutoff of 12000. The scan stops
	 * at the first packet at or past the cutoff, so one late packet at the front can hold older
	 * packets behind it; the stall rule below handles that.
	 */
	@Override
	public void trim(List<AMFPacket> packetList)
	{
		int currentPackets = 0;
		currentPackets = packetList.size();
		if (currentPackets == 0)
			return;
	
		int totalTrimmed = 0;
		
		boolean didTrim = false;
		
		long cutoffThreshold = packetList.get(currentPackets-1).getAbsTimecode() - maxLatency;
		while (currentPackets > 0 && packetList.get(0).getAbsTimecode() < cutoffThreshold)
		{
			packetList.remove(0);
			
			currentPackets--;
			totalTrimmed++;
			
			didTrim = true;
		}
		
		if (!didTrim)
			trimStall++;
		else
		{
			trimStall = 0;
			hasTrimmed = true;
		}
		
		// After 3 calls with no trim, everything up to the last packet below the cutoff is
		// removed. For example, [15000, 9000, 9500, 16000, 20000] with cutoff 12000 gives maxIdx
		// 2, and the result is [16000, 20000]. The remaining list is then capped at
		// maxPacketsPerSecond*maxLatency/1000.
		if (trimStall >= 3 && currentPackets > 0)
		{
			int maxIdx = currentPackets - 1;
			while(maxIdx >= 0 && packetList.get(maxIdx).getAbsTimecode() >= cutoffThreshold)
			{
				maxIdx--;
			}
			int rem = 0;
			for(int r=0; r<=maxIdx; r++)
			{
				packetList.remove(0);
				currentPackets--;
				totalTrimmed++;
				rem++;
			}
			
			if (maxPacketsPerSecond > 0)
			{
				int maxPackets = (maxPacketsPerSecond * maxLatency) / 1000;
				if (currentPackets > maxPackets)
				{
					while(currentPackets > maxPackets)
					{
						packetList.remove(0);
						currentPackets--;
						totalTrimmed++;
						rem++;
					}
				}
			}
			
			trimStall = 0;
		}
		
		// With more than 10 stored configs, the entries before the first published packet are
		// counted and all but the last two of them are removed. For example, 12 keys with 5 before
		// the first timecode removes the 3 oldest. A count of 2 or fewer removes nothing.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					long fstTC = packetList.get(0).getAbsTimecode();
					
					int rmCount = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> audioKeysIter = audioCodecConfigs.keySet().iterator();
						while(audioKeysIter.hasNext())
						{
							long sortKey = audioKeysIter.next();
							if (sortKey < fstTC)
								rmCount++;
							else
								break;
						}
						rmCount -= 2;
						
						for(int i=0;i<rmCount;i++)
						{
							long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(779/147, ""), e);
			}
		}

		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					long fstTC = packetList.get(0).getAbsTimecode();
					
					int rmCount = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> videoKeysIter = videoCodecConfigs.keySet().iterator();
						while(videoKeysIter.hasNext())
						{
							long sortKey = videoKeysIter.next();
							if (sortKey < fstTC)
								rmCount++;
							else
								break;
						}
						rmCount -= 2;
						
						for(int i=0;i<rmCount;i++)
						{
							long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 17-14), e);
			}
		}
	}

	/**
	 * Takes no action. Trimming happens in trim(List), which flushPackets calls.
	 */
	@Override
	public void trim()
	{
	}
	
	@Override
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * The new value applies from the next trim, both to the cutoff and to the stall cap.
	 */
	@Override
	public void setMaximumLiveLatency(int latency)
	{
		maxLatency = latency;
	}
	
	@Override
	public int getSrc()
	{
		return this.src;
	}
	
	@Override
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts down the transcoder runner at most once per setup. While delaying, it queues a single
	 * kind 5 call and shutdownPending is consumed; a second shutdown before naming queues nothing.
	 */
	@Override
	public void shutdown()
	{
		boolean doCall = true;
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 15-61) + stream.getContextStr() + Base64.indexOf(49*11, ""));

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				
				delaying = false;
			}
			else
			{
				if (shutdownPending.getAndSet(false))
					queueDelayed(new PacketizerDelayHolder(5));
				doCall = false;
			}			
		}

		if (doCall && transcoderRunner != null)
		{
			if (shutdownPending.getAndSet(false))
				transcoderRunner.shutdown();
		}
	}

	/**
	 * Closes the transcoder runner, queued while delaying. If the referrer matched, it also shuts
	 * the runner down once and asks for transcoders to be created again. It then flushes and
	 * clears the published and timing state, including seq and sortedSeq. Codec ids and frame
	 * counters are kept.
	 */
	@Override
	public void close()
	{
		boolean doCall = true;
		if (delaying)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 40-47) + stream.getContextStr() + Base64.indexOf(13*3, ""));

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					drainDelayed();
				}
				
				delaying = false;
			}
			else
			{
				queueDelayed(new PacketizerDelayHolder(4));
				if(referrerMatched)
				{
					if (shutdownPending.getAndSet(false))
					{
						queueDelayed(new PacketizerDelayHolder(5));
						needTranscoderSetup = true;
					}
				}
				doCall = false;
			}			
		}

		if (doCall)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();
				if(referrerMatched)
				{
					if (shutdownPending.getAndSet(false))
					{
						transcoderRunner.shutdown();
						needTranscoderSetup = true;
					}
				}
			}
		}
		
		// Flushes before the lists are cleared, so queued packets reach the play list, and the
		// flush's notify, before everything is reset.
		maybeFlush(0, true);

		packets.set(new ArrayList());
		sentPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		
		onMetaDataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();
		seq = 0;
		sortedSeq = 0;
	
		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
	
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		videoSkipping = false;
		videoResuming = false;

		nalLengthCache.set(-1);
				
		baseTimecode = -1;
		prevFlushTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		
		latestTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStall = 0;
		hasTrimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	
	@Override
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	@Override
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the largest received timecode across the three types, with -1 clamped to 0, as a
	 * global log value. This happens only if the value is not already set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long maxTC = Math.max(lastRecvAudioTC, Math.max(lastRecvVideoTC, lastRecvDataTC));
		if (maxTC < 0)
			maxTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.concat("", 21-50)))
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 43*9), new Long(maxTC));
	}
	
	@Override
	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	@Override
	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	@Override
	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	@Override
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	@Override
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	@Override
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	@Override
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	@Override
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	@Override
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	@Override
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}
	
	@Override
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config whose key equals timecode, else the latest one before it, else the
	 * earliest stored one. With keys 0, 5000 and 9000: 5000 gives 5000, 7000 gives 5000 and -10
	 * gives 0. The result may be a null end marker.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket resultPacket = null;
		Long searchTimecode = new Long(timecode);
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				Long specTimecode;
				SortedMap sortedMap = audioCodecConfigs.tailMap(searchTimecode);
				if (sortedMap.size() > 0 && (specTimecode=(Long)sortedMap.firstKey()).longValue() == timecode)
					resultPacket = (AMFPacket)sortedMap.get(specTimecode);
				else
				{
					sortedMap = audioCodecConfigs.headMap(searchTimecode);
					if (sortedMap.size() > 0)
						resultPacket = (AMFPacket)sortedMap.get(sortedMap.lastKey());
					else
						resultPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}

		return resultPacket;
	}
	
	/**
	 * A repeat timecode replaces the earlier entry. The count and the last config are updated
	 * under the same lock.
	 */
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{	
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), configPacket);
			lastAudioCodecConfig.set(configPacket);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Cached size of the NAL length prefix, or -1 when unknown. Only resetTimecodes and close
	 * clear it; a new config packet does not.
	 */
	private AtomicInteger nalLengthCache = new AtomicInteger(-1);
	
	/**
	 * Returns 4 for codecs other than 7 and 12. For those two, it decodes the config in force and
	 * caches the result. With no config yet, it returns 4 without caching, so a later call tries
	 * again.
	 */
	public int getNALUnitSizeLength(long timecode, int codecID)
	{
		int nalUnitLen = 4;
		if (codecID == 7 || codecID == 12)
		{
			nalUnitLen = nalLengthCache.get();
			if (nalUnitLen < 0)
			{	
				AMFPacket videoConfigPacket = getVideoCodecConfigPacket(timecode);
				if (videoConfigPacket != null)
				{
					byte[] configData = videoConfigPacket.getData();
					int configSize = videoConfigPacket.getSize();
					if (configData != null && configSize > 5)
					{
						if (codecID == 7)
						{
							H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(configData, 5);
							if (codecInfo != null)
							{
								nalUnitLen = codecInfo.getNALUnitLen();
								nalLengthCache.set(nalUnitLen);
							}
						}
						else if (codecID == 12)
						{
							H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(configData, 5, configData.length - 5);
							if (codecInfo != null)
							{
								nalUnitLen = codecInfo.getNALUnitLen();
								nalLengthCache.set(nalUnitLen);
							}
						}
					}
				}
			}
		}
		
		return nalUnitLen;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, over the video configs.
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket resultPacket = null;
		Long searchTimecode = new Long(timecode);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				Long specTimecode;
				SortedMap sortedMap = videoCodecConfigs.tailMap(searchTimecode);
				if (sortedMap.size() > 0 && (specTimecode=(Long)sortedMap.firstKey()).longValue() == timecode)
					resultPacket = (AMFPacket)sortedMap.get(specTimecode);
				else
				{
					sortedMap = videoCodecConfigs.headMap(searchTimecode);
					if (sortedMap.size() > 0)
						resultPacket = (AMFPacket)sortedMap.get(sortedMap.lastKey());
					else
						resultPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}		
	
		return resultPacket;
	}

	/**
	 * A repeat timecode replaces the earlier entry. The map, the last config and the count change
	 * together under the map lock.
	 */
	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), configPacket);
			lastVideoCodecConfig.set(configPacket);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the last rebuilt metadata, if any, so a new player receives it before media.
	 */
	@Override
	public void onStreamStart(List packetList, long timecode)
	{
		AMFPacket onMetaDataPacket = this.onMetaDataPacket.get();
		if (onMetaDataPacket != null)
		{
			packetList.add(onMetaDataPacket);
		}
	}

	/**
	 * Forces a flush only when pendingPackets holds something. Packets held only by the sorter do
	 * not trigger it.
	 */
	@Override
	public void flush()
	{
		if (pendingPackets.size() > 0)
			maybeFlush(0, true);
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// The create flag is false, so this returns null rather than creating a packetizer that
		// does not exist yet.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	@Override
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	@Override
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}
	
	@Override
	public void setVideoCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = codecId;
		}
	}

	@Override
	public void setAudioCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = codecId;
		}
	}
	
	/**
	 * Scans the published list from newest to oldest for the latest audio and video packets of at
	 * least 2 bytes that are not config packets. Each requested type is ready only when its codec
	 * id is known, when a stored config exists for AAC (10) or for codecs 7 and 12, and when such
	 * a packet exists. getPlayPackets is called, so the lastSent* timecodes are updated as a side
	 * effect.
	 */
	@Override
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		boolean isReady = true;
		
		AMFPacket tmpAudioPacket = null;
		AMFPacket tmpVideoPacket = null;
		
		List<AMFPacket> packets = getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			for(int i=packets.size()-1; i>=0; i--)
			{
				AMFPacket packet = packets.get(i);
				int packetType = packet.getType();
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (tmpAudioPacket == null && packet.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(packet))
						tmpAudioPacket = packet;
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					if (tmpVideoPacket == null && packet.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(packet))
						tmpVideoPacket = packet;
				}
				
				if (tmpVideoPacket != null && tmpAudioPacket != null)
					break;
			}
		}

		if (hasAudio)
		{
			int codecId = getAudioCodecId();
			if (codecId != -1)
			{
				if (codecId == 10)
				{
					int audioConfigCount = 0;
					synchronized(audioCodecConfigs)
					{
						audioConfigCount = audioCodecConfigs.size();
					}
					if (audioConfigCount <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
			
			if (tmpAudioPacket == null)
				isReady = false;
		}

		if (hasVideo)
		{
			int codecId = getVideoCodecId();
			if (codecId != -1)
			{
				if (codecId == 7 || codecId == 12)
				{
					int videoConfigCount = 0;
					synchronized(videoCodecConfigs)
					{
						videoConfigCount = videoCodecConfigs.size();
					}
					if (videoConfigCount <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
			
			if (tmpVideoPacket == null)
				isReady = false;
		}

		return isReady;	
	}
	
	public int getMaximumPacketsPerSecond()
	{
		return this.maxPacketsPerSecond;
	}
	
	@Override
	public void setMaximumPacketsPerSecond(int pps)
	{
		this.maxPacketsPerSecond = pps;
	}
	
	/**
	 * Adds to the waiting audio extra data; later keys overwrite earlier ones. The next
	 * ensureAudioPacket moves it into a new packet.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraAudioData)
	{
		if (extraAudioData != null)
		{
			if (audioExtraData == null)
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			audioExtraData.putAll(extraAudioData);
		}
	}
	
	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraVideoData)
	{
		if (extraVideoData != null)
		{
			if (videoExtraData == null)
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			videoExtraData.putAll(extraVideoData);
		}
	}

	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (dataExtraData == null)
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			dataExtraData.putAll(extraData);
		}
	}
	
	/**
	 * Takes bitrates and frame rate from parsed metadata, multiplying data rates by 1024; for
	 * example, 500 gives 512000. Values of 0 or less are ignored. Codec ids are filled only while
	 * still unknown, and ids read from packets overwrite them later.
	 */
	private final void applyOnMetaData(AMFPacket onMetaDataPacket)
	{
		OnMetadataBasic omd = FLVUtils.getOnMetadataData(onMetaDataPacket);
		if (omd != null)
		{
			synchronized(statsLock)
			{
				if (omd.audiodatarate > 0.0)
					audioBitrateProp = (int)(omd.audiodatarate * 1024);				
				if (omd.videodatarate > 0.0)
					videoBitrateProp = (int)(omd.videodatarate * 1024);
				if (omd.framerate > 0.0)
					framerateProp = omd.framerate;
			}
			
			if (omd.videocodecid != null)
			{
				int codecId = FLVUtils.videoCodecStringToId(omd.videocodecid);
				if (codecId != -1)
				{
					int curVideoCodecId = videoCodecId;
					synchronized(videoCodecConfigs)
					{
						if (videoCodecId == -1)
							videoCodecId = codecId;
					}
				}
			}
			if (omd.audiocodecid != null)
			{
				int codecId = FLVUtils.audioCodecStringToId(omd.audiocodecid);
				if (codecId != -1)
				{
					int curAudioCodecId = audioCodecId;
					synchronized(audioCodecConfigs)
					{
						if (audioCodecId == -1)
							audioCodecId = codecId;
					}
				}
			}
		}
	}
	
	/**
	 * Counters incremented once per forwarded packet. close and resetTimecodes leave them
	 * unchanged.
	 */
	@Override
	public long getPublishFrameCountVideo() { return videoFrameCount.get();	}
	@Override
	public long getPublishFrameCountAudio()	{ return audioFrameCount.get();	}
	@Override
	public long getPublishFrameCountData()	{ return dataFrameCount.get();	}

	/**
	 * Receives every packet through newPacket and provides the measured rates used when metadata
	 * gives none.
	 */
	private LiveReceiverBitrateMonitor bitrateMonitor = new LiveReceiverBitrateMonitor();
	
	/**
	 * Guards the metadata-derived stats. -1 and 0.0 mean no value was supplied.
	 */
	private Object statsLock = new Object();
	private int audioBitrateProp = -1;
	private int videoBitrateProp = -1;
	private double framerateProp = 0.0;

	/**
	 * Prefers a positive metadata bitrate and falls back to the monitor's measurement otherwise.
	 */
	@Override
	public int getPublishBitrateVideo()
	{
		int br = -1;
		
		if (br < 0)
		{
			synchronized(statsLock)
			{
				if (videoBitrateProp > 0)
					br = videoBitrateProp;
			}
		}
		if (br < 0)
			br = (int)bitrateMonitor.getVideoBitrate();
		
		return br;
	}

	/**
	 * Prefers a positive metadata frame rate and falls back to the monitor's measured rate.
	 */
	@Override
	public double getPublishFramerateVideo()
	{
		double fr = -1;
	
		if (fr < 0)
		{
			synchronized(statsLock)
			{
				if (framerateProp > 0)
					fr = framerateProp;
			}
		}
		if (fr < 0)
			fr = bitrateMonitor.getVideoFramerate();
		
		return fr;
	}
	
	@Override
	public int[] getPublishKeyFrameIntervalsVideo()
	{
		return bitrateMonitor.getVideoKeyFrameIntervals();
	}

	/**
	 * Prefers a positive metadata audio bitrate and falls back to the monitor.
	 */
	@Override
	public int getPublishBitrateAudio()
	{
		int br = -1;
		
		if (br < 0)
		{
			synchronized(statsLock)
			{
				if (audioBitrateProp > 0)
					br = audioBitrateProp;
			}
		}
		if (br < 0)
			br = (int)bitrateMonitor.getAudioBitrate();
		
		return br;
	}
	
	/**
	 * src 1 reads the monitor and src 2 reads the metadata value. Any other src, or a missing
	 * metadata value, gives -1.
	 */
	@Override
	public int getPublishBitrateVideo(int src)
	{
		int br = -1;
		
		switch(src)
		{
			case 1:
				br = (int)bitrateMonitor.getVideoBitrate();
				break;
			case 2:
				synchronized(statsLock)
				{
					if (videoBitrateProp > 0)
						br = videoBitrateProp;
				}
				break;
		}
		
		return br;
	}

	/**
	 * src 1 gives the measured frame rate and src 2 the metadata rate. Otherwise the result is -1.
	 */
	@Override
	public double getPublishFramerateVideo(int src)
	{
		double fr = -1;

		switch(src)
		{
			case 1:
				fr = bitrateMonitor.getVideoFramerate();
				break;
			case 2:
				synchronized(statsLock)
				{
					if (framerateProp > 0)
						fr = framerateProp;
				}
				break;
		}
		
		return fr;
	}

	/**
	 * src 1 gives the measured audio bitrate and src 2 the metadata rate. Otherwise the result is
	 * -1.
	 */
	@Override
	public int getPublishBitrateAudio(int src)
	{
		int br = -1;
		
		switch(src)
		{
			case 1:
				br = (int)bitrateMonitor.getAudioBitrate();
				break;
			case 2:
				synchronized(statsLock)
				{
					if (audioBitrateProp > 0)
						br = audioBitrateProp;
				}
				break;
		}
		
		return br;
	}

	private AtomicLong videoFrameCount = new AtomicLong(0);
	private AtomicLong audioFrameCount = new AtomicLong(0);
	private AtomicLong dataFrameCount = new AtomicLong(0);

}
