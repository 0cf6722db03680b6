/*
 * Plays a Playlist of media files onto one IMediaStream, one batch of packets per call to play.
 * Each call opens or reuses an IMediaReader for the current PlaylistNode, applies any pending
 * stream switch, and then either handles a start or paces a write up to a timecode ceiling. A
 * start sends notices and metadata and fills the initial buffer. Playback state lives in the
 * PlaylistCursor plus fields such as playlistIndex, reader, finished and playStopPending, and much
 * of it is changed while holding the stream's monitor, so seek, pause, reset and shutdown calls
 * take effect at the next play call. endNode moves between nodes, and a newest-first chain of
 * PlaylistTracker records attached to client write acknowledgements drives the lag estimate that
 * thins video or drops audio.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance pairs one Playlist with one IMediaStream for its whole life, and the stream object
 * also serves as the lock for cursor, index and reader changes.
 */
public class PlaylistPlayer
{
	/**
	 * Seek kinds kept in the cursor; play's switch on getSeekType picks the notice for each: a
	 * fresh start from the node's configured start, a seek result, or a resume after a pause.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

	private Playlist playlist = null;
	/**
	 * Reader for the node at playlistIndex; it is created lazily, and is closed and set to null
	 * whenever the node changes, the playlist resets or the player shuts down.
	 */
	private IMediaReader reader = null;
	/**
	 * The same cursor object lives for the player's whole life and is reset rather than replaced,
	 * so other threads holding the stream monitor can flag it safely between play calls.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;

	/**
	 * endNode advances this index and pins it to the last node once the list is exhausted;
	 * seekNode may jump it to any node.
	 */
	private int playlistIndex = 0;
	/**
	 * Set when the last node ends or a zero-length node completes; while set, play skips the paced
	 * write path. reset and each fresh start clear it.
	 */
	private boolean finished = false;

	/**
	 * Scratch buffer for chunked output; ensureChunkBuffer grows it to the client's chunk size
	 * before each directOutput call.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Five-slot header handed to StreamUtils.directOutput: slot 0 holds a type code (8 goes with
	 * the zero-length audio writes), slot 1 the payload length and slot 2 a timecode masked to 32
	 * bits.
	 */
	private int[] header = null;

	/**
	 * Guards bufferTime only, so buffer-time updates do not need the stream monitor.
	 */
	private Object lock = null;
	/**
	 * Client-requested buffer length in milliseconds; play caps it by the client's maximum set
	 * buffer time.
	 */
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown, after which play and the checkpoints in length, size and
	 * updateLoggingValues return early.
	 */
	private boolean running = true;
	/**
	 * When false, play writes a fixed effectiveAudioBufferTime ahead on each round instead of
	 * pacing against wall-clock time; startPlay refreshes it from the stream's player.
	 */
	private boolean throttled = true;
	/**
	 * True once a start, seek or unpause notice has gone out, meaning a matching stop notice is
	 * still owed; each stop path clears it before sending.
	 */
	private boolean playStopPending = false;

	private boolean ignoreSeqLimit = false;
	/**
	 * Lag thresholds for the paced path: lag above minBufferThreshold sets the video filter to 3,
	 * above mediumBufferLevel to 1 and above highBufferLevel to 0, and lag above audioDropLevel
	 * filters audio.
	 */
	private int minBufferThreshold = 1000;
	private int mediumBufferLevel = 2000;
	private int highBufferLevel = 3000;
	private int audioDropLevel = 3000;
	/**
	 * Number of paced rounds after a start during which no filtering is applied, giving the client
	 * time to fill its buffer.
	 */
	private int minSeqCount = 2;
	/**
	 * Defaults copied into the effective values at construction and again at each start; a client
	 * buffer time of zero or less replaces them with 1000, 1000 and 500.
	 */
	private int defaultBufferTime = 2000;
	private int defaultAudioBufferTime = 2000;
	private int defaultVideoBufferTime = 1000;
	private int effectiveBufferTime = 0;
	private int effectiveAudioBufferTime = 0;
	private int effectiveVideoBufferTime = 0;
	/**
	 * Caps the ceiling of the initial fill and the write-ahead of each throttled round.
	 */
	private int maxTimecodeCap = 8000;

	/**
	 * One record per play call that wrote bytes. Each is attached to the client's pending write
	 * tracker and chained newest-first from trackerHead, so later acknowledgements show which
	 * batch the client has received.
	 */
	class PlaylistTracker {
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		/**
		 * True for trackers created in the start path; countPendingTrackers and the throttle count
		 * these as unacknowledged starts.
		 */
		boolean audioSent = false;
		/**
		 * Buffer time in effect when the batch was written; the largest one among unacknowledged
		 * trackers is subtracted in the lag estimate.
		 */
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		public PlaylistTracker() {
			// Ids rise with creation order, and the trim loop and the stale checks in play compare
			// ids to order trackers.
			this.trackerId = ++trackerSeq;
		}
	}

	/**
	 * Source of trackerId; reset does not clear it, so ids stay unique across playlist resets.
	 */
	private long trackerSeq = 0;
	/**
	 * Id of the tracker made by the most recent start, or -1 after a reset; acknowledgements of
	 * trackers older than this are stale for the lag estimate.
	 */
	private long lastTrackerId = -1;
	/**
	 * Newest tracker in the chain; play pushes new trackers onto the front and trims old ones off
	 * the tail.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter value from the previous paced round, kept only to log changes; 7 is the value used
	 * when no lag thinning applies.
	 */
	private int lastVideoFilter = 7;

	private long pendingTC = 0;
	/**
	 * Limit on unacknowledged start trackers; seekNode refuses a seek or unpause once the count
	 * exceeds it, and a value of 0 or less turns the check off.
	 */
	private int maxSendTrackers = 4;

	/**
	 * Request to replace the current node's media in place; switchName posts it and the next play
	 * call consumes it once.
	 */
	class PlaylistSwitch {
		String streamName = null;
		String alias = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String streamName, String alias, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
			this.streamName = streamName;
			this.alias = alias;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString() {
			// Surrounds streamName with two fixed strings for display.
			return Base64.indexOf(1401 / 225, "")+streamName+Base64.indexOf(40 - -15, "");
		}
	}

