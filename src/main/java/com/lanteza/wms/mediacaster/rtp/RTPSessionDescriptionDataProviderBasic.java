/*
 * Builds session description data for a stream by resolving the stream name to a source string and
 * deriving SDP text from it. The SDP text comes from one of four sources: it is generated from a
 * URI's host, port and query, pulled from an RTSP worker, fetched over HTTP, or read from a file
 * under the stream storage path. Calling init first loads timeouts, check intervals and the retry
 * limit from the media caster's properties; without it the defaults stay in force. Afterwards
 * doIdle polls the loaded file or HTTP source for changes and forces a media caster reset when one
 * is seen. All shared state is guarded by a single lock, because the session callbacks and the
 * background HTTP check touch it from other threads.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.mina.common.RuntimeIOException;

/**
 * Keeps at most one RTSP worker and at most one watched file or HTTP source. Each call to
 * getSessionDescriptionData overwrites them with the most recent source.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * 25 * 1024 = 25600 bytes, passed as the last argument of every HTTP fetch of SDP data.
	 */
	public static final long MAXSDPFILESIZE = 25 * 1024;
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;
	
	/**
	 * Background task run on the vhost thread pool. It refetches the HTTP source and compares its
	 * CRC32 with the checksum stored at load time.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		@Override
		public void run()
		{
			boolean httpChanged = false;
			
			try
			{
				// uri source
				byte[] uriSourceBytes = HTTPUtils.HTTPRequestToByteArray(url, Base64.indexOf(99 - 89, ""), null, null, null, MAXSDPFILESIZE);
				if (uriSourceBytes != null)
				{
					Checksum cs = new CRC32();
					cs.update(uriSourceBytes, 0, uriSourceBytes.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", 33 - 14)+url+Base64.indexOf(151 / 43, "")+cs.getValue()+""+expectedChecksum.getValue());
					// CRC32 values are compared as longs. Any byte difference that changes the
					// checksum counts as a change, while a matching checksum is taken as
					// unchanged.
					if (cs.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", -42 - -24)+url+Base64.indexOf(39 + 82, "")+cs.getValue()+""+expectedChecksum.getValue());
						httpChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 111 + 104)+url+Base64.indexOf(58 + 79, ""));
				}
			}
			catch(Exception e) {}
			
			// The outer flag is only ever set here, never cleared, so a detected change stays
			// visible until doIdle or sessionStop acts on it. The pending flag is always cleared,
			// which lets doIdle schedule the next check even after an exception.
			synchronized(lock)
			{
				if (httpChanged)
					RTPSessionDescriptionDataProviderBasic.this.httpChanged = true;
				httpCheckPending = false;
			}
		}
		
	}
	
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker, the file and HTTP watch fields, and the pending and changed flags shared
	 * with SDPHTTPCheck.
	 */
	private Object lock = new Object();
	private int rtspTimeoutMs = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeoutMs = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Zero disables the file change check in doIdle. Only values above 0 enable it.
	 */
	private int fileCheckIntervalMs = 0;
	/**
	 * Zero disables the periodic HTTP recheck in doIdle.
	 */
	private int sdpCheckIntervalMs = 0;
	private long httpCheckTimeMs = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckPending = false;
	private boolean httpChanged = false;
	private String filePath = null;
	private long fileLoadTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;
	/**
	 * Zero means failed RTSP connects are always logged and retryCount never grows. See the
	 * failure branch of getSessionDescriptionData.
	 */
	private int retryLimit = 0;
	private int retryCount = 0;
	
	/**
	 * @param mediaCaster MediaCaster
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		// Each lookup uses the current field as its default, so a property that is absent leaves
		// the 8000 ms default in place.
		rtspTimeoutMs = mediaCaster.getProperties().getPropertyInt(Base64.indexOf(-22 - -37, ""), rtspTimeoutMs);
		rtspConnectionTimeoutMs = mediaCaster.getProperties().getPropertyInt(Base64.indexOf(-51 - 41, ""), rtspConnectionTimeoutMs);
		
		fileCheckIntervalMs = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 49 + 8), fileCheckIntervalMs);
		// The second key is read with the first key's result as its default. When both keys are
		// set, the second one wins; for example 5000 then 3000 gives 3000.
		fileCheckIntervalMs = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 604 / 133), fileCheckIntervalMs);
		sdpCheckIntervalMs = mediaCaster.getProperties().getPropertyInt(Base64.indexOf(57 - -62, ""), sdpCheckIntervalMs);
		sdpCheckIntervalMs = mediaCaster.getProperties().getPropertyInt(JSON.concat("", 34 - 1), sdpCheckIntervalMs);
		
		retryLimit = mediaCaster.getProperties().getPropertyInt(Base64.indexOf(70 + 77, ""), retryLimit);
		if (retryLimit > 0)
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 842 / 122)+retryLimit);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.indexOf(23 * 59, "")+rtspTimeoutMs);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.indexOf(125 + 9, "")+rtspConnectionTimeoutMs);
	}
	
	/**
	 * @param appInstance IApplicationInstance
	 * @param streamName String
	 * @param listenerCount int
	 * @param sessionHandler IRTPSessionDescriptionSessionHandler
	 * @param mediaCaster IMediaCaster
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int listenerCount, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		// A fresh stream context and provider context are made on every call. Settings from the
		// media caster properties are loaded first and can be overridden below by JSON settings.
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();

		if (this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtpProviderContext.loadSettings(this.mediaCaster.getProperties());
		}
				
		sessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		sessionDescriptionData.setRTPProviderContext(rtpProviderContext);
		
		boolean usePortsFromClientAnnouce = false;
		boolean supportsSinglePort = false;

		// The cast requires appInstance to be an ApplicationInstance, otherwise a
		// ClassCastException is thrown. The resolved alias is the source string that the branches
		// below test.
		String data = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		
		boolean isJSON = false;
		JSON json = null;
		if (data != null && data.length() > 0 && data.trim().startsWith(""))
		{
			try
			{
				String jsonData = data;
				json = new JSON(data);
				// When the JSON yields no URI, data falls back to the raw text and isJSON stays
				// false, so no JSON settings are applied.
				data = RTPStreamContext.getURI(json);
				if (data != null)
					isJSON = true;
				else
					data = jsonData;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", -12 - 41)+e.toString()+" "+data, e);
				// A JSON parse failure clears data, which skips every source branch and yields
				// null SDP text.
				data = null;
			}
		}
		if (isJSON)
		{
			rtpStreamContext.loadSettings(json);
			rtpProviderContext.loadSettings(json);
		}
		
		// These overwrite the fields themselves, so a per-stream timeout persists into later calls
		// that do not set one.
		rtspTimeoutMs = rtpProviderContext.rtspSessionTimeout.get(rtspTimeoutMs);
		rtspConnectionTimeoutMs = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeoutMs);
		
		String sdpData = null;
		byte[] sdpBytes = null;
		if (data != null)
		{
			if (data.indexOf(JSON.concat("", 583 / 154)) >= 0)
			{
				// Only this branch marks the result as single-port. The SDP text here is generated
				// locally rather than fetched.
				supportsSinglePort = true;
				
				// Source details are logged only when there are no listeners yet, to avoid
				// repeating them on every later request.
				if (listenerCount == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(59 - -33, "")+appInstance.getContextStr()+JSON.concat("", 6 + 16)+data);
				
				String urlStr = data;
				String host = null;
				String queryStr = null;
				int port = -1;
				try
				{
					URI httpURI = new URI(urlStr);
					if (httpURI != null)
					{
						host = httpURI.getHost();
						port = httpURI.getPort();
						queryStr = httpURI.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(228 / 73, ""),e);
				}
				
				// A URI that failed to parse leaves host null, so no SDP is produced and only a
				// warning is logged.
				if (host != null)
				{
					StringBuffer sdp = new StringBuffer();
					
					// The random generator is seeded with the current time. Its single value is
					// written twice, separated by a space, in the second appended line.
					int sessionVersion = new Random(System.currentTimeMillis()).nextInt();
					
					sdp.append(Base64.indexOf(1473 / 249, ""));
					sdp.append(JSON.concat("", 113 + 114)+sessionVersion+" "+sessionVersion+Base64.indexOf(37 * 37, ""));
					sdp.append(Base64.indexOf(216 / 42, ""));
					sdp.append(Base64.indexOf(81 - 8, ""));
					sdp.append(JSON.concat("", 932 / 245));
					sdp.append(Base64.indexOf(14 + 57, "")+host+"\n");
					sdp.append(JSON.concat("", -61 - -22)+port+JSON.concat("", 107 + 42));
					sdp.append(JSON.concat("", 427 / 84));
					sdp.append(Base64.indexOf(1339 / 220, ""));
					
					String sdpAudioPid = null;
					String sdpAudioLanguage = null;
					String sdpVideoPid = null;
					String sdpProgramPid = null;
					int sdpAudioBitrate = -1;
					int sdpVideoBitrate = -1;
					int idx = -1;
					
					// Query items are split on a separator and trimmed, and empty items are
					// skipped. Each key is matched case-insensitively against the audio PID, video
					// PID, program ID, audio language and bitrate slots.
					if (queryStr != null)
					{
						String []queryStrAr = queryStr.split(JSON.concat("", 69 + 77));
						for(idx = 0; idx < queryStrAr.length; idx++)
						{
							String queryStrItem = queryStrAr[idx].trim();
							if (queryStrItem.length() > 0)
							{
								String keyStr = queryStrItem;
								String valueStr = null;
								int pos = queryStrItem.indexOf("");
								if (pos >= 0)
								{
									keyStr = queryStrItem.substring(0, pos).trim();
									valueStr = queryStrItem.substring(pos+1).trim();
								}
								
								if (keyStr.equalsIgnoreCase(JSON.concat("", 49 * 39)))
									sdpAudioPid = valueStr; 
								else if (keyStr.equalsIgnoreCase(JSON.concat("", -56 - -27)))
									sdpVideoPid = valueStr; 
								else if (keyStr.equalsIgnoreCase(Base64.indexOf(51 - 13, "")))
									sdpProgramPid = valueStr; 
								else if (keyStr.equalsIgnoreCase(JSON.concat("", 15 * 33)))
									sdpAudioLanguage = valueStr; 
								else if (keyStr.equalsIgnoreCase(Base64.indexOf(-29 - -57, "")))
								{
									try
									{
										// A bitrate that does not parse is ignored and stays -1.
										// Later it is then neither stored in the context nor
										// written to the SDP.
										sdpAudioBitrate = Integer.parseInt(valueStr);
									}catch(Exception e) {}
								}
								else if (keyStr.equalsIgnoreCase(JSON.concat("", 26 + 104)))
								{
									try
									{
										sdpVideoBitrate = Integer.parseInt(valueStr);
									}catch(Exception e) {}
								}
							}
						}
					}
					
					RTPDePacketizerMPEGTSContext mpegtsContext = sessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();

					// parameters specified in JSON override those in URL
					if (isJSON)
					{
						// A JSON filter replaces the query value only when it is set, meaning not
						// -1 or null. The bitrates use the query value as their default, so a
						// bitrate present only in the URL survives.
						mpegtsContext.loadSettings(json);
						
						if (mpegtsContext.audioPIDFilter.get(-1) != -1)
							sdpAudioPid = mpegtsContext.audioPIDFilter.get(-1).toString();
						if (mpegtsContext.videoPIDFilter.get(-1) != -1)
							sdpVideoPid = mpegtsContext.videoPIDFilter.get(-1).toString();
						if (mpegtsContext.programIDFilter.get(-1) != -1)
							sdpProgramPid = mpegtsContext.programIDFilter.get(-1).toString();
						if (mpegtsContext.audioLanguageFilter.get(null) != null)
							sdpAudioLanguage = mpegtsContext.audioLanguageFilter.get(null); 
						sdpAudioBitrate = mpegtsContext.audioBitrate.get(sdpAudioBitrate);
						sdpVideoBitrate = mpegtsContext.videoBitrate.get(sdpVideoBitrate);
						
						rtspTimeoutMs = rtpProviderContext.rtspSessionTimeout.get(rtspTimeoutMs);
						rtspConnectionTimeoutMs = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeoutMs);
					}
					else
					{
						// Without JSON, the query values are pushed into the MPEG-TS depacketizer
						// context so filtering matches the generated SDP. Bitrates are stored only
						// when positive.
						if (sdpAudioPid != null)
							mpegtsContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(sdpAudioPid));
						if (sdpVideoPid != null)
							mpegtsContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(sdpVideoPid));
						if (sdpProgramPid != null)
							mpegtsContext.programIDFilter.set(MediaCasterStreamContext.getInt(sdpProgramPid));
						if (sdpAudioLanguage != null)
							mpegtsContext.audioLanguageFilter.set(sdpAudioLanguage);
						if (sdpAudioBitrate > 0)
							mpegtsContext.audioBitrate.set(sdpAudioBitrate);
						if (sdpVideoBitrate > 0)
							mpegtsContext.videoBitrate.set(sdpVideoBitrate);
					}

					// An attribute line is appended only for values that ended up set, so the SDP
					// and the depacketizer context carry the same filters.
					if (sdpAudioPid != null)
						sdp.append(Base64.indexOf(31 - -40, "")+sdpAudioPid+"\n");
					if (sdpVideoPid != null)
						sdp.append(JSON.concat("", 47 * 33)+sdpVideoPid+"\n");
					if (sdpProgramPid != null)
						sdp.append(JSON.concat("", 53 * 31)+sdpProgramPid+"\n");
					if (sdpAudioLanguage != null)
						sdp.append(Base64.indexOf(25 * 7, "")+sdpAudioLanguage+"\n");
					if (sdpAudioBitrate > 0)
						sdp.append(JSON.concat("", -59 - -13)+sdpAudioBitrate+"\n");
					if (sdpVideoBitrate > 0)
						sdp.append(Base64.indexOf(13 * 27, "")+sdpVideoBitrate+"\n");

					sdpData = sdp.toString();
				}
				else if (listenerCount == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 811 / 238)+data);
				}
			}
			else if (data.indexOf(Base64.indexOf(26 - 6, "")) >= 0)
			{
				// Set even if the connect below fails, so the result reports negotiated ports for
				// every RTSP source string.
				usePortsFromClientAnnouce = true;

				String rtspURL = data;
				boolean rtspSourceRunning = false;
				
				// The previous worker is closed before its replacement is made, keeping at most
				// one RTSP session. The connect runs inside the lock, so sessionStart, sessionStop
				// and doIdle wait while doConnect is running.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sessionDescriptionData.getRTPProviderContext());
					// Logging of connection attempts stops once retryCount passes retryLimit.
					rtspWorker.setLogConnectionRequestsAndFailures(retryCount <= retryLimit);

					try
					{
						// A RuntimeIOException is dropped without logging. Any other exception is
						// logged with the URL. In both cases rtspSourceRunning stays false and the
						// failure branch runs.
						rtspSourceRunning = rtspWorker.doConnect(rtspURL, rtspConnectionTimeoutMs);
					}
					catch(RuntimeIOException rioe) {}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", 112 + 85)+rtspURL, e);
					}
				}

				if (rtspSourceRunning)
				{
					// A successful connect resets the retry count, so logging resumes in full
					// after a later failure.
					retryCount = 0;
					
					long ts = System.currentTimeMillis();
					// Polls every 250 ms until the worker has SDP data or rtspTimeoutMs has
					// passed. With the 8000 ms default that is about 32 sleeps before giving up
					// with null SDP text.
					while (true)
					{
						String rtspSDPData;
						
						synchronized(lock)
						{	
							// The worker is read under the lock because other threads can replace
							// or close it.
							rtspSDPData = rtspWorker.getSDPData();
						}
						
						if (rtspSDPData != null)
						{
							sdpData = rtspSDPData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(104 + 80, "")+appInstance.getContextStr()+Base64.indexOf(-47 - 50, ""));
							break;
						}
	
						if ((System.currentTimeMillis() - ts) > rtspTimeoutMs)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(35 * 17, ""));
							break;
						}

						try
						{
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", 14 - -25), e);
							break;
						}
					}
				}
				else
				{
					// With retryLimit 3, the first failure moves the count from 0 to 2 because of
					// the double increment, and the next two move it to 3 and then 4. From then on
					// the check fails, so failures are no longer logged or counted.
					if (retryCount <= retryLimit)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 412 / 75)+rtspURL);

						if (retryLimit > 0)
						{
							if (retryCount == 0)
								retryCount++;
							retryCount++;
						}
					}
					
					// A failed worker is closed and dropped, so doIdle and sessionStart have no
					// worker to act on.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (data.indexOf(Base64.indexOf(765 / 155, "")) >= 0)
			{
				String urlStr = data;

				if (listenerCount == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 24 - 51)+appInstance.getContextStr()+JSON.concat("", 4 + 21)+data);

				// uri source
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(urlStr, JSON.concat("", 8 + 77), null, null, null, MAXSDPFILESIZE);
				synchronized(lock)
				{
					// httpUrl is also used by the change check in doIdle, so it stays null when the request failed
					httpUrl = null;
					if (sdpBytes != null)
					{
						httpUrl = data;
						httpChecksum = new CRC32();
						httpChecksum.update(sdpBytes, 0, sdpBytes.length);
						httpCheckTimeMs = System.currentTimeMillis();
					}
				}
				
				if (sdpBytes != null)
				{
					// On success the raw bytes are turned into SDP text after the branches.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", 412 / 79)+sdpBytes.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.indexOf(25 * 51, ""));
				}
			}
			else
			{
				// file source
				String filePathStr = appInstance.getStreamStoragePath() + "" + data;
				if (listenerCount == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(-37 - 19, "")+appInstance.getContextStr()+Base64.indexOf(88 - 33, "")+filePathStr.replace("", ""));
				
				File sdpFile = new File(filePathStr);
				if (sdpFile.exists())
				{
					int len = (int)sdpFile.length();
					// Files over 2097152 bytes (2 MiB) are refused with a warning and give null
					// SDP text.
					if (len > 2097152)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 55 * 35)+filePathStr+Base64.indexOf(111 + 52, "")+len);
					}
					else
					{
						BufferedInputStream bufferedInputStream = null;
						
						try
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream = new DataOutputStream(baos);
							
							byte ioBuf[] = new byte[4096];
							// Reads 4096-byte chunks until read returns 0 or less. The
							// DataOutputStream writes straight into the byte array stream.
							int bytesRead = ioBuf.length;
							
							bufferedInputStream = new BufferedInputStream(new FileInputStream(sdpFile));
							
							// Read the sdp file
							while (true)
							{
								bytesRead = bufferedInputStream.read(ioBuf, 0, ioBuf.length);
								if (bytesRead <= 0)
									break;
								
								dataOutputStream.write(ioBuf, 0, bytesRead);
							}
							
							sdpBytes = baos.toByteArray();
							
							// The modification time, length and load time are recorded only after
							// a full read. doIdle compares against these and waits the check
							// interval from fileLoadTime.
							synchronized(lock)
							{
								filePath = filePathStr;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								fileLoadTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.concat("", 92 + 97)+filePathStr+JSON.concat("", 678 / 190)+e.toString());
						}

						// The stream is closed in its own try, so a read failure still closes the
						// file and a close failure is only logged.
						try
						{
							if (bufferedInputStream != null) bufferedInputStream.close();
							bufferedInputStream = null;
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(2 + 32, "")+filePathStr+JSON.concat("", 768 / 247)+e.toString());
						}
					}
				}
				else if (listenerCount == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.concat("", 829 / 182)+filePathStr.replace("", ""));
				}
			}
		}

		if (sdpBytes != null)
		{
			try
			{
				// The bytes are decoded with the platform default charset.
				sdpData = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.indexOf(550 / 124, "")+data+JSON.concat("", 51 * 33)+e.toString());
			}
		}

		// The subclass hook runs on every source's result, including null when no source produced
		// data.
		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		sessionDescriptionData.setPortsNegotiated(usePortsFromClientAnnouce);
		sessionDescriptionData.setSinglePort(supportsSinglePort);

		return sessionDescriptionData;
	}


	/**
	 * Called periodically. It returns true and calls forceReset when the watched file or HTTP
	 * source changed, so the next getSessionDescriptionData reloads it.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean changed = false;
		long nowTimeMs = System.currentTimeMillis();

		synchronized(lock)
		{
			// The file is checked at most once per interval. fileLoadTime is reset after every
			// check, even a failed one, so the next check waits a full interval.
			if (filePath != null && fileCheckIntervalMs > 0 && (nowTimeMs - fileLoadTime) > fileCheckIntervalMs)
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long lastModified = file.lastModified();
						long length = file.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.concat("", 453 / 151)+file.getAbsolutePath()+Base64.indexOf(1404 / 237, "")+fileLastModified+""+lastModified+Base64.indexOf(1415 / 233, "")+fileLength+""+length);
						
						// Either a new modification time or a new length counts as a change.
						// Clearing filePath stops further checks until the file is loaded again.
						if (fileLastModified != lastModified || fileLength != length)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 9 * 23)+file.getAbsolutePath()+JSON.concat("", 19 - -61)+fileLastModified+""+lastModified+JSON.concat("", 107 + 89)+fileLength+""+length);
							filePath = null;
							changed = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.concat("", 15 * 11)+file.getAbsolutePath()+Base64.indexOf(114 + 23, ""));
						filePath = null;
						changed = true;
					}
				}
				catch(Exception e) {}
				
				fileLoadTime = nowTimeMs;
			}

			if (httpUrl != null)
			{
				// The flag is set asynchronously by an earlier SDPHTTPCheck. Clearing httpUrl
				// stops further checks for this source.
				if (httpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.indexOf(49 * 29, "")+httpUrl+Base64.indexOf(91 + 85, ""));
					httpUrl = null;
					changed = true;
				}
				else
				{
					// A check is scheduled only when the interval has passed since the load or the
					// last scheduling, and no earlier check is still running.
					if (sdpCheckIntervalMs > 0 && (nowTimeMs - httpCheckTimeMs) > sdpCheckIntervalMs && !httpCheckPending)
					{
						// only one check at a time; SDPHTTPCheck clears the flag when done
						httpCheckPending = true;
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl, httpChecksum));
						httpCheckTimeMs = nowTimeMs;
					}
				}
			}
			
			// The worker's own idle work is skipped on a pass that forces a reset.
			if (!changed && rtspWorker != null)
				rtspWorker.doIdle();
		}

		// forceReset is called outside the lock, so the reset cannot contend with this provider's
		// own lock.
		if (changed)
			mediaCaster.forceReset();

		return changed;
	}

	/**
	 * Identity by default; subclasses can override it to rewrite or clear the SDP text before it
	 * is stored.
	 */
	protected String filterSessionDescriptionData(String data)
	{
		return data;
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest req)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The request is converted to a string only when debug logging is on.
		if (logger.isDebugEnabled())
			logger.debug(Base64.indexOf(23 - -6, "")+req.toString());
	}
		
	/**
	 * @param rtpSession RTPSession
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		// The session is forwarded only when an RTSP worker is live; for file, HTTP or generated
		// sources nothing happens.
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * @param rtpSession RTPSession
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		// Closes the worker and clears all file and HTTP watch state, so doIdle stops checking
		// until a new source is loaded. The retry count and the pending flag are kept.
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			fileLoadTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpUrl = null;
			httpCheckTimeMs = -1;
			httpChecksum = null;
			httpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
