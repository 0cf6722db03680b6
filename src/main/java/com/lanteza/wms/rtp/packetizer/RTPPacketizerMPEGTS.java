/*
 * Packs audio, video and data packets into 188-byte MPEG-2 transport stream packets and sends them
 * in blocks on a transport track, optionally behind a 12-byte RTP header. handleAMFPacket is the
 * entry point: on its first call it reads stream properties and loads an optional packet notifier,
 * then on each call it may write a PAT/PMT pair, drains queued data events, and turns the packet
 * into PES packets split across TS packets. Audio frames wait in waitingAAC until
 * mpegtsAudioGroupCount of them form one PES. H.264/H.265 frames are rewritten from
 * length-prefixed to start-code NAL units, with an access unit delimiter and, on key frames,
 * parameter sets from the last config record. Every writer claims its 188-byte slot through
 * nextBlock, which shares block, pcount and pptr and sends a full block before starting the next;
 * codec fields set by extractStreamInfo decide the PMT stream types and which stream carries the
 * PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the RTP state and helpers it uses without declaring them here: inited, isRTPWrapped,
 * sequence, sdpTypeId, fillHeader, encryptRTPPacket, addSRTPDescription and postInit.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer{

	/**
	 * Logger key for every log helper below except logDebug, which passes the class directly.
	 */
	private static final Class<RTPPacketizerMPEGTS> loggerClass = RTPPacketizerMPEGTS.class;
	
	// audio frames waiting to be grouped into one PES packet
	class WaitingAAC
	{
		/**
		 * firstTimecode and lastTimecode are in milliseconds, firstPts and lastPts in 90 kHz
		 * units; a firstTimecode of -1 marks an empty group.
		 */
		long firstTimecode=-1;
		long firstPts=-1;
		long lastTimecode=-1;
		long lastPts=-1;
		/**
		 * frameCount is compared with mpegtsAudioGroupCount to decide when the group is written;
		 * totalLength sums the bytes of every fragment, ADTS headers included, and sets the PES
		 * payload size.
		 */
		int frameCount=0;
		int totalLength=0;
		/**
		 * For AAC the list alternates a 7-byte ADTS header and the frame payload, in send order;
		 * the writer removes entries from the front as it copies them.
		 */
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		/**
		 * Resets only the first/last timecodes, counts and list; firstPts and lastPts keep old
		 * values but are rewritten, because the next frame sees firstTimecode == -1 and every
		 * frame sets lastPts.
		 */
		public void clear()
		{
			firstTimecode=-1;
			lastTimecode=-1;
			frameCount=0;
			totalLength=0;
			fragments.clear();
		}
	}	
	

	// class used for storing data events
	class DataEvent
	{
		/**
		 * Timecode in milliseconds; flushDataEvents multiplies it by 90 for the PES timestamp.
		 */
		long timecode=0;
		PacketFragment fragment=null;
		
		/**
		 * Wraps the given range of buf as a single fragment, which flushDataEvents writes as the
		 * whole payload of one PES.
		 */
		public DataEvent(long timecode, byte[] buf, int offset, int len)
		{
			this.timecode = timecode;
			this.fragment = new PacketFragment(buf, offset, len);
		}
	}
	
	/**
	 * Cap on queued data events; once this many are waiting, addDataEvent drops new ones with a
	 * warning.
	 */
	public final static int MAX_WAITING_DATA_EVENTS = 1000;
	/**
	 * Default of patInterval: the wall-clock milliseconds that must pass before another PAT/PMT
	 * pair is written.
	 */
	public final static int PATINTERVAL = 1000;
	public final static int PCRINTERVAL = 36;
	public final static int TS_PACKETLEN = 188;
	/**
	 * Size of the fixed RTP header reserved at the front of each block when isRTPWrapped is set.
	 */
	public final static int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the sync byte that starts every 188-byte TS packet.
	 */
	public final static int TS_SYNCBYTE = 71;
	/**
	 * Default packets per block: 7 x 188 = 1316 bytes, or 1328 with the RTP header.
	 */
	public final static int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered into one PES packet.
	 */
	public final static int TS_AUDIOGROUPCOUNT = 3;
	/**
	 * Default PIDs written into the PMT and the TS headers; dataPID itself starts at -1, so this
	 * data default is not applied.
	 */
	public final static int DEFAULT_PID_VIDEO = 0x100;
	public final static int DEFAULT_PID_AUDIO = 0x101;
	public final static int DEFAULT_PID_DATA = 0x102;
	
	/**
	 * Track all TS output is sent on; looked up lazily in handleAMFPacket, and no media is
	 * packetized while it is null.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * System.currentTimeMillis() of the last PAT/PMT, -1 before the first, so the first packet is
	 * always preceded by one.
	 */
	protected long lastPAT=-1;
	protected int patInterval=PATINTERVAL;
	/**
	 * Only passed to fillPMT; the packet writers below insert PCRs regardless of it.
	 */
	protected boolean disablePCRPID=false;
	
	// fields used in block loop
	protected byte[] block=null;
	/**
	 * pcount is the number of TS packets used in block, pptr the byte offset of the current one;
	 * nextBlock keeps pptr = header + (pcount - 1) x 188.
	 */
	protected int pcount=0;
	protected int pptr=0;
	/**
	 * Set by extractStreamInfo; -1 means no such track. With videoCodec at -1 the audio path
	 * inserts PCRs and getPCRTimecode follows audio.
	 */
	protected int videoCodec=-1;
	protected int audioCodec=-1;
	protected int videoPID=DEFAULT_PID_VIDEO; // 256
	protected int audioPID=DEFAULT_PID_AUDIO; // 257
	/**
	 * -1 means no data PID is passed to the PMT; flushDataEvents still writes packets with
	 * whatever value it holds.
	 */
	protected int dataPID=-1;
	
	/**
	 * Stream IDs written after the 00 00 01 prefix of each PES header for their elementary stream.
	 */
	protected byte videoStreamID=(byte)0xe0; // default 224
	protected byte audioStreamID=(byte)0xc0; // default 192
	protected byte dataStreamID=(byte)0xbd;  // default 189
	/**
	 * AAC profile from the config packet, read in extractStreamInfo and used to derive the PMT
	 * audio stream type.
	 */
	protected int audioObjectType=-1;
	/**
	 * Continuity counters: -1 means nothing sent on that PID yet; the first packet gets 1, each
	 * later one adds 1, and only the low 4 bits reach the header.
	 */
	protected long videoCCounter=-1;
	protected long audioCCounter=-1;
	protected long dataCCounter=-1;
	/**
	 * Shared by the PAT and PMT of one pair and advanced once per pair in sendPAT.
	 */
	protected long patCCounter=0;
	/**
	 * Decoded AAC config, reused as the template for every ADTS header; raw AAC frames are dropped
	 * until it is set.
	 */
	protected AACFrame aacFrame=null;
	/**
	 * Parameter sets and NAL length size from the last H.264/H.265 config record; key frames that
	 * lack SPS, PPS or VPS get them from here.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	/**
	 * Millisecond timecodes of the latest audio PES group and video packet; getPCRTimecode reads
	 * one of them.
	 */
	protected long lastAudioTimecode=-1;
	protected long lastVideoTimecode=-1;
	protected long lastPCRTimecode=-1;
	/**
	 * Each stays true only until its stream's first TS packet is written, when it sets the
	 * discontinuity flag in a PCR adaptation field.
	 */
	protected boolean isFirstAudioPacket=true;
	protected boolean isFirstVideoPacket=true;
	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	// properties
	protected int pcrBufferTime=750;
	/**
	 * When true, each handleAMFPacket call that wrote anything ends by sending the partly filled
	 * block.
	 */
	protected boolean mpegtsFlushEveryPacket=false;	
	protected int mpegtsPacketsPerBlock=TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount=TS_AUDIOGROUPCOUNT;
	/**
	 * When true, PES length fields are written as 0 and a video frame is never split into several
	 * PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen=false;
	
	// AAC specific used in accuracy check
	protected int lastAACSampleRate=-1;
	/**
	 * Running AAC sample count at lastAACSampleRate, not milliseconds; -1 until the first AAC
	 * frame.
	 */
	protected long lastAACTimecode=-1;
	
	protected boolean debugAACTimecodes=false;
	/**
	 * When true, AAC PTS values are derived from the running sample count as long as it stays
	 * within 1 ms of the packet timecodes.
	 */
	protected boolean moreAccurateTimecodes=true;
	
	/**
	 * Overrides for the PMT stream types; -1 keeps the type derived from the codec.
	 */
	protected int audioStreamType=-1;
	protected int videoStreamType=-1;

	protected int nalUnitLen=4;
	
	// data event support
	protected boolean debugEnabled=false;
	/**
	 * Cached log prefix built by getContextStr.
	 */
	protected String contextStr = null;
	/**
	 * Data events queued by addDataEvent and drained by flushDataEvents; every access goes through
	 * lock.
	 */
	protected List<DataEvent> pendingDataEvents = new ArrayList<DataEvent>();
	protected Object lock = new Object();
	
	/**
	 * Optional hook called with each packet; set through setPacketNotifier or loaded by class name
	 * from the stream properties.
	 */
	protected IRTPPacketizerMPEGTSPacketNotify packetNotifier = null;
	protected String packetNotifierClassStr = null;
	
	/**
	 * 33 is the static RTP payload type for MPEG-2 transport streams; it goes into the RTP header
	 * and the SDP.
	 */
	public RTPPacketizerMPEGTS()
	{
		super();
		this.sdpTypeId = 33;	// 0x21
	}
	
	// init a new TS block used to hold PAT/PMT/PES data
	protected void nextBlock(OutputStream outStream, RTPTrack rtpTrack, long timecode)
	{
		// A new block is started when none exists or the current one holds mpegtsPacketsPerBlock
		// packets; a full block is sent first, stamped with the timecode of the packet about to be
		// written, not of its own packets.
		if(block==null || pcount>=mpegtsPacketsPerBlock)
		{
			if(block!=null)
				flushBlock(outStream, rtpTrack, false, timecode, false);
			// A fresh zeroed array each time, so bytes a writer skips inside a packet stay zero;
			// with the defaults and RTP it is 12 + 7 x 188 = 1328 bytes.
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + (mpegtsPacketsPerBlock*TS_PACKETLEN)];
			pcount=1;
			pptr=(isRTPWrapped?TS_RTPHEADER:0);
		}
		else
		{
			// Otherwise move to the next 188-byte slot; each caller fills exactly one packet at
			// pptr after every call.
			pcount++;
			pptr+=TS_PACKETLEN;
		}
	}
	
	/**
	 * Sends whatever packets the block holds and drops it, so the next nextBlock allocates a fresh
	 * block; the RTP timestamp and marker come from the caller.
	 */
	protected void forceFlush(OutputStream outStream, RTPTrack rtpTrack, boolean followsH264Sequence, long duration, boolean marker)
	{
		if(block!=null)
			flushBlock(outStream, rtpTrack, followsH264Sequence, duration, marker);
		block=null;
	}
	
	// flush the packet if there is data in it
	protected void flushBlock(OutputStream outStream, RTPTrack rtpTrack, boolean followsH264Sequence, long duration, boolean marker)
	{
		// With RTP wrapping the header is filled at the front of the block and passed to
		// encryptRTPPacket before sending, and sequence advances once per block.
		if(block!=null)
		{
			if(isRTPWrapped)
			{
				long ssrc=rtpTrack.getSSRC();
				fillHeader(block, marker, sequence, duration, ssrc, sdpTypeId);
				encryptRTPPacket(rtpTrack, block, marker, sequence, duration, ssrc, sdpTypeId);
				sequence++;
			}
			// Only used packets are sent: a forced flush with pcount 3 and RTP sends 12 + 3 x 188
			// = 576 bytes.
			int totalLen=(isRTPWrapped?TS_RTPHEADER:0)+(pcount*TS_PACKETLEN);
			rtpTrack.sendRTPMessage(outStream, block, 0, totalLen);
		}
	}
	
	/**
	 * Writes a PAT and a PMT in two consecutive TS packets and returns 376, the bytes added; both
	 * use the same patCCounter, which then advances once.
	 */
	protected int sendPAT(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int outLen=0;
		nextBlock(outStream, transportTrack, timecode);
		outLen+=TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		
		// Stream types are derived from the codec fields set by extractStreamInfo, then replaced
		// by any non-negative configured override.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if(this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if(this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		if(debugEnabled)
			logInfo(JSON.concat("", -52 - 57)+(videoStreamType & 0xff)+JSON.concat("", 43 * 13)+(audioStreamType & 0xff));	
		
		nextBlock(outStream, transportTrack, timecode);
		outLen+=TS_PACKETLEN;
		// The PMT lists the video, audio and data PIDs; -1 is passed in the slot after dataPID.
		TransportStreamUtils.fillPMT(block, pptr, 
				patCCounter, 
				disablePCRPID, 
				videoPID, 
				audioPID, 
				dataPID,  
				-1, 
				videoStreamType, 
				audioStreamType);
		patCCounter++;
		return outLen;
	}
	
	/**
	 * Returns the PCR in milliseconds, pcrBufferTime behind the newest video timecode, or the
	 * audio timecode when no video codec is known, and stores it in lastPCRTimecode.
	 */
	protected long getPCRTimecode()
	{
		long timecode = (videoCodec != -1) ? lastVideoTimecode : lastAudioTimecode;
		// Before any timecode is recorded the base is 0, which then wraps below.
		if(timecode < 0)
			timecode = 0;
		// Example with the default 750: a timecode of 2000 gives 1250; a timecode of 300 wraps to
		// 95443717 - 450 = 95443267.
		if(timecode >= pcrBufferTime)
			timecode -= pcrBufferTime;
		else
			timecode = 95443717L - (pcrBufferTime - timecode);	// wrap around the 33 bit 90kHz clock (2^33 / 90 ms)
		
		lastPCRTimecode = timecode;
		return timecode;
	}
	
	
	
	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket rtmpPacket, long timecode)
	{
		int totalLen=0;
		// the RTP timecode is 1/90000 of a second, the RTMP timecode is milliseconds
		// convert milliseconds to 90000 value
		long duration = (timecode * 90L);
		// originalDuration becomes the RTP timestamp of a final forced flush; the audio and video
		// paths overwrite it with the PTS they last used.
		long originalDuration = duration;
		
		// First call only: read the stream properties, load the notifier, call postInit, then set
		// inited; if postInit throws, inited stays false and the setup repeats on the next call.
		if(inited==false)
		{
			// Falls back to the track's own stream when the caller passes null.
			if(stream==null)
				stream = rtpTrack.getRTPStream().getStream();
			if(stream!=null)
			{
        		WMSProperties props = stream.getProperties();
        		if (props != null)
        		{
            		// Each property read uses the current field as its default, so values set
            		// through the setters before the first packet stay unless a property overrides
            		// them; pcrBufferTime is read under two keys and the second wins when both are
            		// set.
            		this.pcrBufferTime=props.getPropertyInt(JSON.concat("", -66 - -14),this.pcrBufferTime);
            		this.pcrBufferTime=props.getPropertyInt(JSON.concat("", 83 + 85),this.pcrBufferTime);
            		this.mpegtsPacketsPerBlock = props.getPropertyInt(Base64.indexOf(3 * 33, ""),this.mpegtsPacketsPerBlock);
            		this.mpegtsAudioGroupCount = props.getPropertyInt(Base64.indexOf(-14 - 13, ""),this.mpegtsAudioGroupCount);
            		this.mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.indexOf(-91 + 96, ""),this.mpegtsFlushEveryPacket);
            		this.debugAACTimecodes = props.getPropertyBoolean(JSON.concat("", 47 * 7),this.debugAACTimecodes);
            		this.mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(JSON.concat("", 3 + 41),this.mpegtsAlwaysSendZeroPacketLen);
            		this.moreAccurateTimecodes = props.getPropertyBoolean(JSON.concat("", 30 + 74),this.moreAccurateTimecodes);
            		this.videoPID = props.getPropertyInt(Base64.indexOf(917 / 223, ""),this.videoPID);     // 256
            		// Stream IDs are masked to 8 bits before the byte cast.
            		this.videoStreamID = (byte)(props.getPropertyInt(Base64.indexOf(33 + 32, ""),this.videoStreamID) & 0xff); // default 224
            		this.videoStreamType = props.getPropertyInt(JSON.concat("", 807 / 127),this.videoStreamType); // -1 (not used)
            		this.audioPID = props.getPropertyInt(Base64.indexOf(-13 - 41, ""),this.audioPID);     // 257
            		this.audioStreamID = (byte)(props.getPropertyInt(JSON.concat("", 51 * 61),this.audioStreamID) & 0xff); // default 192
            		this.audioStreamType = props.getPropertyInt(Base64.indexOf(52 - 23, ""),this.audioStreamType); // -1 (not used)
            		this.dataPID = props.getPropertyInt(Base64.indexOf(601 / 132, ""),this.dataPID); 		// -1, not used
            		this.dataStreamID = (byte)(props.getPropertyInt(JSON.concat("", 42 - 19),this.dataStreamID) & 0xff); // default 189
            		this.patInterval = props.getPropertyInt(Base64.indexOf(28 + 110, ""),this.patInterval);  // 1000
            		this.disablePCRPID = props.getPropertyBoolean(JSON.concat("", 17 * 47),this.disablePCRPID);
            		this.debugEnabled = props.getPropertyBoolean(JSON.concat("", 7 * 29),this.debugEnabled);
            		if(this.debugEnabled)
            			logInfo(JSON.concat("", 593 / 182));
            		if(this.mpegtsFlushEveryPacket)
            			logInfo(JSON.concat("", 762 / 205)+this.mpegtsFlushEveryPacket);
            		
            		// The notifier class is loaded by name and built with its no-argument
            		// constructor; a load, construction or cast failure is logged and leaves
            		// packetNotifier unchanged.
            		this.packetNotifierClassStr = props.getPropertyStr(JSON.concat("", 27 * 11), this.packetNotifierClassStr); 
            		if(this.packetNotifierClassStr!=null)
            		{
            			try 
						{
							Class<?> packetNotifierClass = Class.forName(this.packetNotifierClassStr);
							if(packetNotifierClass != null)
							{
								this.packetNotifier = (IRTPPacketizerMPEGTSPacketNotify)packetNotifierClass.newInstance();
							}
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(51 * 53, "")+this.packetNotifierClassStr);
						} 
						catch (Exception e) 
						{
							logError(Base64.indexOf(98 - 28, "")+this.packetNotifierClassStr+JSON.concat("", 311 / 60), e);
						}
            			
            		}
            	}
			}
			
			// init runs for a notifier from the properties or from setPacketNotifier; its
			// exceptions are logged and processing continues.
			if(packetNotifier!=null)
			{
				try 
				{
					packetNotifier.init(this, stream, rtpTrack);
				} 
				catch (Exception e) 
				{
					logError(JSON.concat("", 514 / 140), e);
				}
			
			}
			
			postInit(outStream, stream, rtpTrack, rtmpPacket, timecode);
			inited = true;
		}
		
		// The notifier sees every packet before packetizing, including config packets and packets
		// dropped below.
		if(packetNotifier!=null)
		{
			try 
			{
				packetNotifier.handleAMFPacket(outStream, stream, rtpTrack, rtmpPacket, timecode);
			} 
			catch (Exception e) 
			{
				logError(Base64.indexOf(52 - 50, ""), e);
			}
		
		}
		
		long currTime=System.currentTimeMillis();
		// The interval is wall-clock time, not media time, and must be strictly exceeded; with the
		// default 1000 a pair goes out at most about once per second of processing, always ahead
		// of this packet's data.
		if(lastPAT==-1 || (currTime-lastPAT)>patInterval)
		{
			lastPAT=currTime;
			totalLen+=sendPAT(outStream, stream, rtpTrack, duration);
		}
		// Queued data events are written on every call, before the media packet.
		totalLen+=flushDataEvents(outStream, stream, rtpTrack);

		int contentType = rtmpPacket.getType();
		
		// The transport track is fetched by name from the RTP stream, retried on each call while
		// it stays null.
		if(transportTrack==null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.concat("", 3 - 54));
		
		processPacket:
		{
			if(transportTrack == null)
				break processPacket;
			
			rtpTrack.getRTPStream();
			
			// The two header bytes read below must exist; shorter packets are skipped.
			if(rtmpPacket.getSize()<2)
				break processPacket;
			int byte0 = rtmpPacket.getFirstByte();
			int byte1 = rtmpPacket.getSecondByte();
			if(contentType == IVHost.CONTENTTYPE_AUDIO) // audio
			{
				byte[] buf = rtmpPacket.getData();
				int len = rtmpPacket.getSize();
				
				int audioCodec = FLVUtils.getAudioCodec(byte0);
				// For AAC the second byte is the packet type: 1 is raw frame data, 0 is the codec
				// config, and any other value is dropped.
				if(audioCodec == 10 && byte1 != 1) // AAC, not raw frame data
				{
					if(byte1 == 0) // AAC codec config
					{
						// Config starts after the two header bytes; the decoded frame becomes the
						// ADTS template for every later frame.
						aacFrame = AACUtils.decodeAACCodecConfig(buf, 2);
						if(debugEnabled && aacFrame != null)
							logInfo(Base64.indexOf(-33 - -7, "")+aacFrame.toString());
					}
					break processPacket;
				}
				
				if(audioCodec == 10 && aacFrame == null)
					break processPacket;
			
				if(audioCodec == 10)
				{
					// compute the timecode from the sample count when it stays close to the packet timecode
					if(moreAccurateTimecodes)
					{
						// The first frame, or a sample rate change, restarts the sample counter
						// from the packet timecode: 1000 ms at 44100 Hz gives 44100, and the PTS
						// stays 1000 x 90.
						if(lastAACSampleRate==-1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((timecode * (double)lastAACSampleRate)/1000.0);
						}
						else
						{
							// Otherwise the counter advances by the frame's sample count and is
							// checked against the packet timecode. Example: 44100 + 1024 = 45124
							// samples is 1023 ms; a packet timecode of 1023 gives a delta of 0, so
							// the PTS becomes round(45124 x 90000 / 44100) = 92090 instead of 1023
							// x 90 = 92070.
							lastAACTimecode+=aacFrame.getSampleCount();
							long msCount = Math.round(((double)lastAACTimecode * 1000.0) / (double)lastAACSampleRate);
							int msDelta = (int)Math.abs(msCount - timecode);
							
							if(debugAACTimecodes)
								logInfo(JSON.concat("", 69 + 126)+msDelta+JSON.concat("", 170 / 49)+msCount+""+timecode+""+lastAACSampleRate);
							
							// Only drift of at most 1 ms is smoothed; a larger gap resyncs the
							// counter to the packet timecode and keeps the plain timecode x 90
							// PTS.
							if(msDelta <= 1)
								duration = Math.round(((double)lastAACTimecode * 90000.0) / (double)lastAACSampleRate);
							else
							{
								lastAACTimecode = Math.round(((double)timecode * (double)lastAACSampleRate)/1000.0);
								if(debugAACTimecodes)
									logInfo(JSON.concat("", 47 * 15)+msDelta+Base64.indexOf(83 - 47, "")+lastAACTimecode);
							}
						}
					}
					
					// prefix each raw AAC frame with a 7 byte ADTS header
					aacFrame.setSize(len-2+7);
					// The size set above covers 7 header bytes plus the payload after the 2 header
					// bytes, e.g. a 202-byte packet gives 207; the header is queued before its
					// payload.
					byte[] aacBuf = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, aacBuf, 0);
					waitingAAC.fragments.add(new PacketFragment(aacBuf, 0, aacBuf.length));
					waitingAAC.totalLength+=aacBuf.length;
					
					waitingAAC.fragments.add(new PacketFragment(buf, 2, len-2));
					waitingAAC.totalLength+=(len-2);
					waitingAAC.frameCount++;
					
					// The group's PES timestamp is the first frame's PTS; later frames only move
					// lastTimecode and lastPts.
					if(waitingAAC.firstTimecode==-1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPts = duration;
					}
					
					// keep track of the last packet
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPts = duration;
				}
				else
				{
					// Besides AAC only codec ids 1 and 2 are accepted, with the single header byte
					// stripped and no ADTS header; other audio is dropped.
					if(audioCodec != 2 && audioCodec != 1)
						break processPacket;
					
					waitingAAC.fragments.add(new PacketFragment(buf, 1, len-1));
					waitingAAC.totalLength+=(len-1);
					waitingAAC.frameCount++;
					
					if(waitingAAC.firstTimecode==-1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPts = duration;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPts = duration;
				}

				// Nothing is written until mpegtsAudioGroupCount frames wait; with the default 3,
				// frames 1 and 2 return after queueing and frame 3 writes all three as one PES.
				if(waitingAAC.frameCount < mpegtsAudioGroupCount)
					break processPacket;
				
				// The group's first timecode is what getPCRTimecode reads for audio-only streams.
				lastAudioTimecode = waitingAAC.firstTimecode;
				int audioDataLen=waitingAAC.totalLength;
				long pesPTS = waitingAAC.firstPts;
				
				long pts = pesPTS;
				long dts = pesPTS;
				boolean isDTSRequired = pesPTS!=pts; // always false for audio
				int headerLen = (isDTSRequired?10:5);
				// 9 fixed PES header bytes plus the 5-byte PTS make 14 bytes, carried by the first
				// TS packet only.
				int pesHeaderLen = 9+(isDTSRequired?10:5);
				
				int currLenSent=0;
				// The copy cursor starts on the first fragment; fragmentPos is the offset within
				// the current one.
				PacketFragment waitingFragment = waitingAAC.fragments.remove(0);
				int fragmentPos=0;
				int currOffset=waitingFragment.getOffset();
				int currLen=waitingFragment.getLen();
				byte[] currBuf=waitingFragment.getBuffer();
				boolean isPESStart=true;
				boolean isPCRRequired=false;
				long pcrTimecode = pesPTS;
				// without video the audio PID carries the PCR
				if(this.videoCodec == -1)
				{
					pcrTimecode = getPCRTimecode();
					isPCRRequired=true;
				}
				// Each pass writes one 188-byte TS packet. Example: three 207-byte AAC entries
				// total 621 bytes; the first packet holds 188 - 4 - 14 = 170 payload bytes, or 162
				// with a PCR, then 184, 184 and a last packet of 83 (or 91) padded to full size.
				do
				{
					int mpegtsPos=0;
					originalDuration = pesPTS;
					// A block filled up here is sent with the group's PTS as its RTP timestamp.
					nextBlock(outStream, transportTrack, originalDuration);
					totalLen+=TS_PACKETLEN;
				
					// ts ts packet start
					block[pptr+(mpegtsPos++)] = TS_SYNCBYTE;
					
					//second byte first three bits = error, payload unit start, and transport priority
					//second byte last five bits = highest pid
					block[pptr+(mpegtsPos++)] = (byte)(((isPESStart?(0x40):(0x00)))+((audioPID>>8) & 0x1F));
					// low pid
					block[pptr+(mpegtsPos++)] = (byte)((audioPID & 0xFF));
					// scrambling and continuity counter
					if(audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 marks a payload present; the adaptation field bit 0x20 is ORed in later
					// when one is added.
					block[pptr+(mpegtsPos++)] = (byte)(0x10 + (audioCCounter & 0x0f));

					int extraPESLen = (isPESStart?pesHeaderLen:0);
					int maxBytesLeft = TS_PACKETLEN - mpegtsPos - extraPESLen;
					int playloadLen = maxBytesLeft;
					if(playloadLen > audioDataLen-currLenSent)
						playloadLen = audioDataLen-currLenSent;

					// Only the group's first TS packet gets a PCR. The adaptation field takes 8
					// bytes, length, flags and 6 PCR bytes, and its length byte counts the other 7
					// plus any stuffing.
					if(isPCRRequired==true)
					{
						isPCRRequired=false;
						block[pptr+3] = (byte)((int)block[pptr+3] | 0x20);
						int adaptionLen = 8;
						maxBytesLeft = TS_PACKETLEN - mpegtsPos - extraPESLen - adaptionLen;
						playloadLen = maxBytesLeft;
						if(playloadLen > audioDataLen-currLenSent)
							playloadLen = audioDataLen-currLenSent;
						// Stuffing tops up a group that fits in this one packet: 100 data bytes
						// give 188 - (4 + 100 + 14 + 8) = 62 stuffing bytes.
						int fillLen = (TS_PACKETLEN-(mpegtsPos + playloadLen + extraPESLen + adaptionLen));
						if(fillLen < 0)
							fillLen = 0;

						// adaptation field length
						block[pptr+(mpegtsPos++)] = (byte)((adaptionLen-1 + fillLen) & 0xFF); // -1 to skip size
						// flags: PCR present, discontinuity on the first packet
						block[pptr+(mpegtsPos++)] = (byte)((isFirstAudioPacket?0x90:0x10));
						
						// pcrTimecode is in milliseconds; times 90 gives the 90 kHz base, e.g.
						// 1250 ms gives 112500.
						long pcr = pcrTimecode * 90;	// convert timecode to 90000 base
						if(debugEnabled)
							logInfo(Base64.indexOf(5 * 61, "")+pcr);
						// After the shift left by 7, bytes 3 to 6 hold the top 32 bits of the base
						// and the top bit of byte 7 holds its lowest bit; 0x7E sets the six
						// reserved bits and leaves the extension's high bit zero, and the sixth
						// PCR byte is skipped, keeping the fresh block's zero.
						byte[] pcrBuf=BufferUtils.longToByteArray(pcr << 7);	// move value over to fill right order
						block[pptr+mpegtsPos+4] = (byte)((pcrBuf[7] & 0x80) + 0x7E); // pick out the bit we want and shift over one so it comes at the end of 48 bit group
						block[pptr+mpegtsPos+3] = (byte)(pcrBuf[6] & 0xFF);
						block[pptr+mpegtsPos+2] = (byte)(pcrBuf[5] & 0xFF);
						block[pptr+mpegtsPos+1] = (byte)(pcrBuf[4] & 0xFF);
						block[pptr+mpegtsPos+0] = (byte)(pcrBuf[3] & 0xFF);
						mpegtsPos+=6;
						if(fillLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+mpegtsPos, fillLen);
							mpegtsPos+=fillLen;
						}
							
						// The payload is recomputed from the final position, so header, stuffing
						// and data fill exactly 188 bytes.
						maxBytesLeft = TS_PACKETLEN - mpegtsPos - extraPESLen;
						playloadLen = maxBytesLeft;
						if(playloadLen > audioDataLen-currLenSent)
							playloadLen = audioDataLen-currLenSent;
							
					}
					else if(mpegtsPos + playloadLen + extraPESLen < TS_PACKETLEN) // pad with an adaptation field
					{
						// One spare byte becomes a lone zero length byte; more becomes a length of
						// fillLen - 1, a zero flags byte and fillLen - 2 stuffing bytes. Example:
						// 83 payload bytes give fillLen 101, a length of 100 and 99 stuffing
						// bytes.
						int fillLen = (TS_PACKETLEN-(mpegtsPos + playloadLen + extraPESLen));
						block[pptr+3] = (byte)((int)block[pptr+3] | 0x20);
						if(fillLen > 1)
						{
							fillLen--;
							block[pptr+(mpegtsPos++)] = (byte)(fillLen & 0xFF); // -1 to skip size
							// flags
							block[pptr+(mpegtsPos++)] = (byte)0x00;
							
							fillLen--;
							if(fillLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+mpegtsPos, fillLen);
							}
							mpegtsPos+=fillLen;
						}
						else
						{
							// flags
							block[pptr+(mpegtsPos++)] = (byte)0x00;
						}
					}
					
					if(isPESStart)
					{
						// prefix
						block[pptr+(mpegtsPos++)] = (byte)0x00;
						block[pptr+(mpegtsPos++)] = (byte)0x00;
						block[pptr+(mpegtsPos++)] = (byte)0x01;
						
						// stream id video 224(0xe0) to 239(0xef), audio 192(0xc0) to 223(0xdf)
						block[pptr+(mpegtsPos++)] = audioStreamID;
						// packet len
						int pesPacketLen = 0;					
						// The PES length counts the bytes after the length field: 3 flag and
						// header-length bytes, the 5-byte PTS and the data, e.g. 621 + 3 + 5 =
						// 629; 0 leaves it unspecified.
						if(mpegtsAlwaysSendZeroPacketLen)
						{
							pesPacketLen = 0;
						}
						else
						{
							pesPacketLen = audioDataLen+3+headerLen;
						}
						
						BufferUtils.intToByteArray(pesPacketLen, block, pptr+mpegtsPos, 2);
						mpegtsPos+=2;
						
						//first two of next byte should always be 0, last two are marker, copyright, and orig or copy
						block[pptr+(mpegtsPos++)] = (byte)0x80;
						// flags (dts?), len			
						block[pptr+(mpegtsPos++)] = (byte)(isDTSRequired?0xC0:0x80);
						// Header data length: 5 for PTS only, 10 with a DTS.
						block[pptr+(mpegtsPos++)] = (byte)headerLen;
						
						long testVal = pts;
						if(debugEnabled)
							logInfo(JSON.concat("", 47 * 33)+testVal);
						//there are 7 bits in the 33bit value on each byte until the end on the last, which only gets 2 (also getting rid of the high part of the 8 byte long and making sure all 5 bytes have marker bits on the end)
						block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
						testVal = testVal >> 7;
						block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
						testVal = testVal >> 8;
						block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F) << 1));
						testVal = testVal >> 7;
						block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF );
						// The first byte carries the top 3 bits with prefix 0x20 (0x30 when a DTS
						// follows) and a marker bit. Example: PTS 90000 is written as 21 00 05 BF
						// 21 in hex.
						block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x30L:0x20L));
						mpegtsPos+=5;
							
						if(isDTSRequired)
						{
							testVal = dts;
							block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
							testVal = testVal >> 7;
							block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
							testVal = testVal >> 8;
							block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F)<<1));
							testVal = testVal >> 7;
							block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF);
							block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x10L:0x20L));
							mpegtsPos+=5;
						}
					}

					// Copies from the fragment list into the packet, moving to the next fragment
					// when one is used up, until the packet is full or the whole group is sent.
					int dataLeft = 0;
					do
					{
						// Cleared here so only the first TS packet of the group has the start flag
						// and PES header.
						isPESStart=false;
						
						dataLeft = playloadLen;
						if(dataLeft > currLen-fragmentPos)
							dataLeft = currLen-fragmentPos;
						
						System.arraycopy(currBuf, currOffset+fragmentPos, block, pptr+mpegtsPos, dataLeft);
						
						fragmentPos+=dataLeft;
						mpegtsPos+=dataLeft;
						currLenSent += dataLeft;
						playloadLen-=dataLeft;
						
						if(fragmentPos >= currLen)
						{
							fragmentPos = 0;
							if(waitingAAC.fragments.size()>0)
							{
								waitingFragment = waitingAAC.fragments.remove(0);
								currOffset=waitingFragment.getOffset();
								currLen=waitingFragment.getLen();
								currBuf=waitingFragment.getBuffer();
							}
						}
					}
					while(mpegtsPos < TS_PACKETLEN && currLenSent < audioDataLen);
					
					// Cleared after the first audio TS packet, so the discontinuity flag appears
					// only if that very packet carries a PCR.
					isFirstAudioPacket=false;
				}while(currLenSent < audioDataLen);
					
				// The list is already empty because the copy loop removed every fragment; clear
				// resets the counts and timecodes for the next group.
				waitingAAC.clear();
			}
			else if(contentType == IVHost.CONTENTTYPE_VIDEO) // video
			{
				// Recorded before any check, so config packets move the video PCR clock too.
				lastVideoTimecode=timecode;
				
				// Local codec from this packet's own header byte, shadowing the field set by
				// extractStreamInfo.
				int videoCodec=FLVUtils.getVideoCodec(byte0);
				byte[] buf = rtmpPacket.getData();
				int len = rtmpPacket.getSize();

				if(FLVUtils.isVideoCodecConfig(byte0,byte1)==false)
				{
					int frameType = FLVUtils.getFrameType(byte0);
					
					// Composition offset in milliseconds; nonzero means PTS and DTS differ and
					// both are written. Example: timecode 1000 and offset 80 give DTS 90000 and
					// PTS 97200.
					int offset = FLVUtils.getVideoTimecodeOffset(buf);
					long dts = timecode*90L;
					long pts = (offset == 0) ? dts : (timecode+offset)*90L;
					boolean isDTSRequired = (offset != 0);
					
					List<PacketFragment> frags = new ArrayList<PacketFragment>();
					// One 4-byte start code 00 00 00 01 is referenced before every NAL unit taken
					// from the frame.
					byte[] startcode = new byte[4];
					startcode[3] = (byte)0x01;
					
					// NAL length prefix size from the last config record, 4 if none has been seen.
					int nalUnitLength = 4;
					if(h264CodecConfigInfo != null)
						nalUnitLength = h264CodecConfigInfo.getNALUnitLen();
					else if(h265CodecConfigInfo != null)
						nalUnitLength = h265CodecConfigInfo.getNALUnitLen();
					
					int dataLen = 0;
					int nalCount = 0;
					// NAL units start after the 5-byte video header: frame/codec byte, packet type
					// and 3 offset bytes.
					int pos = 5;
					boolean vpsFound = false;
					boolean spsFound = false;
					boolean ppsFound = false;
					boolean hasAUD = false;
					
					// turn the length prefixed NAL units into start code prefixed fragments
					while(pos + nalUnitLength <= len)
					{
						int nalLen = BufferUtils.byteArrayToInt(buf, pos, nalUnitLength);
						int nalStart = pos + nalUnitLength;
						// A zero or negative length, or one running past the packet, ends parsing;
						// units already found are still sent.
						if(nalLen <= 0 || nalStart + nalLen > len)
							break;
						
						switch(videoCodec)
						{
							case 7: // H.264
							{
								// H.264 type is the low 5 bits of the NAL header; 7, 8 and 9 mark
								// SPS, PPS and AUD.
								int nalUnitType = buf[nalStart] & 0x1F;
								if(nalUnitType == 7)
									spsFound = true;
								else if(nalUnitType == 8)
									ppsFound = true;
								else if(nalUnitType == 9)
									hasAUD = true;
								break;
							}
							case 12: // H.265
							{
								// H.265 type is bits 1 to 6 of the first header byte; 32 to 35
								// mark VPS, SPS, PPS and AUD.
								int nalUnitType = buf[nalStart] >> 1 & 0x3f;
								if(nalUnitType == 32)
									vpsFound = true;
								else if(nalUnitType == 33)
									spsFound = true;
								else if(nalUnitType == 34)
									ppsFound = true;
								else if(nalUnitType == 35)
									hasAUD = true;
								break;
							}
							default:
								break;
						}
						
						frags.add(new PacketFragment(startcode, 0, startcode.length));
						frags.add(new PacketFragment(buf, nalStart, nalLen));
						// dataLen counts start codes plus NAL bytes: two 1000-byte units give
						// 2008.
						dataLen += nalLen + startcode.length;
						nalCount++;
						pos = nalStart + nalLen;
						if(pos >= len)
							break;
					}
					
					// position where parameter sets are inserted
					int insertPos = 0;
					// Without an AUD one is prepended and parameter sets go right after it at
					// insertPos 1; with one, insertPos skips 2 fragments, taking the AUD to be the
					// first start-code/NAL pair.
					if(hasAUD == false)
					{
						byte[] audbuf = null;
						switch(videoCodec)
						{
							case 7:
								// H.264 AUD: start code, NAL header 0x09 and one byte chosen by
								// frame type, 0x10 for 1 (key), 0x50 for 3, 0x30 otherwise.
								audbuf = new byte[6];
								audbuf[3] = 0x01;
								audbuf[4] = 0x09;
								if(frameType == 1)
									audbuf[5] = 0x10;
								else if(frameType == 3)
									audbuf[5] = 0x50;
								else
									audbuf[5] = 0x30;
								break;
							case 12:
								audbuf = new byte[7];
								audbuf[3] = 0x01;
								// 0x46 0x01 is the two-byte H.265 NAL header for type 35, since 35
								// shifted left by one is 0x46.
								audbuf[4] = 0x46;
								audbuf[5] = 0x01;
								if(frameType == 1)
									audbuf[6] = 0x10;
								else if(frameType == 3)
									audbuf[6] = 0x50;
								else
									audbuf[6] = 0x30;
								break;
							default:
								break;
						}
						if(audbuf!=null)
						{
							frags.add(insertPos, new PacketFragment(audbuf, 0, audbuf.length));
							insertPos++;
							dataLen+=audbuf.length;
							nalCount++;
						}
					}
					else
						insertPos+=2;
					
					// key frames get the parameter sets from the codec config when they are missing
					switch(videoCodec)
					{
						case 7:
							// Key frames missing SPS or PPS get them from the config; a present
							// SPS or PPS is taken to be the next start-code/NAL pair and skipped.
							// Every PPS in the config is inserted in order.
							if(frameType == 1 && (spsFound==false || ppsFound==false))
							{
								if(spsFound)
									insertPos+=2;
								else if(h264CodecConfigPart != null && h264CodecConfigPart.sps!=null)
								{
									byte[] spsStartcode = new byte[4];
									spsStartcode[3] = 0x01;
									frags.add(insertPos, new PacketFragment(spsStartcode, 0, spsStartcode.length));
									insertPos++;
									frags.add(insertPos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
									insertPos++;
									dataLen+=h264CodecConfigPart.sps.length+spsStartcode.length;
									nalCount++;
								}
								
								if(ppsFound)
									insertPos+=2;
								else if(h264CodecConfigPart != null && h264CodecConfigPart.ppss!=null)
								{
									for(byte[] pps : h264CodecConfigPart.ppss)
									{
										byte[] ppsStartcode = new byte[4];
										ppsStartcode[3] = 0x01;
										frags.add(insertPos, new PacketFragment(ppsStartcode, 0, ppsStartcode.length));
										insertPos++;
										frags.add(insertPos, new PacketFragment(pps, 0, pps.length));
										insertPos++;
										dataLen+=pps.length+ppsStartcode.length;
										nalCount++;
									}
								}
							}
							break;
						case 12:
							// H.265 key frames do the same for VPS, then every SPS, then every
							// PPS.
							if(frameType == 1 && (vpsFound==false || spsFound==false || ppsFound==false))
							{
								if(vpsFound)
									insertPos+=2;
								else if(h265CodecConfigPart != null && h265CodecConfigPart.vps!=null)
								{
									byte[] vpsStartcode = new byte[4];
									vpsStartcode[3] = 0x01;
									frags.add(insertPos, new PacketFragment(vpsStartcode, 0, vpsStartcode.length));
									insertPos++;
									frags.add(insertPos, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
									insertPos++;
									dataLen+=h265CodecConfigPart.vps.length+vpsStartcode.length;
									nalCount++;
								}
								
								if(spsFound)
									insertPos+=2;
								else if(h265CodecConfigPart != null && h265CodecConfigPart.psps!=null)
								{
									for(byte[] sps : h265CodecConfigPart.psps)
									{
										byte[] spsStartcode = new byte[4];
										spsStartcode[3] = 0x01;
										frags.add(insertPos, new PacketFragment(spsStartcode, 0, spsStartcode.length));
										insertPos++;
										frags.add(insertPos, new PacketFragment(sps, 0, sps.length));
										insertPos++;
										dataLen+=sps.length+spsStartcode.length;
										nalCount++;
									}
								}
								
								if(ppsFound)
									insertPos+=2;
								else if(h265CodecConfigPart != null && h265CodecConfigPart.ppss!=null)
								{
									for(byte[] pps : h265CodecConfigPart.ppss)
									{
										byte[] ppsStartcode = new byte[4];
										ppsStartcode[3] = 0x01;
										frags.add(insertPos, new PacketFragment(ppsStartcode, 0, ppsStartcode.length));
										insertPos++;
										frags.add(insertPos, new PacketFragment(pps, 0, pps.length));
										insertPos++;
										dataLen+=pps.length+ppsStartcode.length;
										nalCount++;
									}
								}
							}
							break;
						default:
							break;
					}
					
					// Only a frame with at least one unit, parsed or inserted, is written; H.264
					// and H.265 always have one because of the AUD.
					if(nalCount>0)
					{
						// The frame is cut into PES packets of at most maxPESLen data bytes, and
						// each PES into TS packets.
						int dataSent=0;
						PacketFragment nalPacketFragment = frags.remove(0);
						int fragmentPos=0;
						int currOffset=nalPacketFragment.getOffset();
						int currLen=nalPacketFragment.getLen();
						byte[] currBuf=nalPacketFragment.getBuffer();
						// One PCR value, from the video timecode recorded above, is used for every
						// PES of this frame.
						long pcrTimecode = getPCRTimecode();
						int pesCount=0;
						// 65522 data bytes + 10 header + 3 flag bytes = 65535, the largest 16-bit
						// PES length.
						int maxPESLen = 65522;		// fits in the 2 byte PES packet length
						if(mpegtsAlwaysSendZeroPacketLen)
							maxPESLen = Integer.MAX_VALUE;
						do
						{
							boolean isPESStart=true;
							// Every PES of the frame starts with a PCR-bearing packet.
							boolean isPCRRequired=true;
							int pesBytesSent=0;
							int pesDataLen=dataLen-dataSent;
							if(pesDataLen > maxPESLen)
								pesDataLen = maxPESLen;
							pesCount++;
							do
							{
								int mpegtsPos=0;
								originalDuration = duration;
								nextBlock(outStream, transportTrack, originalDuration);
								totalLen+=TS_PACKETLEN;
								
								// ts ts packet start
								block[pptr+(mpegtsPos++)] = TS_SYNCBYTE;
								//second byte: payload unit start and highest pid bits
								block[pptr+(mpegtsPos++)] = (byte)(((isPESStart?(0x40):(0x00)))+((videoPID>>8) & 0x1F));
								// low pid
								block[pptr+(mpegtsPos++)] = (byte)((videoPID & 0xFF));
								// scrambling and continuity counter
								if(videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr+(mpegtsPos++)] = (byte)(0x10 + (videoCCounter & 0x0f));
								
								// The first packet of a PES carries a 19-byte header with DTS, 14
								// without.
								int extraPESLen = (isPESStart?(9+(isDTSRequired?10:5)):0);
								int playloadLen = TS_PACKETLEN - mpegtsPos - extraPESLen;
								if(playloadLen > pesDataLen-pesBytesSent)
									playloadLen = pesDataLen-pesBytesSent;
								
								if(isPCRRequired)
								{
									block[pptr+3] = (byte)((int)block[pptr+3] | 0x20);
									int adaptionLen = 8;
									int maxPayloadLen = TS_PACKETLEN - mpegtsPos - extraPESLen - adaptionLen;
									if(maxPayloadLen > pesDataLen-pesBytesSent)
										maxPayloadLen = pesDataLen-pesBytesSent;
									int fillLen = 0;
									// Stuffing only when the PES data left is smaller than the
									// room: a 50-byte PES with PTS only gives 188 - (4 + 50 + 14 +
									// 8) = 112 stuffing bytes.
									if(mpegtsPos + maxPayloadLen + extraPESLen + adaptionLen < TS_PACKETLEN)
										fillLen = TS_PACKETLEN-(mpegtsPos + maxPayloadLen + extraPESLen + adaptionLen);
									
									// adaptation field length
									block[pptr+(mpegtsPos++)] = (byte)((adaptionLen-1 + fillLen) & 0xFF); // -1 to skip size
									// flags: PCR present, discontinuity on the first packet, random access on key frames
									block[pptr+(mpegtsPos++)] = (byte)((isFirstVideoPacket?0x90:0x10) | (frameType == 1?0x40:0x00));
									
									// e.g. a PCR of 1250 ms becomes 112500 in 90 kHz units.
									long pcr = pcrTimecode * 90L;	// convert timecode to 90000 base
									if(debugEnabled)
										logInfo(JSON.concat("", 32 - -25)+pcr);
									byte[] pcrBuf=BufferUtils.longToByteArray(pcr << 7);	// move value over to fill right order
									block[pptr+mpegtsPos+4] = (byte)((pcrBuf[7] & 0x80) + 0x7E);
									block[pptr+mpegtsPos+3] = (byte)(pcrBuf[6] & 0xFF);
									block[pptr+mpegtsPos+2] = (byte)(pcrBuf[5] & 0xFF);
									block[pptr+mpegtsPos+1] = (byte)(pcrBuf[4] & 0xFF);
									block[pptr+mpegtsPos+0] = (byte)(pcrBuf[3] & 0xFF);
									mpegtsPos+=6;
									if(fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+mpegtsPos, fillLen);
										mpegtsPos+=fillLen;
									}
									
									playloadLen = TS_PACKETLEN - mpegtsPos - extraPESLen;
									if(playloadLen > pesDataLen-pesBytesSent)
										playloadLen = pesDataLen-pesBytesSent;
								}
								else if(mpegtsPos + playloadLen + extraPESLen < TS_PACKETLEN) // pad with an adaptation field
								{
									int fillLen = (TS_PACKETLEN-(mpegtsPos + playloadLen + extraPESLen));
									block[pptr+3] = (byte)((int)block[pptr+3] | 0x20);
									if(fillLen > 1)
									{
										fillLen--;
										block[pptr+(mpegtsPos++)] = (byte)(fillLen & 0xFF); // -1 to skip size
										// flags
										block[pptr+(mpegtsPos++)] = (byte)0x00;
										
										fillLen--;
										if(fillLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+mpegtsPos, fillLen);
										}
										mpegtsPos+=fillLen;
									}
									else
									{
										// flags
										block[pptr+(mpegtsPos++)] = (byte)0x00;
									}
								}
								isPCRRequired=false;
								
								if(isPESStart)
								{
									// prefix
									block[pptr+(mpegtsPos++)] = (byte)0x00;
									block[pptr+(mpegtsPos++)] = (byte)0x00;
									block[pptr+(mpegtsPos++)] = (byte)0x01;
									
									// stream id video 224(0xe0) to 239(0xef), audio 192(0xc0) to 223(0xdf)
									block[pptr+(mpegtsPos++)] = videoStreamID;
									int headerLen = (isDTSRequired?10:5);
									// Same length rule as audio, e.g. a full 65522-byte PES with
									// DTS gives 65522 + 10 + 3 = 65535.
									int pesPacketLen = pesDataLen+headerLen+3;
									if(mpegtsAlwaysSendZeroPacketLen)
										pesPacketLen = 0;
									if(pesPacketLen >= 65536)
										System.out.println(JSON.concat("", 31 * 23)+pesPacketLen);
									BufferUtils.intToByteArray(pesPacketLen, block, pptr+mpegtsPos, 2);
									mpegtsPos+=2;
									
									// marker bits, data alignment only on the first PES of the frame
									block[pptr+(mpegtsPos++)] = (byte)(pesCount > 1?0x80:0x84);
									// flags (dts?), len
									block[pptr+(mpegtsPos++)] = (byte)(isDTSRequired?0xC0:0x80);
									block[pptr+(mpegtsPos++)] = (byte)headerLen;
									
									long testVal = pts;
									if(debugEnabled)
										logInfo(JSON.concat("", 5 * 25)+testVal);
									block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
									testVal = testVal >> 7;
									block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
									testVal = testVal >> 8;
									block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F) << 1));
									testVal = testVal >> 7;
									block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF );
									block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x30L:0x20L));
									mpegtsPos+=5;
									
									if(isDTSRequired)
									{
										testVal = dts;
										block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
										testVal = testVal >> 7;
										block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
										testVal = testVal >> 8;
										block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F)<<1));
										testVal = testVal >> 7;
										block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF);
										block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x10L:0x20L));
										mpegtsPos+=5;
									}
								}
								
								int dataLeft = 0;
								// The copy also stops at the end of the current PES, so the next
								// PES begins in a new TS packet.
								do
								{
									dataLeft = playloadLen;
									if(dataLeft > currLen-fragmentPos)
										dataLeft = currLen-fragmentPos;
									
									System.arraycopy(currBuf, currOffset+fragmentPos, block, pptr+mpegtsPos, dataLeft);
									
									fragmentPos+=dataLeft;
									mpegtsPos+=dataLeft;
									dataSent+=dataLeft;
									playloadLen-=dataLeft;
									pesBytesSent+=dataLeft;
									
									if(fragmentPos >= currLen)
									{
										fragmentPos = 0;
										if(frags.size()>0)
										{
											nalPacketFragment = frags.remove(0);
											currOffset=nalPacketFragment.getOffset();
											currLen=nalPacketFragment.getLen();
											currBuf=nalPacketFragment.getBuffer();
										}
									}
								}
								while(mpegtsPos < TS_PACKETLEN && (pesBytesSent < pesDataLen && dataSent < dataLen));
								
								// isFirstVideoPacket clears after the first video TS packet, so
								// only the very first PCR packet sets discontinuity.
								isPESStart=false;
								isFirstVideoPacket=false;
							}while(pesBytesSent < pesDataLen && dataSent < dataLen);
						}while(dataSent < dataLen);
					}
				}
				else
				{
					// The config record after the 5-byte header is split into parameter sets and
					// decoded for the NAL length size; other non-frame packets are ignored.
					if(byte1 == 0) // codec configuration record
					{
						switch(videoCodec)
						{
							case 7:
								h264CodecConfigPart = H264Utils.breakApartAVCC(buf, 5, len-5);
								h264CodecConfigInfo = H264Utils.decodeAVCC(buf, 5);
								break;
							case 12:
								h265CodecConfigPart = H265Utils.breakApartHVCC(buf, 5, len-5);
								h265CodecConfigInfo = H265Utils.decodeHVCC(buf, 5);
								break;
							default:
								break;
						}
					}
				}
			}
		}
		
		// With flush-every-packet, a call that wrote anything sends the partial block, marker set
		// for video, with the last PES timestamp used as the RTP timestamp.
		if(transportTrack!=null && totalLen > 0 && mpegtsFlushEveryPacket == true)
			forceFlush(outStream, transportTrack, false, originalDuration, (contentType == IVHost.CONTENTTYPE_VIDEO));
		
		return totalLen;
	}

	/**
	 * Writes nothing: partly filled blocks and waiting audio frames stay buffered until later
	 * packets or a forced flush.
	 */
	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Records each track's codec from a sample packet and, for AAC, the profile from the config
	 * packet; sendPAT and getPCRTimecode read these fields.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket rtmpPacket, AMFPacket configPacket)
	{
		if(rtmpPacket != null)
		{

			if(rtmpPacket.getType() == IVHost.CONTENTTYPE_AUDIO) // audio
			{
				audioCodec = FLVUtils.getAudioCodec(rtmpPacket);
				// The config must be longer than 2 bytes, since decoding starts after the two
				// header bytes.
				if(audioCodec == 10 && configPacket!=null && configPacket.getSize()>2) // AAC
				{
					byte[] buf = configPacket.getData();
					if(buf!=null)
					{
						AACFrame aacf = AACUtils.decodeAACCodecConfig(buf, 2);
						if(aacf != null)
							audioObjectType = aacf.getProfileObjectType();
					}
				}
				if(debugEnabled)
					logInfo(Base64.indexOf(114 + 33, "")+audioCodec+Base64.indexOf(725 / 121, "")+audioObjectType);
			}
			else if(rtmpPacket.getType() == IVHost.CONTENTTYPE_VIDEO) // video
			{
				videoCodec = FLVUtils.getVideoCodec(rtmpPacket);
			}
		}
	}
	
	/**
	 * Builds the media format text with payload type 33 and a 90000 Hz clock, then adds SRTP
	 * attributes; an exception is logged and the text built so far is still returned.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoAMFPacket, AMFPacket audioAMFPacket, int sessionId, int packetSize)
	{
		int timescale = 90000;
		StringBuffer codecConf = new StringBuffer();

		try
		{
			codecConf.append(Base64.indexOf(31 * 53, "")+sdpTypeId+JSON.concat("", 119 - 19)+timescale+Base64.indexOf(40 - 38, ""));

			addSRTPDescription(rtpTrack, stream, videoAMFPacket, audioAMFPacket, codecConf, 1);
		}
		catch(Exception e)
		{
			logError(Base64.indexOf(1014 / 166, ""), e);
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		
		describeInfo.setSDPStr(codecConf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	/**
	 * Log prefix from the transport track's application, instance and stream names, cached after
	 * the first success; empty until transportTrack is known, and a failure retries on the next
	 * call.
	 */
	protected String getContextStr()
	{
		if(contextStr == null && transportTrack!=null)
		{
			try 
			{
				contextStr = ""+transportTrack.getStream().getAppName()+""+
							transportTrack.getStream().getAppInstanceName()+""+
							transportTrack.getStream().getStreamName()+Base64.indexOf(39 + 11, "");
			}
			catch(Exception e)
			{
				
			}
		}
		if(contextStr==null)
			return "";
		return contextStr;
	}
	
	/**
	 * Every log helper prepends getContextStr().
	 */
	protected void logInfo(String logStr)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(getContextStr()+logStr);
	}

	protected void logWarn(String logStr)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(getContextStr()+logStr);
	}

	protected void logError(String logStr)
	{
		WMSLoggerFactory.getLogger(loggerClass).error(getContextStr()+logStr);
	}

	protected void logError(String logStr, Throwable e)
	{
		WMSLoggerFactory.getLogger(loggerClass).error(getContextStr()+logStr, e);
	}
	
	protected void logDebug(String logStr)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).debug(getContextStr()+logStr);
	}
	
	/**
	 * Queues the whole buffer as one data event.
	 */
	public void addDataEvent(long timecode, byte[] buf)
	{
		addDataEvent(timecode, buf, 0, buf.length);
	}

	/**
	 * Events are written at the start of the next handleAMFPacket call; with 1000 already waiting,
	 * the new one is dropped with a warning.
	 */
	public void addDataEvent(long timecode, byte[] buf, int offset, int len)
	{
		synchronized(lock)
		{
			if(pendingDataEvents.size() < MAX_WAITING_DATA_EVENTS)
				pendingDataEvents.add(new DataEvent(timecode, buf, offset, len));
			else
				logWarn(Base64.indexOf(10 + 33, ""));
		}
	}

	/**
	 * Removes the oldest event under lock, or returns null when empty, so events go out in arrival
	 * order.
	 */
	public DataEvent getNextDataEvent()
	{
		DataEvent de = null;
		synchronized (lock)
		{
			if(pendingDataEvents.size()>0)
			{
				de = pendingDataEvents.remove(0);
			}
		}
		return de;
	}

	/**
	 * Drains the queue, writing each event as one PES on dataPID with a PTS of timecode x 90 and
	 * no PCR; returns the TS bytes written.
	 */
	public int flushDataEvents(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalLen = 0;
		while(true)
		{
			DataEvent de = getNextDataEvent();
			if(de == null)
				break;
			long timecode = de.timecode * 90L;
			long originalTimecode = timecode;
			int dataLen = de.fragment.getLen();
			long pesPTS = timecode;
			
			long timecodeDTS = pesPTS;
			// PTS and DTS are equal here, so only the 14-byte header with PTS is used.
			boolean isDTSRequired = pesPTS != timecodeDTS;
			int headerLen = (isDTSRequired?10:5);
			int pesHeaderLen = 9+(isDTSRequired?10:5);
			int dataSent=0;
			
			long pts = pesPTS;
			boolean isPESStart=true;
			PacketFragment waitingFragment = de.fragment;
			int fragmentPos=0;
			int currOffset=waitingFragment.getOffset();
			int currLen=waitingFragment.getLen();
			byte[] currBuf=waitingFragment.getBuffer();

			do
			{
				int mpegtsPos=0;
	
				nextBlock(outStream, transportTrack, pesPTS);
				totalLen+=TS_PACKETLEN;
			
				// ts ts packet start
				block[pptr+(mpegtsPos++)] = TS_SYNCBYTE;
				
				//second byte: payload unit start and highest pid bits
				block[pptr+(mpegtsPos++)] = (byte)(((isPESStart?(0x40):(0x00)))+((dataPID>>8) & 0x1F));
				// low pid
				block[pptr+(mpegtsPos++)] = (byte)((dataPID & 0xFF));
				// scrambling and continuity counter
				if(dataCCounter == -1)
					dataCCounter = 1;
				else
					dataCCounter++;
				block[pptr+(mpegtsPos++)] = (byte)(0x10 + (dataCCounter & 0x0f));
	
				int extraPESLen = (isPESStart?pesHeaderLen:0);
				int maxBytesLeft = TS_PACKETLEN - mpegtsPos - extraPESLen;
				int playloadLen = maxBytesLeft;
				if(playloadLen > dataLen-dataSent)
					playloadLen = dataLen-dataSent;
				
				// Same stuffing rule as audio: a 20-byte event gives fillLen 188 - (4 + 20 + 14) =
				// 150, a length of 149 and 148 stuffing bytes.
				if(mpegtsPos + playloadLen + extraPESLen < TS_PACKETLEN) // pad with an adaptation field
				{
					int fillLen = (TS_PACKETLEN-(mpegtsPos + playloadLen + extraPESLen));
					block[pptr+3] = (byte)((int)block[pptr+3] | 0x20);
					if(fillLen > 1)
					{
						fillLen--;
						block[pptr+(mpegtsPos++)] = (byte)(fillLen & 0xFF); // -1 to skip size
						// flags
						block[pptr+(mpegtsPos++)] = (byte)0x00;
						
						fillLen--;
						if(fillLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+mpegtsPos, fillLen);
						}
						mpegtsPos+=fillLen;
					}
					else
					{
						// flags
						block[pptr+(mpegtsPos++)] = (byte)0x00;
					}
				}
				
				if(isPESStart)
				{
					// prefix (24 bit) (0x00, 0x00, 0x01)
					block[pptr+(mpegtsPos++)] = (byte)0x00;
					block[pptr+(mpegtsPos++)] = (byte)0x00;
					block[pptr+(mpegtsPos++)] = (byte)0x01;
					
					block[pptr+(mpegtsPos++)] = dataStreamID;
					// packet len
					int pesPacketLen = 0;					
					if(mpegtsAlwaysSendZeroPacketLen)
					{
						pesPacketLen = 0;
					}
					else
					{
						pesPacketLen = dataLen + 3 + headerLen;
						if(pesPacketLen > 65535)
							pesPacketLen=0;		// too long for the 16 bit length field, 0 means unbounded
					}
					
					BufferUtils.intToByteArray(pesPacketLen, block, pptr+mpegtsPos, 2);
					mpegtsPos+=2;
					
					//first two of next byte should always be 0, last two are marker, copyright, and orig or copy
					block[pptr+(mpegtsPos++)] = (byte)0x80;
					// flags (dts?), len			
					block[pptr+(mpegtsPos++)] = (byte)(isDTSRequired?0xC0:0x80);
					block[pptr+(mpegtsPos++)] = (byte)headerLen;
					
					long testVal = pts;
					if(debugEnabled)
						logInfo(Base64.indexOf(378 / 116, "")+testVal);
					//there are 7 bits in the 33 bit value on each byte until the end on the last, which only gets 2 (also getting rid of the high part of the 8 byte long and making sure all 5 bytes have marker bits on the end)
					block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
					testVal = testVal >> 7;
					block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
					testVal = testVal >> 8;
					block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F) << 1));
					testVal = testVal >> 7;
					block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF );
					block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x30L:0x20L));
					mpegtsPos+=5;
						
					if(isDTSRequired)
					{
						testVal = timecodeDTS;
						block[pptr+mpegtsPos+4] = (byte)((1L + ((testVal & 0x7F)<<1)));
						testVal = testVal >> 7;
						block[pptr+mpegtsPos+3] = (byte)(testVal & 0xFF);
						testVal = testVal >> 8;
						block[pptr+mpegtsPos+2] = (byte)(1L + ((testVal & 0x7F)<<1));
						testVal = testVal >> 7;
						block[pptr+mpegtsPos+1] = (byte)(testVal & 0xFF);
						block[pptr+mpegtsPos+0] = (byte)((1L + (((testVal >> 8) & 0x07) << 1)) + (isDTSRequired?0x10L:0x20L));
						mpegtsPos+=5;
					}
				}
	
	
				int dataLeft = 0;
				do
				{
					dataLeft = playloadLen;
					if(dataLeft > currLen-fragmentPos)
						dataLeft = currLen-fragmentPos;
					
					System.arraycopy(currBuf, currOffset+fragmentPos, block, pptr+mpegtsPos, dataLeft);
					
					fragmentPos+=dataLeft;
					mpegtsPos+=dataLeft;
					dataSent += dataLeft;
					playloadLen-=dataLeft;
					
					// Each event has a single fragment, so the cursor only resets; the loop ends
					// on dataSent.
					if(fragmentPos >= currLen)
					{
						fragmentPos = 0;
					}
				}
				while(mpegtsPos < TS_PACKETLEN && dataSent < dataLen);
				
				// Only the first TS packet of the event carries the start flag and PES header.
				isPESStart=false;
			}while(dataSent < dataLen);
		}
		
		return totalLen;
	}

	public int getVideoPID() {
		return videoPID;
	}

	/**
	 * A PID set before the first packet is the default a property can override; set later, it
	 * changes TS headers at once and the PMT at the next PAT.
	 */
	public void setVideoPID(int videoPID) {
		this.videoPID = videoPID;
	}

	public int getAudioPID() {
		return audioPID;
	}

	public void setAudioPID(int audioPID) {
		this.audioPID = audioPID;
	}

	public int getDataPID() {
		return dataPID;
	}

	public void setDataPID(int dataPID) {
		this.dataPID = dataPID;
	}

	public byte getVideoStreamID() {
		return videoStreamID;
	}

	/**
	 * Takes effect in the next video PES header written.
	 */
	public void setVideoStreamID(byte videoStreamID) {
		this.videoStreamID = videoStreamID;
	}

	public byte getAudioStreamID() {
		return audioStreamID;
	}

	public void setAudioStreamID(byte audioStreamID) {
		this.audioStreamID = audioStreamID;
	}

	public byte getDataStreamID() {
		return dataStreamID;
	}

	public void setDataStreamID(byte dataStreamID) {
		this.dataStreamID = dataStreamID;
	}
	
	public int getAudioStreamType() {
		return audioStreamType;
	}

	/**
	 * A non-negative value replaces the derived PMT type from the next PAT; -1 restores the
	 * derived one.
	 */
	public void setAudioStreamType(int audioStreamType) {
		this.audioStreamType = audioStreamType;
	}

	public int getVideoStreamType() {
		return videoStreamType;
	}

	public void setVideoStreamType(int videoStreamType) {
		this.videoStreamType = videoStreamType;
	}

	public IRTPPacketizerMPEGTSPacketNotify getPacketNotifier() {
		return packetNotifier;
	}

	/**
	 * A notifier set before the first packet gets init called; one set later does not, but still
	 * receives each packet. A class named in the properties replaces it.
	 */
	public void setPacketNotifier(IRTPPacketizerMPEGTSPacketNotify packetNotifier) {
		this.packetNotifier = packetNotifier;
	}

}
