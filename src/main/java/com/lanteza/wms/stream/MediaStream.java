/*
 * Models one server-side media stream and the control traffic it sends to its client. It keeps the
 * stream's identity, play parameters, and per-channel packet sizes and timecodes, and it builds
 * AMF status responses for play, seek, pause, stop and switch events. Every status sender either
 * appends its ResponseFunction to the client's response queue (when outStream is null) or writes
 * it straight to outStream, and it returns only the bytes written that way. Messages passed to
 * send() are serialized, broadcast through the parent MediaStreamMap and handed to handleCallback,
 * while sendDirect() messages are queued and delivered only by processSendDirectMessages between
 * data packets. Listener sets, named callbacks, and the transcoder and DVR maps each have their
 * own lock, and dispatch runs on snapshots outside those locks. init must run before anything that
 * touches parent, such as setName, shutdown, getCacheName or the stream file helpers.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish() and trim(). They may override the empty hooks (reset,
 * startAudioPacket, startVideoPacket, startDataPacket, packetComplete, flush) and the getters that
 * here return null, -1, 0 or true.
 */
public abstract class MediaStream implements IMediaStream
{
    public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";

	/**
	 * Pairs one serialized AMF message with its target encoding; processSendDirectMessages turns
	 * an encoding above zero into content type 15 and zero into content type 18.
	 */
	class SendDirectMessage
    {
		byte[] bytes = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] b, int e)
		{
			bytes = b;
			encoding = e;
		}
    }
    
	/**
	 * Default extension for setName(String) and the initial value of each new stream's ext. Unlike
	 * the other extension constants it is not final, so reassigning it changes what later streams
	 * and later setName(String) calls use.
	 */
	public static String BASE_STREAM_EXT = JSON.concat("", 111 - 50);
    
	/**
	 * Selectors for sendControlBytes; each picks one control payload, and any other value makes
	 * that method send nothing and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	
	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id stamped through setSrc on every response built here and on each RequestFunction
	 * passed to handleCallback; getUniqueStreamIdStr also uses it.
	 */
	protected int src = 0;

	protected String name = STREAM_DEFAULTNAME;
	
	/**
	 * Expected byte size of the packet currently arriving on each channel; the addXData methods
	 * count bytes against these and the getXMissing methods report the remainder.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Per-channel timecodes, replaced or advanced by the setXTC overloads; messages built by
	 * sendInternal and processSendDirectMessages take the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	
	protected int dataType = IVHost.CONTENTTYPE_DATA;
	
	/**
	 * Supplies the application instance, the vhost and app names and the stream-name registry;
	 * init sets it, and most methods that use it do not check for null.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	
	protected INetConnection netConnection = null;
	
	/**
	 * isPlay decides whether setName and shutdown register and clear the name in the parent map;
	 * isAppend is overwritten in init from a stream property, with false as the fallback.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	/**
	 * Play window recorded by setName; the one- and two-argument setName overloads store -2.0 and
	 * -1.0 here.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;

	protected boolean isPlaying = true;
	protected boolean isOpen = false;	
	
	protected int bufferTime = 0;
	
	protected IMediaStreamPlay player = null;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected String streamType = Base64.indexOf(125 - 86, "");
	
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * Guarded by the object's own monitor rather than lock, so a thread holding lock does not
	 * block these accessors.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	
	protected int receiveVideoFPS = -1;
	
	/**
	 * One callback per name, so registering a name again replaces the earlier callback;
	 * callbackListeners, by contrast, receive every named message.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes counted so far for the current packet on each channel; each counter returns to 0 once
	 * it equals the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected TranscoderEncoderStreamInfo transcoderEncoderStreamInfo = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Null whenever nothing is queued. addSendDirectMessage creates the list and adds to it under
	 * sendDirectLock, and processSendDirectMessages drains it and sets it back to null, so a
	 * non-null list always holds at least one message.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * Created on the first put and guarded by transcoderLock; before that, readers get null or an
	 * empty copy.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	/**
	 * Same lazy pattern for DVR recorders, under dvrLock.
	 */
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected boolean isPublisherStream = false;
	
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Receives the recorder and repeater names in initDvrRepeating when it is set.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Guards the name, the play parameters, isRecord, isPlay, isAppend, and the size, byte and
	 * timecode counters.
	 */
	protected Object lock = new Object();
	
	/**
	 * Empty hook, run as the last step of close().
	 */
	protected void reset()
	{
	}
	
	//
	// IMediaStream
	//

	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		// The properties passed in are copied first and the application instance's stream
		// properties second; isAppend is then read from the combined set, with its current value
		// as the default.
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);
		// parent must be non-null here; getAppInstance is called on it without a check.
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		this.isAppend = this.properties.getPropertyBoolean(Base64.indexOf(-42 - -21, ""), this.isAppend);
	}	

	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * The new value is pushed to the attached player at once; without a player it is only stored.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
	/**
	 * Reads under lock, so it sees values stored by the synchronized setters on other threads.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}
	
	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}	

	/**
	 * Empty per-packet hooks; processSendDirectMessages calls startDataPacket before counting each
	 * queued message.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}
	
	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}	
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Passes the base extension, no second name, an empty query string, playStart -2.0, playLen
	 * -1.0 and transition 1 to the full setName.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, "", -2.0, -1.0, 1);
	}
	
	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the stored name: there is no parent-map registration and nothing is forwarded
	 * to the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}	

	/**
	 * Only forwards to the player; without one the call does nothing and no field of this stream
	 * changes.
	 */
	public void switchName(String streamName, String streamName2, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, streamName2, ext, queryStr, playStart, playLen, playTransition);
	}
	
	public void stopName(String streamName, String streamName2, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(streamName, streamName2, ext, queryStr, playStart, playLen, playTransition);
	}		
	
	/**
	 * For a non-play stream, the name is first registered in the parent map outside lock. The
	 * fields are then stored together under lock, and the player is told last, also outside lock.
	 */
	public void setName(String streamName, String streamName2, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (isPlay == false)
			this.parent.setStreamName(this, streamName);
		
		synchronized(lock)
		{
			this.name = streamName;
			
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition; 
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(streamName, streamName2, ext, queryStr, playStart, playLen, playTransition);		
	}
	
	/**
	 * Runs in this order: removal from the application instance's play streams, player shutdown
	 * and detach, then, for non-play streams, clearing the name from the parent map. That last
	 * step reads parent directly, so a non-play stream must have one by then.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		player = null;
		
		if (isPlay == false)
			this.parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With isAbs false the value is a delta: from audioTC 1000, setAudioTC(40, false) gives 1040,
	 * while setAudioTC(40, true) gives 40. The data and video overloads below work the same way.
	 */
	public void setAudioTC(long audioTC, boolean isAbs)
	{
		synchronized(lock)
		{
			if (isAbs == true)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	public int getDataType()
	{
		return dataType;
	}		
	
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}	

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long dataTC, boolean isAbs)
	{
		synchronized(lock)
		{
			if (isAbs == true)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}	
	
	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long videoTC, boolean isAbs)
	{
		synchronized(lock)
		{
			if (isAbs == true)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}
	
	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}
	
	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}
	
	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}
	
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return (client==null?-1:client.getClientId());
	}
	
	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds a status object with four entries: two fixed values, a description with streamName
	 * appended, and the client id as a number. getClient() is dereferenced first, so a client is
	 * required. On the queue path the method returns 0 because nothing is written here.
	 */
	public int sendPlayReset(OutputStream outStream, String streamName)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", 116 + 109), 0);
		respFunction.setSrc(src);

		data = new AMFDataObj();
		data.put(JSON.concat("", 12 - 44), new AMFDataItem(JSON.concat("", 11 * 51)));
		data.put(Base64.indexOf(47 * 45, ""), new AMFDataItem(JSON.concat("", 1191 / 192)));
		data.put(JSON.concat("", 1535 / 222), new AMFDataItem(JSON.concat("", 532 / 84) + streamName + ""));
		data.put(Base64.indexOf(1070 / 184, ""), new AMFDataItem(clientID));
		respFunction.addBody(data);

		// The queue path leaves sending to the client's response queue; the write path casts
		// client to Client to get its chunk size.
		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());

		return bytesUsed;
	}

	/**
	 * Returns a new zero-length array whatever start is.
	 */
	public byte[] getBurstStartStop(boolean start)
	{
		int cmd = (start ? 0x20 : 0x1F);
		byte[] wbuf = new byte[]{};

		return wbuf;
	}

	/**
	 * Each control payload is a fixed byte array. On the queue path a missing client is tolerated
	 * and the payload is dropped, while the write path still needs a Client. The return value
	 * counts only bytes written to outStream.
	 */
	public int sendControlBytes(int control, OutputStream outStream)
	{
		byte[] control1 = null;
		int bytesUsed = 0;

		switch (control)
		{
			case SEND_CONTROL0:
				control1 = new byte[]
				{};
				break;
			case SEND_CONTROL1:
				control1 = new byte[]
				{};
				break;
			case SEND_CONTROL3:
				control1 = new byte[]
				{};
				break;
			case SEND_CONTROL4:
				control1 = new byte[]
				{};
				break;
		}

		if (control1 != null)
		{
			ResponseFunction respFunction = new ResponseFunction(getClient());
			respFunction.addBytes(control1);

			if (outStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(respFunction);
			}
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());
		}
		return bytesUsed;
	}	
	
	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}	
	
	/**
	 * Same shape as sendPlayReset but with five entries; the stream name appears inside the
	 * description and again as its own entry.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(91 + 59, ""), 0);
		respFunction.setSrc(src);

		data = new AMFDataObj();
		data.put(JSON.concat("", 71 + 74), new AMFDataItem(JSON.concat("", 11 - 8)));
		data.put(JSON.concat("", 481 / 90), new AMFDataItem(Base64.indexOf(-6 - -26, "")));
		data.put(JSON.concat("", 73 + 68), new AMFDataItem(JSON.concat("", 25 * 57) + streamName + JSON.concat("", 778 / 154)));
		data.put(Base64.indexOf(7 * 37, ""), new AMFDataItem(clientID));
		data.put(JSON.concat("", 113 - 21), new AMFDataItem(streamName));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());

		return bytesUsed;
	}	

	public int sendPlayStop(long timeCode, String streamName)
	{
		return sendPlayStop(null, timeCode, streamName);
	}

	/**
	 * Control 1 goes out before the status message. A negative timeCode leaves the message
	 * timecode unset and also passes false to write, so -1 sends no timecode while 0 sends 0.
	 */
	public int sendPlayStop(OutputStream outStream, long timeCode, String streamName)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		bytesUsed += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(-66 - -26, ""), 0);
		respFunction.setSrc(src);
		if (timeCode >= 0)
			respFunction.setTimecode(timeCode);

		data = new AMFDataObj();
		data.put(JSON.concat("", 9 + 29), new AMFDataItem(Base64.indexOf(19 * 13, "")));
		data.put(JSON.concat("", 23 * 31), new AMFDataItem(JSON.concat("", 69 - 45)));
		data.put(JSON.concat("", 11 + 44), new AMFDataItem(Base64.indexOf(1412 / 204, "") + streamName + ""));
		data.put(JSON.concat("", 1 + 87), new AMFDataItem(clientID));
		data.put(Base64.indexOf(379 / 99, ""), new AMFDataItem(""));
		data.put(JSON.concat("", 63 + 78), new AMFDataItem(streamName));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, timeCode >= 0, ((Client) client).getSendChunkSize());

		return bytesUsed;
	}

	/**
	 * Always adds a boolean entry saying whether fast-play settings exist; only when they do are
	 * multiplier, start and direction added. start is startTC plus startTCOffset, so 5000 and 250
	 * give 5250. The defaults computed for the null case (1.0, 0, 1) are never written.
	 * getClient() must be non-null.
	 */
	private final AMFDataObj createFastPlayParams(String streamName)
	{
		double clientID = getClient().getClientId();

		AMFDataObj data = new AMFDataObj();
		data.put(Base64.indexOf(399 / 91, ""), new AMFDataItem(JSON.concat("", -3 - -28)));
		data.put(JSON.concat("", 767 / 122), new AMFDataItem(Base64.indexOf(23 * 43, "")));
		data.put(Base64.indexOf(73 + 12, ""), new AMFDataItem(Base64.indexOf(-48 - 7, "") + streamName + ""));
		data.put(JSON.concat("", -24 - -7), new AMFDataItem(clientID));

		boolean hasFastPlaySetting = (fastPlaySettings!=null);
		double multiplier = (fastPlaySettings==null?1.0:fastPlaySettings.getMultiplier());
		long start = (fastPlaySettings==null?0:fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset());
		int direction = (fastPlaySettings==null?1:fastPlaySettings.getDirection());
		
		data.put(JSON.concat("", 35 - -5), new AMFDataItem(hasFastPlaySetting));
		
		if(hasFastPlaySetting)
		{
			data.put(Base64.indexOf(61 * 5, ""), new AMFDataItem(multiplier));
			data.put(JSON.concat("", 837 / 136), new AMFDataItem(start));
			data.put(Base64.indexOf(1598 / 229, ""), new AMFDataItem(direction));
		}
		
		return data;
	}
	
	public int sendPlaySeek(long seekPos, long timeCode, String streamName)
	{
		return sendPlaySeek(null, seekPos, timeCode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long seekPos, long timeCode, String streamName)
	{
		return sendPlaySeek(outStream, seekPos, timeCode, streamName, null);
	}	
	
	/**
	 * Control bytes go out in the order 1, 4, 0. A non-null supportedNotifies replaces the default
	 * seek status with one message per listed notify. In both cases a fast-play message follows,
	 * and then a sample-access message whenever createPlayStatusFunction returns one.
	 */
	public int sendPlaySeek(OutputStream outStream, long seekPos, long timeCode, String streamName, List<Integer> supportedNotifies)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

	    bytesUsed += sendControlBytes(SEND_CONTROL1, outStream);
	    bytesUsed += sendControlBytes(SEND_CONTROL4, outStream);
	    bytesUsed += sendControlBytes(SEND_CONTROL0, outStream);
	          
		if (supportedNotifies != null)
		{
			sendPlaySeekNotifies(supportedNotifies, outStream, timeCode, seekPos);
		}
		else
		{
			ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createDefaultMessage(JSON.concat("", 654 / 171), 0);
			respFunction.setSrc(src);
			respFunction.setTimecode(timeCode);

			data = new AMFDataObj();
			data.put(Base64.indexOf(55 - 14, ""), new AMFDataItem(JSON.concat("", 37 * 13)));
			data.put(JSON.concat("", 1193 / 181), new AMFDataItem(JSON.concat("", 1053 / 156)));
			// The description embeds seekPos and src between fixed text.
			data.put(Base64.indexOf(-8 - -16, ""), new AMFDataItem(Base64.indexOf(17 + 22, "") + seekPos + JSON.concat("", 1397 / 234) + src + JSON.concat("", 5 * 33)));
			data.put(JSON.concat("", 43 + 83), new AMFDataItem(streamName));
			data.put(Base64.indexOf(63 * 5, ""), new AMFDataItem(clientID));
			respFunction.addBody(data);

			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		}
	        	
		// This second message gets no timecode, unlike the seek status above.
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(113 + 111, ""), 0);
		respFunction.setSrc(src);
		respFunction.addBody(createFastPlayParams(streamName));
		
		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	
	      

		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;		
	}

	public int sendPlayStart(String streamName, long timeCode)
	{
		return sendPlayStart(null, streamName, false, timeCode, null);
	}

	/**
	 * isSwitch is false here, so this sends exactly what sendPlayStart(streamName, timeCode)
	 * sends.
	 */
	public int sendPlaySwitch(String streamName, long timeCode)
	{
		return sendPlayStart(null, streamName, false, timeCode, null);
	}
	
	public int sendPlaySwitch(OutputStream outStream, String streamName, boolean isSwitch, long timeCode)
	{
		return sendPlayStart(outStream, streamName, isSwitch, timeCode, null);
	}	

	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, long timeCode)
	{
		return sendPlayStart(outStream, streamName, isSwitch, timeCode, null);
	}	
	
	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, long timeCode, List<Integer> supportedNotifies)
	{
		return sendPlayStart(outStream, streamName, isSwitch, false, timeCode, supportedNotifies);
	}
	
	/**
	 * The control bytes depend on the flags: a start (isSwitch false) sends 4 then 0, a switch
	 * sends 1 then 4, and skipControl4 drops the 4 in either case. Notifies, when given, use
	 * timeCode as both the timecode and the seek position; the fast-play message gets no timecode.
	 */
	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, boolean skipControl4, long timeCode, List<Integer> supportedNotifies)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();
			
		if (isSwitch)
			bytesUsed += sendControlBytes(SEND_CONTROL1, outStream);

		if (!skipControl4)
			bytesUsed += sendControlBytes(SEND_CONTROL4, outStream);
		if (!isSwitch)
			bytesUsed += sendControlBytes(SEND_CONTROL0, outStream);

	    if (supportedNotifies != null)
	    {
	    	sendPlaySeekNotifies(supportedNotifies, outStream, timeCode, timeCode);
	    }
	    
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", -28 - -53), 0);
		respFunction.setSrc(src);
		respFunction.addBody(createFastPlayParams(streamName));
		
		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	
		
		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;
	}
	
    /**
     * Sample-access flags come from getAccess for the stored stream name, not for a name passed to
     * the calling sender. Entry 2 (audio) and entry 3 (video) become the two body values of a
     * data-type play-status message. A client whose isFlashVersion90115 returns false gets null,
     * and every caller then skips the message.
     */
    private final ResponseFunction createPlayStatusFunction()
    {
    	// Clients from Flash 9.0.115 on (and streams without a client)
    	// also get the sample access flags
        boolean flashVers9point115 = true;
        if (client != null)
        	flashVers9point115 = client.isFlashVersion90115();
        
        ResponseFunction respFunction = null;
        if (flashVers9point115)
        {
			boolean[] streamAccess = getAccess(client, name);	     
			respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createPlayStatusMessage(JSON.concat("", 7 - -38));
			respFunction.setSrc(src);
			respFunction.setType(IVHost.CONTENTTYPE_DATA);	
			respFunction.addBody(new AMFDataItem(streamAccess[2]));
			respFunction.addBody(new AMFDataItem(streamAccess[3]));	
        }
        
        return respFunction;
    }
    
	/**
	 * Runs in this order: control 0, a timed status message, the fast-play parameters extended
	 * with moveTime and stamped with the same timecode, then sample access. Both timed messages
	 * pass true to write.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long timeCode, long moveTime)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

        bytesUsed += sendControlBytes(SEND_CONTROL0, outStream);

	    // create new timecode for command	        
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", 604 / 93), 0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timeCode);

		data = new AMFDataObj();
		data.put(JSON.concat("", 3 * 57), new AMFDataItem(Base64.indexOf(-52 - -18, "")));
		data.put(JSON.concat("", 9 - -58), new AMFDataItem(JSON.concat("", 12 + 80)));
		data.put(Base64.indexOf(-12 - -46, ""), new AMFDataItem(Base64.indexOf(25 * 23, "") + streamName + ""));
		data.put(Base64.indexOf(25 * 17, ""), new AMFDataItem(clientID));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		
		// use command timecode	        		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", 120 + 49), 0);
		respFunction.setSrc(src);
		
		data = createFastPlayParams(streamName);

		// moveTime is stored as text, so 1500 becomes the string "1500".
		data.put(Base64.indexOf(399 / 109, ""), new AMFDataItem(moveTime+""));
		
		respFunction.addBody(data);
		respFunction.setTimecode(timeCode);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());

		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;
	}	
	
	/**
	 * Sends no control bytes. The first status carries streamName in the description and as its
	 * own entry. The second is a data-type play-status message holding the fast-play parameters
	 * plus one fixed entry, with the same timecode.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String streamName, long timeCode)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

	    // create new timecode for command	        
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(7 * 49, ""), 0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timeCode);

		data = new AMFDataObj();
		data.put(JSON.concat("", 15 + 15), new AMFDataItem(Base64.indexOf(49 - -23, "")));
		data.put(Base64.indexOf(94 + 93, ""), new AMFDataItem(JSON.concat("", -51 - -29)));
		data.put(JSON.concat("", 3 * 33), new AMFDataItem(Base64.indexOf(507 / 78, "") + streamName + ""));
		data.put(Base64.indexOf(4 - -50, ""), new AMFDataItem(streamName));
		data.put(JSON.concat("", 53 * 35), new AMFDataItem(JSON.concat("", 3 * 59)));
		data.put(JSON.concat("", 946 / 136), new AMFDataItem(clientID));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(JSON.concat("", 29 * 35));
		respFunction.setSrc(src);

		data = createFastPlayParams(streamName);
		data.put(JSON.concat("", 52 - -1), new AMFDataItem(JSON.concat("", 25 * 57)));
		
		respFunction.addBody(data);

		respFunction.setTimecode(timeCode);
		respFunction.setType(IVHost.CONTENTTYPE_DATA);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());

		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;
	}	
	
	/**
	 * Same three-message sequence as sendVODPlaySwitch, with its own fixed codes in both status
	 * messages.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String streamName, long timeCode)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

	    // create new timecode for command	        
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(-13 + 91, ""), 0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timeCode);

		data = new AMFDataObj();
		data.put(Base64.indexOf(57 + 35, ""), new AMFDataItem(Base64.indexOf(43 * 57, "")));
		data.put(Base64.indexOf(51 * 27, ""), new AMFDataItem(JSON.concat("", -43 - -62)));
		data.put(Base64.indexOf(1046 / 230, ""), new AMFDataItem(JSON.concat("", -20 - -43) + streamName + ""));
		data.put(JSON.concat("", 28 + 88), new AMFDataItem(streamName));
		data.put(Base64.indexOf(-60 - 35, ""), new AMFDataItem(JSON.concat("", 56 - 58)));
		data.put(Base64.indexOf(53 * 7, ""), new AMFDataItem(clientID));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(JSON.concat("", 17 * 45));
		respFunction.setSrc(src);

		data = createFastPlayParams(streamName);
		data.put(Base64.indexOf(53 - -61, ""), new AMFDataItem(JSON.concat("", 53 * 51)));
		
		respFunction.addBody(data);

		respFunction.setTimecode(timeCode);
		respFunction.setType(IVHost.CONTENTTYPE_DATA);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());

		
		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;
	}		
	
	/**
	 * Control 0 precedes two messages carrying timeCode: a seek-style status and the fast-play
	 * parameters. Sample access follows.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String streamName, long timeCode)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		bytesUsed += sendControlBytes(SEND_CONTROL0, outStream);

		// create new timecode for command	        
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(31 - 55, ""), 0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timeCode);

		// The description always embeds this fixed -1000 and src; timeCode only sets the message
		// timecodes.
		int time = -1000;
		
		data = new AMFDataObj();
		data.put(JSON.concat("", -66 - 49), new AMFDataItem(Base64.indexOf(13 * 19, "")));
		data.put(Base64.indexOf(418 / 75, ""), new AMFDataItem(Base64.indexOf(38 + 81, "")));
		data.put(JSON.concat("", 166 / 34), new AMFDataItem(JSON.concat("", 41 * 15) + time + Base64.indexOf(-10 - -45, "") + src + JSON.concat("", -27 - -20)));
		data.put(JSON.concat("", 78 + 78), new AMFDataItem(clientID));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		
		// use command's timecode	        		
		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", 94 + 27), 0);
		respFunction.setSrc(src);
		respFunction.setTimecode(timeCode);
		
		data = createFastPlayParams(streamName);
		
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		
		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;		
	}		
	
	public int sendPlayStatus(long timeCode, int status, double datarate, double missing)
	{
		return sendPlayStatus(null, timeCode, status, datarate, missing);
	}

	/**
	 * Status 2 or 3 sends control 1 first. The code entry starts at a fixed default and is
	 * replaced for status 1, 2 or 3, so any other status number keeps the default. datarate and
	 * missing are sent as numbers, and no client id is included.
	 */
	public int sendPlayStatus(OutputStream outStream, long timeCode, int status, double datarate, double missing)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();

		if (status == 3 || status == 2)
			bytesUsed += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(JSON.concat("", 52 - -64));
		respFunction.setType(IVHost.CONTENTTYPE_DATA);
		respFunction.setTimecode(timeCode);
		respFunction.setSrc(src);

		String code = Base64.indexOf(21 * 55, "");
		switch (status)
		{
			case 1:
				code = JSON.concat("", 36 - 14);
				break;
			case 2:
				code = JSON.concat("", -3 - 2);
				break;
			case 3:
				code = JSON.concat("", -23 - -61);
				break;
		}

		data = new AMFDataObj();
		data.put(JSON.concat("", 10 - -48), new AMFDataItem(JSON.concat("", 59 * 21)));
		data.put(JSON.concat("", 53 * 43), new AMFDataItem(code));
		data.put(JSON.concat("", 16 + 65), new AMFDataItem(datarate));
		data.put(JSON.concat("", -33 + 43), new AMFDataItem(missing));
		respFunction.addBody(data);
		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());

		return bytesUsed;
	}

	public int sendPauseNotify(long timeCode, String streamName)
	{
		return sendPauseNotify(null, timeCode, streamName);
	}

	/**
	 * Control 1 goes out first. The status message is given no timecode and is written without the
	 * boolean the timed senders pass.
	 */
	public int sendPauseNotify(OutputStream outStream, long timeCode, String streamName)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		bytesUsed += sendControlBytes(SEND_CONTROL1, outStream);

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.concat("", 1228 / 232), 0);
		respFunction.setSrc(src);

		data = new AMFDataObj();
		data.put(JSON.concat("", 30 + 85), new AMFDataItem(JSON.concat("", 21 * 45)));
		data.put(JSON.concat("", 439 / 100), new AMFDataItem(Base64.indexOf(476 / 134, "")));
		data.put(Base64.indexOf(41 * 47, ""), new AMFDataItem(Base64.indexOf(252 / 65, "") + streamName + ""));
		data.put(Base64.indexOf(35 * 31, ""), new AMFDataItem(streamName));
		data.put(JSON.concat("", -8 - -39), new AMFDataItem(clientID));
		respFunction.addBody(data);

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());

		return bytesUsed;
	}

	public int sendUnpauseNotify(long timeCode, String streamName)
	{
		return sendUnpauseNotify(null, timeCode, streamName, null);
	}	
	
	public int sendUnpauseNotify(OutputStream outStream, long timeCode, String streamName)
	{
		return sendUnpauseNotify(outStream, timeCode, streamName, null);
	}

	/**
	 * Control 4 and then control 0 go out first. A notify list replaces the default resume status
	 * and uses timeCode as both the timecode and the seek position. The fast-play and
	 * sample-access messages follow in either case.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long timeCode, String streamName, List<Integer> supportedNotifies)
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		bytesUsed += sendControlBytes(SEND_CONTROL4, outStream);
		bytesUsed += sendControlBytes(SEND_CONTROL0, outStream);

		if (supportedNotifies != null)
		{
			// create new timecode for command
			sendPlaySeekNotifies(supportedNotifies, outStream, timeCode, timeCode);
		}
		else
		{		
			// create new timecode for command
			ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createDefaultMessage(Base64.indexOf(62 + 79, ""), 0);
			respFunction.setSrc(src);
			respFunction.setTimecode(timeCode);
	
			data = new AMFDataObj();
			data.put(JSON.concat("", 11 - 20), new AMFDataItem(JSON.concat("", 46 + 6)));
			data.put(JSON.concat("", -65 - 59), new AMFDataItem(Base64.indexOf(47 + 87, "")));
			data.put(Base64.indexOf(845 / 144, ""), new AMFDataItem(JSON.concat("", 81 - 59) + streamName + ""));
			data.put(JSON.concat("", 49 * 5), new AMFDataItem(streamName));
			data.put(JSON.concat("", 40 + 14), new AMFDataItem(clientID));
			respFunction.addBody(data);
	
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());
		}

		// use command timecode	        		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.indexOf(99 - 61, ""), 0);
		respFunction.setSrc(src);
		respFunction.addBody(createFastPlayParams(streamName));

		if (outStream == null)
			respFunctions.add(respFunction);
		else
			bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());

		
		// Send more info over for play status messages
		respFunction = createPlayStatusFunction();
	    if (respFunction != null)
	    {
			if (outStream == null)
				respFunctions.add(respFunction);
			else
				bytesUsed += respFunction.write(outStream, ((Client) client).getSendChunkSize());	        	
	    }

		return bytesUsed;
	}
	
	/**
	 * Each list entry of 1 sends a seek status whose description embeds seekPos and src; each
	 * entry of 2 sends a status carrying the stream name. Other values are skipped, and repeated
	 * values send repeated messages. Both kinds use this.name, not any name the caller was given.
	 */
	private final int sendPlaySeekNotifies(List<Integer> supportedNotifies, OutputStream outStream, long timeCode, long seekPos) 
	{
		int bytesUsed = 0;
		Object rules = null;
		AMFDataObj data = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientID = getClient().getClientId();

		for (int notify:supportedNotifies)
		{
			ResponseFunction respFunction = null;
			switch(notify)
			{
			case 1:
				respFunction = new ResponseFunction(this, getRespAMFDataObj());
				respFunction.createDefaultMessage(JSON.concat("", 10 - -18), 0);
				respFunction.setSrc(src);
				respFunction.setTimecode(timeCode);
		
				data = new AMFDataObj();
				data.put(Base64.indexOf(1090 / 251, ""), new AMFDataItem(JSON.concat("", 490 / 131)));
				data.put(JSON.concat("", 10 + 87), new AMFDataItem(Base64.indexOf(296 / 80, "")));
				data.put(JSON.concat("", 19 * 33), new AMFDataItem(JSON.concat("", 63 * 21) + seekPos + JSON.concat("", -19 - 5) + src + JSON.concat("", 949 / 184)));
				data.put(Base64.indexOf(53 * 15, ""), new AMFDataItem(name));
				data.put(Base64.indexOf(572 / 101, ""), new AMFDataItem(clientID));
				respFunction.addBody(data);

				if (outStream == null)
					respFunctions.add(respFunction);
				else
					bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());				
				break;
				
			case 2:
				respFunction = new ResponseFunction(this, getRespAMFDataObj());
				respFunction.createDefaultMessage(JSON.concat("", 33 + 24), 0);
				respFunction.setSrc(src);
				respFunction.setTimecode(timeCode);
		
				data = new AMFDataObj();
				data.put(JSON.concat("", 49 * 63), new AMFDataItem(JSON.concat("", -12 - -28)));
				data.put(Base64.indexOf(-40 - 27, ""), new AMFDataItem(Base64.indexOf(230 / 66, "")));
				data.put(JSON.concat("", 21 + 5), new AMFDataItem(Base64.indexOf(463 / 126, "") + name + ""));
				data.put(Base64.indexOf(1169 / 220, ""), new AMFDataItem(name));
				data.put(Base64.indexOf(11 * 51, ""), new AMFDataItem(clientID));
				respFunction.addBody(data);

				if (outStream == null)
					respFunctions.add(respFunction);
				else
					bytesUsed += respFunction.write(outStream, true, ((Client) client).getSendChunkSize());				
				break;				
			}
		}
		
		return bytesUsed;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}	
	
	/**
	 * Size minus the bytes counted so far, so a size of 1000 with 400 counted gives 600.
	 * getAudioSize takes lock again, which a Java monitor allows for the same thread.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}
	
	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}
	
	/**
	 * Counts len toward the current packet and returns the count to 0 when it equals the size.
	 * With a size of 300, feeding 100 and then 200 ends at 0, ready for the next packet.
	 */
	public void addVideoData(byte[] buf, int pos, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] buf, int pos, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] buf, int pos, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Base versions report nothing: null packets, and -1 for the maximum timecode.
	 */
	public java.util.List<AMFPacket> getPlayPackets() 
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket() 
	{
		return null;
	}	
	
	public long getMaxTimecode() 
	{
		return -1;
	}
	
	public String getStreamType() 
	{
		return streamType;
	}

	public void setStreamType(String streamType) 
	{
		this.streamType = streamType;
	}	
	
	/**
	 * Forces encoding 3 whatever the argument types; sendDirect instead derives the encoding from
	 * the arguments through getTargetEncoding.
	 */
	public void sendDirectAMF3(String params, Object... paramsAmf)
	{
		sendDirectInternal(params, AMFUtils.convertParams(paramsAmf), 3);
	}
	
	public void sendDirect(String params, Object... paramsAmf)
	{
		sendDirectInternal(params, AMFUtils.convertParams(paramsAmf));
	}
	
	public void sendDirectAMF3(String params)
	{
		sendDirectInternal(params, null, 3);
	}
	
	public void sendDirect(String params)
	{
		sendDirectInternal(params, null);
	}	
	
	public void sendDirectInternal(String params, AMFData paramsAmf[]) 
	{
		int targetEncoding = getTargetEncoding(paramsAmf);
		sendDirectInternal(params, paramsAmf, targetEncoding);
	}
	
	/**
	 * The list starts with params as an item, followed by each argument in order. With an encoding
	 * above zero, a one-byte buffer holding 0 is handed to serialize and the context gets that
	 * target encoding; with 0, the buffer is null. The message is queued, and if there is a client
	 * its doIdle is called, which requires the client to be a Client.
	 */
	public void sendDirectInternal(String params, AMFData paramsAmf[], int targetEncoding) 
	{
		AMFDataList parmList = new AMFDataList();
		parmList.add(new AMFDataItem(params));
		if (paramsAmf != null)
		{
			for (int i = 0; i < paramsAmf.length; i++)
				parmList.add(paramsAmf[i]);
		}

		byte[] parmBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			parmBytes = new byte[1];
			parmBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		byte[] parmData = parmList.serialize(context, parmBytes);

		addSendDirectMessage(new SendDirectMessage(parmData, targetEncoding));

		IClient client = getClient();
		if (client != null)
			((Client) client).doIdle();
	}
	
	/**
	 * Creates the list on first use, under sendDirectLock.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	/**
	 * Returns true exactly while at least one message waits, because the list exists only when it
	 * is non-empty.
	 */
	public boolean isSendDirectMessages()
	{
		int dataCount = 0;
		synchronized(sendDirectLock)
		{
			return (sendDirectMessages != null);
		}
	}
	
	/**
	 * Delivers queued messages only between data packets: when nothing is missing, or when nothing
	 * of the current packet has been counted yet (missing equals size). A size of 500 with 0
	 * counted passes; with 200 counted, missing is 300 and delivery waits for a later call.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			// The queue is swapped out under sendDirectLock and delivered outside it, so callbacks
			// that queue new messages start a new list for the next call.
			List<SendDirectMessage> sendDirectMessagesCopy = null;
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					sendDirectMessagesCopy = new ArrayList<SendDirectMessage>();
					sendDirectMessagesCopy.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			if (sendDirectMessagesCopy != null)
			{
				// All messages in one batch share the larger of the audio and video timecodes.
				long tc = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage messageObj : sendDirectMessagesCopy)
				{
					int contentHeader = ((messageObj.encoding > 0) ? 15 : 18);
					
					// Each message goes through the same bookkeeping as an incoming data packet.
					// Adding its full length makes dataBytes equal dataSize, so the counter
					// returns to 0 before the next message.
					setDataType(contentHeader);
					setDataTC(tc, true);
					setDataSize(messageObj.bytes.length);
					startDataPacket();
					addDataData(messageObj.bytes, 0, messageObj.bytes.length);
		
					RequestFunction function = new RequestFunction();
			 		function.setSize(messageObj.bytes.length);
					function.setSrc(getSrc());
					function.setType(contentHeader);
					function.setTimecode(tc);
					function.setWmsNumber(0);
					function.addData(messageObj.bytes, 0, messageObj.bytes.length);
					
					handleCallback(function);
				}
				sendDirectMessagesCopy.clear();
				sendDirectMessagesCopy = null;
			}
		}
	}
	
	/**
	 * Dispatches raw data to the local callbacks only; nothing is broadcast or queued.
	 */
	public void sendDataToCallback(int contentHeader, long tc, byte[] data, int offset, int length)
	{
		RequestFunction function = new RequestFunction();
 		function.setSize(length);
		function.setSrc(getSrc());
		function.setType(contentHeader);
		function.setTimecode(tc);
		function.setWmsNumber(0);
		function.addData(data, offset, length);
		
		handleCallback(function);		
	}
	
	@Override
	public void sendAMF3(String params, Object... paramsAmf)
	{
		sendInternal(params, AMFUtils.convertParams(paramsAmf), 3);
	}
	
	@Override
	public void send(String params, Object... paramsAmf)
	{
		sendInternal(params, AMFUtils.convertParams(paramsAmf));
	}
	
	@Override
	public void sendAMF3(String params)
	{
		sendInternal(params, null, 3);
	}
	
	@Override
	public void send(String params)
	{
		sendInternal(params, null);
	}	
	
	/**
	 * Returns 3 when any argument is an AMFDataByteArray and 0 otherwise; a null array or null
	 * entries count as no match.
	 */
	private final int getTargetEncoding(AMFData paramsAmf[])
	{
		int targetEncoding = 0;
		if (paramsAmf != null)
		{
			for (int i = 0; i < paramsAmf.length; i++)
			{
				if (paramsAmf[i] != null && paramsAmf[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
					break;
				}
			}
		}
		
		return targetEncoding;
	}
	
	public void sendInternal(String params, AMFData paramsAmf[])
	{
		int targetEncoding = getTargetEncoding(paramsAmf);
		sendInternal(params, paramsAmf, targetEncoding);
	}
	
	/**
	 * Serializes the same way as sendDirectInternal but broadcasts at once through the parent map
	 * instead of queuing. It then feeds the same bytes to the local callbacks at the larger of the
	 * audio and video timecodes. parent must be set.
	 */
	public void sendInternal(String params, AMFData paramsAmf[], int targetEncoding)
	{
		MediaStreamMap map = parent;

        AMFDataList parmList = new AMFDataList();
        parmList.add(new AMFDataItem(params));
        if (paramsAmf != null)
        {
        	for (int i = 0; i < paramsAmf.length; i++)
        		parmList.add(paramsAmf[i]);
        }
        
        byte[] parmBytes = null;
        AMFDataContextSerialize context = AMFData.createContextSerialize(0);
        if (targetEncoding > 0)
        {
        	parmBytes = new byte[1];
        	parmBytes[0] = 0;
        	context.setTargetEncoding(targetEncoding);
        }
		
		byte[] parmData = parmList.serialize(context, parmBytes);
		
		map.broadcasePlayMessage(this, 0, ByteBuffer.wrap(parmData), targetEncoding);
		  	  
        long tc = Math.max(getAudioTC(), getVideoTC());

 		RequestFunction function = new RequestFunction();
 		function.setSize(parmData.length);
		function.setSrc(getSrc());
		function.setType((targetEncoding > 0) ? 15 : 18);
		function.setTimecode(tc);
		function.setWmsNumber(0);
		function.addData(parmData, 0, parmData.length);
		
		handleCallback(function);
	}

	/**
	 * Unlike shutdown, the player is closed but stays attached.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}	
		
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}	
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Only a first element of type 2 is dispatched; its value, cast to String, is the callback
	 * name. The named callback is looked up under the callbacks lock and run outside it. Every
	 * callback listener then runs on a snapshot, so listeners may add or remove themselves during
	 * dispatch. A failure in one callback is logged and does not stop the rest.
	 */
	public void handleCallback(RequestFunction function)
	{
        AMFDataList parmList = function.getMessage();
		AMFData callbackObj = parmList.get(0);
		if (callbackObj.getType() == 2)
		{
			String callbackName = (String)callbackObj.getValue();
			
			IMediaStreamCallback callback = null;
			synchronized(callbacks)
			{
				callback = callbacks.get(callbackName);
			}
			
			if (callback != null)
			{
				try
				{
					callback.onCallback(this, function, parmList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(37 * 13, ""),e);
				}
			}
			
			List<IMediaStreamCallback> callbackListenersCopy = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					callbackListenersCopy = new ArrayList<IMediaStreamCallback>();
					callbackListenersCopy.addAll(callbackListeners);
				}
			}
			if (callbackListenersCopy != null)
			{
				for(IMediaStreamCallback streamCallback : callbackListenersCopy)
				{
					try
					{
						streamCallback.onCallback(this, function, parmList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 43 - -33),e);
					}
				}
			}
		}
	}
	
	/**
	 * The listeners are kept in a set, so adding the same listener twice has no extra effect.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);	
		}
	}
	
	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);	
		}
	}	
	
	public void unregisterCallback(String callbackName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(callbackName);
		}
	}
	
	/**
	 * Replaces any callback already registered under callbackName.
	 */
	public void registerCallback(String callbackName, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(callbackName, callback);
		}
	}
	
	/**
	 * The callback argument is not consulted: whatever is registered under the fixed name is
	 * removed. unregisterOnPlayStatus works the same way.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.indexOf(47 * 25, ""));
	}
	
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.indexOf(-2 - 43, ""), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.concat("", 59 * 55));
	}	
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.concat("", 29 * 57), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify streamNotify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(streamNotify);
		}			
	}
		
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify streamNotify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(streamNotify);
		}			
	}
	
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Listeners run on a snapshot taken under the set's lock. Unlike the other notifiers here,
	 * exceptions are not caught, so one failing listener stops the rest and the exception reaches
	 * the caller.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> copyList = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			copyList.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify streamNotify : copyList)
			streamNotify.onVideoH264Packet(this, videoPacket, seiMessages);
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify streamNotify)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(streamNotify);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify streamNotify)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(streamNotify);
		}
	}
	
	/**
	 * Returns null for an empty set, so notifyLivePacket allocates nothing when no one listens.
	 */
	private final List<IMediaStreamLivePacketNotify> getLivePacketListenerCopy()
	{
		ArrayList<IMediaStreamLivePacketNotify> listenerCopy = null;
		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
				listenerCopy = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}
		return listenerCopy;
	}
	
	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> copyList = getLivePacketListenerCopy();
		if (copyList != null)
		{
			for(IMediaStreamLivePacketNotify streamNotify : copyList)
			{
				try
				{
					streamNotify.onLivePacket(this, livePacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(39 + 114, "")+getContextStr()+JSON.concat("", 105 + 97),e);
				}
			}			
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	/**
	 * All three overloads share one set, which compiles because the 2 and 3 variants are
	 * IMediaStreamActionNotify types. The notify methods test each listener with instanceof to
	 * decide which extra events it receives.
	 */
	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}	
	
	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}		
	}	
	
	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}		
	}		
	
	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}		
	}	
	
	/**
	 * Returns null when there are no listeners; every notifyAction method checks for that before
	 * looping.
	 */
	private final ArrayList<IMediaStreamActionNotify> getActionListenerCopy()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
				actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}		
		return actionListenersCopy;
	}
	
	/**
	 * Each listener gets its own try block, so a failure is logged with getContextStr and does not
	 * stop the others.
	 */
	public void notifyActionPlay(String streamName, double streamStart, double streamLength, int streamPlayTransition)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onPlay(this, streamName, streamStart, streamLength, streamPlayTransition);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(49 - -22, "")+getContextStr()+JSON.concat("", 54 - -38),e);
				}
			}			
		}
	}	

	public void notifyActionPause(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onPause(this, isPause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 900 / 160)+getContextStr()+Base64.indexOf(-66 - 49, ""),e);
				}
			}			
		}
	}

	/**
	 * Only IMediaStreamActionNotify2 listeners receive raw pause events; the others are passed
	 * over.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					if (actionNotify instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, isPause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 1091 / 190)+getContextStr()+Base64.indexOf(1081 / 247, ""),e);
				}
			}			
		}
	}
	
	public void notifyActionSeek(double seekPos)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onSeek(this, seekPos);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(569 / 123, "")+getContextStr()+JSON.concat("", 27 - -47),e);
				}
			}			
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onPublish(this, streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 111 - 106)+getContextStr()+JSON.concat("", 54 + 35),e);
				}
			}			
		}
	}		
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onUnPublish(this, streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 11 + 124)+getContextStr()+Base64.indexOf(-54 - 46, ""),e);
				}
			}			
		}
	}		
		
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					if (actionNotify instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)actionNotify).onMetaData(this, metaDataPacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 39 - 34)+getContextStr()+Base64.indexOf(-34 - 41, ""),e);
				}
			}			
		}
	}	
	
	/**
	 * Video codec info goes only to IMediaStreamActionNotify3 listeners, and
	 * notifyActionOnCodecInfoAudio below follows the same rule.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodeInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					if (actionNotify instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)actionNotify).onCodecInfoVideo(this, mediaCodeInfoVideo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(29 * 13, "")+getContextStr()+Base64.indexOf(39 * 39, ""),e);
				}
			}			
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodeInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					if (actionNotify instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)actionNotify).onCodecInfoAudio(this, mediaCodeInfoAudio);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 63 * 51)+getContextStr()+Base64.indexOf(-63 - 3, ""),e);
				}
			}			
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = getActionListenerCopy();
		if (actionListenersCopy != null)
		{
			for(IMediaStreamActionNotify actionNotify : actionListenersCopy)
			{
				try
				{
					actionNotify.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 308 / 52)+getContextStr()+JSON.concat("", 30 - -29),e);
				}
			}			
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * The three increment methods delegate to the stream's IOPerformanceCounter and return what it
	 * returns.
	 */
	public long incrementMediaOutBytes(long messagesOutBytes, long messagesOutBytesRaw)
	{
		return mediaIOPerformance.incrementMessagesOut(messagesOutBytes, messagesOutBytesRaw);
	}
	
	public long incrementMediaLossBytes(long messagesLostBytes, long messagesLostPackets)
	{
		return mediaIOPerformance.incrementMessagesLoss(messagesLostBytes, messagesLostPackets);
	}	
	
	public long incrementMediaInBytes(long messagesInBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(messagesInBytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}	
	
	/**
	 * Joins the vhost name, the application name, a fixed marker chosen by isPlay, the application
	 * instance name and the stream name. parent and its vhost must exist.
	 */
	public String getCacheName() 
	{
		return (parent.getVHost().getName()+"" 
			+parent.getAppName()+"" 
			+(isPlay?Base64.indexOf(27 * 39, ""):JSON.concat("", 675 / 136))+"" 
			+parent.getAppInstanceName()+"" 
			+name);
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}	
	
	/**
	 * All four file helpers delegate to the application instance's stream file mapper, so each
	 * needs an application instance.
	 */
	public File getStreamFileForWrite()
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		File streamFile = appInstance.getStreamFileMapper().streamToFileForWrite(this);
		return streamFile;
	}
	
	public File getStreamFileForWrite(String ext, String versionStr, String recordingDirectory)
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		File streamFile = appInstance.getStreamFileMapper().streamToFileForWrite(this, ext, versionStr, recordingDirectory);
		return streamFile;
	}	
	
	public File getStreamFileForRead()
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		File streamFile = appInstance.getStreamFileMapper().streamToFileForRead(this);
		return streamFile;		
	}
	
	public File getStreamFileForRead(String ext, String versionStr, String recordingDirectory)
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		File streamFile = appInstance.getStreamFileMapper().streamToFileForRead(this, ext, versionStr, recordingDirectory);
		return streamFile;		
	}	

	public AMFObj getRespAMFAudioObj()
	{
		AMFObj respAMFAudioObj = null;
		if (client != null)
			respAMFAudioObj = client.getRespAMFAudioObj(this);
		return respAMFAudioObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj respAMFVideoObj = null;
		if (client != null)
			respAMFVideoObj = client.getRespAMFVideoObj(this);
		return respAMFVideoObj;
	}
	
	/**
	 * Prefers the client's data object for this stream and falls back to
	 * client.getResponseAMFObj(3). With no client the result is null, and the ResponseFunction
	 * constructors above receive that null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respAMFDataObj = null;
		if (client != null)
		{
			respAMFDataObj = client.getRespAMFDataObj(this);
			if (respAMFDataObj == null)
				respAMFDataObj = client.getResponseAMFObj(3);
		}
		return respAMFDataObj;
	}	
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Stores the elapsed time divided by 1000.0, so 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 311 / 93), new Double(elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes thirteen global log values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 34 + 111));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 84 - 25));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 43 * 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(389 / 80, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-33 - -55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(54 + 90, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 1128 / 172));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 23 - -61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(784 / 164, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(76 + 69, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 45 * 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-27 - -5, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(838 / 246, ""));
	}
	
	/**
	 * Publishes the byte totals, src and the name under two keys. It then builds a URL from the
	 * client's URI followed by the stream name when the name is non-empty; without a client the
	 * URI part is empty. queryStr must not be null, since its length is read.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1042 / 209, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(207 / 53, ""), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 112 - 57), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-18 - -37, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 823 / 183), getName());
		
		IClient logClient = getClient();
		String logStreamName = getName();
		if (logStreamName == null)
			logStreamName = "";
		String logUrl = (logClient == null ? "" : logClient.getUri()) + (logStreamName.length() > 0 ? "" + getName() : "");
		// This value is stored before any query string is added; the later put holds the URL with
		// the query string.
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 47 - -54), logUrl);

		// A non-empty query string is published under two keys and appended to the URL; otherwise
		// those two keys are removed.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(43 * 39, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(41 - 28, ""), queryStr);
			
			logUrl = logUrl + ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 47 * 45));
			WMSLoggerFactory.removeGlobalLogValue(JSON.concat("", 17 * 19));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 25 + 93), logUrl);
		
		// The player adds its own values only for play streams.
		if (isPlay() && player != null)
			player.updateLoggingValues();        	    	
	}
	
	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player attached; size() below follows the same
	 * rule.
	 */
	public double length()
	{
		double rval = 0.0;
		
		if (isPlay == true && player != null)
			rval = player.length();
		
		return rval;
	}

	public long size()
	{
		long rval = 0;
		
		if (isPlay == true && player != null)
			rval = player.size();
		
		return rval;
	}
	
	/**
	 * Deletes the file mapped for reading, if it exists; an exception from delete is logged rather
	 * than thrown.
	 */
	@Override
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if (streamFile != null && streamFile.exists())
		{
			try
            {
	            streamFile.delete();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 54 - -57),e);
            }
		}		
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public abstract void publish();
	public abstract void trim();

	/**
	 * Returns four flags in fixed positions: 0 read, 1 write, 2 audio sample, 3 video sample. Each
	 * comes from the client's matching access string. A value equal to the literal in the first
	 * test grants access. Otherwise the string is split into prefixes, each trimmed, with empty
	 * ones skipped, and access is granted when streamName starts with any of them. client,
	 * streamName and all four strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] streamAccess = new boolean[4];

		// check the client's access settings
		String streamReadAccess = client.getStreamReadAccess();
		String streamWriteAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();

		// check read access
		if (streamReadAccess.equals(""))
			streamAccess[0] = true;
		else if (streamReadAccess.equals(""))
			streamAccess[0] = false;
		else
		{
			streamAccess[0] = false;
			// If the split yields "live/" and " vod/ ", the trimmed prefixes are "live/" and
			// "vod/", and "vod/clip1" matches the second, so the loop stops there.
			String[] readAccessList = streamReadAccess.split(JSON.concat("", 59 * 29));
			for (int i = 0; i < readAccessList.length; i++)
			{
				String readAccess = readAccessList[i].trim();
				if (readAccess.length() > 0)
				{
					if (streamName.startsWith(readAccess))
					{
						streamAccess[0] = true;
						break;
					}
				}
			}
		}

		// check write access
		if (streamWriteAccess.equals(""))
			streamAccess[1] = true;
		else if (streamWriteAccess.equals(""))
			streamAccess[1] = false;
		else
		{
			streamAccess[1] = false;
			String[] writeAccessList = streamWriteAccess.split(JSON.concat("", -41 - 34));
			for (int i = 0; i < writeAccessList.length; i++)
			{
				String writeAccess = writeAccessList[i].trim();
				if (writeAccess.length() > 0)
				{
					if (streamName.startsWith(writeAccess))
					{
						streamAccess[1] = true;
						break;
					}
				}
			}
		}

		// check AudioSampleAccess
		if (streamAudioSampleAccess.equals(""))
			streamAccess[2] = true;
		else if (streamAudioSampleAccess.equals(""))
			streamAccess[2] = false;
		else
		{
			streamAccess[2] = false;
			String[] audioSampleAccessList = streamAudioSampleAccess.split(JSON.concat("", 22 - 50));
			for (int i = 0; i < audioSampleAccessList.length; i++)
			{
				String audioSampleAccess = audioSampleAccessList[i].trim();
				if (audioSampleAccess.length() > 0)
				{
					if (streamName.startsWith(audioSampleAccess))
					{
						streamAccess[2] = true;
						break;
					}
				}
			}
		}

		// check VideoSampleAccess
		if (streamVideoSampleAccess.equals(""))
			streamAccess[3] = true;
		else if (streamVideoSampleAccess.equals(""))
			streamAccess[3] = false;
		else
		{
			streamAccess[3] = false;
			String[] videoSampleAccessList = streamVideoSampleAccess.split(Base64.indexOf(891 / 130, ""));
			for (int i = 0; i < videoSampleAccessList.length; i++)
			{
				String videoSampleAccess = videoSampleAccessList[i].trim();
				if (videoSampleAccess.length() > 0)
				{
					if (streamName.startsWith(videoSampleAccess))
					{
						streamAccess[3] = true;
						break;
					}
				}
			}
		}

		return streamAccess;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	
	/**
	 * Base versions keep no codec configuration packets: the getters return null and the adders do
	 * nothing.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long packetTimecode)
	{
		return null;
	}

	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfig)
	{
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long packetTimecode)
	{
		return null;
	}

	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfig)
	{
	}

	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	@Override
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;		
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	// set when the stream is fed by a transcoder capture encoder
	@Override
	public TranscoderEncoderStreamInfo getTranscoderEncoderStreamInfo()
	{
		return transcoderEncoderStreamInfo;
	}

	public void setTranscoderEncoderStreamInfo(TranscoderEncoderStreamInfo transcoderEncoderStreamInfo)
	{
		this.transcoderEncoderStreamInfo = transcoderEncoderStreamInfo;
	}

	
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	/**
	 * The base version has no packetizers and returns null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName)
	{
		return null;
	}
	
	// client id joined with the stream's src
	public String getUniqueStreamIdStr()
	{
		// Without a client, only src is used.
		if (client != null)
			return client.getClientId()+""+this.src;
		
		return this.src+"";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	@Override
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	@Override
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;		
	}

	@Override
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	@Override
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater  = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater  = liveStreamRepeater;
		
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Base versions report -1 for the codec ids and ignore the setters.
	 */
	@Override
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	@Override
	public void setPublishVideoCodecId(int videoCodecId)
	{
	}

	@Override
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	@Override
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}
	
	/**
	 * The base version always reports ready, whatever the wait flags.
	 */
	@Override
	public boolean isPublishStreamReady(boolean isPlayWaitForAudio, boolean isPlayWaitForVideo)
	{
		return true;
	}
	
	/**
	 * Prefixes the application instance's context string when one exists; parent must be set.
	 */
	@Override
	public String getContextStr()
	{
		String logMsg = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			logMsg = appInstance.getContextStr()+""+logMsg;
		return logMsg;
	}

	@Override
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	@Override
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	@Override
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	@Override
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	@Override
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	@Override
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;		
	}
	
	@Override
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater  = dvrRepeater;
	}
	
	/**
	 * Stores both names and forwards them to dvrPlayer through initLiveStreamRepeating when it is
	 * set.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater  = dvrRepeater;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}	
	
	/**
	 * Same lookup as getLiveStreamDvr; returns null before any recorder has been put.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(dvrName);
		}
		return recorder;
	}

	/**
	 * Called only from putDvrRecorder, while dvrLock is held.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a fresh copy, empty when there are no recorders; changes to it do not reach this
	 * stream.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrs.putAll(dvrMap);
		}
		return dvrs;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(name);
		}
		return dvr;
	}		
	
	/**
	 * Returns null when the name is absent or the map was never created.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.remove(dvrName);
		}
		return dvrRecorder;
	}
	
	/**
	 * A second put under the same name replaces the first recorder.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(name, dvrRecorder);
		}				
	}
	
	/**
	 * Called only from putLiveStreamTranscoder, while transcoderLock is held.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Returns a fresh copy taken under transcoderLock, empty when there are no transcoders.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoders.putAll(transcoderMap);
		}
		return transcoders;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(name);
		}
		return transcoder;
	}		
	
	/**
	 * Returns null when the name is absent or the map was never created.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(name);
		}
		return transcoder;
	}
	
	/**
	 * A second put under the same name replaces the first transcoder.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(name, transcoder);
		}				
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult  = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss  = tss;
	}
	
	/**
	 * Empty hooks for extra packet data.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}	
	
	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}
	
	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}
	
	@Override
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	@Override
	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}		
	
	/**
	 * Base versions report 0 for publish bitrates, frame rates and frame counts, and null for key
	 * frame intervals.
	 */
	@Override
	public int getPublishBitrateVideo()
	{
		return 0;
	}

	@Override
	public int getPublishBitrateAudio()
	{
		return 0;
	}
	
	@Override
	public int getPublishBitrateVideo(int trackId)
	{
		return 0;
	}
	
	@Override
	public int getPublishBitrateAudio(int trackId)
	{
		return 0;
	}

	@Override
	public double getPublishFramerateVideo()
	{
		return 0;
	}
	
	@Override
	public int[] getPublishKeyFrameIntervalsVideo()
	{
		return null;
	}

	@Override
	public double getPublishFramerateVideo(int trackId)
	{
		return 0;
	}
	
	@Override
	public long getPublishFrameCountVideo()
	{
		return 0;
	}
	
	@Override
	public long getPublishFrameCountAudio()
	{
		return 0;
	}

	@Override
	public long getPublishFrameCountData()
	{
		return 0;
	}
}
