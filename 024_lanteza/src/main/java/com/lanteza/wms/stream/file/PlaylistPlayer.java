/*
 * Plays a playlist of media files onto one client output stream. Each call to play(...) opens or
 * reuses a reader for the current node and applies any pending stream switch. When the cursor asks
 * for a restart it sends start, seek or unpause notifications and fills an initial buffer;
 * otherwise it writes packets up to a timecode limit built from elapsed wall time, buffer settings
 * and measured client lag. Seek, pause, reset, start and shutdown only change the shared cursor,
 * node index and reader under a lock on the media stream, and the next play call acts on them.
 * Play calls that write bytes link a PlaylistTracker into a newest-first chain and attach it to
 * the client's pending write tracker, so later calls can estimate how far behind the client is
 * from its acknowledgements.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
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

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek type codes kept in the cursor and switched on by play() when a restart is requested:
	 * NONE starts the node from its configured start, SEEK and UNPAUSE resume from the location
	 * that seekInternal stored in the cursor.
	 */
	static final public int SEEKTYPE_NONE = 0;
	static final public int SEEKTYPE_SEEK = 1;
	static final public int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Both defaults are empty, and the constructor only parses a seek target when the property
	 * value is non-empty, so leaving the property unset keeps the cursor's own defaults.
	 */
	static final public String DEFAULT_SEEKTARGETSTR = "";
	static final public String DEFAULT_SEEKVIDEOTARGETSTR = "";
	
	/** The playlist information */
	private Playlist playlist = null;

	/** The current media reader */
	private IMediaReader currentReader = null;
	
	/** The current playback cursor information */
	private PlaylistCursor cursor = new PlaylistCursor();
	
	/** The media stream */
	private IMediaStream mediaStream = null;	

	/** The current node index */
	private int nodeIndex = 0;
	/**
	 * Set once the last node has finished or a zero-length node hit its end; endNode does nothing
	 * while it is true and play skips the steady-state write branch. Only reset and a new node
	 * start clear it.
	 */
	private boolean playlistEnded = false;
	
	/**
	 * Reusable chunk buffer handed to StreamUtils.directOutput; ensureOutputBuffer grows it to the
	 * current chunk size but never shrinks it.
	 */
	private byte[] outputBuffer = null;
	/**
	 * Header slots filled just before each directOutput call: slot 0 takes the type code (18 for
	 * metadata, 8 for the empty packets sent with the audio response object), slot 1 the body
	 * length and slot 2 the low 32 bits of the timecode.
	 */
	private int[] packetHeader = null;

	/**
	 * Holds one stream-switch request built by switchName and handed to play() through
	 * pendingSwitch.
	 */
	class PlaylistSwitch
	{
		String name = null;	
		String oldName = null;
		String ext = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playTransition = 0;
		
		public PlaylistSwitch(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
		{
			this.name = name;
			this.oldName = oldName;
			this.ext = ext;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
		}
		
	    /**
	     * Builds a label around the switch name; returns null if building the label throws
	     * PlaylistPlayerException.
	     */
	    public String toString() 
	    {
			try
			{
				return StringDecoderA.decode(7+32,"")+name+StringDecoderA.decode(86-82,"");
			}
			catch (PlaylistPlayerException e) {}
			return null;
	    }
	};
	
	/**
	 * Guards bufferTimeSetting separately from the media stream lock, so setBufferTime only
	 * contends with the short buffer-time reads inside play.
	 */
	private Object bufferLock = null;
	private int bufferTimeSetting = 0;
	
	/**
	 * Cleared by shutdown. The locked checkpoints in play, length, size and updateLoggingValues
	 * stop early once it is false.
	 */
	private boolean running = true;
	
	/**
	 * Refreshed from the stream's player in startPlay. When false, play skips the late, burst and
	 * ahead limits and always writes exactly currentMinBuffer ahead of the last timecode.
	 */
	private boolean throttled = true;
	// make sure that the playStop message is always sent before a playStart
	private boolean playStopPending = false;
	/**
	 * When true, play forces the video filter back to 7 and turns audio skipping off whatever the
	 * measured client lag is.
	 */
	private boolean skipFastFilter = false;

	// client lag above which the video filter is reduced, default is 1000
	private int lagMin = 1000;

	// client lag above which only one keyframe is sent, default is 2000
	private int lagMid = 2000;

	// client lag above which no video is sent, default is 3000
	private int lagMax = 3000;

	// client lag above which audio is skipped
	private int lagBurst = 3000;

	// minimum send sequence count before the video filter is applied
	private int minSendSeqCount = 2;	

	// ms ahead
	private int defaultBufferTime = 2000;

	// ms ahead		
	private int defaultMinBuffer = 2000;
	
	// ms ahead		
	private int defaultMaxLate = 1000;

	// actual buffer time
	private int currentBufferTime = 0;
	/**
	 * Like currentBufferTime, copied from the defaults at every node start and replaced with 1000
	 * and 500 when the buffer time setting is zero or negative.
	 */
	private int currentMinBuffer = 0;	
	private int currentMaxLate = 0;
	
	/**
	 * Caps both the initial fill limit and the normalized lag used for steady-state writes; for
	 * example with the default 8000 a lag estimate of 12000 is cut to 8000.
	 */
	private int maxTimecodeAhead = 8000;
	
	/**
	 * Incremented by every PlaylistTracker constructor, so tracker sequence numbers grow strictly
	 * within one player.
	 */
	private long trackerCounter = 0;
	/**
	 * Sequence number of the tracker created at the latest node start. Acknowledged trackers older
	 * than this are not used for lag estimates; -1 after a full reset lets any acknowledgement
	 * count.
	 */
	private long lastTrackerSeqAtPlay = -1;	
	/**
	 * Newest tracker; older ones hang off it through prevTracker. play prunes the chain behind the
	 * acknowledged tracker.
	 */
	private PlaylistTracker lastTracker = null;
	
	/**
	 * Previous filter value, kept only so play logs when the filter changes; a full reset restores
	 * 7.
	 */
	private int lastVideoFilter = 7;
	
	private long spareLong = 0;
	
	// Maximum number of pending start trackers before a seek or unpause is refused.
	// Defaults to 4.
	private int maxTrackerBacklog = 4;

	/**
	 * Latest switchName request; a newer call overwrites one that play has not yet taken. play
	 * empties it with getAndSet(null), so each request is applied at most once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);	
	
	/**
	 * burstCapable and smartPauseCapable are set on the first play call that reaches an open
	 * reader, while needCapabilityCheck is true. With burstEnabled false, burstCapable stays false
	 * and the burst start and end writers send nothing.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	
	private boolean burstEnabled = true;
	private boolean needCapabilityCheck = true;
	
	/**
	 * True only when the stream has a client and its testFlashVersion call returns zero or more.
	 * seekInternal skips re-seeking the reader on unpause when this is true.
	 */
	protected boolean isSmartPauseCapable(IMediaStream mediaStream)
	{
		boolean result = false;

		try
		{
            IClient client = mediaStream.getClient();
            
            if (client != null)
            {
                int flashVersion = client.testFlashVersion(new int[]{});
		
                if (flashVersion >= 0)
                    result = true;
            }
		}
		catch (PlaylistPlayerException e) {}
		
		return result;
	}
	
	/**
	 * Writes the stream's burst start bytes only when burstCapable is set. Outputs whose protocol
	 * is 4 go through the session's wrapWrite, others are written directly; write errors are
	 * swallowed, so a failed marker never stops playback.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream mediaStream)
	{
    	if (burstCapable)
    	{
    		byte[] byteArray = mediaStream.getBurstStartStop(true);
        	try
    		{
        		int sessionProtocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
    		    if (sessionProtocol == 4)
    		    {
                    IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, byteArray, 0, byteArray.length);
    		    }
    			else
    			    outputStream.write(byteArray);
    		}
    		catch (Exception e) {}
    	}
	}
	
	/**
	 * Counterpart of sendBurstStart, writing the burst stop bytes with the same protocol choice
	 * and the same swallowing of errors.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream mediaStream)
	{
		if (burstCapable)
		{
		    byte[] byteArray = mediaStream.getBurstStartStop(false);
		    
            try
    		{
            	int sessionProtocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
    		    if (sessionProtocol == 4)
    		    {
    		        IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, byteArray, 0, byteArray.length);
    		    }
    		    else
    		        outputStream.write(byteArray);
    		}
    		catch (Exception e) {}
		}
	}
	
	/**
	 * Per-thread slot for the node being logged. play, endNode, seekInternal and pause set it
	 * right before a log call and remove it after, and updateLoggingValues reads it on the same
	 * thread.
	 */
	private static ThreadLocal<PlaylistNode> currentNodeHolder = null;
	static
	{
		try
		{
			currentNodeHolder = new ThreadLocal<PlaylistNode>();
		}
		catch (PlaylistPlayerException e) {}
	}
	
	/**
	 * Stores the playlist and stream, creates the header array and buffer lock, and marks the
	 * cursor as the first stream. It then overrides the tuning fields from the stream's
	 * properties, using each field's current value as the fallback.
	 */
	public PlaylistPlayer(Playlist playlist,IMediaStream mediaStream)
	{
		this.playlist = playlist;
		this.mediaStream = mediaStream;

		this.packetHeader = new int[5];
		bufferLock = new Object();

		synchronized(this.mediaStream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;

			this.cursor.setFirstStream(true);
		}		
		
		// The logger is kept only when debug is enabled, so the debug dumps below cost nothing
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.mediaStream != null)
		{
			WMSProperties props = mediaStream.getProperties();

			String seekTargetStr = props.getPropertyStr(StringDecoderA.decode(717/206,""),PlaylistPlayer.DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = props.getPropertyStr(StringDecoderA.decode(55*47,""),PlaylistPlayer.DEFAULT_SEEKVIDEOTARGETSTR);

			this.skipFastFilter = props.getPropertyBoolean(StringDecoderA.decode(30-17,""),this.skipFastFilter);
			this.lagMin = props.getPropertyInt(StringDecoderA.decode(61 - -44,""),this.lagMin);
			this.lagMid = props.getPropertyInt(StringDecoderA.decode(-3 - 49,""),this.lagMid);
			this.lagMax = props.getPropertyInt(StringDecoderA.decode(114+30,""),this.lagMax);

			// lagBurst takes lagMax's value before its own property is read, so leaving the burst
			// property unset makes it follow a configured lagMax.
			this.lagBurst = this.lagMax;
			this.lagBurst = props.getPropertyInt(StringDecoderA.decode(97+73,""),this.lagBurst);
			this.minSendSeqCount = props.getPropertyInt(StringDecoderA.decode(48 - -32,""),this.minSendSeqCount);

			this.maxTrackerBacklog = props.getPropertyInt(StringDecoderA.decode(7+51,""),this.maxTrackerBacklog);

			this.defaultBufferTime = props.getPropertyInt(StringDecoderA.decode(29*5,""),this.defaultBufferTime);
			this.defaultMinBuffer = props.getPropertyInt(StringDecoderA.decode(1584/230,""),this.defaultMinBuffer);
			this.defaultMaxLate = props.getPropertyInt(StringDecoderA.decode(1005/167,""),this.defaultMaxLate);
			this.maxTimecodeAhead = props.getPropertyInt(StringDecoderA.decode(47*47,""),this.maxTimecodeAhead);
			
			this.burstEnabled = props.getPropertyBoolean(StringDecoderA.decode(938/173,""), this.burstEnabled);
			
			// The current values start as the defaults; play copies the defaults again at every
			// node start.
			this.currentBufferTime = this.defaultBufferTime;
			this.currentMinBuffer = this.defaultMinBuffer;
			this.currentMaxLate = this.defaultMaxLate;

			if (logger != null)
			{
				logger.debug(StringDecoderA.decode(121+2,"")+this.skipFastFilter);
				logger.debug(StringDecoderA.decode(15-14,"")+this.lagMin);
				logger.debug(StringDecoderA.decode(32-16,"")+this.lagMid);
				logger.debug(StringDecoderA.decode(1335/196,"")+this.lagMax);
				logger.debug(StringDecoderA.decode(12+85,"")+this.lagBurst);
				logger.debug(StringDecoderA.decode(23*11,"")+this.minSendSeqCount);
				logger.debug(StringDecoderA.decode(758/156,"")+this.maxTrackerBacklog);
				logger.debug(StringDecoderA.decode(38+63,"")+this.defaultBufferTime);
				logger.debug(StringDecoderA.decode(32+39,"")+this.defaultMinBuffer);
				logger.debug(StringDecoderA.decode(15*47,"")+this.defaultMaxLate);
				logger.debug(StringDecoderA.decode(329/70,"")+this.maxTimecodeAhead);
			}

			// Each of the three recognised values sets a seek target and a paired video seek
			// target (1 with 3, 3 with 2, 4 with 1). Any other value is logged as an error and the
			// cursor keeps its defaults. Matching is case-insensitive after trimming.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(StringDecoderA.decode(76+51,"")))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(StringDecoderA.decode(127-60,"")))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(StringDecoderA.decode(55*15,"")))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(StringDecoderA.decode(45-32,"")+seekTargetStr);
				}
				if (logger != null)
					logger.debug(StringDecoderA.decode(61-49,"")+seekTargetStr);
			}
			// Parsed after the seek target, so an explicit video target overrides the one paired
			// with the seek target. Unlike the seek target, this value is not trimmed before
			// matching.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(StringDecoderA.decode(1617/253,"")))
					this.cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(StringDecoderA.decode(791/200,"")))
					this.cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(StringDecoderA.decode(88+13,"")))
					this.cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(StringDecoderA.decode(34-33,"")+seekVideoTargetStr);
				}

				if (logger != null)
					logger.debug(StringDecoderA.decode(55*35,"")+seekVideoTargetStr);
			}
		}
	}
	
    /**
     * Same test as isSmartPauseCapable: true only for a client whose testFlashVersion returns zero
     * or more. play calls it only when burstEnabled is set.
     */
    protected boolean isBurstCapable(IMediaStream mediaStream)
	{
        boolean result = false;
		
		try
        {
            IClient client = mediaStream.getClient();
		    
            if (client != null)
            {
                int flashVersion = client.testFlashVersion(new int[]{});
		    
                if (flashVersion >= 0)
                    result = true;
            }
        }
		catch (PlaylistPlayerException e) {}
		
		return result;
	}
	
	/**
	 * Only records the request; the switch takes effect in the next play call, which reads the
	 * name and extension.
	 */
	public void switchName(String name,String oldName,String ext,String queryStr, double playStart, double playLen, int playTransition)
	{
		try
		{
			this.pendingSwitch.set(new PlaylistSwitch(name,oldName,ext,queryStr, playStart, playLen, playTransition));
		}
		catch (PlaylistPlayerException e) {}
	}

	/**
	 * Stores the node in the thread-local slot read by updateLoggingValues.
	 */
	private final void setCurrentNode(PlaylistNode node)
	{
		try
		{
			PlaylistPlayer.currentNodeHolder.set(node);
		}
		catch (PlaylistPlayerException e) {}
	}

	/**
	 * Returns this thread's node, or null when none is set or the lookup throws.
	 */
	private final PlaylistNode getCurrentNode()
	{
		try
        {
            return PlaylistPlayer.currentNodeHolder.get();
        }
        catch (PlaylistPlayerException e) {}
        return null;
	}

	/**
	 * Removes the slot rather than setting null, so nothing stays attached to pooled threads.
	 */
	private final void clearCurrentNode()
	{
		try
		{
			PlaylistPlayer.currentNodeHolder.remove();
		}
		catch (PlaylistPlayerException e) {}
	}

	/**
	 * Reallocates only when the buffer is missing or too small. For example, a buffer of 128 bytes
	 * grows to 4096 for a 4096 chunk size, and a later 128 chunk size keeps the 4096-byte buffer.
	 */
	private final void ensureOutputBuffer(int chunkSize)
	{
		boolean resetBuffer = false;
		if(this.outputBuffer == null)
			resetBuffer = true;
		else if(this.outputBuffer.length < chunkSize)
			resetBuffer = true;
		
		if(resetBuffer)
			this.outputBuffer = new byte[chunkSize];
	}
	
	/**
	 * Interrupts any running play, stops further playback and closes the reader, all under the
	 * media stream lock so a play call cannot reopen the reader halfway.
	 */
	public void shutdown()
	{
		synchronized(this.mediaStream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;

			if(this.currentReader != null)
				this.currentReader.close();

			this.currentReader = null;
		}
	}

	/**
	 * A full reset returns to the first node, closes the reader, marks the next start as a first
	 * stream and a playlist reset (play then sends a play reset), and clears the last timecode and
	 * tracker state. A partial reset only clears playlistEnded.
	 */
	public void reset(boolean fullReset)
	{
		synchronized(this.mediaStream)
		{
			if (fullReset)
			{
				this.nodeIndex = 0;				
				if (this.currentReader != null)
				{
					this.currentReader.close();
				}
				this.currentReader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				
				this.cursor.setLastTC(0);
				
				this.lastTrackerSeqAtPlay = -1;
				this.lastTracker = null;
				
				this.lastVideoFilter = 7;				
			}

			this.playlistEnded = false;
		}
	}

	/**
	 * Asks the next play call to run its start block and an initial buffer fill.
	 */
	public void playStart()
	{
		synchronized(this.mediaStream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns 0 when there is no reader. Otherwise it writes one seek message of type 18 at
	 * startTC, then each metadata buffer as a direct packet, adding bytes to writeStats[4] and a
	 * packet count to writeStats[5]. Each buffer is sent through array(), so the whole backing
	 * array goes out whatever its position or limit.
	 */
	public int sendMetadata(OutputStream outputStream, long[] writeStats, AMFObj respAMFDataObj, long startTC)
	{
		try
		{

			int totalLen = 0;
			if (this.currentReader == null)
				return totalLen;

			List<ByteBuffer> list = this.currentReader.getMetadata();
			if (list != null)
			{
				int sendChunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureOutputBuffer(sendChunkSize);
	
				ByteBuffer containerBuf = null;
				ResponseFunction respFn = null;
	
				respFn = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
				respFn.createSeekMessage(StringDecoderA.decode(122+37,""));
				
				respFn.setSrc(mediaStream.getSrc());
				respFn.setType(18);
				respFn.setTimecode(startTC);
				AMFDataObj o = new AMFDataObj();
				o.put(StringDecoderA.decode(47*5,""),new AMFDataItem(StringDecoderA.decode(1075/161,"")));
				respFn.addBody(o);
	
				totalLen += respFn.write(outputStream, true, sendChunkSize);
	
				Iterator<ByteBuffer> itr = list.iterator();
				while (itr.hasNext())
				{
					containerBuf = itr.next();
					byte[] bodyData = containerBuf.array();
	
					this.packetHeader[0] = 18;
					this.packetHeader[1] = bodyData.length;
					// The mask keeps the low 32 bits, so timecodes past 2^32 ms wrap in the
					// header.
					this.packetHeader[2] = (int) (startTC & 0xFFFFFFFFL);
	
					int len = StreamUtils.directOutput(bodyData,this.packetHeader,
							true, this.mediaStream.getSrc(), 
							outputStream, respAMFDataObj,this.outputBuffer,sendChunkSize);
	
					totalLen += len;
					writeStats[4] += len;
					writeStats[5] += 1;
				}
			}
	
			return totalLen;
		}
		catch (PlaylistPlayerException e) {}
		return 0;
	}

	/**
	 * Ends the node and advances to the next one; returns 0 if that throws
	 * PlaylistPlayerException.
	 */
	private final int endNode(OutputStream outputStream,PlaylistNode node)
	{
		try
		{
			return this.endNode(outputStream,node,true);
		}
		catch (PlaylistPlayerException e) {}
		return 0;
	}

	/**
	 * Does nothing once the playlist has ended. With incNodeIndex it logs a pending stop event and
	 * advances nodeIndex. Past the last node it sends an empty packet, stop status and stop, then
	 * marks the playlist ended. Otherwise it sends an empty packet and status code 1, drops the
	 * reader and makes the next play call start the new node with absolute timecodes. Without
	 * incNodeIndex it only sends a pending stop and resets the cursor.
	 */
	private final int endNode(OutputStream outputStream,PlaylistNode node,boolean incNodeIndex)
	{
		int sentBytes = 0;
		String nodeName = node.getName();
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (!this.playlistEnded)
		{
			if (incNodeIndex)
			{
			    if (this.mediaStream.isSendPlayStopLogEvent())
	            {
                    this.setCurrentNode(node);
                	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.mediaStream,StringDecoderA.decode(9*45,""),StringDecoderA.decode(57*41,""),200, nodeName);
                    this.clearCurrentNode();
                    
                    this.mediaStream.notifyActionStop();
                    this.mediaStream.setSendPlayStopLogEvent(false);
                }
			    
				int sendChunkSize = this.cursor.getWriteControl().getChunkSize();
				this.ensureOutputBuffer(sendChunkSize);

				this.nodeIndex++;
	
				if (this.nodeIndex >= playlist.size())
				{
					// Converts the node-local last timecode to playlist time, for example lastTC
					// 5000 in a node whose offset is 60000 gives 65000.
					long stopTC = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					// Read and cleared together, so the stop is sent at most once for this start.
					boolean playStopPending = this.playStopPending;
					this.playStopPending = false;
	
					if (logger != null)
						logger.debug(StringDecoderA.decode(600/93,"")+this.cursor.getLastTC()+StringDecoderA.decode(38+68,"")+stopTC);
				
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int) (stopTC & 0xFFFFFFFFL);
					sentBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.mediaStream.getSrc(),
							outputStream, this.mediaStream.getRespAMFAudioObj(),this.outputBuffer,sendChunkSize);
	
					if(playStopPending)
					{
						sentBytes += this.mediaStream.sendPlayStatus(outputStream,stopTC, 2, 0, 0);
						if (logger != null)
							logger.debug(StringDecoderA.decode(25+36,"")+this.cursor.getLastTC()+StringDecoderA.decode(587/134,"")+stopTC);
						
						sentBytes += this.mediaStream.sendPlayStop(outputStream,stopTC, nodeName);
					}
		
					// Clamps the index back to the last node so later playlist.get(nodeIndex)
					// calls stay in range after the end.
					this.nodeIndex = playlist.size() - 1;
					
					this.playlistEnded = true;
				}
				else
				{
					long stopTC = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
					this.playStopPending = false;
	
					if (logger != null)
						logger.debug(StringDecoderA.decode(38 - -46,"")+this.cursor.getLastTC()+StringDecoderA.decode(-13 - -18,"")+stopTC);
				
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int) (stopTC & 0xFFFFFFFFL);
					sentBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.mediaStream.getSrc(),
									outputStream, this.mediaStream.getRespAMFAudioObj(), this.outputBuffer, sendChunkSize);
					sentBytes += this.mediaStream.sendPlayStatus(outputStream,stopTC, 1, 0, 0);
					
					if (this.currentReader != null)
						this.currentReader.close();

					this.currentReader = null;

					// After the cursor reset, these flags make the next play call open the next
					// node's reader, send its start and send absolute audio, video and broadcast
					// timecodes.
					this.cursor.reset();

					this.cursor.setStartPlaying(true);
					this.cursor.setSendAbsAudioTC(true);				
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long stopTC = this.cursor.getLastTC()+this.cursor.getStartTCOffset();
				
				boolean playStopPending = this.playStopPending;
				this.playStopPending = false;
				if (playStopPending)
				{
					if (logger != null)
						logger.debug(StringDecoderA.decode(28-63,"")+this.cursor.getLastTC()+StringDecoderA.decode(704/112,"")+stopTC);
					sentBytes += this.mediaStream.sendPlayStop(outputStream,stopTC, nodeName);
				}
				this.cursor.reset();
			}
		}
		return sentBytes;
	}

	/**
	 * Creates and initialises a reader without opening it; play, seekInternal, length, size and
	 * updateLoggingValues open it later under the stream lock. Returns null if creation throws
	 * PlaylistPlayerException.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		try
		{
			return this.createReader(node,false);
		}
		catch (PlaylistPlayerException e) {}
		return null;
	}

	/**
	 * Picks a reader by the node's lower-cased extension and returns null when the factory has
	 * none. Otherwise it initialises the reader with the application's storage path and the node
	 * name, and opens it only when asked.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String mediaExtension = node.getStreamExt().toLowerCase();
		IMediaReader currentReader = MediaReaderFactory.getInstance(this.mediaStream.getStreams().getAppInstance(), this.mediaStream.getStreams().getVHost().getMediaReaders(), mediaExtension);
		if(currentReader != null)
		{
			String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
			currentReader.init(this.mediaStream.getStreams().getAppInstance(), this.mediaStream, node.getStreamExt(), streamFolder, node.getName());
			if(open)
				currentReader.open(streamFolder,node.getName());
		}
		return currentReader;
	}

	/**
	 * Computes and caches the node's start and stop timecodes, each only while not yet valid,
	 * opening a short-lived reader for the lookups. The start is the playStart snapped by a seek
	 * with target 1, or 0. The stop is start plus playLen snapped by a seek with target 4, or the
	 * file duration when playLen is not positive. For example, playStart 10000 and playLen 5000
	 * give about 10000 to 15000, so the duration is 5000; a negative span is returned as 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long startTC = 0;
		long stopTC = 0;
		IMediaReader reader = null;

		if (!node.isStartTCValid())
		{
			if (node.getPlayStart() > 0 )
			{
				startTC = Math.round(node.getPlayStart());
				if(reader == null)
					reader = this.createReader(node,true);

				PlaylistSeekResult seekResult = reader.seek(startTC, 1);		
				if(seekResult != null)
					startTC = seekResult.getResultTimecode();
				if(reader != null)
					reader.close();
				reader = null;
			}	
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			if (node.getPlayLen() > 0 )
			{
				startTC = 0;
				if (node.getPlayStart() > 0 )
					startTC = Math.round(node.getPlayStart());
				stopTC = startTC + Math.round(node.getPlayLen());

				if(reader == null)
					reader = this.createReader(node,true);

				PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
				if(seekResult != null)
					stopTC = seekResult.getResultTimecode();
				if(reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
				if(reader == null)
					reader = this.createReader(node,true);

				stopTC = reader.getDuration();
				if(reader != null)
					reader.close();
                reader = null;
			}
			node.setStopTC(stopTC);
		}

		long duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;

		return duration;
	}

	/**
	 * Maps node-local timecodes to playlist time: the durations of all earlier nodes of the
	 * playlist, minus this node's own start timecode. For example, durations 30000 and 20000 and a
	 * start timecode of 5000 in the third node give 45000, so its local timecode 5000 becomes
	 * 50000. Returns 0 if the lookup throws PlaylistPlayerException.
	 */
	public long getNodeOffset(Playlist playlist,int nodeIndex)
	{
		try
		{
			long offset = 0;
			for(int i = 0; i < nodeIndex; i++)
				offset += this.getNodeDuration(this.playlist.get(i));
			offset -= this.playlist.get(nodeIndex).getStartTC();
			return offset;
		}
		catch (PlaylistPlayerException e) {}
		return 0;
	}
	
	/**
	 * Reuses a tracker already made in this play call, so a start tracker keeps its isStart flag
	 * when play fills in its totals at the end.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker currentTracker, boolean isStart)
	{
		PlaylistTracker result = currentTracker;
		
		if (result == null)
		{
			result = new PlaylistTracker();
			result.isStart = isStart;
		}
		
		return result;
	}
	
	/**
	 * Counts start trackers the client has not yet acknowledged. It reads the sequence of the
	 * tracker attached to the client's last acknowledged write under this stream's key, then walks
	 * back from the tracker before the newest one, stopping at the first older than that sequence.
	 * With no acknowledgement all start trackers are counted. Errors are logged and the count
	 * reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream mediaStream)
	{
		int result = 0;
		
		try
		{
			long lastWriteSeq = -1;
			
			if (mediaStream != null)
			{
				String key = StringDecoderB.decode("", -25 - 20)+mediaStream.getSrc();
				Client client = (Client)mediaStream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker tracker = writeListener.getLastTracker();
						if (tracker != null)
						{
							PlaylistTracker pt = (PlaylistTracker)tracker.getInfo(key); 
							if (pt != null)
								lastWriteSeq = pt.trackerSeq;
						}
					}
				}
			}
			
			if (this.lastTracker != null)
			{
				PlaylistTracker tracker = this.lastTracker.prevTracker;
			
				while(tracker != null)
				{
					if (tracker.trackerSeq < lastWriteSeq)
						break;
					
					if (tracker.isStart)
						result++;
					
					tracker = tracker.prevTracker;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(StringDecoderB.decode("", 53 * 17), e);
		}
		
		return result;
	}
	
	/**
	 * One pass of playback for the current node; returns the bytes written. The sections run in
	 * order: reader open, pending switch, start (notifications and cursor reset), initial fill,
	 * end handling after the fill, then lag-controlled steady-state writes. Breaking out of
	 * playNode still reaches leaveReader and tracker recording. Each locked section re-checks the
	 * break-loop flag and running, so interrupts and shutdown take effect between sections.
	 */
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj amfDataObj, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, long[] writeStats)
	{
		int sentBytes = 0;

		if (this.playlist == null)
			return sentBytes;
		
		if (this.playlist.size() <= 0)
			return sentBytes;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
	
		// enterReader is paired with leaveReader after the playNode block; the early return here
		// happens before enterReader, so no unmatched leave occurs.
		synchronized(this.mediaStream)
		{
			if(this.cursor.isBreakLoop() || !this.running)
				return sentBytes;
			this.cursor.enterReader();
		}
		
		Client client = (Client)mediaStream.getClient();
		// The chunk size is refreshed from the client on every call, so all writes in this pass
		// use the client's current size.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		boolean fillBuffer = false;
		int vf = -1;
		long lag = -1;
		long aheadTime = -1;
		long sendSeq = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults writeResults = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		
		// Trackers are stored in, and read from, the client's write trackers under this per-stream
		// key.
		String key = StringDecoderB.decode("", 71+99)+mediaStream.getSrc();

		// This is the node we were playing - or the next one
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		// breaking out of this block still leaves the reader below
		playNode:
		if(node != null)
		{
			// A reader dropped by endNode, seekInternal or reset is recreated here for the node at
			// the current index.
			if (this.currentReader == null)
			{
				this.currentReader = this.openReader(node);
			}

			if (this.currentReader != null)
			{
				// An unopened reader is opened under the lock. If it still is not open,
				// stream-not-found is sent once per node and the node is ended, so a missing file
				// advances the playlist instead of stalling it.
				if (!this.currentReader.isOpen())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							break playNode;

						this.cursor.reset();

						String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.currentReader.open(streamFolder,node.getName());
							this.cursor.setStartPlaying(true);

							if (!this.currentReader.isOpen() && !node.isSentStreamNotFound())
							{
								sentBytes += this.mediaStream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(StringDecoderB.decode("", 41*23)+streamFolder+""+node.getName()+StringDecoderB.decode("", 991/151), e);
						}

						if (!this.currentReader.isOpen() )
						{
							sentBytes += this.endNode(outputStream,node);
							break playNode;
						}
					}
				}

				// Write limits and filters are reset on every call; the branches below set only
				// what each phase needs.
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				writeControl.reset();

				writeResults = this.cursor.getWriteResults();

				FastPlaySettings fastPlaySettings = this.mediaStream.getFastPlaySettings();
				boolean fastPlay = (fastPlaySettings != null);
				// Only playReset values above 1 are passed to the readers as true.
				boolean playReset = node.getPlayReset() > 1;
				
				boolean onlyWriteMP4Time = (this.mediaStream.getClient().getProtocol() == 1) || (this.mediaStream.getClient().getProtocol() == 4);
				
				// Capabilities are tested once, on the first call that reaches an open reader.
				if (this.needCapabilityCheck)
				{
					if (this.burstEnabled)
						this.burstCapable = this.isBurstCapable(this.mediaStream);
					this.smartPauseCapable = this.isSmartPauseCapable(this.mediaStream);
					this.needCapabilityCheck = false;
				}

				// Applies at most one pending switch. Before anything has played (lastTC at most
				// 0) the reader and node name are swapped outright. After video has played, the
				// new reader is seeked to the last video timecode, the old reader writes up to the
				// new reader's key position, and playback continues from the new reader with a
				// switch notice. With audio only so far, nothing is swapped and the new reader is
				// closed below.
				PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
				if (pendingSwitch != null)
				{
					IMediaReader newReader = null;

					PlaylistNode newNode = new PlaylistNode();
					newNode.setName(pendingSwitch.name);
					newNode.setStreamExt(pendingSwitch.ext);
					
					newReader = this.createReader(newNode, true);
					if (newReader != null)
					{
						long lastTC = this.cursor.getLastTC();
						long lastVideoTC = this.cursor.getLastVideoTC();

						if (lastTC <= 0) // PlaylistSwitch occurred before playback started
						{
							node.setName(pendingSwitch.name);
							node.setStreamExt(pendingSwitch.ext);

							if (this.currentReader != null)
								this.currentReader.close();

							this.currentReader = newReader;
							newReader = null;
						}
						else
						{
							boolean writeBlankPacket = (lastTC > 0) && (lastVideoTC <= 0);
							
							if (!writeBlankPacket)
							{	
								if (logger != null)
									logger.debug(StringDecoderB.decode("", 47*31)+lastVideoTC);
								// Seek the new reader to the last video timecode
								PlaylistSeekResult seekResult = newReader.seek(lastVideoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
									if (videoStreamPos != null)
									{
										long newSeekTC = seekResult.getResultVideoTimecode();
										
										if (logger != null)
											logger.debug(StringDecoderB.decode("", 56-47) + lastVideoTC + "" + newSeekTC);
										
										// write the current reader up to this TC
										writeControl.setMaxTC(newSeekTC);
										sentBytes += this.currentReader.writePackets(mediaStream, outputStream, amfDataObj, respAMFAudioObj, respAMFVideoObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, playReset);										
										this.cursor.incSendSeqCount();
										
										// A filter other than 7 makes the cursor wait for a key
										// frame, so the next video written starts cleanly.
										if (writeControl.getVideoFilter() != 7)
											this.cursor.setWaitForKeyFrame(true);
							
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);
										
										if (logger != null)
											logger.debug(StringDecoderB.decode("", 3 - -51));
										
										node.setName(pendingSwitch.name);
										node.setStreamExt(pendingSwitch.ext);

										if (this.currentReader != null)
											this.currentReader.close();

										this.currentReader = newReader;
										newReader = null;

										// Continue the new reader from the seek position
										this.currentReader.setStreamPosition(videoStreamPos);	

										// notify the client about the switch announcing the new seek time										
										this.mediaStream.sendVODPlaySwitch(outputStream, pendingSwitch.name, newSeekTC);
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					// Closes the new reader whenever it was not taken over, including a failed
					// seek or an audio-only switch.
					if (newReader != null)
						newReader.close();
				}

				boolean atEOF = false;
				IMediaReaderStreamPosition newSeekVideoStreamPos = null;

				// Start block: runs after playStart, startPlay, a seek, an unpause or a node
				// change. It sends the matching notification, sets the node's start and end
				// timecodes and resets the cursor.
				if(this.cursor.isStartPlaying())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							break playNode;
						this.cursor.setFastPlaySettings(fastPlaySettings);

						if (this.cursor.isPlaylistReset())
						{
							sentBytes += this.mediaStream.sendPlayReset(outputStream,node.getName());
							this.cursor.setPlaylistReset(false);
						}

						long newStartTC = 0;
						long newEndTC = -1;
						long seekReqLocation = 0;
						long seekResLocation = 0;
						// The seek type is kept in a local because the cursor's value is reset to
						// NONE before the fill logic checks for a seek.
						int seekType = this.cursor.getSeekType();
						switch (seekType)
						{
							case SEEKTYPE_SEEK:
								newStartTC = this.cursor.getSeekResLocation();
								newSeekVideoStreamPos = this.cursor.getSeekVideoStreamPos();
								// Clamps the start at 0 and also so that start plus the node
								// offset is not negative, since notifications carry playlist time.
								// For example, an offset of -5000 with a result of 2000 gives
								// 5000.
								if (newStartTC < 0)
									newStartTC = 0;
								if (newStartTC + this.cursor.getStartTCOffset() < 0)
									newStartTC = -this.cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(newStartTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								// Marks that a stop is owed for this start, so the next node start
								// or playlist end sends it.
								sentBytes += this.mediaStream.sendPlaySeek(outputStream,this.cursor.getSeekReqLocation(), newStartTC + this.cursor.getStartTCOffset(), node.getName(), this.cursor.getSeekTypes());
								this.playStopPending = true;
								break;
							case SEEKTYPE_UNPAUSE:
								newStartTC = this.cursor.getSeekResLocation();
								newSeekVideoStreamPos = this.cursor.getSeekVideoStreamPos();
								if (newStartTC < 0)
									newStartTC = 0;
								if (newStartTC + this.cursor.getStartTCOffset() < 0)
									newStartTC = -this.cursor.getStartTCOffset();
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(newStartTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								sentBytes += this.mediaStream.sendUnpauseNotify(outputStream, newStartTC + this.cursor.getStartTCOffset(), node.getName(),this.cursor.getSeekTypes());
								this.playStopPending = true;
								break;
							case SEEKTYPE_NONE:
								// Seeks only when a start time is set or the node's duration is 0;
								// otherwise playback begins at 0 with seekResLocation left at 0. A
								// missing seek result rewinds the reader.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)	// Only seek if start time is set
								{
									seekReqLocation = Math.round(node.getPlayStart());
									
									long reqStartTime = System.currentTimeMillis();
									
									PlaylistSeekResult seekResult = this.currentReader.seek(seekReqLocation, 1);
									
									long resStartTime = System.currentTimeMillis();
									
									if(seekResult == null)
									{
										seekResLocation = 0;
										this.currentReader.rewind();
									}
									else
									{
										IMediaReaderStreamPosition lastSeekVideoStreamPos = null;
										// With seek target 1 the reader is placed at the video key
										// position when one is valid, falling back to the general
										// position. Targets 3 and 4 use the general position and
										// keep the video position for a generated key frame.
										int seekTarget = this.cursor.getSeekTarget();
										switch (seekTarget)
										{
											case 1:
												lastSeekVideoStreamPos = seekResult.getVideoStreamPos();
												if (lastSeekVideoStreamPos != null && lastSeekVideoStreamPos.isValid())
												{
													seekResLocation = seekResult.getResultVideoTimecode();
													this.currentReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													seekResLocation = seekResult.getResultTimecode();
													this.currentReader.setStreamPosition(seekResult.getStreamPos());
												}
												
												// If the play length is zero remember the last keyframe position
												//	in case a key frame needs to be generated
												if (node.getPlayLen() == 0)
													newSeekVideoStreamPos = lastSeekVideoStreamPos;
												break;
											case 3:
											case 4:
												seekResLocation = seekResult.getResultTimecode();
												newSeekVideoStreamPos = seekResult.getVideoStreamPos();
												this.currentReader.setStreamPosition(seekResult.getStreamPos());
												break;
										}

									}
									
									if (logger != null)
										logger.debug(StringDecoderB.decode("", 36+39)+((long)(resStartTime - reqStartTime))+StringDecoderB.decode("", 42+98)+seekResLocation);
									
									// Stored as both the requested and resolved location so later
									// seeks and unpauses compare against the snapped start.
									this.cursor.setSeekReqLocation(seekResLocation);
									this.cursor.setSeekResLocation(seekResLocation);
								}

								newStartTC = seekResLocation;
								if (newStartTC+this.cursor.getStartTCOffset() < 0)
									newStartTC = -this.cursor.getStartTCOffset();

								// send initial buffer
								this.cursor.setFillBuffer(true);

								node.setStartTC(newStartTC);
								this.cursor.setEndTC(-1);
								// A positive play length sets the end timecode from a seek with
								// target 4. A zero length ends at once through atEOF. A negative
								// length leaves the end timecode at -1, and the node plays to the
								// end of the file.
								if (node.getPlayLen() > 0)
								{
									long stopTC = 0;
									if (node.getPlayStart() > 0 )
										stopTC = Math.round(node.getPlayStart());
									stopTC = stopTC + Math.round(node.getPlayLen());

									PlaylistSeekResult seekResult = this.currentReader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();
									this.cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)	// if the length is set to zero we can't play anything so we end immediately
								{
									atEOF = true;
								}

								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								// The offset is recomputed for every start because earlier nodes'
								// durations may only just have been cached by getNodeDuration.
								this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist, this.nodeIndex));

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(newStartTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}

								// The previous node's stop and its stop event go out before the
								// new start, so the client never sees two starts in a row.
								if(this.playStopPending)	// Trigger END/!seekType
								{
									PlaylistNode lastNode = this.cursor.getNode();
									if (lastNode != null)
									{
										sentBytes += this.mediaStream.sendPlayStop(outputStream,-1,lastNode.getName());
										this.setCurrentNode(lastNode);
	                                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream,StringDecoderB.decode("",1320/224),StringDecoderB.decode("",27 - -55),200, lastNode.getName());
	                                    this.clearCurrentNode();

										mediaStream.notifyActionStop();
									}
									this.playStopPending = false;
								}
								
								sentBytes += this.mediaStream.sendPlayStart(outputStream,node.getName(),!this.cursor.isFirstStream(),newStartTC+this.cursor.getStartTCOffset(), this.cursor.getSeekTypes());
								this.playStopPending = true;
								break;
							default:
								break;
						}
						
						// The play action and play log event go out only for plain starts: no
						// recorded seek types, or NONE among them. Pure seek and unpause restarts
						// skip them.
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(Integer.valueOf(0)))
						{
							mediaStream.notifyActionPlay(node.getName(),node.getPlayStart(),node.getPlayLen(),node.getPlayReset());
                            mediaStream.setSendPlayStopLogEvent(true);
                            
                            WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", -41 - -54), new Long(newStartTC));
                            this.setCurrentNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream,StringDecoderB.decode("",-29 - -61),StringDecoderB.decode("",-50 - -14),200, node.getName());
                            this.clearCurrentNode();
						}

						if(!client.isConnected())
							break playNode;

						this.currentBufferTime = this.defaultBufferTime;
						this.currentMinBuffer = this.defaultMinBuffer;
						this.currentMaxLate = this.defaultMaxLate;
						// A buffer time of zero or less falls back to fixed values of 1000, 1000
						// and 500 ms for this node.
						if (getBufferTime() <= 0)
						{
							this.currentBufferTime = 1000;
							this.currentMinBuffer = 1000;
							this.currentMaxLate = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(StringDecoderB.decode("", 19*27));
						}

						// Cursor state for the new start: all last timecodes point at newStartTC,
						// so elapsed media time in later passes is measured from here. Send
						// sequence, sample descriptions and codec configs are cleared.
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
						this.cursor.setNode(node);
						this.cursor.setLastAudioTC(newStartTC);
						this.cursor.setLastVideoTC(newStartTC);
						this.cursor.setLastBroadcastTC(newStartTC);
						this.cursor.setLastVideoFastTC(newStartTC);
						this.cursor.setLastTC(newStartTC);
						this.cursor.setStartTC(newStartTC);
						this.cursor.setFirstStream(false);
						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						this.cursor.setDelayedFillBuffer(false);
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);

						this.playlistEnded = false;

						// A start tracker is made and its sequence recorded, so lag estimates
						// ignore acknowledgements for data sent before this start.
						tracker = this.getOrCreateTracker(tracker, true);
						this.lastTrackerSeqAtPlay = tracker.trackerSeq;
						
						this.currentReader.startPlayback();
				
						// Sends one empty audio packet at start plus offset, clamped at 0, unless
						// fast play is on or the client does not receive audio; either way the
						// absolute-audio flag is consumed.
						if (this.cursor.isSendAbsAudioTC())
						{
							if(!fastPlay && this.mediaStream.isReceiveAudio())
							{
								int sendChunkSize = this.cursor.getWriteControl().getChunkSize();
								this.ensureOutputBuffer(sendChunkSize);
								this.packetHeader[0] = 8;
								this.packetHeader[1] = 0;
								this.packetHeader[2] = (int) (newStartTC & 0xFFFFFFFFL);

								this.packetHeader[2] += this.cursor.getStartTCOffset();
								if(this.packetHeader[2] < 0)
									this.packetHeader[2] = 0;
								sentBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, true, mediaStream.getSrc(), 
												outputStream, amfDataObj, this.outputBuffer, sendChunkSize);
								writeResults.incAudioPackets();
							}
							this.cursor.setLastAudioTC(newStartTC);
							this.cursor.setSendAbsAudioTC(false);
						}
			
						// Metadata goes out at playlist time clamped at 0, except in fast play.
						if (!fastPlay)
							sentBytes += this.sendMetadata(outputStream,writeStats, respAMFVideoObj, newStartTC+this.cursor.getStartTCOffset() < 0 ? 0:newStartTC+this.cursor.getStartTCOffset());

						// The client's maximum set buffer time, when positive, caps the buffer
						// time; the result is stored for comparison in the next pass.
						int bufferTime = 0;
						synchronized(this.bufferLock)
						{
							bufferTime = this.getBufferTime();
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0)
							{
								if (bufferTime > maxBufferTime)
									bufferTime = maxBufferTime;
								
							}
							this.cursor.setLastSendBufferTime(bufferTime);
						}
						
						// The initial fill window is start plus the larger of bufferTime and
						// currentBufferTime, cut to one below the end timecode and to
						// maxTimecodeAhead. For example, start 0 with buffer times 3000 and 2000
						// gives 3000, and an end timecode of 2500 makes it 2499. A paused stream
						// or a zero-length node gets a limit of 0 with audio skipped.
						if(this.cursor.isFillBuffer())
						{
							PlaylistWriteControl wc = this.cursor.getWriteControl();

							// Briefly signal that we want to allow all the output
							wc.setVideoFilter(7);
							wc.setAudioFilter(false);

							// Set max timecode
							if (this.mediaStream.isPlaying() && !atEOF)
							{
								long maxTC = newStartTC + Math.max(bufferTime, this.currentBufferTime);

								if (this.cursor.getEndTC() >= 0 && maxTC > this.cursor.getEndTC())
								{
									maxTC = this.cursor.getEndTC();
									
									if (maxTC > 0)
										maxTC -= 1;
								}

								if (maxTC > this.maxTimecodeAhead)
									maxTC = this.maxTimecodeAhead;

								wc.setMaxTC(maxTC);
							}
							else	// the mediastream is not playing or the node has no length
							{
								wc.setMaxTC(0);
								wc.setSkipAudio(true);
							}

							// After a seek while playing, send an empty buffer and delay the fill
							if (seekType == SEEKTYPE_SEEK && this.mediaStream.isPlaying())
							{
								wc.setMaxTC(0);
								wc.setSkipAudio(true);
								this.cursor.setDelayedFillBuffer(true);

								((Client)this.mediaStream.getClient()).setImmediateIdle(true);
							}								
							
							// If we do a seek() from the 'stopped' state we write a seek frame
							if (seekType == SEEKTYPE_SEEK && !this.mediaStream.isPlaying())
								wc.setWriteGeneratedKeyFrameSendSeekFrame(true);
						}
						
						fillBuffer = this.cursor.isFillBuffer();
					}
				}

				boolean writtenAV = false;
				// Real start time and timecode are recorded here; later passes compare wall time
				// since this moment with media time sent to compute lag.
				if(fillBuffer)
				{
					// Trigger the file read from the buffer fill	  
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());

					vf = writeControl.getVideoFilter();
					lag = 0;
					sendSeq = this.cursor.getSendSeqCount();

					long maxTC = writeControl.getMaxTC();
					
					IMediaReaderStreamPosition streamPosition = this.currentReader.getStreamPosition();
					boolean sentKeyFrame = false;
					
					// When a seek left a valid video key position, a generated key frame is
					// written from it with a limit of 0 and a forced start timecode. Then the
					// reader position and limit are restored. The cursor waits for a key frame
					// unless the seek target is 4.
					if (newSeekVideoStreamPos != null && (newSeekVideoStreamPos.isValid()))
					{
						if (!writtenAV)
						{
							this.sendBurstStart(outputStream,mediaStream);
							writtenAV = true;
						}
						this.currentReader.setStreamPosition(newSeekVideoStreamPos);	// Sets the last valid position
					
						writeControl.setMaxTC(0);

						this.cursor.setForceVideoTC(this.cursor.getStartTC());						
						
						this.cursor.setSeekStartStreamPos(streamPosition);
						sentBytes += this.currentReader.writeGeneratedKeyFrame(mediaStream,outputStream, amfDataObj, respAMFAudioObj, respAMFVideoObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);

						this.cursor.setSeekStartStreamPos(null);
						this.currentReader.setStreamPosition(streamPosition);
						writeControl.setMaxTC(maxTC);
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						sentKeyFrame = true;
					}
										
					// Regular packets follow unless a key frame was sent with a zero limit; in
					// that case, at the end of a zero-length node, a zero-length video packet of
					// type 9 closes it instead.
					if ((!sentKeyFrame) || (sentKeyFrame && maxTC > 0))
					{
						if (!writtenAV)
						{
							this.sendBurstStart(outputStream,mediaStream);
							writtenAV = true;
						}
						
						sentBytes += this.currentReader.writePackets(mediaStream, outputStream, amfDataObj, respAMFAudioObj, respAMFVideoObj, cursor, writeControl, writeResults, writeStats, fastPlaySettings, playReset);	
						writeControl.setSkipAudio(false);
					}
					else if (sentKeyFrame && atEOF)
					{
						if (!writtenAV)
						{
							this.sendBurstStart(outputStream,mediaStream);
							writtenAV = true;
						}
						
						sentBytes += this.currentReader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, respAMFVideoObj, this.cursor, writeControl, writeResults, writeStats, false);
					}

					// During a delayed fill the send sequence is not advanced, so lag filtering
					// keeps waiting for minSendSeqCount real sends.
					if (!this.cursor.isDelayedFillBuffer())
						this.cursor.incSendSeqCount();
					
					fillBuffer = true;
				}

				if(this.cursor.isStartPlaying())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							break playNode;
						
						// When paused or at a node end after writing exactly one audio packet,
						// zero-length audio and video packets follow it; when paused, control
						// bytes are also sent.
						if (fillBuffer && writeResults.getAudioPackets() == 1 && (!this.mediaStream.isPlaying() || atEOF))
						{
							int sendChunkSize = this.cursor.getWriteControl().getChunkSize();
							this.ensureOutputBuffer(sendChunkSize);

							// If only one audio packet was written, follow it with a zero-length packet
							if (!fastPlay && this.mediaStream.isReceiveAudio())
							{
								this.packetHeader[0] = 8;
								this.packetHeader[1] = 0;
								this.packetHeader[2] = 0;								
								sentBytes += StreamUtils.directOutput((byte[])null, this.packetHeader, false, mediaStream.getSrc(), outputStream, amfDataObj,this.outputBuffer, sendChunkSize);
							}

							// If at least one video packet was written, follow it with a zero-length video packet
							if (writeResults.getVideoPackets() > 0 && this.mediaStream.isReceiveVideo())
								sentBytes += this.currentReader.sendZeroLengthPacket(9, 0, false, mediaStream, outputStream, respAMFVideoObj, this.cursor, writeControl, writeResults, writeStats, false);						   

							if(!this.mediaStream.isPlaying())
								sentBytes += mediaStream.sendControlBytes(1,outputStream);
						}						

						// Clearing both flags here makes the following calls take the steady-state
						// branch.
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);

						// A zero-length node ends at once: the stop event and pending stop are
						// sent at playlist time and the playlist is marked ended. The index is not
						// advanced, so playback does not go on to further nodes.
						if (atEOF)
						{
							boolean playStopPending = this.playStopPending;
							this.playStopPending = false;
							long stopTC = this.cursor.getLastTC()+this.cursor.getStartTCOffset();	
							
							if (mediaStream.isSendPlayStopLogEvent())
				            {
			                    this.setCurrentNode(node);
			                	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream,StringDecoderB.decode("",76-44),StringDecoderB.decode("",-62-48),200, node.getName());
			                    this.clearCurrentNode();
			                    
			                    mediaStream.setSendPlayStopLogEvent(false);
			                    mediaStream.notifyActionStop();
			                }
							
							if(playStopPending)
							{
								sentBytes += this.mediaStream.sendPlayStatus(outputStream,stopTC, 2, 0, 0);
								sentBytes += this.mediaStream.sendPlayStop(outputStream,stopTC, node.getName());
							}
							this.cursor.reset();
							this.playlistEnded = true;

						}
						else if (writeResults.isHitEnd())
						{
							sentBytes += this.endNode(outputStream, node);
						}
					}
				}

				// After a fill only the burst end is written; steady-state writing starts on the
				// next call.
				if (fillBuffer)
				{
					if (writtenAV)
						this.sendBurstEnd(outputStream,mediaStream);
				}
				else if(!this.playlistEnded)
				{
					boolean hitEndTC = false;
					long normalizedLag = 0;
					
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							break playNode;

						if (!this.mediaStream.isPlaying())
							break playNode;

						int bufferTime = 0;
						int lastSendBufferTime = 0;
						synchronized(this.bufferLock)
						{
							bufferTime = this.getBufferTime();

							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0)
							{
								if (bufferTime > maxBufferTime)
									bufferTime = maxBufferTime;

							}
							lastSendBufferTime = this.cursor.getLastSendBufferTime();
							this.cursor.setLastSendBufferTime(bufferTime);
						}

						long nowTime = System.currentTimeMillis();

						// Uses the larger of the configured and client-requested buffer times; a
						// delayed fill or a grown buffer time restarts the send sequence, which
						// holds off filtering for the next sends.
						int intervalTime = Math.max(this.currentBufferTime, bufferTime);
						// A delayed fill or a larger buffer time restarts the send sequence
						if (this.cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
							this.cursor.setSendSeqCount(0);

						// For example, 10000 ms of wall time since the real start, 9000 ms of
						// media sent and an interval of 2000 give a normalizedLag of 3000 and an
						// actualLag of 1000.
						long planedElapsed = nowTime - this.cursor.getRealStartTime();
						long actualElapsed = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
						normalizedLag = planedElapsed - actualElapsed + intervalTime;
						
						long clientLag = 0;
						int rttValue = 0;	// max recent buffer time
						int newVideoFilter = 7;
						boolean newSkipAudio = false;
						boolean burstRequired = false;
						long actualLag = normalizedLag - intervalTime;

						// Lag correction works only when the client has acknowledged a write
						// carrying a tracker under this key; otherwise the filter stays 7 and no
						// burst is forced.
						ClientResponseTracker cltrk = writeListener.getLastTracker();
						
						// Adjust for buffer latency caused by client ack queue
						if (cltrk != null)
						{
							PlaylistTracker pt = (PlaylistTracker)cltrk.getInfo(key);
							if(pt != null)
							{
								// rttValue becomes the largest buffer time among the newest
								// tracker and those not yet acknowledged. The chain is cut behind
								// the first tracker older than the acknowledged one, so it stays
								// short.
								rttValue = this.lastTracker.bufferTime;
								
								PlaylistTracker prevTracker = this.lastTracker.prevTracker;
								PlaylistTracker lastFoundTrackerAtPlay = null;
								int numPendingTrackers = 0;
								
								// If the acked tracker is from before the last play start, find the
								//	tracker created at that play start
								boolean trackerBeforePlay = pt.trackerSeq < this.lastTrackerSeqAtPlay;
								
								while(prevTracker != null)
								{
									if (prevTracker.bufferTime > rttValue)
										rttValue = prevTracker.bufferTime;
									
									// Clearing prevTracker here drops older trackers that are no
									// longer needed for counting or buffer times.
									if (prevTracker.trackerSeq < pt.trackerSeq)
									{
										prevTracker.prevTracker = null;
										break;
									}
									
									if (trackerBeforePlay && prevTracker.trackerSeq == this.lastTrackerSeqAtPlay)
										lastFoundTrackerAtPlay = prevTracker;
									
									if (prevTracker.isStart)
										numPendingTrackers++;
									
									prevTracker = prevTracker.prevTracker;
								}
								
								// If the acknowledged tracker predates the last start, the start
								// tracker found in the chain is used in its place.
								if (lastFoundTrackerAtPlay != null)
									pt = lastFoundTrackerAtPlay;

								// There is at least one valid tracker ack
								if (pt.trackerSeq >= this.lastTrackerSeqAtPlay)
								{
									// Estimate the client timecode by interpolating within the tracker
									long subCount = cltrk.getSent();
									long tLen = cltrk.getSize();
									long clientTC = pt.firstTC + (pt.lastTC - pt.firstTC) * subCount / tLen;
									clientLag = this.lastTracker.lastTC - clientTC - rttValue - this.currentMinBuffer;

									// A burst is forced when two or more start trackers are still
									// unacknowledged or the lag exceeds the larger of lagBurst and
									// lagMax.
									if (numPendingTrackers >= 2 || clientLag > Math.max(this.lagBurst, this.lagMax))
										burstRequired = true;

									// Reduce the output if the client is lagging
									if(this.cursor.getSendSeqCount() > 1)
									{
										if (clientLag > this.lagBurst)
											newSkipAudio = true;
										
										if(clientLag > this.lagMax)
											newVideoFilter = 0;
										else if(clientLag > this.lagMid)
											newVideoFilter = 1;
										else if(clientLag > this.lagMin)
											newVideoFilter = 3;
									}
								}
							}
						}

						if (this.lastVideoFilter != newVideoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(StringDecoderB.decode("",123+38)+key+StringDecoderB.decode("",84+110)+this.lastVideoFilter+""+newVideoFilter+StringDecoderB.decode("",21-14)+clientLag+StringDecoderB.decode("",13*35)+rttValue);
						
						// Fast play, skipFastFilter or too few sends since the start all restore
						// the unfiltered value and keep audio.
						if (fastPlay || this.skipFastFilter || this.cursor.getSendSeqCount() < this.minSendSeqCount)
						{
							newVideoFilter = 7;
							newSkipAudio = false;
						}

						// Receive frame-rate codes below -1 lower an unfiltered value: -2 turns 7
						// into 3, and -3 turns 7 or 3 into 1 and waits for a key frame.
						int fps = this.mediaStream.getReceiveVideoFPS();
						if (fps < -1)
						{
							if (fps == -2 && newVideoFilter == 7)
								newVideoFilter = 3;
							else if (fps == -3 && (newVideoFilter == 7 || newVideoFilter == 3))
							{
								newVideoFilter = 1;
								this.cursor.setWaitForKeyFrame(true);
							}
						}
						
						writeControl.setVideoFilter(newVideoFilter);
						writeControl.setAudioFilter(newSkipAudio);
						
						this.lastVideoFilter = newVideoFilter;
						vf = writeControl.getVideoFilter();
						lag = actualLag;
						sendSeq = this.cursor.getSendSeqCount();
						aheadTime = normalizedLag;
					
						if(this.cursor.isBreakLoop() || !this.running)
							break playNode;

						// When throttled, a pass more than currentMaxLate behind schedule writes
						// nothing. Otherwise the lag is raised to at least currentMinBuffer and
						// capped at maxTimecodeAhead.
						if (this.throttled)
						{
							if (normalizedLag < -this.currentMaxLate)
								break playNode;
							if (normalizedLag < this.currentMinBuffer)
								normalizedLag = this.currentMinBuffer;
							if (burstRequired)
							{
								// Moves the real start so that the planned elapsed time equals the
								// media sent minus the interval, which makes the next lag estimate
								// start again from about zero; this pass writes nothing.
								this.cursor.setRealStartTime(nowTime - actualElapsed + intervalTime);
								break playNode;
							}
							if (normalizedLag > this.maxTimecodeAhead)
								normalizedLag = this.maxTimecodeAhead;
						}
						else
						{
							normalizedLag = this.currentMinBuffer;
						}
					}
					
					// The write limit is the last adjusted timecode plus the lag; for example
					// 20000 plus 3000 gives 23000, cut to one below the end timecode when that is
					// smaller.
					long stopTC = this.cursor.getLastTCAdj() + normalizedLag;

					if(this.cursor.getEndTC() >= 0 && stopTC > this.cursor.getEndTC())
					{
						hitEndTC = true;
						stopTC = this.cursor.getEndTC();
						
						if (stopTC > 0)
							stopTC -= 1;
					}

					writeControl.setMaxTC(stopTC);
					
					if (!writtenAV)
					{
						this.sendBurstStart(outputStream,mediaStream);
						writtenAV = true;
					}
					
					long bytesWritten = this.currentReader.writePackets(mediaStream, outputStream, amfDataObj, respAMFAudioObj, respAMFVideoObj, this.cursor, writeControl, writeResults, writeStats, fastPlaySettings, playReset);
					this.sendBurstEnd(outputStream, mediaStream);
					
					sentBytes += bytesWritten;
					this.cursor.incSendSeqCount();

					if (writeControl.getVideoFilter() != 7)
						this.cursor.setWaitForKeyFrame(true);

					if (this.cursor.isDelayedFillBuffer())
						this.cursor.setDelayedFillBuffer(false);

					// A limit cut by the end timecode counts as reaching the end. The node's stop
					// timecode is filled from the last written timecode if still unknown, then the
					// node is ended and the playlist advances.
					synchronized(this.mediaStream)
					{
						if(!this.cursor.isBreakLoop() && this.running)
						{
							if(hitEndTC)
								writeResults.setHitEnd(true);
							if(writeResults.isHitEnd())
							{
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(this.cursor.getLastTC());

								sentBytes += this.endNode(outputStream, node);
							}
						}
					}
					
				}
			}
		}
		
		synchronized(this.mediaStream)
		{
			this.cursor.leaveReader();
		}

		if (sentBytes > 0 && logger != null)
		{
			String filterInfo = ""+StringDecoderB.decode("", 719/138)+vf+StringDecoderB.decode("", 197/38)+aheadTime+StringDecoderB.decode("", 109+58)+lag+""+this.lagMin+""+this.lagMid+""+this.lagMax+""+this.lagBurst+""+StringDecoderB.decode("", 49*23)+sendSeq+""+this.minSendSeqCount+"";
			logger.debug(StringDecoderB.decode("", 66+5)+sentBytes+StringDecoderB.decode("", 49*11)+this.cursor.getLastTC()+StringDecoderB.decode("", 59 - -3)+(this.cursor.getLastTC()+this.cursor.getStartTCOffset()));
			logger.debug(filterInfo);
		} 
		
		// Each pass that wrote bytes records its size, timecode range and buffer time in a
		// tracker, links it as the newest, and attaches it to the client's pending write tracker
		// so a later acknowledgement can be matched back to it.
		if (writeResults != null && sentBytes > 0)
		{
			tracker = this.getOrCreateTracker(tracker, false);
		
			tracker.totalLen = sentBytes;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.bufferTime = this.cursor.getLastSendBufferTime();
			tracker.prevTracker = this.lastTracker;
			this.lastTracker = tracker;
		
			writeListener.getPendingTracker().putInfo(key, tracker);
		}
		
		return sentBytes;
	}
	
	/**
	 * Moves playback to a playlist-wide timecode. It refuses SEEK and UNPAUSE when more than
	 * maxTrackerBacklog start trackers are unacknowledged, finds the node containing the timecode,
	 * opens its reader and seeks within it. It stores the result in the cursor for the next play
	 * call, and interrupts any play running in another thread.
	 */
	private final void seekInternal(long toTimecode,int seekType)
	{
		if (this.playlist == null)
			return;

		if (this.playlist.size() <= 0)
			return;
		
		// This is the node we were playing - or the next one
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if(node != null)
		{
			synchronized(this.mediaStream)
			{
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && this.maxTrackerBacklog > 0)
				{
					int numTrackers = this.countPendingTrackers(this.mediaStream);
					if (numTrackers > this.maxTrackerBacklog)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(StringDecoderB.decode("",-47 - 62)+numTrackers+""+this.maxTrackerBacklog+"", this.mediaStream,StringDecoderB.decode("",-6 - 60),StringDecoderB.decode("", 53+89),500, node.getName());
						return;
					}
				}
				
				long targetTC = toTimecode;
				
				// Find the playlist item to seek in 
				int playlistSize = this.playlist.size(); 
				// Finds the node by running totals of durations. For example, durations 30000,
				// 20000 and 10000 with a target of 45000 select the second node at local 15000; an
				// exact boundary such as 30000 stays in the earlier node, and targets past the end
				// fall into the last node. With a single node the target is used as is.
				if (playlistSize > 1)
				{
					long playlistTC = 0;
					int newNodeIndex = -1;
					for(int i = 0; i < playlistSize; i++)
					{
						long duration = this.getNodeDuration(this.playlist.get(i));
						if (toTimecode <= (playlistTC + duration) || i == (playlistSize - 1))
						{
							targetTC = targetTC - playlistTC;				
							newNodeIndex = i;
							break;
						}
						playlistTC += duration;
					}

					// Changing nodes drops the old reader, so the new node's reader is created
					// below.
					if (this.nodeIndex != newNodeIndex)
					{
						// close the last reader
						if (this.currentReader != null)
							this.currentReader.close();
						this.currentReader = null;

						nodeIndex = newNodeIndex;
						node = this.playlist.get(nodeIndex);
					}
				}

				if (this.currentReader == null)
					this.currentReader = this.openReader(node);
		
				if (this.currentReader != null)
				{
					if (!this.currentReader.isOpen())
					{
						String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							this.currentReader.open(streamFolder,node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(StringDecoderB.decode("", 49*53)+streamFolder+""+node.getName()+StringDecoderB.decode("", 234/60), e);
						}
					}

					if (this.currentReader.isOpen())
					{
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay(); // abort any play happening in another thread

						if (!node.isStartTCValid())
							this.getNodeDuration(node);

						// The local target is shifted by the node's start timecode; an unpause on
						// a smart-pause client keeps this location without seeking the reader.
						long seekReqLocation = targetTC + node.getStartTC();
						long seekResLocation = seekReqLocation;
						IMediaReaderStreamPosition seekVideoStreamPos = null;
						
						int seekVideoTarget = this.cursor.getSeekVideoTarget();
						// Seek target 1 with an unpause always uses video seek target 1, whatever
						// video target was configured.
						if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;

						if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseCapable)
						{
							PlaylistSeekResult seekResult = this.currentReader.seek(seekReqLocation, seekVideoTarget);
							if(seekResult == null)
							{
								seekResLocation = 0;
								this.currentReader.rewind();
							}
							else
							{
								switch (this.cursor.getSeekTarget())
								{
									case 1:
										IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos(); 
										seekVideoStreamPos = null;
										if (videoStreamPos != null && videoStreamPos.isValid())
										{
											seekResLocation = seekResult.getResultVideoTimecode();
											this.currentReader.setStreamPosition(seekResult.getVideoStreamPos());
											seekVideoStreamPos = seekResult.getVideoStreamPos();
										}
										else
										{
											seekResLocation = seekResult.getResultTimecode();
											this.currentReader.setStreamPosition(seekResult.getStreamPos());
										}
										break;
									case 3:
									case 4:
										seekResLocation = seekResult.getResultTimecode();
										seekVideoStreamPos = seekResult.getVideoStreamPos();
										this.currentReader.setStreamPosition(seekResult.getStreamPos());
										break;
								}
							}
						}
						
						// The seek type is both set and appended, so play can tell pure seek or
						// unpause restarts from plain starts.
						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(seekReqLocation);
						this.cursor.setSeekResLocation(seekResLocation);
						this.cursor.setSeekVideoStreamPos(seekVideoStreamPos);
						
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);

						long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							// A stop timecode of -1 means not yet computed, so it is derived from
							// start plus play length; nodes without a positive play length get an
							// end timecode of -1.
							if (node.getStopTC() == -1)
							{
								stopTC = 0;
								if (node.getPlayStart() > 0 )
									stopTC = Math.round(node.getPlayStart());
								stopTC = stopTC + Math.round(node.getPlayLen());

								PlaylistSeekResult seekResult = this.currentReader.seek(stopTC, 4);
								if (seekResult != null)
									stopTC = seekResult.getResultTimecode();
								node.setStopTC(stopTC);
							}
							else
							{
								stopTC = node.getStopTC(); 
							}
						}
						this.cursor.setEndTC(stopTC);
						// The offset is recomputed because the target node may have changed above.
						this.cursor.setStartTCOffset(this.getNodeOffset(this.playlist, this.nodeIndex));
												
						this.cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 116+60), new Long(seekResLocation));
						
						// Only an unpause re-arms the stop log event; both branches log against
						// the current node.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							this.mediaStream.setSendPlayStopLogEvent(true);
							
							this.setCurrentNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream,StringDecoderB.decode("",41*21),StringDecoderB.decode("",-13 - -6),200, node.getName());
                            this.clearCurrentNode();
						}
						else
						{
							this.setCurrentNode(node);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream,StringDecoderB.decode("",24-34),StringDecoderB.decode("",789/250),200, node.getName());
                            this.clearCurrentNode();
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Seeks to a playlist-wide timecode; returns quietly if seekInternal throws
	 * PlaylistPlayerException.
	 */
	public void seek(long timecode)
	{
		try
		{
			this.seekInternal(timecode,SEEKTYPE_SEEK);
		}
		catch (PlaylistPlayerException e) {}
	}

	public void pauseRaw(int currentTimeSeconds, long toSeconds) {
		
	}
	
	/**
	 * A currentTimeSeconds of -1 takes the playing state from the stream, 1 means it was playing,
	 * and any other value means it was paused. The state is flipped: a pause sends a pause notice
	 * and logs it, an unpause seeks with SEEKTYPE_UNPAUSE to toSeconds.
	 */
	public void pause(int currentTimeSeconds, long toSeconds)
	{
		synchronized(this.mediaStream)
		{
			boolean wasPlaying = currentTimeSeconds == -1 ? this.mediaStream.isPlaying() : currentTimeSeconds == 1;
			this.mediaStream.setIsPlaying(!wasPlaying);

			if (wasPlaying)	// Pause
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				this.mediaStream.sendPauseNotify(toSeconds,node == null ? this.mediaStream.getName() : node.getName());

				if (node != null)
					this.setCurrentNode(node);
					
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.mediaStream,StringDecoderA.decode(67-51,""),StringDecoderA.decode(116-29,""),200, node == null ? this.mediaStream.getName():node.getName());
				
				if (node != null)
					this.clearCurrentNode();
			}
			else // Unpause
			{
				this.seekInternal(toSeconds,SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has any nodes.
	 */
	public boolean play()
	{
		try
		{
			return (this.playlist.size() > 0);
		}
		catch (PlaylistPlayerException e) {}
		return false;
	}

	/**
	 * Stores the client buffer time that play reads under the same lock for fill limits and lag.
	 */
	public void setBufferTime(int newSetting)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTimeSetting = newSetting;
		}
	}

	/**
	 * Returns the stored buffer time, or 0 if reading it throws PlaylistPlayerException.
	 */
	public int getBufferTime()
	{
		try
		{
			return getBufferTime(false);
		}
		catch (PlaylistPlayerException e) {}
		return 0;
	}

	/**
	 * Returns the stored setting read under bufferLock; the argument does not change the result.
	 */
	public int getBufferTime(boolean trueSetting)
	{
		int rval = 0;
		synchronized(this.bufferLock)
		{
			rval = this.bufferTimeSetting; 
		}
		return rval;
	}

	/**
	 * Sets the cursor's interrupt under the stream lock so a running play stops at its next check.
	 */
	public void interruptPlay()
	{
		synchronized(this.mediaStream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Requests a plain start and fill, and copies the throttled flag from the stream's file
	 * player.
	 */
	public void startPlay()
	{
		synchronized(this.mediaStream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.throttled = ((MediaStreamFilePlay)(Object)this.mediaStream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
		
	}

	/**
	 * Returns the current node's duration in seconds, for example 90500 ms gives 90.5. It creates
	 * and opens the reader if needed and keeps it for later play calls; it returns 0 when the
	 * reader cannot be opened or playback is stopping.
	 */
	public double length()
	{
		double duration = 0.0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if(node != null)
		{
			if (this.currentReader == null)
				this.currentReader = this.openReader(node);
			
			if (this.currentReader != null)
			{
				if (!this.currentReader.isOpen())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							return duration;

						String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.currentReader.open(streamFolder,node.getName());
						}
						catch (Exception e){}
					}
				}

				if (this.currentReader.isOpen())
				{
					String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
                    duration = this.currentReader.getDuration()/1000.0;
				}
			}
		}

		return duration;
	}

	/**
	 * Returns the current node's reader length, creating and opening the reader as length() does,
	 * or 0 when it cannot be opened.
	 */
	public long size()
	{
		long length = 0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if(node != null)
		{
			if (this.currentReader == null)
				this.currentReader = this.openReader(node);
			
			if (this.currentReader != null)
			{
				if (!this.currentReader.isOpen())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							return length;

						String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.currentReader.open(streamFolder,node.getName());
						}
						catch (Exception e){}
					}
				}

				if (this.currentReader.isOpen())
				{
					String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
                    length = this.currentReader.getLength();
				}
			}
		}

		return length;
	}

	/**
	 * Works only on a thread that has set the current node through setCurrentNode, so it fills log
	 * values just for the log calls bracketed that way. It opens the node's reader if needed, then
	 * publishes path, extension, length, duration in seconds, node and stream names and the query
	 * string, removing the query values when the string is empty.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = this.getCurrentNode();
		if(node != null)
		{
			if (this.currentReader == null)
				this.currentReader = this.openReader(node);
			if (this.currentReader != null)
			{
				if (!this.currentReader.isOpen())
				{
					synchronized(this.mediaStream)
					{
						if(this.cursor.isBreakLoop() || !this.running)
							return;

						String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.currentReader.open(streamFolder,node.getName());
						}
						catch (Exception e) {}
					}
				}

				if (this.currentReader.isOpen())
				{
					String streamFolder = this.mediaStream.getStreams().getAppInstance().getStreamStoragePath();
                    
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", -19 - -61), this.currentReader.getPath());
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 11*29), this.currentReader.getMediaExtension());
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 9*11), new Long(this.currentReader.getLength()));
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 15*31), new Double(this.currentReader.getDuration()/1000.0));
                    
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 55*43), node.getName());

                    if (WMSLoggerFactory.getGlobalLogValue(StringDecoderB.decode("", 1218/189)) != null)
					{
                        WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 1145/175),WMSLoggerFactory.getGlobalLogValue(StringDecoderB.decode("", 75+123)));
                    }
                    else
                    {
                    	WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 480/110), node.getName());
                    }
                    
                    if (!WMSLoggerFactory.isGlobalLogValueSet(StringDecoderB.decode("", 56-15)))
                    {
                    	WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 66-32), new Long(this.cursor.getLastTC()));
                    }
                    
                    String streamName = this.mediaStream.getClient().getUri()+""+node.getName();
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 55*23), streamName);
                    
                    String queryStr = node.getQueryStr();
                    if (queryStr.length() > 0)
                    {
                        WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 23+26), queryStr);
                        WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 8 - -20), queryStr);
                        streamName += ""+queryStr;
                    }
                    else
                    {
                        WMSLoggerFactory.removeGlobalLogValue(StringDecoderB.decode("", 60+11));
                        WMSLoggerFactory.removeGlobalLogValue(StringDecoderB.decode("", 7-15));
                    }
                    
                    WMSLoggerFactory.putGlobalLogValue(StringDecoderB.decode("", 5*37), streamName);                    
				}
			}
		}
	}

	/**
	 * Returns the cursor's seek target, or 0 if reading it throws PlaylistPlayerException.
	 */
	public int getSeekTarget()
	{
		try
		{
			return this.cursor.getSeekTarget();
		}
		catch (PlaylistPlayerException e) {}
		return 0;
	}
	
	/**
	 * Closes a reader still held when the player is finalised; errors are ignored so
	 * super.finalize always runs.
	 */
	protected void finalize() throws Throwable 
	{
		try
		{
			if(this.currentReader != null)
				this.currentReader.close();
            this.currentReader = null;	
		}
		catch(Exception e) {}
		
		super.finalize();
	}
	
	/**
	 * One tracker per play pass that wrote bytes, attached to the client's write tracker. Its
	 * timecodes let later passes interpolate the client position, and prevTracker links reach back
	 * to older passes.
	 */
	class PlaylistTracker
	{
		// total number of bytes tracked
		long totalLen = 0;
		
		// first timecode in the tracking interval
		long firstTC = -1;
		
		// last timecode in the tracking interval
		long lastTC = -1;
		
		// number of the tracker
		long trackerSeq = 0;
		
		// true for trackers created when playback starts
		boolean isStart = false;
		
		// recorded buffer time
		int bufferTime = 0;
		
		// link to previous tracker
		PlaylistTracker prevTracker = null;
		
		public PlaylistTracker()
		{
			// Takes the next value of the outer counter, so a tracker created later always has a
			// higher sequence than one created earlier in the same player.
			this.trackerSeq = ++trackerCounter;
		}
	}	
}
