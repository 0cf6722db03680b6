/*
 * Wraps one native transcoder session instance used to grab video frames as thumbnails. The
 * constructor creates the instance, answers a license challenge when a condition holds, and
 * initializes it. generateThumbnail calls the native frame grab only while the encoder is active,
 * then moves native log statements into the server log. The context's acquire and release drive
 * activate and deactivate, and running and active are read and written only under the encoder's
 * lock.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailerEncoder
{
	private static final Class<ThumbnailerEncoder> LOG_CLASS = ThumbnailerEncoder.class;
	
	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	/**
	 * Zero means no native instance exists, either because creation failed or because shutdown
	 * ran.
	 */
	private long nativeHandle = 0;
	private TranscoderSessionNative session = new TranscoderSessionNative();
	/**
	 * Looked up by contextType followed by contextIndex to fill in log text, and read under its
	 * own monitor. Nothing in this class writes to it.
	 */
	private Map<String, String> sessionValues = new HashMap<String, String>();
	private ThumbnailerContext context = null;
	/**
	 * Snapshot taken at construction; when it is false, info statements that match the demotion
	 * test are logged at debug level.
	 */
	private boolean logNotInitialized = true;

	public ThumbnailerEncoder(ThumbnailerContext context)
	{
		this.context = context;
		this.logNotInitialized = !context.hasLoggingInitialized();
		initialize();
	}

	public void release()
	{
		try
		{
			context.releaseEncoder(this);
		}
		catch(ThumbnailerEncoderInitException e)
		{
		}
	}
	
	/**
	 * The handle is swapped to zero under the lock, so a second shutdown sees zero and does not
	 * destroy the instance again.
	 */
	public void shutdown()
	{
		long tempHandle = 0;
		synchronized(lock)
		{
			active = false;
			
			running = false;
			tempHandle = nativeHandle;
			nativeHandle = 0; 
		}

		if(session != null && tempHandle!=0)
		{
			session.destroyInstance(tempHandle);
		}
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return running;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}
	
	public void activate()
	{
		synchronized(lock)
		{
			active = true;
		}
	}
	
	/**
	 * Does nothing while inactive. The call made during construction therefore returns early,
	 * because active starts false.
	 */
	public void doNativeLogging()
	{
		if (!isActive())
			return;
		
		List<TranscoderLogStatement> logs = new ArrayList<TranscoderLogStatement>();
		session.getLogStatements(nativeHandle, logs);
		if(logs.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement log : logs)
			{
				int replKey = LiveStreamTranscoderActionNotifyBase$1.concat();
				String replStr = LiveStreamTranscoderActionNotifyBase$1.concat(5, replKey * 5 % replKey == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(64, ""));
				if (log.contextType >= 0)
				{
					int sessionKey = LiveStreamTranscoderActionNotifyBase$1.concat();
					replStr = LiveStreamTranscoderActionNotifyBase$1.concat(4, sessionKey * 5 % sessionKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 53));
					String replStrValue = null;
					// For example, contextType 2 and contextIndex 7 give the key "27".
					String key = log.contextType + "" + log.contextIndex;
					synchronized(sessionValues)
					{
						replStrValue = sessionValues.get(key);
					}
					
					if (replStrValue != null)
						replStr = replStr + "" + replStrValue;
				}
				
				int prefixKey = LiveStreamTranscoderActionNotifyBase$1.concat();
				String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(4, prefixKey * 3 % prefixKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 66) : "");
				int targetKey = LiveStreamTranscoderActionNotifyBase$1.concat();
				log.statement = prefix + log.statement.replace(LiveStreamTranscoderActionNotifyBase$1.concat(3, targetKey * 3 % targetKey == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(68, "")), replStr);
				
				// Demotion applies only to encoders built after the context set
				// loggingInitialized.
				if (!logNotInitialized)
					log = demoteInfoStatement(log);
				
				// Levels 1 to 5 map to debug through fatal; any other level is silently dropped.
				switch(log.level)
				{
					case 1:
						logger.debug(log.statement);
						break;
					case 2:
						logger.info(log.statement);
						break;
					case 3:
						logger.warn(log.statement);
						break;
					case 4:
						logger.error(log.statement);
						break;
					case 5:
						logger.fatal(log.statement);
						break;
				}
			}			
		}
	}
	
	/**
	 * Changes only level 2 statements, lowering them to 1 in place when they match the pattern or
	 * contain the substring, and returns the same object.
	 */
	private final TranscoderLogStatement demoteInfoStatement(TranscoderLogStatement log)
	{
		if(log.level == 2)
		{
			int matchKey = TranscoderEncodeFrameHolder$1.valueOf();
			if (!log.statement.matches(TranscoderEncodeFrameHolder$1.valueOf(matchKey * 3 % matchKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 70), -76)))
			{
				int containsKey = TranscoderEncodeFrameHolder$1.valueOf();
				if (!log.statement.contains(TranscoderEncodeFrameHolder$1.valueOf(containsKey * 4 % containsKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 13), 2)))
					return log;
			}
			log.level = 1;
		}
		return log;
	}
	
	private final void initialize()
	{
		try
		{
			nativeHandle = session.createInstance();
			doNativeLogging();

			// With a zero handle the native instance is never initialized and only a warning is
			// logged.
			if (nativeHandle == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				logger.warn(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(90, "") : "", 73));
			}else{
				
				String infoKey = (String)MediaStreamBase.sinfo.get("");
				String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				// The license challenge is answered only when this composed string occurs in info.
				if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(9, "") : "", 6)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// answer the native license challenge
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					session.getLicenseChallenge(nativeHandle, challenge);
					byte[] licenseKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] data = BufferUtils.longToByteArray(challenge.value);
					// Bytes 3 and 5 are read before the loop, so changes the loop makes to them do
					// not shift the offsets.
					int low = data[3] & 0xff;
					int hi = data[5] & 0xff;
					// Each of the 16 rounds XORs one of the first eight bytes, so each byte is hit
					// exactly twice. For example, with low 10 and n 0, byte 2 is XORed with key
					// byte hi mod 16.
					for (int n = 0; n < 16; n++)
						data[(low + n) % 8] ^= licenseKey[(hi + n) % 16];

					session.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(data));
				}
				
				// Runs whether or not a challenge was answered.
				session.initInstance(nativeHandle);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 5) : "", 6), e);
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Returns -1 when inactive or when the native call throws; otherwise it returns the native
	 * result unchanged.
	 */
	public long generateThumbnail(ThumbnailerRequest req, ThumbnailerResponse res)
	{
		long result = -1;
		if(!isActive())
			return result;

		try
		{
			result = session.thumbnailerGetVideoFrame(nativeHandle, req, res);
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			logger.error(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 2), 149), e);
		}
		return result;
	}
}
