/*
 * Assembles audio, video and data packets that arrive in fragments from a published stream, queues
 * each complete packet, and hands time-ordered batches to a MediaStreamRecordWriter that runs on a
 * single-thread executor. The add*Data methods fill a ByteBuffer until the declared packet size is
 * reached. The write*Packet methods then turn the absolute timecode into a delta, enqueue a
 * RecordPacket and call commitReady. commitReady releases packets older than a buffer window,
 * merging the three queues by sortTime, after trimLeadingPackets has dropped whatever precedes the
 * chosen starting video keyframe. publish drains the rest with commitAll, waits for the writer,
 * keeps its duration and clears state through resetRecord; the queues share lock and the codec ids
 * share codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{

	public static final boolean DEFAULT_DEBUGRECORDWRITES = false;
	/**
	 * Default cap on packets waiting in each queue; a cap of zero or less means no limit in the
	 * write methods.
	 */
	public static final int     DEFAULT_MAXWAITINGPACKETS = 100000;
	/**
	 * Default minimum age in milliseconds a queued packet must reach before commitReady releases
	 * it.
	 */
	public static final int     DEFAULT_MINBUFFERTIME = 5 * 1000;
	
	public static final boolean DEFAULT_VERSIONFILE = false;
	public static final boolean DEFAULT_WAITFORVIDEOKEYFRAME = true;
	public static final boolean DEFAULT_AUDIOWAITFORVIDEOKEYFRAME = false;
	public static final boolean DEFAULT_DATAWAITFORVIDEOKEYFRAME = false;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_SKIPKEYFRAMEIFNOAUDIO = true;
	/**
	 * Milliseconds by which the first audio after a keyframe may trail it before that keyframe is
	 * skipped as a start point.
	 */
	public static final int     DEFAULT_SKIPKEYFRAMEIFNOAUDIOTOLERANCE = 150;
	/**
	 * Largest distance in milliseconds past the first queued keyframe that the keyframe skip may
	 * move the start point.
	 */
	public static final int     DEFAULT_SKIPKEYFRAMEIFNOAUDIOMAXDROPTIME = 4000;
	
	/**
	 * One complete packet waiting to be committed. The write methods pass the FLV tag type numbers
	 * 8, 9 and 18 as type, and the checks below compare type with the IVHost content-type
	 * constants. sortTime holds the absolute timecode used to order packets across queues.
	 * timecode holds the value the writer will get: absolute for the first packet of a type, a
	 * delta after that. arrival is the wall-clock time used to measure buffer age, and index is
	 * the queue position filled in by trimLeadingPackets.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int    type = -1;
		int    dataType = -1;
		long   sortTime = -1;
		long   timecode = -1;
		long   arrival = -1;
		int    index = -1;
		
		public RecordPacket(int type, ByteBuffer buffer, long sortTime, long timecode, int dataType)
		{
			this.type = type;
			this.buffer = buffer;
			this.sortTime = sortTime;
			this.timecode = timecode;
			this.dataType = dataType;
			arrival = System.currentTimeMillis();
		}
		
		public RecordPacket(int type, ByteBuffer buffer, long sortTime, long timecode)
		{
			this(type, buffer, sortTime, timecode, -1);
		}
		
		/**
		 * Only audio packets are inspected; FLVUtils decides whether the payload is codec
		 * configuration rather than media.
		 */
		final boolean isAudioCodecConfig()
		{
			boolean ret = false;
			if (type == IVHost.CONTENTTYPE_AUDIO)
				ret = FLVUtils.isAudioCodecConfig(buffer);
			return ret;
		}
		
		/**
		 * Only video packets are inspected, so a data or audio packet always answers false.
		 */
		final boolean isVideoCodecConfig()
		{
			boolean ret = false;
			if (type == IVHost.CONTENTTYPE_VIDEO)
				ret = FLVUtils.isVideoCodecConfig(buffer);
			return ret;
		}
		
		/**
		 * Used by trimLeadingPackets to find candidate start points; non-video packets answer
		 * false.
		 */
		final boolean isVideoKeyFrame()
		{
			boolean ret = false;
			if (type == IVHost.CONTENTTYPE_VIDEO)
				ret = FLVUtils.isVideoKeyFrame(buffer);
			return ret;
		}
	}

	/**
	 * A batch of packets removed from the queues for one writeCommit call. The lists are created
	 * on the first add, so isInited tells whether the batch holds anything. firstTime keeps the
	 * sortTime of the first packet added, and writeCommit uses it as the recording's startTime on
	 * the first batch.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean inited = false;
		long firstTime = -1;
		
		/**
		 * Idempotent, so each add method can call it before every insert.
		 */
		public void init()
		{
			if (!inited)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				inited = true;
			}
		}
		
		public void addAudio(RecordPacket rp)
		{
			init();
			audio.add(rp);
			if (firstTime < 0)
				firstTime = rp.sortTime;
		}
		
		public void addVideo(RecordPacket rp)
		{
			init();
			video.add(rp);
			if (firstTime < 0)
				firstTime = rp.sortTime;
		}
		
		public void addData(RecordPacket rp)
		{
			init();
			data.add(rp);
			if (firstTime < 0)
				firstTime = rp.sortTime;
		}
		
		public boolean isInited()
		{
			return inited;
		}
	}
	
	/**
	 * Source of properties, buffer time, file extension, output file and the context string used
	 * in log lines.
	 */
	IMediaStream stream = null;
	
    /**
     * Packet being assembled from fragments, allocated at the declared size on the first fragment
     * and set back to null once the packet is handed on or discarded.
     */
    private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Complete packets waiting to be committed, one queue per type, each in arrival order;
	 * resetRecord replaces them with new lists under lock.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();


	/**
	 * Packets queued since the last reset; commitReady reads videoPacketCount.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Monitor guarding the three packet queues and their counts.
	 */
	private Object lock = new Object();
	
	/**
	 * Absolute timecode of the previous packet of each type, -1 before the first, used to compute
	 * the deltas stored in RecordPacket.timecode.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * True until the first batch is handed to the writer; its value is passed as firstCommit.
	 */
	private boolean firstWrite = true;
	/**
	 * Whether the first committed packet of each type has already been rebased onto startTime in
	 * writeCommit.
	 */
	private boolean audioTimeBaseSet = false;
	private boolean videoTimeBaseSet = false;
	private boolean dataTimeBaseSet = false;
	/**
	 * sortTime of the first packet of the first committed batch, -1 until then.
	 */
	private long startTime = -1;
	/**
	 * The leading-packet trim runs while this is true and clears it, so it happens once.
	 */
	private boolean trimPending = true;
	
	/**
	 * Recorded length in milliseconds, taken from the writer when publish finishes.
	 */
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * Packets are queued only while this is true; publish clears it in its finally block.
	 */
	private boolean publishing = true;
	/**
	 * Commits return early until startPublishing sets this.
	 */
	private boolean publishStarted = false;
	/**
	 * Separate monitor for the codec ids, so the getters never contend with the packet queues.
	 */
	private Object codecLock = new Object();
	/**
	 * Codec ids taken from the first byte of the most recent complete packet, -1 until one is
	 * seen.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Shared by all three queues, so at most one overflow warning is logged until resetRecord.
	 */
	private boolean warnOnOverflow = true;
	
	private boolean debugRecordWrites = DEFAULT_DEBUGRECORDWRITES;
	private int maxWaitingPackets = DEFAULT_MAXWAITINGPACKETS;
	private int minBufferTime = DEFAULT_MINBUFFERTIME;

	private boolean versionFile = DEFAULT_VERSIONFILE;
	private boolean waitForVideoKeyFrame = DEFAULT_WAITFORVIDEOKEYFRAME;
	private boolean audioWaitForVideoKeyFrame = DEFAULT_AUDIOWAITFORVIDEOKEYFRAME;
	private boolean dataWaitForVideoKeyFrame = DEFAULT_DATAWAITFORVIDEOKEYFRAME;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;
	private boolean skipKeyFrameIfNoAudio = DEFAULT_SKIPKEYFRAMEIFNOAUDIO;
	private int     skipKeyFrameIfNoAudioTolerance = DEFAULT_SKIPKEYFRAMEIFNOAUDIOTOLERANCE;
	private int     skipKeyFrameIfNoAudioMaxDropTime = DEFAULT_SKIPKEYFRAMEIFNOAUDIOMAXDROPTIME;
	
	/**
	 * Stores the stream only; init must run before packets arrive for the stream properties to
	 * apply.
	 */
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Loads each setting from the stream properties, keeping the current value when the key is
	 * absent. versionFile is read under two keys, and the second lookup uses the first result as
	 * its default, so the second key wins when both are set.
	 */
	public void init()
	{
    	publishing = true;
    	
    	WMSProperties props = stream.getProperties();
    	if (props != null)
    	{
        	debugRecordWrites = props.getPropertyBoolean(JSON.concat("", 57 * 23), debugRecordWrites);

			versionFile = props.getPropertyBoolean(JSON.concat("", 1157 / 237), versionFile);
        	versionFile = props.getPropertyBoolean(Base64.indexOf(41 * 63, ""), versionFile);
        	
        	waitForVideoKeyFrame = props.getPropertyBoolean(Base64.indexOf(51 * 53, ""), waitForVideoKeyFrame);
        	audioWaitForVideoKeyFrame = props.getPropertyBoolean(Base64.indexOf(103 - 99, ""), audioWaitForVideoKeyFrame);
        	dataWaitForVideoKeyFrame = props.getPropertyBoolean(JSON.concat("", 101 - 46), dataWaitForVideoKeyFrame);
        	useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.concat("", 49 + 76), useCalculatedAudioTimecodes);
        	skipKeyFrameIfNoAudio = props.getPropertyBoolean(JSON.concat("", 9 * 19), skipKeyFrameIfNoAudio);
        	skipKeyFrameIfNoAudioTolerance = props.getPropertyInt(Base64.indexOf(23 + 68, ""), skipKeyFrameIfNoAudioTolerance);
        	skipKeyFrameIfNoAudioMaxDropTime = props.getPropertyInt(Base64.indexOf(10 - -2, ""), skipKeyFrameIfNoAudioMaxDropTime);

        	maxWaitingPackets = props.getPropertyInt(JSON.concat("", 304 / 58), maxWaitingPackets);
        	minBufferTime = props.getPropertyInt(JSON.concat("", 807 / 123), minBufferTime);
    	}
	}

	/**
	 * One core thread, one maximum thread and an unbounded queue, so writer tasks run one at a
	 * time on one thread.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
   			executor = new ThreadPoolExecutor( 1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>() );
		return executor;
	}
	
	/**
	 * shutdown lets tasks already submitted finish but does not wait for them; the reference is
	 * dropped so that the next getExecutor builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(28 - 57, "") + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Chooses the writer by the stream's lowercase file extension through the virtual host's media
	 * writer registry.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		
		// Passing false with waitForKeyFrame and audioWaitForKeyFrame.  These audio/video wait states are handled before data is written to the file.
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(false);
		mediaWriter.setAudioWaitForVideoKeyFrame(false);
		mediaWriter.setDataWaitForVideoKeyFrame(false);
		// Audio timecode calculation is the only wait or timing setting forwarded unchanged to the
		// writer.
		mediaWriter.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes);

		return mediaWriter;
	}

	/**
	 * A previous publish leaves publishing false, so a new session first clears the queues and
	 * drops the old writers.
	 */
	public void startPublishing()
	{
		if (publishing == false)
			resetRecord();
		publishing = true;
		publishStarted = true;
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Only the queues and counts are swapped under lock; the other fields are reset outside it.
	 * Dropping mediaWriter and recordWriter makes the next ensureWriter create a new writer.
	 * duration is kept, so it stays readable after publish.
	 */
	public void resetRecord()
	{
		synchronized(lock)
		{
    		audioPackets = new LinkedList<RecordPacket>();
    		videoPackets = new LinkedList<RecordPacket>();
    		dataPackets = new LinkedList<RecordPacket>();
    		
    		audioPacketCount = 0;
    		videoPacketCount = 0;
    		dataPacketCount = 0;
		}
		warnOnOverflow = true;
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		firstWrite = true;
		audioTimeBaseSet = false;
		videoTimeBaseSet = false;
		dataTimeBaseSet = false;
		startTime = -1;
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Creates the writers lazily on the first fragment of a session. On failure the error is
	 * logged, and the commit paths, which see a null recordWriter, return without writing.
	 */
	private final void ensureWriter() {
		if (mediaWriter != null)
			return;
		try {
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			// A new writer starts a new recording, so the previous length is cleared.
			duration = 0;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(-38 - 17, ""), e);
		}
	}
	
	/**
	 * Discards a partial video packet with a warning, so the next addVideoData starts a new
	 * packet.
	 */
	public void startVideoPacket() {
		if (videoBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(91 - 63, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends one fragment of len bytes to a packet of numBytes total and writes the packet when
	 * the last byte arrives. For example, a 3000-byte packet sent as 1024, 1024 and 952 bytes
	 * reaches position 3000 on the third call. Any exception, including a fragment that overruns
	 * the buffer, is logged.
	 */
	public void addVideoData(byte[] buffer, int pos, int len, int numBytes, long timecode)
	{
		ensureWriter();
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(numBytes);
			
			videoBuffer.put(buffer, pos, len);
			
			// check if this is the end of the packet and if so write it
			if (videoBuffer.position() == numBytes)
			{
		        if (numBytes > 0)
		        {
		           	// In an FLV video tag body the low four bits of the first byte are the codec
		           	// id.
		           	int videoCodecId = videoBuffer.get(0) & 0x0F;
		           	synchronized(codecLock) {
		           		this.videoCodecId = videoCodecId;
		           	}
		        }
				writeVideoPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 31 * 17), e);
		}
	}
	
	public void startDataPacket() {
		if (dataBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(92 - 75, ""));
			dataBuffer = null;
		}
	}

	@SuppressWarnings("unchecked")
	public void addDataData(byte[] buffer, int pos, int len, int numBytes, long timecode)
	{
		ensureWriter();
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(numBytes);
			
			dataBuffer.put(buffer, pos, len);
			
			// check if this is the end of the packet and if so write it
			if (dataBuffer.position() == numBytes)
			{
				boolean dataPacket = true;
				try
				{
					// an AMF data frame whose properties go to the writer's metadata instead of the packet queue
					dataBuffer.flip();	// limit=position, position=0
					// The backing array has exactly numBytes bytes because the buffer was
					// allocated at the packet size.
					byte[] byteArray = dataBuffer.array();
					if (byteArray != null && byteArray.length > 0)
					{
						int pos0 = 0;
						// A leading zero byte is skipped before AMF parsing starts.
						if (byteArray[0] == 0x00)
							pos0++;
						
						AMFDataList amfDataList = new AMFDataList(byteArray, pos0, byteArray.length-pos0);
						// Requires at least three AMF entries, the first two being strings (AMF0
						// type 2), which are then compared with the expected command and name.
						if (amfDataList.size() >= 3 && amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2)
						{
							String cmd = amfDataList.getString(0);
							String dataType = amfDataList.getString(1);
							if (cmd.equals(Base64.indexOf(67 - 21, "")) && dataType.equals(Base64.indexOf(31 * 7, "")))
							{
								dataPacket = false;
								
								// AMF0 type 3 is an object and type 8 an ECMA array; both expose
								// keyed properties that are copied one by one.
								if (amfDataList.get(2).getType() == 3)
								{
									AMFDataObj metaData = (AMFDataObj)amfDataList.get(2);
									for (String key : (List<String>)(List)metaData.getKeys())
									{
										AMFData item = metaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, item);
									}
								}
								else if (amfDataList.get(2).getType() == 8)
								{
									AMFDataMixedArray metaData = (AMFDataMixedArray)amfDataList.get(2);
									for (String key : (List<String>)(List)metaData.getKeys())
									{
										AMFData item = metaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, item);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(661 / 131, ""), e);
				}
				// writeDataPacket clears dataBuffer itself, so only the metadata branch needs to
				// clear it here.
				if (dataPacket)
					writeDataPacket(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(667 / 195, ""), e);
		}
	}
	
	public void startAudioPacket() {
		if (audioBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(118 + 105, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, except that an empty fragment skips the put.
	 */
	public void addAudioData(byte[] buffer, int pos, int len, int numBytes, long timecode)
	{
		ensureWriter();
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(numBytes);

			if (len > 0)
				audioBuffer.put(buffer, pos, len);

			// check if this is the end of the packet and if so write/commit it
			if (audioBuffer.position() == numBytes)
			{
		        if (numBytes > 0)
		        {
		        	// In an FLV audio tag body the high four bits of the first byte are the sound
		        	// format id.
		        	int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0f;
		           	synchronized(codecLock) {
		           		this.audioCodecId = audioCodecId;
		           	}
		        }
		           	
				writeAudioPacket(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(54 + 10, ""), e);
		}
	}

	/**
	 * Stores the delta from the previous video timecode, keeping the absolute value as sortTime.
	 * For example, timecodes 1000, 1033 and 1066 queue as timecode 1000, 33, 33 with sortTime
	 * 1000, 1033, 1066. lastVideoTime advances even when the packet is dropped for not publishing
	 * or for a full queue. Every queued packet triggers a commitReady check.
	 */
	private final void writeVideoPacket(long timecode)
	{
		boolean firstPacket = (lastVideoTime == -1);
		long calculatedTime = lastVideoTime == -1 ? 0 : timecode - lastVideoTime;
		long ts = firstPacket ? timecode : calculatedTime;
		lastVideoTime = timecode;
		
		if (publishing == true)
		{
			// Resets the position to zero so the writer reads the packet from its first byte; the
			// limit stays at the packet size.
			videoBuffer.rewind();
			if (maxWaitingPackets <= 0 || videoPackets.size() < maxWaitingPackets) {
				RecordPacket rp = new RecordPacket(9, videoBuffer, timecode, ts);
				videoPackets.add(rp);
				videoPacketCount++;
			}
			else if (maxWaitingPackets > 0 && warnOnOverflow) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(59 * 57, "")+stream.getContextStr()+JSON.concat("", 96 - 61) + maxWaitingPackets + ""+videoPackets.size());
				warnOnOverflow = false;
			}
			commitReady();
		}
		// ensure that packet is cleared after usage
		videoBuffer = null;
	}	

	/**
	 * Same delta and queueing rule as video, also recording the stream data type with the packet.
	 */
	private final void writeDataPacket(long timecode, int dataType)
	{
		boolean firstPacket = (lastDataTime == -1);
		long calculatedTime = lastDataTime == -1 ? 0 : timecode - lastDataTime;
		long ts = firstPacket ? timecode : calculatedTime;
		lastDataTime = timecode;
		
		if (publishing == true)
		{
			dataBuffer.rewind();
			if (maxWaitingPackets <= 0 || dataPackets.size() < maxWaitingPackets) {
				RecordPacket rp = new RecordPacket(18, dataBuffer, timecode, ts, dataType);
				dataPackets.add(rp);
				dataPacketCount++;
			}
			else if (maxWaitingPackets > 0 && warnOnOverflow) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.concat("", 55 * 45)+stream.getContextStr()+JSON.concat("", 878 / 239) + maxWaitingPackets + ""+dataPackets.size());
				warnOnOverflow = false;
			}
			commitReady();
		}
		// ensure that packet is cleared after usage
		dataBuffer = null;
	}	

	/**
	 * Same delta rule as video. The queue is changed under lock, and the overflow warning is
	 * decided inside the lock but logged after it is released.
	 */
	private final void writeAudioPacket(long timecode)
	{
		boolean firstPacket = (lastAudioTime == -1);
		long calculatedTime = lastAudioTime == -1 ? 0 : timecode - lastAudioTime;
		long ts = firstPacket ? timecode : calculatedTime;
		lastAudioTime = timecode;

		if (publishing == true)
		{
			audioBuffer.rewind();
			boolean warnOnce = false;
			synchronized(lock) {
				if (maxWaitingPackets <= 0 || audioPackets.size() < maxWaitingPackets) {
					RecordPacket rp = new RecordPacket(8, audioBuffer, timecode, ts);
					audioPackets.add(rp);
					audioPacketCount++;
				}
				else if (maxWaitingPackets > 0) {
					warnOnce = true;
				}
			}
			if (warnOnce && warnOnOverflow) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(608 / 146, "")+stream.getContextStr()+Base64.indexOf(695 / 135, "") + maxWaitingPackets + ""+audioPackets.size());
				warnOnOverflow = false;
			}
			commitReady();
		}
		// ensure that packet is cleared after usage
		audioBuffer = null;
	}
	
	/**
	 * Final drain used by publish. It runs the one-time trim if it is still pending, then moves
	 * every queued packet, whatever its age, into one batch in sortTime order and sends it as the
	 * final commit. It returns early if publishing never started, no writer exists or all queues
	 * are empty.
	 */
	private final void commitAll() {
		ensureWriter();
		MediaStreamRecordWriter writer = recordWriter;
		int audioCount = 0;
		int videoCount = 0;
		int dataCount = 0;
		synchronized(lock) {
			audioCount = audioPackets.size();
			videoCount = videoPackets.size();
			dataCount = dataPackets.size();
			if (publishStarted == false || writer == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;
		}
		
		try {
			synchronized(lock) {
				if (trimPending) {
					trimLeadingPackets();
					trimPending = false;
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(13 * 27, ""), e);
		}
		
		CommitData commitData = new CommitData();
		
		try {
 			synchronized(lock) {
 	 			audioCount = audioPackets.size();
 	 			videoCount = videoPackets.size();
 	 			dataCount = dataPackets.size();
 	 			
 	 			// Repeatedly takes the queue head with the smallest sortTime; an empty queue
 	 			// counts as Long.MAX_VALUE. Ties go to data, then audio, then video: with audio
 	 			// and video heads at 100 and data at 120, audio is taken. The loop ends when all
 	 			// three queues are empty.
 	 			while(true) {
 	 				long minSortTimeAudio = 0;
 	 				long minSortTimeVideo = 0;
 	 				long minSortTimeData = 0;
 	 				if (audioCount > 0)
 	 					minSortTimeAudio = audioPackets.get(0).sortTime; 
 	 				else
 	 					minSortTimeAudio = Long.MAX_VALUE;
 	 				if (videoCount > 0)
 	 					minSortTimeVideo = videoPackets.get(0).sortTime; 
 	 				else
 	 					minSortTimeVideo = Long.MAX_VALUE;
 	 				if (dataCount > 0)
 	 					minSortTimeData = dataPackets.get(0).sortTime; 
 	 				else
 	 					minSortTimeData = Long.MAX_VALUE;
 	 				if (dataCount > 0 && (minSortTimeData <= minSortTimeVideo && minSortTimeData <= minSortTimeAudio)) {
 	 					RecordPacket rp = dataPackets.remove(0);
 	 					dataCount--;
 	 					commitData.addData(rp);
 	 				}
 	 				else if (audioCount > 0 && (minSortTimeAudio <= minSortTimeVideo && minSortTimeAudio <= minSortTimeData)) {
 	 					RecordPacket rp = audioPackets.remove(0);
 	 					audioCount--;
 	 					commitData.addAudio(rp);
 	 				}
 	 				else if (videoCount > 0 && (minSortTimeVideo <= minSortTimeAudio && minSortTimeVideo <= minSortTimeData)) {
 	 					RecordPacket rp = videoPackets.remove(0);
 	 					videoCount--;
 	 					commitData.addVideo(rp);
 	 				}
 	 				else {
 	 					break;
 	 				}
 	 			}
 	 		}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(27 - 28, ""), e);
		}

		if (commitData.isInited()) {
			// Marks this batch as the last one for the writer.
			boolean finalFlush = true;
			boolean firstFlush = firstWrite;
			firstWrite = false;
			writeCommit(writer, commitData, firstFlush, finalFlush);
		}
	}
	
	// true when the oldest queued packet has waited longer than minBufferTime, or any queue head longer than maxBufferTime
	private final boolean shouldFlush(long commitTime, int minBufferTime, int maxBufferTime) {
		boolean ret = false;
		synchronized(lock) {
 			// The caller may already hold lock; Java monitors are reentrant, so this nested lock
 			// does not block.
 			int currentAudioCount = audioPackets.size();
 			int currentVideoCount = videoPackets.size();
 			int currentDataCount = dataPackets.size();
 			if (currentAudioCount > 0 || currentVideoCount > 0 || currentDataCount > 0) {
 				long audioPacketTime = 0;
 				long videoPacketTime = 0;
 				long dataPacketTime = 0;
 				if (currentAudioCount > 0)
 					audioPacketTime = commitTime - audioPackets.get(0).arrival;		
 				if (currentVideoCount > 0)
 					videoPacketTime = commitTime - videoPackets.get(0).arrival;		
 				if (currentDataCount > 0)
 					dataPacketTime = commitTime - dataPackets.get(0).arrival;		
 				long minSortTimeAudio = 0;
 				long minSortTimeVideo = 0;
 				long minSortTimeData = 0;
 				if (currentAudioCount > 0)
 					minSortTimeAudio = audioPackets.get(0).sortTime; 
 				else
 					minSortTimeAudio = Long.MAX_VALUE;
 				if (currentVideoCount > 0)
 					minSortTimeVideo = videoPackets.get(0).sortTime; 
 				else
 					minSortTimeVideo = Long.MAX_VALUE;
 				if (currentDataCount > 0)
 					minSortTimeData = dataPackets.get(0).sortTime; 
 				else
 					minSortTimeData = Long.MAX_VALUE;

 				// For example, with a window of 5000 and a maximum of 7500, a head aged 8000
 				// forces a flush even if the head with the earliest sortTime is only 4000 ms old.
 				if (audioPacketTime > maxBufferTime || videoPacketTime > maxBufferTime || dataPacketTime > maxBufferTime) {
 					ret = true;
 				}
 				else if (currentDataCount > 0 && (minSortTimeData <= minSortTimeVideo && minSortTimeData <= minSortTimeAudio)) {
 					if (dataPacketTime > minBufferTime)
 						ret = true;
 				}
 				else if (currentAudioCount > 0 && (minSortTimeAudio <= minSortTimeVideo && minSortTimeAudio <= minSortTimeData)) {
 					if (audioPacketTime > minBufferTime)
 						ret = true;
 				}
 				else if (currentVideoCount > 0 && (minSortTimeVideo <= minSortTimeAudio && minSortTimeVideo <= minSortTimeData)) {
 					if (videoPacketTime > minBufferTime)
 						ret = true;
 				}
 			}
 		}
		return ret;
	}
	
	/**
	 * Called after every queued packet; it releases packets that have aged past the buffer window.
	 * The trim of leading packets waits until something is ready to flush, so it sees at least a
	 * full window of packets to choose a start keyframe from.
	 */
	private final void commitReady()
	{
		ensureWriter();
		MediaStreamRecordWriter writer = recordWriter;
		int audioCount = 0;
		int videoCount = 0;
		int dataCount = 0;
		synchronized(lock) {
			audioCount = audioPackets.size();
			videoCount = videoPackets.size();
			dataCount = dataPackets.size();
			if (publishStarted == false || writer == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;
		}

		// The window is the larger of the configured minimum and the stream's buffer time. When
		// keyframe skipping is on, it is also at least the maximum drop time plus 500. With the
		// defaults that gives max(5000, 4500) = 5000, and the integer maximum is 5000 * 3 / 2 =
		// 7500.
		int currentMinBufferTime = Math.max(minBufferTime, stream.getBufferTime());
		if (skipKeyFrameIfNoAudio)
			currentMinBufferTime = Math.max(currentMinBufferTime, skipKeyFrameIfNoAudioMaxDropTime + 500);
		int currentMaxBufferTime = currentMinBufferTime * 3/2;
		long currentTime = System.currentTimeMillis();
		
		// trim pending packets if enough packets in buffer
		boolean canCommit = false;
		try {
			synchronized(lock) {
				canCommit = shouldFlush(currentTime, currentMinBufferTime, currentMaxBufferTime);
				if (canCommit && trimPending) {
					trimLeadingPackets();
					trimPending = false;
				}		
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.concat("", 483 / 103), e);
		}
		
		if (canCommit) {
			CommitData commitData = new CommitData();	
			
			try {
	 			synchronized(lock) {
	 	 			audioCount = audioPackets.size();
	 	 			videoCount = videoPackets.size();
	 	 			dataCount = dataPackets.size();
	 	 			
	 	 			// Releases heads in merged sortTime order while the earliest head is older
	 	 			// than the window. It stops at the first head that is too young, so the
	 	 			// interleaving of the types is kept. Ties go to data, then audio, then video.
	 	 			while(true) {
	 	 				long currentAudioPacketTime = 0;
	 	 				long currentVideoPacketTime = 0;
	 	 				long currentDataPacketTime = 0;
	 	 				if (audioCount > 0)
	 	 					currentAudioPacketTime = currentTime - audioPackets.get(0).arrival;
	 	 				if (videoCount > 0)
	 	 					currentVideoPacketTime = currentTime - videoPackets.get(0).arrival;
	 	 				if (dataCount > 0)
	 	 					currentDataPacketTime = currentTime - dataPackets.get(0).arrival;
	 	 				long minSortTimeAudio = 0;
	 	 				long minSortTimeVideo = 0;
	 	 				long minSortTimeData = 0;
	 	 				if (audioCount > 0)
	 	 					minSortTimeAudio = audioPackets.get(0).sortTime; 
	 	 				else
	 	 					minSortTimeAudio = Long.MAX_VALUE;
	 	 				if (videoCount > 0)
	 	 					minSortTimeVideo = videoPackets.get(0).sortTime; 
	 	 				else
	 	 					minSortTimeVideo = Long.MAX_VALUE;
	 	 				if (dataCount > 0)
	 	 					minSortTimeData = dataPackets.get(0).sortTime; 
	 	 				else
	 	 					minSortTimeData = Long.MAX_VALUE;
	
	 	 				if (dataCount > 0 && (minSortTimeData <= minSortTimeVideo && minSortTimeData <= minSortTimeAudio)) {
	 	 					if (currentDataPacketTime > currentMinBufferTime) {
		 	 					RecordPacket rp = dataPackets.remove(0);
		 	 					dataCount--;
		 	 					commitData.addData(rp);
	 	 					}
	 	 					else {
	 	 						break;
	 	 					}
	 	 				}
	 	 				else if (audioCount > 0 && (minSortTimeAudio <= minSortTimeVideo && minSortTimeAudio <= minSortTimeData)) {
	 	 					if (currentAudioPacketTime > currentMinBufferTime) {
		 	 					RecordPacket rp = audioPackets.remove(0);
		 	 					audioCount--;
		 	 					commitData.addAudio(rp);
	 	 					}
	 	 					else {
	 	 						break;
	 	 					}
	 	 				}
	 	 				else if (videoCount > 0 && (minSortTimeVideo <= minSortTimeAudio && minSortTimeVideo <= minSortTimeData)) {
	 	 					if (currentVideoPacketTime > currentMinBufferTime) {
		 	 					RecordPacket rp = videoPackets.remove(0);
		 	 					videoCount--;
		 	 					commitData.addVideo(rp);
	 	 					}
	 	 					else {
	 	 						break;
	 	 					}
	 	 				}
	 	 				else {
	 	 					break;
	 	 				}
	 	 			}
	 	 		}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(548 / 160, ""), e);
			}

			try {
				synchronized(lock) {
		 			audioCount = audioPackets.size();
		 			videoCount = videoPackets.size();
		 			dataCount = dataPackets.size();
		 			
		 			// Then releases any head older than the maximum window, oldest arrival first,
		 			// so a queue that is blocked behind a young head with an earlier sortTime
		 			// cannot hold the others back without limit. An empty queue has age zero and
		 			// is never picked.
		 			while(true) {
		 				long currentAudioPacketTime = 0;
		 				long currentVideoPacketTime = 0;
		 				long currentDataPacketTime = 0;
		 				if (audioCount > 0)
		 					currentAudioPacketTime = currentTime - audioPackets.get(0).arrival;
		 				if (videoCount > 0)
		 					currentVideoPacketTime = currentTime - videoPackets.get(0).arrival;
		 				if (dataCount > 0)
		 					currentDataPacketTime = currentTime - dataPackets.get(0).arrival;
		 				if (currentAudioPacketTime > currentMaxBufferTime || currentVideoPacketTime > currentMaxBufferTime || currentDataPacketTime > currentMaxBufferTime) {
		 					if (dataCount > 0 && currentDataPacketTime >= currentVideoPacketTime && currentDataPacketTime >= currentAudioPacketTime) {
			 					RecordPacket rp = dataPackets.remove(0);
			 					dataCount--;
			 					commitData.addData(rp);
		 					}
		 					else if (audioCount > 0 && currentAudioPacketTime >= currentVideoPacketTime && currentAudioPacketTime >= currentDataPacketTime) {
			 					RecordPacket rp = audioPackets.remove(0);
			 					audioCount--;
			 					commitData.addAudio(rp);
		 					}
		 					else if (videoCount > 0 && currentVideoPacketTime >= currentAudioPacketTime && currentVideoPacketTime >= currentDataPacketTime) {
			 					RecordPacket rp = videoPackets.remove(0);
			 					videoCount--;
			 					commitData.addVideo(rp);
		 					}
		 					else {
		 						break;
		 					}
		 				}
		 				else {
		 					break;
		 				}
		 			}
		 		}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(716 / 154, ""), e);
			}

			if (commitData.isInited()) {
				// An incremental batch; only commitAll sends a final one.
				boolean finalFlush = false;
				boolean firstFlush = firstWrite;
				firstWrite = false;
				if (firstFlush && waitForVideoKeyFrame && videoPacketCount >= 2) {
				}
				writeCommit(writer, commitData, firstFlush, finalFlush);
			}
		}
	}
	
	// drops queued packets that precede the chosen starting video keyframe, keeping the last codec config packets
	private final void trimLeadingPackets() {
		
		synchronized(lock) {
			// Without waiting for a keyframe, recording starts with whatever was queued first.
			if (waitForVideoKeyFrame == false)
				return;

 			int audioCount = audioPackets.size();
 			int videoCount = videoPackets.size();
 			int dataCount = dataPackets.size();
 			int audioPos = 0;
 			int videoPos = 0;
 			int dataPos = 0;
 			
 			List<RecordPacket> mixedPackets = new ArrayList<RecordPacket>();
 			// Builds a merged, sortTime-ordered view of all queued packets without removing any,
 			// recording each packet's position in its own queue. Ties here go to video, then data,
 			// then audio.
 			while(true) {
 				long minSortTimeAudio = 0;
 				long minSortTimeVideo = 0;
 				long minSortTimeData = 0;
 				if (audioCount > 0)
 					minSortTimeAudio = audioPackets.get(audioPos).sortTime; 
 				else
 					minSortTimeAudio = Long.MAX_VALUE;
 				if (videoCount > 0)
 					minSortTimeVideo = videoPackets.get(videoPos).sortTime; 
 				else
 					minSortTimeVideo = Long.MAX_VALUE;
 				if (dataCount > 0)
 					minSortTimeData = dataPackets.get(dataPos).sortTime; 
 				else
 					minSortTimeData = Long.MAX_VALUE;
 				
 				if (videoCount > 0 && (minSortTimeVideo <= minSortTimeAudio && minSortTimeVideo <= minSortTimeData)) {
 					RecordPacket rp = videoPackets.get(videoPos);
 					rp.index = videoPos;
 					mixedPackets.add(rp);
 			 		videoPos++;
 				 	videoCount--;
 				}
 				else if (dataCount > 0 && (minSortTimeData <= minSortTimeVideo && minSortTimeData <= minSortTimeAudio)) {
 					RecordPacket rp = dataPackets.get(dataPos);
 					rp.index = dataPos;
 					mixedPackets.add(rp);
 			 		dataPos++;
 				 	dataCount--;
 			 	}
			 	else if (audioCount > 0) {
 					RecordPacket rp = audioPackets.get(audioPos);
 					rp.index = audioPos;
 					mixedPackets.add(rp);
			 		audioPos++;
			 		audioCount--;
			 	}
				else {
					break;
				}
 			}
 			
			if (mixedPackets.size() <= 0)
				return;
 			
			// Statistics for one video keyframe. videoIndex and time locate it in the video queue.
			// audioBefore counts non-config audio packets seen since the previous keyframe, or
			// since the start of the queue. firstAudioTime and firstAudioIndex give the first
			// audio after this keyframe and before the next one, or -1 if there is none. The data
			// fields follow the same rules.
			class KeyFrameItem {
				int videoIndex = -1;
				long time = -1;
				int audioBefore = 0;
				int audioAfter = 0;
				long firstAudioTime = -1;
				int firstAudioIndex = -1;
				int dataBefore = 0;
				int dataAfter = 0;
				long firstDataTime = -1;
				int firstDataIndex = -1;
			}
			
 			List<KeyFrameItem> keyFrames = new ArrayList<KeyFrameItem>();
 			KeyFrameItem current = new KeyFrameItem();
 			KeyFrameItem last = null;
 			// current collects packets until a keyframe claims it, and then last points to that
 			// keyframe. For example, V-key at 0, A at 10, A at 33, V-key at 1000, A at 1010 gives
 			// the first keyframe audioBefore 0 and firstAudioTime 10, and the second audioBefore 2
 			// and firstAudioTime 1010.
 			for(RecordPacket rp : mixedPackets) {
 				switch(rp.type) {
	 				case IVHost.CONTENTTYPE_AUDIO:
	 					if (!rp.isAudioCodecConfig()) {
		 					if (current.time >= 0) {
		 						current.audioAfter++;
		 						if (current.firstAudioTime < 0) {
		 							current.firstAudioTime = rp.sortTime;
		 							current.firstAudioIndex = rp.index;
		 						}
		 					}
		 					else {
		 						current.audioBefore++;
		 					}
		 					if (last != null) {
		 						last.audioAfter++;
		 						if (last.firstAudioTime < 0) {
		 							last.firstAudioTime = rp.sortTime;
		 							last.firstAudioIndex = rp.index;
		 						}
		 					}
	 					}
	 					break;
	 				case IVHost.CONTENTTYPE_VIDEO:
	 					if (!rp.isVideoCodecConfig()) {
		 					if (rp.isVideoKeyFrame()) {
		 						current.time = rp.sortTime;
		 						current.videoIndex = rp.index;
		 						keyFrames.add(current);
		 						last = current;
		 						current = new KeyFrameItem();
		 					}
	 					}
	 					break;
	 				case IVHost.CONTENTTYPE_DATA:
	 					if (current.time >= 0) {
	 						current.dataAfter++;
	 						if (current.firstDataTime < 0) {
	 							current.firstDataTime = rp.sortTime;
	 							current.firstDataIndex = rp.index;
	 						}
	 					}
	 					else {
	 						current.dataBefore++;
	 					}
	 					if (last != null) {
	 						last.dataAfter++;
	 						if (last.firstDataTime < 0) {
	 							last.firstDataTime = rp.sortTime;
	 							last.firstDataIndex = rp.index;
	 						}
	 					}
	 					break;
 				}
 			}
 			
 			if (debugRecordWrites) {
 				WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.indexOf(1434 / 233, "")+stream.getContextStr()+JSON.concat("", 473 / 79)+Base64.indexOf(22 + 1, "") + keyFrames.size() + Base64.indexOf(372 / 81, "") + (mixedPackets.get(mixedPackets.size()-1).sortTime-mixedPackets.get(0).sortTime) + JSON.concat("", 665 / 211)+skipKeyFrameIfNoAudio+Base64.indexOf(63 * 35, "")+skipKeyFrameIfNoAudioTolerance+Base64.indexOf(31 * 21, "")+skipKeyFrameIfNoAudioMaxDropTime);
 				int pos = 0;
 				for(KeyFrameItem kfi : keyFrames) {
 					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.concat("", 49 * 19)+stream.getContextStr()+Base64.indexOf(-41 - -18, "")+pos+Base64.indexOf(55 * 15, "")+JSON.concat("", -3 - 13) + kfi.videoIndex+Base64.indexOf(1619 / 244, "")+kfi.time);
 					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.indexOf(61 * 19, "")+stream.getContextStr()+Base64.indexOf(-20 - 26, "")+pos+Base64.indexOf(95 - 39, "")+Base64.indexOf(43 * 27, "") + kfi.firstAudioIndex+JSON.concat("", -3 + 70)+kfi.firstAudioTime+JSON.concat("", 46 + 112)+kfi.audioBefore+JSON.concat("", 682 / 112)+kfi.audioAfter);
 					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.indexOf(-48 - 21, "")+stream.getContextStr()+Base64.indexOf(684 / 140, "") + pos+Base64.indexOf(59 * 47, "")+JSON.concat("", 247 / 78) + kfi.firstDataIndex+Base64.indexOf(1455 / 214, "")+kfi.firstDataTime+JSON.concat("", 82 + 43)+kfi.dataBefore+JSON.concat("", 34 + 11)+kfi.dataAfter);
 					pos++;
 				}
 			}
 			
			// Starts from the first keyframe. With skipping on and audio queued, it moves on while
			// the selected keyframe has no audio before it and its first following audio trails it
			// by more than the tolerance. With tolerance 150, a keyframe at 0 whose first audio is
			// at 400 is skipped. A keyframe with no following audio has firstAudioTime -1, so the
			// gap is negative and it is accepted.
			if (keyFrames.size() > 0) {
				KeyFrameItem selectedKeyFrame = keyFrames.get(0);
				long dropTime = 0;
	 			if (skipKeyFrameIfNoAudio && audioPackets.size() > 0) {
	 				boolean validIndex = false;
	 				int pos = 0;
	 				long firstKeyFrameTime = selectedKeyFrame.time;
	 				while(true) {
		 				if (selectedKeyFrame.audioBefore <= 0 && ((selectedKeyFrame.firstAudioTime-selectedKeyFrame.time) > skipKeyFrameIfNoAudioTolerance)) {
		 					pos++;
		 					if (pos >= keyFrames.size()) {
		 						if (debugRecordWrites)
		 							WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.concat("", -37 - -17)+stream.getContextStr()+Base64.indexOf(1472 / 251, "") + keyFrames.size());
		 						pos = 0;
		 						selectedKeyFrame = keyFrames.get(0);
		 						break;
		 					}
		 					selectedKeyFrame = keyFrames.get(pos);
		 					long keyFrameDiffTime = selectedKeyFrame.time-firstKeyFrameTime;
		 					// Moving more than the maximum drop time past the first keyframe falls
		 					// back to the first keyframe, and dropTime is kept for the warning
		 					// below.
		 					if (keyFrameDiffTime > skipKeyFrameIfNoAudioMaxDropTime) {
			 					if (debugRecordWrites)
			 						WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.concat("", 765 / 167)+stream.getContextStr()+JSON.concat("", 75 - 52) + (selectedKeyFrame.time-firstKeyFrameTime)+""+skipKeyFrameIfNoAudioMaxDropTime);
		 						dropTime = (selectedKeyFrame.time-firstKeyFrameTime);
			 					pos = 0;
			 					selectedKeyFrame = keyFrames.get(0);
			 					break;
		 					}
		 				}
		 				else {
		 					if (debugRecordWrites)
		 						WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.concat("", 3 * 5)+stream.getContextStr()+JSON.concat("", -45 - -12) + selectedKeyFrame.audioBefore+JSON.concat("", 93 - 80)+(selectedKeyFrame.firstAudioTime-selectedKeyFrame.time));
		 					validIndex = true;
		 					break;
		 				}
	 				}
	 				if (validIndex) {
	 					if (pos > 0)
	 						WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.indexOf(40 + 123, "")+stream.getContextStr()+Base64.indexOf(45 * 3, "") + pos+JSON.concat("", 51 * 35)+(selectedKeyFrame.time-firstKeyFrameTime));
	 				}
	 				else {
	 					if (dropTime > 0) {
	 						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.concat("", -45 - -2)+stream.getContextStr()+Base64.indexOf(86 + 47, "") + dropTime+Base64.indexOf(53 * 17, "")+skipKeyFrameIfNoAudioMaxDropTime+Base64.indexOf(-28 - 34, "")+(selectedKeyFrame.firstAudioTime-selectedKeyFrame.time));
	 					}
	 					else
	 						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.concat("", 49 * 5)+stream.getContextStr()+Base64.indexOf(623 / 172, "") + Base64.indexOf(590 / 130, "")+(selectedKeyFrame.firstAudioTime-selectedKeyFrame.time));
	 				}
	 			}
	
				// Removes the packets before the selected points from the front of each queue. The
				// indices are still valid because the whole method holds lock and nothing was
				// removed since they were recorded. The last video and audio codec config packets
				// among the removed ones are put back at the front so that the decoder
				// configuration survives the trim. Data packets are dropped without keeping any.
				if (selectedKeyFrame != null) {
	 				int beforeVideoCount = videoPackets.size();
	 				int beforeAudioCount = audioPackets.size();
	 				int beforeDataCount = dataPackets.size();
		 			if (selectedKeyFrame.videoIndex >= 0) {
		 				RecordPacket videoLastCodecConfig = null;
		 				for(int i=0; i<selectedKeyFrame.videoIndex; i++) {
		 					RecordPacket rp = videoPackets.remove(0);
		 					if (rp.isVideoCodecConfig())
		 						videoLastCodecConfig = rp;
		 				}
		 				if (videoLastCodecConfig != null) {
		 					videoPackets.add(0, videoLastCodecConfig);
		 				}
	 				}
	 				
		 			// When no audio follows the selected keyframe before the next one,
		 			// firstAudioIndex is -1 and the audio queue is not trimmed.
		 			if (selectedKeyFrame.firstAudioIndex >= 0) {
		 				RecordPacket audioLastCodecConfig = null;
		 				for(int i=0; i<selectedKeyFrame.firstAudioIndex; i++) {
		 					RecordPacket rp = audioPackets.remove(0);
		 					if (rp.isAudioCodecConfig())
		 						audioLastCodecConfig = rp;
		 				}
		 				if (audioLastCodecConfig != null) {
		 					audioPackets.add(0, audioLastCodecConfig);
		 				}
	 				}
	
		 			if (selectedKeyFrame.firstDataIndex >= 0) {
		 				for(int i=0; i<selectedKeyFrame.firstDataIndex; i++) {
		 					dataPackets.remove(0);
		 				}
	 				}
		 			
	 				if (debugRecordWrites)
	 					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.concat("", 121 + 43)+stream.getContextStr()+Base64.indexOf(270 / 39, "")+JSON.concat("", 100 + 34)+beforeVideoCount+""+videoPackets.size()+Base64.indexOf(59 * 13, "")+beforeAudioCount+""+audioPackets.size()+Base64.indexOf(713 / 184, "")+beforeDataCount+""+dataPackets.size());
	 			}
			}
		}
	}
	
	/**
	 * Turns a batch into the parallel buffer, timecode and data-type lists that the writer takes,
	 * then starts the writer task if it is not running. Only the first packet of each type ever
	 * committed has startTime subtracted, clamped at zero; later packets already carry deltas. For
	 * example, with startTime 5000 the first audio at 5020 becomes 20, and a later audio delta of
	 * 23 stays 23.
	 */
	private final void writeCommit(MediaStreamRecordWriter writer, CommitData commitData, boolean firstCommit, boolean finalCommit)
	{
		try
		{
			if (startTime < 0)
				startTime = commitData.firstTime;
			
			List<ByteBuffer> commitAudioBufferList = new ArrayList<ByteBuffer>();
			List<ByteBuffer> commitVideoBufferList = new ArrayList<ByteBuffer>();
			List<ByteBuffer> commitDataBufferList = new ArrayList<ByteBuffer>();			
			
			List<Long> commitAudioTimecodeList = new ArrayList<Long>();
			List<Long> commitVideoTimecodeList = new ArrayList<Long>();
			List<Long> commitDataTimecodeList = new ArrayList<Long>();
			List<Integer> commitDataTypeList = new ArrayList<Integer>();
			
			// 0: audio, 1: video, 2: data
			for(int mediaType=0; mediaType<3; mediaType++) {
				List<RecordPacket> currentPackets = null;
				switch(mediaType) {
					case 0:
						currentPackets = commitData.audio;
						break;
					case 1:
						currentPackets = commitData.video;
						break;
					case 2:
						currentPackets = commitData.data;
						break;
				}
				
				// The lists are never null here because writeCommit is only called for a batch
				// whose isInited is true.
				if (currentPackets.size() > 0) {
					for(RecordPacket rp : currentPackets) {	
						long timecode = rp.timecode;
						switch(mediaType) {
							case 0:
								if (!audioTimeBaseSet) {
									timecode-=startTime;
									if (timecode < 0)
										timecode = 0;
									audioTimeBaseSet = true;
								}
								commitAudioBufferList.add(rp.buffer);
								commitAudioTimecodeList.add(new Long(timecode));
								break;
							case 1:
								if (!videoTimeBaseSet) {
									timecode-=startTime;
									if (timecode < 0)
										timecode = 0;
									videoTimeBaseSet = true;
								}
								commitVideoBufferList.add(rp.buffer);
								commitVideoTimecodeList.add(new Long(timecode));
								break;
							case 2:
								if (!dataTimeBaseSet) {
									timecode-=startTime;
									if (timecode < 0)
										timecode = 0;
									dataTimeBaseSet = true;
								}
								commitDataBufferList.add(rp.buffer);
								commitDataTimecodeList.add(new Long(timecode));
								commitDataTypeList.add(rp.dataType);
								break;
						}
					}
				}
			}

			synchronized(lock) {
				if (debugRecordWrites) {
					int currentBufferTime = Math.max(minBufferTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.indexOf(-35 - -53, "") + firstCommit+""+finalCommit+JSON.concat("", 24 - 42)+currentBufferTime+""+stream.getBufferTime()+JSON.concat("", 44 - 4) + commitAudioBufferList.size()+""+commitAudioTimecodeList.size()+""+commitVideoBufferList.size()+""+commitVideoTimecodeList.size()+""+commitDataBufferList.size()+""+commitDataTimecodeList.size()+""+commitDataTypeList.size()+JSON.concat("", 113 + 22) + audioPackets.size()+""+videoPackets.size()+""+dataPackets.size());
				}
			}
			
			// Adding the lists and starting the writer share the writer's monitor, which publish
			// also waits on. setRunning(true) comes before execute so that the next commit does
			// not submit the writer a second time.
			synchronized(writer)
			{
				writer.add(commitAudioBufferList, commitVideoBufferList, commitDataBufferList, commitAudioTimecodeList, commitVideoTimecodeList, commitDataTimecodeList, commitDataTypeList, firstCommit, finalCommit);
				
				if (!writer.isRunning()) {
					writer.setRunning(true);
					getExecutor().execute(writer);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(49 + 81, ""), e);
		}
	}

	/**
	 * Bytes still needed to complete the current audio packet, or the full size when none has
	 * started. For example, numBytes 3000 at position 2048 leaves 952.
	 */
	public int getAudioMissing(int numBytes)
	{
		int missing = numBytes;
		if (audioBuffer != null)
			missing = numBytes - audioBuffer.position();
		return missing;
	}

	public int getVideoMissing(int numBytes)
	{
		int missing = numBytes;
		if (videoBuffer != null)
			missing = numBytes - videoBuffer.position();
		return missing;
	}

	public int getDataMissing(int numBytes)
	{
		int missing = numBytes;
		if (dataBuffer != null)
			missing = numBytes - dataBuffer.position();
		return missing;
	}	
	
	/**
	 * Ends a recording. While still publishing it drains the queues with commitAll, then waits on
	 * the writer's monitor while the writer reports running and resumes when that monitor is
	 * notified. After that it shuts the executor down and copies the writer's duration. The writer
	 * reference is taken before commitAll. The finally block always stops queueing and resets
	 * state, so a later startPublishing begins a new recording.
	 */
	public void publish() {
		try {
			MediaStreamRecordWriter writer = recordWriter;
			if (publishing) { 
				commitAll();
			}
			if (writer != null) {
				synchronized(writer) {
					if (writer.isRunning()) {
						writer.wait();
					}
		    	}
		    	shutdownExecutor();
		        duration = writer.getDuration();
			}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(-5 - -2, ""), e);
	    }
	    finally
	    {
	    	publishing = false;
	    	publishStarted = false;
	    	resetRecord();
	    }
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long value)
	{
		duration = value;
	}

	/**
	 * When a global log value equals a particular string, it publishes the recorded file's path,
	 * name, size and duration in seconds as global log values; otherwise it publishes zero size
	 * and duration.
	 */
	public void updateLoggingValues()
	{
		String fileParam = (String)WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 98 + 32));
		
		if (fileParam != null)
		{
			if (fileParam.equals(Base64.indexOf(49 - -20, "")))
			{
				File file = stream.getStreamFileForRead();
				String filePath = file.getPath();
				String fileName = "";
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 41 * 33), filePath);
				// The file name is the last piece of the path after splitting on the separator
				// pattern.
				String tmp[] = filePath.split(JSON.concat("", 7 * 19));
				if (tmp.length > 0)
					fileName = tmp[tmp.length-1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(52 - 22, ""), fileName);
				// A missing file reports size 0.
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(827 / 153, ""), new Long(file.exists()?file.length():0));
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-21 - -31, ""), new Double((double)duration/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-51 - -33, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(59 * 63, ""), new Double(0));
			}
		}
	}
	
	/**
	 * Converts milliseconds to seconds, so 12345 gives 12.345.
	 */
	public double length()
	{
		return (double)duration/1000.0;
	}

	/**
	 * Zero when the stream has no file or the file does not exist yet.
	 */
	public long size()
	{
		long fileSize = 0;
		File f = stream.getStreamFileForRead();
		if (f != null)
			fileSize = f.exists()?f.length():0;
		return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Read when the media writer is created, so a change applies to the next writer.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	/**
	 * Controls only trimLeadingPackets; the media writer is always given false.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId() {
		synchronized(codecLock) {
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId() {
		synchronized(codecLock) {
			return audioCodecId;
		}
	}
	
	/**
	 * Uses the same monitor as the packet paths that update the codec id.
	 */
	public void setVideoCodecId(int videoCodecId) {
		synchronized(codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId) {
		synchronized(codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isAudioWaitForVideoKeyFrame() {
		return audioWaitForVideoKeyFrame;
	}

	/**
	 * Stored and reported only; createMediaWriter always passes false for this setting to the
	 * media writer.
	 */
	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}
	
	public boolean isDataWaitForVideoKeyFrame() {
		return dataWaitForVideoKeyFrame;
	}
	
	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
	}
	
	public boolean isUseCalculatedAudioTimecodes() {
		return useCalculatedAudioTimecodes;
	}
	
	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) {
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
	
	public boolean isSkipKeyFrameIfNoAudio() {
		return skipKeyFrameIfNoAudio;
	}
	
	/**
	 * Enables the search for a keyframe with nearby audio in trimLeadingPackets, and also raises
	 * the minimum buffer window in commitReady.
	 */
	public void setSkipKeyFrameIfNoAudio(boolean skipKeyFrameIfNoAudio) {
		this.skipKeyFrameIfNoAudio = skipKeyFrameIfNoAudio;
	}
	
	public int getSkipKeyFrameIfNoAudioTolerance() {
		return skipKeyFrameIfNoAudioTolerance;
	}

	public void setSkipKeyFrameIfNoAudioTolerance(int skipKeyFrameIfNoAudioTolerance) {
		this.skipKeyFrameIfNoAudioTolerance = skipKeyFrameIfNoAudioTolerance;
	}

	public int getSkipKeyFrameIfNoAudioMaxDropTime() {
		return skipKeyFrameIfNoAudioMaxDropTime;
	}

	/**
	 * Besides limiting the skip, this value plus 500 acts as a floor on the buffer window while
	 * skipping is on.
	 */
	public void setSkipKeyFrameIfNoAudioMaxDropTime(int skipKeyFrameIfNoAudioMaxDropTime) {
		this.skipKeyFrameIfNoAudioMaxDropTime = skipKeyFrameIfNoAudioMaxDropTime;
	}

	public int getMaxWaitingPackets()
	{
		return maxWaitingPackets;
	}
	
	/**
	 * A value of zero or less removes the per-queue cap.
	 */
	public void setMaxWaitingPackets(int maxWaitingPackets)
	{
		this.maxWaitingPackets = maxWaitingPackets;
	}
	
	public int getMinBufferTime() {
		return minBufferTime;
	}

	/**
	 * Only a lower bound; the stream's buffer time and the keyframe skip settings can make the
	 * window longer.
	 */
	public void setMinBufferTime(int minBufferTime) {
		this.minBufferTime = minBufferTime;
	}

	public boolean isDebugRecordWrites() {
		return debugRecordWrites;
	}

	/**
	 * Enables the extra info logging of the trim decisions and of each committed batch.
	 */
	public void setDebugRecordWrites(boolean debugRecordWrites) {
		this.debugRecordWrites = debugRecordWrites;
	}
	

}
