/*
 * Runs one thread per push session that feeds a source stream's audio to a connector. It waits
 * about a second per pass. It parses codec details from the stream's buffered packets into the
 * session, then opens the connection and reconnects with a wait time that the session tracks. On
 * each connected pass it gathers audio payloads that are newer than the last seen sequence number
 * and sends them, followed by any metadata gathered along the way. A failed send, or a run of
 * empty passes, closes the connector and sends the loop back to checking the source. quit() ends
 * the loop.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PushPublishShoutcastRunner extends Thread 
{
	public static final Class<PushPublishShoutcastRunner> CLASS = PushPublishShoutcastRunner.class;
    public static final String CLASSNAME = "";    

	protected PushPublishShoutcast shoutcastSourceSession = null;
	protected IApplicationInstance appInstance = null;
	protected IPushPublishShoutcastConnector shoutcastConncector = null;
	/**
	 * Stays true until run() sees a quit request and exits.
	 */
	private boolean running = true;
    private boolean quitRequested = false;
    /**
     * While this is true, each pass re-reads codec info until it succeeds, and no connect is
     * attempted.
     */
    private boolean checkSource = true;
    private int waitMillis = 1000;
    private boolean sourceReady = false;
    /**
     * Holds the sequence number of the last packet scanned. collectPackets keeps only packets with
     * a higher number, so each packet is sent at most once.
     */
    private long lastSeq = 0;
    /**
     * Set when a scan finds any new audio packet, even one that produced no payload. This keeps
     * the idle check in run() from closing a stream that is still delivering packets.
     */
    private boolean hasNewPackets = false;
    private boolean debug = false;
    /**
     * Accumulates metadata pairs across scans until a non-empty audio batch is sent; it is cleared
     * after each send.
     */
    private HashMap<String, String> metaDataMap = new HashMap<String, String>();
	   	
	/**
	 * The session's connector must already be registered, normally by the handler's load().
	 * Otherwise shoutcastConncector stays null and run() returns immediately.
	 */
	public void init(PushPublishShoutcast shoutcastSourceSession)
	{
		this.shoutcastSourceSession = shoutcastSourceSession;
		appInstance = shoutcastSourceSession.getAppInstance();
		shoutcastConncector = shoutcastSourceSession.getShoutcasConnectorProvider();
		shoutcastSourceSession.getSrcStream();
	}
	
	public boolean running()
    {
    	return running;
    }
	
	/**
	 * Closes the connector with true and wakes the wait in run(). The loop then sees quitRequested
	 * at the top of its next pass and exits.
	 */
	public synchronized void quit()
    {
		quitRequested = true;
		this.checkSource = true;
		
		if(shoutcastConncector != null)
		{
			shoutcastSourceSession.notifyPushPublisherSessionDestroy(shoutcastConncector);
			shoutcastConncector.close(true);
		}
		
        notify();
    }
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean getDebug()
	{
		return debug;
	}
	
	/**
	 * The codec id is the top four bits of the first tag byte. The byte is sign-extended when
	 * widened to int, but the mask drops the extra bits: 0xAF gives 0xFFFFFFAF & 0xF0 = 0xA0, and
	 * shifting right by 4 gives 10.
	 */
	private final int getCodecId(int firstByte)
	{
		return (firstByte & 0xF0) >> 4;
	}
	
	/**
	 * Scans the buffered play packets and stores channels, frequency and codec fields on the
	 * session. It returns true once usable info has been found. For codecs 9 and 10, when no
	 * bitrate is known yet, it also requires at least 3000 ms between the first and last audio
	 * timecodes. Any exception leaves the result as it stood.
	 */
	private final boolean readStreamInfo(IMediaStream srcStream)
	{
		boolean result = false;
		int bytesRead = 0;
		long startTime = -1;
		long seekTime = 0;
		int codec_id = 0;
		
		try
		{
			List<AMFPacket> packets = srcStream.getPlayPackets();
			AMFPacket packet;
			
			Iterator<AMFPacket> itpackets = packets.iterator();
			while (itpackets.hasNext()) 
			{
				packet = null;			
				packet = itpackets.next();
				if(packet != null && packet.isAudio())
				{					
					if(startTime == -1)
						startTime =packet.getAbsTimecode();
					seekTime =packet.getAbsTimecode();
					bytesRead += packet.getData().length;
					codec_id = getCodecId(packet.getData()[0]);
					
					int b0, b1, b2;
						
					// For codec 2 (MP3), bytes 2 to 4 hold the frame-header fields. For example,
					// b0 = 0xFB gives versionShift 3, so mpegVersion is 0, and layer bits 1 give
					// mpegLayer 2 with protection 1. b1 = 0x90 gives bitrate index 9 and frequency
					// index 0.
					if(codec_id == 2)
					{
						b0 = packet.getData()[2] & 255;
						b1 = packet.getData()[3] & 255;
						b2 = packet.getData()[4] & 255;
	
						int versionShift = (b0 >> 3) & 3;
						
						int mpegVersion = 3 - versionShift;
						
						int mpegLayer = 3 - ((b0 >> 1) & 3);
						
						int mpegProtection = (b0 & 0x01);
						
						int mpegBitRate = (b1 >> 4) & 0x0F;
						
						int mpegFrequency =  (b1 >> 2) & 3;
						
						int mpegChannels =  (b2 >> 6) & 3;
						
						// Version bits 00 map to 3, which is folded onto the same value (2) as
						// bits 10.
						if(mpegVersion == 3)
							mpegVersion = 2;
						
						int mp3bitrate = shoutcastSourceSession.mp3bitrate(mpegVersion, mpegLayer, mpegBitRate);
						int mp3freq = shoutcastSourceSession.mp3samplerate(mpegVersion, mpegFrequency);
												
						if(shoutcastSourceSession.shoutcastContentType == null)
							shoutcastSourceSession.shoutcastContentType = Base64.indexOf(25 - 46, "");

						// A configured bitrate is kept. Only a null or empty value is replaced by
						// the bitrate derived from the header.
						if(shoutcastSourceSession.shoutcastBitrate == null)
							shoutcastSourceSession.shoutcastBitrate = String.valueOf(mp3bitrate);

						if(shoutcastSourceSession.shoutcastBitrate.equals(""))
							shoutcastSourceSession.shoutcastBitrate = String.valueOf(mp3bitrate);

						
						shoutcastSourceSession.channels = mpegChannels;
						shoutcastSourceSession.frequency = mp3freq;
						shoutcastSourceSession.mpegVersion = mpegVersion;
						shoutcastSourceSession.mpegProtection = mpegProtection;
						shoutcastSourceSession.mpegLayer = mpegLayer;
						
						result = true;
					}
					
					// For codec 10 (AAC), the fields come from the codec config packet. For
					// example, bytes 0x12 0x10 give aac_type 2, frequency index ((2)<<1)+0 = 4,
					// channels 2 and frameLengthFlag 0.
					if(codec_id == 10)
					{
						AMFPacket codecPacket = srcStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if(codecPacket != null)
						{	
							b0 = codecPacket.getData()[2] & 255;
							b1 = codecPacket.getData()[3] & 255;

							int aac_type = b0 >> 3;
							aac_type = aac_type & 0x1F;
							int aac_frequency_index = ((b0 & 7) << 1) + ((b1 & 0x80) >> 7);
							int aac_channels = b1 >> 3;
							aac_channels = aac_channels & 0xF;
							int aac_frameLengthFlag = (b1 >> 2) & 0x01;
							
							
							if(shoutcastSourceSession.shoutcastContentType == null)
								shoutcastSourceSession.shoutcastContentType = Base64.indexOf(-52 - 18, "");
	
							
							shoutcastSourceSession.channels = aac_channels;
							// For AAC this stores the frequency index, whereas the MP3 branch
							// stores the value returned by mp3samplerate.
							shoutcastSourceSession.frequency = aac_frequency_index;
							shoutcastSourceSession.frameLength = aac_frameLengthFlag;
							shoutcastSourceSession.aacType = aac_type;
							
							result = true;
						}
					}

					// codec 9: only the content type is set
					if(codec_id == 9)
					{
						if(shoutcastSourceSession.shoutcastContentType == null)
							shoutcastSourceSession.shoutcastContentType = Base64.indexOf(36 - -2, "");
						result = true;
					}
					
				}
			}
			
			// codec_id here belongs to the last audio packet scanned.
			if((codec_id ==  10) || (codec_id ==  9))
			{
				// The bitrate is estimated in kbit/s as bytes per millisecond times 8; for
				// example, 48000 bytes over 3000 ms gives 128. With less than 3000 ms buffered the
				// result is forced to false, so run() calls this method again on its next pass.
				if((shoutcastSourceSession.shoutcastBitrate == null) && (seekTime > -1) && (startTime > -1))
				{
					long duration = seekTime-startTime;
					// estimate the bitrate once at least 3 seconds of audio are buffered
					if(duration >= 3000)
					{
						if(duration > 0)
						{
							int bitrate = Math.round(((float)bytesRead/(float)duration)*8.0f);
							
							if(shoutcastSourceSession.shoutcastBitrate == null)
								shoutcastSourceSession.shoutcastBitrate = String.valueOf(bitrate);
						}
					}
					else
						result = false;
				}
			}
			
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	/**
	 * Returns the payloads of audio packets newer than lastSeq, ready to send. On the way it
	 * copies metadata from data packets into metaDataMap. If reading the packet list fails, the
	 * null list throws, the outer catch takes it, and an empty list is returned.
	 */
	private final ArrayList<byte[]> collectPackets(IMediaStream srcStream)
	{
		long srcSeq = lastSeq;
		hasNewPackets = false;
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		
		try
		{
			List<AMFPacket> packets = null;
			try
			{
				packets = srcStream.getPlayPackets();
			}
			catch(Exception e){}
			AMFPacket packet;
			
			
			Iterator<AMFPacket> itpackets = packets.iterator();
			while (itpackets.hasNext()) 
			{
				packet = null;
				packet = itpackets.next();
				if(packet == null)
					continue;
				
				if(packet.isAudio() && packet.getSeq() > srcSeq)
				{
					hasNewPackets = true;
					byte[] src_data = packet.getData();
					byte[] dest_data;
					try
					{
						int dataLen = src_data.length;
						// Packets of two bytes or fewer are skipped, but they still count as new
						// for hasNewPackets.
						if(dataLen > 2)
						{
							int codec_id = getCodecId(src_data[0]);	
							int dataOffset = 0;
							int flvHeaderProtection = src_data[0] & 0x01;
				            // The offset drops the FLV tag header bytes: one byte for codecs 2 and
				            // 9, and two bytes for AAC.
				            if(codec_id == 2 || codec_id == 9)
				            {
				            	dataOffset = 1;
				            }
				            
				            if (codec_id == 10)
				            {
				            	dataOffset = 2;
				            }
							
							if(codec_id == 2 || codec_id == 9 || (codec_id == 10 && src_data[1] == 0) || (codec_id == 10 && flvHeaderProtection == 1))
							{
								int sourcePacketLength = dataLen-dataOffset;
								// For AAC, a 7-byte ADTS header is placed in front of the payload.
								// A 300-byte tag has a 298-byte payload and becomes a 305-byte
								// frame, and that total length is passed to createAACHeader.
								if(codec_id == 10)
								{
									// prepend a 7 byte ADTS header to the raw AAC frame
									int mpegPacketLength = 7 + sourcePacketLength;
									dest_data = new byte[mpegPacketLength];
									try {
										byte[] adtsHeader = null;
										adtsHeader = shoutcastSourceSession.createAACHeader(shoutcastSourceSession.aacType, shoutcastSourceSession.frequency, shoutcastSourceSession.channels, mpegPacketLength);
										for (int header_i = 0; header_i < adtsHeader.length; header_i ++)
											dest_data[header_i] = adtsHeader[header_i];
									}
									catch (Exception createAACHeaderException){}
									
									try {
										for (int i = dataOffset; i < src_data.length; i++)
										{
											try
											{
												// Source byte i lands at i+7-dataOffset, so the
												// first payload byte (i = 2) goes to index 7, right
												// after the header.
												dest_data[i+7-dataOffset] = src_data[i];
											}
											catch (Exception copyException){}
										}
									
										result.add(dest_data);
									}
									catch (Exception dataException)
									{
									}
								}
								else
								{
									// For other codecs, the bytes after the offset are copied
									// unchanged.
									dest_data = new byte[sourcePacketLength];
									for (int i = dataOffset; i < src_data.length; i++)
										dest_data[i-dataOffset] = src_data[i];
									result.add(dest_data);
								}

							}
						}
					}
					catch(Exception e)
					{
					}
					
				}
				
				// Data packets newer than lastSeq are read as AMF lists. When the first item is a
				// string and the second a mixed array, every non-null string value is copied into
				// metaDataMap.
				if(packet.getType() == IVHost.CONTENTTYPE_DATA && packet.getSeq() > srcSeq)
				{
					AMFDataList onMetaData = new AMFDataList(packet.getData());					
					if (onMetaData.size() > 0 && onMetaData.get(0).getType() == AMFData.DATA_TYPE_STRING) 
					{		  	
					  
					  if(onMetaData.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					  {			  
						  AMFDataMixedArray dataMixedArray = (AMFDataMixedArray)onMetaData.get(1);
						  List<String> keys = dataMixedArray.getKeys();
						  for(String metaDataKey : keys)
						  {
							  String metaDataVal = dataMixedArray.getString(metaDataKey);
							  if(metaDataVal == null)
								  continue;
							  metaDataMap.put(metaDataKey, metaDataVal);
						  }
					  
					  }						
					  
					  // In this second form, the matching items of an object are also written into
					  // the source stream's properties under the same keys.
					  if(onMetaData.get(1).getClass().getName().equals(JSON.concat("", 914 / 162)))
					  {
						  AMFDataObj dataMixedArray = (AMFDataObj)onMetaData.get(1);
						  for(int i=0;i<dataMixedArray.size();i++)
						  {
							  if(dataMixedArray.get(i).getClass().getName().equals(Base64.indexOf(-47 - 39, "")))
							  {
								  AMFDataItem dataItem = (AMFDataItem)dataMixedArray.get(i);
								  srcStream.getProperties().getPropertyStr(dataItem.toString(), "");
								  srcStream.getProperties().setProperty(dataMixedArray.getKey(i),dataItem.toString());
								
								  metaDataMap.put(dataMixedArray.getKey(i), dataItem.toString());	
							  }
						  }
					  }
					} 
				}
				
				// Every scanned packet advances lastSeq, whatever its type, so at the end it holds
				// the sequence number of the last packet in the list.
				lastSeq = packet.getSeq();
			}			  	
		}
		catch(Exception e)
		{
		}
		
		return result;
	}

	/**
	 * Each pass checks for quit, waits, checks the source, manages the connection, and then sends
	 * one batch. A pass that is not connected, or has no source stream, skips the send work.
	 */
	public synchronized void run()
	{
		if(shoutcastConncector == null)
			return;
		int packetCount = 0;
		long lastConnectTime = System.currentTimeMillis();
		while(true)
		{
			synchronized(this)
	        {
	       	   	if(quitRequested)
	       	   	{
	       	   	   	// We've got the notification that we should quit, so get outta here!!!
	       		   	running = false;
	       		   	return;
	       	   	}
	        }			
			
			synchronized(this)
	        {
				try
				{
					// When the runner runs as its own thread, the current thread is this object.
					// The wait then releases the monitor held by this synchronized run(), so
					// quit() can enter and its notify() ends the wait early.
					Thread.currentThread().wait(waitMillis);
				}
				catch(Exception e)
				{}
	        }

			// sourceReady is not reset by the idle-close path. After that path, the next pass
			// clears checkSource at once and moves straight on to reconnecting.
			if(checkSource)
			{
				if(sourceReady == false)
					sourceReady = readStreamInfo(shoutcastSourceSession.getSrcStream());
				
				if(sourceReady)
				{
					checkSource = false;
				}
				else
				{
					checkSource = true;
					if(shoutcastConncector != null && !quitRequested)
					{
						shoutcastSourceSession.notifyPushPublisherSessionDestroy(shoutcastConncector);
						shoutcastConncector.close(false);
						lastConnectTime = System.currentTimeMillis();
					}						
				}
			}
			
			if(!checkSource && !quitRequested)
			{
				long curConnectTime = System.currentTimeMillis();
				
				// A connect is attempted only after more than the session's reconnect wait time
				// has passed since lastConnectTime.
				if(!isConnected(shoutcastConncector))
				{
					if(((curConnectTime-lastConnectTime) > shoutcastSourceSession.getReconnectWaitTime()) && shoutcastConncector != null)
					{
						shoutcastConncector.close(false);
						shoutcastSourceSession.notifyPushPublisherSessionCreate(shoutcastConncector);
						shoutcastSourceSession.notifyConnectStart(shoutcastConncector);
						shoutcastConncector.connect();
					}
				}
								
				// If the connection is still down once that time has passed, the session's wait
				// time is increased and the timer restarts. The next attempt therefore waits
				// longer until resetWaitTime() runs on a connected pass.
				if(!isConnected(shoutcastConncector) && ((curConnectTime-lastConnectTime) > shoutcastSourceSession.getReconnectWaitTime()))
				{
					lastConnectTime = System.currentTimeMillis();
					shoutcastSourceSession.bumpReconnectWaitTime();
					shoutcastSourceSession.notifyConnectFailure(shoutcastConncector);
					shoutcastSourceSession.notifyPushPublisherSessionDestroy(shoutcastConncector);
				}
	
				// The success notification goes out on every connected pass, not just the first
				// one.
				if(isConnected(shoutcastConncector))
					shoutcastSourceSession.notifyConnectSuccess(shoutcastConncector);
			}
			
			if(!isConnected(shoutcastConncector) || shoutcastSourceSession.getSrcStream() == null)
				continue;

			shoutcastSourceSession.resetWaitTime();

			IMediaStream srcStream = shoutcastSourceSession.getSrcStream();			
							
			ArrayList<byte[]> packets = collectPackets(srcStream);
			
			if(packets.size() > 0)
			{
				packetCount = 0;
				boolean shutDownOutputNow = false;
				for(byte[] sendData : packets)
				{
					// The rest of the batch is still attempted after a failure. The connector is
					// closed only once the loop ends, and the source is then read again before the
					// next connect.
					if(!shoutcastConncector.sendData(sendData))
					{
						checkSource = true;
						sourceReady = false;
						shutDownOutputNow = true;
						packetCount = 0;
					}
				}
				
				if(shutDownOutputNow == true)
				{
					shoutcastSourceSession.notifyPushPublisherSessionDestroy(shoutcastConncector);
					shoutcastConncector.close(true);
				}
				
				// Gathered metadata is sent only after a non-empty audio batch. Pairs gathered
				// during empty passes wait until the next audio is sent.
				if(metaDataMap.size() > 0)
				{
					if(debug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(""+appInstance.getApplication().getName()+""+appInstance.getName()+""+shoutcastSourceSession.getSrcStreamName()+JSON.concat("", 24 - 2), JSON.concat("", 1431 / 224),"");
						Set<String> keys = metaDataMap.keySet();
						for(String key : keys)
						{
							WMSLoggerFactory.getLogger(CLASS).info(""+appInstance.getApplication().getName()+""+appInstance.getName()+""+shoutcastSourceSession.getSrcStreamName()+JSON.concat("", 47 * 31)+key+JSON.concat("", 49 * 37)+metaDataMap.get(key), Base64.indexOf(534 / 88, ""),"");
						}
					}
					shoutcastConncector.sendMetaData(metaDataMap);
					metaDataMap.clear();
				}
			}
			else
			{
				packetCount++;				
				// After more than three empty passes in a row with no new audio at all (about four
				// seconds at the 1000 ms wait), the connector is closed. packetCount resets only
				// when a batch is non-empty.
				if(packetCount > 3)
				{
					if(!hasNewPackets)
					{
						shoutcastSourceSession.notifyPushPublisherSessionDestroy(shoutcastConncector);
						shoutcastConncector.close(false);
						checkSource = true;
					}
				}
			}			
		
		}		
	}
	
	/**
	 * Returns false for a null connector or any exception from getConnected(), so callers need no
	 * null check.
	 */
	public boolean isConnected(IPushPublishShoutcastConnector shoutcasConnectorProvider)
	{
		boolean result = false;
		try
		{
			if(!shoutcasConnectorProvider.getConnected())
				result = false;
			else
				result = true;
		}
		catch(Exception e)
		{}
		return result;
	}
}
