/*
 * Turns the video packets of a repeated live stream into DVR repeater messages and applies them to
 * the DVR stream manager. The video packets carry serialized repeater messages rather than media.
 * init fixes the stream and packetizer names that every later call uses. addVideoData builds each
 * message from fragments under lock, then decodes it outside the lock and dispatches it by
 * repeater type to manifest, purge, state, reset and store operations. close and
 * internalResetStream set a flag, so the next fragment drops any partial message and rebuilds the
 * packetizer as a repeater edge. Audio and data payloads are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private boolean dvrLogEnabled = false;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    /**
     * Starts true, so the first video fragment after init also discards the buffer and runs
     * resetPacketizerEdge.
     */
    private boolean needNewBuffer = true;
    /**
     * True until the missing-secret error has been logged, then cleared so that error appears once
     * per receiver.
     */
    private boolean encryptionErrorLogged = true;
    
    /**
     * Guards needNewBuffer, videoBuffer and videoLevel across addVideoData, getVideoMissing and
     * internalResetStream.
     */
    private Object lock = new Object();
 		
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		// The current field value, false, is the default when the property is absent.
		this.dvrLogEnabled = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 34 + 11),dvrLogEnabled);

		streamName = this.stream.getName();
		String rtmpStreamName = MediaCasterItem.parseIdString(streamName).getName();
		int markPos = rtmpStreamName.indexOf(Base64.indexOf(71 + 32, ""));
		// A name holding the marker is decoded from its URL form. If decoding returns null,
		// streamName keeps the raw getName value, not the parsed name.
		if (markPos >= 0)
		{
			String inputURL = LiveMediaStreamURL.decodeURLToStreamName(rtmpStreamName);
			if (inputURL != null)
				streamName = inputURL;
		}
		else
			streamName = rtmpStreamName;
		
		// Together with streamName, this keys the packetizer that close and resetPacketizerEdge
		// remove and recreate.
		packetizerName = this.stream.getLiveStreamPacketizer();
		if (dvrLogEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(15 * 47, ""),Base64.indexOf(51 * 3, ""),getContextStr(),streamName,packetizerName));
	}

	public String getContextStr()
	{
		String contextStr;
		// Used as the prefix of every log line here; before init, appInstance is null and only the
		// stream name is appended.
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName() + "" + streamName;
		else
			contextStr = JSON.concat("", -37 - 30) + streamName;
		return contextStr;
	}

	/**
	 * Only raises the flag under lock; the partial buffer is actually dropped by the next
	 * addVideoData call.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 62 - 7)+getContextStr()+""+packetizerName+"");
		synchronized(lock)
		{
			needNewBuffer = true;
		}
	}

	public void close()	
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 25 * 9),JSON.concat("", 3 * 27),getContextStr()));
		// The packetizer is removed before the reset flag is raised, so the next fragment triggers
		// a fresh edge packetizer.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 11 * 9),Base64.indexOf(116 - 55, ""),getContextStr()));
	}

	/*
	 * Removes the current packetizer for this stream and recreates it,
	 * marked as a repeater edge.
	 */
	final private void resetPacketizerEdge()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(34 + 84, ""),JSON.concat("", 19 * 47),getContextStr(),streamName,packetizerName));
		
		try
		{
			// Removal and re-fetch both happen under the stream map's packetizer lock, so no other
			// thread sees the gap between them.
			synchronized(streams.getLiveStreamPacketizerLock())
			{
	    		streams.removeLiveStreamPacketizer(streamName, packetizerName);
				ILiveStreamPacketizer packetizerEdge = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				packetizerEdge.setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			// Failures are logged and not rethrown, so addVideoData goes on to process the
			// completed message.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 100 + 100)+e.toString());
		}
	}
	
	public int getAudioMissing(int size)
	{
		// Bytes still needed to complete the current item of the given size; for example, size 100
		// with audioLevel 40 gives 60.
		return (size - super.audioLevel);
	}

	public int getDataMissing(int size)
	{
		return (size - super.dataLevel);
	}
	
	public int getVideoMissing(int size)
	{
		// Synchronized because addVideoData changes videoLevel under the same lock.
		synchronized(lock)
		{
			return (size - super.videoLevel);
		}
	}

	public void addAudioData(byte[] data, int offset, int length, int size, long timecode)
	{
		super.audioLevel += length;
		// Reaching or passing size wraps the count back to 0, so the next item is counted from
		// zero.
		if (super.audioLevel >= size)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int size, long timecode)
	{
		super.dataLevel += length;
		if (super.dataLevel >= size)
			super.dataLevel = 0;
	}

	/**
	 * size is the full message length and fragments arrive in order. For example, with size 1000
	 * arriving as 600 then 400, the first call allocates 1000 bytes and leaves the level at 600.
	 * The second copies at offset 600, reaches 1000, hands the buffer off and clears the state.
	 */
	public void addVideoData(byte[] data, int offset, int length, int size, long timecode)
	{
		boolean newbuffer = false;
		byte[] currentBuffer = null;
		synchronized(lock)
		{
	    	// The rebuild is only remembered here and done after the lock is released.
	    	if (needNewBuffer)
	    	{
	        	newbuffer = true;
	        	videoBuffer = null;
	        	needNewBuffer = false;
	    	}
			
	    	if (videoBuffer == null)
	    	{
	    		videoBuffer = new byte[size];
	    		super.videoLevel = 0;
	    	}
			
	    	try
	    	{
				// A failed copy is logged, but the level still advances by length, so completion
				// depends only on byte counts.
				System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 5 + 118)+getContextStr() + ""+packetizerName+"",e);
			}
			super.videoLevel += length;
			if (super.videoLevel >= size)
			{
				currentBuffer = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
			
		}

    	// Runs outside the receiver lock, so that lock is never held while the stream map's
    	// packetizer lock is taken.
    	if (newbuffer)
    		resetPacketizerEdge();
    	
		try
		{
        	if (currentBuffer != null)
        	{
        		// Read for each message; its negation is passed to getStreamManager.
        		boolean wait = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 57 * 51), false);
        		IDvrStreamManager m = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName,!wait);
        		// A null manager, or a manager that is not a DvrStreamManagerBase, means the
        		// message is dropped without a log.
        		if (m != null && m instanceof DvrStreamManagerBase)
        		{
        			m.touch(System.currentTimeMillis());
        			
        			String encryptionSecret = m.getEncryptionRepeaterSharedSecret();
        			String secretSalt = m.getApplicationInstance().getProperties().getPropertyStr(Base64.indexOf(118 - 97, ""), null);
        			
        			// An encrypted-looking message with no shared secret is skipped, and the error
        			// is logged only the first time.
        			if (DvrRepeaterHolder.sniffForEncryption(currentBuffer, 0, currentBuffer.length) && StringUtils.isEmpty(encryptionSecret))
        			{
						if (encryptionErrorLogged)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 66 + 65),JSON.concat("", 57 * 19),getContextStr(), JSON.concat("", -63 - 5)));
							encryptionErrorLogged = false;
						}
        			}
        			else
        			{
						DvrRepeaterHolder holderReceived = DvrRepeaterHolder.deserialize(currentBuffer,0,currentBuffer.length,encryptionSecret,secretSalt);
						// A null result from deserialize means nothing is applied.
						if (holderReceived != null)
						{
							String versionedStreamName = holderReceived.getVersionedStreamName();
	
							if (dvrLogEnabled)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(229 / 54, ""),getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holderReceived.getRepeaterType()), holderReceived));
	
							MediaStreamMap streams = stream.getStreams();
							
							// Type 1 is accepted and ignored, and unknown types are logged as
							// errors.
							switch(holderReceived.getRepeaterType())
							{
								case 1:
									break;
								case 3:
									if (dvrLogEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-34 - 14, ""),getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holderReceived.getRepeaterType())));
									m.resetStream();
									break;
								case 4:
									m.initialManifest(versionedStreamName, holderReceived.getManifest());
									break;
								case 5:
									m.addManifestEntries(versionedStreamName, holderReceived.getManifestEntries(), holderReceived.getOriginRepeaterContext());
									break;
								case 6:
									{
										DvrManifestEntryRangeGroup entryRangeGroup = holderReceived.getEntryRanges();
										if (dvrLogEnabled)
											WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(15 * 3, ""),getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holderReceived.getRepeaterType()),entryRangeGroup));
										
										m.purgeManifestEntries(versionedStreamName, entryRangeGroup);
									}
									break;
								case 7:
									if (dvrLogEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 17 * 35),getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holderReceived.getRepeaterType()),holderReceived.getState()));
									m.stateChange(versionedStreamName, holderReceived.getState());
									break;
								case 8:
									m.initialManifestEnd(versionedStreamName);
									break;
								case 9:
									m.initialAttributes(versionedStreamName, holderReceived.getDVRWindow());
									break;
								case 10:
									if (dvrLogEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 632 / 91),getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holderReceived.getRepeaterType())));
	
									m.removeStreamStore(versionedStreamName);
									break;
								case 100:
									{
										String repeaterCommand = holderReceived.getRepeaterMessage();
										// One command rebuilds the edge packetizer as
										// resetPacketizerEdge does and rebinds m to it; the other
										// adds a heartbeat item.
										if (repeaterCommand.equals(Base64.indexOf(25 * 13, "")))
										{
											synchronized(streams.getLiveStreamPacketizerLock())
								    		{
									    		streams.removeLiveStreamPacketizer(streamName, packetizerName);
												ILiveStreamPacketizer packetizerEdge = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												packetizerEdge.setRepeaterEdge(true);
												// The cast expects the packetizer to also be an
												// IDvrStreamManager; if it is not, the exception is
												// caught and logged below.
												m = (IDvrStreamManager) packetizerEdge;
								    		}
										}
										else if (repeaterCommand.equals(JSON.concat("", 90 - 15)))
											m.addRepeaterHeartBeatItem();
									}
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(62 - 12, "")+holderReceived.getRepeaterType()+ ""+getContextStr() + ""+packetizerName+"");
									break;
							}
						 }
        			}
        		 }
        		}
        	}
        	catch(Exception e)
        	{
        		// Any failure while decoding or applying a message is logged here, so it never
        		// reaches the caller.
        		WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1196 / 244, "")+getContextStr() + Base64.indexOf(13 * 33, ""),e);
        	}
    }
}
