/*
 * Runs one live transcoding job for a source stream. The constructor checks licensing, init
 * resolves and loads a template, and TranscoderSession then processes packets and metadata while
 * TranscoderStream holds the loaded configuration. init must finish before packets arrive: it
 * reads settings from properties, loads the first template that resolves, initializes the session
 * and the stream, and starts the encoder when capture info is present. Packet and metadata calls
 * pass through only while the LicenseHolder is valid, and both close and shutdown tear down the
 * stream before the session. Registered ILiveStreamTranscoderActionNotify listeners hear each
 * lifecycle step through a copied snapshot, so one throwing listener does not stop the rest.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureSessionInfo;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase {
	/**
	 * Built once per instance with a native session from the factory. The same object gets init,
	 * packets, metadata, reset, close and shutdown, so it lives as long as this transcoder.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession(this, TranscoderSessionNativeFactory.createTranscoderSessionNative(0));
	/**
	 * Holds the loaded template (source, encodes, encoder info). It stays empty until a template
	 * loads, and isTemplateLoaded reports exactly that.
	 */
	private TranscoderStream transcoderStream = new TranscoderStream(this);
	
	/**
	 * Defaults for the four buffer counts. init replaces them with property values only after the
	 * template has loaded, so the template cannot override them.
	 */
	private int videoDecodingBuffers = 2; 
	private int videoEncodingBuffers = 2; 
	private int audioDecodingBuffers = 1; 
	private int audioEncodingBuffers = 2;
	
	/**
	 * Default for the stream-name-group start delay. init may override it from properties, and
	 * getStreamNameGroupDelayStartTimeout exposes it.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	/**
	 * Packet-sorting defaults. init reads these from properties before the template loads, so
	 * listeners in onInitBeforeLoadTemplate already see the final values, and they are echoed in
	 * the startup log line.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private boolean sortDebug = false;
	
	/**
	 * Both are filled from the application's transcoder context in init. templateDir is then
	 * expanded with the vhost and application values before any path is built from it.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * LinkedHashSet keeps listeners in registration order and ignores a second add of the same
	 * listener. Every access holds its monitor.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new LinkedHashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Assumed source frame rate and the ceiling for it. Both are defaults that init may replace
	 * from properties.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	/**
	 * Gate for media flow: handlePacket and handleOnMetadata do nothing while isValid() is false.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set in init (or via setStream). getNativeStreamContext reads it, and a null value leaves the
	 * context's name fields unset.
	 */
	private IMediaStream stream = null;
	
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Copied into every native stream context as sessionExtraDataStr, even when null.
	 */
	private String nativeExtraDataStr = null;
	
	/**
	 * Becomes true only at the end of a shutdown() that did not throw, or through setShutdown.
	 */
	private boolean shutdown = false;
	
	private int transcoderType = 1;
	
	
	/**
	 * Checks licensing against the shared MediaStreamBase.sinfo table. A stored key and a byte
	 * array from that table are combined by RTMPRequestAdapter.fS, and the result must contain two
	 * expected substrings. If either substring is missing, or any exception occurs during the
	 * check (a missing entry or a failed cast, for example), a LicensingException is thrown, so an
	 * instance only exists once both checks pass.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// license validation
		try
		{		
			String key = (String) MediaStreamBase.sinfo.get("");
			String key2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (key2.indexOf("" + (String) MediaStreamBase.sinfo.get(TranscoderEncodeFrameHolder$1.valueOf("", 5 * 27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (key2.indexOf("" + (String) MediaStreamBase.sinfo.get(TranscoderEncodeFrameHolder$1.valueOf("", -49 - 63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}
	
	/**
	 * Shorthand that always logs a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when the enabled property is set and equals its expected value, and the
	 * platform (from a property, or detected from the OS) is one of the two accepted values. When
	 * the platform property is absent and the OS is none of the three detected kinds, platform
	 * stays null and the result is false. When showWarning is true, each false result logs the
	 * platform and enabled values it saw.
	 */
	public static boolean isTranscoderAvailable(boolean showWarning)
	{
		boolean isAvailable = false;
		
		String enabled = System.getProperty(TranscoderEncodeFrameHolder$1.valueOf("", 13 * 5));
		
		String platform = System.getProperty(TranscoderEncodeFrameHolder$1.valueOf("", -20 - 34));
		
		if (platform == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				platform = TranscoderEncodeFrameHolder$1.valueOf("", 461 / 78);
			else if (SystemUtils.IS_OS_LINUX)
				platform = TranscoderEncodeFrameHolder$1.valueOf("", 56 - 20);
			else if (SystemUtils.IS_OS_MAC_OSX)
				platform = TranscoderEncodeFrameHolder$1.valueOf("", 29 * 29);
		}
		
		if (enabled != null && platform != null)
		{
			if ((platform.equals(TranscoderEncodeFrameHolder$1.valueOf("", 17 * 47)) || platform.equals(TranscoderEncodeFrameHolder$1.valueOf("", 716 / 197))))
			{
				if (enabled.equals(TranscoderEncodeFrameHolder$1.valueOf("", 60 - 11)))
				{
					 isAvailable = true;
				}
			}
		}
		
		if (showWarning && !isAvailable)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 37 - 23) + platform + TranscoderEncodeFrameHolder$1.valueOf("", 299 / 61) + enabled);
		}

		return isAvailable;
	}
	
	/**
	 * Order matters throughout. Listeners get onInitStart before the base class initializes. Sort
	 * settings are read before template loading, buffer and rate settings after it. The session
	 * and the stream are initialized only once the template has loaded. The server context is
	 * notified after onInitStop, and the encoder starts last.
	 */
	@Override
	public void init(String contextStr,IMediaStream stream,String srcStreamName,IApplicationInstance appInstance,LiveStreamTranscoderItem liveStreamItem)
	{
		notifyInitStart(contextStr, srcStreamName, appInstance, liveStreamItem);

		super.init(contextStr, stream, srcStreamName, appInstance, liveStreamItem);
		
		this.stream = stream;
		
		// Encoder info is kept only while its capture device session is running. isEncoder depends
		// on this, so a stopped device makes the job an ordinary transcode.
		TranscoderEncoderStreamInfo encoderStreamInfo = stream.getTranscoderEncoderStreamInfo();
		if (encoderStreamInfo != null)
		{
			TranscoderCaptureSessionInfo captureSessionInfo = TranscoderCaptureManager.getInstance().getDeviceSessionInfo(encoderStreamInfo.getCaptureDeviceId());
			
			if(captureSessionInfo != null && captureSessionInfo.isRunning())
				transcoderStream.setEncoderStreamInfo(encoderStreamInfo);
		}
		
		LiveStreamTranscoderApplicationContext transcodeModuleApplicationContext = appInstance.getTranscoderApplicationContext(); 
		templateName = transcodeModuleApplicationContext.getTemplateName();
		templateDir = transcodeModuleApplicationContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Values used to expand variables in templateDir: vhost name and home path, application
		// name, and instance name.
		HashMap<String, String> keyValMap = new HashMap<String, String>();
		keyValMap.put(TranscoderEncodeFrameHolder$1.valueOf("", 520 / 128), vhost.getName());
		keyValMap.put(TranscoderEncodeFrameHolder$1.valueOf("", 46 - -22), vhost.getHomePath());
		keyValMap.put(TranscoderEncodeFrameHolder$1.valueOf("", -41 + 111), appInstance.getApplication().getName());
		keyValMap.put(TranscoderEncodeFrameHolder$1.valueOf("", 25 + 46), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, keyValMap);
		
		sortPackets = properties.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf("", 1041 / 174), sortPackets);
		sortBufferSize = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", 36 + 61), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", -56 - 19), sortFlushInterval);
		sortDebug = properties.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf("", 110 / 33), sortDebug); 
				
		notifyInitBeforeLoadTemplate();
		
		// Each entry is trimmed and blank entries are skipped. The context string is substituted
		// into each entry before it is resolved.
		String[] paths = templateName.split("");
		for(String path : paths)
		{
			path = path.trim();
			if (path.length() <= 0)
				continue;
		
			path = path.replace(TranscoderEncodeFrameHolder$1.valueOf("", 45 * 31), contextStr);
			
			String path2 = null;
			// Resolution order: an entry containing the marker text is used as given. Otherwise
			// the entry becomes a file URL if templateDir plus the entry exists on disk. As a last
			// resort, the configuration service is asked whether it has the template.
			if (path.contains(TranscoderEncodeFrameHolder$1.valueOf("", 32 - 31)))
			{
				path2 = path;
			}
			else
			{
				String filePath = templateDir + "" + path;
				if (new File(filePath).exists())
				{
					path2 = URLUtils.pathToFileURL(filePath);				
				}
			}
			
			if (path2 == null)
			{
				// Only reached when neither the given form nor a local file matched. It needs a
				// configuration URL from Bootstrap, and the query carries the vhost, application
				// name and entry, URL-encoded. A second URL is built to fetch the template only
				// after the existence check succeeds.
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null)
				{
					String appName = appInstance.getApplication().getName();
					String params =TranscoderEncodeFrameHolder$1.valueOf("", 47 * 31)+URLUtils.encodeValue(vhost.getName())+
							TranscoderEncodeFrameHolder$1.valueOf("", 43 * 61)+
							URLUtils.encodeValue(TranscoderEncodeFrameHolder$1.valueOf("", 43 * 61))+
							TranscoderEncodeFrameHolder$1.valueOf("", -41 - -13)+URLUtils.encodeValue(appName)+
							TranscoderEncodeFrameHolder$1.valueOf("", -14 - 60)+URLUtils.encodeValue(path);
					boolean isTmepalteExists = TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL,params));
					if (isTmepalteExists)
					{
				      String params1 =TranscoderEncodeFrameHolder$1.valueOf("", 391 / 74)+URLUtils.encodeValue(vhost.getName())+
				    		  TranscoderEncodeFrameHolder$1.valueOf("", 987 / 201)+
				    		  URLUtils.encodeValue(TranscoderEncodeFrameHolder$1.valueOf("", 7 * 5))+
				    		  TranscoderEncodeFrameHolder$1.valueOf("", 25 * 3)+URLUtils.encodeValue(appName)+
				    		  TranscoderEncodeFrameHolder$1.valueOf("", 473 / 124)+URLUtils.encodeValue(path);
				      path2 = URLUtils.appendParamsToUrl(configURL,params1); 
					}
				}
			}
			
			
			// The first entry whose template loads ends the loop, so later entries are ignored. If
			// none loads, transcoderStream stays empty and isTemplateLoaded returns false,
			// although init still goes on.
			if (path2 != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.info(TranscoderEncodeFrameHolder$1.valueOf("", 564 / 101) + appInstance.getContextStr() + "" + contextStr + TranscoderEncodeFrameHolder$1.valueOf("", 467 / 87) + path2);
				if (TranscoderStreamUtils.loadTemplate(this, transcoderStream, path2))
				{
					// Applies the U30 fallback settings only when the loaded template asks for
					// them.
					if (TranscoderStreamUtils.isU30Needed(transcoderStream))
						TranscoderStreamUtils.setU30Fallbacks(transcoderStream);
					break;
				}
			}
				
		}				
		
	    notifyInitAfterLoadTemplate();
	    
		// A template without a source section leaves getSource() null, so the source is
		// initialized only when present.
		if (transcoderStream.getSource() != null)
			transcoderStream.getSource().init(this, transcoderStream);
			
	    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);    	
		if (logger.isDebugEnabled())
			logger.debug(TranscoderEncodeFrameHolder$1.valueOf("", 23 + 62) + appInstance.getContextStr() + "" + contextStr + TranscoderEncodeFrameHolder$1.valueOf("", 664 / 166) + transcoderStream.toString());
		
		videoDecodingBuffers = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", 59 - 3), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", -48 - -45), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", 18 - -33), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf("", 10 + 41), audioEncodingBuffers);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(TranscoderEncodeFrameHolder$1.valueOf("", 35 - -26), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = properties.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf("", 867 / 141), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(TranscoderEncodeFrameHolder$1.valueOf("", 5 * 45), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata  = properties.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf("", 49 * 51), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = properties.getPropertyBoolean(TranscoderEncodeFrameHolder$1.valueOf("", 452 / 78), extractSEIDataFromDecodedStream);
		
		// The session is initialized before the stream, and both only after the buffer and rate
		// settings are final, so both see the overridden values.
		transcoderSession.init(this, transcoderStream);
		
		transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
		
		// The server-wide transcoder context learns of this session only after listeners have seen
		// onInitStop.
		Server.getInstance().getTranscoderContextServer().notifyTranscoderSessionInit(this);
		
		// Builds a one-line summary of the encoder flag and the three sort settings, logged with
		// the stream name.
		StringBuffer s = new StringBuffer();
		s.append("");
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", -5 - 39));
		s.append(isEncoder());
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", 55 * 47));
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", 96 + 25));
		s.append(isSortPackets());
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", -15 - 40));
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", -1 - -33));
		s.append(getSortBufferSize());
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", 1039 / 203));
		s.append(TranscoderEncodeFrameHolder$1.valueOf("", 421 / 123));
		s.append(getSortFlushInterval());
		s.append("");
		
		logger = WMSLoggerFactory.getLogger(LiveStreamTranscoder.class);
		logger.info(s.toString(), null, TranscoderEncodeFrameHolder$1.valueOf("", 3 * 37), TranscoderEncodeFrameHolder$1.valueOf("", 3 * 35), 200, getStreamName());

		// Encoders are started here. Other transcodes are driven by the packets passed to
		// handlePacket.
		if (isEncoder())
			transcoderSession.startEncoder();

	}

	@Override
	public boolean isTemplateLoaded()
	{
		// True once a template has populated transcoderStream. Entries that were not found or
		// failed to load leave it false.
		return !transcoderStream.isEmpty();
	}
	
	/**
	 * Concatenates vhost name, application-instance context string and stream name with no
	 * separator. It returns null only when the caught exception type is thrown.
	 */
	public String getContextStr()
	{
		try
		{
			return this.getAppInstance().getVHost().getName() + "" + this.getAppInstance().getContextStr() + "" + this.getStreamName();
		}
		catch(ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * Looks up a per-codec override in properties, under a name built from a prefix, the codec's
	 * string form and a suffix. The template source's video implementation is the default. The
	 * template must have a source, because getSource() is dereferenced.
	 */
	public int getDecoderVideoImplementation(int codec)
	{
		int defaultValue = transcoderStream.getSource().getVideo().getImplementation();
		String propertyName = TranscoderEncodeFrameHolder$1.valueOf("", 45 * 11) + FLVUtils.videoCodecToString(codec) + TranscoderEncodeFrameHolder$1.valueOf("", 52 - 21);
		return properties.getPropertyInt(propertyName, defaultValue);
	}

	/**
	 * Same lookup as the video variant, but keyed by the audio codec string and defaulting to the
	 * template source's audio implementation.
	 */
	public int getDecoderAudioImplementation(int codec)
	{
		int defaultValue = transcoderStream.getSource().getAudio().getImplementation();
		String propertyName = TranscoderEncodeFrameHolder$1.valueOf("", -43 - 4) + FLVUtils.audioCodecToString(codec) + TranscoderEncodeFrameHolder$1.valueOf("", 17 * 55);
		return properties.getPropertyInt(propertyName, defaultValue);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}

	/**
	 * Packets are passed to the session only while the license holder is valid. Otherwise they are
	 * dropped without notice.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcoderSession.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Same license gate as handlePacket, with the timestamp and force flag passed unchanged to the
	 * session.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long ts, boolean force)
	{
		if (licenseHolder.isValid())
			transcoderSession.handleOnMetadata(stream, amfPacket, ts, force);
	}

	/**
	 * Listeners hear onResetStream before the session resets, so they observe the state as it was
	 * before the reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		try
		{
			notifyResetStream();
			transcoderSession.resetStream(stream);
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Closes the template stream before the session. A caught exception in the first call skips
	 * the session close.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		try
		{
			transcoderStream.close(this);
			transcoderSession.close(stream);
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Listeners bracket the teardown. The shutdown flag is set only after both the stream and the
	 * session have shut down, so it stays false if either throws.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		try
		{
			notifyShutdownStart();
			
			transcoderStream.shutdown(this);
			transcoderSession.shutdown(stream);
			shutdown = true;
			
			notifyShutdownStop();
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		try
		{
			this.videoDecodingBuffers = videoDecodingBuffers;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	
	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		try
		{
			this.videoEncodingBuffers = videoEncodingBuffers;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	
	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		try
		{
			this.audioDecodingBuffers = audioDecodingBuffers;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	
	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		try
		{
			this.audioEncodingBuffers = audioEncodingBuffers;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	
	public void setSortPackets(boolean sortPackets)
	{
		try
		{
			this.sortPackets = sortPackets;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	
	public void setSortBufferSize(int sortBufferSize)
	{
		try
		{
			this.sortBufferSize = sortBufferSize;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	
	public void setSortFlushInterval(int sortFlushInterval)
	{
		try
		{
			this.sortFlushInterval = sortFlushInterval;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
	public String getTemplateName()
	{
		return templateName;
	}

	
	public void setTemplateName(String templateName)
	{
		try
		{
			this.templateName = templateName;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	
	public void setTemplateDir(String templateDir)
	{
		try
		{
			this.templateDir = templateDir;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Adding a listener that is already registered has no effect, because the set keeps one copy
	 * of each.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}
    
	/**
	 * Returns whether the listener was registered. A snapshot taken earlier may still call it once
	 * more.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			boolean removed = actionListeners.remove(listener);
			return removed;
		}
	}
	
	/**
	 * Copies the listeners while holding the lock, so notifications run outside it. Listeners can
	 * then register or unregister during a callback without deadlock or concurrent modification.
	 * Returns null, not an empty list, when no listener is registered, so every caller checks for
	 * null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> getListenerSnapshot()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listenersCopy.addAll(actionListeners);
			}
		}
		
		return listenersCopy;
	}
	
	/**
	 * Runs before super.init in init, so listeners see the context, source name, application and
	 * item before any template or setting is applied. Each listener's exception is logged and the
	 * loop continues.
	 */
	public void notifyInitStart(String contextStr,String srcStreamName,IApplicationInstance appInstance,LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onInitStart(this, contextStr,srcStreamName,appInstance,liveStreamTranscoderItem);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(117 - 45, ""), e);
				}

			}
		}		
	}
	
	/**
	 * Called once session and stream are initialized, before the server context is notified and
	 * before the encoder starts.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 925 / 252), e);
				}

			}
		}		
	}
	
	/**
	 * Called before any teardown, while the stream and session are still live.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 15 * 23), e);
				}

			}
		}		
	}
	
	/**
	 * Reached only if the stream and session shut down without a caught exception, after the
	 * shutdown flag is set.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 49 * 13), e);
				}

			}
		}		
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 861 / 222), e);
				}

			}
		}		
	}
	
	/**
	 * Fires after the sort settings are read and before any template entry is resolved, so a
	 * listener can still change templateName or templateDir through their setters.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 291 / 87), e);
				}

			}
		}		
	}
	
	/**
	 * Fires after the template loop, whether or not any template loaded, and before the source,
	 * session and stream are initialized.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 59 + 117), e);
				}

			}
		}		
	}

	/**
	 * The rate is passed through unchanged. How it is measured is not decided here.
	 */
	public void notifyCalculateSourceVideoBitrate(long rate)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onCalculateSourceVideoBitrate(this,rate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 110 - 83), e);
				}

			}
		}		
	}

	public void notifyCalculateSourceAudioBitrate(long rate)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onCalculateSourceAudioBitrate(this,rate);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(10 - 48, ""), e);
				}

			}
		}		
	}

	
	/**
	 * Like every notifier here, this copies the listener set, calls each listener in registration
	 * order, and logs a listener's exception without stopping the loop.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionDestinationCreate(this,transcoderSessionDestination);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 45 - 16), e);
				}
			}
		}		
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(41 - 38, ""), e);
				}
			}
		}		
	}
	
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(35 * 11, ""), e);
				}
			}
		}		
	}

	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionDataEncodeCreate(this, transcoderSessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 19 * 3), e);
				}
			}
		}		
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(81 + 37, ""), e);
				}
			}
		}		
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 31 * 63), e);
				}
			}
		}		
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionDataEncodeInit(this, transcoderSessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(70 + 30, ""), e);
				}
			}
		}		
	}
	
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 61 * 47), e);
				}
			}
		}		
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 60 + 5), e);
				}
			}
		}		
	}
	
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode,MediaCodecInfoVideo vidCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, vidCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 20 - 17), e);
				}
			}
		}		
	}

	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode,MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, audioCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(TranscoderEncodeFrameHolder$1.valueOf("", 658 / 145), e);
				}
			}
		}		
	}
	
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo vidCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, vidCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(710 / 150, ""), e);
				}
			}
		}		
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, audioCodecInfo);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(-20 - -54, ""), e);
				}
			}
		}		
	}
	
	/**
	 * Fires when a stream name group is registered. Its start delay is governed by
	 * streamNameGroupDelayStartTimeout.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup) 
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onRegisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(694 / 206, ""), e);
				}
			}
		}		

		
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listenersCopy = getListenerSnapshot();
		if (listenersCopy != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listenersCopy)
			{
				try
				{
					listener.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(734 / 139, ""), e);
				}

			}
		}		
	}

	/**
	 * Default or property value set in init. No setter exists, so after init it changes only
	 * through a subclass.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}


	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		try
		{
			this.sourceStreamFrameRate = sourceStreamFrameRate;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}


	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		try
		{
			this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}


	@Override
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * The mask is passed unchanged to the session, which decides whether it is active.
	 */
	public boolean isTranscoderActive(long activeTranscoderMask)
	{
		try
		{
			return transcoderSession.isSessionActive(activeTranscoderMask);
		}
		catch(ArrayOutOfBoundsException e)
		{
			return false;
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	
	public void setStream(IMediaStream stream)
	{
		try
		{
			this.stream = stream;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	public boolean isAddTranscoderInfoToOnMetadata() {
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(
			boolean addTranscoderInfoToOnMetadata) {
		try
		{
			this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		try
		{
			this.transcoderType = transcoderType;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(
			boolean extractSEIDataFromDecodedStream)
	{
		try
		{
			this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	/**
	 * Both publisher getters delegate to the session. They return null only when the caught
	 * exception type is thrown.
	 */
	public List<String> getPublisherNames() 
	{
		try
		{
			return transcoderSession.getPublisherNames();
		}
		catch(ArrayOutOfBoundsException e)
		{
			return null;
		}

	}
	
	public List<Publisher> getPublishers() 
	{
		try
		{
			return transcoderSession.getPublishers();
		}
		catch(ArrayOutOfBoundsException e)
		{
			return null;
		}
	}
	
	public boolean isSortDebug()
	{
		return sortDebug;
	}

	public void setSortDebug(boolean sortDebug)
	{
		try
		{
			this.sortDebug = sortDebug;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}
	
	public TranscoderEncoderStreamInfo getEncoderStreamInfo()
	{
		try
		{
			return transcoderStream.getEncoderStreamInfo();
		}
		catch(ArrayOutOfBoundsException e)
		{
			return null;
		}
	}
	
	/**
	 * True only when init kept encoder info, which needs a running capture session, or a loaded
	 * template supplied it.
	 */
	public boolean isEncoder()
	{
		return transcoderStream.getEncoderStreamInfo() != null;
	}

	public String getNativeExtraDataStr()
	{
		return nativeExtraDataStr;
	}
	
	public void setNativeExtraDataStr(String nativeExtraDataStr)
	{
		try
		{
			this.nativeExtraDataStr = nativeExtraDataStr;
	
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Builds a fresh context on each call. Its vhost, application, instance and base stream name
	 * come from the current stream and stay unset when the stream is null. The extra data string
	 * is always copied, even when null.
	 */
	public TranscoderNativeStreamContext getNativeStreamContext()
	{
		TranscoderNativeStreamContext streamContext = new TranscoderNativeStreamContext();
		
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			streamContext.vhost = appInstance.getVHost().getName();
			streamContext.appName = appInstance.getApplication().getName();
			streamContext.appInstanceName = appInstance.getName();
			streamContext.streamNameBase = stream.getName();
		}
		
		streamContext.sessionExtraDataStr = nativeExtraDataStr;
		
		return streamContext;
	}

	/**
	 * Reports the flag set at the end of a shutdown that did not throw, or through setShutdown.
	 */
	public boolean isShutdown()
	{
		return shutdown;
	}

	public void setShutdown(boolean shutdown)
	{
		try
		{
			this.shutdown = shutdown;
		}
		catch(ArrayOutOfBoundsException e)
		{
		}
	}

	
}