	/**
	 * Holds only the latest request, so a second switchName before play runs replaces the first.
	 * play takes it with getAndSet(null), so it is handled once without the stream lock.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Set once, on the first play call that reaches an open reader; it gates the burst start and
	 * stop markers.
	 */
	private boolean burstCapable = false;
	/**
	 * When true, an unpause keeps the reader's position instead of seeking again.
	 */
	private boolean smartPauseCapable = true;
	/**
	 * Read from stream properties; when false, burstCapable is never evaluated and stays false.
	 */
	private boolean burstEnabled = true;
	/**
	 * True until play has run the capability checks, then false for the rest of the player's life.
	 */
	private boolean capsChecked = true;

//<editor-fold defaultstate="collapsed" desc="burst/seek capability helpers">
	protected boolean isBurstCapable(IMediaStream mediaStream) {
		// Requires a client; the answer is whether testFlashVersion returns a non-negative value
		// for the version array passed.
		IClient client = mediaStream.getClient();
		if (client != null) {
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	/**
	 * Same test as isBurstCapable, kept as a separate hook for the smart-pause decision.
	 */
	protected boolean isSmartPauseCapable(IMediaStream mediaStream) {
		IClient client = mediaStream.getClient();
		if (client != null) {
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start marker. An output reporting protocol 4 goes through its
	 * session's wrapWrite, and any other output gets a plain write. Exceptions are swallowed so a
	 * failed marker does not stop playback.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream) {
		if (burstCapable)
		{
			byte[] chunkPacket = mediaStream.getBurstStartStop(true);
			try
			{
				int protocol = IFasterByteArrayOutputStream.getProtocol(out);
				if(protocol == 4){
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, chunkPacket, 0, chunkPacket.length);
				}else{
					out.write(chunkPacket);					
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Mirror of sendBurstStart using the stop marker; play sends it after each round that started
	 * a burst.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream) {
		if (burstCapable)
		{
			byte[] chunkPacket = mediaStream.getBurstStartStop(false);
			try
			{
				int protocol = IFasterByteArrayOutputStream.getProtocol(out);
				if(protocol == 4){
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, chunkPacket, 0, chunkPacket.length);
				}else{
					out.write(chunkPacket);					
				}			
			}
			catch (Exception e) {}
		}
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="switchName / logging helpers">
	public void switchName(String streamName, String alias, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// Only records the request; the swap, the timecode alignment and the switch notice all
		// happen inside the next play call.
		pendingSwitch.set(new PlaylistSwitch(streamName, alias, streamExt, queryStr, playStart, playLen, playReset));
	}

	/**
	 * Stores the node as a global log value; callers wrap single log calls with this and
	 * clearGlobalLogNode so each event is tied to one node.
	 */
	private final void setGlobalLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 1147 / 188), node);
	}

	private final PlaylistNode getCurrentNode()
	{
		// Prefers a node published as a global log value and falls back to the node at
		// playlistIndex.
		PlaylistNode currentNode = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.concat("", 11 - 10));
		if (currentNode == null)
			currentNode = playlist.get(playlistIndex);

		return currentNode;
	}

	private final void clearGlobalLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 55 * 63));
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="constructor & lifecycle">
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		// Starts at node 0 with the cursor marked as the first stream, then, when a stream is
		// given, reads the tunables and seek targets from the stream's properties.
		this.playlist = playlist;
		this.stream = stream;

		this.header = new int[5];
		lock = new Object();

		// Initial cursor state is set under the stream monitor, the same lock that play and
		// seekNode use.
		synchronized(stream)
		{
			playlistIndex = 0;
			finished = false;
			cursor.setFirstStream(true);
		}

		WMSLogger logger = null;
		// The debug logger is kept only when debug is enabled, so the later null checks skip
		// building log strings.
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (stream != null) {
			WMSProperties props = stream.getProperties();

			String seekTarget = props.getPropertyStr(JSON.concat("", 41 * 19), "");
			String seekVideoTarget = props.getPropertyStr(Base64.indexOf(121 + 55, ""), "");

			ignoreSeqLimit = props.getPropertyBoolean(Base64.indexOf(21 * 21, ""), ignoreSeqLimit);
			minBufferThreshold = props.getPropertyInt(Base64.indexOf(-35 - 11, ""), minBufferThreshold);
			mediumBufferLevel = props.getPropertyInt(JSON.concat("", 70 - 27), mediumBufferLevel);
			highBufferLevel = props.getPropertyInt(Base64.indexOf(114 - 16, ""), highBufferLevel);
			// audioDropLevel first takes the already resolved highBufferLevel, so that value
			// becomes its default before its own property can override it.
			audioDropLevel = highBufferLevel; audioDropLevel = props.getPropertyInt(JSON.concat("", 45 * 9), audioDropLevel);
			minSeqCount = props.getPropertyInt(JSON.concat("", 25 - 45), minSeqCount);
			maxSendTrackers = props.getPropertyInt(Base64.indexOf(49 * 61, ""), maxSendTrackers);
			defaultBufferTime = props.getPropertyInt(JSON.concat("", 44 - -30), defaultBufferTime);
			defaultAudioBufferTime = props.getPropertyInt(Base64.indexOf(15 * 15, ""), defaultAudioBufferTime);
			defaultVideoBufferTime = props.getPropertyInt(Base64.indexOf(59 + 41, ""), defaultVideoBufferTime);
			maxTimecodeCap = props.getPropertyInt(Base64.indexOf(231 / 71, ""), maxTimecodeCap);
			burstEnabled = props.getPropertyBoolean(Base64.indexOf(-34 + 77, ""), burstEnabled);

			// The effective values start at the defaults and are recomputed at every start in
			// play.
			effectiveBufferTime = defaultBufferTime;
			effectiveAudioBufferTime = defaultAudioBufferTime;
			effectiveVideoBufferTime = defaultVideoBufferTime;

			// 🔍 Log loaded settings
			if (logger != null) {
				// Each resolved tunable is logged with a fixed prefix.
				logger.debug(Base64.indexOf(428 / 62, "") + ignoreSeqLimit);
				logger.debug(Base64.indexOf(115 + 80, "") + minBufferThreshold);
				logger.debug(JSON.concat("", 27 * 53) + mediumBufferLevel);
				logger.debug(Base64.indexOf(7 * 7, "") + highBufferLevel);
				logger.debug(JSON.concat("", 49 - -54) + audioDropLevel);
				logger.debug(JSON.concat("", -8 - 4) + minSeqCount);
				logger.debug(JSON.concat("", 238 / 66) + maxSendTrackers);
				logger.debug(Base64.indexOf(6 - 22, "") + defaultBufferTime);
				logger.debug(Base64.indexOf(1384 / 229, "") + defaultAudioBufferTime);
				logger.debug(Base64.indexOf(-9 - 23, "") + defaultVideoBufferTime);
				logger.debug(JSON.concat("", 45 - -23) + maxTimecodeCap);
			}

			// A non-empty seek target selects one of three fixed pairs of cursor seek target and
			// seek video target. An unmatched value is logged at error level, whatever the debug
			// setting, and leaves the cursor unchanged.
			if (seekTarget != null && !seekTarget.isEmpty())
			{
				if (seekTarget.trim().equalsIgnoreCase(Base64.indexOf(7 - 61, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.indexOf(51 - 2, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(JSON.concat("", 959 / 240)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.concat("", 13 * 45) + seekTarget);
				}

				if (logger != null)
					logger.debug(Base64.indexOf(62 - -55, "") + seekTarget);
			}

			// Applied after the seek target, so a valid value here overrides the video half of the
			// pair chosen above.
			if (seekVideoTarget != null && !seekVideoTarget.isEmpty())
			{
				if (seekVideoTarget.equalsIgnoreCase(Base64.indexOf(85 + 13, "")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(JSON.concat("", 25 * 23)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(Base64.indexOf(37 * 25, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.concat("", 56 - -61) + seekVideoTarget);
				}

				if (logger != null)
					logger.debug(JSON.concat("", 46 - -51) + seekVideoTarget);
			}
		}
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="helpers">
	private final void ensureChunkBuffer(int chunkSize) {
		// Grows only when the buffer is missing or too small, so a later, smaller chunk size
		// reuses the larger array; for example, 4096 followed by 128 keeps the 4096-byte buffer.
		boolean realloc = false;
		if (chunkBuffer == null)
			realloc = true;
		else if (chunkBuffer.length < chunkSize)
			realloc = true;

		if (realloc) {
			chunkBuffer = new byte[chunkSize];
		}
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="shutdown / reset">
	public void shutdown()
	{
		// Interrupts the cursor and closes the reader under the monitor. running stays false from
		// then on, so play returns 0.
		synchronized(stream)
		{
			cursor.setInterruptPlay();

			running = false;

			if (reader != null)
				reader.close();
			reader = null;
		}
	}

	/**
	 * With playlistChanged, goes back to node 0, drops the reader and the tracker chain, and arms
	 * a play-reset notice for the next start. In every case it clears finished so writing can
	 * resume.
	 */
	public void reset(boolean playlistChanged)
	{
		synchronized(stream)
		{
			if (playlistChanged) {
				playlistIndex = 0;
				if (reader != null)
					reader.close();

				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);

				// lastTC is zeroed, so a pending switch arriving next swaps the reader immediately
				// without a seek.
				cursor.setLastTC(0);

				lastTrackerId = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}

			finished = false;
		}
	}

	/**
	 * Requests a start with a buffer fill on the next play call; the seek type already in the
	 * cursor decides which notice is sent.
	 */
	public void playStart() {
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="metadata">
	public int sendMetadata(OutputStream outStream, long[] readAndWriteStats, AMFObj respAMFDataObj, long lastSentMessageTC)
	{
		// Writes a generated data message at lastSentMessageTC, followed by each metadata buffer
		// from the reader as a type-18 message. It returns the total bytes and adds each buffer's
		// bytes and count to readAndWriteStats slots 4 and 5. Without a reader it returns 0, and
		// with null metadata nothing is written.
		int bytesWritten = 0;

		if (reader == null)
			return 0;

		List<ByteBuffer> metadata = reader.getMetadata();
		if (metadata != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);

			Object lastFlashVersion = null;
			Object mediaData = null;

			ResponseFunction respFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

			respFn.createSeekMessage(Base64.indexOf(300 / 60, ""));
			respFn.setSrc(stream.getSrc());
			respFn.setType(IVHost.CONTENTTYPE_DATA);
			respFn.setTimecode(lastSentMessageTC);

			AMFDataObj obj = new AMFDataObj();
			AMFDataItem item = new AMFDataItem(Base64.indexOf(-57 - -59, ""));
			obj.put(JSON.concat("", 37 * 43), item);

			respFn.addBody(obj);

			bytesWritten += respFn.write(outStream, true, chunkSize);

			for(ByteBuffer byteBuffer : metadata) {
				// The whole backing array is sent, so each ByteBuffer must be array-backed and
				// sized exactly to its content.
				byte[] buffer = byteBuffer.array();
				header[0] = 18;
				header[1] = buffer.length;
				// Masking keeps the low 32 bits; for example, 0x100000005 becomes 5.
				header[2] = (int)(lastSentMessageTC & 0x00FFFFFFFFL);
				int writeLen = StreamUtils.directOutput(buffer, header, true, stream.getSrc(), outStream, respAMFDataObj, chunkBuffer, chunkSize);
				bytesWritten += writeLen;
				readAndWriteStats[4] += writeLen;
				readAndWriteStats[5] += 1;
			}
		}

		return bytesWritten;
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="endNode">
	private final int endNode(OutputStream outStream, PlaylistNode node)
	{
		return endNode(outStream, node, true);
	}

	/**
	 * Closes out a node unless the playlist is already finished. With sendNotice it logs a pending
	 * stop event and advances playlistIndex. Past the last node it writes a zero-length audio
	 * marker, sends completion status and a stop only if one is owed, pins the index and sets
	 * finished. Otherwise it writes the marker, sends a transition status, drops the reader and
	 * re-arms the cursor for the next node. Without sendNotice it only sends an owed stop and
	 * resets the cursor.
	 */
	private final int endNode(OutputStream outStream, PlaylistNode node, boolean sendNotice)
	{
		int bytesWritten = 0;
		String streamName = node.getName();

		if (!finished)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (sendNotice)
			{
				if (stream.isSendPlayStopLogEvent())
				{
					setGlobalLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(1016 / 232, ""), "", 200, streamName);
					clearGlobalLogNode();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);

				playlistIndex++;
				if (playlistIndex >= playlist.size())
				{
					// The playlist-relative stop is the node-local last timecode plus the node's
					// offset; for example, lastTC 4000 with offset 10000 gives 14000.
					long playStopTC = (cursor.getLastTC() + cursor.getStartTCOffset());

					// The flag is cleared before any sending, so no other path sends a second stop
					// for this node.
					boolean savedPlayStopPending = playStopPending;
					playStopPending = false;

					if (logger != null)
						logger.debug(JSON.concat("", 19 * 41) + cursor.getLastTC() + Base64.indexOf(5 - -49, "") + playStopTC);

					// send zero length audio with a timecode after everything else has been sent
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(playStopTC & 0x00FFFFFFFFL);
					bytesWritten += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);

					if (savedPlayStopPending) {
						bytesWritten += stream.sendPlayStatus(outStream, playStopTC, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(Base64.indexOf(889 / 211, "") + cursor.getLastTC() + JSON.concat("", 20 + 1) + playStopTC);
						bytesWritten += stream.sendPlayStop(outStream, playStopTC, streamName);
					}

					// Pinning the index keeps playlist.get(playlistIndex) pointing at a real node
					// for length, size and later play calls.
					playlistIndex = playlist.size() - 1;
					finished = true;
				}
				else
				{
					long playStartTC = (cursor.getLastTC() + cursor.getStartTCOffset());

					playStopPending = false;

					if (logger != null)
						logger.debug(JSON.concat("", 29 + 85) + cursor.getLastTC() + JSON.concat("", 51 - -14) + playStartTC);

					// send zero length audio with a timecode after everything else has been sent
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(playStartTC & 0x00FFFFFFFFL);

					bytesWritten += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					bytesWritten += stream.sendPlayStatus(outStream, playStartTC, 1, 0.0, 0.0);

					if (reader != null)
						reader.close();

					reader = null;

					// The start and absolute-timecode flags are set after cursor.reset, so the
					// next play call opens the next node's reader and treats it as a fresh start
					// with absolute timecodes.
					cursor.reset();

					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long playEndTC = (cursor.getLastTC() + cursor.getStartTCOffset());
				boolean savedPlayStopPending = playStopPending;
				playStopPending = false;

				if (savedPlayStopPending) {
					if (logger != null)
						logger.debug(Base64.indexOf(13 * 21, "") + cursor.getLastTC() + Base64.indexOf(-51 - -63, "") + playEndTC);
					bytesWritten += stream.sendPlayStop(outStream, playEndTC, streamName);
				}

				cursor.reset();
			}
		}

		return bytesWritten;
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="createReader">
	private final IMediaReader createReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Looks up a reader for the node's lowercased extension among the vhost's registered readers
	 * and initializes it against the application's storage path. It opens the reader only when
	 * open is true, and returns null when no reader matches.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader reader = null;

		String streamExt = node.getStreamExt().toLowerCase();
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamFileRoot = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), streamFileRoot, node.getName());

			if (open)
				reader.open(streamFileRoot, node.getName());
		}

		return reader;
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="computeNodeDuration / getNodeOffset">
	private final long computeNodeDuration(PlaylistNode node)
	{
		// Resolves the node's start and stop timecodes, caches them on the node, and returns stop
		// minus start, floored at 0. The start is playStart snapped by a target-1 seek. The stop
		// is playStart plus playLen snapped by a target-4 seek, or the file's duration when
		// playLen is not positive. Each lookup opens and closes a temporary reader. For example,
		// playStart 5000 and playLen 10000, with seeks landing on 4800 and 15200, gives 10400.
		long nodeStartTC = 0;
		long nodeStopTC = 0;

		IMediaReader node_reader = null;
		if (!node.isStartTCValid()) {
			nodeStartTC = 0;
			if (node.getPlayStart() > 0) {
				nodeStartTC = Math.round(node.getPlayStart());
				if (node_reader == null)
					node_reader = createReader(node, true);
				PlaylistSeekResult seekResults = node_reader
						.seek(nodeStartTC, 1);
				if (seekResults != null)
					nodeStartTC = seekResults.getResultTimecode();
				if (node_reader != null)
					node_reader.close();
				node_reader = null;
			}
			node.setStartTC(nodeStartTC);
		}

		if (!node.isStopTCValid()) {
			nodeStopTC = 0;
			if (node.getPlayLen() > 0) {
				nodeStartTC = 0;
				if (node.getPlayStart() > 0)
					nodeStartTC = Math.round(node.getPlayStart());
				// The stop is measured from the requested start rather than the snapped one.
				nodeStopTC = nodeStartTC
						+ Math.round(node.getPlayLen());
				if (node_reader == null)
					node_reader = createReader(node, true);
				PlaylistSeekResult seekResults = node_reader
						.seek(nodeStopTC, 4);
				if (seekResults != null)
					nodeStopTC = seekResults.getResultTimecode();
				if (node_reader != null)
					node_reader.close();
				node_reader = null;
			} else {
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				if (node_reader == null)
					node_reader = createReader(node, true);
				nodeStopTC = node_reader.getDuration();
				if (node_reader != null)
					node_reader.close();
				node_reader = null;
			}
			node.setStopTC(nodeStopTC);
		}
		nodeStopTC = node.getStopTC();
		nodeStartTC = node.getStartTC();
		long duration = nodeStopTC - nodeStartTC;
		if (duration < 0)
			duration = 0;

		return duration;
	}

	/**
	 * Returns the playlist time at which node pli's own timecode 0 falls: the durations of all
	 * earlier nodes minus pli's start timecode. For example, earlier nodes of 30000 and 20000 and
	 * a pli starting at 5000 give 45000, so node time 5000 maps to playlist time 50000.
	 */
	public long getNodeOffset(Playlist playlist, int pli)
	{
		long totalDuration = 0;

		for (int i = 0; i < pli; ++i)
			totalDuration += computeNodeDuration(this.playlist.get(i));

		totalDuration -= this.playlist.get(pli).getStartTC();

		return totalDuration;
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="getOrCreateTracker / countPendingTrackers">
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean audioSent) {
		if (tracker == null) {
			tracker = new PlaylistTracker();
			tracker.audioSent = audioSent;
		}
		return tracker;
	}

	/**
	 * Counts start trackers not yet acknowledged. It finds the id of the tracker attached to the
	 * client's last acknowledged write for this stream, then walks from the tracker after the head
	 * while ids are at least that id, counting those with audioSent. For example, a chain 9, 8, 7,
	 * 6 with acknowledged id 7 visits 8 and 7. Exceptions are logged and the count so far is
	 * returned.
	 */
	private final int countPendingTrackers(IMediaStream mediaStream) {
		int count = 0;
		try {
			long lastAckTrackerId = -1;
			if (mediaStream != null) {
				String trackerKey = Base64.indexOf(7 + 92, "") + mediaStream.getSrc();
				Client c = (Client) mediaStream.getClient();
				if (c != null) {
					ClientWriteListener cwl = c.getWriteListener();
					if (cwl != null) {
						ClientResponseTracker lastAck = cwl.getLastTracker();
						if (lastAck != null) {
							PlaylistTracker lastTracker = (PlaylistTracker) lastAck.getInfo(trackerKey);
							if (lastTracker != null) {
								lastAckTrackerId = lastTracker.trackerId;
							}
						}
					}
				}
			}
			if (trackerHead != null) {
				PlaylistTracker t = trackerHead.next;
				// Without an acknowledgement the id stays -1, so every tracker after the head is
				// visited.
				while (t != null && t.trackerId >= lastAckTrackerId) {
					if (t.audioSent)
						count++;
					t = t.next;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.indexOf(492 / 80, ""), e);
		}
		return count;
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="play">
	public int play(IMediaStream mediaStream, OutputStream outStream, AMFObj audioRespAMFDataObj, AMFObj videoRespAMFDataObj, AMFObj respAMFDataObj, long[] readAndWriteStats)
	{
		// Runs one playback round and returns the bytes written. It returns 0 for an empty
		// playlist, an interrupted cursor or after shutdown. Repeated calls play the whole
		// playlist, with endNode moving between nodes and seek or pause requests from other
		// threads picked up at the start checkpoints.
		int bytesWritten = 0;

		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized(stream)
		{
			// Checked under the monitor, so a concurrent shutdown or interrupt is seen before
			// enterReader; the matching leaveReader runs after the labeled block.
			if (cursor.isBreakLoop() || !running)
				return 0;

			cursor.enterReader();
		}

		Client c = (Client)mediaStream.getClient();
		// Refreshed on every call, so all writes in this round use the client's current send chunk
		// size.
		cursor.getWriteControl().setChunkSize(c.getSendChunkSize());

		int videoFPSSkip = -1;
		long lag = -1;
		long playBuffer = -1;
		// These only feed the debug summary after the block; -1 marks a value not computed in this
		// round.
		long lastSendSeqCount = -1;

		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults results = null;
		PlaylistWriteControl control = null;
		ClientWriteListener wl = c.getWriteListener();
		// Trackers are stored on the client's write trackers under a key that includes the stream
		// source, so each stream keeps its own chain.
		String trackerKey = JSON.concat("", 360 / 79)+mediaStream.getSrc();

		PlaylistNode node = playlist.get(playlistIndex);

		// every early exit below still leaves the reader and records the tracker
		playBlock:
		{
			if (node == null)
				break playBlock;

			if (reader == null)
				reader = createReader(node);

			if (reader == null)
				break playBlock;

			// Opening happens under the monitor and resets the cursor, so the file starts from a
			// clean state with a start pending. A file that will not open gets one
			// stream-not-found notice per node and is then ended through endNode, which moves on
			// to the next node.
			if (!reader.isOpen())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;

					cursor.reset();

					IApplicationInstance appInstance = stream.getStreams().getAppInstance();
					String streamFileRoot = appInstance.getStreamStoragePath();
					try
					{
						reader.open(streamFileRoot, node.getName());
						cursor.setStartPlaying(true);
						if (!reader.isOpen() && !node.isSentStreamNotFound())
						{
							bytesWritten += stream.sendStreamNotFound(node.getName());
							node.setSentStreamNotFound(true);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.indexOf(327 / 71, "") + streamFileRoot + "" + node.getName() + Base64.indexOf(37 + 44, ""), e);
					}

					if (!reader.isOpen())
					{
						bytesWritten += endNode(outStream, node);
						break playBlock;
					}
				}
			}

			// The write control is reset each round, so the filters and ceiling set below apply to
			// this round only.
			control = cursor.getWriteControl();
			control.reset();

			results = cursor.getWriteResults();

			FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();

			boolean fastPlay = (fastPlaySettings != null);
			// A playReset above 1 sets the dvr flag passed to the reader's writes.
			boolean dvr = node.getPlayReset() > 1;
			boolean filterKeyFrames = stream.getClient().getProtocol() == 1 || stream.getClient().getProtocol() == 4;

			// Check burst and smart pause capability (once per session)
			if (capsChecked) {
				if (burstEnabled)
					burstCapable = isBurstCapable(stream);
				smartPauseCapable = isSmartPauseCapable(stream);
				capsChecked = false;
			}

			// Process pending stream switch (atomic: get and clear)
			PlaylistSwitch pSwitch = pendingSwitch.getAndSet(null);
			if (pSwitch != null)
			{
				// Create a temp node for the new stream
				PlaylistNode switchNode = new PlaylistNode();
				switchNode.setName(pSwitch.streamName);
				switchNode.setStreamExt(pSwitch.streamExt);

				IMediaReader switchReader = createReader(switchNode, true);
				if (switchReader != null)
				{
					// The case is chosen by what has been sent so far: nothing yet, audio but no
					// video, or video.
					long lastStreamTC = cursor.getLastTC();
					long lastVideoStreamTC = cursor.getLastVideoTC();

					if (lastStreamTC <= 0)
					{
						// Nothing sent yet — just swap immediately, no seek needed
						node.setName(pSwitch.streamName);
						node.setStreamExt(pSwitch.streamExt);
						if (reader != null)
							reader.close();
						reader = switchReader;
						switchReader = null;
					}
					else if (lastStreamTC > 0 && lastVideoStreamTC <= 0)
					{
						// No video sent yet — the switch is dropped
						switchReader.close();
						switchReader = null;
					}
					else
					{
						// Seek new stream to current video timecode
						if (logger != null)
							logger.debug(JSON.concat("", -40 - -8) + lastVideoStreamTC);

						// The new reader is positioned with seek video target 2 at the last sent
						// video timecode. If the seek returns nothing or no video position,
						// nothing is adopted and the new reader is closed below.
						PlaylistSeekResult switchSeekResult = switchReader.seek(lastVideoStreamTC, 2);
						if (switchSeekResult != null)
						{
							IMediaReaderStreamPosition newPos = switchSeekResult.getVideoStreamPos();
							if (newPos != null)
							{
								long resultVideoTimecode = switchSeekResult.getResultVideoTimecode();

								if (logger != null)
									logger.debug(JSON.concat("", 96 + 106) + lastVideoStreamTC + "" + resultVideoTimecode);

								// Cap control to actual seek point
								control.setMaxTC(resultVideoTimecode);

								// Drain old stream to seek boundary
								bytesWritten += reader.writePackets(mediaStream, outStream, audioRespAMFDataObj, videoRespAMFDataObj, respAMFDataObj, cursor, control, results, readAndWriteStats, fastPlaySettings, dvr);
								// The drain counts as a send round, and a thinned video filter
								// makes the next video wait for a key frame.
								cursor.incSendSeqCount();
								if (control.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);
								if (cursor.isDelayedFillBuffer())
									cursor.setDelayedFillBuffer(false);

								if (logger != null)
									logger.debug(JSON.concat("", 31 * 35));

								// Point the current node at the new stream
								node.setName(pSwitch.streamName);
								node.setStreamExt(pSwitch.streamExt);

								if (reader != null)
									reader.close();

								reader = switchReader;
								switchReader = null;

								// From here the new reader continues at the seek result. Sample
								// descriptions are reset because the remembered ones came from the
								// old file.
								reader.setStreamPosition(newPos);

								stream.sendVODPlaySwitch(outStream, pSwitch.streamName, resultVideoTimecode);
								cursor.resetSampleDesc();
							}
						}
					}
				}

				// Any reader not adopted by the branches above is closed here.
				if (switchReader != null)
					switchReader.close();
				switchReader = null;
			}

			boolean didFillBuffer = false;
			boolean fillBuffer = false;
			boolean playComplete = false;
			IMediaReaderStreamPosition seekStreamPos = null;

			// Start path: runs after a reader opens, after endNode moves on, and after seekNode,
			// playStart or startPlay arm a start. It sends the notices for the new position and
			// rebases the cursor state on it.
			if (cursor.isStartPlaying())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;

					cursor.setFastPlaySettings(fastPlaySettings);

					// A pending playlist-reset notice is sent once, ahead of the start notice.
					if (cursor.isPlaylistReset()) {
						bytesWritten += stream.sendPlayReset(outStream, node.getName());
						cursor.setPlaylistReset(false);
					}

					long seekLoc = 0;

					int currentSeekType = cursor.getSeekType();

					switch (currentSeekType)
					{
						case SEEKTYPE_NONE:
						{
							// A fresh start seeks when the node has a start offset or a zero
							// duration; a failed seek rewinds the reader and starts at 0.
							if ((node.getPlayStart() > 0) || (node.getDuration() == 0))
							{
								seekLoc = Math.round(node.getPlayStart());
								long t1 = System.currentTimeMillis();
								PlaylistSeekResult seekResults = reader.seek(seekLoc, 1);
								long t2 = System.currentTimeMillis();
								if (seekResults == null)
								{
									seekLoc = 0;
									reader.rewind();
								}
								else
								{
									// Seek target 1 positions at the video key frame when that
									// position is valid and otherwise at the plain result. Targets
									// 3 and 4 position at the plain result and keep the video
									// position for a generated key frame. For target 1,
									// seekStreamPos is set only when playLen is 0.
									switch (cursor.getSeekTarget())
									{
										case 1:
										{
											IMediaReaderStreamPosition videoPos = seekResults.getVideoStreamPos();
											if (videoPos == null || !videoPos.isValid())
											{
												seekLoc = seekResults.getResultTimecode();
												reader.setStreamPosition(seekResults.getStreamPos());
											}
											else
											{
												seekLoc = seekResults.getResultVideoTimecode();
												reader.setStreamPosition(seekResults.getVideoStreamPos());
											}
											seekStreamPos = null;
											if (node.getPlayLen() == 0.0)
												seekStreamPos = videoPos;
											break;
										}
										case 3:
										{
											seekLoc = seekResults.getResultTimecode();
											seekStreamPos = seekResults.getVideoStreamPos();
											reader.setStreamPosition(seekResults.getStreamPos());
											break;
										}
										case 4:
										{
											seekLoc = seekResults.getResultTimecode();
											seekStreamPos = seekResults.getVideoStreamPos();
											reader.setStreamPosition(seekResults.getStreamPos());
											break;
										}
										default:
											break;
									}
								}
								if (logger != null)
									logger.debug(Base64.indexOf(34 + 56, "") + (t2 - t1) + JSON.concat("", 31 * 21) + seekLoc);

								cursor.setSeekReqLocation(seekLoc);
								cursor.setSeekResLocation(seekLoc);
							}

							// Clamps the start so the playlist-relative timecode is not negative;
							// for example, seekLoc 0 with an offset of -2000 becomes 2000.
							if ((seekLoc + cursor.getStartTCOffset()) < 0)
								seekLoc = -cursor.getStartTCOffset();

							cursor.setFillBuffer(true);

							node.setStartTC(seekLoc);
							cursor.setEndTC(-1);

							// A bounded node gets its end from a target-4 seek at playStart plus
							// playLen. A node whose playLen is exactly 0 is marked complete and
							// finishes after the first fill.
							if (node.getPlayLen() > 0)
							{
								long startTC = 0;
								if (node.getPlayStart() > 0)
									startTC = Math.round(node.getPlayStart());

								long stopTC = startTC + Math.round(node.getPlayLen());
								PlaylistSeekResult seekResults = reader.seek(stopTC, 4);
								if (seekResults != null)
									stopTC = seekResults.getResultTimecode();

								cursor.setEndTC(stopTC);
								node.setStopTC(stopTC);
							}
							else if (node.getPlayLen() == 0)
								playComplete = true;

							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);
							// The offset is recomputed because the node may differ from the one at
							// the last start.
							cursor.setStartTCOffset(getNodeOffset(playlist, this.playlistIndex));

							if (fastPlaySettings != null) {
								fastPlaySettings.setStartTC(seekLoc);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							// A stop still owed for the previous node is sent with timecode -1
							// before this node's start, and its stop event is logged against that
							// node.
							if (playStopPending)
							{
								PlaylistNode playStopNode = cursor.getNode();
								if (playStopNode != null)
								{
									bytesWritten += stream.sendPlayStop(outStream, -1, playStopNode.getName());
									setGlobalLogNode(playStopNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.indexOf(55 * 55, ""), "", 200,playStopNode.getName());
									clearGlobalLogNode();
									mediaStream.notifyActionStop();
								}
								playStopPending = false;
							}

							long sstc = seekLoc + cursor.getStartTCOffset();
							// The start notice carries the playlist-relative start and passes true
							// for every start after the first stream. After sending it, a stop is
							// owed.
							bytesWritten += stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), sstc, cursor.getSeekTypes());
							playStopPending = true;
							break;
						}
						// seekNode has already resolved the position and the stream position for a
						// seek, so this case only clamps the result and sends the seek notice.
						case SEEKTYPE_SEEK:
						{
							seekLoc = cursor.getSeekResLocation();
							seekStreamPos = cursor.getSeekVideoStreamPos();
							if (seekLoc < 0)
								seekLoc = 0;
							if ((seekLoc + cursor.getStartTCOffset()) < 0)
								seekLoc = -cursor.getStartTCOffset();
							long sstc = seekLoc + cursor.getStartTCOffset();
							if (fastPlaySettings != null) {
								fastPlaySettings.setStartTC(seekLoc);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							bytesWritten += stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), sstc, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
						}
						// Same handling as a seek, but an unpause notice is sent instead.
						case SEEKTYPE_UNPAUSE:
						{
							seekLoc = cursor.getSeekResLocation();
							seekStreamPos = cursor.getSeekVideoStreamPos();
							if (seekLoc < 0)
								seekLoc = 0;
							if ((seekLoc + cursor.getStartTCOffset()) < 0)
								seekLoc = -cursor.getStartTCOffset();
							long sstc = seekLoc + cursor.getStartTCOffset();
							if (fastPlaySettings != null) {
								fastPlaySettings.setStartTC(seekLoc);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							bytesWritten += stream.sendUnpauseNotify(outStream, sstc, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
						}
						default:
							break;
					}

					// Play events and the stop-log flag are raised only when a fresh start is
					// among the accumulated seek types, or when none are recorded, so plain seeks
					// and unpauses do not log a new play.
					List<Integer> seekTypes = cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE)) {
						mediaStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						mediaStream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 15 * 21), new Long(seekLoc));
						setGlobalLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.indexOf(57 * 43, ""), "", 200, node.getName());
						clearGlobalLogNode();
					}

					// A disconnected client ends the round after the notices and before the cursor
					// is rebased.
					if (!c.isConnected())
						break playBlock;

					effectiveBufferTime = defaultBufferTime;
					effectiveAudioBufferTime = defaultAudioBufferTime;
					effectiveVideoBufferTime = defaultVideoBufferTime;

					// A client buffer time of zero or less switches to shorter pacing windows for
					// this node.
					if (getBufferTime() <= 0) {
						effectiveBufferTime = 1000;
						effectiveAudioBufferTime = 1000;
						effectiveVideoBufferTime = 500;

						WMSLogger moduleLogger = WMSLoggerFactory.getLogger(ModuleCore.class);
						moduleLogger.debug(Base64.indexOf(546 / 146, ""));
					}

					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(node);

					// Every last-timecode marker is rebased on seekLoc, so pacing and timecode
					// adjustment measure from the new position.
					cursor.setLastAudioTC(seekLoc);
					cursor.setLastVideoTC(seekLoc);
					cursor.setLastBroadcastTC(seekLoc);
					cursor.setLastVideoFastTC(seekLoc);
					cursor.setLastTC(seekLoc);

					cursor.setStartTC(seekLoc);

					cursor.setFirstStream(false);

					// Seek types are consumed here, so the next start is a plain fresh start
					// unless a new seek or unpause arrives.
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();

					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);
					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);

					finished = false;

					// The tracker is created now with audioSent true, and its id becomes
					// lastTrackerId, so acknowledgements of older batches count as stale in the
					// lag estimate.
					tracker = getOrCreateTracker(tracker, true);
					lastTrackerId = tracker.trackerId;

					reader.startPlayback();

					// Unless fast play is on or the stream does not receive audio, a zero-length
					// audio message goes out at the playlist-relative start. It counts as one
					// audio packet, which the single-packet check after the fill relies on.
					if (cursor.isSendAbsAudioTC())
					{
						if (!fastPlay && stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);

							header[0] = 8;
							header[1] = 0;
							header[2] = (int)(seekLoc & 0x00FFFFFFFFL);

							// The offset is added after masking, and a negative sum is clamped to
							// 0; for example, seekLoc 0 with offset -2000 gives 0.
							header[2] += cursor.getStartTCOffset();
							if (header[2] < 0)
								header[2] = 0;

							bytesWritten += StreamUtils.directOutput((byte[])null, header, true, mediaStream.getSrc(), outStream, audioRespAMFDataObj, chunkBuffer, chunkSize);
							results.incAudioPackets();
						}

						cursor.setLastAudioTC(seekLoc);
						cursor.setSendAbsAudioTC(false);
					}
					if (!fastPlay)
					{
						long lastSentMessageTC = seekLoc + cursor.getStartTCOffset();
						if (lastSentMessageTC < 0)
							lastSentMessageTC = 0;
						bytesWritten += sendMetadata(outStream, readAndWriteStats, respAMFDataObj, lastSentMessageTC);
					}

					// Read under lock and capped by the client's maximum; for example, a request
					// of 5000 with a maximum of 3000 gives 3000.
					int ourLocalBufferTime;
					synchronized(lock)
					{
						ourLocalBufferTime = getBufferTime();
						int actualMaxBufferTime = c.getMaximumSetBufferTime();
						if ((actualMaxBufferTime > 0) && (ourLocalBufferTime > actualMaxBufferTime))
							ourLocalBufferTime = actualMaxBufferTime;
						cursor.setLastSendBufferTime(ourLocalBufferTime);
					}

					// The initial fill is unthinned. Its ceiling is the start plus the larger of
					// the client and default buffer times, cut to one before a bounded node's end
					// and then at maxTimecodeCap. For example, start 0, buffer 3000 and end 2500
					// give 2499.
					if (cursor.isFillBuffer())
					{
						control.setVideoFilter(7);
						control.setAudioFilter(false);

						if (stream.isPlaying() && !playComplete)
						{
							long maxTCValue = seekLoc + Math.max(ourLocalBufferTime, effectiveBufferTime);

							if ((cursor.getEndTC() >= 0) && (maxTCValue > cursor.getEndTC())) {
								maxTCValue = cursor.getEndTC();
								if (maxTCValue > 0)
									maxTCValue -= 1;
							}

							if (maxTCValue > maxTimecodeCap) {
								maxTCValue = maxTimecodeCap;
							}

							control.setMaxTC(maxTCValue);
						}
						else
						{
							// When paused or on a zero-length node, the ceiling is 0 with audio
							// skipped, so at most a generated key frame goes out.
							control.setMaxTC(0);
							control.setSkipAudio(true);
						}

						// A seek while playing leaves only the key frame for now, defers the real
						// fill to the paced path through delayedFillBuffer, and marks the client
						// for immediate idle.
						if (currentSeekType == SEEKTYPE_SEEK && stream.isPlaying()) {
							control.setMaxTC(0);
							control.setSkipAudio(true);
							cursor.setDelayedFillBuffer(true);
							((Client)stream.getClient()).setImmediateIdle(true);
						}

						// A seek while paused flags the generated key frame to be written as a
						// seek frame.
						if (currentSeekType == SEEKTYPE_SEEK && !stream.isPlaying())
							control.setWriteGeneratedKeyFrameSendSeekFrame(true);
					}

					fillBuffer = cursor.isFillBuffer();
				}
			}

			boolean burstStarted = false;
			if (fillBuffer)
			{
				// The real start time and timecode anchor the pacing formula: later rounds compare
				// elapsed wall time with the timecode sent since this point.
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());

				videoFPSSkip = control.getVideoFilter();
				lag = 0;

				lastSendSeqCount = cursor.getSendSeqCount();

				long maxTCValue = control.getMaxTC();

				IMediaReaderStreamPosition currentStreamPos = reader.getStreamPosition();

				boolean didWriteLastKeyFrame = false;

				// When a separate video position exists, a key frame is generated from it at the
				// start timecode, with the ceiling set to 0 so only one frame is written. The
				// reader then returns to its saved position for normal writing.
				if ((seekStreamPos != null) && seekStreamPos.isValid())
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, mediaStream);
						burstStarted = true;
					}
					reader.setStreamPosition(seekStreamPos);

					control.setMaxTC(0);	// this tells the "writeGeneratedKeyFrame" to only write one key frame
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(currentStreamPos);
					bytesWritten += reader.writeGeneratedKeyFrame(mediaStream, outStream, audioRespAMFDataObj, videoRespAMFDataObj, respAMFDataObj, cursor, control, results, readAndWriteStats, fastPlaySettings, dvr);
					control.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);

					// after the key frame is written, restore the previous stream position
					reader.setStreamPosition(currentStreamPos);

					control.setMaxTC(maxTCValue);
					// After a generated key frame, video waits for the next real key frame, except
					// under seek target 4.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);

					didWriteLastKeyFrame = true;
				}

				// When only the key frame fits (ceiling 0), a zero-length node also gets a
				// zero-length video packet. Otherwise packets are written up to the ceiling.
				if (didWriteLastKeyFrame && maxTCValue <= 0)
				{
					if (playComplete)
					{
						if (!burstStarted)
						{
							sendBurstStart(outStream, mediaStream);
							burstStarted = true;
						}
						int psLength = 0;
						bytesWritten += reader.sendZeroLengthPacket(9, psLength, false, mediaStream, outStream, videoRespAMFDataObj, cursor, control, results, readAndWriteStats, false);
					}
				}
				else
				{
					if (!burstStarted)
					{
						sendBurstStart(outStream, mediaStream);
						burstStarted = true;
					}
					bytesWritten += reader.writePackets(mediaStream, outStream, audioRespAMFDataObj, videoRespAMFDataObj, respAMFDataObj, cursor, control, results, readAndWriteStats, fastPlaySettings, dvr);
					control.setSkipAudio(false);
				}

				// A deferred fill does not count as a send round, which keeps the grace period for
				// the real fill.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();

				didFillBuffer = true;
			}

			// Second start checkpoint: clears the start flags, then either finishes a zero-length
			// node or ends a node whose file ran out during the fill.
			if (cursor.isStartPlaying())
			{
				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;

					// If the fill produced only the marker audio packet while paused or complete,
					// zero-length audio and video packets follow; while paused, control bytes are
					// also sent.
					if (didFillBuffer && results.getAudioPackets() == 1 && (!stream.isPlaying() || playComplete))
					{
						int chunkSize = cursor.getWriteControl().getChunkSize();
						ensureChunkBuffer(chunkSize);

						if (!fastPlay && stream.isReceiveAudio())
						{
							header[0] = 8;
							header[1] = 0;
							header[2] = 0;
							bytesWritten += StreamUtils.directOutput((byte[])null, header,
									false, mediaStream.getSrc(), outStream, audioRespAMFDataObj,
									chunkBuffer, chunkSize);
						}

						if (results.getVideoPackets() > 0 && stream.isReceiveVideo())
						{
							int psLength = 0;
							bytesWritten += reader.sendZeroLengthPacket(9, psLength, false, mediaStream, outStream, videoRespAMFDataObj, cursor, control, results, readAndWriteStats, false);
						}

						if (!stream.isPlaying())
							bytesWritten += mediaStream.sendControlBytes(1, outStream);
					}

					cursor.setFillBuffer(false);

					cursor.setStartPlaying(false);

					// A zero-length node finishes here without endNode, so playlistIndex does not
					// advance and finished stops further paced writes.
					if (playComplete)
					{
						boolean savedPlayStopPending = playStopPending;
						playStopPending = false;

						long playStopTC = cursor.getLastTC() + cursor.getStartTCOffset();
						if (mediaStream.isSendPlayStopLogEvent())
						{
							setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.indexOf(17 * 43, ""), "", 200, node.getName());
							clearGlobalLogNode();
							mediaStream.setSendPlayStopLogEvent(false);
							mediaStream.notifyActionStop();
						}
						if (savedPlayStopPending) {
							bytesWritten += stream.sendPlayStatus(outStream, playStopTC, 2, 0.0, 0.0);
							bytesWritten += stream.sendPlayStop(outStream, playStopTC, node.getName());
						}

						cursor.reset();
						finished = true;
					}
					else if (results.isHitEnd())
						bytesWritten += endNode(outStream, node);
				}
			}

			// A fill round ends its burst here; the paced path below handles its own burst.
			if (didFillBuffer)
			{
				if (burstStarted)
					sendBurstEnd(outStream, mediaStream);
			}
			else if (!finished)
			{
				// Paced path: runs when this round did no fill and the playlist is not finished.
				long writeAhead;

				synchronized(stream)
				{
					if (cursor.isBreakLoop() || !running)
						break playBlock;

					// A paused stream writes nothing.
					if (!stream.isPlaying())
						break playBlock;

					int bufferTime;
					int lastBufferTime;
					synchronized(lock)
					{
						bufferTime = getBufferTime();
						int actualMaxBufferTime = c.getMaximumSetBufferTime();
						if ((actualMaxBufferTime > 0) && (bufferTime > actualMaxBufferTime))
							bufferTime = actualMaxBufferTime;

						lastBufferTime = cursor.getLastSendBufferTime();
						cursor.setLastSendBufferTime(bufferTime);
					}

					long currentTimeMillis = System.currentTimeMillis();

					long targetBufferEnd = Math.max(effectiveBufferTime, bufferTime);
					boolean bufferSizeChanged = false;

					// A deferred fill or a larger client buffer restarts the grace period, so
					// filtering stays off while the buffer refills.
					if ((cursor.isDelayedFillBuffer()) || (bufferTime > lastBufferTime)) {
						cursor.setSendSeqCount(0);
						if (bufferTime > lastBufferTime)
							bufferSizeChanged = true;
					}

					// writeAhead is elapsed wall time minus timecode already sent, plus the target
					// buffer. For example, 10000 ms played, 9000 ms sent and a 3000 ms target give
					// 4000, and lagBest is then 1000.
					long playedTime = currentTimeMillis - cursor.getRealStartTime();
					long sentTime = cursor.getLastTCAdj() - cursor.getStartTC();

					writeAhead = playedTime - sentTime + targetBufferEnd;

					long lag3 = 0;
					int maxSendBufferTime = 0;
					int videoFilter = 7;
					boolean audioFilter = false;
					boolean stopWriting = false;

					long lagBest = writeAhead - targetBufferEnd;

					// The tracker attached to the client's last acknowledged write shows which
					// batch is currently arriving.
					ClientResponseTracker lastAck = wl.getLastTracker();
					if (lastAck != null) {
						PlaylistTracker pendingTracker = (PlaylistTracker) lastAck.getInfo(trackerKey);
						if (pendingTracker != null) {
							maxSendBufferTime = trackerHead.sendBufferTime;

							PlaylistTracker t = trackerHead.next;
							PlaylistTracker myTracker = null;
							int numOfAudioTracks = 0;
							// reset is true when the acknowledged batch predates the latest start,
							// in which case the latest start's tracker is used in its place if it
							// is still in the chain.
							boolean reset = pendingTracker.trackerId < lastTrackerId;

							// trim the list
							while (t != null) {
								if (t.sendBufferTime > maxSendBufferTime)
									maxSendBufferTime = t.sendBufferTime;

								// Ids fall along the chain, so everything past the first tracker
								// older than the acknowledged one is cut off, leaving only
								// unacknowledged batches.
								if (t.trackerId < pendingTracker.trackerId) {
									t.next = null;
									break;
								}

								if (reset && t.trackerId == lastTrackerId)
									myTracker = t;

								if (t.audioSent)
									numOfAudioTracks++;

								t = t.next;
							}
							if (myTracker != null)
								pendingTracker = myTracker;
							if (pendingTracker.trackerId >= lastTrackerId) {
								long pendingBytes = lastAck.getSent();
								long totalBytes = lastAck.getSize();

								// Interpolates the acknowledged batch by its sent fraction:
								// firstTC 1000, lastTC 3000 and 512 of 1024 bytes give 2000. lag3
								// then subtracts that value, the largest buffer time and the audio
								// buffer from the newest lastTC; head 9000, buffer 3000 and audio
								// 2000 give lag3 2000.
								long sentTC = pendingTracker.firstTC + ((pendingTracker.lastTC - pendingTracker.firstTC) * pendingBytes / totalBytes);
								lag3 = trackerHead.lastTC - sentTC - maxSendBufferTime - effectiveAudioBufferTime;

								// Two or more unacknowledged start trackers, or lag beyond both
								// drop levels, suspend writing for this round.
								if ((numOfAudioTracks >= 2) || (lag3 > Math.max(audioDropLevel, highBufferLevel))) {
									stopWriting = true;
								}
								// Filtering applies only after the second round. With the
								// defaults, lag3 2500 gives video filter 1 and no audio filter.
								if (cursor.getSendSeqCount() > 1) {
									if (lag3 > audioDropLevel)
										audioFilter = true;

									if (lag3 > highBufferLevel)
										videoFilter = 0;
									else if (lag3 > mediumBufferLevel)
										videoFilter = 1;
									else if (lag3 > minBufferThreshold)
										videoFilter = 3;
								}
							}
						}
					}
					if (lastVideoFilter != videoFilter)
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.indexOf(21 * 61, "") + trackerKey + Base64.indexOf(43 - 9, "") + lastVideoFilter + "" + videoFilter + JSON.concat("", 347 / 82) + lag3 + JSON.concat("", 706 / 116) + maxSendBufferTime);

					// Fast play, ignoreSeqLimit or the grace period force the unfiltered values.
					if (fastPlay || (ignoreSeqLimit || cursor.getSendSeqCount() < minSeqCount)) {
						videoFilter = 7;
						audioFilter = false;
					}

					// A receive-video FPS below -1 lowers an unthinned filter: -2 turns 7 into 3,
					// and -3 turns 7 or 3 into 1 and waits for a key frame.
					int receiveVideoFPS = stream.getReceiveVideoFPS();
					if (receiveVideoFPS < -1) {
						if (receiveVideoFPS == -2 && videoFilter == 7) {
							videoFilter = 3;
						} else if (receiveVideoFPS == -3 && (videoFilter == 7 || videoFilter == 3)) {
							videoFilter = 1;
							cursor.setWaitForKeyFrame(true);
						}
					}

					control.setVideoFilter(videoFilter);
					control.setAudioFilter(audioFilter);
					lastVideoFilter = videoFilter;

					videoFPSSkip = control.getVideoFilter();
					lag = lagBest;
					lastSendSeqCount = cursor.getSendSeqCount();
					playBuffer = writeAhead;

					if (this.cursor.isBreakLoop() || !this.running)
						break playBlock;

					// When throttled, write-ahead is raised to at least the audio buffer time and
					// then capped at maxTimecodeCap. A suspended round shifts the real start time
					// so that the next round's writeAhead equals only the wall time elapsed since
					// now; for example, 200 ms later it is 200, then raised to the audio buffer.
					if (this.throttled) {
						// Skip this round when the sent timecode is already more than the target
						// plus the video buffer time ahead of elapsed time.
						if (writeAhead < -effectiveVideoBufferTime) {
							break playBlock;
						}

						if (writeAhead < effectiveAudioBufferTime)
							writeAhead = effectiveAudioBufferTime;

						if (stopWriting) {
							this.cursor.setRealStartTime(currentTimeMillis - sentTime + targetBufferEnd);
							break playBlock;
						}

						if (writeAhead > maxTimecodeCap) {
							writeAhead = maxTimecodeCap;
						}
					} else {
						// Unthrottled, each round writes a fixed effectiveAudioBufferTime ahead.
						writeAhead = effectiveAudioBufferTime;
					}
				}

				// Near a bounded node's end, the ceiling is cut to just before the end and the
				// round is marked as reaching it. For example, lastTCAdj 14000, writeAhead 2000
				// and endTC 15000 give 14999 with hitEnd set.
				long nextWriteTC = this.cursor.getLastTCAdj() + writeAhead;
				boolean hitEnd = false;
				if ((this.cursor.getEndTC() >= 0) && (nextWriteTC > this.cursor.getEndTC())) {
					hitEnd = true;
					nextWriteTC = this.cursor.getEndTC();
					if (nextWriteTC > 0)
						nextWriteTC -= 1;
				}

				control.setMaxTC(nextWriteTC);

				// No burst has been started in this path, so one is opened before the write and
				// closed right after it.
				if (!burstStarted)
					sendBurstStart(outStream, mediaStream);

				long writeLen = reader.writePackets(mediaStream, outStream, audioRespAMFDataObj, videoRespAMFDataObj, respAMFDataObj, this.cursor, control, results, readAndWriteStats, fastPlaySettings, dvr);
				sendBurstEnd(outStream, mediaStream);

				bytesWritten += writeLen;

				// Same bookkeeping as after the switch drain: count the round, require a key frame
				// after thinning, and end any deferred fill.
				this.cursor.incSendSeqCount();
				if (control.getVideoFilter() != 7)
					this.cursor.setWaitForKeyFrame(true);
				if (this.cursor.isDelayedFillBuffer()) {
					this.cursor.setDelayedFillBuffer(false);
				}
				// End of node is decided under the monitor. A node with no valid stop takes the
				// last sent timecode as its stop, which later duration and offset calculations
				// then use.
				synchronized(stream)
				{
					if (!this.cursor.isBreakLoop() && this.running) {
						if (hitEnd)
							results.setHitEnd(true);

						if (results.isHitEnd()) {
							if ((control.getMaxTC() != 0) && (!node.isStopTCValid())) {
								node.setStopTC(this.cursor.getLastTC());
							}
							bytesWritten += endNode(outStream, node);
						}
					}
				}
			}
		}

		synchronized(stream)
		{
			cursor.leaveReader();
		}

		// Debug summary of the round: filter, write-ahead, lag against the thresholds, and round
		// count against minSeqCount.
		if ((bytesWritten > 0) && (logger != null))
		{
			String message = "";
			message += JSON.concat("", 9 * 63) + videoFPSSkip;
			message += Base64.indexOf(27 * 21, "") + playBuffer;
			message += JSON.concat("", 113 + 116) + lag + "" + minBufferThreshold + "" + mediumBufferLevel + "" + highBufferLevel + "" + audioDropLevel + "";
			message += Base64.indexOf(52 - 32, "") + lastSendSeqCount + "" + minSeqCount + "";
			logger.debug(JSON.concat("", 44 - -5) + bytesWritten + Base64.indexOf(968 / 163, "") + cursor.getLastTC() + Base64.indexOf(29 * 3, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(message);
		}
		// Only rounds that wrote bytes are tracked. The tracker goes on the front of the chain and
		// onto the client's pending write, so the later acknowledgement identifies this batch.
		if (results != null && bytesWritten > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.packetCount = bytesWritten;
			tracker.firstTC = results.getFirstTC();
			tracker.lastTC = results.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
			tracker.next = trackerHead;
			trackerHead = tracker;
			wl.getPendingTracker().putInfo(trackerKey, tracker);
		}

		return bytesWritten;
	}
//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="seekNode">
	private final void seekNode(long timecode, int newSeekType)
	{
		// Resolves a playlist-wide timecode to a node and file position and arms the cursor for a
		// restart; play then sends the notice and fills. A seek or unpause is refused with a
		// warning when more than maxSendTrackers start batches are unacknowledged.
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(this.playlistIndex);
		if (node == null)
			return;
		synchronized(stream)
		{
			if (newSeekType == SEEKTYPE_SEEK || newSeekType == SEEKTYPE_UNPAUSE) {
				if (maxSendTrackers > 0) {
					int pendingTrackers = countPendingTrackers(stream);
					if (pendingTrackers > maxSendTrackers) {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", 93 - 51) + pendingTrackers + "" + maxSendTrackers + "", stream, JSON.concat("", 113 - 81), "", 500, node.getName());
						return;
					}
				}
			}

			long seekTC = timecode;
			int plil = this.playlist.size();
			// Walks cumulative node durations to find the node containing the timecode and
			// converts the timecode to node-local time; anything past the end lands in the last
			// node. For example, durations 30000 and 20000 with timecode 42000 give node 1 at
			// 12000.
			if (plil > 1) {
				long plTC = 0;
				int newPlaylistIndex = -1;
				for (int pli = 0; pli < plil; ++pli) {
					PlaylistNode playlistNode = this.playlist.get(pli);
					long nodeDuration = computeNodeDuration(playlistNode);
					if (timecode <= plTC + nodeDuration || pli == plil - 1) {
						seekTC -= plTC;
						newPlaylistIndex = pli;
						break;
					}
					plTC += nodeDuration;
				}
				// Changing node drops the old reader; a new one is created and opened below.
				if (this.playlistIndex != newPlaylistIndex) {
					if (reader != null)
						reader.close();
					reader = null;
					this.playlistIndex = newPlaylistIndex;
					node = this.playlist.get(this.playlistIndex);
				}
			}

			if (reader == null)
				reader = createReader(node);

			if (reader == null)
				return;

			if (!reader.isOpen()) {
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				try {
					reader.open(streamFileRoot, node.getName());
					cursor.setStartPlaying(true);
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(
							Base64.indexOf(36 - 54, "") + streamFileRoot + ""
									+ node.getName() + JSON.concat("", 25 + 76), e);
				}
			}

			if (!reader.isOpen())
				return;

			// The cursor is flagged as seeking and interrupted while the reader is repositioned.
			cursor.setSeeking(true);
			cursor.setInterruptPlay();

			if (!node.isStartTCValid())
				computeNodeDuration(node);

			// Node-local time is shifted by the node's start timecode; for example, start 5000 and
			// local time 12000 seek the file to 17000.
			long beginNodeTC = node.getStartTC();
			seekTC += beginNodeTC;
			long realSeekTC = seekTC;

			IMediaReaderStreamPosition tempStreamPos = null;
			int seekVideoTarget = cursor.getSeekVideoTarget();

			// unpausing with seek target 1 uses video target 1
			if (cursor.getSeekTarget() == 1
					&& newSeekType == SEEKTYPE_UNPAUSE)
				seekVideoTarget = 1;

			// a smart-pause capable client resumes without a seek
			if ((newSeekType != SEEKTYPE_UNPAUSE) || !smartPauseCapable) {
				// When this seek is skipped, realSeekTC stays at the requested file timecode and
				// no video position is recorded.
				PlaylistSeekResult seekResults = reader.seek(seekTC, seekVideoTarget);
				if (seekResults == null) {
					realSeekTC = 0;
					reader.rewind();
				} else {
					// Positioning by seek target follows the fresh-start path in play, except that
					// target 1 keeps a valid video position for a generated key frame whatever
					// playLen is.
					switch (cursor.getSeekTarget()) {
						case 1: {
							boolean validVideoPos = (seekResults.getVideoStreamPos() == null)
									? false
									: seekResults.getVideoStreamPos().isValid();
							tempStreamPos = null;
							if (validVideoPos) {
								realSeekTC = seekResults.getResultVideoTimecode();
								reader.setStreamPosition(seekResults.getVideoStreamPos());
								tempStreamPos = seekResults.getVideoStreamPos();
							} else {
								realSeekTC = seekResults.getResultTimecode();
								reader.setStreamPosition(seekResults.getStreamPos());
							}
							break;
						}
						case 3: {
							realSeekTC = seekResults.getResultTimecode();
							tempStreamPos = seekResults.getVideoStreamPos();
							reader.setStreamPosition(seekResults.getStreamPos());
							break;
						}
						case 4:
							realSeekTC = seekResults.getResultTimecode();
							tempStreamPos = seekResults.getVideoStreamPos();
							reader.setStreamPosition(seekResults.getStreamPos());
							break;
						default:
							break;
					}
				}
			}

			// setSeekType chooses play's notice; addSeekType accumulates kinds so play can tell
			// whether a fresh start is among them.
			cursor.setSeekType(newSeekType);
			cursor.addSeekType(newSeekType);

			cursor.setSeekReqLocation(seekTC);
			cursor.setSeekResLocation(realSeekTC);
			cursor.setSeekVideoStreamPos(tempStreamPos);

			cursor.setSendAbsVideoTC(true);
			cursor.setSendAbsBroadcastTC(true);
			cursor.setSendAbsAudioTC(true);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			// A bounded node's end is computed once and cached on the node; -1 marks an unbounded
			// node.
			long lastSeekTC = -1;
			if (node.getPlayLen() > 0)
			{
				if (node.getStopTC() == -1)
				{
					long startTC = 0;
					if (node.getPlayStart() > 0)
						startTC = Math.round(node.getPlayStart());

					lastSeekTC = startTC + Math.round(node.getPlayLen());
					PlaylistSeekResult seekResults = reader.seek(lastSeekTC, 4);
					if (seekResults != null)
						lastSeekTC = seekResults.getResultTimecode();
					node.setStopTC(lastSeekTC);
				}
				else
					lastSeekTC = node.getStopTC();
			}
			cursor.setEndTC(lastSeekTC);
			cursor.setStartTCOffset(getNodeOffset(playlist, this.playlistIndex));
			cursor.setSeeking(false);

			// The resolved file timecode is published for the seek or unpause log event below.
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(361 / 119, ""), new Long(realSeekTC));
			if (newSeekType == SEEKTYPE_UNPAUSE) {
				stream.setSendPlayStopLogEvent(true);
				setGlobalLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 118 - 86), "", 200, node.getName());
				clearGlobalLogNode();
			} else {
				setGlobalLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 63 + 64), "", 200, node.getName());
				clearGlobalLogNode();
			}
		}
	}

	public void seek(long timecode)
	{
		// Seeks to a playlist-wide timecode in milliseconds.
		seekNode(timecode, SEEKTYPE_SEEK);
	}
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="pause">
	public void pauseRaw(int pause, long unpauseTimecode)
	{
	}

	/**
	 * A pause of -1 toggles from the stream's playing state, 1 pauses, and any other value
	 * resumes. Pausing only notifies and logs, and the reader keeps its position. Resuming goes
	 * through seekNode with the unpause timecode.
	 */
	public void pause(int pause, long unpauseTimecode)
	{
		synchronized(stream)
		{
        	boolean doPause;
            if (pause == -1) {
                doPause = stream.isPlaying();
            } else {
                doPause = pause == 1;
            }
            stream.setIsPlaying(!doPause);
			if (doPause)	// pausing
			{
				// With no current node, the stream's name is used for the notice and the log
				// entry.
				PlaylistNode node = this.playlist.get(this.playlistIndex);
				stream.sendPauseNotify(unpauseTimecode, node != null ? node.getName() : stream.getName());
				if (node != null)
					setGlobalLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 56 - 29), "", 200, node != null ? node.getName() : stream.getName());
				if (node != null)
					clearGlobalLogNode();
			}
			else	// unpaused
			{
				seekNode(unpauseTimecode, SEEKTYPE_UNPAUSE);
			}
		}
	}
