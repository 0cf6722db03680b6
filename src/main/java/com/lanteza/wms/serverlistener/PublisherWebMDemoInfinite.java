/*
 * Looks up an application instance on a virtual host, opens a publisher on it and replays a WebM
 * file from the instance's storage directory as a live stream, over and over. run() calls
 * parseHeader() once, whose ParseHeader listener sets codec ids, sends AMF metadata and builds
 * codec-config packets. It then loops parseBody(), whose ParseBody listener hands each cluster
 * sample to pushSample(). That method reads the sample through mediaFile, adds a header, sends it
 * and sleeps to match the wall clock. stopRunning() clears running under stateLock, which is
 * checked after each sample and each pass.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderFile;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class PublisherWebMDemoInfinite extends Thread {

	/**
	 * Cleared only by stopRunning(); read under stateLock by injectMetdata, pushSample and the run
	 * loop.
	 */
	private boolean running = true;
	private Publisher publisher = null;
	/**
	 * Guards only the running flag; the other fields are not read or written under it.
	 */
	private Object stateLock = new Object();
	
	private String appName = JSON.concat("", 3 * 17);
	private String srcStream = JSON.concat("", 7 - -27);
	private String filePath= null;
	private String dstStream = JSON.concat("", 29 * 5);
	private String streamType = JSON.concat("", 125 + 121);
	private String streamExt = JSON.concat("", 63 * 21);
	/**
	 * Milliseconds added to every outgoing sample time so each replay continues after the previous
	 * one; grows by the span of each pass in run().
	 */
	private long timeOffset = 0;
	
	/**
	 * First audio or video timecode of the current pass, -1 until one arrives; reset before each
	 * parseBody so each pass starts its output at timeOffset.
	 */
	private long firstTimestamp = -1;
	/**
	 * Largest timecode seen in the current pass, for any track type; used with firstTimestamp to
	 * advance timeOffset.
	 */
	private long maxTimestamp = 0;
	/**
	 * Non-null only while parseBody runs; it is the same handle the parser reads, so pushSample
	 * must restore its position after reading.
	 */
	private RandomAccessFile mediaFile = null;
	/**
	 * Wall-clock start of playback, set once in run(); pushSample paces output against the time
	 * elapsed since then.
	 */
	private long startTimeMillis=0;
	
	private IVHost vhost = null;
    
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    
    // audio codec info
    private byte[] audioConfigData = null;
    /**
     * Never reset, so the audio config packet is sent once per thread run, not once per replay.
     */
    private boolean firstAudioPending = true;
    
    // video codec info
    private byte[] videoConfigData = null;
    private boolean firstVideoPending = true;
    
    // track codec IDs
    private int audioCodecId = -1;
    /**
     * Filled in ParseHeader.onTracksEnd; -1 means the codec string was not recognised.
     */
    private int videoCodecId = -1;

    public boolean isPublishAudio()
    {
    	return publishAudio;
    }
    
    /**
     * onTracksEnd can clear this flag when the audio codec is unknown, so setting it to true does
     * not force audio out.
     */
    public void setPublishAudio(boolean publishAudio)
    {
    	this.publishAudio = publishAudio;
    }

    public boolean isPublishVideo()
    {
    	return publishVideo;
    }
    
    public void setPublishVideo(boolean publishVideo)
    {
    	this.publishVideo = publishVideo;
    }
    
    /**
     * Takes effect only at the next check: after the current sample's pacing sleep, or at the end
     * of a pass.
     */
    public void stopRunning()
    {
    	synchronized(stateLock)
		{
			running=false;
		}
    }
    
    /**
     * Builds the audio and video config packets that pushSample sends ahead of the first sample of
     * each type. WebMUtils fills a buffer whose leading bytes are then overwritten with a header:
     * 2 bytes for audio, 5 for video, matching the last argument passed. A second header byte of 0
     * here contrasts with 1 on normal samples.
     */
    public boolean extractCodecConfigInfo(PublisherWebMDemoTrackAudio audioTrack,PublisherWebMDemoTrackVideo videoTrack)
    {
    	boolean result = false;
		
		if (publishAudio && audioTrack != null)
		{
			MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
    		if (audioTrack.samplingFrequency > 0)
    			audioInfo.setAudioSampleFrequency((int)audioTrack.samplingFrequency);
    		if (audioTrack.channels > 0)
    			audioInfo.setAudioChannels((int)audioTrack.channels);
    		if (audioTrack.privateData != null)
    			audioInfo.setCodecConfig(audioTrack.privateData);
			audioConfigData = WebMUtils.audioCodecConfigToWebMTrack(audioCodecId, audioInfo, 0, 2);
			
			// Codec id in the high nibble, low nibble all ones; e.g. codecId 2 gives 0x2F.
			audioConfigData[0] = (byte)((audioTrack.codecId << 4) | 0xF);
			audioConfigData[1] = 0;
		}
		
		if (publishVideo && videoTrack != null)
		{
			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
			videoInfo.setCodecId(videoTrack.codecId);
			videoInfo.setVideoWidth((int)videoTrack.displayWidth);
			videoInfo.setVideoHeight((int)videoTrack.displayHeight);
			videoInfo.setDisplayWidth((int)videoTrack.displayWidth);
			videoInfo.setDisplayHeight((int)videoTrack.displayHeight);
			if (videoTrack.frameRate > 0)
				videoInfo.setFrameRate(videoTrack.frameRate);
			videoInfo.setCodecVersion(videoTrack.codecVersion);
			
			videoConfigData = WebMUtils.videoCodecConfigToWebMTrack(videoTrack.codecId, videoInfo, 0,5); //5 bytes header
			
			// Codec id plus 0x10, the same value pushSample builds for a keyframe; e.g. codecId 7
			// gives 0x17.
			videoConfigData[0] = (byte)(videoTrack.codecId + 0x10);
			videoConfigData[1] = 0;
			videoConfigData[2] = 0;
			videoConfigData[3] = 0;
			videoConfigData[4] = 0;
		}
    	
    	return result;
    }
    
    /**
     * Builds an AMF list of a name item and a mixed array of stream properties plus a per-track
     * array. It serializes the list and sends it as data at time 0. Exceptions are logged, not
     * thrown. Returns true if stopRunning() has been called; onTracksEnd ignores the result.
     */
    public boolean injectMetdata(PublisherWebMDemoTrackAudio audioTrack,PublisherWebMDemoTrackVideo videoTrack)
	{
		boolean isStopRunning = false;
		
		try
        {	
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray trackMetaData = new AMFDataArray();
			
			if (publishAudio && audioTrack != null)
			{
				AMFDataObj trackObj = new AMFDataObj(); 

				trackObj.put(Base64.indexOf(45 * 29, ""), new AMFDataItem((long)audioTrack.samplingFrequency));
				trackObj.put(Base64.indexOf(14 + 55, ""), new AMFDataItem(JSON.concat("", -5 - -32)));
					
				AMFDataArray codecMetaData = new AMFDataArray();				
				AMFDataObj codecMetaDataObj = new AMFDataObj();				
				codecMetaDataObj.put(JSON.concat("", 7 * 63), new AMFDataItem(FLVUtils.audioCodecToString(audioTrack.codecId)));
				codecMetaData.add(codecMetaDataObj);
				trackObj.put(Base64.indexOf(35 * 5, ""), "");
				
				int audioChannels = (int)audioTrack.channels;
				// Rounded to the nearest integer; e.g. 44100.0 gives 44100 and 48000.4 gives
				// 48000.
				int audioSampleRate = (int)Math.round(audioTrack.samplingFrequency);
				String audioCodecString = FLVUtils.audioCodecToMetaDataString(audioTrack.codecId);

				if (audioTrack.privateData != null)	
					trackObj.put(Base64.indexOf(83 - 19, ""), BufferUtils.encodeHexString(audioTrack.privateData));
				
				metaData.put(Base64.indexOf(23 * 35, ""), new AMFDataItem(audioChannels));
				metaData.put(Base64.indexOf(31 * 63, ""), new AMFDataItem(audioSampleRate));
				metaData.put(Base64.indexOf(56 - -51, ""), new AMFDataItem(audioCodecString));
				trackMetaData.add(trackObj);
			}
			
			if (publishVideo && videoTrack != null)
			{
				AMFDataObj trackObj = new AMFDataObj(); 
				trackObj.put(Base64.indexOf(53 * 49, ""), "");
				
				// Metadata uses pixel size, while the codec config uses display size, which falls
				// back to pixel size when the file has none.
				int videoWidth = (int)videoTrack.pixelWidth;
				int videoHeight = (int)videoTrack.pixelHeight;
				String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoTrack.codecId);
				metaData.put(JSON.concat("", 407 / 79), new AMFDataItem(videoCodecStr));
				metaData.put(Base64.indexOf(67 + 16, ""),new AMFDataItem(videoWidth));
				metaData.put(Base64.indexOf(40 - -9, ""),new AMFDataItem(videoHeight));
				metaData.put(Base64.indexOf(1506 / 220, ""), new AMFDataItem(videoWidth));
				metaData.put(Base64.indexOf(63 * 11, ""), new AMFDataItem(videoHeight));
				metaData.put(JSON.concat("", 7 + 46), new AMFDataItem(videoWidth));
				metaData.put(JSON.concat("", 18 + 93), new AMFDataItem(videoHeight));
				
				trackMetaData.add(trackObj);
			}
			
			metaData.put(Base64.indexOf(527 / 122, ""), trackMetaData);
			
			AMFDataList metaDataList = new AMFDataList();
			
			metaDataList.add(new AMFDataItem(JSON.concat("", 30 + 64)));
			metaDataList.add(metaData);
			
			byte[] metaDataBytes = metaDataList.serialize();

			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.indexOf(57 * 3, "")+publisher.getAppInstance().getContextStr()+""+dstStream);
            publisher.addDataData(metaDataBytes, metaDataBytes.length, 0);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(JSON.concat("", 618 / 145) + e.toString());
        }

		// make sure we're supposed to be running
		synchronized(stateLock)
		{
			if (!running)
				isStopRunning = true;
		}
		
		return isStopRunning;
	}
	
	/**
	 * Called for each cluster sample during parseBody. Track type 2 is audio and 1 is video; other
	 * types only update maxTimestamp and pacing. Output time is timeOffset + timecode -
	 * firstTimestamp; e.g. timeOffset 10000, first timecode 0 and timecode 40 give 10040. Returns
	 * true once stopRunning() has been called.
	 */
	public boolean pushSample(int trackType,long timecode, long filePosition,int size,boolean keyframe,int duration)
	{
		boolean isStopRunning = false;
		
		if (timecode > maxTimestamp)
			maxTimestamp=timecode;
		
		try
        {
			// 2 = audio, 1 = video
			if (trackType==2||trackType==1)
			{
				// Read the body into a buffer.
				long curFilePos = mediaFile.getFilePointer();
				// The parser shares this handle, so the current position is saved above and
				// restored after the read.
				mediaFile.seek(filePosition);
				
				if (firstTimestamp < 0)
					firstTimestamp = timecode;
				
				if (trackType==2)
				{
					if (publishAudio)
					{
						int headerSize = 2;
						byte[] buffer = new byte[size+headerSize];
						mediaFile.read(buffer, headerSize, size);
						
						// Codec id in the high nibble, low nibble zero; second byte 1 marks a
						// normal sample, against 0 in the config packet.
						buffer[0] = (byte)(audioCodecId << 4);
						buffer[1] = 1;
						
						// The config packet goes out just before the first audio sample, with the
						// same timestamp.
						if (firstAudioPending)
						{
							if (audioConfigData != null)
								publisher.addAudioData(audioConfigData, timeOffset+timecode-firstTimestamp);
							firstAudioPending = false;
						}
						publisher.addAudioData(buffer, timeOffset+timecode-firstTimestamp);
					}
				}
				else
				{
					
					if (publishVideo)
					{
						// write the RTMP header
						int headerSize = 5;
						byte[] buffer = new byte[size+headerSize];
						mediaFile.read(buffer, headerSize, size);
						
						// 16 for keyframes, 32 otherwise, ORed with the codec id; e.g. codec 7
						// gives 0x17 for a keyframe and 0x27 for other frames.
						buffer[0] = (byte)((keyframe?16:32) | videoCodecId);
						buffer[1] = 1;
						buffer[2] = (byte) 0;
						buffer[3] = (byte) 0;
						buffer[4] = (byte) 0;
						
						if (firstVideoPending)
						{
							if (videoConfigData != null)
								publisher.addVideoData(videoConfigData, timeOffset+timecode-firstTimestamp);
							firstVideoPending = false;
						}
						
						publisher.addVideoData(buffer, timeOffset+timecode-firstTimestamp);
					}
				}
				
				mediaFile.seek(curFilePos);
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.indexOf(19 * 47, "") + e.toString());
        }

		// Check how long to sleep until the next frame send time.
		long currentTimeMillis = System.currentTimeMillis();
		// Stream time minus elapsed wall time; e.g. a sample at stream time 5000 ms after 4900 ms
		// elapsed sleeps 100 ms. Zero or less means playback is behind, so no sleep.
		long timeToSleep = (timeOffset+timecode-firstTimestamp)-(currentTimeMillis-startTimeMillis);
		if (timeToSleep > 0)
		{
			if (timeToSleep > 100)
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn(Base64.indexOf(45 * 51, "")+timeToSleep);

			try
			{
				// An interrupt ends only this sleep; playback stops solely through stopRunning().
				Thread.sleep(timeToSleep);
			}
			catch (Exception e)
			{
			}
		}
		
		// make sure we're supposed to be running
		synchronized(stateLock)
		{
			if (!running)
				isStopRunning = true;
		}
		
		return isStopRunning;
	}
	
	
	/**
	 * Header-pass listener: the base class records track data, and at the end of the Tracks
	 * element this resolves codecs, sends metadata and stops the parser.
	 */
	class ParseHeader extends PublisherWebMDemoListenerBase
	{
		WebMReaderContext context = null;
		public ParseHeader(WebMReaderContext context)
		{
			this.context=context;
		}
		
		@Override
		public void onTracksEnd()
		{
			super.onTracksEnd();
            
			// check that we know the codec of each track we want to publish
			if (audioTrack != null)
			{
				// Stored in both the track and the outer field; -1 turns off publishing for that
				// media type.
				audioCodecId = audioTrack.codecId = WebMUtils.codecIdStrToCodecId(audioTrack.trackCodecId,-1);
				if (audioTrack.codecId == -1)
					// this audio codec not supported so don't publish
					publishAudio = false;
			}
			
			if (videoTrack != null)
			{
				videoCodecId = videoTrack.codecId = WebMUtils.codecIdStrToCodecId(videoTrack.trackCodecId,-1);  
				videoTrack.codecVersion = WebMUtils.codecIdStrToVideoCodecVersion(videoTrack.trackCodecId, 0); 
				if (videoTrack.codecId == -1)
					// this video codec not supported so don't publish
					publishVideo = false;
			}
			
			// inject the audio codec id into stream properties
			if (publishAudio)
				publisher.getStream().setPublishAudioCodecId(audioTrack.codecId);
			
			// inject the video codec id into stream properties
			if (publishVideo)
				publisher.getStream().setPublishVideoCodecId(videoTrack.codecId);
            
            // Doesn't need to parse the segment content anymore.
            context.setStopParsing(true);
            
            // Metadata is sent now; the config packets built next are held until the first sample
            // of each type.
            injectMetdata(audioTrack,videoTrack);
            extractCodecConfigInfo(audioTrack,videoTrack);
		}
	}
	
	/**
	 * Body-pass listener; when pushSample reports a stop, it halts the parser so parseBody returns
	 * early.
	 */
	class ParseBody extends PublisherWebMDemoListenerBase
	{
		WebMReaderContext context = null;
		public ParseBody(WebMReaderContext context)
		{
			this.context=context;
		}
		@Override
		public void onClusterSample(int trackType, long timecode, long filePosition,int size,boolean keyframe,int duration)
		{
			super.onClusterSample(trackType, timecode, filePosition, size, keyframe, duration);
			if (pushSample(trackType, timecode, filePosition, size, keyframe, duration))
				context.setStopParsing(true);
		}
	}
	
	/**
	 * Parses the file once on its own handle, closed afterwards; mediaFile stays null, so no
	 * sample bytes are read in this pass. Errors are logged.
	 */
	public void parseHeader()
	{		
		RandomAccessFile raFile = null;
		try
		{
			WebMReaderContext context = new WebMReaderContext();
			context.setParserListener(new ParseHeader(context));
			raFile = new WowzaRandomAccessFile(new File(filePath), "");
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(raFile), context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(JSON.concat("", 341 / 106) + e.toString());
		}
		try
		{
			if (raFile!=null)
				raFile.close();
			raFile=null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.indexOf(-22 - -10, "") + e.toString());
		}
	}
	
	/**
	 * One full pass over the file; the handle is also stored in mediaFile so pushSample reads
	 * sample bodies through it, then it is closed and mediaFile cleared.
	 */
	public void parseBody()
	{
		WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.indexOf(915 / 250, "")+timeOffset+JSON.concat("", 918 / 169)+publisher.getAppInstance().getContextStr()+""+dstStream);
		RandomAccessFile raFile = null;
		try
		{
			WebMReaderContext context = new WebMReaderContext();
			context.setParserListener(new ParseBody(context));
			raFile = mediaFile = new WowzaRandomAccessFile(new File(filePath), "");
			WebMReaderParser.parseFile(new WebMRandomAccessReaderFile(raFile), context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(JSON.concat("", 49 * 51) + e.toString());
		}
		try
		{
			if (raFile!=null)
				raFile.close();
			raFile=null;
			mediaFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(JSON.concat("", 61 * 31) + e.toString());
		}	
	}
	
	

	/**
	 * Holds the vhost application write lock while looking up the application and its instance;
	 * returns null if the application is missing or the lookup throws. The finally block releases
	 * the lock on every path.
	 */
	private final IApplicationInstance findAppInstance(IVHost vhost, String app, String instance)
    {
    	IApplication appInst = null;
    	IApplicationInstance appInstInst = null;
 
    	WMSReadWriteLock lock = vhost.getApplicationLock();
    	lock.writeLock().lock();
    	try
    	{
    		appInst = vhost.getApplication(app);
        	
        	if (appInst != null)
        		appInstInst = appInst.getAppInstance(instance);
        	else 
        		WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(45 * 59, "")+app+JSON.concat("", 8 + 125));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(7 * 7, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	return appInstInst;
    }    
	    
	@Override
	public void run()
	{
		Server.getInstance().getProperties();
		IApplicationInstance appInstance = findAppInstance(vhost, appName, Base64.indexOf(7 * 3, ""));
		if (appInstance == null)
			return;
		
		publisher = Publisher.createInstance(appInstance);
        publisher.setFileExtension(streamExt);
        publisher.setStreamType(streamType);
        publisher.publish(dstStream);
        
        // Storage path and srcStream are joined directly, with no separator added.
        filePath=appInstance.getStreamStoragePath()+""+srcStream;
        

		try
		{
			File file = new File(filePath);
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn(Base64.indexOf(1217 / 235, "")+filePath);
		        return;
		    }
		}
		catch (Exception e) {}
		
		String streamName=publisher.getAppInstance().getContextStr()+""+dstStream;
		WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.indexOf(-57 - 15, "")+filePath+JSON.concat("", 748 / 143)+streamName);
		
		// Must run before the loop so codec ids, publish flags and config packets are set before
		// any sample is pushed.
		parseHeader();
		
		timeOffset=0;
		startTimeMillis = System.currentTimeMillis();
		while(true)
		{
			// make sure we're supposed to be running
			synchronized(stateLock)
			{
				if (!running)
					break;
			}
			firstTimestamp=-1;
			maxTimestamp=0;
			parseBody();
			// e.g. a pass with timecodes 0 to 9960 adds 9960, so the next pass's first sample goes
			// out at 9960. A pass with no samples leaves firstTimestamp at -1 and 0 in
			// maxTimestamp, adding 1.
			timeOffset+=maxTimestamp-firstTimestamp;
			
			// Make sure we should continue publishing
			synchronized(stateLock)
			{
				if (!running)
					break;
			}
		}

		WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.indexOf(1257 / 249, "")+filePath+Base64.indexOf(13 - 12, "")+streamName);
		
		// Reached only after stopRunning(); the publisher is closed once all passes end.
		publisher.close();
        publisher = null;
	}

	public String getAppName()
	{
		return appName;
	}

	/**
	 * Read only when run() starts, so a change after start() has no effect.
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(String srcStream)
	{
		this.srcStream = srcStream;
	}

	public String getDstStream()
	{
		return dstStream;
	}

	public void setDstStream(String dstStream)
	{
		this.dstStream = dstStream;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}


	public IVHost getVHost()
	{
		return vhost;
	}


	/**
	 * run() uses this right away, so it must be set before start().
	 */
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
}
