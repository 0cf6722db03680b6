/*
 * Feeds a live stream's buffered packets to one playing client in batches: each play call resumes
 * after the last sequence number handled, filters and retimes audio, video and data packets, and
 * writes them through packetOutput, framing each batch with burst markers when the client supports
 * them. The first batch can wait for the buffer to fill or start at an instant-on key frame, and
 * it opens with play start, metadata, codec configuration and a key frame. LiveTracker records
 * handed to the client's write listener let later calls measure how far the client lags, and then
 * drop audio or whole video frame classes. A pending LivePlayerSwitch moves playback to another
 * stream once a matching key-frame position is reached, and reset and close rewind the shared
 * state under the lock object.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Per-type timing baselines for the diagnostic log lines in playAllInternal; init creates it
	 * only when the debug property or debug logging is on, and every use checks it for null first.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1L;
		long videoFirstTC = -1L;
		long videoLastTC = -1L;
		int videoCount = 0;
		
		long audioStartTime = -1L;
		long audioFirstTC = -1L;
		long audioLastTC = -1L;
		int audioCount = 0;
		
		long lastCallTime = -1L;
	}
	
	/**
	 * Describes one batch written by playAllInternal: the absolute source timecodes of its first
	 * and last sent packets and its byte total. It is stored in the client's pending response
	 * tracker and read back on later calls to estimate how much of the batch the client has
	 * actually received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0L;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq = 0L;
		
		public LiveTracker()
		{
			// Numbers come from the enclosing player's counter, so they rise with every batch and
			// let playAllInternal ignore trackers created before trackerStartSeq.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Counter behind LiveTracker.trackerSeq; the first tracker gets 1.
	 */
	protected long trackerSeqSource = 0L;
	
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packetOutput call; checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet handled from the play list, or -1 to start at the first
	 * buffered packet; the next pass resumes at lastSeq+1.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent since the last reset; outgoing timecodes are
	 * relative to it unless sendOriginalTimecodes is set, e.g. first 50000 and a later 50040 goes
	 * out as 40.
	 */
	protected long firstPacketTC = -1;
	
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * One-shot flags for the opening sequence: each is cleared once its key frame, codec
	 * configuration or property probe has been done, and resetInternal or a stream switch sets
	 * them again.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	
	protected boolean sentPlayStart = false;
	
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	
	protected long lastSendTime = -1;
	/**
	 * While true, video that is not a key frame is dropped; it is set after reset, on a sequence
	 * gap, when video reception is turned back on and after key-frame-only filtering.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video frame-class bitmask last applied, as tested by testVideoFrame: bit 0 key frames, bit 1
	 * inter frames, bit 2 disposable frames, so 7 sends everything.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in ms of buffered media behind the instant-on start point; it is subtracted from the
	 * measured lag so the deliberately kept buffer is not counted as lateness.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the batch that carried the opening key frame; trackers older than this are not
	 * used for lag measurement.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock ms when buffer-fill waiting began, -1 until the first call that finds packets.
	 */
	protected long waitForBufferFillStarTime = -1;
	
	/**
	 * Upper bound in ms on the buffer-fill target, which is the smaller of this and the stream
	 * buffer time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds in ms above which disposable, inter and key video frames, and audio, are
	 * dropped; with the defaults 500, 1500 and 3000 each larger lag drops one more video class.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Play range from setName: a playLen of exactly 0 selects key-frame-only play, and a positive
	 * playLen stops play once the relative timecode reaches it.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the play list empty; afterwards the instant-on search runs only if
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Guards the player state in the play, reset and close paths; setLock can replace it so other
	 * objects share one monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch published by switchName and consumed by playAll; the atomic reference lets it
	 * be set and read outside the lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packetOutput call and startPacketsSent snapshots it at the start of
	 * each play pass, so equality means nothing has gone out yet in this pass; this places burst
	 * start before the first packet and burst end after the last.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	protected boolean referenceWrite = true;
	protected int avgPacketSizes[] = new int[8]; // sizes of the last 8 packets for calculating average size
	protected long avgPacketSizeCount = 0; // number of packet sizes recorded
	protected long avgPacketSizeTotal = 0; // total of all packet sizes in array
	protected int referenceWritePacketSizeThreshold = 500; // threshold below which reference writes turned off
	/**
	 * When false, isBurstCapable is never refreshed from the client and keeps its current value,
	 * initially false.
	 */
	private boolean burstCheckEnabled = true;
	
	private PacketTimecodeDebug timecodeDebug = null;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * A replaced lock only applies to synchronized blocks entered after the change; a block
	 * already holding the old object keeps it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Asks the client's testFlashVersion with an empty version array and treats a non-negative
	 * result as capable; a stream with no client is never capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if(client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Same client test as isEnhancedSeekCapable; the result gates the burst start and end markers.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if(client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes only for burst-capable clients; outputs reporting
	 * protocol 4 go through the session's wrapWrite and all others get a raw write. Any exception
	 * is dropped so the marker never interrupts packet output.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if(isBurstCapable)
		{
			byte b[] = stream.getBurstStartStop(true);
	    	try
	    	{
	    		if(IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
		    		IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, b, 0, b.length);
	    		else
	    			outStream.write(b);
	    	}
	    	catch(Exception e)
	    	{}
		}
 	}

	/**
	 * Counterpart of sendBurstStart, written after a pass that sent at least one packet.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if(isBurstCapable)
		{
			byte b[] = stream.getBurstStartStop(false);
	    	try
	    	{
	    		if(IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
		    		IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, b, 0, b.length);
	    		else
	    			outStream.write(b);
	    	}
	    	catch(Exception e)
	    	{}
		}
	}

	/**
	 * Every packet written by this player passes through here, so the first packet of each pass
	 * triggers burst start. The work goes to StreamUtils with the current referenceWrite flag,
	 * which playAllInternal toggles from the average packet size; the return value is the byte
	 * count written.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfPacket, long timecode, AMFObj amfObj, byte workBuffer[], int sendChunkSize)
	{
		if(startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		
		return StreamUtils.packetOutput(outStream, stream, amfPacket, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}
	
	/**
	 * Writes a full switch sequence at one timecode: audio reset, optional 5-byte video header,
	 * play status 1 and play start, a second audio reset, optional seek message plus setDataFrame,
	 * then firstPacket with its header, possibly bracketed by enhanced-seek packets, then
	 * metadata. The timecodes array holds byte and packet counters in pairs, indexes 0 and 1 for
	 * audio and 2 and 3 for video.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[], long timecode, byte flags, AMFPacket setDataFrame, AMFPacket metaData, AMFPacket firstPacket)
	{
		int totalWritten = 0;

		Client client = (Client)stream.getClient();
		int sendChunkSize = client.getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		// A zero-length audio packet counts as one audio packet of 0 bytes.
		AMFPacket startPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
		if (startPacket != null)
		{
			timecodes[0] += 0;
			timecodes[1] += 1;
			
			totalWritten += packetOutput(outStream, stream, startPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		// always send a 5 byte key frame header packet for video codecs 7 and 12
		AMFPacket codecConfPacket = null;
		// The low nibble of flags is the codec id, e.g. flags 0x17 gives codec 7.
		int codec = flags&0xf;
		if (codec == 7 || codec == 12)
		{
			codecConfPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 5);
			if (codecConfPacket != null)
			{
				byte byteData[] = new byte[5];
				// The high nibble 1 marks a key frame and the low nibble carries the codec, e.g.
				// codec 12 gives 0x1C; the last three bytes are a zero 24-bit field.
				byteData[0] = (byte)(1<<4);
				byteData[0] += (byte)(flags&0xf);
				byteData[1] = 2;
				byteData[2] = 0; // SI24
				byteData[3] = 0; // SI24
				byteData[4] = 0; // SI24
				codecConfPacket.addData(byteData, 0, byteData.length);
			}
		}

		if(codecConfPacket != null)
		{
			timecodes[2] += codecConfPacket.getSize();
			timecodes[3] += 1;
			
			totalWritten += packetOutput(outStream, stream, codecConfPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		// send play start to indicate switch
		totalWritten += stream.sendPlayStatus(outStream, timecode, 1, 0, 0);
		totalWritten += stream.sendPlayStart(outStream, stream.getName(), true, true, timecode, null);

		if (startPacket != null)
		{
			timecodes[0] += 0;
			timecodes[1] += 1;
			totalWritten += packetOutput(outStream, stream, startPacket, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		if (setDataFrame != null)
		{
			ResponseFunction seekFunc = null;
			AMFDataObj seekObj = null;
			seekFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekFunc.createSeekMessage(JSON.concat("", 47 * 51));
			seekFunc.setSrc(stream.getSrc());
			seekFunc.setType(IVHost.CONTENTTYPE_DATA);
			seekFunc.setTimecode(timecode);
			
			seekObj = new AMFDataObj();
			seekObj.put(JSON.concat("", 49 * 3), new AMFDataItem(Base64.indexOf(585 / 86, "")));
			seekFunc.addBody(seekObj);
			
			totalWritten += seekFunc.write(outStream, true, sendChunkSize);
			
			// set data frame
			totalWritten += packetOutput(outStream, stream, setDataFrame, timecode, dataObj, workBuffer, sendChunkSize);
		}

		if (firstPacket != null)
		{
			// Same header rule as above, but the codec comes from firstPacket's own first byte.
			byte firstByte = (byte) firstPacket.getFirstByte();
			AMFPacket videoConfigPacket = null;
			if ((firstByte&0xf) == 7 || (firstByte&0xf) == 12)
			{
				videoConfigPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 5);
				if (videoConfigPacket != null)
				{
					byte byteData[]= new byte[5];
 					byteData[0] = (byte)(1<<4);
 					byteData[0] += (byte)(firstByte&0xf);
 					byteData[1] = 2;
 					byteData[2] = 0; // SI24
 					byteData[3] = 0; // SI24
 					byteData[4] = 0; // SI24
 					videoConfigPacket.addData(byteData, 0, byteData.length);
				}
			}
			
			// The enhanced-seek bracket is only sent for codecs 7 and 12, the only case in which
			// videoConfigPacket exists.
			if(isEnhancedSeekCapable)
			{
				if(videoConfigPacket != null)
				{
					AMFPacket enablePacket = getEnhanceSeekPacket(stream, firstByte, true);
					totalWritten += packetOutput(outStream, stream, enablePacket, timecode, videoObj, workBuffer, sendChunkSize);
				}
			}
			
    		if(videoConfigPacket != null)
    		{
    			timecodes[2] += videoConfigPacket.getSize();
    			timecodes[3] += 1;
    			
    			totalWritten += packetOutput(outStream, stream, videoConfigPacket, timecode, videoObj, workBuffer, sendChunkSize);
    		}
    		
			timecodes[2] += firstPacket.getSize();
			timecodes[3] += 1;
			
			totalWritten += packetOutput(outStream, stream, firstPacket, timecode, videoObj, workBuffer, sendChunkSize);

			if(isEnhancedSeekCapable)
			{
				if(videoConfigPacket != null)
				{
					AMFPacket disablePacket = getEnhanceSeekPacket(stream, firstByte, false);
                	totalWritten += packetOutput(outStream, stream, disablePacket, timecode, videoObj, workBuffer, sendChunkSize);
				}
			}

			// Metadata is only written when there is a first packet to follow.
			if (metaData != null)
				totalWritten += packetOutput(outStream, stream, metaData, timecode, videoObj, workBuffer, sendChunkSize);
		}

		return totalWritten;
	}

	/**
	 * Reads tuning values from the parent stream's properties, keeping each current default when a
	 * property is absent; nothing is read when the parent has no properties.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.concat("", 319 / 57), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(JSON.concat("", 28 + 32), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.indexOf(43 * 21, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.indexOf(399 / 84, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(JSON.concat("", 68 + 92), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(JSON.concat("", 1513 / 243), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.indexOf(47 * 61, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.concat("", 46 + 78), behindDropKFrames);
			// The audio drop threshold defaults to whatever the key-frame threshold resolved to,
			// so setting only the key-frame property moves both.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(JSON.concat("", 8 + 15), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(JSON.concat("", 51 - -18), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.indexOf(-36 - 54, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.indexOf(78 + 93, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.indexOf(51 - -11, ""), referenceWrite);
			
			burstCheckEnabled = props.getPropertyBoolean(JSON.concat("", 102 + 5), burstCheckEnabled);
			
			// The timecode diagnostics run when the property is true or when debug logging is
			// enabled for this class.
			if(props.getPropertyBoolean(Base64.indexOf(17 + 116, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Takes the frame type from bits 4 and 5 of the first byte and tests bit (type-1) of the
	 * filter, because the subtraction binds tighter than the shift; e.g. first byte 0x27 is type
	 * 2, bit 1, which filter 3 passes and filter 1 blocks.
	 */
	protected boolean testVideoFrame(int videoTCFilter, int firstByte)
	{
		return (videoTCFilter&(1<<((firstByte&0x30)>>4)-1)) != 0;
	}

	/**
	 * Allocates a new buffer when none exists or the current one is smaller than the chunk size,
	 * e.g. 4096 bytes against a chunk of 8192; old contents are not kept.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean reset = false;
		if (workBuffer == null)
			reset = true;
		else if (workBuffer.length < sendChunkSize)
			reset = true;

		if (reset)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Builds a 2-byte video packet whose high nibble is 5 and low nibble the codec from firstByte;
	 * the second byte is 0 to enable and 1 to disable, and callers send the pair around a key
	 * frame.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean enable)
	{
		AMFPacket enablePacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 2);
		byte byteData[] = new byte[2];
		byteData[0] = (byte)0x50;
		byteData[0] |= (byte)(firstByte&0xf);
		byteData[1] = enable?(byte)0:(byte)1;
		enablePacket.addData(byteData, 0, byteData.length);
		
		return enablePacket;
	}
	
	/**
	 * Used when playLen is 0: sends the newest key frame once, wrapped in play start, metadata,
	 * configuration and play stop, all at timecode 0, then sets playlistEnd so later calls write
	 * nothing until reset. With no key frame yet, nothing is written and later calls try again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[])
	{
		int totalWritten = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Snapshot for burst framing; sendBurstEnd below fires only if this pass wrote a packet.
		startPacketsSent = packetsSent;

		synchronized(lock)
		{
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if(burstCheckEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int videoCodec = -1;
			boolean sendVideoConfig = false;
			long timecode = 0L;
			AMFPacket amfPacket = getLastKeyFrame(stream);
			if (amfPacket != null)
			{
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				// Play start is sent once per reset; a pending play stop goes out first so a
				// restart is always preceded by a stop.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						totalWritten += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					totalWritten += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(51 - 21, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(-54 - 27, ""), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// Marking all three channel objects as new makes the next packet on each one a
					// fresh start for the client.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					// first key frame of new stream
					IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
					if (metaData != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						// The provider fills the list; the seek message goes out ahead of the
						// metadata packets only when at least one was produced.
						metaData.onStreamStart(packets, 0);
						if (packets.size() > 0)
						{
							ResponseFunction seekFunc = null;
							AMFDataObj seekObj = null;
							seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							seekFunc.createSeekMessage(Base64.indexOf(59 - 25, ""));
							seekFunc.setSrc(this.stream.getParent().getSrc());
							seekFunc.setType(IVHost.CONTENTTYPE_DATA);
							seekFunc.setTimecode(timecode);
							
							seekObj = new AMFDataObj();
							seekObj.put(JSON.concat("", -28 - -38), new AMFDataItem(Base64.indexOf(14 - -56, "")));
							seekFunc.addBody(seekObj);
							
							totalWritten += seekFunc.write(outStream, true, sendChunkSize);

							for (AMFPacket metaPacket : packets)
								totalWritten += packetOutput(outStream, this.stream.getParent(), metaPacket, timecode, dataObj, workBuffer, sendChunkSize);
						}
					}

					if (sendFirstVideoFrame)
					{
						// send video codec configuration
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						if(videoConfigPacket != null)
						{
							totalWritten += packetOutput(outStream, this.stream.getParent(), videoConfigPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}

						sendFirstVideoFrame = false;
						sendVideoConfig = true;
					}
					
					// The enable and disable packets bracket the key frame only when the
					// configuration step ran on this call and the client is enhanced-seek capable.
					if(sendVideoConfig && isEnhancedSeekCapable)
					{
						AMFPacket enablePacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true);
						totalWritten += packetOutput(outStream, this.stream.getParent(), enablePacket, timecode, videoObj, workBuffer, sendChunkSize);
					}
					
					// send a key frame
					timecodes[2] += amfPacket.getSize();
					timecodes[3] += 1;
					totalWritten += packetOutput(outStream, this.stream.getParent(), amfPacket, timecode, videoObj, workBuffer, sendChunkSize);

					if(sendVideoConfig && isEnhancedSeekCapable)
					{
						AMFPacket disablePacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false);
                    	totalWritten += packetOutput(outStream, this.stream.getParent(), disablePacket, timecode, videoObj, workBuffer, sendChunkSize);
					} 

					// send audio reset
					amfPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
					if (amfPacket != null)
					{
						timecodes[0] += 0;
						timecodes[1] += 1;

						totalWritten += packetOutput(outStream, this.stream.getParent(), amfPacket, timecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}

					// always send a 5 byte key frame header packet for video codecs 7 and 12
					if (videoCodec == 7 || videoCodec == 12)
					{
						amfPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, stream.getSrc(), 5);
						if (amfPacket != null)
						{
							timecodes[2] += 5;
							timecodes[3] += 1;
							
							byte byteData[]= new byte[5];
							byteData[0] = (byte)(1<<4);
							byteData[0] += (byte)7;
							byteData[1] = 2;
							byteData[2] = 0; // SI24
							byteData[3] = 0; // SI24
							byteData[4] = 0; // SI24
							amfPacket.addData(byteData, 0, byteData.length);
							
							totalWritten += packetOutput(outStream, this.stream.getParent(), amfPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log event fires only if still pending, then play status 2 and play
					// stop end the key-frame play; sendPlayStop is cleared because the stop has
					// already gone out.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(62 - -57, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					// send play status and play stop
					totalWritten += this.stream.getParent().sendPlayStatus(outStream, timecode, 2, 0, 0);
					totalWritten += this.stream.getParent().sendPlayStop(outStream , timecode, this.stream.getParent().getName());
					sendPlayStop = false;

					sendFirstKeyFrame = false;
				}

				// Set whenever a key frame exists, even when the opening sequence had already been
				// sent, so this method writes at most once per reset.
				playlistEnd = true;
			}
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		return totalWritten;
	}

	/**
	 * Overridable accessors so subclasses can change where play packets, key frames and the newest
	 * packet come from.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet backward and returns the absolute timecodes of the newest audio
	 * and newest video packet, in that order, -1 when a type is absent; it stops as soon as both
	 * are found. E.g. a list ending audio 900, video 880, audio 860 gives [900, 880].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long timecodes[] = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;

		for(int i = playPackets.size()-1; i >= 0; i--)
		{
			AMFPacket amfPacket = playPackets.get(i);
			int type = amfPacket.getType();
			long timecode = amfPacket.getAbsTimecode();

			if(type == IVHost.CONTENTTYPE_AUDIO)
			{
				if(timecodes[0] == -1)
					timecodes[0] = timecode;
			}
			else if(type == IVHost.CONTENTTYPE_VIDEO)
			{
				if(timecodes[1] == -1)
					timecodes[1] = timecode;
			}

			if(timecodes[0] >= 0 && timecodes[1] >= 0)
				break;
		}

		return timecodes;
	}

	/**
	 * One play pass: plays the current stream, and if that pass reached the switch point of a
	 * pending switch, renames the parent, plays the target stream in the same call and clears the
	 * switch. Burst framing covers both sub-passes.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[])
	{
		int totalWritten = 0;

		startPacketsSent = packetsSent;

		totalWritten += playAllInternal(stream, outStream, audioObj, videoObj, dataObj, timecodes);

		// stream switch
		IMediaStream nextStream = null;
		LivePlayerSwitch lps = liveSwitch.get();
		if (lps != null)
		{
			if(lps.switchTimecodeFound)
			{
				sendPlaySwitch = true;
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				// lastSeq becomes the sequence just before the target stream's key frame, so its
				// first pass starts exactly at that key frame.
				lastSeq = lps.switchVideoKeyFrameSeq;
				
				((MediaStream)this.stream.getParent()).setJustName(lps.getName());				
				
				nextStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

				this.stream.getParent().getPlayer().switchPlay();

				liveSwitch.set(null);
			}
		}

		// Playing the new stream in the same call avoids a gap between the last old packet and the
		// first new one.
		if (nextStream != null)
			totalWritten += playAllInternal(nextStream, outStream, audioObj, videoObj, dataObj, timecodes);

		if(startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		return totalWritten;
	}

	/**
	 * Writes every new packet of the given stream: optionally waits for the buffer to fill, picks
	 * a start index from lastSeq or the instant-on search, measures client lag to choose audio
	 * skipping and a video filter, works out switch positions, then walks the packets, retiming
	 * and filtering each one and adding the opening sequence before the first. It ends by updating
	 * lastSeq, the reference-write flag and a LiveTracker for the batch.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[])
	{
		int totalWritten = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		// The three reception settings are read under the parent's monitor so they form one
		// consistent snapshot for the whole pass.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long now = System.currentTimeMillis();
		// Logs the wall-clock gap since the previous call, 0 on the first call.
		if(timecodeDebug != null)
		{
			long diff = 0L;
			if(timecodeDebug.lastCallTime >= 0L)
				diff = now-timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = now;
			
			String str = JSON.concat("", 4 + 105) + this.stream.getParent().getContextStr() + JSON.concat("", 51 * 3) + diff;
			if(isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(str);
			else
				WMSLoggerFactory.getLogger(null).info(str);
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch lps = liveSwitch.get();

			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			// Client capabilities are probed once per reset; a live-repeater capability above 0
			// forces original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if(burstCheckEnabled)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					if (client.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}

			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			int videoTCFilter = 7;
			boolean skipAudio = false;
			long timecodeOffset = 0L;
			AMFPacket bufferKeyFramePacket = null;
			LiveTracker liveTracker = null;
			ClientWriteListener clientWriteListener = client.getWriteListener();
			// The key includes the parent's src so trackers of different streams on one client
			// connection do not overwrite each other.
			String trackerKey = JSON.concat("", 22 + 116) + this.stream.getParent().getSrc();

			int playPacketsLen = playPackets.size();
			// The labeled block lets the wait checks jump to the average-size and tracker
			// bookkeeping below without sending anything.
			sendPackets:
			if (playPacketsLen == 0)
				bufferEmptyOnce = true;
			else
			{
				int startIndex = 0;
				long seq = -1L;

				AMFPacket amfPacket = (AMFPacket)playPackets.get(0);
				long timecode = 0;

				if(waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBufferFillMax = true;
					// E.g. buffer time 3000 and maximum latency 8000 give a 3000 ms target; once
					// the wait has run longer than the target it ends, unless
					// waitForBufferKeyFrame keeps it going.
					long bufferFullOrMaxTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					if(waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = now;
					else if(now-waitForBufferFillStarTime > bufferFullOrMaxTime)
					{
						if(!waitForBufferKeyFrame)
							waitForBufferFillMax = false;
					}
					
					if(waitForBufferFillMax && bufferFullOrMaxTime > 0)
					{
						AMFPacket amfPacketLast = (AMFPacket)playPackets.get(playPacketsLen-1);
						// E.g. buffered packets spanning 0 to 2000 against a 3000 target send
						// nothing this call.
						if(amfPacketLast.getAbsTimecode()-amfPacket.getAbsTimecode() < bufferFullOrMaxTime)
							break sendPackets;
						
						// if wait for buffer key frame and no key frame is known yet then keep waiting while more than 2 video packets are buffered
						if(waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int keyframes = 0;
							for(int i = 0; i<playPacketsLen; i++)
							{
								amfPacketLast = (AMFPacket)playPackets.get(i);
								int type = amfPacketLast.getType();
								if(type == IVHost.CONTENTTYPE_VIDEO)
								{
									keyframes++;
									if(keyframes > 2)
										break;
								}
							}
							
							if(keyframes > 2)
								break sendPackets;
						}
					}
				}
				
				// E.g. first buffered seq 100 and lastSeq 104 give startIndex 5; a negative result
				// means packets after lastSeq have left the buffer, so play restarts at its head.
				long seqStart = amfPacket.getSeq();
				if (lastSeq == -1)
					startIndex = 0;
				else
					startIndex = (int)(lastSeq-seqStart+1);

				if (startIndex < 0)
					startIndex = 0;
				
				// A startIndex at or past the end means nothing new has arrived since the last
				// pass.
				if(startIndex < playPacketsLen)
				{
					// Instant-on runs only for the opening batch; it starts playback a buffer time
					// behind the newest packet instead of at the head of the buffer.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						// find key frame to start instant on
						long lastTimecode = -1;
						int startIndexTmp = playPacketsLen-1;
						int startIndexHold = -1;
						trackerBufferTime = 0L;
						long bufferTime = this.stream.getParent().getBufferTime();
						while(startIndexTmp >= 0)
						{
							amfPacket = (AMFPacket)playPackets.get(startIndexTmp);
							int type = amfPacket.getType();
							if (!(type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO))
							{
								startIndexTmp--;
								continue;
							}

							timecode = amfPacket.getAbsTimecode();
							if(lastTimecode == -1)
								lastTimecode = timecode;
							else
							{
								// trackerBufferTime keeps growing until the hold point is found,
								// so it ends as the span from the newest packet to the hold point.
								if(startIndexHold == -1)
									trackerBufferTime = lastTimecode-timecode;
								// E.g. bufferTime 2000, newest packet 10000 and this packet 7990
								// give a span of 2010, so this index becomes the hold point.
								if(startIndexHold == -1 && lastTimecode-timecode > bufferTime)
									startIndexHold = startIndexTmp;
							}
							
							if(type == IVHost.CONTENTTYPE_VIDEO)
							{
								boolean keyFound = FLVUtils.isVideoKeyFrame(amfPacket);
								// Enhanced-seek clients keep scanning back past the hold point to
								// a key frame, and further still if instantOnBufferTime asks for a
								// key frame at least that far behind the newest packet.
								if(isEnhancedSeekCapable)
								{
									if(startIndexHold != -1 && keyFound)
									{
										bufferKeyFramePacket = amfPacket;
										if(instantOnBufferTime <= 0 || lastTimecode-timecode >= instantOnBufferTime)
											break;
									}
								}
								else
								{
									if(keyFound)
										bufferKeyFramePacket = amfPacket;
								}
							}
							
							if(!isEnhancedSeekCapable && startIndexHold != -1)
								break;

							startIndexTmp--;
						}

						// No hold point means the buffer is shorter than the buffer time, so play
						// starts at its first packet.
						if(startIndexHold < 0)
							startIndexHold = 0;
						startIndex = startIndexHold;
					}

					if(startIndex == 0 && lastSeq != -1 && ((AMFPacket)playPackets.get(startIndex)).getSeq() != lastSeq+1)
						waitForKeyFrame = true; // catch key frame in case seq got reset

					LiveTracker lastTracker = null;
					// Lag estimate: the write listener's last tracker tells how much of an earlier
					// batch the client has taken, and that fraction maps onto the batch's timecode
					// range.
					ClientResponseTracker responseTracker = clientWriteListener.getLastTracker();
					if (responseTracker != null)
						lastTracker = (LiveTracker)responseTracker.getInfo(trackerKey);
					if (lastTracker != null && lastSentLiveTracker != null)
					{
						if(lastTracker.trackerSeq >= trackerStartSeq)
						{
							// E.g. firstTC 10000, lastTC 11000, 500 of 1000 bytes sent gives rTC
							// 10500.
							long e = responseTracker.getSent();
							long t = responseTracker.getSize();
							long rTC = lastTracker.firstTC + ((lastTracker.lastTC-lastTracker.firstTC) * e / t);
	
							// E.g. last sent timecode 14000, rTC 10500 and no buffer time give a
							// lag of 3500, which above the default 3000 skips audio and sets the
							// video filter to 0.
							timecodeOffset = lastSentLiveTracker.lastTC-rTC-trackerBufferTime;
	
							if (!disableLowBandwidthThrottling)
							{
								if(timecodeOffset > behindDropAudio)
									skipAudio = true;
	
								if (timecodeOffset > behindDropKFrames)
									videoTCFilter = 0;
								else if (timecodeOffset > behindDropPFrames)
									videoTCFilter = 1;
								else if (timecodeOffset > behindDropDFrames)
									videoTCFilter = 3;
							}
							
							// The throttling change is only logged when the filter differs from
							// the previous pass.
							if (lastTCFilter != videoTCFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.concat("", 47 * 27) + trackerKey + JSON.concat("", 31 * 55) + lastTCFilter + "" + videoTCFilter +
										Base64.indexOf(61 * 5, "") + timecodeOffset + JSON.concat("", 1453 / 248) + lastSentLiveTracker.lastTC + JSON.concat("", 84 - 3) + lastTracker.lastTC + Base64.indexOf(31 * 45, "") +
										trackerBufferTime + JSON.concat("", 25 * 61) + lastTC);
							}
							lastTCFilter = videoTCFilter;
						}
					}
					lastTCOffset = timecodeOffset; // reported by getLastTimecodeOffset

					int testFPS = receiveVideoFPS;

					// Throttled filters already below these levels are left as they are; -3 also
					// forces a wait for the next key frame.
					if (testFPS < -1)
					{
						// If receiveVideoFPS is set to -2 then disposable frames are dropped
						// If receiveVideoFPS is set to -3 then only key frames are sent
						if (testFPS == -2)
						{
							if (videoTCFilter == 7)
								videoTCFilter = 3;
						}
						else if (testFPS == -3)
						{
							if (videoTCFilter == 7 || videoTCFilter == 3)
							{
								videoTCFilter = 1;
								waitForKeyFrame = true;
							}
						}
					}

					// if playing from a switch we check the streams position and offset
					// to ensure the switch can happen quickly
					int maxSwitchTimecodeDiff = 300;
					if (lps != null)
					{
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(lps.getName());
						List switchPacketPlayList = null;
						if (switchStream != null)
							switchPacketPlayList = switchStream.getPlayPackets();

						// switchMode starts at -1 and is decided once, then kept on the switch
						// object for later passes.
						if(lps.switchMode == -1)
						{
							// player transition 12 always uses the calculated timecode offset
							if (lps.getPlayerTransition() == 12)
								lps.switchMode = 1;

							long messageTimecodeDiff = 0L;
							if(lps.switchMode == -1)
							{
								// calculate the applicable mode
								int switchModeCalc = 1;
								
								// E.g. main audio 10000 and video 9980 against target audio 10150
								// and video 10120 give diffs 150 and 140; the smaller, 140, is
								// within 300, so mode 0 and offset 0. A diff of 1000 gives mode 1
								// with offset 1000.
								if(switchPacketPlayList != null && switchPacketPlayList.size() > 0)
								{
									long timecodesMain[] = getLastPacketTimecodes(playPackets);
									long timecodesSwitch[] = getLastPacketTimecodes(switchPacketPlayList);
									
									long messageTimecodeDiffAudio = -1L;
									boolean messageTimecodeDiffAudioSet = false;
									long messageTimecodeDiffVideo = -1L;
									boolean messageTimecodeDiffVideoSet = false;
									
									if(timecodesMain[0] >= 0L && timecodesSwitch[0] >= 0L)
									{
										messageTimecodeDiffAudio = timecodesSwitch[0] - timecodesMain[0];
										messageTimecodeDiffAudioSet = true;
									}

									if(timecodesMain[1] >= 0L && timecodesSwitch[1] >= 0L)
									{
										messageTimecodeDiffVideo = timecodesSwitch[1] - timecodesMain[1];
										messageTimecodeDiffVideoSet = true;
									}
									
									if(messageTimecodeDiffAudioSet && messageTimecodeDiffVideoSet)
									{
										if(Math.abs(messageTimecodeDiffVideo) < Math.abs(messageTimecodeDiffAudio))
											messageTimecodeDiff = messageTimecodeDiffVideo;
										else
											messageTimecodeDiff = messageTimecodeDiffAudio;
									}
									else if(messageTimecodeDiffVideoSet)
										messageTimecodeDiff = messageTimecodeDiffVideo;
									else 
										messageTimecodeDiff = messageTimecodeDiffAudio;
									
									if(Math.abs(messageTimecodeDiff) <= maxSwitchTimecodeDiff)
										switchModeCalc = 0;
								}
								
								lps.switchMode = switchModeCalc;
							}

							switch(lps.switchMode)
							{
								case 1:
									lps.switchTimecodeOffset = messageTimecodeDiff;
									break;
								case 0:
									lps.switchTimecodeOffset = 0L;
									break;
							}
						}
						
						// get sync position
						if(lps.lastSeq == -1 && switchPacketPlayList != null)
						{
							int switchPlayListSize = switchPacketPlayList.size();
							if(switchPlayListSize > 0)
							{
								long minTimecodeA = -1L;
								long maxTimecodeA = -1L;
								long minTimecodeV = -1L;
								long maxTimecodeV = -1L;

								for(int i = startIndex; i<playPacketsLen; i++)
								{
									amfPacket = (AMFPacket)playPackets.get(i);
									int type = amfPacket.getType();
									long tc = amfPacket.getAbsTimecode();
									
									if(type == IVHost.CONTENTTYPE_AUDIO)
									{
										if(minTimecodeA == -1L)
											minTimecodeA = tc;
										maxTimecodeA = tc;
									}
									else if(type == IVHost.CONTENTTYPE_VIDEO)
									{
										if(minTimecodeV == -1L)
											minTimecodeV = tc;
										maxTimecodeV = tc;
									}
								}

								// E.g. unsent video from 5000 to 5600 and audio from 5010 to 5400
								// give maxDiff 600; a type with no packets contributes 0.
								long maxDiff = Math.max(maxTimecodeV-minTimecodeV, maxTimecodeA-minTimecodeA);
								
								long minTimecodeA2 = -1L;
								long maxTimecodeA2 = -1L;
								long minTimecodeV2 = -1L;
								long maxTimecodeV2 = -1L;
								
								int switchPosition = -1;
								// Walking back from the newest target packet, the first audio or
								// video packet at least maxDiff older than the newest of its own
								// type becomes the start point.
								for(int i = switchPlayListSize-1; i>= 0; i--)
								{
									amfPacket = (AMFPacket)switchPacketPlayList.get(i);
									int type = amfPacket.getType();
									long tc = amfPacket.getAbsTimecode();
									
									if(type == IVHost.CONTENTTYPE_AUDIO)
									{
										if(maxTimecodeA2 == -1L)
											maxTimecodeA2 = tc;
										else if(maxTimecodeA2 - tc >= maxDiff)
										{
											switchPosition = i;
											break;
										}
									}
									else if(type == IVHost.CONTENTTYPE_VIDEO)
									{
										if(maxTimecodeV2 == -1L)
											maxTimecodeV2 = tc;
										else if(maxTimecodeV2 - tc >= maxDiff)
										{
											switchPosition = i;
											break;
										}
									}
								}
								
								// A target buffer too short to reach maxDiff starts from its first
								// packet.
								if(switchPosition<0)
									switchPosition = 0;
								amfPacket = (AMFPacket)switchPacketPlayList.get(switchPosition);
								seq = amfPacket.getSeq();
								
								lps.lastSeq = seq;
							}
						}

						// get the key frame
						if (lps.lastSeq >= 0 && lps.switchVideoKeyFrameSeq < 0)
						{
							if(switchPacketPlayList != null)
							{
								int switchPlayListSize = switchPacketPlayList.size();
								if(switchPlayListSize > 0)
								{
									seq = ((AMFPacket)switchPacketPlayList.get(0)).getSeq();

									int switchStartIndex;
									if(lps.lastSeq == -1)
										switchStartIndex = 0;
									else
										switchStartIndex = (int)(lps.lastSeq-seq+1);

									if (switchStartIndex < 0)
										switchStartIndex = 0;
									
									if(switchStartIndex < switchPlayListSize)
									{
										long timecode2 = -1L;
										for(int i = switchStartIndex; i<switchPlayListSize; i++)
										{
											amfPacket = (AMFPacket)switchPacketPlayList.get(i);
											seq = amfPacket.getSeq();
											int type = amfPacket.getType();
											
											lps.lastSeq = seq;
											// Later key frames overwrite earlier ones, so the
											// newest in the list wins; the target timecode is on
											// the main stream's clock, and seq-1 makes lastSeq+1
											// land on the key frame itself.
											if(type == IVHost.CONTENTTYPE_VIDEO && FLVUtils.isVideoKeyFrame(amfPacket))
											{
												int firstByte = amfPacket.getFirstByte();
												timecode2 = amfPacket.getAbsTimecode();
												
												lps.switchVideoKeyFrameSeq = seq-1;
												lps.switchTimecodeTarget = timecode2+lps.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					} // end: lps != null

					// video reception toggled: wait for a key frame when video is turned back on
					if(!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						lastReceiveVideo = receiveVideo;
						if(receiveVideo)
							waitForKeyFrame = true;
					}

					checkWorkBuffer(sendChunkSize);

					long sequenceNum = -1;
					aPackets: for (int i = startIndex; i < playPacketsLen; i++)
					{
						amfPacket = (AMFPacket)playPackets.get(i);
						AMFObj amfObj = null;
						long packetTimecode = 0;
						timecode = amfPacket.getAbsTimecode();
						int type = amfPacket.getType();
						int amfPacketSize = 0;

						// Once a main-stream video packet reaches the target timecode, this pass
						// stops and the rest is played from the switch target by playAll.
						if(lps != null)
						{
							if (type == IVHost.CONTENTTYPE_VIDEO && lps.switchVideoKeyFrameSeq >= 0 && timecode >= lps.switchTimecodeTarget && !lps.switchTimecodeFound)
								lps.switchTimecodeFound = true;
							
							if(lps.switchTimecodeFound)
								break aPackets;
						}
						
						switch (type)
						{
							case IVHost.CONTENTTYPE_AUDIO:
								if(!receiveAudio || skipAudio)
									break;
								// The first packet of any type anchors the relative clock, e.g.
								// anchor 50000 and this packet 50200 give 200.
								if (firstPacketTC == -1)
								{
									firstPacketTC = timecode;
									packetTimecode = 0L;
								}
								else
									packetTimecode = timecode - firstPacketTC;
								if (sendOriginalTimecodes)
									packetTimecode = timecode;

								// Audio and video older than the anchor are dropped, while data
								// packets below are clamped to 0 instead.
								if (packetTimecode < 0L) // prevent negative timecodes
									break;

								amfObj = audioObj;

								lastTC = packetTimecode;
								lastAudioTC = packetTimecode;

								amfPacketSize = amfPacket.getSize();
								
								timecodes[0] += amfPacketSize;
								timecodes[1] += 1;
	
								break;
							case IVHost.CONTENTTYPE_VIDEO:
								int firstByte = amfPacket.getFirstByte();
								
								int videoCodec = FLVUtils.getVideoCodec(firstByte);
								
								// With video off, codecs 7 and 12 still pass here and are later
								// cut to their 5-byte header.
								if(!receiveVideo && (videoCodec != 7 && videoCodec != 12))
									break;
	
								boolean sendVideo = videoTCFilter == 7;
								if (!sendVideo)
									sendVideo = testVideoFrame(videoTCFilter, firstByte);
								if (sendVideo)
								{
									// A key frame ends the wait; earlier non-key frames leave
									// amfObj null and are not sent.
									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(amfPacket))
											break;
										
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(983 / 227, ""));
										waitForKeyFrame = false;
									}
									if (firstPacketTC == -1)
									{
										firstPacketTC = timecode;
										packetTimecode = 0L;
									}
									else
										packetTimecode = timecode - firstPacketTC;
									if (sendOriginalTimecodes)
										packetTimecode = timecode;

									if (packetTimecode < 0) // prevent negative timecodes
										break;

									amfObj = videoObj;

									lastTC = packetTimecode;
									lastVideoTC = packetTimecode;
	
									// The packet is cloned before truncation so the shared
									// buffered packet stays whole for other players.
									if(!receiveVideo && (videoCodec == 7 || videoCodec == 12))
									{
										int dataLen = Math.min(amfPacket.getSize(), 5);
										amfPacket = amfPacket.clone();
										amfPacket.truncatePacket(dataLen); // clone and trim the data down to the first 5 bytes for codecs 7 and 12
									}
	
									amfPacketSize = amfPacket.getSize();
									
									timecodes[2] += amfPacketSize;
									timecodes[3] += 1;
								}
								else
								{
									// Filtered video is counted in slots 6 and 7 and not sent, but
									// still enters the average packet size.
									amfPacketSize = amfPacket.getSize();
									
									timecodes[6] += amfPacketSize;
									timecodes[7] += 1;
								}
								break;
							case IVHost.CONTENTTYPE_DATA3:
							case IVHost.CONTENTTYPE_DATA:
								if (firstPacketTC == -1)
								{
									firstPacketTC = timecode;
									packetTimecode = 0L;
								}
								else
									packetTimecode = timecode - firstPacketTC;
								if (sendOriginalTimecodes)
									packetTimecode = timecode;

								if (packetTimecode < 0)
									packetTimecode = 0L;

								amfObj = dataObj;

								lastTC = packetTimecode;
								lastDataTC = packetTimecode;

								timecodes[4] += amfPacket.getSize();
								timecodes[5] += 1;
								
								break;
							default:
								// Unknown types are logged and not sent.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.concat("", 36 - 27) + amfPacket.getType());
								break;
						}
						
						// keep average packet size
						if(amfPacketSize > 0)
						{
							// The slot index wraps every 8 sizes, so the total always covers the
							// newest 8; e.g. the 9th size replaces slot 0.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)]; // subtract the oldest packet size for sliding window 
							avgPacketSizeTotal += amfPacketSize; // add the new packet size
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = amfPacketSize; // store packet size in array
							avgPacketSizeCount++; // increment array position and total packets for average determination
						}

						// A non-null amfObj means the packet passed every filter and will be
						// written on that channel.
						if (amfObj != null)
						{
							// Play start goes out with the first packet that passes, carrying
							// firstPacketTC as the start offset, or 0 with original timecodes.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									totalWritten += this.stream.getParent().sendPlayStop(outStream, packetTimecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}

								totalWritten += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), packetTimecode, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;

								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(33 - -3, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(47 - 55, ""), "", 200, this.stream.getParent().getName());

								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}

							// send play switch status
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								totalWritten += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), packetTimecode);

								// After a switch the new stream's metadata follows the switch
								// status, stamped with the current packet's timecode.
								IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
								List<AMFPacket> packets = new ArrayList<AMFPacket>();
								metaData.onStreamStart(packets, amfPacket.getAbsTimecode());
								if (packets.size() > 0)
								{
									for (AMFPacket metaPacket : packets)
										totalWritten += packetOutput(outStream, this.stream.getParent(), metaPacket, packetTimecode, dataObj, workBuffer, sendChunkSize);
								}
							}

							// The tracker records absolute source timecodes, matching the absolute
							// values the lag estimate compares them with.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = timecode;
							}
							liveTracker.lastTC = timecode;

							boolean sendVideoConfig = false;
							// The opening sequence runs only once, before the first packet that
							// passes the filters.
							if (sendFirstKeyFrame)
							{
								// first key frame of new stream
								IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();
								if (metaData != null)
								{
									List<AMFPacket> packets = new ArrayList<AMFPacket>();
									metaData.onStreamStart(packets, amfPacket.getAbsTimecode());
									if (packets.size() > 0)
									{
										ResponseFunction seekFunc = null;
										AMFDataObj seekObj = null;
										seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										seekFunc.createSeekMessage(Base64.indexOf(45 * 11, ""));
										seekFunc.setSrc(this.stream.getParent().getSrc());
										seekFunc.setType(IVHost.CONTENTTYPE_DATA);
										seekFunc.setTimecode(packetTimecode);
										
										seekObj = new AMFDataObj();
										seekObj.put(JSON.concat("", 123 + 45), new AMFDataItem(JSON.concat("", 7 - -37)));
										seekFunc.addBody(seekObj);

										totalWritten += seekFunc.write(outStream, true, sendChunkSize);

										for (AMFPacket metaPacket : packets)
											totalWritten += packetOutput(outStream, this.stream.getParent(), metaPacket, packetTimecode, dataObj, workBuffer, sendChunkSize);
									}
								}

								// check for buffer key frame - else get last key frame
								boolean lastKeyFrameFound = true;
								// A key frame found by instant-on is used, else the stream's
								// newest key frame; lastKeyFrameFound is true only in the first
								// case.
								if(bufferKeyFramePacket == null)
								{
									bufferKeyFramePacket = getLastKeyFrame(stream);
									lastKeyFrameFound = false;
								}
								
								// Without video no opening key frame is sent.
								if(!receiveVideo)
									bufferKeyFramePacket = null;
								
								if (bufferKeyFramePacket != null)
								{
									if (sendFirstVideoFrame)
									{
										// send video configuration packet
										AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(bufferKeyFramePacket.getAbsTimecode());
										if(videoConfigPacket != null)
										{
											totalWritten += packetOutput(outStream, this.stream.getParent(), videoConfigPacket, packetTimecode, amfObj, workBuffer, sendChunkSize);
										}

										sendFirstVideoFrame = false;
										sendVideoConfig = true;
									}
									
									if(sendVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket enablePacket = getEnhanceSeekPacket(this.stream.getParent(), bufferKeyFramePacket.getFirstByte(), true);
										totalWritten += packetOutput(outStream, this.stream.getParent(), enablePacket, packetTimecode, amfObj, workBuffer, sendChunkSize);
									}

									// The opening key frame is written with the current packet's
									// timecode so it lines up with the first media packet.
									timecodes[2] += bufferKeyFramePacket.getSize();
									timecodes[3] += 1;

									// writing key frame
									totalWritten += packetOutput(outStream, this.stream.getParent(), bufferKeyFramePacket, packetTimecode, videoObj, workBuffer, sendChunkSize);

									videoObj.setNew(true);
									
									int videoCodec = FLVUtils.getVideoCodec(bufferKeyFramePacket);

									// send the buffered video packets between the buffer key frame and the current packet
									if(isEnhancedSeekCapable)
									{
										// The +1 starts just after the key frame, which is already
										// written, e.g. seqStart 200 and key seq 205 at index 5
										// give 6; replay runs up to but not including the current
										// packet.
										int bufferKeyFrameStartIndex = (int)(bufferKeyFramePacket.getSeq()-seqStart+1);
										
										// if the key frame was found in the buffer then the following frames can be sent
										if(lastKeyFrameFound)
											waitForKeyFrame = false;
										
										if(lastKeyFrameFound && bufferKeyFrameStartIndex >= 0 && bufferKeyFrameStartIndex < playPacketsLen)
										{
											AMFPacket bufAmfPacket;
											int cnt = 0;
											for(int j = bufferKeyFrameStartIndex; j < i; j++)
											{
												bufAmfPacket = (AMFPacket)playPackets.get(j);
												if(bufAmfPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
													continue;

												// For codecs 7 and 12 every replayed frame goes out
												// at the current timecode, so its 24-bit offset at
												// bytes 2 to 4 is shifted by its distance from the
												// current packet, e.g. offset 0, packet 9960,
												// current 10000 gives -40.
												if ((videoCodec == 7 || videoCodec == 12) && bufAmfPacket.getSize() >= 5)
												{
													// TC update
													bufAmfPacket = bufAmfPacket.clone(true);
													byte data[] = bufAmfPacket.getData();
													long hTC = FLVUtils.getVideoTimecodeOffset(data);
													int tc = (int)(hTC+(bufAmfPacket.getAbsTimecode()-amfPacket.getAbsTimecode()));
													BufferUtils.intToByteArray(tc, data, 2, 3);
												}
												else if(FLVUtils.getFrameType(bufAmfPacket.getFirstByte()) == 3)
													continue;

												timecodes[2] += bufAmfPacket.getSize();
												timecodes[3] += 1;

												totalWritten += packetOutput(outStream, this.stream.getParent(), bufAmfPacket, packetTimecode, videoObj, workBuffer, sendChunkSize);
												cnt++;
											}
										}
									}

									if(sendVideoConfig && isEnhancedSeekCapable)
									{
										AMFPacket disablePacket = getEnhanceSeekPacket(this.stream.getParent(), bufferKeyFramePacket.getFirstByte(), false);
	                                	totalWritten += packetOutput(outStream, this.stream.getParent(), disablePacket, packetTimecode, amfObj, workBuffer, sendChunkSize);
									}
									sendVideoConfig = false;
								}

								// Lag tracking starts with this batch, so trackers from before the
								// opening key frame are ignored.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if(lastReceiveAudio != receiveAudio)
							{
								// send seek for the audio data so the audio data ends up in sync
								if(receiveAudio)
									totalWritten += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), packetTimecode);

								// then send audio packet to toggle audio on
								AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
								if (audioPacket != null)
								{
									timecodes[0] += 0;
									timecodes[1] += 1;
		
									totalWritten += packetOutput(outStream, this.stream.getParent(), audioPacket, packetTimecode, audioObj, workBuffer, sendChunkSize);
								}
								lastReceiveAudio = receiveAudio;
							}
							
							// send audio/video header first if needed
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (type == IVHost.CONTENTTYPE_AUDIO && sendFirstAudioFrame)
								{
									AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										timecodes[0] += 0;
										timecodes[1] += 1;

										totalWritten += packetOutput(outStream, this.stream.getParent(), audioPacket, packetTimecode, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
									}

									AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if(audioConfigPacket != null)
										totalWritten += packetOutput(outStream, this.stream.getParent(), audioConfigPacket, packetTimecode, amfObj, workBuffer, sendChunkSize);

									sendFirstAudioFrame = false;
								}
								else if (type == IVHost.CONTENTTYPE_VIDEO && sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if(videoConfigPacket != null)
										totalWritten += packetOutput(outStream, this.stream.getParent(), videoConfigPacket, packetTimecode, amfObj, workBuffer, sendChunkSize);

									sendFirstVideoFrame = false;
									sendVideoConfig = true;
								}
							}

							// The first 30 packets of each type keep resetting the baseline; after
							// that each packet logs its drift against wall time.
							if(timecodeDebug != null)
							{
								now = System.currentTimeMillis();
								if(type == IVHost.CONTENTTYPE_AUDIO)
								{
									if(timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = now;
										timecodeDebug.audioFirstTC = packetTimecode;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = packetTimecode;
									}
									else
									{
										int headerByte2 = (amfPacket.getFirstByte()&0xff);
										String headerByte2Str = StringUtils.intToHexStr(headerByte2, 2);
										
										String pSize = StringUtils.intToStr(amfPacket.getSize(), 5);
										
										// E.g. start 1000, first timecode 0, packet 5000, now 5800
										// give a drift of 200, meaning the packet is 200 ms ahead
										// of real time.
										long dClock = timecodeDebug.audioStartTime+(packetTimecode-timecodeDebug.audioFirstTC)-now;
										String dClockStr = dClock+"";
										if(dClock > 0)
											dClockStr = " "+dClock;
										
										long tDiff = packetTimecode-timecodeDebug.audioLastTC;
										
										String str = Base64.indexOf(157 / 44, "") + this.stream.getParent().getContextStr() + Base64.indexOf(685 / 116, "") + headerByte2Str + Base64.indexOf(-9 - -27, "") + pSize + JSON.concat("", 1329 / 223) + packetTimecode + "" + tDiff + "" + now + "" + dClockStr;
										if(isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(str);
										else
											WMSLoggerFactory.getLogger(null).info(str);
										
										timecodeDebug.audioLastTC = packetTimecode;
									}
								}
								else if(type == IVHost.CONTENTTYPE_VIDEO)
								{
									if(timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = now;
										timecodeDebug.videoFirstTC = packetTimecode;
										timecodeDebug.videoLastTC = packetTimecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										int headerByte2 = (amfPacket.getFirstByte()&0xff);
										String headerByte2Str = StringUtils.intToHexStr(headerByte2, 2);
										
										String pSize = StringUtils.intToStr(amfPacket.getSize(), 5);
										
										long dClock = timecodeDebug.videoStartTime+(packetTimecode-timecodeDebug.videoFirstTC)-now;
										String dClockStr = dClock+"";
										if(dClock > 0)
											dClockStr = " "+dClock;
										
										long tDiff = packetTimecode-timecodeDebug.videoLastTC;
										
										String str = JSON.concat("", -38 - -1) + this.stream.getParent().getContextStr() + Base64.indexOf(107 + 93, "") + headerByte2Str + JSON.concat("", 29 * 27) + pSize + JSON.concat("", 271 / 41) + packetTimecode + "" + tDiff + "" + now + "" + dClockStr;
										if(isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(str);
										else
											WMSLoggerFactory.getLogger(null).info(str);
										
										timecodeDebug.videoLastTC = packetTimecode;
									}
								}
							}

							// This bracket applies only when the video configuration was sent for
							// this very packet in the header step above.
							if(sendVideoConfig && isEnhancedSeekCapable)
							{
								AMFPacket enablePacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), true);
								totalWritten += packetOutput(outStream, this.stream.getParent(), enablePacket, packetTimecode, amfObj, workBuffer, sendChunkSize);
							}
							
							totalWritten += packetOutput(outStream, this.stream.getParent(), amfPacket, packetTimecode, amfObj, workBuffer, sendChunkSize);

							if(sendVideoConfig && isEnhancedSeekCapable)
							{
								AMFPacket disablePacket = getEnhanceSeekPacket(this.stream.getParent(), amfPacket.getFirstByte(), false);
	                        	totalWritten += packetOutput(outStream, this.stream.getParent(), disablePacket, packetTimecode, amfObj, workBuffer, sendChunkSize);
							}
						}

						// Recorded for every packet handled, including dropped ones, so dropped
						// packets are not revisited next pass.
						sequenceNum = amfPacket.getSeq();

						// Play stops once the relative timecode reaches the requested length,
						// rounded, e.g. playLen 5000.4 stops at 5000.
						if (playLen > 0)
						{
							if (packetTimecode >= Math.round(playLen))
							{
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.concat("", 645 / 116), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}

								totalWritten += this.stream.getParent().sendPlayStatus(outStream, packetTimecode, 2, 0, 0);
								totalWritten += this.stream.getParent().sendPlayStop(outStream, packetTimecode, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
					}
					
					// Key-only or no-video filtering means the next inter frame may lack a
					// reference, so play waits for a key frame.
					if(videoTCFilter == 0 || videoTCFilter == 1)
						waitForKeyFrame = true;

					if(sequenceNum != -1)
						lastSeq = sequenceNum;
				}
			} // end else - playPacketsLen == 0
			
			// The average is only trusted after more than 16 sizes; e.g. 8 sizes totalling 3200
			// give 400, below the default 500, which turns reference writes off. A threshold of 0
			// or below leaves the flag alone.
			long avgPacketSize = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length<<1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}

			if(isDebugLog)
			{
				now = System.currentTimeMillis();
				long diff = 0L;
				if(lastSendTime == -1)
					diff = 0L;
				else
					diff = now-lastSendTime;
				lastSendTime = now;
				
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(260 / 79, "") + this.stream.getParent().getClientId()+JSON.concat("", 1440 / 211)+totalWritten+""+avgPacketSize+JSON.concat("", 789 / 161)+videoTCFilter+JSON.concat("", -65 - 60)+diff+Base64.indexOf(461 / 99, "")+timecodeOffset + JSON.concat("", 477 / 85) + referenceWrite);
			}

			// A tracker exists only when something was sent; its total includes control messages
			// as well as media bytes.
			if(liveTracker != null)
			{
				liveTracker.totalLen = totalWritten;
				lastSentLiveTracker = liveTracker;
				ClientResponseTracker pendingTracker = clientWriteListener.getPendingTracker();
				pendingTracker.putInfo(trackerKey, liveTracker);
			}
		}
		
		return totalWritten;
	}

	/**
	 * A playLen of exactly 0 sends only the key frame, any other value plays continuously.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[])
	{
		if (playLen == 0)
			return playKeyFrame(stream, outStream, audioObj, videoObj, dataObj, timecodes);
		else
			return playAll(stream, outStream, audioObj, videoObj, dataObj, timecodes);
	}

	/**
	 * Looks up the source by the parent's current name, so after a switch rename this finds the
	 * new stream; none found writes nothing.
	 */
	@Override
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long timecodes[])
	{
		int totalWritten = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			totalWritten += play(stream, outStream, audioObj, videoObj, dataObj, timecodes);

		return totalWritten;
	}

	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		
		return true;
	}

	/**
	 * Reports whether the source exists; stream-not-found is sent only on the first failed lookup
	 * until resetInternal re-arms it.
	 */
	@Override
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if(stream == null)
		{
			if(sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return stream != null;
	}

	@Override
	public void shutdown()
	{
	}

	/**
	 * Only rewinds lastSeq, so the next pass starts at the head of the buffer with all other state
	 * kept.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns the player to its just-created play state under the lock, dropping any pending
	 * switch.
	 */
	protected void resetInternal(boolean streamPublished, boolean setPacketPos)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1L;

			waitForKeyFrame = true;
			lastTCOffset = 0L;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1L;

			liveSwitch.set(null);

			sendPlaySwitch = false;

			// Positioning at the newest packet makes the next pass skip everything already
			// buffered; instant-on, which needs a startIndex inside the list, is skipped until new
			// packets arrive.
			if(setPacketPos)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket amfPacket = getLastPacket(stream);
					if (amfPacket != null)
						lastSeq = amfPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Logs a pending stop with the last timecode, then resets without repositioning, so play
	 * restarts at the head of the buffer.
	 */
	@Override
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(164 / 39, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.concat("", -31 - -56), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}
	
	/**
	 * Like resetNoLookup, but repositions lastSeq at the newest buffered packet.
	 */
	@Override
	public void reset(boolean streamPublished)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(11 * 7, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.indexOf(-14 - 59, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(streamPublished, true);
	}

	/**
	 * Seeking, pausing and the other control calls below have no effect on this player.
	 */
	@Override
	public void seek(int timecode)
	{
	}

	@Override
	public void interruptPlay()
	{
	}

	@Override
	public void startPlay()
	{
	}

	@Override
	public void switchPlay()
	{
	}

	@Override
	public void pause(int pause, long timecode)
	{
	}
	
	@Override
	public void pauseRaw(int pause, long timecode)
	{
	}

	@Override
	public void setBufferTime(int value)
	{
 	}

	@Override
	public void stopName(String name, String param2, String param3, String param4, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * The new name is mapped through the media caster rules when the stream type's property says
	 * so, then stored as a pending switch that playAll acts on later.
	 */
	@Override
	public void switchName(String name, String param2, String param3, String param4, double playStart, double playLen, int playTransition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String streamType = this.stream.getParent().getStreamType();
		
        boolean isMediaCaster = false;
        StreamItem sTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (sTypeItem != null)
        	isMediaCaster = sTypeItem.getProperties().getPropertyBoolean(Base64.indexOf(289 / 57, ""), isMediaCaster);
        
		if (isMediaCaster)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), name);
		
		// A newer request replaces any switch still pending.
		liveSwitch.set(new LivePlayerSwitch(name, param2, playTransition));
	}

	/**
	 * Only the play range and transition are kept; they take effect on the next play call.
	 */
	@Override
	public void setName(String name, String param2, String param3, String param4, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	/**
	 * Publishes the last sent timecode, clamped to 0, only if no value is set yet.
	 */
	@Override
	public void updateLoggingValues()
	{
		long t = lastTC;
		if (t < 0)
			t = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.indexOf(44 + 53, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(59 + 27, ""), new Long(t));
	}

	/**
	 * A live player has no fixed length or size, so both report 0.
	 */
	@Override
	public double length()
	{
		return 0.0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * Lag in ms from the most recent pass that had new packets, 0 after reset.
	 */
	@Override
	public long getLastTimecodeOffset()
	{
    	return lastTCOffset;
    }

	@Override
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	@Override
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	@Override
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	@Override
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