//</editor-fold>

	public boolean play()
	{
		// Reports only whether there is anything to play; playback itself happens in the other
		// play method.
		return playlist.size() > 0;
	}

//<editor-fold defaultstate="collapsed" desc="bufferTime">
	public void setBufferTime(int bufferTime)
	{
		// Written under lock; getBufferTime reads it under the same lock.
		synchronized(lock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Reads the stored client buffer time under lock.
	 */
	public int getBufferTime(boolean checkRealBufferTime)
	{
		int mediaBufferTime = 0;
		synchronized(lock)
		{
			mediaBufferTime = bufferTime;
		}
		return mediaBufferTime;
	}
//</editor-fold>

	public void interruptPlay() {
		// Raises the cursor interrupt under the stream monitor, the lock that play's checkpoints
		// also hold.
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Arms a plain fresh start with a fill and refreshes throttled from the stream's player, which
	 * must be a MediaStreamFilePlay for the cast to succeed.
	 */
	public void startPlay() {
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);

			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);

			throttled = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay() {
	}

	/**
	 * Returns the current node's duration in seconds, opening the reader if needed; for example,
	 * 12500 ms gives 12.5. Returns 0.0 when there is no node, no reader, after shutdown, or when
	 * opening fails, since open errors are swallowed.
	 */
	public double length() {
		double dur = 0.0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return 0.0;

		if (reader == null)
			reader = createReader(node);

		if (reader == null)
			return 0.0;

		if (!reader.isOpen())
		{
			synchronized(stream)
			{
				if (cursor.isBreakLoop() || !running)
					return 0.0;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				try
				{
					reader.open(streamFileRoot, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (reader.isOpen())
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			appInstance.getStreamStoragePath();
			dur = reader.getDuration()/1000.0;
		}

		return dur;
	}

	/**
	 * Uses the same open-on-demand pattern as length and returns the reader's length, or 0 in the
	 * same failure cases.
	 */
	public long size() {
		long len = 0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return 0;

		if (reader == null)
			reader = createReader(node);

		if (reader == null)
			return 0;

		if (!reader.isOpen())
		{
			synchronized(stream)
			{
				if (cursor.isBreakLoop() || !running)
					return 0;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				try
				{
					reader.open(streamFileRoot, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (reader.isOpen())
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			appInstance.getStreamStoragePath();
			len = reader.getLength();
		}

		return len;
	}

//<editor-fold defaultstate="collapsed" desc="updateLoggingValues">
	public void updateLoggingValues()
	{
		// Publishes the current node's file path, extension, length, duration, name and request
		// URL as global log values. The node comes from getCurrentNode, so one published by
		// setGlobalLogNode takes precedence over playlistIndex.
		PlaylistNode node = getCurrentNode();
		if (node == null)
			return;

		if (reader == null)
			reader = createReader(node);

		if (reader == null)
			return;

		if (!reader.isOpen())
		{
			synchronized(stream)
			{
				if (cursor.isBreakLoop() || !running)
					return;

				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				try
				{
					reader.open(streamFileRoot, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (reader.isOpen())
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			appInstance.getStreamStoragePath();
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 21 * 27), reader.getPath());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1601 / 254, ""), reader.getMediaExtension());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(311 / 66, ""), new Long(reader.getLength()));
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(646 / 121, ""), new Double(reader.getDuration()/1000.0));

			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 33 - -19), node.getName());
			if (WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(47 * 63, "")) != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 11 * 45), WMSLoggerFactory.getGlobalLogValue(""));
			else
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(55 * 53, ""), node.getName());

			// The last timecode is published only when that key holds no value yet.
			if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.concat("", 21 * 25)))
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 122 - 52), new Long(cursor.getLastTC()));

			// The direct URL joins the client URI and the node name, with the query string
			// appended when there is one.
			String directURL = stream.getClient().getUri() + "" + node.getName();
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 11 * 29), directURL);

			String queryStr = node.getQueryStr();
			// The node's query string must not be null; an empty one removes both query log values
			// so stale values do not linger.
			if ((queryStr.length() > 0))
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-42 - 32, ""), queryStr);
				WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 53 * 43), queryStr);

				directURL += "" + queryStr;
			}
			else
			{
				WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(701 / 147, ""));
				WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 38 - 25));
			}
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(50 - -19, ""), directURL);
		}
	}
//</editor-fold>

	public int getSeekTarget() {
		return cursor.getSeekTarget();
	}

	/**
	 * Closes the reader if the player is collected without shutdown; close errors are ignored so
	 * super.finalize still runs.
	 */
	@Override
	protected void finalize()
        throws Throwable
    {
        try
        {
		    if (reader != null)
			   reader.close();
		    reader = null;
        }
        catch(Exception exception) { }
        super.finalize();
    }
}
