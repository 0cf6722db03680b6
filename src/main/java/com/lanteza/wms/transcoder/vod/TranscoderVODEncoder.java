/*
 * Wraps one native VOD transcoder instance. The constructor creates a native session and instance,
 * answers a license challenge when the server info matches, then initializes the instance.
 * encodeVideo and getVideoCodecConfig call the instance only when its handle is positive. They
 * return -1 otherwise or on any exception, and each drains native log statements into the server
 * logger. running and active are flags guarded by one lock, and release hands the encoder back to
 * the context that owns it.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNativeFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder {
	/**
	 * Starts true and only shutdown clears it; active starts false and is changed by activate,
	 * deactivate and shutdown.
	 */
	private boolean running = true;
	private boolean active = false;
	
	private Object lock = new Object();
	/**
	 * Handle returned by createInstance; zero means creation failed, and the encode and
	 * codec-config paths then skip the native call.
	 */
	private long nativeInstance = 0;
	private ITranscoderSessionNative session = null;
	/**
	 * Maps a key made of contextType followed by contextIndex to a name that is put into native
	 * log lines; reads lock on the map itself.
	 */
	private Map<String, String> contextNames = new HashMap<String, String>();
	private TranscoderVODContext context= null;
	
	public TranscoderVODEncoder(TranscoderVODContext context) {
		this.session = TranscoderSessionNativeFactory.createTranscoderSessionNative(0);
		this.context = context;
		init();
	}
	
	/**
	 * Returns this encoder to its context; a TranscoderVODEncoder$Exception thrown by the context
	 * is ignored.
	 */
	public void release() {
		try {
			context.releaseEncoder(this);
		} catch (TranscoderVODEncoder$Exception e) {
		}
	}
	
	/**
	 * Clears both flags in one locked step, so no reader sees running false while active is still
	 * true.
	 */
	public void shutdown() {
		synchronized (lock) {
			active = false;
			running = false;
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	public boolean isActive() {
		synchronized (lock) {
			return active;
		}
	}
	
	public void activate() {
		synchronized (lock) {
			active = true;
		}
	}

	public void deactivate() {
		synchronized (lock) {
			active = false;
		}
	}
	
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings,List<TranscoderPacket> sourcePkts, List<TranscoderPacket> nativeTranscoderOutputPackets) {
		
		long ret = -1;
		// Without a usable native instance the call is skipped and -1 is returned.
		if (nativeInstance > 0) {
			try {
				// The source list is copied into an array sized to the list, and the output list
				// is passed straight to the native call; if anything throws, ret stays -1 and the
				// error is logged.
				ret = session.vodTranscoderTranscodeFrames(nativeInstance,
						settings,
						sourcePkts.toArray(new TranscoderPacket[sourcePkts.size()]),
						nativeTranscoderOutputPackets);

				doNativeLogging();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(42 + 31,
						seed * 5 % seed == 0 ? ""
						: TranscoderEncodeFrameHolder$1.valueOf("", 58)), e);
			}
		}
		return ret;
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket videoPacket) {
		long ret = -1;
		if (nativeInstance > 0) {
			try {
				// Same contract as encodeVideo: the native result, or -1 if there is no instance
				// or the call throws.
				ret = session.vodTranscoderGetCodecConfig(nativeInstance, settings, videoPacket);
				doNativeLogging();
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.error(LiveStreamTranscoderActionNotifyBase$1.concat(1 + 4,
						seed * 4 % seed != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 123)
						: ""), e);
			}
		}
		
		return ret;
	}		
	
	public void doNativeLogging() {
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		// Native code adds pending statements to the empty list; if it adds none, nothing is
		// logged.
		session.getLogStatements(nativeInstance, logStatements);
		if (logStatements.size() > 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements) {
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				String nameStr = TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 12) : "",
						103 + 1);
				if (logStatement.contextType >= 0) {
					seed = TranscoderEncodeFrameHolder$1.valueOf();
					nameStr = TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0 ? ""
							: LiveStreamTranscoderActionNotifyBase$1.concat(47, ""), 918 / 161);
					String name = null;
					// The two numbers are joined as text, e.g. type 2 and index 7 give the key 27.
					String contextKey = logStatement.contextType + "" + logStatement.contextIndex;
					synchronized (contextNames) {
						name = contextNames.get(contextKey);
					}
					// A context without a registered name keeps the generic name string with no
					// suffix.
					if (name != null)
						nameStr += "" + name;
				}
				seed = TranscoderEncodeFrameHolder$1.valueOf();
				String prefix = TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed != 0
						? TranscoderEncodeFrameHolder$1.valueOf("", 40)
						: "", 300 / 54);
				seed = TranscoderEncodeFrameHolder$1.valueOf();
				// Puts the name string in place of a token in the statement and adds a prefix; the
				// result is stored back into the statement object.
				logStatement.statement = prefix + logStatement.statement.replace(TranscoderEncodeFrameHolder$1.valueOf(seed * 4
						% seed == 0 ? ""
						: LiveStreamTranscoderActionNotifyBase$1.concat(32,
						""), 58 + 121), nameStr);
	
				// Levels 5 down to 1 map to fatal, error, warn, info and debug; any other level is
				// not logged.
				switch (logStatement.level) {
					case 5:
						logger.fatal(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 1:
						logger.debug(logStatement.statement);
						break;
				}
			}
		}
	}
	
	
	final private void init() {
		try {
			
			nativeInstance = session.createInstance();
			// Native logs are drained even when creation failed, so the native side's diagnostics
			// still reach the log.
			doNativeLogging();

			// With a zero handle only a warning is logged, and initInstance is never reached.
			if (nativeInstance == 0) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				logger.warn(TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed != 0
						? LiveStreamTranscoderActionNotifyBase$1.concat(79, "")
						: "",
						895 / 141));
			} else {
				
				
				String serverName = (String) MediaStreamBase.sinfo.get("");
				String v = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), serverName);
				
				int seed = TranscoderEncodeFrameHolder$1.valueOf();
				// The license response is sent only when the decoded server info contains the
				// expected text; otherwise the instance is initialized without one.
				if (v.indexOf("" + (String) MediaStreamBase.sinfo.get(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed == 0
						? "" : TranscoderEncodeFrameHolder$1.valueOf("", 124),
						38 - -56)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0) {
					// answer the native license challenge
					TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
					session.getLicenseChallenge(nativeInstance, licenseChallenge);
					
					byte[] keyE = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149))); 
					byte[] licenseChallengeBytes = BufferUtils.longToByteArray(licenseChallenge.value);
					
					// Challenge bytes 3 and 5 give the starting offsets into the challenge and the
					// key; they are read before the loop because the loop overwrites those bytes.
					final int addPtr = licenseChallengeBytes[3] & 0xff;
					final int keyPtr = licenseChallengeBytes[5] & 0xff;
					
					// Sixteen steps wrap around the eight challenge bytes, so each byte is XORed
					// with two key bytes; e.g. addPtr 10 starts at byte 2 and keyPtr 20 starts at
					// key byte 4.
					for(int i=0; i<16; i++)
						licenseChallengeBytes[(addPtr+i)%8] ^= keyE[(keyPtr+i)%16];
					
					long licenseResponse = BufferUtils.byteArrayToLong(licenseChallengeBytes);
					session.setLicenseResponse(nativeInstance, licenseResponse);

				}
				
				// Runs whether or not a license response was set.
				session.initInstance(nativeInstance);
			}
		} catch (Exception e) {
			// A failure during creation, licensing or initialization is logged here and is not
			// rethrown to the constructor's caller.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
			int seed = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(seed * 5 % seed != 0
					? LiveStreamTranscoderActionNotifyBase$1.concat(96, "")
					: "", 39 + 59), e);
		}
	}	

}
